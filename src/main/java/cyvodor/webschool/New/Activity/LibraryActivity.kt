/*
 * Shows the signed-in user's library books in three tabs. On creation it builds request parameters
 * from shared preferences and hands them to Volley_load under the name "bookissuedetails". Each
 * JSON entry of the reply becomes a Details_POJO whose numeric status is derived from book_status,
 * and all of them go into data. Only after that callback has filled data does setupPager split it
 * into the all, my-book and requested lists for the pager. The floating button opens RequestBook.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

import cyvodor.webschool.New.Fragment.LibraryList
import cyvodor.webschool.Pojo.Details_POJO
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.ViewPagerAdapter
import cyvodor.webschool.utils.Volley_load

import org.json.JSONArray

class LibraryActivity : AppCompatActivity() {
    /**
     * Filled only by the issued_display callback and read by setupPager; it must be complete
     * before setupPager runs, since each tab's list is built from it at that moment.
     */
    var data:ArrayList<Details_POJO> = ArrayList<Details_POJO>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_table)
        findViewById<Montserrat_Medium>(R.id.toolbarTittle).text = resources.getString(R.string.library)
        findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            requestBook()
        }

        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener {
            this.onBackPressed()
        }
       // Starts the load; the pager is built later from the callback, so the tabs do not exist
       // until a reply arrives.
       issued_display()
    }

    fun requestBook() {
       startActivity(Intent(this, RequestBook::class.java))
    }

    fun setupPager() {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        val allList =   LibraryList()
        // The all tab receives the same list object as data, not a filtered copy.
        allList.data = data
        adapter.addFragment(allList, resources.getString(R.string.all))
        val myBookList =LibraryList()
        val myBooks: ArrayList<Details_POJO> = ArrayList<Details_POJO>()
        for (book in data) {
            // Status 1 and 2 are the not-returned and returned issues set in issued_display, so
            // this tab lists books issued to the user.
            if (book.status.equals("1") || book.status.equals("2")) {
                myBooks.add(book)
            }
        }
        myBookList.data = myBooks
        adapter.addFragment(myBookList, resources.getString(R.string.my_book))
        val requestedList = LibraryList()
        val requestedBooks: ArrayList<Details_POJO> = ArrayList<Details_POJO>()
        for (book in data) {
            // Status 3 (Requested) and 5 (Rejected) go here; status 4 (Accepted) entries appear
            // only in the all tab.
            if (book.status.equals("3") || book.status.equals("5")) {
                requestedBooks.add(book)
            }
        }
        requestedList.data = requestedBooks
        adapter.addFragment(requestedList, resources.getString(R.string.requested))

        findViewById<ViewPager>(R.id.viewPager)?.adapter = adapter
        findViewById<TabLayout>(R.id.tabs)?.tabMode = TabLayout.MODE_FIXED
        // Tabs take their titles from the adapter's fragments in the order added: all, my book,
        // requested.
        findViewById<TabLayout>(R.id.tabs)?.setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener {
            this.onBackPressed()
        }
    }

    private fun issued_display() {
        var map = HashMap<String, String>()
        // The user id defaults to "0" when the preference is unset.
        map.put("username", Wschool.sharedPreferences.getString("userid", "0") ?: "")
        // Guardian logins also send the selected student's id; other roles send only the username.
        if ( Wschool.sharedPreferences.getString("login", "0").equals("guardian"))
            map.put("studentid", Wschool.sharedPreferences.getString("studentid", "0") ?: "")

        Volley_load(this, "bookissuedetails",map,object : Volley_load.VolleyCallback {
            override fun getResponse(array: JSONArray) {
                if (array.length()>0) {
                    for (i in 0 until array.length()) {
                        try {
                            val entry = array.getJSONObject(i)
                            val obj = Details_POJO()
                            obj.setBook_name(entry.getString("bookname"))
                            obj.isbn = entry.getString("isbnno")
                            obj.issu_date = entry.getString("issudate")
                            obj.req_date = entry.getString("requesteddate")
                            obj.due_date = entry.getString("returndate")
                            // book_status is optional; a missing value becomes "0" and falls to
                            // the else branch, so this code sets neither b_status nor status for
                            // that entry.
                            var b_status = entry.optString("book_status", "0")
                            var status = entry.getString("status")
                            // Maps the returned code to a label and an internal status: 1 splits
                            // on the status field into 1 (not returned) or 2 (returned), and 2, 3,
                            // 4 become 3, 4, 5. For example book_status "1" with status
                            // "notreturn" gives status "1", so the book lands in the my-book tab.
                            when (b_status) {
                                "1" ->
                                    if (status=="notreturn") {
                                        obj.b_status = "Not returned"
                                        obj.status = "1"
                                    } else {
                                        obj.b_status = ("Returned")
                                        obj.status = ("2")
                                    }
                                "2" -> {
                                    obj.b_status = ("Requested")
                                    obj.status = ("3")
                                }
                                "3" -> {
                                    obj.b_status = ("Accepted")
                                    obj.status = ("4")
                                }
                                "4" -> {
                                    obj.b_status = ("Rejected")
                                    obj.status = ("5")
                                }
                                else -> {}
                            }
                            data.add(obj)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Both branches build the pager, so an empty reply still shows three empty
                    // tabs.
                    setupPager()
                } else
                    setupPager()
            }
        })

    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context through LocaleHelper before the activity uses it, so strings such
        // as the tab titles are resolved from that context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
