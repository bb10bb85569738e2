/*
 * Builds the student home screen: it inflates the dashboard, wires each card to a screen, web view
 * or dialog, and shows school branding and social links read from Wschool.sharedPreferences. Three
 * POST requests run against Wschool.base_URL: onCreateView loads up to four news items and, when
 * the pickup flag is on, the pickup status; onResume refreshes the unread alerts badge. The pickup
 * card and its message are shared state that only the pickup reply sets. The profile picture opens
 * a bottom sheet for switching student, changing language and logging out, and each of these ends
 * by finishing the host activity.
 */
package cyvodor.webschool.New.Fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso

import cyvodor.webschool.Adapter.SpinnerAdapter
import cyvodor.webschool.New.Activity.Assignments
import cyvodor.webschool.New.Activity.AttendanceActivity
import cyvodor.webschool.New.Activity.EventsActivity
import cyvodor.webschool.New.Activity.ExamsActivity
import cyvodor.webschool.New.Activity.FeesActivity
import cyvodor.webschool.New.Activity.LibraryActivity
import cyvodor.webschool.New.Activity.NewsFeedDetails
import cyvodor.webschool.New.Activity.Notifications
import cyvodor.webschool.New.Activity.SimpleWebViewActivity
import cyvodor.webschool.New.Activity.StudentPickup
import cyvodor.webschool.New.Activity.StudentsActivity
import cyvodor.webschool.New.Activity.TimeTable
import cyvodor.webschool.New.Activity.Transportation
import cyvodor.webschool.New.Activity.Wallet
import cyvodor.webschool.New.Adaptor.Newsfeed_Adp
import cyvodor.webschool.Pojo.Newsfd_POJO
import cyvodor.webschool.R
import cyvodor.webschool.Student_selection
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.CircleTransform
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.PreferenceUtils
import cyvodor.webschool.utils.Volley_load

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import org.json.JSONObject

/**
 * Home tab fragment whose view references are filled in onCreateView; every listener and network
 * callback reaches the views through these nullable fields, so calls stay null-safe.
 */
class StudentHome : Fragment() {

    private var attendanceCV: CardView? = null
    private var timetableCV: CardView? = null
    private var examsCV: CardView? = null
    private var assignmentsCV: CardView? = null
    private var libraryCV: CardView? = null
    private var eventsCV: CardView? = null
    private var transportationCV: CardView? = null
    private var feesCV: CardView? = null
    private var profileImage: ImageView? = null
    private var schoolName: TextView? = null
    private var schoolLogo: ImageView? = null
    private var website: ImageView? = null
    private var orderFoodCV: CardView? = null
    private var orderFoodCV2: CardView?= null
    private var geniusLoginCV: CardView? = null
    private var erpLoginCV: CardView? = null
    private var pickupCV: CardView? = null
    private var newsRv: RecyclerView? = null
    private var recentNews: TextView? = null
    private  var twitter: ImageView? = null
    private  var facebook: ImageView? = null
    private  var youtube: ImageView? = null
    private var notification:ImageView? = null
    private var badge: TextView? = null
    private var alertsCV: CardView? = null
    /**
     * News items from the most recent feed load; the same list is handed to the adapter.
     */
    var data: ArrayList<Newsfd_POJO> = ArrayList()
    /**
     * Spinner index picked in the language dialog; 0, 1 and 2 map to en, ar and fr when OK is
     * pressed.
     */
    var position_value:Int = 0
    /**
     * Message from the pickup settings reply when pickup is inactive; empty means the pickup card
     * opens StudentPickup instead of showing an alert.
     */
    var pickupMsg:String = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root =  inflater.inflate(R.layout.fragment_student_home, container, false)


        newsRv = root.findViewById(R.id.newsRV)
        recentNews = root.findViewById(R.id.recentNews)
        attendanceCV = root.findViewById(R.id.attendanceCV)
        timetableCV = root.findViewById(R.id.timetableCV)
        examsCV = root.findViewById(R.id.examsCV)
        assignmentsCV = root.findViewById(R.id.assignmentCV)
        libraryCV = root.findViewById(R.id.libraryCV)
        eventsCV = root.findViewById(R.id.eventsCV)
        transportationCV = root.findViewById(R.id.transportationCV)
        feesCV = root.findViewById(R.id.feesCV)
        orderFoodCV = root.findViewById(R.id.orderFoodCV)
        orderFoodCV2 = root.findViewById(R.id.orderFoodCV2)
        profileImage = root.findViewById(R.id.studentPic)
        profileImage?.setOnClickListener { showBottomSheetDialogFragment() }
        geniusLoginCV = root.findViewById(R.id.geniusLoginCV)
        erpLoginCV = root.findViewById(R.id.erpLoginCV)
        pickupCV = root.findViewById(R.id.pickupCV)
        schoolLogo = root.findViewById(R.id.school_logo)
        schoolName = root.findViewById(R.id.schoolName)
        facebook = root.findViewById(R.id.facebook)
        website = root.findViewById(R.id.website)
        twitter = root.findViewById(R.id.twitter)
        youtube = root.findViewById(R.id.youtube)
        notification = root.findViewById(R.id.notification)
        badge = root.findViewById(R.id.badge)
        alertsCV = root.findViewById(R.id.alertsCV)

        // The pickupMsg test at click time decides the action, so a reply that arrives later
        // changes what the next tap does.
        pickupCV?.setOnClickListener {
            if (pickupMsg== "") {
                startActivity(Intent(activity, StudentPickup::class.java))
            }
            else {
                val alert  = AlertDialog.Builder(activity)
                alert.setMessage(pickupMsg)
                alert.setCancelable(true)
                alert.setPositiveButton(resources.getString(R.string.ok)) { dialog, id -> dialog.cancel() }
                val alertDialog = alert.create()
                alertDialog.show()
            }
        }

        timetableCV?.setOnClickListener {
            startActivity(Intent(activity, TimeTable::class.java))
        }
        feesCV?.setOnClickListener {
            startActivity(Intent(activity, FeesActivity::class.java))
        }
        geniusLoginCV?.setOnClickListener {
            val intent = Intent(activity, SimpleWebViewActivity::class.java)
            intent.putExtra("url", "https://student.geniusteacher.in/student/signin")
            startActivity(intent)
        }

        transportationCV?.setOnClickListener {
            startActivity(Intent(activity, Transportation::class.java))
        }

        // Casts the host to StudentsActivity and selects the alerts tab in its bottom navigation,
        // so this card works only inside that activity; any other host throws ClassCastException
        // here.
        alertsCV?.setOnClickListener {
            val myActivity: StudentsActivity = activity as StudentsActivity
            myActivity.findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(R.id.navigation_alerts)
        }
        eventsCV?.setOnClickListener {
            startActivity(Intent(activity, EventsActivity::class.java))
        }
        attendanceCV?.setOnClickListener {
            // For one specific package name, attendance opens in the web view as a POST to the
            // attendance view endpoint instead of the native AttendanceActivity; the early return
            // skips the native screen.
            if (requireContext().packageName == "cyvodor.brim") {
                val myIntent = Intent(activity, SimpleWebViewActivity::class.java)
                myIntent.putExtra("url", Wschool.base_URL+"index.php/core/api/student_attendance_view");
                myIntent.putExtra("request","POST")
                startActivity(myIntent)
                return@setOnClickListener
            }
            startActivity(Intent(activity, AttendanceActivity::class.java))
        }
        assignmentsCV?.setOnClickListener {
            startActivity(Intent(activity, Assignments::class.java))
        }
        libraryCV?.setOnClickListener {
            startActivity(Intent(activity, LibraryActivity::class.java))
        }
        examsCV?.setOnClickListener {
            startActivity(Intent(activity, ExamsActivity::class.java))
        }
        notification?.setOnClickListener {
            startActivity(Intent(activity, Notifications::class.java))
        }
        erpLoginCV?.setOnClickListener {
            // The ERP login opens in the shared web view with request set to POST, the same extras
            // used for the web-based attendance page.
            val myIntent = Intent(activity, SimpleWebViewActivity::class.java)
            myIntent.putExtra("url", Wschool.base_URL+"index.php/user/login/loginapp");
            myIntent.putExtra("request","POST")
            startActivity(myIntent)
        }

        orderFoodCV?.setOnClickListener {
            // Today's date is taken when the card is tapped, formatted as yyyy-MM-dd, and passed
            // to orderLunch only if the user confirms with Yes.
            val cal = Calendar.getInstance()
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val date = sdf.format(cal.time)
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(resources.getString(R.string.order_confirm))
            builder.setCancelable(true)
            builder.setPositiveButton(resources.getString(R.string.yes),DialogInterface.OnClickListener { dialog, which ->
                orderLunch(dialog, date)
            })

            builder.setNegativeButton(resources.getString(R.string.no),DialogInterface.OnClickListener { dialog, which ->
                dialog.cancel()
            })

            val alertDialog = builder.create()
            alertDialog.show()
        }

        orderFoodCV2?.setOnClickListener {
            startActivity(Intent(activity, Wallet::class.java))
        }

        // The news list scrolls sideways; show_newsfeed sets its adapter once the feed arrives.
        newsRv?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        show_newsfeed()
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian"){
            pickupCV?.visibility = View.VISIBLE
        }
        // A blank or missing logo URL skips Picasso entirely; otherwise the logo is cropped to a
        // circle, with the dummy drawable shown if loading fails.
        val logo = Wschool.sharedPreferences.getString("school_logo", "")
        if (logo != null && logo.isNotEmpty())
            Picasso.get().load(logo).transform(CircleTransform()).error(R.drawable.dummy).into(schoolLogo)
        schoolName?.text = Wschool.sharedPreferences.getString("school_name", "")
        // Each social link is read once here and captured by its click listener; an empty stored
        // value hides that icon, so only configured links are shown.
        val schoolFacebook = Wschool.sharedPreferences.getString("school_facebook","")
        facebook?.setOnClickListener {
            schoolFacebook?.let { it1 -> openWeb(it1) }
        }
        if (schoolFacebook =="") facebook?.visibility = View.GONE
        val schoolYoutube = Wschool.sharedPreferences.getString("school_youtube","")
        youtube?.setOnClickListener {
            schoolYoutube?.let { it1 -> openWeb(it1) }
        }
        if (schoolYoutube == "") youtube?.visibility = View.GONE
        val schoolTwitter = Wschool.sharedPreferences.getString("school_twitter", "")
        twitter?.setOnClickListener {
            schoolTwitter?.let { it1 -> openWeb(it1) }
        }
        if (schoolTwitter=="") twitter?.visibility = View.GONE
        val schoolWebsite = Wschool.sharedPreferences.getString("school_website","")
        website?.setOnClickListener {
            schoolWebsite?.let { it1 -> openWeb(it1) }
        }
        if (schoolWebsite=="") website?.visibility = View.GONE

        // Both food cards default to hidden: missing flags read as false, so a card is shown only
        // when its flag is stored as true.
        if (!Wschool.sharedPreferences.getBoolean("foodorderbutton", false)){
            orderFoodCV?.visibility = View.GONE
        }
        if (!Wschool.sharedPreferences.getBoolean("canteenbutton", false)){
            orderFoodCV2?.visibility = View.GONE
        }

        // This runs after the guardian check above, so the pickup card always starts hidden here
        // and becomes visible only when getPickupStatus gets a reply it can parse.
        pickupCV?.visibility = View.GONE
        if (Wschool.sharedPreferences.getBoolean("pickupbutton", false)){
            getPickupStatus()
        }

        return root
    }
    /**
     * Hands the URL to any app that handles ACTION_VIEW; with no such app, startActivity throws
     * ActivityNotFoundException.
     */
    fun openWeb(url:String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        ContextCompat.startActivity(requireContext(), intent, null)
    }

    /**
     * Refreshes the unread alerts badge every time the fragment resumes, so it updates after
     * returning from Notifications or another screen.
     */
    override fun onResume() {
        super.onResume()
        getNotifications()
    }

    /**
     * Asks the server for dismissal settings and sets up the pickup card from the first entry of
     * the settings array.
     */
    private fun getPickupStatus() {
        val param: MutableMap<String, String?> = HashMap()
        // Credentials come from stored preferences with "0" as the default; studentid is sent only
        // for guardian logins, the same rule used by the other requests here.
        param["username"] = Wschool.sharedPreferences.getString("userid", "0")
        param["password"] = Wschool.sharedPreferences.getString("password", "0") ?: "0"
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian")
            param["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")

        val url = Wschool.base_URL + "index.php/user/login/Dismissal_settings"

        // A reply that is not valid JSON is logged and ignored, which leaves the pickup card
        // hidden.
        val successListener = Response.Listener<String> { response ->
            val jObj: JSONObject
            try {
                jObj = JSONObject(response)
            } catch (e: Exception) {
                e.printStackTrace()
                return@Listener
            }
            try {
                val settings = jObj.optJSONArray("settings")
                // An empty settings array makes getJSONObject(0) throw before the card is shown,
                // and the empty catch below leaves it hidden. A missing array gives null settings,
                // so active is false, the card is shown and pickupMsg is set to empty, which means
                // a tap opens StudentPickup.
                val pickupSettings = settings?.getJSONObject(0)
                val active = pickupSettings?.optBoolean("isActive", false) ?: false
                pickupCV?.visibility = View.VISIBLE
                // Only an inactive setting stores a message; an active one leaves pickupMsg as it
                // was, so a tap goes to StudentPickup while it is still empty.
                if (!active) {
                    pickupMsg = pickupSettings?.optString("message", "")?:""
                }
            } catch (e: Exception) { }
        }
        // Network errors are ignored; the card stays hidden and pickupMsg is unchanged.
        val errorListener = Response.ErrorListener {

        }
        val request = object : StringRequest(Request.Method.POST, url, successListener, errorListener) {
            // Volley sends this map as the form-encoded POST body.
            override fun getParams(): MutableMap<String, String?> = param
        }
        // The queue is built from context, which is null once the fragment has detached.
        val mQueue: RequestQueue = Volley.newRequestQueue(context)
        mQueue.add(request)
    }

    /**
     * Fetches the unread alert count and shows it on the badge over the notification icon.
     */
    private fun getNotifications() {
        val param: MutableMap<String, String?> = HashMap()
        param["username"] = Wschool.sharedPreferences.getString("userid", "0")
        param["password"] = Wschool.sharedPreferences.getString("password", "0") ?: "0"
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian")
            param["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")

        val url = Wschool.base_URL + "index.php/core/api/alerts_unread_count"

        val successListener = Response.Listener<String> { response ->
            val jObj: JSONObject
            try {
                jObj = JSONObject(response)
            } catch (e: Exception) {
                e.printStackTrace()
                return@Listener
            }
            try {
                // optInt gives 0 when unread_count is missing or not a number, so the badge is
                // hidden then. For example, a reply with unread_count 3 shows "3", and 0 hides the
                // badge.
                val unreadCount = jObj.optInt("unread_count")
                badge?.text = unreadCount.toString()
                if (unreadCount>0) {
                    badge?.visibility = View.VISIBLE
                }
                else {
                    badge?.visibility = View.GONE
                }
            }
            catch (e:Exception) {}
        }
        // Failures leave the badge as it was from the last successful reply.
        val errorListener = Response.ErrorListener {

        }
        val request = object : StringRequest(Request.Method.POST, url, successListener, errorListener) {
            override fun getParams(): MutableMap<String, String?> = param
        }
        val mQueue: RequestQueue = Volley.newRequestQueue(context)
        mQueue.add(request)
    }

    /**
     * Loads at most four news items through Volley_load and binds them to the horizontal list. An
     * empty result hides both the list and its heading.
     */
    private fun show_newsfeed() {

        val params = HashMap<String,String?>()
        params.put("username",Wschool.sharedPreferences.getString("userid", "0"))
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian")
            params.put("studentid",Wschool.sharedPreferences.getString("studentid", "0"))
        // The limit goes as the string "4" because every parameter is sent as a string.
        params.put("limit","4")
        Volley_load(activity, this, "newsfeeds", params ) { jsonArray ->
            if (jsonArray.length()>0) {
                val len = jsonArray.length()
                // A view made again loads the news again: its list starts empty.
                data.clear()
                // An item missing any of the five fields throws from getString and is skipped. If
                // all five of five items are bad, the list is empty but the list view stays
                // visible.
                for (i in 0 until len) {
                    try {
                        val pojo = Newsfd_POJO()
                        val jobj = jsonArray.getJSONObject(i)
                        pojo.id = jobj.getString("newsfeedsid")
                        pojo.title = jobj.getString("newsfeeds_title")
                        pojo.descrp = jobj.getString("newsfeeds_description")
                        pojo.img_url = jobj.getString("newsfeeds_image")
                        pojo.date = jobj.getString("newsfeeds_date")
                        data.add(pojo)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                        continue
                    }
                }
                // The adapter is replaced on each load. Tapping an item opens NewsFeedDetails with
                // its id and title.
                newsRv?.adapter = Newsfeed_Adp(data, {
                    val intent = Intent(activity, NewsFeedDetails::class.java)
                    intent.putExtra("news_id", it.getId())
                    intent.putExtra("title", it.getTitle())
                    startActivity(intent)

                }, true)
            }
            else {
                newsRv?.visibility = View.GONE
                recentNews?.visibility = View.GONE
            }
        }
    }

    /**
     * Sends the lunch order for the given date and shows the server's msg in a new alert; dialog
     * is the Yes/No confirmation that was left open while the request ran.
     */
    private fun orderLunch(dialog: DialogInterface, date:String) {
        val param = HashMap<String,String?>()
        // Unlike the other requests, studentid is always sent here, whatever the login type, and
        // no password is included.
        param.put("username",Wschool.sharedPreferences.getString("userid", "0"))
        param.put("studentid",Wschool.sharedPreferences.getString("studentid", "0"))
        param.put("date",date)
        val url = Wschool.base_URL + "index.php/user/login/requestlunch"
        val successListener = object  : Response.Listener<String> {
            override fun onResponse(response: String?) {

                try {
                    // The confirmation is dismissed before parsing, so it closes even when the
                    // reply is not valid JSON or lacks sts or msg; in that case only a stack trace
                    // is logged and no alert appears.
                    dialog.dismiss()
                    val jobj = JSONObject(response)
                    val sts = jobj.getString("sts")
                    val msg = jobj.getString("msg")
                    val builder = AlertDialog.Builder(activity)
                    builder.setMessage(msg)
                    builder.setCancelable(true)
                    builder.setPositiveButton(resources.getString(R.string.ok),DialogInterface.OnClickListener { dialog, which ->
                        dialog.cancel()
                    })

                    val alertDialog = builder.create()
                    alertDialog.show()
                }
                catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

        }

        // On a network or server error the confirmation stays open and the error text is shown in
        // a long toast.
        val errorListener = object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                Toast.makeText(activity, error.toString(), Toast.LENGTH_LONG).show()
            }
        }

        val request = object : StringRequest(Request.Method.POST, url, successListener, errorListener) {
            override fun getParams(): MutableMap<String, String?> = param
        }
        // Built from activity, so the queue needs the fragment to still be attached when the order
        // is sent.
        val queue: RequestQueue = Volley.newRequestQueue(activity)
        queue.add(request)
    }

    /**
     * Opens the profile bottom sheet. If the fragment is detached, bottomSheetDialog is null and
     * nothing is shown, though the view is still inflated.
     */
    fun showBottomSheetDialogFragment() {
        val bottomSheetDialog = activity?.let { BottomSheetDialog(it) }
        val view = layoutInflater.inflate(R.layout.bottomsheet_logout_list, null)
        val switchStudent = view.findViewById<LinearLayout>(R.id.switchStudent)
        switchStudent.setOnClickListener { switchStudent() }
        // Only guardian logins are made to see the switch student row; for other logins its
        // visibility comes from the layout.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian")
            view.findViewById<LinearLayout>(R.id.switchStudent).visibility = View.VISIBLE
        val switchLanguage = view.findViewById<LinearLayout>(R.id.language)
        switchLanguage.setOnClickListener { switchLanguage() }

        val logoutLL = view.findViewById<LinearLayout>(R.id.logout)
        logoutLL.setOnClickListener { logoutUser() }
        bottomSheetDialog?.setContentView(view)
        bottomSheetDialog?.show()
    }

    /**
     * Sets the Wschool.from_main flag, then finishes the host activity and opens
     * Student_selection.
     */
    fun switchStudent() {

        Wschool.from_main = true
        val intent = Intent(activity, Student_selection::class.java)
        activity?.finish()
        // startActivity is called after activity?.finish(), so the fragment must still be attached
        // at this point.
        startActivity(intent)


    }

    /**
     * Shows a full-width progress dialog with a transparent background while the session is
     * cleared off the main thread.
     */
    fun logoutUser() {
        val progressDialog = Dialog(requireActivity())
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setContentView(R.layout.progressdialog)
        progressDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog.show()


        val logoutThread = object : Thread() {
            override fun run() {
                // Clear the stored session, then close the progress dialog and the screen
                Wschool.sharedPreferences.edit().clear().apply()
                // If the fragment detaches before this runs, activity is null and the dialog is
                // never dismissed here.
                activity?.runOnUiThread {
                    progressDialog.dismiss()
                    activity?.finish()
                }
            }
        }
        logoutThread.start()

    }

    /**
     * Lets the user pick a language from the languages array and restarts StudentsActivity so the
     * new locale takes effect.
     */
    fun switchLanguage() {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_language)
        dialog.setCancelable(true)
        val locale_spinner = dialog.findViewById<Spinner>(R.id.spinner1)
        val customadapter = SpinnerAdapter(activity, resources.getStringArray(R.array.languages))
        val okButton = dialog.findViewById<Button>(R.id.buttonOk)
        val cancelButton = dialog.findViewById<Button>(R.id.buttonCancel)
        locale_spinner.setAdapter(customadapter)
        locale_spinner.setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                // Stores the index in the shared field; the OK button reads it later.
                position_value = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                position_value = 0
            }
        })

        okButton.setOnClickListener {
            // Indices 0, 1 and 2 save and apply en, ar and fr through PreferenceUtils and
            // LocaleHelper. Any other index changes no language, but the activity is still
            // restarted.
            if (position_value== 0){
                PreferenceUtils.setLanguage(context,"en")
                LocaleHelper.setLocale(context, "en")
            }
            else if(position_value== 1){
                PreferenceUtils.setLanguage(context,"ar")
                LocaleHelper.setLocale(context, "ar")
            }
            else if(position_value== 2){
                PreferenceUtils.setLanguage(context,"fr")
                LocaleHelper.setLocale(context, "fr")
            }
            dialog.dismiss()
            // The host is finished and a new StudentsActivity is started so the screens are
            // rebuilt with the chosen locale.
            activity?.finish()
            startActivity(Intent(activity,StudentsActivity::class.java))

        }
        // Cancel only closes the dialog. position_value keeps the last spinner index until a
        // spinner selection sets it again.
        cancelButton.setOnClickListener {
            dialog.dismiss()

        }
        dialog.show()
    }


}
