/*
 * Shows one circular. The id from the launching intent is sent with the user's stored ids to the
 * "circulardetails1" endpoint. The first object of the reply fills the title, the date and an HTML
 * body, and decides whether the download card shows. The body is drawn in a WebView whose client
 * hands web links to an outside app. The download card and the reply callback share downloadUrl,
 * so a click opens whatever the latest reply stored.
 */
package cyvodor.webschool.New.Activity

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_SemiBold
import cyvodor.webschool.utils.Volley_load
import java.util.HashMap

class CircularDetails : AppCompatActivity() {
    var filename: String? = null
    var circ_id: String = ""
    /**
     * Empty until showDetails' callback stores the reply's "circular_attachment". The download
     * card's click listener reads it at click time, not when the listener is set.
     */
    var downloadUrl: String = ""
    private var description:String? = null
    private val EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100
    private var dialog: Dialog?=null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circular_details)

        // getStringExtra gives null when no "id" extra was passed, and toString turns that into
        // the text "null", which is then sent as the circular id.
        circ_id = intent.getStringExtra("id").toString()

        // The views below are filled only inside this request's reply callback, not here.
        showDetails()

        findViewById<CardView>(R.id.download).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse(downloadUrl)));
        }

        findViewById<WebView>(R.id.webDescrp)?.getSettings()?.setJavaScriptEnabled(true)
        findViewById<WebView>(R.id.webDescrp)?.getSettings()?.setLoadWithOverviewMode(true);
        findViewById<WebView>(R.id.webDescrp)?.getSettings()?.setUseWideViewPort(false);
        findViewById<WebView>(R.id.webDescrp)?.getSettings()?.setSupportZoom(false);
        findViewById<WebView>(R.id.webDescrp)?.getSettings()
            ?.setBuiltInZoomControls(false);

        // setting web view client
        findViewById<WebView>(R.id.webDescrp)?.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                // Any URL beginning with "http" or "www" opens in an outside viewer, and returning
                // true keeps the WebView from loading it. Anything else, such as "mailto:a@b",
                // returns false, and the WebView handles it itself.
                return if (url.startsWith("http") || url.startsWith("https") || url.startsWith("www")
                ) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                    true
                } else {
                    false
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                println("===Page LOADING2222===")
            }
        })
         findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener{
            onBackPressed()
        }

    }


    private fun showDetails() {

        val jsonParams: MutableMap<String, String> = HashMap()
        // The stored "userid" falls back to "0" when absent. studentid is added only for a
        // guardian login, so other logins send just username and circularid.
        jsonParams["username"] = Wschool.sharedPreferences.getString("userid", "0").toString()
        jsonParams["circularid"] = circ_id
        if(Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            jsonParams["studentid"] = Wschool.sharedPreferences.getString("studentid", "0").toString()
        }
        Volley_load(
            this, "circulardetails1", jsonParams
        ) { response ->
            try {

                // Only the first element of the reply is read. A getString on a missing key
                // throws, and the catch then leaves every view after that point unfilled. For
                // example, a reply without "filename" sets the title but not the body, the date or
                // the card's visibility.
                val data = response.getJSONObject(0)
                findViewById<Montserrat_SemiBold>(R.id.titleText)?.text=data.getString("circular_subject")

                val date = data.getString("circular_date")
                downloadUrl = data.getString("circular_attachment")
                filename=data.getString("filename")
                // The contents are wrapped in a minimal html/body shell so the WebView receives a
                // complete document.
                description="<html> <body>"+data.getString("circular_contents")+"</body></html>"
                println("Description $description")

                // utf-8 keeps non-ASCII text in the contents from being misread, and a "%" or "#"
                // in them stays text (it is not read as a data URL's escaping).
                findViewById<WebView>(R.id.webDescrp)?.loadDataWithBaseURL(null, description!!, "text/html", "utf-8", null)

                findViewById<Montserrat_Medium>(R.id.nf_date)?.text=date

                // An empty string and the text "null" in any letter case, such as "NULL", both
                // count as no attachment. INVISIBLE hides the card but keeps its space in the
                // layout.
                if(downloadUrl != "" && downloadUrl.lowercase()!="null") {
                    findViewById<CardView>(R.id.download).visibility=View.VISIBLE
                } else {
                    findViewById<CardView>(R.id.download).visibility=View.INVISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
