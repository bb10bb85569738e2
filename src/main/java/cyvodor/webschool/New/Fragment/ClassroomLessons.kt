/*
 * Shows a list of online meeting rooms for one chosen date and lets the user pick another date to
 * reload it. onCreateView sets up the list and loads today's rooms. Tapping the date label opens a
 * picker, and the date the user confirms is passed to getRoom. getRoom clears the shared meetings
 * list, shows a modal progress dialog and posts the stored login fields and the date to the
 * meeting-list endpoint with Volley. It then either attaches a fresh adapter built from the "rlt"
 * array or shows the no-data label. statusUpdate separately posts a status string to a log
 * endpoint.
 */
package cyvodor.webschool.New.Fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import cyvodor.webschool.New.Adaptor.MeetingRoomAdap
import cyvodor.webschool.New.ZoomMeetModel
import cyvodor.webschool.R
import cyvodor.webschool.Wschool

import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

class ClassroomLessons : Fragment() {
    var recyclerView: RecyclerView? = null
    var date_picker: TextView? = null
    var noData: TextView? = null
    var selectedPos = 0
    var joined = false
    /**
     * Replaced on every getRoom call, so the response handlers and the item click listener use
     * whichever dialog this field holds when they run.
     */
    var dialog: Dialog? = null
    /**
     * Shared by every load and handed to each adapter as the same instance: cleared at the start
     * of getRoom and refilled when the response arrives.
     */
    private val meetings = ArrayList<ZoomMeetModel>()
    var zoomJWT = ""

    val format = SimpleDateFormat("dd-MM-yyyy")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_classroom_leasons, container, false)
        recyclerView = view.findViewById(R.id.roomsRV)
        date_picker = view.findViewById(cyvodor.erp.R.id.date_picker)
        noData = view.findViewById(cyvodor.erp.R.id.noData)

        val layoutManager = LinearLayoutManager(activity)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()

        date_picker?.setOnClickListener {
            showDatePicker()
        }
        // Calendar.MONTH is zero-based, matching the month DatePickerDialog reports, so getRoom
        // gets the same kind of month from both callers and adds one itself.
        val calendar = Calendar.getInstance()
        getRoom(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH))

        return view
    }

    fun showDatePicker() {
        val currentDate = Calendar.getInstance()
        val year = currentDate.get(Calendar.YEAR)
        val month = currentDate.get(Calendar.MONTH)
        val day = currentDate.get(Calendar.DAY_OF_MONTH)
        // The picker always opens on today, not on the last loaded date.
        DatePickerDialog(requireContext(), { _, y, m, d ->
            getRoom(y, m, d)
        }, year, month, day).show()

    }
    fun getRoom(year: Int, month: Int, day: Int) {
        // Label is day/month/year with the month made one-based and no zero padding, so month
        // index 0 prints as 1.
        date_picker?.text = "$day/${(month+1)}/$year"
        // Emptying the list and notifying the current adapter clears the old rows while the new
        // load runs, because that adapter holds this same list.
        meetings.clear()
        noData?.visibility = View.GONE
        recyclerView?.adapter?.notifyDataSetChanged()

        // Requires an attached fragment: with no context the dialog is null and the assertions
        // below throw.
        dialog = context?.let { Dialog(it) }
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.progressdialog)
        dialog!!.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // Transparent window background so only the progress layout is visible over the screen.
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.show()


        val param: MutableMap<String, String> = HashMap()
        // Stored values fall back to "0" when the key is missing.
        param["username"] = Wschool.sharedPreferences.getString("userid", "0").toString()
        // Only guardian logins add studentid.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            param["studentid"] = Wschool.sharedPreferences.getString("studentid", "0").toString()
        }
        param["password"] = Wschool.sharedPreferences.getString("password", "0") ?: "0"
        // Sent as year-month-day with a one-based month and no padding, unlike the day/month/year
        // label.
        param["date"] = "$year-${(month+1)}-$day"
        val path = Wschool.base_URL + "index.php/core/api/zoom_meet_list"

        // Anonymous subclass so that getParams supplies the map as the POST form fields.
        val request: StringRequest = object : StringRequest(Request.Method.POST, path,
            Response.Listener { response ->
                try {
                    // The outer try handles a body that is not JSON. The inner try handles a
                    // missing or non-array "rlt" and malformed items.
                    val jsonObject = JSONObject(response)
                    try {
                        val rooms = jsonObject.getJSONArray("rlt")
                        if (rooms.length() > 0) {
                            for (i in 0 until rooms.length()) {
                                val zoomDetails = rooms.getJSONObject(i)
                                val subject = zoomDetails.optString("subject")
                                val topic = zoomDetails.optString("topic")
                                val userName = zoomDetails.optString("userName")
                                val userEmail = zoomDetails.optString("userEmail")
                                val password = zoomDetails.optString("password")
                                val meetingNumber = zoomDetails.optString("meetingNumber")
                                val startTime = zoomDetails.optString("start_time")
                                // Missing durations become the text "null". Other missing strings
                                // become empty, and a missing role becomes 0.
                                val duration = zoomDetails.optString("duration","null")
                                val role = zoomDetails.optInt("role")

                                meetings.add(ZoomMeetModel(subject,topic,userName,userEmail,password,meetingNumber,startTime,duration,role))
                            }
                            // Tapping a row shows the newest progress dialog again and then passes
                            // the row position to join.
                            val listener =
                                MeetingRoomAdap.onitemclicklistner { pos: Int ->
                                    dialog?.show()
                                    join(pos)
                                }
                            // A new adapter is built on every successful load over the shared
                            // meetings list, with the label "Join Now".
                            val adap = MeetingRoomAdap(activity,meetings,"Join Now",listener)
                            dialog!!.dismiss()
                            recyclerView!!.adapter = adap
                        }
                        else{
                            // An empty "rlt" array shows the no-data label and a toast.
                            noData?.visibility = View.VISIBLE
                            dialog!!.dismiss()
                            Toast.makeText(activity, resources.getString(R.string.no_data_found), Toast.LENGTH_SHORT).show()

                        }
                    } catch (e: java.lang.Exception) {
                        // A missing or malformed "rlt" is treated like an empty result: the dialog
                        // is hidden, and the label and toast are shown.
                        dialog!!.dismiss()
                        noData?.visibility = View.VISIBLE
                        Toast.makeText(activity, resources.getString(R.string.no_data_found), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: java.lang.Exception) {
                    // A body that is not JSON hides the dialog and shows the no-data label, but
                    // shows no toast.
                    e.printStackTrace()
                    dialog?.dismiss()
                    noData?.visibility = View.VISIBLE
                }
            },
            Response.ErrorListener {
                // A network or HTTP error ends the same way as a non-JSON body, with no toast.
                dialog!!.dismiss()
                noData?.visibility = View.VISIBLE
            }) {
            override fun getParams(): Map<String, String> {
                return param
            }
        }
        // A new request queue is created for each call.
        val requestQueue = Volley.newRequestQueue(activity)
        requestQueue.add(request)

    }

    override fun onResume() {
        super.onResume()
    }

    fun join(pos: Int){
    }

    /**
     * Posts the given status with the same username and guardian studentid fields to the
     * online-class log endpoint. The reply is only parsed, a JSON failure is printed, and a
     * network error is ignored.
     */
    fun statusUpdate(status: String){
        val param: MutableMap<String, String> = HashMap()
        param["username"] = Wschool.sharedPreferences.getString("userid", "0").toString()
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            param["studentid"] = Wschool.sharedPreferences.getString("studentid", "0").toString()
        }
        param["status"] = status
        val path = Wschool.base_URL + "index.php/user/login/onlineclassuserlog"

        val request: StringRequest = object : StringRequest(Request.Method.POST, path,
            Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { }) {
            override fun getParams(): Map<String, String> {
                return param
            }
        }
        val requestQueue = Volley.newRequestQueue(activity)
        requestQueue.add(request)
    }

}
