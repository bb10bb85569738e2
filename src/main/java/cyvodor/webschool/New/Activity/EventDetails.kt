/*
 * Displays one event from intent extras: the title as text, the description rendered as HTML in a
 * WebView, and a date line. Dates arrive as dd-MM-yyyy. Without an end date the single date is
 * written out in full; with one, the start and end days are joined and followed by the month and
 * year of date. Back first steps through WebView history before finishing.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import cyvodor.webschool.R
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_Regular

import java.text.ParseException
import java.text.SimpleDateFormat

class EventDetails : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_details)
        val title = this.intent.getStringExtra("title")
        val startDate = this.intent.getStringExtra("start_date")
        val end_date = this.intent.getStringExtra("end_date")
        val date = this.intent.getStringExtra("date")
        val desc = this.intent.getStringExtra("desc")
        this.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { this.onBackPressed() }
        val dateFormat = SimpleDateFormat("dd-MM-yyyy")
        this.findViewById<Montserrat_Medium>(R.id.titleTV).text = title
        // The description goes inside a div and is loaded as text/html with a null base URL, so
        // markup in desc is rendered rather than shown as text.
        val text = "<div id='desc'>$desc</div>"
        this.findViewById<WebView>(R.id.webDescrp).loadDataWithBaseURL(null, text, "text/html", "utf-8", null)
        try {
            // Example: date "05-03-2024" with no end_date gives "05 March 2024"; with start_date
            // "05" and end_date "07" it gives "05 - 07, March 2024". Month names follow the
            // default locale.
            if (end_date == null) {
                val mDate = dateFormat.parse(date)
                val mTime = SimpleDateFormat("dd MMMM yyyy").format(mDate)
                this.findViewById<Montserrat_Regular>(R.id.dateTV).text = mTime
            } else {
                val mDate = dateFormat.parse(date)
                val mTime = SimpleDateFormat("MMMM yyyy").format(mDate)
                this.findViewById<Montserrat_Regular>(R.id.dateTV)
                    .text = "$startDate - $end_date, $mTime"
            }

        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }

    /**
     * Navigates back inside the description page if it has history, otherwise closes the screen.
     */
    override fun onBackPressed() {
        if (this.findViewById<WebView>(R.id.webDescrp).canGoBack()) {
            this.findViewById<WebView>(R.id.webDescrp).goBack()
        } else {
            this.finish()
        }
    }

    /**
     * The toolbar up action goes through the same back logic.
     */
    override fun onSupportNavigateUp(): Boolean {
        this.onBackPressed()
        return true
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
