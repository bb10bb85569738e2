/*
 * Shows six profile text fields. Values stored in the String fields before the view exists are
 * copied into the TextViews in onCreateView. Once the views exist, setValues writes straight into
 * them.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import cyvodor.webschool.R

class ProfileAbout : Fragment() {
    /**
     * Starting values read only by onCreateView; setValues does not update them.
     */
    var phoneNo = ""
    var email = ""
    var dob = ""
    var address = ""
    var roll = ""
    var admission = ""

    var phoneNoTV: TextView? = null
    var emailTV: TextView? = null
    var dobTV: TextView? = null
    var addressTV: TextView? = null
    var rollTV: TextView? = null
    var admissionTV: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_profile_about, container, false)
        phoneNoTV = view.findViewById(cyvodor.erp.R.id.phone)
        emailTV = view.findViewById(cyvodor.erp.R.id.email)
        dobTV = view.findViewById(cyvodor.erp.R.id.dob)
        addressTV = view.findViewById(cyvodor.erp.R.id.address)
        rollTV = view.findViewById(cyvodor.erp.R.id.roll_no)
        admissionTV = view.findViewById(cyvodor.erp.R.id.admission)

        phoneNoTV?.text = phoneNo
        emailTV?.text = email
        dobTV?.text = dob
        addressTV?.text = address
        rollTV?.text = roll
        admissionTV?.text = admission

        return view
    }

    /**
     * Writes only to the TextViews. Before onCreateView they are null, so the values are dropped.
     * After the view is recreated, the older String fields are shown again.
     */
    fun setValues(
        phoneS: String,
        emailS: String,
        dobS: String,
        addressS: String,
        roll: String,
        admission: String
    ) {
        phoneNoTV?.text = phoneS
        emailTV?.text = emailS
        dobTV?.text = dobS
        addressTV?.text = addressS
        rollTV?.text = roll
        admissionTV?.text = admission
    }
}
