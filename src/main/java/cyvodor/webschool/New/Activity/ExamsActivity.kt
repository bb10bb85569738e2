/*
 * Shows an exams screen with an exam list tab and a results tab in a ViewPager. onCreate wires the
 * toolbar's back action and then calls setupPager, which fills the adapter before attaching it and
 * binds the tab layout to the same pager.
 */
package cyvodor.webschool.New.Activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import cyvodor.webschool.New.Fragment.ExamList
import cyvodor.webschool.New.Fragment.ExamResult
import cyvodor.webschool.R
import cyvodor.webschool.utils.ViewPagerAdapter

class ExamsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exams)
        this.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { this.onBackPressed() }
        this.setupPager()
    }

    /**
     * Builds fresh fragment instances on each call; onCreate calls it once per activity creation.
     */
    fun setupPager() {
        val adapter = ViewPagerAdapter(this.supportFragmentManager)
        adapter.addFragment(ExamList(), this.resources.getString(R.string.exam_list))
        adapter.addFragment(ExamResult(), this.resources.getString(R.string.results))
        this.findViewById<ViewPager>(R.id.viewPager)?.adapter = adapter
        // Fixed mode spreads the two tabs across the full width instead of letting them scroll.
        this.findViewById<TabLayout>(R.id.tabs)?.tabMode = TabLayout.MODE_FIXED
        this.findViewById<TabLayout>(R.id.tabs)
            ?.setupWithViewPager(this.findViewById<ViewPager>(R.id.viewPager))
    }
}
