/*
 * Shows three employee screens as fragments in one container and switches between them from a
 * bottom navigation bar by hiding and showing them instead of replacing them. On a fresh start all
 * three are added under the tags "1" to "3", with only home left visible. After recreation the
 * restored fragments are looked up by those tags, and the one still visible becomes active. Each
 * tab change hides the fragment in active before showing the target, so active must match what is
 * on screen. The activity also fills Wschool.year from stored preferences and routes its base
 * context through LocaleHelper.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import cyvodor.webschool.New.Fragment.EmployeeAlert
import cyvodor.webschool.New.Fragment.EmployeeHome
import cyvodor.webschool.New.Fragment.EmployeeProfile
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper

class EmployeeActivity : AppCompatActivity() {
    private var home: EmployeeHome

    private var alert: EmployeeAlert

    private var profile: EmployeeProfile

    private val fragmentManger: FragmentManager

    /**
     * The fragment currently shown; a tab switch hides this one, so if it pointed at the wrong
     * fragment two screens could end up visible at once.
     */
    private var active: Fragment

    /**
     * Fresh instances are built at construction; on recreation onCreate overwrites them with the
     * restored fragments, and these fresh ones are never added.
     */
    init {
        this.home = EmployeeHome()
        this.alert = EmployeeAlert()
        this.profile = EmployeeProfile()
        this.fragmentManger = supportFragmentManager
        this.active = this.home
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Profile and alert are added already hidden and home is added last and visible, which
        // matches active being home from init.
        if (savedInstanceState == null) {
            this.fragmentManger.beginTransaction()
                .add(R.id.nav_host_fragment, this.profile, "3").hide(this.profile).commit()
            this.fragmentManger.beginTransaction()
                .add(R.id.nav_host_fragment, this.alert, "2").hide(this.alert).commit()
            this.fragmentManger.beginTransaction()
                .add(R.id.nav_host_fragment, this.home, "1").commit()
        } else {
            // recreated: the three restored fragments are used, the one left visible is active
            this.home = this.fragmentManger.findFragmentByTag("1") as EmployeeHome
            this.alert = this.fragmentManger.findFragmentByTag("2") as EmployeeAlert
            this.profile = this.fragmentManger.findFragmentByTag("3") as EmployeeProfile
            // first throws NoSuchElementException if every restored fragment is hidden.
            this.active = listOf(this.home, this.alert, this.profile).first { !it.isHidden }
        }
        // The shared layout's class-room item is removed, so that destination is never offered
        // here.
        this.findViewById<BottomNavigationView>(R.id.nav_view)
            .menu.removeItem(R.id.navigation_class_room)
        // The list is cleared and then filled in order with the start year and the end year, each
        // falling back to "2023" when not stored; EventsActivity hands this list to its calendar.
        Wschool.year.clear()
        Wschool.year.add(Wschool.sharedPreferences.getString("start_yr", "2023"))
        Wschool.year.add(Wschool.sharedPreferences.getString("end_yr", "2023"))

        this.findViewById<BottomNavigationView>(R.id.nav_view)
            .setOnItemSelectedListener { item: MenuItem ->
                item.isChecked = true
                when (item.itemId) {
                    R.id.navigation_alerts -> {
                        this.fragmentManger.beginTransaction().hide(this.active).show(this.alert)
                            .commit()
                        this.active = this.alert
                    }
                    R.id.navigation_home -> {
                        this.fragmentManger.beginTransaction().hide(this.active).show(this.home)
                            .commit()
                        this.active = this.home
                    }
                    R.id.navigation_profile -> {
                        this.fragmentManger.beginTransaction().hide(this.active).show(this.profile)
                            .commit()
                        this.active = this.profile
                    }
                }
                // Returning false keeps the view from marking the item itself; the explicit
                // isChecked above does the marking.
                false
            }
    }

    /**
     * The context passed to super is whatever LocaleHelper.onAttach returns, so resources resolve
     * through it.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
