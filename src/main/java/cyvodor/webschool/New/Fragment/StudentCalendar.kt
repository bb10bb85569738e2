/*
 * Shows one student's attendance for a month on a calendar view, with totals beside it, and offers
 * logout, language and student switching from the profile picture. The calendar view reports a
 * year and month through setAdaptor, and getDetails then clears the shared map and counters and
 * posts the login details with that month to the server through a single Volley queue. The
 * response fills calendarData by date, and updateCalendar then counts each type, hands the map to
 * the view and has setData write the numbers. Because every screen update goes through
 * requireView, a response is applied only while the fragment still has its view.
 */
package cyvodor.webschool.New.Fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso

import cyvodor.webschool.Adapter.SpinnerAdapter
import cyvodor.webschool.AttendanceCalendarView
import cyvodor.webschool.Login
import cyvodor.webschool.New.Activity.StudentsActivity
import cyvodor.webschool.New.CalendarModel
import cyvodor.webschool.R
import cyvodor.webschool.Student_selection
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.CircleTransform
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_Regular
import cyvodor.webschool.utils.PreferenceUtils

import java.text.SimpleDateFormat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements the calendar listener so that month changes in the view reach setAdaptor and from
 * there getDetails.
 */
class StudentCalendar : Fragment(), AttendanceCalendarView.CalendarListener {

    var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    var pic: ImageView? = null
    var dialog: Dialog? = null
    /**
     * Index chosen in the language spinner: 0 selects "en", 1 "ar" and 2 "fr" when OK is pressed.
     */
    var position_value = 0
    var cv: AttendanceCalendarView? = null
    /**
     * Per-type day counts for the month on screen; updateCalendar recounts them from calendarData
     * on every answer.
     */
    var absents = 0
    var presents = 0
    var leaves = 0
    var holidays = 0
    var formatter = SimpleDateFormat("yyyy-MM-dd")
    var employ = false
    /**
     * Keyed by the date string the server sends, so a second entry for the same date replaces the
     * first.
     */
    var calendarData: HashMap<String, CalendarModel> = HashMap()
    // One queue for every month asked, stopped with the screen.
    private var rQueue: RequestQueue? = null

    /**
     * Summary strings from the server, shown as they arrive; getDetails empties them before each
     * request.
     */
    var totalDays = ""
    var totalPresent = ""
    var annualPercentage = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_student_calendar, container, false)
        cv = v.findViewById(cyvodor.erp.R.id.calendar_view)
        cv?.settoolbar(Wschool.year)
        // Without this registration setAdaptor is never reached and no month is ever loaded.
        cv?.setCalendarListener(this)
        pic = v.findViewById(R.id.studentPic)
        collapsingToolbarLayout = v.findViewById(R.id.toolbar_layout)
        // A missing "login" value reads as "0", so any login other than "employee" takes the
        // student branch with the picture and its bottom sheet.
        if (Wschool.sharedPreferences.getString(
                "login",
                "0"
            ) == "employee"
        ) {
            employ = true
            // A missing picture view ends setup early; employ is already set above, so nothing is
            // lost.
            if (pic == null) return v
            pic!!.visibility = View.INVISIBLE
        } else {
            val photo: String? = Wschool.sharedPreferences.getString("student_image", "")
            // A null or empty photo path skips Picasso and leaves the layout's own image; a failed
            // load shows the dummy drawable.
            if (!photo.isNullOrEmpty()) {
                Picasso.get()
                    .load(photo)
                    .transform(CircleTransform())
                    .error(R.drawable.dummy)
                    .into(pic)
            }
            pic?.setOnClickListener { showBottomSheetDialogFragment() }
            employ = false
        }
        return v
    }

    override fun setAdaptor(year: Int, month: Int) {
        getDetails(year, month)
    }

    /**
     * Clears the old month before asking, so a failed or empty answer shows zeros and blanks
     * rather than the previous month's figures.
     */
    private fun getDetails(year: Int, month: Int) {
        totalDays = ""
        totalPresent = ""
        annualPercentage = ""
        absents = 0
        presents = 0
        leaves = 0
        holidays = 0
        calendarData.clear()
        // The spinner stays visible until updateCalendar hides it on any path, success or failure.
        requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        val requestUrl: String = Wschool.base_URL + "index.php/core/api/monthly_attdet"
        val param: HashMap<String, String?> = HashMap()
        param["username"] = Wschool.sharedPreferences.getString("userid", "0")
        // Only guardian logins send a studentid; other logins are identified by username and
        // password alone.
        if (Wschool.sharedPreferences.getString(
                "login",
                "0"
            ) == "guardian"
        ) param["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        param["password"] = Wschool.sharedPreferences.getString("password", "0") ?: "0"
        // Month and year go out exactly as the listener gave them, as decimal strings;
        // setAdaptor(2024, 3) sends month "3" and year "2024".
        param["month"] = month.toString()
        param["year"] = year.toString()
        val request: StringRequest = object : StringRequest(Request.Method.POST, requestUrl,
            Response.Listener<String> { response ->
                // An answer that comes after the screen's view is gone is dropped.
                if (view == null) return@Listener
                try {
                    val obj = JSONObject(response)
                    try {
                        // A missing or non-array "rlt" throws into the inner catch, which shows
                        // the cleared calendar and the no-data toast.
                        val rlts: JSONArray = obj.getJSONArray("rlt")
                        if (rlts.length() > 0) {
                            for (i in 0 until rlts.length()) {
                                val jsnObj: JSONObject = rlts.getJSONObject(i)
                                val date: String = jsnObj.optString("date") ?: ""
                                val type: String = jsnObj.optString("type")
                                val description: String = jsnObj.optString("description")
                                calendarData[date] = CalendarModel(date, type, description)
                            }
                            //Summary
                            val summary: JSONObject = obj.getJSONObject("summary")
                            totalDays = summary.optString("total_days", "")
                            totalPresent = summary.optString("total_days_present", "")
                            annualPercentage = summary.optString("att_percent", "")

                            updateCalendar()
                        } else {
                            // An empty "rlt" array still refreshes the screen, so the cleared
                            // counters and calendar are shown along with the toast.
                            updateCalendar()
                            Toast.makeText(
                                activity,
                                resources.getString(R.string.no_data_found),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    } catch (e: Exception) {
                        updateCalendar()
                        Toast.makeText(
                            activity,
                            resources.getString(R.string.no_data_found),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                } catch (e: Exception) {
                    // A response that is not JSON at all lands here: the cleared calendar is shown
                    // and no toast appears.
                    updateCalendar()
                    e.printStackTrace()
                }
            }, Response.ErrorListener {
            // The view check matters because updateCalendar calls requireView, which throws once
            // the view is gone.
            if (view != null) updateCalendar()
        }) {
            // POST form parameters
            @Suppress("UNCHECKED_CAST")
            override fun getParams(): Map<String, String>? {
                // Volley sends this map as the POST form body.
                return param as Map<String, String>
            }
        }
        // The queue is created on the first request and reused for every later month, so onDestroy
        // has only this one to stop.
        if (rQueue == null) rQueue = Volley.newRequestQueue(activity)
        rQueue?.add(request)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the queue halts its dispatchers, so months still waiting are not sent after the
        // fragment is destroyed.
        rQueue?.stop()
    }

    /**
     * Hides the progress bar and derives the four counts from calendarData; three "present"
     * entries and one "absent" give presents = 3 and absents = 1.
     */
    fun updateCalendar() {
        requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        // Counted afresh for each answer: the year and the month spinner may both ask at once.
        absents = 0
        presents = 0
        leaves = 0
        holidays = 0
        for (model in calendarData.values) {
            // Types are matched exactly and with case, so any other type is counted nowhere but
            // still goes to the calendar view below.
            if (model.type.equals("leave")) leaves++ else if (model.type
                    .equals("holiday")
            ) holidays++ else if (model.type.equals("absent")) absents++ else if (model.type
                    .equals("present")
            ) presents++
        }
        // The whole map goes to the view, including entries whose type matched none of the four
        // counters.
        cv?.updateCalendar(calendarData)

        setData(
            presentValue = presents, absentValue = absents, leaveValue = leaves,
            holidayValue = holidays, totalDays = totalDays,
            totalPresent = totalPresent,
            annualPercentage = annualPercentage
        )
    }

    /**
     * Writes the counts as decimal text and the three summary strings unchanged, so a missing
     * summary shows as empty fields.
     */
    fun setData(presentValue:Int,absentValue:Int,leaveValue:Int,holidayValue:Int
    , totalDays:String,totalPresent:String,annualPercentage:String){
        val annual_percentage = requireView().findViewById<Montserrat_Medium>(R.id.annual_percentage)
        annual_percentage.text = annualPercentage
        val total_present = requireView().findViewById<Montserrat_Medium>(R.id.total_present_days)
        total_present.text = totalPresent
        val total_days = requireView().findViewById<Montserrat_Medium>(R.id.total_att_days)
        total_days.text = totalDays
        val present = requireView().findViewById<Montserrat_Regular>(R.id.present)
        present.text = presentValue.toString()
        val absent = requireView().findViewById<Montserrat_Regular>(R.id.absent)
        absent.text = absentValue.toString()
        val holiday = requireView().findViewById<Montserrat_Regular>(R.id.holiday)
        holiday.text = holidayValue.toString()
        val leave = requireView().findViewById<Montserrat_Regular>(R.id.leave)
        leave.text = leaveValue.toString()
    }

    fun showBottomSheetDialogFragment() {
        // With no attached activity the dialog is null and nothing is shown.
        val dialog = activity?.let { BottomSheetDialog(it) }
        val view: View = layoutInflater.inflate(R.layout.bottomsheet_logout_list, null)
        // The click listener is set whatever the login, but the row is made visible here only for
        // guardians; otherwise it keeps the layout's visibility.
        view.findViewById<LinearLayout>(R.id.switchStudent).setOnClickListener { switchStudent() }
        if (Wschool.sharedPreferences.getString(
                "login",
                "0"
            ) == "guardian"
        ) view.findViewById<LinearLayout>(R.id.switchStudent).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.language).setOnClickListener {
            switchLanguage()
        }
        view.findViewById<LinearLayout>(R.id.logout).setOnClickListener {
            logoutUser()
        }
        dialog?.setContentView(view)
        dialog?.show()
    }

    /**
     * Raises the from_main flag, then finishes the current activity inside also before
     * startActivity; the Intent was already built from that activity, and the fragment is still
     * attached, so the launch still goes through.
     */
    fun switchStudent() {
        Wschool.from_main = true
        val i: Intent = Intent(activity, Student_selection::class.java).also {
            activity?.finish()
        }

        startActivity(i)
    }

    fun logoutUser() {
        // Shows a title-less, full-width progress dialog and does the logout work on a background
        // thread after a two-second pause.
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progressdialog)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        val background: Thread = object : Thread() {
            override fun run() {
                try {

                    // Thread will sleep for 2 seconds
                    sleep((2 * 1000).toLong())
                } catch (e: Exception) {
                } finally {
                    // dismiss the progressdialog
                    dialog.dismiss()
                    // The finally block runs even if the sleep is interrupted, so the session is
                    // always cleared once the thread starts.
                    Wschool.clearAll()
                    Wschool.editor.putString("userid", "")
                    Wschool.editor.putString("login", "")
                    Wschool.editor.putBoolean("logInFlag", false)
                    // Clears the user and login type while setting alrdy_login to true; apply
                    // writes all four edits in one batch.
                    Wschool.editor.putBoolean("alrdy_login", true)
                    Wschool.editor.apply()

                    //Redirecting to next Activity
                    val i = Intent(activity ?: return, Login::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                    startActivity(i)
                    activity?.finish()
                }
            }
        }
        background.start()
    }

    fun switchLanguage() {
        // The dialog can be cancelled, and Cancel only dismisses it, so the language stays as it
        // was.
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_language)
        dialog.setCancelable(true)
        val spinner: Spinner = dialog.findViewById(R.id.spinner1)
        val adapter: SpinnerAdapter =
            SpinnerAdapter(activity, resources.getStringArray(R.array.languages))
        val okButton: Button = dialog.findViewById<Button>(R.id.buttonOk)
        val cancelButton: Button = dialog.findViewById<Button>(R.id.buttonCancel)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View,
                i: Int,
                l: Long
            ) {
                // Only the index is kept; the language is applied when OK is pressed, not on
                // selection.
                position_value = i
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                position_value = 0
            }
        }
        okButton.setOnClickListener {
            // An index above 2 changes no language, but the screen is still restarted below.
            if (position_value == 0) {
                PreferenceUtils.setLanguage(context, "en")
                LocaleHelper.setLocale(context, "en")
            } else if (position_value == 1) {
                PreferenceUtils.setLanguage(context, "ar")
                LocaleHelper.setLocale(context, "ar")
            } else if (position_value == 2) {
                PreferenceUtils.setLanguage(context, "fr")
                LocaleHelper.setLocale(context, "fr")
            }
            // Finishes the current activity and starts a new StudentsActivity, so the screens are
            // built again after the locale is set.
            dialog.dismiss()
            activity?.finish()
            startActivity(Intent(activity, StudentsActivity::class.java))
        }
        cancelButton.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

}
