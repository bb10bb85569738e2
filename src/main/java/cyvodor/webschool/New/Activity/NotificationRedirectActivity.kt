/*
 * Routes a tapped notification to the matching screen. When the stored logInFlag is true, it reads
 * the "type" and "id" extras and calls the helper for that type. Each helper starts one activity,
 * some passing the id along. In every other case it opens the splash screen. The activity then
 * finishes itself, so it only passes control on and never stays on screen.
 */
package cyvodor.webschool.New.Activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import cyvodor.webschool.R
import cyvodor.webschool.Splash_screen
import cyvodor.webschool.Wschool

class NotificationRedirectActivity : AppCompatActivity() {
    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    external fun stringFromJNI(): String

    companion object {
        // Loads the 'native-lib' library when the class is initialized.
        init {
            // Runs once, when the class is first initialized, so the native code behind
            // stringFromJNI is bound before any instance calls it.
            System.loadLibrary("native-lib")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_redirect)
        val sharedPreferences = Wschool.sharedPreferences
        // If logInFlag is not set to true, no extras are read and the splash screen opens instead.
        if (sharedPreferences.getBoolean("logInFlag", false)) {
            if (intent.hasExtra("type")) {
                val type = intent.getStringExtra("type")
                val id = intent.getStringExtra("id")
                // Types that need an id open nothing when the id extra is missing: for type
                // "circular" with no id, no screen starts and the activity just finishes. Unknown
                // types fall through to the splash screen.
                when (type) {
                    "circular" -> if (id != null) {
                        circular(id)
                    }

                    "events" -> if (id != null) {
                        events(id)
                    }

                    "fees" -> fees()
                    "email" -> if (id != null) {
                        email(id)
                    }

                    "exams" -> if (id != null) {
                        exams(id)
                    }

                    "library" -> library()
                    "newsfeeds" -> if (id != null) {
                        newsfeeds(id)
                    }

                    "assignments" -> if (id != null) {
                        assignment(id)
                    }

                    "attendance" -> attendance()
                    "transportation" -> transportation()
                    else -> splash()
                }
            } else {
                splash()
            }
        } else {
            splash()
        }

        // Finishing after startActivity keeps this screen off the back stack, so Back from the
        // opened screen does not land here. The code after finish still runs.
        finish()
        // The string returned by the native call is only written to the log under the tag JNI.
        Log.d("JNI", stringFromJNI())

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
        val intent = Intent(this, NewsFeedDetails::class.java)
        intent.putExtra("news_id", id)
        startActivity(intent)
    }

    fun events(id:String){
        startActivity(Intent(this@NotificationRedirectActivity, EventsActivity::class.java))
    }

    fun exams(id:String){
        startActivity(Intent(this@NotificationRedirectActivity, ExamsActivity::class.java))
    }

    fun email(id: String){
        val intent = Intent(this, EmailDetails::class.java)
        intent.putExtra("id", id)
        startActivity(intent)
    }

    fun splash(){
        startActivity(Intent(this, Splash_screen::class.java))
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
