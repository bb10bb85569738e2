/*
 * Hosts three alert lists, news, circulars and emails, as swipeable pages with matching tabs. The
 * three page fragments are created once with this fragment and reused each time its view is built.
 * onCreateView registers them in tab order, attaches the adapter to the pager, and then links the
 * tab bar so its titles come from the adapter.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import cyvodor.webschool.R
import cyvodor.webschool.utils.ViewPagerAdapter

class EmployeeAlert : Fragment() {
    var tabs: TabLayout?=null
    var adapter: ViewPagerAdapter? = null
    var viewPager: ViewPager? = null
    val news = AlertsNews()
    val circular = AlertsCirculars()
    val email = AlertsEmails()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_employee_alert, container, false)

        tabs = v.findViewById(cyvodor.erp.R.id.tabs)
        viewPager = v.findViewById(R.id.viewPagerA)
        // The pages are this fragment's children, so they go and come back with its view.
        adapter = ViewPagerAdapter(childFragmentManager)
        adapter?.addFragment(news, resources.getString(R.string.news_feeds))
        adapter?.addFragment(circular, resources.getString(R.string.circulars))
        adapter?.addFragment(email, resources.getString(R.string.emails))
        viewPager?.adapter = adapter
        // With three pages, a limit of 2 keeps every page alive, because from any page the other
        // two are within two positions.
        viewPager?.offscreenPageLimit = 2
        tabs?.setupWithViewPager(viewPager)
        return v
    }
}
