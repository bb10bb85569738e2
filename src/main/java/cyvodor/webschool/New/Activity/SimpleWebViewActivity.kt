/*
 * Opens the URL passed in the "url" extra inside a WebView with JavaScript on. It can also wire
 * file downloads and send the stored credentials as a form POST. Both options are read from the
 * launching intent once, in onCreate. The activity's context is wrapped by LocaleHelper before
 * creation.
 */
package cyvodor.webschool.New.Activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.AndroidDownloader
import cyvodor.webschool.utils.LocaleHelper
import java.net.URLEncoder

/**
 * Shows the "url" extra in a web view. With "request" = "POST" it posts the stored user, so the page
 * opens logged in; with "download" it saves the page's files.
 */
class SimpleWebViewActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_web_view)
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to a
        // browser.
        webView.webViewClient = WebViewClient()
        // A missing url becomes an empty string, which is then loaded or posted as is.
        val url = intent.getStringExtra("url") ?: ""
        if (intent.getBooleanExtra("download", false)) {
            // Exposes the interface object to the page's JavaScript under the name "Android", only
            // when downloads are enabled.
            webView.addJavascriptInterface(PDFDownloadInterface(this), "Android")
            webView.setDownloadListener { fileUrl, _, contentDisposition, mimeType, _ ->
                AndroidDownloader(this).downloadFile(fileUrl, URLUtil.guessFileName(fileUrl, contentDisposition, mimeType))
            }
        }
        // Guardians also send the chosen child's id; anyone else sends only user name and
        // password.
        if (intent.getStringExtra("request") == "POST") {
            val params = LinkedHashMap<String, String>()
            params["username"] = Wschool.sharedPreferences.getString("userid", "0") ?: "0"
            params["password"] = Wschool.sharedPreferences.getString("password", "0") ?: "0"
            if (Wschool.sharedPreferences.getString("login", "0") == "guardian")
                params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0") ?: "0"
            // Keys are written raw and values URL-encoded, e.g. the password "a b&c" is sent as
            // "a+b%26c".
            val body = params.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
            webView.postUrl(url, body.toByteArray())
        } else {
            webView.loadUrl(url)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
