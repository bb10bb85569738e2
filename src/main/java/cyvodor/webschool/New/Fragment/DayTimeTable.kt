/*
 * Shows one day's timetable as a vertical list, or a "no data" panel when there are no entries.
 * The list can come from `data` already held when the view is built, or from a server request
 * keyed by user and day, plus student for guardians, which rebuilds `data` and replaces the
 * adapter. Both paths share `data`, `day` and the views. The request path reaches views only
 * through null-checked calls, so it changes the screen only after onCreateView has run.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cyvodor.webschool.New.Adaptor.DayTimetableAdaptor
import cyvodor.webschool.Pojo.Tymtabl_Pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.Volley_load

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray

class DayTimeTable : Fragment() {
    var timetableRV: RecyclerView? = null
    var day: String = ""
    var data: ArrayList<Tymtabl_Pojo>? = null
    var noData: ConstraintLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_day_time_table, container, false)

        noData = view.findViewById(cyvodor.erp.R.id.noData)
        // Hidden up front so that only the empty branches below can make it visible.
        noData?.visibility = View.GONE

        timetableRV = view.findViewById(R.id.timeTableRv)
        timetableRV?.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

        // A null list counts as size 0, so null and empty both show the panel, and the !! below is
        // reached only when data holds at least one entry.
        if ((data?.size ?: 0) > 0) {
            val adaptor = DayTimetableAdaptor(data!!, activity, day)
            timetableRV?.adapter = adaptor
        } else {
            noData?.visibility = View.VISIBLE
        }
        return view
    }

    /**
     * Sends username and day, plus studentid for guardian logins, to the endpoint, then turns each
     * returned JSON object into a Tymtabl_Pojo in server order.
     */
    private fun showTimetable() {
        val url = "viewtimetabledaywise"

        val finalParams = HashMap<String, String?>()
        // Falls back to "0" when no user id is stored.
        finalParams["username"] = Wschool.sharedPreferences.getString("userid", "0")

        finalParams["day"] = day
        // The if has no braces, so only the next line depends on it, and only a login value of
        // exactly "guardian" adds studentid.
        if (Wschool.sharedPreferences.getString("login", "0").equals("guardian"))
        finalParams["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")

        Volley_load(context, url, finalParams) { data_array: JSONArray ->
            try {
                // A fresh list for each response keeps an earlier load's entries from being
                // appended again.
                data = ArrayList()
                if (data_array.length() > 0) {
                    // Employees see course and batch, guardians and students see the teacher
                    if (Wschool.employee_log) {
                        for (i in 0 until data_array.length()) {
                            val data_obj = data_array.getJSONObject(i)
                            val pojo = Tymtabl_Pojo()
                            // The row number is the position counted from 1, so the third object
                            // gets "3".
                            pojo.code = (i + 1).toString()
                            pojo.sub_code = data_obj.getString("sub_code")
                            pojo.sub = data_obj.getString("subject")
                            // A course "X" and batch "Y" become "X - Y" in the staff slot.
                            pojo.staff = data_obj.getString("course") + " - " + data_obj.getString("batch")
                            pojo.start_tym = data_obj.getString("start_tym")
                            pojo.end_tym = data_obj.getString("end_tym")
                            // When class_url is absent, optString gives the text "null".
                            pojo.classLink = data_obj.optString("class_url","null")
                            data?.add(pojo)
                        }
                    } else {
                        for (i in 0 until data_array.length()) {
                            val data_obj = data_array.getJSONObject(i)
                            val pojo = Tymtabl_Pojo()
                            pojo.code = (i + 1).toString()
                            pojo.sub_code = data_obj.getString("sub_code")
                            pojo.sub = data_obj.getString("subject")
                            pojo.staff = data_obj.getString("employee")
                            pojo.start_tym = data_obj.getString("start_tym")
                            pojo.end_tym = data_obj.getString("end_tym")
                            pojo.classLink = data_obj.optString("class_url","null")
                            data?.add(pojo)
                        }
                    }

                    // Replaces whatever adapter was attached before.
                    val adaptor = DayTimetableAdaptor(data!!, activity, day)
                    timetableRV?.adapter = adaptor
                } else
                    noData?.visibility = View.VISIBLE
            } catch (e: Exception) {
                // A missing required key makes getString throw and lands here. Entries parsed
                // before the failing one stay in data, but no adapter is set.
                e.printStackTrace()
            }
        }
    }
}
