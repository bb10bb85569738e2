/*
 * Fetches the user's inbox through the "emailinbox" request, lists the messages and offers a
 * button for writing a new one. onCreateView binds the list, the empty view and the floating
 * button, and sets a vertical layout manager. It then starts the request and wires the button to
 * open CreateEmail. The reply callback fills data from the JSON rows and attaches one EmailAdaptor
 * after the loop. A tap on a message opens EmailDetails with its emailid.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton

import cyvodor.webschool.New.Activity.CreateEmail
import cyvodor.webschool.New.Activity.EmailDetails
import cyvodor.webschool.New.Adaptor.EmailAdaptor
import cyvodor.webschool.Pojo.Inbox_pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.Volley_load

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

class AlertsEmails : Fragment() {

    private var emailRv:RecyclerView? = null
    var fab: FloatingActionButton? = null
    var noEmail:ConstraintLayout? = null
    /**
     * The list is emptied when a reply arrives, so reloading within the same instance shows each
     * entry once.
     */
    var data: ArrayList<Inbox_pojo> = ArrayList()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_alerts_emails, container, false)

        emailRv = view.findViewById(R.id.emailRv)
        noEmail = view.findViewById<ConstraintLayout>(R.id.noEmail)
        // The button id comes from the cyvodor.erp resource class, not from this package's R.
        fab = view.findViewById(cyvodor.erp.R.id.fab)

        emailRv?.layoutManager = LinearLayoutManager(
            activity as Context,
            LinearLayoutManager.VERTICAL,
            false
        )

        // The request starts before the button listener is set; both need only the views found
        // above.
        inbox_display()

        fab?.setOnClickListener{
            startActivity(Intent(activity as Context, CreateEmail::class.java))
        }

        return view
    }

    private fun inbox_display() {

        val map: MutableMap<String, String> = HashMap()
        // A missing userid is sent as "0"; the !! calls throw when the preferences object or a
        // stored string is null.
        map["username"] = Wschool.sharedPreferences!!.getString("userid", "0")!!

        // studentid is added only for a guardian login, so every other login sends username alone.
        if (Wschool.sharedPreferences!!.getString("login", "0") == "guardian") {
            map["studentid"] = Wschool.sharedPreferences!!.getString("studentid", "0")!!
        }

        Volley_load(
            activity as Context, this, "emailinbox",
            map
        ) { result: JSONArray ->
            data.clear()
            if (result.length() > 0) {
                // A row that throws, for example one lacking "email_time", is left out and the
                // loop moves on to the next index.
                for (i in 0 until result.length()) {
                    try {
                        val json_data: JSONObject = result.getJSONObject(i)

                        val inbox_pojo = Inbox_pojo()

                        inbox_pojo.emailid = json_data.getString("emailid")
                        inbox_pojo.to_userid = json_data.getString("to_userid")
                        inbox_pojo.from_userid = json_data.getString("from_userid")
                        inbox_pojo.email_subject = json_data.getString("email_subject")
                        inbox_pojo.email_content = json_data.getString("email_content")
                        inbox_pojo.email_time = json_data.getString("email_time")

                        data.add(inbox_pojo)

                    }catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // The empty view is shown only when no row parsed.
                if (data.isEmpty()) {
                    emailRv?.visibility = View.GONE
                    noEmail?.visibility = View.VISIBLE
                }
                // Unlike an empty array, a reply whose rows all failed still gets an adapter, over
                // an empty list, while the empty view is shown.
                val adaptor = EmailAdaptor(data) { item ->
                    val intent =
                        Intent(activity as Context, EmailDetails::class.java)
                    // Only emailid is passed to EmailDetails, under the key "id".
                    intent.putExtra("id", item.emailid)
                    startActivity(intent)
                }
                emailRv?.adapter = adaptor
            } else{
                // An empty array shows the empty view and sets no adapter.
                emailRv?.visibility = View.GONE
                noEmail?.visibility = View.VISIBLE
            }
        }
    }
}
