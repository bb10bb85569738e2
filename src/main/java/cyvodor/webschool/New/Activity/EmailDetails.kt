/*
 * Shows one inbox email. The id from the launching intent is sent with the logged-in user, and for
 * guardians the selected student, to emailinboxdetails through Volley_load. The email_content of
 * the first returned item is wrapped in an html body and rendered in the webDescrp WebView. Links
 * tapped inside the email open in an external app.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView

import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load

class EmailDetails : AppCompatActivity() {
    var id: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_details)
        // getStringExtra returns null when the extra is absent, and toString turns that into the
        // text "null", which is then sent as emailid.
        id = this.intent.getStringExtra("id").toString() //Retreive the id
        showDetails()
        findViewById<WebView>(R.id.webDescrp)?.getSettings()?.setJavaScriptEnabled(true)
        findViewById<WebView>(R.id.webDescrp)?.getSettings()?.setLoadWithOverviewMode(true)
        findViewById<WebView>(R.id.webDescrp)?.getSettings()?.setUseWideViewPort(false)
        findViewById<WebView>(R.id.webDescrp)?.getSettings()?.setSupportZoom(false)
        findViewById<WebView>(R.id.webDescrp)?.getSettings()?.setBuiltInZoomControls(false)
        findViewById<WebView>(R.id.webDescrp)?.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Links starting with http or www open in an external app. Returning false for
                // everything else lets the WebView load it itself.
                if (url.startsWith("http") || url.startsWith("https")
                    || url.startsWith("www")
                ) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                println("===Page LOADING2222===")
            }
        })
        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener { onBackPressed() }
    }

    private fun showDetails() {
        val params = HashMap<String?, String?>()
        params["username"] = Wschool.sharedPreferences.getString("userid", "0")
        // Guardians also send the chosen studentid. Other logins send only username and emailid.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        }
        params["emailid"] = id
        Volley_load(
            this, "emailinboxdetails", params
        ) { data ->
            try {

                description =
                    "<html> <body>" + data.getJSONObject(0).getString("email_content") + "</body></html>"
                println("Description $description")
                val view = findViewById<WebView>(R.id.webDescrp)
                // The base URL is null, so the email HTML is loaded without a page address for its
                // relative links.
                view?.loadDataWithBaseURL(null, description!!, "text/html", "utf-8", null)


            } catch (e: Exception) {
                // Any failure, such as an empty array or a missing email_content, is only printed,
                // so the view stays blank.
                e.printStackTrace()
            }
        }
    }

    /**
     * The activity runs on the context returned by LocaleHelper.onAttach rather than on the one it
     * was given.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    private var description: String? = null
}
