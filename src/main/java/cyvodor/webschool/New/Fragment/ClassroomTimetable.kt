/*
 * Shows the user's timetable as day and subject pairs, or the selected student's for a guardian
 * login. onCreateView sets up a vertical list and calls timetable_details. timetable_details
 * fetches the "timetableday" array through Volley_load. The array is split into two index-aligned
 * lists of subjects and days, which are handed to a new TimeTableAdaptor.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cyvodor.webschool.New.Adaptor.TimeTableAdaptor
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.Volley_load

import java.util.HashMap

import org.json.JSONArray

class ClassroomTimetable : Fragment() {
    var timetableRv: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_classroom_timetable, container, false)
        timetableRv = view.findViewById(R.id.timetableRv)
        timetableRv?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        timetable_details()
        return view
    }

    private fun timetable_details() {
        // Parallel lists: position i in both lists comes from the same response entry. They are
        // created fresh on each call.
        val listSub: ArrayList<String> = java.util.ArrayList()
        val listDay: ArrayList<String> = java.util.ArrayList()
        val param: MutableMap<String, String> = HashMap()
        param["username"] = Wschool.sharedPreferences.getString("userid", "0") ?: ""
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") param["studentid"] = Wschool.sharedPreferences.getString("studentid", "0") ?: ""
        Volley_load(activity, this, "timetableday", param) { response: JSONArray ->
            val length = response.length()
            // An empty response attaches no adapter.
            if (length > 0) {
                // A missing "subject" or "day" key throws, which skips the adapter entirely even
                // though the lists may hold partial data.
                try {
                    for (i in 0 until length) {
                        val data = response.getJSONObject(i)
                        listSub.add(data.getString("subject"))
                        listDay.add(data.getString("day"))
                    }

                    // Days come first and subjects second in the adapter's arguments.
                    val adaptor = TimeTableAdaptor(listDay, listSub, activity)
                    timetableRv?.adapter = adaptor
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
