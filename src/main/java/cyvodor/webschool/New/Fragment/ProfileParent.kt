/*
 * Shows two sets of name, job and phone strings, one set prefixed f and one prefixed m, in a
 * single inflated layout. The host assigns the properties first, and onCreateView then copies each
 * into its TextView once. Later assignments are not shown until the view is rebuilt.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import cyvodor.webschool.R

class ProfileParent : Fragment() {

    /**
     * Empty-string defaults leave unset fields blank, and nothing here is kept in arguments or
     * saved state.
     */
    var fName: String = ""
    var fJob: String = ""
    var fPhone: String = ""
    var mName: String = ""
    var mJob: String = ""
    var mPhone: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_profile_parent, container, false)

        val sFNamev = view.findViewById<TextView>(R.id.fName)
        val sFJobv = view.findViewById<TextView>(R.id.fJob)
        val sFMobv = view.findViewById<TextView>(R.id.fMob)
        val sMNamev = view.findViewById<TextView>(R.id.mName)
        val sMJobv = view.findViewById<TextView>(R.id.mJob)
        val sMMobv = view.findViewById<TextView>(R.id.mMobile)

        sFNamev.text = fName
        sFJobv.text = fJob
        sFMobv.text = fPhone
        sMNamev.text = mName
        sMJobv.text = mJob
        sMMobv.text = mPhone

        return view
    }
}
