/*
 * Displays a guardian's details in an inflated layout. The host assigns the six string properties,
 * and onCreateView copies each one into its TextView a single time. The properties must be set
 * before the view is created, because nothing updates the views afterwards.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import cyvodor.webschool.R

class ProfileGuardian : Fragment() {

    /**
     * Each property defaults to an empty string, so any field left unset shows as blank text. None
     * of them is kept in arguments or saved state, so a recreated fragment starts empty.
     */
    var name: String = ""
    var phone: String = ""
    var email: String = ""
    var relation: String = ""
    var address: String = ""
    var education: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_profile_gardian, container, false)

        val sNamev = view.findViewById<TextView>(cyvodor.erp.R.id.name)
        val sPhonev = view.findViewById<TextView>(cyvodor.erp.R.id.phone)
        val sEmailv = view.findViewById<TextView>(cyvodor.erp.R.id.email)
        val sRelationv = view.findViewById<TextView>(R.id.relation)
        val sAddressv = view.findViewById<TextView>(cyvodor.erp.R.id.address)
        val sEdv = view.findViewById<TextView>(R.id.education)

        sNamev.text = name
        sPhonev.text = phone
        sEmailv.text = email
        sRelationv.text = relation
        sAddressv.text = address
        sEdv.text = education

        return view
    }
}
