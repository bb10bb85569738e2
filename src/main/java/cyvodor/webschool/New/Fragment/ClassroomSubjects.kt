/*
 * Lists the subjects of the logged-in user, or of the selected student for a guardian login, with
 * each subject's teacher name, mobile number and photo. onCreateView sets up a vertical list and
 * immediately calls subject_details. subject_details passes the user fields and the "mysubjects"
 * key to Volley_load and receives a JSON array in its callback. Each array entry becomes a
 * SubjectsModel, and a new SubjectsAdaptor over the collected list is then attached.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cyvodor.webschool.New.Adaptor.SubjectsAdaptor
import cyvodor.webschool.New.SubjectsModel
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.Volley_load

import java.util.HashMap

import org.json.JSONArray

class ClassroomSubjects : Fragment() {
    var subjectsRV: RecyclerView? = null
    /**
     * Cleared at the start of each response so that repeated loads do not append duplicates.
     */
    private val subjectsList = ArrayList<SubjectsModel>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_classroom_subjects, container, false)
        subjectsRV = view.findViewById(R.id.subjectsRv)
        subjectsRV?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        subject_details()
        return view
    }

    private fun subject_details() {
        val param: MutableMap<String, String> = HashMap()
        // A null stored value becomes an empty string. A missing key gives "0".
        param["username"] = Wschool.sharedPreferences.getString("userid", "0") ?: ""
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian")  param["studentid"] = Wschool.sharedPreferences.getString("studentid", "0") ?: ""
        Volley_load(activity, this, "mysubjects", param) { response: JSONArray ->
            subjectsList.clear()
            val length = response.length()
            // An empty array leaves the list without any adapter and shows no empty-state message.
            if (length > 0) {
                // getString throws on a missing key, so one bad entry ends the loop and no adapter
                // is set, even for entries already added.
                try {
                    for (i in 0 until length) {
                        val data = response.getJSONObject(i)
                        val subject = data.getString("subject")
                        val subCode = data.getString("sub_code")
                        val employeeName = data.getString("employee_name")
                        val employeeMobile = data.getString("employee_mobile")
                        val employeePhoto = data.getString("employee_photo")

                        val subModel = SubjectsModel(subject, subCode, employeeName, employeeMobile, employeePhoto)
                        subjectsList.add(subModel)
                    }

                    val adaptor = SubjectsAdaptor(subjectsList, activity)
                    subjectsRV?.adapter = adaptor
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
