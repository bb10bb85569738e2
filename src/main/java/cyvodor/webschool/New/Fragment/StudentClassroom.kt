/*
 * Builds a student's classroom screen: a collapsing header with the class teacher's contact
 * details and the student's photo, and tabbed pages for subjects, timetable and, when zoomEnabled
 * is set, live classes. onCreateView binds the views, starts the teacher request, loads the photo
 * and then builds the pager, so zoomEnabled and zoomJWT must be set before the view is created.
 * Tapping the photo opens a bottom sheet whose rows switch student, change language or log out;
 * each of these finishes the host activity and starts another one. Shared preferences in Wschool
 * supply the user id, login type and photo URL.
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
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso

import cyvodor.webschool.Adapter.SpinnerAdapter
import cyvodor.webschool.New.Activity.StudentsActivity
import cyvodor.webschool.R
import cyvodor.webschool.Login
import cyvodor.webschool.Student_selection
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.CircleTransform
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.PreferenceUtils
import cyvodor.webschool.utils.ViewPagerAdapter
import cyvodor.webschool.utils.Volley_load

class StudentClassroom : Fragment() {

    var tabs: TabLayout? = null
    var viewPager: ViewPager? = null
    var adapter: ViewPagerAdapter? = null
    var name: TextView? = null
    var phone: TextView? = null
    var emailId: TextView? = null
    var pic: ImageView? = null
    var profileImage: ImageView? = null


    /**
     * Last language position chosen in the spinner. It is a field, so it carries over between
     * openings of the language dialog until a new selection fires.
     */
    var position_value: Int = 0

    var requestQueue: RequestQueue? = null
    var stringRequest: StringRequest? = null

    /**
     * Read only in setupPager, which runs during onCreateView, so setting it after the view exists
     * does not add the live-class tab.
     */
    var zoomEnabled = false
    /**
     * Handed to the live-class page when that tab is built, and unused otherwise.
     */
    var zoomJWT = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_student_classroom, container, false)

        tabs = view.findViewById(R.id.tabs)
        viewPager = view.findViewById(R.id.viewPagerSF)
        adapter = ViewPagerAdapter(childFragmentManager)

        name = view.findViewById(R.id.name)
        name?.isSelected = true
        emailId = view.findViewById(R.id.emailId)
        emailId?.isSelected = true
        phone = view.findViewById(R.id.phone)
        phone?.isSelected = true
        pic = view.findViewById(R.id.pic)
        profileImage = view.findViewById(R.id.studentPic)

        val titleText = view.findViewById<TextView>(R.id.toolbar_tittle)
        val appBarLayout = view.findViewById<AppBarLayout>(R.id.app_bar)
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            // The total scroll range is read on the first callback, once layout has given it a
            // value, and cached from then on.
            var scrollRange = -1
            var isShow = true

            override fun onOffsetChanged(appBarLayout1: AppBarLayout, verticalOffset: Int) {
                if (scrollRange == -1)
                    scrollRange = appBarLayout1.totalScrollRange
                // Offset equals minus the range when the header is fully collapsed: with range
                // 300, offset -300 sums to 0, so the title and photo are hidden. isShow then lets
                // the next non-collapsed offset show them again exactly once, not on every scroll
                // step.
                if (scrollRange + verticalOffset == 0) {
                    titleText.visibility = View.INVISIBLE
                    profileImage?.visibility = View.INVISIBLE

                    isShow = true

                } else if (isShow) {
                    titleText.visibility = View.VISIBLE
                    profileImage?.visibility = View.VISIBLE

                    isShow = false
                }
            }
        })

        // Runs asynchronously, so the teacher text and photo fill in only when the response
        // arrives.
        teacherDetails()

        val student_pic = Wschool.sharedPreferences.getString("student_image", "")
        // A missing or empty photo URL leaves the view unchanged, and a failed load shows the
        // dummy drawable.
        if (!student_pic.isNullOrEmpty()){
            Picasso.get()
                .load(student_pic)
                .transform(CircleTransform())
                .error(R.drawable.dummy)
                .into(profileImage)
        }

        profileImage?.setOnClickListener { showBottomSheetDialogFragment() }

        setupPager()

        return view

    }

    private fun setupPager() {
        val subjects = ClassroomSubjects()

        val timetable = ClassroomTimetable()

        // When present, the live-class tab is added first, giving the order live class, subjects,
        // timetable.
        if (zoomEnabled) {
            val lessons = ClassroomLessons()
            lessons.zoomJWT = zoomJWT
            adapter?.addFragment(lessons, resources.getString(R.string.live_class))
        }
        adapter?.addFragment(subjects, resources.getString(R.string.subjects))
        adapter?.addFragment(timetable, resources.getString(R.string.time_table))
        viewPager?.adapter = adapter
        // A limit of 4 is above the two or three pages ever added, so every page stays alive while
        // swiping instead of being recreated.
        viewPager?.offscreenPageLimit = 4
        tabs?.setupWithViewPager(viewPager)
    }

    private fun teacherDetails() {
        val params = HashMap<String, String>()
        // A missing user id falls back to "0", and guardian logins also send the stored student
        // id.
        params["username"] = Wschool.sharedPreferences.getString("userid", "0")!!
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian")
            params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")!!

        Volley_load(activity, this, "classteacherdetails", params) { result ->
            try {
                // Only the first element of the result is read. A missing element or key throws,
                // which is caught below and leaves the header fields as they were.
                val teacher = result.getJSONObject(0)
                name?.text = teacher.getString("name")
                emailId?.text = teacher.getString("email")
                phone?.text = teacher.getString("phone")

                Picasso.get()
                    .load(teacher.getString("photo"))
                    .transform(CircleTransform())
                    .error(R.drawable.dummy)
                    .into(pic)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun showBottomSheetDialogFragment() {

        // This is null when the fragment has no activity; the sheet is then inflated but never
        // shown.
        val bottomSheetDialog = activity?.let { BottomSheetDialog(it) }

        val bottomSheetList = layoutInflater.inflate(R.layout.bottomsheet_logout_list, null)
        bottomSheetList.findViewById<LinearLayout>(R.id.switchStudent).setOnClickListener { switchStudent() }
        // The switch-student row is made visible only for guardian logins, and for other logins it
        // keeps the visibility set in the layout.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian"){
            bottomSheetList.findViewById<LinearLayout>(R.id.switchStudent).visibility = View.VISIBLE
        }
        bottomSheetList.findViewById<LinearLayout>(R.id.language).setOnClickListener { switchLanguage() }
        bottomSheetList.findViewById<LinearLayout>(R.id.logout).setOnClickListener { logoutUser() }

        bottomSheetDialog?.setContentView(bottomSheetList)
        bottomSheetDialog?.show()
    }

    fun switchStudent() {
        // The flag is set before the selection screen starts, and the host activity is finished so
        // this screen is not left beneath it.
        Wschool.from_main = true
        val intent = Intent(activity, Student_selection::class.java)
        activity?.finish()
        startActivity(intent)
    }

    fun logoutUser() {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progressdialog)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        // The progress dialog stays up for two seconds. An interrupted sleep is ignored because
        // the finally block performs the logout either way.
        val background = object : Thread() {
            override fun run() {
                try {
                    Thread.sleep(2 * 1000.toLong())

                } catch (e: Exception) {

                } finally {
                    dialog.dismiss()
                    // Session data is cleared and the flags are reset before any navigation, so
                    // the logout is saved even if the fragment has lost its activity.
                    Wschool.clearAll()
                    Wschool.editor.putString("userid", "")
                    Wschool.editor.putString("login", "")
                    Wschool.editor.putBoolean("logInFlag", false)
                    Wschool.editor.putBoolean("alrdy_login", true)
                    Wschool.editor.apply()
                    // With no activity, run returns here after the preferences are already saved,
                    // and no Login screen is started.
                    val intent = Intent(activity ?: return, Login::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION

                    startActivity(intent)
                    activity?.finish()
                }
            }
        }
        background.start()
    }

    fun switchLanguage(){
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_language)
        dialog.setCancelable(true)
        val spinner = dialog.findViewById<Spinner>(R.id.spinner1)
        val adapter = SpinnerAdapter(activity, resources.getStringArray(R.array.languages))
        val ok_btn = dialog.findViewById<Button>(R.id.buttonOk)
        val cancel_btn = dialog.findViewById<Button>(R.id.buttonCancel)
        spinner.adapter = adapter

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                position_value = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                position_value = 0
            }
        }

        // Positions map 0 to English, 1 to Arabic and 2 to French. Any other position leaves the
        // language unchanged but still restarts the screen.
        ok_btn.setOnClickListener {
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
            dialog.dismiss()
            // The host activity is finished and StudentsActivity is started again, so its views
            // are rebuilt under the newly set locale.
            activity?.finish()
            startActivity(Intent(activity, StudentsActivity::class.java))
        }
        cancel_btn.setOnClickListener{ dialog.dismiss() }

        dialog.show()
    }
}
