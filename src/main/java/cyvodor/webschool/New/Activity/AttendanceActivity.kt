/*
 * Shows a month of attendance for the logged-in user and lets them send a leave request. Months
 * load through setAdaptor, the calendar listener callback: display_leave_details posts the stored
 * credentials with the month and year, fills calendarData and the summary strings, and then
 * updateCalendar counts the day types and pushes the results to the calendar view and the summary
 * labels. The floating button opens a leave form. Its date pickers write datefrom and dateto, and
 * its submit button checks them before apply_leave posts them. Users whose stored login is
 * "employee" also get a leave category spinner, filled from the lists that leaveCategory builds
 * when the activity is created.
 */
package cyvodor.webschool.New.Activity

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton

import cyvodor.webschool.AttendanceCalendarView
import cyvodor.webschool.New.CalendarModel
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_Regular
import cyvodor.webschool.utils.Volley_load

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class AttendanceActivity : AppCompatActivity(), AttendanceCalendarView.CalendarListener {

    /**
     * Both dates are strings built by showDatePicker in day-month-year order without zero padding,
     * and compare_dates parses them with the same order.
     */
    var dateto: String? = null
    var datefrom: String? = null
    /**
     * Exactly one of these two flags is true at a time: the one_dy and mul_dy rows set them as a
     * pair, and the submit handler branches on mul_clicked.
     */
    var mul_clicked: Boolean = false
    var one_clicked: Boolean = true
    var reason: String? = null
    var dialog: Dialog? = null
    var date_frm: TextView? = null
    var date_to: TextView? = null
    var leave_typ: Spinner? = null
    var formatter: SimpleDateFormat? = null
    var requestQueue: RequestQueue? = null
    var employ: Boolean = false
    /**
     * Holds the id of the chosen leave category, or "" while the placeholder row is selected; it
     * is sent only when employ is true.
     */
    var leaveIdselected: String = ""
    /**
     * leaveCategories and leaveID are parallel lists offset by one: leaveCategories starts with a
     * placeholder row, so spinner position i matches leaveID index i - 1.
     */
    var leaveCategories: ArrayList<String>  = ArrayList<String>()
    var leaveID: ArrayList<String>  = ArrayList<String>()
    var cv: AttendanceCalendarView? = null
    /**
     * The three summary strings are copied as-is from the server's summary object and stay "" when
     * a month returns no records.
     */
    var totalDays: String =""
    var totalPresent: String = ""
    var annualPercentage: String ="" 
    /**
     * Keyed by the record's date string, so a second record for the same date replaces the first
     * and is counted once.
     */
    var calendarData:HashMap<String, CalendarModel>  =  HashMap()
    var absents: Int = 0
    var presents: Int = 0
    var leaves: Int = 0
    var holidays: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance)
        formatter = SimpleDateFormat("yyyy-MM-dd")
        cv = findViewById(cyvodor.erp.R.id.calendar_view)
        cv?.setCalendarListener(this)
        cv?.settoolbar(Wschool.year)
        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        myToolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        requestQueue = Volley.newRequestQueue(this)
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            fabAction()
        }
        // The stored login value decides the mode: employees get the leave title and a category
        // list, and everyone else gets the attendance title.
        if (Wschool.sharedPreferences.getString("login", "0") == "employee") {
            (findViewById<Montserrat_Medium>(R.id.toolbar_tittle)).setText(resources.getString(R.string.leave))
            employ = true
            // Called only here, so the placeholder row and the categories are added once for each
            // activity instance.
            leaveCategory()
        } else {
            employ = false
            (findViewById<Montserrat_Medium>(R.id.toolbar_tittle)).setText(resources.getString(R.string.attendance))
        }

    }

    /**
     * Builds a new leave form on every tap and stores its date views in the shared fields, so
     * showDatePicker always writes into the form that is currently open.
     */
    fun fabAction() {
        // a new form starts as it shows: a single day, no dates, no leave category
        one_clicked = true
        mul_clicked = false
        datefrom = null
        dateto = null
        leaveIdselected = ""
        dialog = Dialog(this@AttendanceActivity)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(R.layout.leave_alert)
        date_frm = dialog?.findViewById<TextView>(R.id.date_frm)
        date_to = dialog?.findViewById<TextView>(R.id.date_to)
        val reason_edt = dialog?.findViewById<EditText>(R.id.reason)
        leave_typ = dialog?.findViewById<Spinner>(R.id.leave_typ)
        val submit = dialog?.findViewById<Button>(R.id.submit)
        val one_dy = dialog?.findViewById<LinearLayout>(R.id.one_dy)
        val mul_dy = dialog?.findViewById<LinearLayout>(R.id.mul_dy)
        val close = dialog?.findViewById<ImageView>(R.id.close)
        val one = dialog?.findViewById<ImageView>(R.id.one)
        val mul = dialog?.findViewById<ImageView>(R.id.mul)
        // The adapter wraps leaveCategories itself, so the spinner lists whatever categories have
        // arrived by the time the form is built.
        if (employ) {
            leave_typ?.setVisibility(View.VISIBLE)


            val dataAdapter =
                ArrayAdapter<String>(this, R.layout.spinner_item_lightblack, leaveCategories)
            dataAdapter.setDropDownViewResource(R.layout.spinner_drop_item)
            leave_typ?.setAdapter(dataAdapter)
        } else
            leave_typ?.setVisibility(View.GONE)
        dialog?.getWindow()?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        close?.setOnClickListener({
            dialog?.dismiss()
        })
        date_frm?.setTypeface(Wschool.regularFont)
        date_to?.setTypeface(Wschool.regularFont)
        reason_edt?.setTypeface(Wschool.regularFont)
        submit?.setTypeface(Wschool.semiBoldFont)
        date_frm?.setHint("Date")
        // The form opens in single-day mode, matching one_clicked = true, so only the first date
        // view is shown.
        date_to?.setVisibility(View.GONE)


        date_frm?.setOnClickListener({
            showDatePicker(true)
        })


        date_to?.setOnClickListener({
            showDatePicker(false)
        })


        // Switching to single-day mode hides the end date. An end date picked earlier stays in
        // dateto until submit overwrites it with datefrom.
        one_dy?.setOnClickListener {
            one_clicked = true
            mul_clicked = false
            one?.setImageResource(R.drawable.radio_sel)
            mul?.setImageResource(R.drawable.radio_unsel)
            date_frm?.setHint(resources.getString(R.string.date))
            date_to?.setVisibility(View.GONE)
        }


        mul_dy?.setOnClickListener {
            one_clicked = false
            mul_clicked = true
            one?.setImageResource(R.drawable.radio_unsel)
            mul?.setImageResource(R.drawable.radio_sel)
            date_frm?.setHint(resources.getString(R.string.date_from))
            date_to?.setVisibility(View.VISIBLE)
        }

        leave_typ?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View, i: Int, l: Long) {
                // position 0 is the "Select leave category" placeholder: no category
                leaveIdselected = ""
                if (i != 0) {
                    leaveIdselected = leaveID.get(i - 1)
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }

        })



        // Multi-day requests need both dates and a reason and must pass compare_dates. A
        // single-day request copies datefrom into dateto, so the server always gets both dates.
        submit?.setOnClickListener {
            reason = reason_edt?.text.toString()
            if (mul_clicked) {
                if (!datefrom.isNullOrEmpty() && !dateto.isNullOrEmpty() && reason != "") {
                    if (compare_dates())
                        apply_leave()
                } else {
                    Toast.makeText(this@AttendanceActivity, resources.getString(R.string.enter_all_fields), Toast.LENGTH_SHORT).show()
                }
            } else {
                dateto = datefrom
                if (!dateto.isNullOrEmpty() && reason != "") {
                    apply_leave()
                } else
                    Toast.makeText(this@AttendanceActivity, resources.getString(R.string.enter_all_fields), Toast.LENGTH_SHORT).show()
            }


        }
        dialog?.show()
    }





    /**
     * Clears the previous month's data before sending, so every outcome, including errors, ends in
     * updateCalendar and shows only this month's values.
     */
    private fun display_leave_details(yr: Int,mnth: Int) {

        totalDays =""
        totalPresent =""
        annualPercentage =""
        calendarData.clear()

        val progress: ProgressBar = findViewById(R.id.progress)
        progress.visibility = View.VISIBLE
        var params: MutableMap<String, String> = HashMap()

        params.put("username", Wschool.sharedPreferences.getString("userid", "0"))
        // Only guardians send a studentid, which is read from stored preferences next to the user
        // id and password.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian")
            params.put("studentid", Wschool.sharedPreferences.getString("studentid", "0"))
        params.put("password", Wschool.sharedPreferences.getString("password", "0") ?: "0")
        params.put("month", "" + mnth)
        params.put("year", ""+yr)


        var url = Wschool.base_URL + "index.php/core/api/monthly_attdet"
        var stringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->

            try {
                var jsonObject: JSONObject = JSONObject(response)

                try {
                    var jarr: JSONArray = jsonObject.getJSONArray("rlt")
                    // The summary is read only when "rlt" has at least one entry, so an empty
                    // month leaves all three totals as "".
                    if (jarr.length() > 0) {
                        var len: Int = jarr.length()
                        for (i in 0..len - 1) {
                            var nwobj = jarr.getJSONObject(i)
                            var date = nwobj.optString("date") ?: ""
                            var type = nwobj.optString("type")
                            var description = nwobj.optString("description")
                            var model: CalendarModel = CalendarModel(date, type, description)
                            calendarData.put(date, model)
                        }
                        var summary = jsonObject.getJSONObject("summary")
                         totalDays  = summary.optString("total_days", "")
                         totalPresent  = summary.optString("total_days_present", "")
                         annualPercentage  = summary.optString("att_percent", "")

                    }
                    
                    updateCalendar()

                } catch (e: Exception) {
                    updateCalendar()
                    Toast.makeText( this,
                        resources.getString(R.string.no_data_found),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                }
            } catch (e: Exception) {
                updateCalendar()
                e.printStackTrace()
            }


        }, Response.ErrorListener { volleyError: VolleyError? ->
            Toast.makeText(this,
                    resources.getString(R.string.no_data_found),
                            Toast.LENGTH_SHORT
                    )
                            .show()
            updateCalendar() }) {

            override fun getParams(): MutableMap<String, String> {

                return params
            }

        }

        // drop any pending month request before loading the new one
        requestQueue?.cancelAll(RequestQueue.RequestFilter { true })
        requestQueue?.add(stringRequest)
    }

    /**
     * Hides the progress bar that display_leave_details showed, then recounts every record in
     * calendarData. For example, three "present" entries and one "holiday" entry give presents 3
     * and holidays 1, with absents and leaves 0.
     */
    fun updateCalendar(){
        val progress: ProgressBar = findViewById(R.id.progress)
        progress.visibility = View.GONE

        absents = 0
        presents = 0
        leaves = 0
        holidays = 0

        // Types other than the four listed match no branch and are not counted.
        for (model in calendarData.values) {
            when (model.type) {
                "absent" -> absents++
                "present" -> presents++
                "leave" -> leaves++
                "holiday" -> holidays++
            }
        }


        cv?.updateCalendar(calendarData)
        setData(
            presents, absents, leaves, holidays,
            totalDays,totalPresent,annualPercentage
        )
    }

    /**
     * The day counts are turned into text here, while the three summary strings are shown exactly
     * as the server sent them.
     */
    fun setData(presentDate:  Int,absentDate: Int,leaveDate: Int,holidayDate: Int,totalDays: String,totalPresent: String,annualPercentage: String){

        findViewById<Montserrat_Medium>(R.id.annual_percentage).setText(annualPercentage)
        findViewById<Montserrat_Medium>(R.id.total_present_days).setText(totalPresent)
        findViewById<Montserrat_Medium>(R.id.total_att_days).setText(totalDays)
        findViewById<Montserrat_Regular>(R.id.present).setText(""+presentDate)
        findViewById<Montserrat_Regular>(R.id.absent).setText(""+absentDate)
        findViewById<Montserrat_Regular>(R.id.holiday).setText(""+holidayDate)
        findViewById<Montserrat_Regular>(R.id.leave).setText(""+leaveDate)
    }



    /**
     * Shows a blocking progress dialog and posts the form values that the submit handler has
     * already checked.
     */
    private fun apply_leave() {
        
        val progressDialog = Dialog(this@AttendanceActivity)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setContentView(R.layout.progressdialog)
        progressDialog.getWindow()?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        progressDialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog.show()
        val url: String = Wschool.base_URL + "index.php/user/login/leaveapplication"
        android.util.Log.d("URL:", url)
        // On any response both dialogs close. Status "1" means applied, "2" means already applied,
        // and every other value shows a generic error. A response that is not JSON is only logged.
        var stringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->
            progressDialog.dismiss()
            dialog!!.dismiss()
            try {

                var json_obj = JSONObject(response)
                var sts = json_obj.getString("sts")
                if (sts == "1")
                    Toast.makeText(this@AttendanceActivity, resources.getString(R.string.leave_applied), Toast.LENGTH_SHORT).show()
                else if (sts == "2")
                    Toast.makeText(this@AttendanceActivity, resources.getString(R.string.leave_already_applied), Toast.LENGTH_SHORT).show()
                else
                    Toast.makeText(this@AttendanceActivity, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }


        }, Response.ErrorListener { volleyError: VolleyError? -> progressDialog.dismiss()
           Toast.makeText(this@AttendanceActivity, "" + volleyError.toString(), Toast.LENGTH_LONG).show() }) {

            // Values are read when Volley builds the request, so they reflect datefrom, dateto,
            // reason and leaveIdselected as the submit handler left them.
            override fun getParams(): MutableMap<String, String> {
                var uname = Wschool.sharedPreferences.getString("userid", "0")
                var params: MutableMap<String, String> = HashMap()
                if (Wschool.sharedPreferences.getString("login", "0") == "guardian")
                    params.put("studentid", Wschool.sharedPreferences.getString("studentid", "0"))
                params.put("username", uname)
                params.put("fromdate", datefrom.toString())
                params.put("todate", dateto.toString())
                params.put("reason", reason.toString())
                if (employ) {
                    // Only employees send a category. It is "" when the placeholder row is still
                    // selected.
                    params.put("leavecategoryid", leaveIdselected)
                }
                Log.d("params:", params.toString())
                return params
            }
        }

        // A separate queue is used here, so the cancelAll on the shared requestQueue in
        // display_leave_details cannot drop a pending leave request.
        val requestQueue: RequestQueue = Volley.newRequestQueue(this@AttendanceActivity)
        requestQueue.add(stringRequest)

    }

    /**
     * Accepts only a range whose end date is strictly after its start date, and shows a message
     * explaining the rejection. Unparsable dates return false with no message.
     */
    private fun compare_dates():  Boolean {
        // The pattern has the same field order as showDatePicker's strings. Because the numeric
        // fields are separated by dashes, parsing also accepts the unpadded day and month the
        // picker produces.
        val fmt = SimpleDateFormat("dd-MM-yyyy",Locale.ENGLISH)

        try {

            val endDate = fmt.parse(dateto)

            val startDate = fmt.parse(datefrom)

            if (endDate.before(startDate)) {
                Toast.makeText(this@AttendanceActivity, resources.getString(R.string.end_date_validation), Toast.LENGTH_SHORT).show()
                return  false
            }
            // Equal dates are rejected as a multi-day range, because a one-day leave goes through
            // single-day mode instead.
            if (endDate == startDate) {
                Toast.makeText(this@AttendanceActivity, resources.getString(R.string.dates_are_equal_), Toast.LENGTH_SHORT).show()
                return false

            }

        } catch (e: ParseException) {
            e.printStackTrace()
            return  false
        }
 return  true
    }

    /**
     * Returns true when newvalue is the same instant as today or earlier, and false otherwise.
     */
    private fun compare_now(today: Date, newvalue: Date): Boolean{
        try {
            if (newvalue.before(today) || today.equals(newvalue)) {
                return true
            } else {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }


    /**
     * The calendar listener callback, which loads attendance for the given year and month.
     */
    override fun setAdaptor( year: Int,month: Int) {
        display_leave_details(year,month)
    }

    /**
     * Opens on today's date and writes the picked date into the start or end field. The DatePicker
     * month is zero-based, so day 5 of month index 2 becomes "5-3-" followed by the year.
     */
    fun showDatePicker(fromDate:Boolean){
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(
            this@AttendanceActivity,
            { view, year, month, dayOfMonth ->
                if (fromDate) {
                    datefrom = "$dayOfMonth-${month + 1}-$year"
                    date_frm?.setText(datefrom)
                } else {
                    dateto = "$dayOfMonth-${month + 1}-$year"
                    date_to?.setText(dateto)
                }
            },
            year, month, day
        )

        // Setting the minimum one second before now leaves today selectable and blocks every
        // earlier day.
        datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        datePickerDialog.show()
    }

    /**
     * The placeholder row is added before the request, so it is always at position 0 ahead of the
     * fetched categories.
     */
    private fun leaveCategory() {
        leaveCategories.add("Select leave category")


        var params: MutableMap<String, String> = HashMap()
        params.put("username", Wschool.sharedPreferences.getString("userid", "0"))
        Volley_load(this@AttendanceActivity, "leavecategorylist", params, { response ->

            var jarr: JSONArray = response
            var len = jarr.length()
            if (len > 0) {
                var nwobj: JSONObject
                // Each entry adds its name and its id at the same position in the two lists. An
                // entry that throws is skipped and the loop moves on.
                for (i in 0..len - 1) {
                    try {
                        nwobj = jarr.getJSONObject(i)
                        leaveCategories.add(nwobj.getString("leavecategoryname"))
                        leaveID.add(nwobj.getString("leavecategoryid"))
                    } catch (e: Exception) {
                    }

                }

            }

        })

    }


    /**
     * Wraps the base context with LocaleHelper.onAttach before the activity uses it, so resources
     * such as the titles and messages come from the context it returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }


}
