/*
 * Loads the signed-in user's circulars through the "circulardetails" request and lists them, or
 * shows an empty view when none come back. onCreateView inflates the layout, finds the list and
 * the empty view, gives the list a vertical layout manager and only then starts the request, so
 * both views exist before the reply callback writes to them. The callback refills the shared data
 * list from the JSON rows and attaches a CircularAdaptor over it. Tapping an item opens
 * CircularDetails with that circular's id.
 */
package cyvodor.webschool.New.Fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cyvodor.webschool.New.Activity.CircularDetails
import cyvodor.webschool.New.Adaptor.CircularAdaptor
import cyvodor.webschool.Pojo.Circ_pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.Volley_load

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

class AlertsCirculars : Fragment() {

    /**
     * Null until onCreateView binds it; the ?. calls below do nothing while it is unset.
     */
    private var circularRv: RecyclerView? = null
    var noCircular: ConstraintLayout? = null
    private val EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100
    private val REQUEST_PERMISSION_SETTING = 101
    /**
     * Emptied when a reply arrives, so running the request again in the same instance shows each
     * circular once.
     */
    var data: ArrayList<Circ_pojo> = ArrayList()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_alerts_circulars, container, false)

        circularRv = view.findViewById(R.id.circularRv)
        noCircular = view.findViewById(R.id.noCircular)

        circularRv?.layoutManager = LinearLayoutManager(
            activity as Context,
            LinearLayoutManager.VERTICAL,
            false
        )

        // Called after the views are bound, because the reply callback sets circularRv and
        // noCircular.
        circular_display()

        return view
    }


    private fun circular_display() {
        val map: MutableMap<String, String> = HashMap()
        // The !! calls throw if Wschool.sharedPreferences is unset or a stored string is null; a
        // missing userid is sent as "0".
        map["username"] = Wschool.sharedPreferences!!.getString("userid", "0")!!

        // Only a guardian login adds studentid: login "guardian" sends username and studentid, and
        // any other value sends username alone.
        if (Wschool.sharedPreferences!!.getString("login", "0") == "guardian") {
            map["studentid"] = Wschool.sharedPreferences!!.getString("studentid", "0")!!
        }

        Volley_load(
            activity as Context, this, "circulardetails",
            map
        ) { result: JSONArray ->
            data.clear()
            // An empty array goes to the else branch and shows the empty view without setting any
            // adapter.
            if (result.length() > 0) {
                for (i in 0 until result.length()) {
                    try {
                        val jsonObject: JSONObject = result.getJSONObject(i)
                        val circ_pojo = Circ_pojo()
                        // getString throws when a key is absent, so one bad row is skipped and the
                        // other rows remain in the list.
                        circ_pojo.title = jsonObject.getString("circular_subject")
                        circ_pojo.id = jsonObject.getString("circularid")
                        circ_pojo.descrp = jsonObject.getString("circular_contents")
                        circ_pojo.date = jsonObject.getString("circular_date")
                        circ_pojo.circular_attachment =
                            jsonObject.getString("circular_attachment")
                        circ_pojo.filename = jsonObject.getString("filename")

                        data.add(circ_pojo)

                        // A new adapter over data is attached after each parsed row, so the list
                        // holds every row added so far; with rows 0 and 2 parsed and row 1
                        // failing, it ends with two items.
                        val adaptor = CircularAdaptor(activity as Context, data) { item ->
                            val intent = Intent(activity as Context, CircularDetails::class.java)
                            // Only the circular id goes to CircularDetails, under the key "id".
                            intent.putExtra("id", item.id)
                            startActivity(intent)
                        }
                        circularRv?.adapter = adaptor
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // The empty view is shown only when no row parsed.
                if (data.isEmpty()) {
                    circularRv?.visibility = View.GONE
                    noCircular?.visibility = View.VISIBLE
                }
            } else {
                circularRv?.visibility = View.GONE
                noCircular?.visibility = View.VISIBLE
            }
        }
    }


}
