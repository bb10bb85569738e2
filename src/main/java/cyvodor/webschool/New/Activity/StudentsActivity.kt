/*
 * Hosts four student tabs as fragments in one container and switches between them by hiding and
 * showing, so each keeps its state instead of being recreated. On first creation all four are
 * added under the tags "1" to "4" with only home visible; on recreation the existing instances are
 * found by those tags. active always refers to the shown fragment, and the bottom navigation
 * listener hides it and shows the chosen tab. onCreate also resets the shared Wschool.year list
 * from the stored start and end years.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import cyvodor.webschool.New.Fragment.StudentAlert
import cyvodor.webschool.New.Fragment.StudentClassroom
import cyvodor.webschool.New.Fragment.StudentHome
import cyvodor.webschool.New.Fragment.StudentProfile
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.PreferenceUtils

class StudentsActivity : AppCompatActivity() {
    /**
     * These are vars so that, after recreation, they can be replaced by the instances the fragment
     * manager restored.
     */
    private var home = StudentHome()
    private var alert = StudentAlert()
    private var profile = StudentProfile()
    private var classroom = StudentClassroom()
    val fragmentManger: FragmentManager = supportFragmentManager
    /**
     * Starts as home because home is the only fragment left unhidden on first creation.
     */
    var active: Fragment = home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so the locale is set before the layout is inflated.
        LocaleHelper.setLocale(applicationContext, PreferenceUtils.getlanguage(this))
        setContentView(R.layout.activity_home)
        // The fragment manager restores fragments it has already added, so adding them again on
        // recreation would put duplicates in the container.
        if (savedInstanceState == null) {
            fragmentManger.beginTransaction().add(R.id.nav_host_fragment, profile, "4").hide(profile).commit()
            fragmentManger.beginTransaction().add(R.id.nav_host_fragment, alert, "3").hide(alert).commit()
            fragmentManger.beginTransaction().add(R.id.nav_host_fragment, classroom, "2").hide(classroom).commit()
            fragmentManger.beginTransaction().add(R.id.nav_host_fragment, home, "1").commit()
        } else {
            // A recreated screen gets its four tabs back under their tags, with the one that was shown.
            profile = fragmentManger.findFragmentByTag("4") as StudentProfile
            alert = fragmentManger.findFragmentByTag("3") as StudentAlert
            classroom = fragmentManger.findFragmentByTag("2") as StudentClassroom
            home = fragmentManger.findFragmentByTag("1") as StudentHome
            // Checks in the order home, classroom, alert, profile and takes the first fragment
            // that is not hidden.
            active = listOf(home, classroom, alert, profile).first { !it.isHidden }
        }


        // Clearing first leaves exactly two entries, start year then end year, each falling back
        // to the default given in the call when nothing is stored.
        Wschool.year.clear()
        Wschool.year.add(Wschool.sharedPreferences.getString("start_yr","2023"))
        Wschool.year.add(Wschool.sharedPreferences.getString("end_yr","2023"))

        findViewById<BottomNavigationView>(R.id.nav_view).setOnItemSelectedListener { item ->
            item.isChecked = true
            when (item.itemId) {
                R.id.navigation_alerts -> {
                    fragmentManger.beginTransaction().hide(active).show(alert).commit()
                    active = alert
                }
                R.id.navigation_class_room -> {
                    fragmentManger.beginTransaction().hide(active).show(classroom).commit()
                    active = classroom
                }
                R.id.navigation_home -> {
                    fragmentManger.beginTransaction().hide(active).show(home).commit()
                    active = home
                }
                R.id.navigation_profile -> {
                    fragmentManger.beginTransaction().hide(active).show(profile).commit()
                    active = profile
                }
            }
            // Returning false tells BottomNavigationView not to mark the item as selected itself,
            // so the explicit isChecked above is what marks the tapped item.
            false
        }
    }
    /**
     * Wraps the base context with LocaleHelper.onAttach, as RequestBook does.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
