/*
 * Fetches the signed-in user's exam result documents from the server, lists them, and opens a
 * chosen one in a web view. onCreateView sets up the list and calls getResults, which shows a
 * progress dialog and posts the user id (plus the student id for guardian logins) with Volley. The
 * response listener turns each entry of the returned "result" array into an ExamResultModel,
 * appends it to resultList and attaches an adapter built on that list. A tap on a row calls
 * viewReport with the row's position, which reads the same list, so resultList must stay in step
 * with the adapter.
 */
package cyvodor.webschool.New.Fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import cyvodor.webschool.New.Activity.SimpleWebViewActivity
import cyvodor.webschool.New.Adaptor.ExamResultAdap
import cyvodor.webschool.New.ExamResultModel
import cyvodor.webschool.R
import cyvodor.webschool.Wschool

import org.json.JSONArray
import org.json.JSONObject

class ExamResult : Fragment() {

    /**
     * Vertical list of result entries; its adapter is set only once a response with a non-empty
     * "result" array arrives.
     */
    private var resultsRV: RecyclerView? = null



    var noData: ConstraintLayout? = null
    /**
     * Backs both the adapter and viewReport; getResults appends to it and never clears it.
     */
    var resultList = ArrayList<ExamResultModel>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view  =  inflater.inflate(R.layout.fragment_exam_result, container, false)

         resultsRV = view.findViewById<RecyclerView>(R.id.resultsRV)

        noData = view.findViewById(cyvodor.erp.R.id.noData)

        resultsRV?.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.VERTICAL, false)
        // Called after the layout manager is set, so the adapter attached later in the response
        // listener lands on a ready view.
        getResults()

        return view
    }

    fun  getResults()
    {
       // The dialog is null when the fragment has no context, which is why every later call on it
       // goes through ?.
       val dialog = context?.let { Dialog(it) }
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.progressdialog)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog?.show()
        val data= HashMap<String,String>()
        // The user id falls back to "0" when nothing is stored, so the request always carries a
        // username field.
        data["username"] =  Wschool.sharedPreferences.getString("userid","0")!!
        // Only a stored login of "guardian" adds the studentid field; every other login sends
        // username alone.
        if(Wschool.sharedPreferences.getString("login","0").equals("guardian"))
        {
            data["studentid"] =  Wschool.sharedPreferences.getString("studentid","0")!!
        }

        val url = Wschool.base_URL + "index.php/user/login/academicperformance"

        val stringRequest= object : StringRequest(Request.Method.POST, url, Response.Listener { response ->

            try {
                val  parentObj =  JSONObject(response)
                // Any "sts" other than "1" counts as failure; a missing "sts" throws and falls to
                // the outer catch, which closes the dialog and shows the same toast.
                val succeeded = parentObj.getString("sts") == "1"
                if (!succeeded)
                {
                    dialog?.dismiss()
                    Toast.makeText(context, resources.getString(R.string.subject_details_unavailable_), Toast.LENGTH_SHORT).show()
                    return@Listener
                }

                try {
                    // getJSONArray throws if "result" is missing or not an array; the inner catch
                    // then closes the dialog without a toast.
                    val resultArray  =  parentObj.getJSONArray("result")
                    if (resultArray.length()<=0)
                    {
                        dialog?.dismiss()
                        Toast.makeText(context, resources.getString(R.string.subject_details_unavailable_), Toast.LENGTH_SHORT).show()
                        return@Listener
                    }
                    // For each entry, a missing "name" or "url" becomes an empty string through
                    // optString.
                    for (i in 0 until resultArray.length())
                    {
                        val objResult = resultArray.getJSONObject(i)
                        val titleStr = objResult.optString("name")
                        val pdfStr = objResult.optString("url","");


                        val model=ExamResultModel(titleStr, pdfStr);

                        resultList.add(model)
                    }

                    // The adapter gets resultList itself and the label "View"; its click callback
                    // passes the row position on to viewReport.
                    val adap = ExamResultAdap(context, resultList, "View",object : ExamResultAdap.onitemclicklistner
                        {
                            override fun onItemClick(pos: Int) {
                                viewReport(pos)
                            }

                        })
                    dialog?.dismiss()
                    resultsRV?.adapter = adap

                }catch (ex:Exception)
                {
                    dialog?.dismiss()
                }

            } catch (e: Exception) {
                e.printStackTrace()
                dialog?.dismiss()
                context?.let { Toast.makeText(it, it.getString(R.string.subject_details_unavailable_), Toast.LENGTH_SHORT).show() }
            }
        }, Response.ErrorListener { error ->
            dialog?.dismiss()
        }) {
            // Volley sends these pairs as the POST form body.
            override fun getParams(): Map<String, String> {
                return data
            }

        }
        stringRequest.retryPolicy = object : RetryPolicy {
            override fun getCurrentTimeout(): Int {
                // The 50000 ms timeout and retry count are fixed, and retry gives up at once, so
                // a timeout or an auth failure reaches the error listener.
                return 50000
            }

            override fun getCurrentRetryCount(): Int {
                return 1
            }

            @Throws(VolleyError::class)
            override fun retry(error: VolleyError) {
                throw error
            }
        }
        // A new request queue is built on each call to getResults.
        val requestQueue = Volley.newRequestQueue(context)

        requestQueue.add(stringRequest)



    }

    /**
     * Opens SimpleWebViewActivity on the chosen entry's url, with the download flag set to true.
     */
    fun viewReport(pos : Int)
    {


        val intent=Intent(activity,SimpleWebViewActivity::class.java);
        // pos indexes resultList directly and must come from the adapter built on this same list.
        intent.putExtra("url",resultList.get(pos).url);
        intent.putExtra("download",true);
        startActivity(intent);

    }

}
