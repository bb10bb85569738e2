/*
 * Shows the user's alerts and opens the screen each one points to. fetchNotifications posts the
 * stored credentials to the user_alerts endpoint and fills the shared notifications list from the
 * "rlt" array. updateList then binds that list to the RecyclerView and toggles the progress and
 * empty views. Tapping an entry calls updateReadStatus. For an unread entry, it first reports the
 * read status to the server. Then redirect refreshes the list and starts an activity chosen by the
 * entry's type.
 */
package cyvodor.webschool.New.Activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import cyvodor.webschool.New.Adaptor.NotificationAdaptor
import cyvodor.webschool.New.NotificationModel
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import org.json.JSONObject

class Notifications : AppCompatActivity() {

    /**
     * The fetch, the adapter and the click handling all share this list. The click callback passes
     * a position into it, so the list is cleared and refilled in place rather than replaced.
     */
    var notifications: ArrayList<NotificationModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        findViewById<RecyclerView>(R.id.notification_list).layoutManager = LinearLayoutManager(
            this,
            RecyclerView.VERTICAL,
            false
        )

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        fetchNotifications()
    }

    private fun fetchNotifications() {
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.noData).visibility = View.GONE

        // Cleared before the request, so a second fetch does not add duplicates to entries from an
        // earlier load.
        notifications.clear()
        val params = HashMap<String, String?>()

        // Missing credentials fall back to the string "0". The student id is only sent when the
        // stored login role is guardian.
        params["username"] = Wschool.sharedPreferences.getString("userid", "0")
        params["password"] = Wschool.sharedPreferences.getString("password", "0")?:"0"
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        }

        val url = Wschool.base_URL + "index.php/core/api/user_alerts"

        val stringRequest: StringRequest =
            object : StringRequest(Method.POST, url,
                { response ->
                    try {
                        val jsonObject = JSONObject(response)

                        try {

                            // getJSONArray throws when "rlt" is missing or not an array. That case
                            // goes to the inner catch, which still rebuilds the list and shows the
                            // exception message.
                            val alerts = jsonObject.getJSONArray("rlt")

                            if (alerts.length() > 0) {

                                for (i in 0 until alerts.length()) {

                                    val json = alerts.getJSONObject(i)

                                    // optString gives an empty string for any missing key, so
                                    // incomplete entries are still added rather than skipped.
                                    val alertid = json.optString("alertid")
                                    val type = json.optString("type")
                                    val subject = json.optString("subject")
                                    val description = json.optString("description")
                                    val datetrack = json.optString("datetrack")
                                    val readStatus = json.optString("read_status")
                                    val iconUrl = json.optString("icon_url")
                                    val noticeId = json.optString("notice_id")

                                    val notification = NotificationModel(
                                        alertid,
                                        type,
                                        subject,
                                        description,
                                        datetrack,
                                        readStatus,
                                        iconUrl,
                                        noticeId
                                    )
                                    notifications.add(notification)
                                }
                            }

                            updateList()

                        } catch (e: Exception) {
                            updateList()
                            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        // A response that is not a JSON object ends here. Every path, including
                        // the network error listener, calls updateList, so the progress bar is
                        // always hidden again.
                        updateList()
                        e.printStackTrace()
                    }
                },
                {
                    updateList()
                }
            ) {
                // Volley sends these values as the form-encoded body of the POST.
                override fun getParams(): Map<String, String?> {
                    return params
                }
            }

        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)
    }

    fun updateList() {
        // A new adapter is built on each call, so read_status changes show up after the next
        // updateList. The callback receives the tapped position.
        val adaptor = NotificationAdaptor(
            notifications,
            this ) {
            updateReadStatus(it)
        }
        findViewById<RecyclerView>(R.id.notification_list)?.adapter = adaptor

        // The empty view is only made visible here. fetchNotifications is what hides it again
        // before the next load.
        if (notifications.isEmpty()) {
            findViewById<ConstraintLayout>(R.id.noData).visibility = View.VISIBLE
        }

        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
    }

    private fun updateReadStatus(
        notiIndex:Int
    ){
        val noti = notifications[notiIndex]
        // Entries that are already read skip the network call and navigate straight away.
        if (notifications[notiIndex].read_status == "1") {
            redirect(noti)
        } else {
            // The entry is marked read locally before the request, so the list redrawn in redirect
            // shows it as read whether or not the server call succeeds.
            notifications[notiIndex].read_status = "1"
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
            val params = HashMap<String, String?>()

            params["username"] = Wschool.sharedPreferences.getString("userid", "0")
            params["password"] = Wschool.sharedPreferences.getString("password", "0")?:"0"
            if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
                params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
            }

            params["alertid"] = noti.id

            val url = Wschool.base_URL + "index.php/core/api/update_read_status"

            val stringRequest: StringRequest =
                object : StringRequest(Method.POST, url,
                    { response ->
                        System.out.println("Volley_Resp__ $response")
                        // Both success and error navigate, so a failed status update never stops
                        // the item from opening.
                        redirect(noti)
                        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    },
                    {
                        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                        redirect(noti)
                    }
                ) {
                    override fun getParams(): Map<String, String?> {
                        return params
                    }
                }

            val requestQueue = Volley.newRequestQueue(this)
            requestQueue.add(stringRequest)
        }
    }

    fun redirect(noti: NotificationModel){
        // Rebinding first shows the new read state before the target screen opens.
        updateList()
        val type = noti.type
        val id = noti.itemId
        // Types not listed here, including an empty type, open no screen; only the list is
        // refreshed.
        when(type){
            "circular" -> circular(id)
            "events" -> events(id)
            "fees" -> fees()
            "email" -> email(id)
            "exams" -> exams(id)
            "library" -> library()
            "newsfeeds" -> newsfeeds(id)
            "assignments" -> assignment(id)
            "attendance" -> attendance()
            "transportation" -> transportation()
        }
    }

    fun circular(id:String){
        val intent = Intent(this, CircularDetails::class.java)
        intent.putExtra("id", id)
        startActivity(intent)
    }

    fun assignment(id:String){
        startActivity(Intent(this, Assignments::class.java))
    }

    fun newsfeeds(id:String){
        // Newsfeed details get the id under the key news_id, while circulars and emails use id.
        val intent = Intent(this, NewsFeedDetails::class.java)
        intent.putExtra("news_id", id)
        startActivity(intent)
    }

    fun events(id:String){
        startActivity(Intent(this@Notifications, EventsActivity::class.java))
    }

    fun exams(id:String){
        startActivity(Intent(this@Notifications, ExamsActivity::class.java))
    }

    fun email(id: String){
        val intent = Intent(this, EmailDetails::class.java)
        intent.putExtra("id", id)
        startActivity(intent)
    }

    fun fees(){
        startActivity(Intent(this, FeesActivity::class.java))
    }

    fun attendance(){
        startActivity(Intent(this, AttendanceActivity::class.java))
    }

    fun library(){
        startActivity(Intent(this, LibraryActivity::class.java))
    }

    fun transportation(){
        startActivity(Intent(this, Transportation::class.java))
    }
}
