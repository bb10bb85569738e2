/*
 * Fetches a list for the logged-in user and shows it as plain text rows. When the view is built,
 * the stored user id is posted to the endpoint, each object of the answer array is turned into one
 * string by row, and the strings fill a simple list. Subclasses change what is fetched and how a
 * row reads by overriding endpoint and row.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.Volley_load
import org.json.JSONObject

/**
 * The employee's students, as a read-only list.
 */
open class Students_list : Fragment() {
    open val endpoint = "employeestudentlist"

    /**
     * For example name A, adm_no 7, course C and batch B give "A (7)", a line break, then "C - B";
     * optString gives an empty string for a missing key.
     */
    open fun row(s: JSONObject) = "${s.optString("name")} (${s.optString("adm_no")})\n${s.optString("course")} - ${s.optString("batch")}"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_student_list, container, false)
        val params = HashMap<String, String>()
        // Falls back to "0" when no user id is stored.
        params["username"] = Wschool.sharedPreferences.getString("userid", "0") ?: "0"
        Volley_load(activity, this, endpoint, params) { array ->
            val rows = ArrayList<String>()
            for (i in 0 until array.length()) {
                rows.add(row(array.getJSONObject(i)))
            }
            // The empty-state text shows only when the answer array had no elements.
            view.findViewById<TextView>(R.id.noData).visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            view.findViewById<ListView>(R.id.listView).adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows)
        }
        return view
    }
}
