/*
 * Shows a month calendar with the list of that month's events. The CalendarView reports a year and
 * month through setAdaptor, which posts them to the "viewevent" service through Volley_load. Each
 * returned day becomes a calendar marker in events_data and a list row. Runs of rows with the same
 * event_id are merged into one row that carries an end day. Tapping a row opens EventDetails with
 * the title, description and dates. Both lists are rebuilt on every request.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cyvodor.webschool.CalendarView
import cyvodor.webschool.New.Adaptor.Attend_adap
import cyvodor.webschool.Pojo.Attendance_pojo
import cyvodor.webschool.Pojo.Date_pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray

class EventsActivity : AppCompatActivity(), CalendarView.CalendarListener {
    var cv: CalendarView? = null
    var events_data: ArrayList<Date_pojo>? = null
    var events: ArrayList<Date>? = null
    /**
     * Server dates are parsed as yyyy-MM-dd, then reformatted as dd-MM-yyyy for display and intent
     * extras and as EEE for the short weekday name.
     */
    var formatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    var formater1 = SimpleDateFormat("dd-MM-yyyy")
    var formaterWeek = SimpleDateFormat("EEE")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)
        this.cv = this.findViewById(cyvodor.erp.R.id.calendar_view)
        // The calendar receives the shared Wschool.year list, and this activity registers itself
        // to hear month changes.
        this.cv?.settoolbar(Wschool.year)
        this.cv?.setCalendarListener(this)
        this.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        this.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { this.onBackPressed() }
    }

    private fun display_events(yr: Int, mnth: Int) {
        // Each request shows the spinner, hides the no-data view and starts with empty row and
        // marker lists.
        this.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        this.findViewById<ConstraintLayout>(R.id.noData).visibility = View.GONE
        val list = ArrayList<Attendance_pojo>()
        this.events = ArrayList()
        this.events_data = ArrayList()
        val hashMap = HashMap<String?, String?>()
        // username comes from the stored userid, and studentid is sent only for guardian logins;
        // missing preferences fall back to "0". Month and year are sent as decimal strings.
        hashMap["username"] = Wschool.sharedPreferences.getString("userid", "0")
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            hashMap["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        }
        hashMap["month"] = mnth.toString()
        hashMap["year"] = yr.toString()
        Volley_load(this, "viewevent", false, hashMap, { jsonArray: JSONArray ->
            this.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            // An empty reply hides the list and shows no-data without updating the calendar.
            if (jsonArray.length() <= 0) {
                this.findViewById<RecyclerView>(R.id.recyclerView).setVisibility(View.GONE)
                this.findViewById<ConstraintLayout>(R.id.noData).setVisibility(View.VISIBLE)
                return@Volley_load

            }
            var eventCount = 0
            for (i in 0 until jsonArray.length()) {
                try {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val start_date = jsonObject.getString("event_date")
                    val event_id = jsonObject.getString("event_id")
                    val is_holiday = jsonObject.getString("is_holiday")
                    val event_name = jsonObject.getString("event_name")
                    val event_descrp = jsonObject.getString("event_description")
                    // holiday is true only when the field equals the exact string "is_holiday".
                    val holiday = is_holiday == "is_holiday"
                    val date = this.formatter.parse(start_date)
                    val weekday = this@EventsActivity.formaterWeek.format(date)
                    val att_pojo = Attendance_pojo()
                    val pojo = Date_pojo()
                    val formattedDate = formater1.format(date)
                    // Example: event_date "2024-03-05" becomes "05-03-2024", and the row's date is
                    // the day part "05".
                    att_pojo.date = (formattedDate.split("-").toTypedArray()).get(0)
                    att_pojo.setHoliday(holiday)
                    att_pojo.weekday = weekday
                    att_pojo.reason = event_name
                    att_pojo.descrp = event_descrp
                    att_pojo.eve_date = formattedDate
                    att_pojo.event_id = event_id
                    att_pojo.type = "event"
                    pojo.date = formattedDate
                    pojo.setHoliday(holiday)
                    // Every event day is added as a calendar marker, including days whose rows are
                    // merged below.
                    this.events_data?.add(pojo)
                    // Consecutive days of the same event collapse into one entry with an end date
                    if (eventCount == 0) {
                        list.add(att_pojo)
                        eventCount++
                    } else if ((list[eventCount - 1]).event_id == att_pojo.event_id) {
                        (list[eventCount - 1]).setEnd_date(att_pojo.date)
                    } else {
                        list.add(att_pojo)
                        eventCount++
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
            // For a single-day row end_date is null, which makes EventDetails show the full single
            // date instead of a range.
            val adapter = Attend_adap(this, list, { attend_pojo: Attendance_pojo ->
                val intent = Intent(this, EventDetails::class.java)
                intent.putExtra("title", attend_pojo.reason)
                intent.putExtra("desc", attend_pojo.descrp)
                intent.putExtra("date", attend_pojo.eve_date)
                intent.putExtra("end_date", attend_pojo.end_date)
                intent.putExtra("start_date", attend_pojo.date)
                this.startActivity(intent)
            })
            this.findViewById<CalendarView>(R.id.calendar_view)
                .updateCalendar(this.events_data)
            this.findViewById<RecyclerView>(R.id.recyclerView).setAdapter(adapter)
            this.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            this.findViewById<ConstraintLayout>(R.id.noData).visibility = View.GONE
        })

    }

    /**
     * Callback from CalendarView whenever it needs events for a year and month.
     */
    override fun setAdaptor(yr: Int, mnth: Int) {
        this.display_events(yr, mnth)
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
