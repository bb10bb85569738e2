/*
 * Lists the guardian's children from the pickupstudentlist endpoint and lets the user send a
 * pickup request for one of them. loadStudents fills the students list and builds a new adapter.
 * The adapter's tap callback passes a position to sendRequest, which reads the child's id from
 * that same list. Once a request answers, with success or error, the list is loaded again so each
 * row shows its current status.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import cyvodor.webschool.New.Adaptor.StudentPickupAdap
import cyvodor.webschool.New.Fragment.PickupStatusRequest
import cyvodor.webschool.Pojo.Std_selpojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load
import org.json.JSONObject

/**
 * The guardian's children with their pickup status; tapping a child's status sends a pickup request.
 */
class StudentPickup : AppCompatActivity() {
    /**
     * Owned here and handed to the adapter; the positions the adapter reports index into this
     * list.
     */
    private val students = ArrayList<Std_selpojo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_pickup)
        findViewById<RecyclerView>(R.id.pickupList).layoutManager = LinearLayoutManager(this)
        loadStudents()
    }

    private fun loadStudents() {
        val params = HashMap<String, String>()
        params["username"] = Wschool.sharedPreferences.getString("userid", "0") ?: "0"
        // Only the user name is sent. The callback clears the list first, so each reload replaces
        // the rows instead of appending to them.
        Volley_load(this, "pickupstudentlist", params) { array ->
            students.clear()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val pojo = Std_selpojo()
                // Missing fields become empty strings through optString, so a row is built even
                // from a partial record.
                pojo.name = obj.optString("name")
                pojo.course = obj.optString("course")
                pojo.batch = obj.optString("batch")
                pojo.img_url = obj.optString("img_url")
                pojo.std_id = obj.optString("std_id")
                pojo.status = obj.optString("status")
                students.add(pojo)
            }
            // A new adapter is set on every load, which redraws all rows with the fresh statuses.
            findViewById<RecyclerView>(R.id.pickupList).adapter = StudentPickupAdap(this, students) { pos -> sendRequest(pos) }
        }
    }

    private fun sendRequest(pos: Int) {
        val params = HashMap<String, String>()
        params["username"] = Wschool.sharedPreferences.getString("userid", "0") ?: "0"
        // pos comes from the adapter's tap and is read back from students to get the child's id.
        params["studentid"] = students[pos].std_id
        val request = PickupStatusRequest(Wschool.base_URL + "index.php/user/login/pickuprequest", params,
            Response.Listener { response ->
                Toast.makeText(this, JSONObject(response).optString("msg"), Toast.LENGTH_SHORT).show()
                // Reloads after the server's msg toast so the tapped row shows its new status.
                loadStudents()
            },
            Response.ErrorListener {
                Toast.makeText(this, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
                // The list is reloaded on failure as well, restoring the rows from the server.
                loadStudents()
            })
        Volley.newRequestQueue(this).add(request)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
