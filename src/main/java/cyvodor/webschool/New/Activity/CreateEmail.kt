/*
 * Lets the user write an email to a recipient chosen from a list the server supplies, then posts
 * it. On start, getEmails asks the "emailpopulate" endpoint for raw recipient entries, keeps each
 * one in toEmailId_arr with a display form in toEmail_arr, and gives the display list to the
 * dropdown. Picking a dropdown item maps it back to its raw entry in selectedId. The send button
 * needs that pick plus a non-empty subject and description before SendEmail posts everything to
 * the "emailcreate" URL. A reply with sts "1" closes the screen, and any other outcome shows a
 * toast and keeps the form.
 */
package cyvodor.webschool.New.Activity

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.Wschool.sharedPreferences
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONObject

class CreateEmail : AppCompatActivity() {

    /**
     * The two lists are parallel: index i in toEmail_arr (the dropdown's full list) maps to the raw
     * entry at index i in toEmailId_arr, which is what gets sent. A failed add on one side would
     * break that pairing.
     */
    var toEmail_arr : ArrayList<String> = arrayListOf()
    var toEmailId_arr : ArrayList<String> = arrayListOf()
    /**
     * Set only by picking a dropdown item. Typing an address by hand leaves it null, or at an
     * earlier pick, so the send check depends on a pick.
     */
    var selectedId : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_email)

        getEmails()

        // Touching the field opens the full list at once. Returning false lets the touch go on to
        // the field's normal handling, such as focus and the cursor.
        findViewById<AutoCompleteTextView>(R.id.toACT).setOnTouchListener{
                _, _ ->
            findViewById<AutoCompleteTextView>(R.id.toACT).showDropDown()
            false
        }

        // The clicked item is the display string. indexOf finds its first match in toEmail_arr,
        // and the same index in toEmailId_arr gives the raw entry, so two entries with the same
        // display text both resolve to the first one's raw entry.
        findViewById<AutoCompleteTextView>(R.id.toACT).setOnItemClickListener { parent, _, position, _ ->
            selectedId = toEmailId_arr[toEmail_arr.indexOf(parent.getItemAtPosition(position))]
        }

        findViewById<Button>(R.id.send).setOnClickListener {
            var subject = findViewById<EditText>(R.id.subject).text.toString()
            var description = findViewById<EditText>(R.id.description).text.toString()

            if(selectedId!=null && subject.isNotEmpty() && description.isNotEmpty()){
                SendEmail(selectedId!!, subject, description)
            } else {
                Toast.makeText(this, resources.getString(R.string.enter_all_details), Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener{
            onBackPressed()
        }
    }

    private fun getEmails(){

        val jsonParams: MutableMap<String, String> = HashMap()
        jsonParams["username"] = sharedPreferences.getString("userid", "0").toString()
        if (sharedPreferences.getString("login", "0") == "guardian")
            jsonParams["studentid"] = sharedPreferences.getString("studentid", "0").toString()

        Volley_load(
            this, "emailpopulate", jsonParams
        ) { response ->
            if (response.length()>0) {
                for(i in 0 until response.length()){
                    try {
                        // If reading entry i throws, neither list gets an item for it.
                        val temp = response.getString(i)
                        toEmailId_arr.add(temp)
                        // entries look like "<id>-<address>"; show the address part when present
                        val parts = temp.split("-")
                        if(parts.size>1){
                            toEmail_arr.add(parts[1])
                        }
                        else
                            toEmail_arr.add(temp)
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                }

                val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, toEmail_arr)
                findViewById<AutoCompleteTextView>(R.id.toACT).setAdapter(adapter)
            }
            else{
                // Reached on an empty reply: both lists stay empty and no adapter is set.
                Toast.makeText(this, resources.getString(R.string.emails_unavailable), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Receives the raw recipient entry, not the display text, and posts it as "touser" with the
     * same username and guardian studentid rules that getEmails uses.
     */
    fun SendEmail(to: String,sub:String,desc:String){

        val jsonParams: MutableMap<String, String> = HashMap()
        jsonParams["username"] = sharedPreferences.getString("userid", "0").toString()
        if (sharedPreferences.getString("login", "0") == "guardian")
            jsonParams["studentid"] = sharedPreferences.getString("studentid", "0").toString()

        jsonParams["touser"]= to
        jsonParams["subject"]= sub
        jsonParams["description"]= desc

        val url = Wschool.base_URL + "index.php/user/login/emailcreate"

        // The dialog is shown before the request is queued and is dismissed first in both the
        // success and error listeners, so any Volley outcome removes it.
        val progressDialogue= Dialog(this)
        progressDialogue.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogue.setContentView(R.layout.progressdialog)
        progressDialogue.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        progressDialogue.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        progressDialogue.show()

        val stringRequest = object : StringRequest(
            Method.POST,
            url,
            Response.Listener<String> { response ->
                progressDialogue.dismiss()
                try {
                    val json = JSONObject(response)
                    println("Volley_Resp__ $response")
                    // Only an "sts" of exactly "1" counts as sent and finishes the activity. A
                    // reply that is not a JSON object, or lacks "sts", only prints the stack
                    // trace, with the dialog already gone and no toast.
                    if (json.getString("sts") == "1") {
                        Toast.makeText(this@CreateEmail, resources.getString(R.string.success), Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this@CreateEmail, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { volleyError ->

                progressDialogue.dismiss()

                // Timeouts and missing connections get the network message, and every other Volley
                // error gets the generic error text.
                if (volleyError is TimeoutError || volleyError is NoConnectionError) {
                    Toast.makeText(this@CreateEmail, resources.getString(R.string.network_not_connected), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(
                        this@CreateEmail,
                        resources.getString(R.string.error),
                        Toast.LENGTH_LONG
                    ).show()
                }

            }
        ) {
            // StringRequest sends this map as form-encoded POST body fields.
            override fun getParams(): Map<String, String> {
                return jsonParams
            }

        }

        // A fresh queue per send; the request is queued once the retry policy below is set.
        stringRequest.setShouldCache(false)

        val requestQueue = Volley.newRequestQueue(this)

        // 60000 ms is the initial timeout. The retry count and backoff multiplier stay at Volley's
        // defaults, so a slow send may be retried with a longer timeout.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        requestQueue.add(stringRequest)
    }

    /**
     * Resources for this activity, including its toast strings, resolve through the context that
     * LocaleHelper.onAttach returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

}
