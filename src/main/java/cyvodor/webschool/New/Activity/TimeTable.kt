/*
 * Fetches the signed-in user's timetable from the server and shows it as one swipeable tab per
 * weekday. showTimetable posts the stored user id behind a progress dialog, adding the student id
 * for guardian logins. On a success status it stores the "rlt" object in timetableData and calls
 * setupTabs. setupTabs asks setValues for each day from Monday to Sunday, and setValues turns that
 * day's JSON array into Tymtabl_Pojo rows. A DayTimeTable page is added only when the list is
 * non-empty, and setupTabs runs only from the response callback, after timetableData is filled.
 */
package cyvodor.webschool.New.Activity

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.tabs.TabLayout
import cyvodor.webschool.New.Fragment.DayTimeTable
import cyvodor.webschool.Pojo.Tymtabl_Pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.ViewPagerAdapter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TimeTable : AppCompatActivity() {
    /**
     * Holds the "rlt" object of the last successful response, keyed by English day names; it
     * starts empty, so setValues returns empty lists until a response arrives.
     */
    var timetableData: JSONObject = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_table)
        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener { onBackPressed() }
        showTimetable()
    }

    @Throws(JSONException::class)
    fun setupTabs() {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        // The "index" extra picks the page to open, defaulting to the first tab.
        val day = intent.getIntExtra("index", 0)

        // Days with no entries get no tab, so with Wednesday empty the pages run Monday, Tuesday,
        // Thursday and so on, and later page positions shift down by one.
        val monDay = setValues("Monday")
        if (monDay.size > 0) {
            adapter.addFragment(DayTimeTable().apply {
                this.day = "Monday"
                this.data = monDay
            }, resources.getString(R.string.monday))
        }

        val tuesDay = setValues("Tuesday")
        if (tuesDay.size > 0) {
            adapter.addFragment(DayTimeTable().apply {
                this.day = "Tuesday"
                this.data = tuesDay
            }, resources.getString(R.string.tuesday))
        }

        val wednesDay = setValues("Wednesday")
        if (wednesDay.size > 0) {
            adapter.addFragment(DayTimeTable().apply {
                this.data = wednesDay
                this.day = "Wednesday"
            }, resources.getString(R.string.wednesday))
        }

        val thursDay = setValues("Thursday")
        if (thursDay.size > 0) {
            adapter.addFragment(DayTimeTable().apply {
                this.data = thursDay
                this.day = "Thursday"
            }, resources.getString(R.string.thursday))
        }

        val friDay = setValues("Friday")
        if (friDay.size > 0) {
            adapter.addFragment(DayTimeTable().apply {
                this.day = "Friday"
                this.data = friDay
            }, resources.getString(R.string.friday))
        }

        val saturDay = setValues("Saturday")
        if (saturDay.size > 0) {
            adapter.addFragment(DayTimeTable().apply {
                this.data = saturDay
                this.day = "Saturday"
            }, resources.getString(R.string.saturday))
        }

        val sunDay = setValues("Sunday")
        if (sunDay.size > 0) {
            adapter.addFragment(DayTimeTable().apply {
                this.day = "Sunday"
                this.data = sunDay
            }, resources.getString(R.string.sunday))
        }
        // The adapter is attached only after every day has been added, so the pager and tab strip
        // are built from the complete list.
        findViewById<ViewPager?>(R.id.viewPager)?.adapter = adapter
        // A limit of 7 keeps every day's page alive, since there are at most seven tabs.
        findViewById<ViewPager?>(R.id.viewPager)?.offscreenPageLimit = 7
        findViewById<ViewPager?>(R.id.viewPager)?.setCurrentItem(day, true)
        // Linking the TabLayout to the pager makes the tab titles come from the day strings passed
        // to addFragment.
        findViewById<TabLayout?>(R.id.tabs)?.setupWithViewPager(findViewById<ViewPager?>(R.id.viewPager))
    }

    // Builds the entries for one day; staff shows course and batch for employees, the teacher otherwise
    @Throws(JSONException::class)
    fun setValues(day: String): ArrayList<Tymtabl_Pojo> {
        val data: ArrayList<Tymtabl_Pojo> = ArrayList()
        // A missing or non-array key yields an empty array, which gives an empty list and so no
        // tab for that day.
        val coursesArray = timetableData.optJSONArray(day) ?: JSONArray()
        val coursesCount = coursesArray.length()
        if (coursesCount > 0) {
            // The two loops differ only in the staff text, and employee_log is read once per call,
            // so every row of a day uses the same format.
            if (Wschool.employee_log) {
                for (i in 0 until coursesCount) {
                    val entry = coursesArray.getJSONObject(i)
                    val pojo = Tymtabl_Pojo()
                    // Rows are numbered from 1 in array order, so the third entry gets code "3".
                    pojo.code = (i + 1).toString()
                    pojo.sub_code = entry.getString("sub_code")
                    pojo.sub = entry.getString("subject")
                    // For employees, course "BSc" and batch "A" give the staff text "BSc - A".
                    pojo.staff = entry.getString("course") + " - " + entry.getString("batch")
                    pojo.start_tym = entry.getString("start_tym")
                    pojo.end_tym = entry.getString("end_tym")
                    // When class_url is absent the row gets the literal text "null", not a Kotlin
                    // null.
                    pojo.classLink = entry.optString("class_url","null")
                    data.add(pojo)
                }
            } else {
                for (i in 0 until coursesCount) {
                    val entry = coursesArray.getJSONObject(i)
                    val pojo = Tymtabl_Pojo()
                    pojo.code = (i + 1).toString()
                    pojo.sub_code = entry.getString("sub_code")
                    pojo.sub = entry.getString("subject")
                    pojo.staff = entry.getString("employee")
                    pojo.start_tym = entry.getString("start_tym")
                    pojo.end_tym = entry.getString("end_tym")
                    pojo.classLink = entry.optString("class_url","null")
                    data.add(pojo)
                }
            }
        }
        return data
    }

    private fun showTimetable() {
        val param = HashMap<String, String>()
        // A missing userid falls back to "0"; the elvis branch only covers a null returned by the
        // preferences.
        param["username"] = Wschool.sharedPreferences.getString("userid", "0") ?: ""
        // Only guardian logins send studentid, which selects whose timetable comes back.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            param["studentid"] = Wschool.sharedPreferences.getString("studentid", "0") ?: ""
        }
        param["day"] = "\"Monday\""
        val URL = Wschool.base_URL.plus("index.php/user/login/viewtimetabledaywise")
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progressdialog)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Both the success and error listeners dismiss the dialog first, so it closes however the
        // request ends.
        dialog.show()
        val stringRequest = object : StringRequest(Request.Method.POST, URL, Response.Listener { response ->
            dialog.dismiss()
            try {
                val json = JSONObject(response)
                // Any status other than "1" shows the generic error toast and builds no tabs.
                if (json.getString("sts") == "1") {
                    timetableData = json.getJSONObject("rlt")
                    setupTabs()
                } else {
                    Toast.makeText(this, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Parsing or tab-building failures are only printed, leaving the screen without
                // tabs and without a message.
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            dialog.dismiss()
            // Timeouts and missing connections get the network message, and any other Volley error
            // gets the generic one.
            when (error) {
                is TimeoutError, is NoConnectionError -> {
                    Toast.makeText(this, resources.getString(R.string.network_not_connected), Toast.LENGTH_LONG).show()
                }
                else -> {
                    Toast.makeText(this, resources.getString(R.string.error), Toast.LENGTH_LONG).show()
                }
            }

        }) {
            // Volley calls getParams when building the POST body and sends the map as form fields.
            override fun getParams(): MutableMap<String, String> {
                return param
            }
        }
        // Caching is turned off so each opening of the screen fetches the timetable again.
        stringRequest.setShouldCache(false)
        Volley.newRequestQueue(this).add(stringRequest)
    }

    override fun attachBaseContext(newBase: Context) {
        // Resources for this activity, such as the day names, come from the context that
        // LocaleHelper.onAttach returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
