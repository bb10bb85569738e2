/*
 * Shows an attendance screen with a student list tab and an absentees tab, reusing the time-table
 * layout. Both fragments are added to the pager adapter with their titles before the adapter is
 * attached, and the tab layout is then bound to the same pager.
 */
package cyvodor.webschool.New.Activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import cyvodor.webschool.New.Fragment.Std_attnd_details
import cyvodor.webschool.New.Fragment.Students_list
import cyvodor.webschool.R
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.ViewPagerAdapter

class EmployeeAttendance : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_table)
        val adapter = ViewPagerAdapter(this.supportFragmentManager)
        val std = Students_list()
        val absentees = Std_attnd_details()
        this.findViewById<Montserrat_Medium>(R.id.toolbarTittle)
            .text = this.resources.getString(R.string.attendance)
        adapter.addFragment(std, this.resources.getString(R.string.students_list))
        adapter.addFragment(absentees, this.resources.getString(R.string.absentees_list))
        // The ?. calls skip this setup without error if the layout has no viewPager or tabs view.
        this.findViewById<ViewPager>(R.id.viewPager)?.adapter = adapter
        // A limit of 2 keeps both pages created while the user switches between the tabs.
        this.findViewById<ViewPager>(R.id.viewPager)?.offscreenPageLimit = 2
        this.findViewById<TabLayout>(R.id.tabs)?.setupWithViewPager(this.findViewById(R.id.viewPager))
        this.findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener { this.onBackPressed() }
    }
}
