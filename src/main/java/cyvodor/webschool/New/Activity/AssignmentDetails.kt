/*
 * Shows one assignment passed in by intent extras: onCreate copies the extras into the string
 * fields, then showDetails fills the title, subject, date and HTML description from those fields.
 * The download card opens the attachment URL in whatever app handles ACTION_VIEW, and is hidden
 * when no attachment was given. Links tapped in the description WebView are routed by its
 * WebViewClient. The fields must be set before showDetails runs, since it reads them directly.
 */
package cyvodor.webschool.New.Activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import cyvodor.webschool.R
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_SemiBold

class AssignmentDetails : AppCompatActivity() {

    private var dialog: Dialog? = null
    var downloadUrl = ""
    var filename = ""
    var title = ""
    var desc = ""
    var date = ""
    var sub = ""
    private val EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignment_details)

        // getStringExtra returns null for a missing extra and toString turns that into the text
        // "null", so every field is non-null afterwards.
        title = intent.getStringExtra("title").toString()
        downloadUrl = intent.getStringExtra("link").toString()
        filename = intent.getStringExtra("filename").toString()
        date = intent.getStringExtra("date").toString()
        desc = intent.getStringExtra("desc").toString()
        sub = intent.getStringExtra("subject").toString()

        // A VmPolicy built with no detections or penalties replaces the process-wide VM policy, so
        // no VM violations are reported from here on.
        val policy = StrictMode.VmPolicy.Builder().build()
        StrictMode.setVmPolicy(policy)

        showDetails()


        // Only reachable when showDetails left the card visible, that is when downloadUrl holds
        // something other than "NIL", empty or "null".
        findViewById<CardView>(R.id.download).setOnClickListener {

            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.data = Uri.parse(downloadUrl)
            startActivity(viewIntent)
        }

        findViewById<WebView>(R.id.webDescrp)?.settings?.javaScriptEnabled = true
        findViewById<WebView>(R.id.webDescrp)?.settings?.setLoadWithOverviewMode(true)
        findViewById<WebView>(R.id.webDescrp)?.settings?.setUseWideViewPort(false)
        findViewById<WebView>(R.id.webDescrp)?.settings?.setSupportZoom(false)
        findViewById<WebView>(R.id.webDescrp)?.settings?.setBuiltInZoomControls(false)

        findViewById<WebView>(R.id.webDescrp)?.webViewClient = object : WebViewClient() {

            // Web links open in an external browser; anything else stays in the WebView
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("http") || url.startsWith("https") || url.startsWith("www")) {
                    val launchBrowser = Intent(Intent.ACTION_VIEW)
                    launchBrowser.data = Uri.parse(url)
                    startActivity(launchBrowser)
                    return true
                } else {
                    return false
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                println("===Page LOADING2222===")

            }
        }

        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

    }

    fun showDetails() {

        // no attachment: "NIL", or an empty or JSON null field (read as "null")
        if (downloadUrl == "NIL" || downloadUrl.isEmpty() || downloadUrl == "null") {
            findViewById<CardView>(R.id.download).visibility = View.GONE
        }

        findViewById<Montserrat_SemiBold>(R.id.titleText)?.setText(title)

        findViewById<Montserrat_Medium>(R.id.subject)?.setText(sub)

        // The description is HTML, so it is shown in the WebView
        val html = "<html> <body>" + desc + "</body></html>"

        // A null base URL and history URL are passed, so the description is loaded as standalone
        // UTF-8 HTML.
        findViewById<WebView>(R.id.webDescrp).loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

        // The date is shown exactly as received, after the localized label and one space.
        findViewById<Montserrat_Medium>(R.id.nf_date).setText(resources.getString(R.string.submission_date)+" "+date)
    }

    /**
     * The base context goes through LocaleHelper.onAttach before anything else uses it, so layouts
     * and getString calls here resolve through the returned context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
