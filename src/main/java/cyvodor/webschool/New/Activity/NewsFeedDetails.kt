/*
 * Shows one news item fetched by the id in the "news_id" extra: its title, a reformatted date, an
 * HTML description in a WebView, and an image pager. showDetails sends the request through
 * Volley_load; its callback fills imageList and imageNameList side by side, sets pageCount to the
 * number of images, then builds the pager, the dot indicator and the auto-scroll timer. Dot clicks
 * and the timer both use currentPage, which the scroll runnable reads to pick the next page.
 * onDestroy cancels the timer.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import cyvodor.webschool.New.Adaptor.CustomPagerAdapter
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_SemiBold
import cyvodor.webschool.utils.Volley_load

import org.json.JSONArray

import java.text.SimpleDateFormat
import java.util.Timer
import java.util.TimerTask

class NewsFeedDetails : AppCompatActivity() {

    /**
     * Stays -1 until the reply sets it; afterwards it is the number of pages, main image included.
     */
    private var pageCount = -1
    var currentPage = 0
    /**
     * Allocated only when there is more than one page; pagerController and its click listeners are
     * its only users.
     */
    lateinit var dots:Array<ImageView?>
    val DELAY_MS: Long = 500 //delay in milliseconds before task is to be executed
    val PERIOD_MS: Long = 3000 // time in milliseconds between successive task executions.
    /**
     * Image URLs and their names, kept at matching indexes for CustomPagerAdapter.
     */
    var imageList: ArrayList<String>?  = null
    var imageNameList: ArrayList<String>?  = null
    var timer: Timer? = null
    var newsid:String= ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_feed_details)
        newsid = intent.getStringExtra("news_id").toString()
        // Shows the passed title at once; the reply later overwrites it with the server's title.
        findViewById<Montserrat_SemiBold>(R.id.titleText).text = intent.getStringExtra("title")

        showDetails()
        findViewById<CardView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
    }

    private fun showDetails() {
        imageList = ArrayList<String>()
        imageNameList = ArrayList<String>()
        var hasMainImage = false
        var map = HashMap<String, String?>()
        map.put("username", Wschool.sharedPreferences.getString("userid", "0"))
        map.put("newsfeedsid", newsid)
        if (Wschool.sharedPreferences.getString("login", "0").equals("guardian") )
        map.put("studentid", Wschool.sharedPreferences.getString("studentid", "0"))
        Volley_load(this, "newsfeedsdetails",map,object : Volley_load.VolleyCallback{
            override fun getResponse(array: JSONArray) {
                try {
                    // Only the first object is read; an empty array throws here and the catch
                    // skips all the setup below.
                    val obj=array.getJSONObject(0)
                    findViewById<Montserrat_SemiBold>(R.id.titleText).text =obj.getString("newsfeeds_title")
                    // Parses year-month-day text and shows it as two-digit day, full month name in
                    // the default locale, and four-digit year.
                    val date = SimpleDateFormat("yyyy-MM-dd").parse(obj.getString("newsfeeds_date"))
                    val newFormat = SimpleDateFormat("dd MMMM yyyy")

                    findViewById<Montserrat_Medium>(R.id.nf_date).text = newFormat.format(date)


                    var html=obj.getString("newsfeeds_description")
                    // The description fragment is wrapped in minimal html and body tags and loaded
                    // with no base URL.
                    html = "<html> <body>$html</body></html>"
                    findViewById<WebView>(R.id.webDescrp).loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                    pageCount = obj.getInt("attachment_count")
                    findViewById<ConstraintLayout>(R.id.imageLayout).setVisibility(View.VISIBLE)
                    // The text NIL marks a missing main image; otherwise it goes first in both
                    // lists.
                    if (!obj.getString("newsfeeds_image").equals("NIL")) {
                        imageList?.add(obj.getString("newsfeeds_image"))
                        imageNameList?.add(obj.getString("filename"))
                        hasMainImage = true
                    }
                    // Attachment keys are numbered from 1, as attachment1url and attachment1; a
                    // count of zero leaves the range empty.
                    for (i in 1..pageCount) {
                        imageList?.add(obj.getString("attachment" + i + "url"))
                        imageNameList?.add(obj.getString("attachment" + i))
                    }
                    // Example: attachment_count 2 plus a main image gives three URLs and pageCount
                    // 3, so three dots are made.
                    if (hasMainImage)
                        pageCount++
                    if (pageCount > 1) {
                        dots = arrayOfNulls(pageCount)
                    }
                    findViewById<ViewPager>(R.id.viewPager).adapter =
                            CustomPagerAdapter(this@NewsFeedDetails, imageList, imageNameList)
                    // dots are made only for more than one page
                    if (pageCount > 1) pagerController()
                    // Auto-scroll starts whatever the page count, even for one page or none.
                    autoScroll()
                    // Every callback here is empty, so page changes, manual or timed, move neither
                    // the checked dot nor currentPage.
                    findViewById<ViewPager>(R.id.viewPager)
                            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                                override fun onPageScrolled(
                                        position: Int,
                                        positionOffset: Float,
                                        positionOffsetPixels: Int
                                ) {

                                }

                                override fun onPageSelected(position: Int) {

                                }

                                override fun onPageScrollStateChanged(state: Int) {

                                }
                            })
                }catch (e:Exception)
                {
                   e.printStackTrace()
                }
            }
        })

    }
    private fun pagerController() {
        for (i in 0 until pageCount) {
            dots[i] = ImageView(this)
            // The view id is the page index.
            dots[i]!!.id = i
            dots[i]!!.setImageDrawable(this.resources.getDrawable(R.drawable.ic_banner_indicator,null))
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(6, 0, 6, 0)
            // Tapping a dot jumps to its page and stores it in currentPage so auto-scroll
            // continues from there, then unchecks every dot and checks this one.
            dots[i]!!.setOnClickListener {
                findViewById<ViewPager>(R.id.viewPager).setCurrentItem(i)
                currentPage = i
                for (j in dots.indices) {
                    dots[j]?.setImageDrawable(
                        resources
                            .getDrawable(R.drawable.ic_banner_indicator,null)
                    )
                }
                dots[i]!!.setImageDrawable(
                    resources
                        .getDrawable(R.drawable.ic_banner_indicator_checked,null)
                )
            }
            findViewById<LinearLayout>(R.id.indicator).addView(dots[i], lp)
        }
        // The first page starts out marked as selected.
        dots[0]!!.setImageDrawable(resources.getDrawable(R.drawable.ic_banner_indicator_checked,null))
    }
    private fun autoScroll() {
        val handler = Handler()
        val runnable = Runnable {
            // Wraps to the first page after the last; with pageCount 3 the pager shows 0, 1, 2,
            // then 0 again, one step every PERIOD_MS.
            if (currentPage == pageCount) {
                currentPage = 0
            }
            // Post-increment: shows currentPage, then advances it for the next tick.
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(currentPage++, true)
        }
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // The TimerTask runs on the Timer's own thread, so the page change is posted to
                // the Handler, which runs it on the looper of the thread that created it.
                handler.post(runnable)
            }
        }, DELAY_MS, PERIOD_MS)
    }
    override fun onDestroy() {
        // Stops the repeating task so it no longer posts page changes once the activity is gone;
        // timer is still null if no reply set it up.
        timer?.cancel()
        super.onDestroy()
    }
    override fun attachBaseContext(newBase: Context?) {
        // Same LocaleHelper wrapping as the other activities, applied before any resources are
        // read.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

}
