/*
 * Starts a payment for one order and shows the gateway page in a WebView. On creation it reads
 * amount and order_id from the intent. setupPaymentData builds a form body from
 * Wschool.paymentDetails and the saved user profile, signs it with createJWT and POSTs it with
 * Volley. The returned collect_request_url is loaded into the WebView. Its client watches for a
 * link containing return_url, which callReturnURL fetches before showing the server's msg and
 * closing the activity. One progress dialog is shared by every step: it is shown when a request or
 * page starts and dismissed when that step ends.
 */
package cyvodor.webschool.New.Activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import cyvodor.webschool.R
import cyvodor.webschool.Wschool

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

import org.json.JSONException
import org.json.JSONObject

class EdvironPayActivity : AppCompatActivity() {

    /**
     * Shared progress dialog. It is built in onCreate before setupPaymentData runs, because that
     * method shows it straight away.
     */
    var dialog: Dialog? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edviron_pay)
        var context = this

        dialog = Dialog(context)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog?.setContentView(R.layout.progressdialog);
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));




        // Without extras no payment request is sent and the WebView stays empty. A JSONException
        // thrown while reading the payment details is shown as a toast and not rethrown.
        if (intent.extras != null) {
            val amount = intent.extras!!.getString("amount")
            val order_id = intent.extras!!.getString("order_id")
            try {
                setupPaymentData(amount, order_id)
            } catch (e: JSONException) {
                Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
            }

        }

        findViewById<AppCompatButton>(R.id.exit_button).setOnClickListener { finish() }


        // The URL filter below matches any link that contains this string. The callback_url sent
        // in setupPaymentData starts with it, so the gateway's redirect to that address is caught.
        var returnUrl = Wschool.paymentDetails.getString("return_url")
        findViewById<WebView>(R.id.webView).getSettings().setJavaScriptEnabled(true);

        findViewById<WebView>(R.id.webView).getSettings().setDomStorageEnabled(true)
        findViewById<WebView>(R.id.webView).getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW)
        findViewById<WebView>(R.id.webView).getSettings().setLoadWithOverviewMode(true)
        findViewById<WebView>(R.id.webView).getSettings().setUseWideViewPort(true)

        findViewById<WebView>(R.id.webView).getSettings().setCacheMode(WebSettings.LOAD_DEFAULT)


        findViewById<WebView>(R.id.webView).getSettings().javaScriptEnabled = true;

        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                // A web link containing return_url is not loaded; it is fetched by callReturnURL
                // instead. Any other http(s) link falls through to the default handling, which
                // returns false, so the WebView loads it itself.
                if(url.startsWith("https") || url.startsWith("http")) {
                   if(url.contains(returnUrl)){
                        callReturnURL(url)
                        dialog?.dismiss()
                        return true
                    }
                } else {
                    // Non-web links are handed to an external app
                    try {
                        dialog?.dismiss()
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                        return true
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
                    }
               }
                 return super.shouldOverrideUrlLoading(view, request)
            }

            // Together with onPageStarted this hides and shows the dialog around every navigation
            // inside the gateway page.
            override fun onPageFinished(view: WebView?, url: String?) {
                dialog?.dismiss()
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                dialog?.show()
                super.onPageStarted(view, url, favicon)
            }

        }

        // Back steps through the WebView's history first and only closes the activity when there
        // is no earlier page.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (findViewById<WebView>(R.id.webView).canGoBack()) {
                    findViewById<WebView>(R.id.webView).goBack();
                } else {
                    finish();
                }
            }
        })

    }

    /**
     * Fetches the intercepted return URL with a new Volley queue. The activity finishes whether
     * the request succeeds or fails, and whether or not the body parses as JSON. A reply without a
     * msg key gives an empty toast.
     */
    fun callReturnURL(url: String) {
            dialog?.show()
            val queue = Volley.newRequestQueue(this)
            val request = StringRequest(Request.Method.GET, url,
                { response ->
                    dialog?.dismiss()
                    try {
                        val status = JSONObject(response);
                        val message = status.optString("msg","")
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    }catch (e:Exception){
                        Toast.makeText(this, e.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                    finish()
                }
            ) { error ->
                dialog?.dismiss()
                Toast.makeText(this, "Error", Toast.LENGTH_LONG).show()
                finish()
            }
            queue.add(request)
    }

    /**
     * Both URLs sent to the server get order_id appended with a trailing '&'. For example, a
     * return_url ending in ?page=pay with order_id 42 becomes ?page=pay&order_id=42&.
     */
    @Throws(JSONException::class)
    fun setupPaymentData(amount : String?,order_id : String?)
    {
        dialog?.show()

        val callback_url = Wschool.paymentDetails.getString("return_url") + "&order_id=" + order_id + "&"
        var requestLink = Wschool.paymentDetails.getString("payment_request_link")

        var schoolId = Wschool.paymentDetails.getString("school_id")
        var token = Wschool.paymentDetails.getString("bearer_token")

        val webhookUrl = Wschool.paymentDetails.getString("webhook_url")  + "&order_id=" + order_id + "&"

        var body = HashMap<String, String?>()
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer "+token

        // Guardian logins send the student's name and other logins send the user's name. The
        // defaults apply when a key is absent. The trim removes leading and trailing spaces and
        // control characters.
        var name = "";
        if (Wschool.sharedPreferences.getString("login", "0").equals("guardian"))
        {
            name = Wschool.sharedPreferences.getString("student_name", "Test Student")!!.trim { it <= ' ' }
        } else {
            name = Wschool.sharedPreferences.getString("user_name", "Test")!!.trim { it <= ' ' }
        }

        var email = Wschool.sharedPreferences.getString("user_email", "Test@example.com")!!.trim { it <= ' ' }
        var number = Wschool.sharedPreferences.getString("user_mobile", "")!!.trim { it <= ' ' }

        body["school_id"] = schoolId
        body["amount"] = amount
        body["callback_url"] = callback_url
        body["student_name"] = name
        body["student_phone_no"] = number
        body["student_email"] = email
        body["student_id"] = Wschool.sharedPreferences.getString("student_admissionno", "")
        body["custom_order_id"] = order_id

        // With no split info the webhook URL is sent as a plain string. Otherwise it is wrapped
        // into a JSON array string whose second entry is the literal def.
        body["req_webhook_urls"] = when (Wschool.split_info.length) {
            0 -> webhookUrl
            else -> "[\"${Wschool.paymentDetails.getString("webhook_url")  + "&order_id=" + order_id + "&"}\",\"def\"]"
        }

        // The signature covers only the fields set so far. split_payments and vendors_info are
        // added afterwards, so they are sent but are not among the signed claims.
        body["sign"] = createJWT(body)

        var endPoint =  "$requestLink/erp/create-collect-request"
        // A non-empty split_info switches the request to the v2 endpoint and adds the vendor
        // details.
        if (Wschool.split_info.length > 0) {
            body.put("split_payments","true")
            body["vendors_info"] = Wschool.split_info

            endPoint = "$requestLink/erp/v2/create-collect-request"
        }

        // Volley form-encodes the map returned by getParams as the POST body. The bearer token
        // travels in the Authorization header returned by getHeaders.
        var request =  object: StringRequest(
            Method.POST,
            endPoint,
            { response ->
                dialog?.dismiss()
                try {
                    var res = JSONObject(response)
                    var url = res.optString("collect_request_url","")

                    // An empty or missing collect_request_url leaves the WebView unloaded and
                    // shows the whole response JSON as a toast instead.
                    if (url != "") {
                        findViewById<WebView>(R.id.webView).loadUrl(url)
                    } else {
                        Toast.makeText(this@EdvironPayActivity, res.toString(), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            },
            { error ->
                dialog?.dismiss()
                try {
                    // a timeout or a lost connection brings no response: its empty body fails as JSON below
                    val responseBody = String(error.networkResponse?.data ?: ByteArray(0), Charset.forName("utf-8"))
                    val message = JSONObject(responseBody).getString("message")
                    Toast.makeText(applicationContext, message,Toast.LENGTH_LONG).show()
                } catch (e: JSONException) {
                    Toast.makeText(this@EdvironPayActivity, e.localizedMessage, Toast.LENGTH_LONG).show()
                } catch (e: UnsupportedEncodingException){
                    Toast.makeText(this@EdvironPayActivity, error.localizedMessage, Toast.LENGTH_LONG).show()
                }


            }
        ) {
            override fun getParams(): MutableMap<String, String?>? {
                return body
            }

            override fun getHeaders(): MutableMap<String, String>? {
                return headers
            }
        }
        var requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(request)

    }




    /**
     * Copies every body entry into the JWT claims and signs them with HS256. The key is the bytes
     * of the secret string, which Kotlin's toByteArray encodes as UTF-8.
     */
    private fun createJWT(params: Map<String, Any?>): String {

        val secret = Wschool.paymentDetails.getString("secret");

        return Jwts.builder()
            .setClaims(params)
            .signWith(SignatureAlgorithm.HS256, secret.toByteArray())
            .compact()

    }
}
