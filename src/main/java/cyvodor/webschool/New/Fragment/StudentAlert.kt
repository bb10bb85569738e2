/*
 * Shows a student's alerts as three swipeable tabs for news, circulars and emails, under a round
 * profile picture loaded from a saved URL. Tapping the picture opens a bottom sheet with language
 * change, logout and, for guardian logins, student switching. Each option finishes the host
 * activity and starts another. Language change stores the chosen code and restarts
 * StudentsActivity, while logout clears the stored session values on a background thread before
 * opening Login. position_value carries the spinner choice from its listener to the OK handler.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso

import cyvodor.webschool.Adapter.SpinnerAdapter
import cyvodor.webschool.New.Activity.StudentsActivity
import cyvodor.webschool.R
import cyvodor.webschool.Student_selection
import cyvodor.webschool.Wschool
import cyvodor.webschool.Login
import cyvodor.webschool.utils.CircleTransform
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.PreferenceUtils
import cyvodor.webschool.utils.ViewPagerAdapter

class StudentAlert : Fragment() {
    /**
     * The three tab fragments are created once per StudentAlert instance, and the order they are
     * added to the adapter sets the tab order.
     */
    val news: AlertsNews = AlertsNews()
    val circular: AlertsCirculars = AlertsCirculars()
    val email: AlertsEmails = AlertsEmails()
    private var profileImage: ImageView? = null
    var viewPager: ViewPager? = null
    var adapter: ViewPagerAdapter? = null
    /**
     * Index last picked in the language spinner: 0 maps to en, 1 to ar and 2 to fr. It is kept
     * between openings of the dialog.
     */
    var position_value = 0
    var tabs: TabLayout? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_student_alert, container, false)
        profileImage = view.findViewById(R.id.studentPic)
        // The tab layout id comes from cyvodor.erp.R, while every other id here comes from
        // cyvodor.webschool.R.
        tabs = view.findViewById(cyvodor.erp.R.id.tabs)
        viewPager = view.findViewById(R.id.viewPagerA)
        // The tabs are this fragment's own children, so they come back with its view.
        adapter = ViewPagerAdapter(childFragmentManager)
        adapter?.addFragment(news, resources.getString(R.string.news_feeds))
        adapter?.addFragment(circular, resources.getString(R.string.circulars))
        adapter?.addFragment(email, resources.getString(R.string.emails))
        viewPager?.adapter = adapter
        // With three pages, a limit of 2 keeps every page alive whichever tab is shown, so
        // switching tabs does not recreate them.
        viewPager?.offscreenPageLimit = 2
        // The tab labels come from the titles passed to addFragment above.
        tabs?.setupWithViewPager(viewPager)
        val url: String? = Wschool.sharedPreferences.getString("student_image", "")
        // A missing or empty URL leaves the layout's own image in place, and a URL that fails to
        // load shows the dummy drawable.
        if (url != null && url.length != 0) {
            Picasso.get().load(url).transform(CircleTransform()).error(R.drawable.dummy)
                .into(profileImage)
        }
        profileImage?.setOnClickListener(View.OnClickListener { showBottomSheetDialogFragment() })
        return view
    }

    fun showBottomSheetDialogFragment() {
        // If the fragment is detached, activity is null, so the dialog stays null and the sheet is
        // never shown.
        val bottomSheetDialog: BottomSheetDialog? =
            activity?.let { BottomSheetDialog(it) }
        val view: View = layoutInflater.inflate(R.layout.bottomsheet_logout_list, null)
        val switchStudent = view.findViewById<LinearLayout>(R.id.switchStudent)
        switchStudent.setOnClickListener { switchStudent() }
        // The switch-student row is made visible only for guardian logins; otherwise it keeps the
        // visibility set in the layout.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            switchStudent.visibility = View.VISIBLE
        }
        view.findViewById<View>(R.id.language).setOnClickListener { switchLanguage() }
        view.findViewById<View>(R.id.logout).setOnClickListener { logoutUser() }
        bottomSheetDialog?.setContentView(view)
        bottomSheetDialog?.show()
    }

    fun switchStudent() {
        Wschool.from_main = true
        val intent = Intent(activity, Student_selection::class.java)
        activity?.finish()
        startActivity(intent)
    }

    fun logoutUser() {
        // activity!! throws if the fragment is detached when logout is tapped.
        val pd = Dialog(activity!!)
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE)
        pd.setContentView(R.layout.progressdialog)
        pd.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        pd.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        pd.show()
        // Keep the progress dialog up briefly, then clear the session and go back to login
        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    // The two-second sleep only keeps the progress dialog on screen. An
                    // interruption is swallowed, and the finally block still logs out.
                    sleep(2000)
                } catch (e: Exception) {
                } finally {
                    pd.dismiss()
                    Wschool.clearAll()
                    Wschool.editor.putString("userid", "")
                    Wschool.editor.putString("login", "")
                    Wschool.editor.putBoolean("logInFlag", false)
                    Wschool.editor.putBoolean("alrdy_login", true)
                    // One apply writes all four values after clearAll, so logInFlag ends false and
                    // the login fields end empty.
                    Wschool.editor.apply()
                    // If the fragment is detached by now, run returns here and Login is not
                    // opened, although the stored values are already cleared.
                    val intent = Intent(activity ?: return, Login::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                    startActivity(intent)
                    activity?.finish()
                }
            }
        }
        thread.start()
    }
    fun switchLanguage() {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_language)
        dialog.setCancelable(true)
        val spinner: Spinner = dialog.findViewById(R.id.spinner1)
        val adapt = SpinnerAdapter(activity, resources.getStringArray(R.array.languages))
        val dialog_ok = dialog.findViewById<Button>(R.id.buttonOk)
        val dialog_cancel = dialog.findViewById<Button>(R.id.buttonCancel)
        spinner.adapter = adapt
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, pos: Int, id: Long) {
                position_value = pos
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                position_value = 0
            }
        }
        dialog_ok.setOnClickListener {
            // For example, choosing the third entry sets position_value to 2, so "fr" is both
            // saved and applied to the context. An index above 2 sets no language, but the
            // activity is still restarted.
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
            // Restarting StudentsActivity makes its views inflate again under the newly set
            // locale.
            activity?.finish()
            startActivity(Intent(activity, StudentsActivity::class.java))
        }
        dialog_cancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
