/*
 * Lists the assignments returned by the viewassignment request and opens AssignmentDetails for the
 * tapped row. onResume runs assgnmnt_display each time the screen comes back, so the list is
 * fetched again after CreateAssignment or a details screen closes. The reply's rows are parsed
 * into data, which backs both the adapter and the click handler, so list positions index straight
 * into data. Each row's fields are passed on as intent extras under the keys AssignmentDetails
 * reads.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cyvodor.webschool.New.Adaptor.Assignmt_adap
import cyvodor.webschool.Pojo.Assignmnt_Pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load
import java.util.HashMap

class Assignments : AppCompatActivity() {

    var data: ArrayList<Assignmnt_Pojo> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignments)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        // Only a stored login of "employee" shows the add button; a missing value reads as "0" and
        // keeps the layout's default visibility.
        if (Wschool.sharedPreferences.getString("login", "0") == "employee") {
            findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
        }
        findViewById<ListView>(R.id.listView).setOnItemClickListener { parent, view, position, id ->
            val pojo = data[position]
            val goTo = Intent(this, AssignmentDetails::class.java)
            goTo.putExtra("title", pojo.title)
            goTo.putExtra("link", pojo.link)
            goTo.putExtra("desc", pojo.descrp)
            goTo.putExtra("date", pojo.date)
            goTo.putExtra("filename", pojo.filename)
            goTo.putExtra("subject", pojo.subj_code)
            startActivity(goTo)
        }

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            val goToCreateAssignment = Intent(this, CreateAssignment::class.java)
            startActivity(goToCreateAssignment)
        }


    }

    override fun onResume() {
        super.onResume()
        assgnmnt_display()
    }

    private fun assgnmnt_display() {
        val param = HashMap<String, String>()
        param["username"] = Wschool.sharedPreferences.getString("userid", "0")
        // Guardians also send the stored studentid; other logins send only the username.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            param["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        }
        Volley_load(
            this,
            "viewassignment",
            param
        ) { response ->

            // the rows are replaced only when the reply comes, and the list is told below
            data.clear()
            val len = response.length()
            if (len > 0) {
                for (i in 0 until len) {
                    try {
                        // getString throws when a key is missing, so a row without title,
                        // description, date or subject is dropped by the catch and the loop moves
                        // on; three rows with the second lacking a title yield two entries.
                        val dic = response.getJSONObject(i)
                        val pojo = Assignmnt_Pojo()


                        pojo.title = dic.getString("assignment_title")
                        pojo.descrp = dic.getString("assignment_description")
                        pojo.date = dic.getString("assignment_dateofsubmission")

                        pojo.subj_code = dic.getString("subject")
                        // A missing attachment becomes "NIL", which AssignmentDetails treats as no
                        // file and hides its download card; a missing filename becomes empty.
                        pojo.link = dic.optString("attachment", "NIL")
                        pojo.filename = dic.optString("filename")

                        data.add(pojo)


                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

            } else {
                // Only an empty reply shows this; rows that all fail to parse leave the list empty
                // without a toast.
                Toast.makeText(this, resources.getString(R.string.no_assignment), Toast.LENGTH_SHORT).show()
            }
            // A new adapter is set even when data is empty, so rows from an earlier load do not
            // linger.
            findViewById<ListView>(R.id.listView).adapter = Assignmt_adap(this, data)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
