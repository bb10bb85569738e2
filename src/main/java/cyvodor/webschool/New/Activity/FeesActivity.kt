/*
 * Shows the logged-in user's fees and paid invoices in two tabs, and starts an online payment for
 * the fees the user picks. onCreate first asks for the fee terms, which also loads the invoices; a
 * term list opens a picker whose choice drives prepareListData, and no term list loads the fees at
 * once. prepareListData and loadInvoices fill shared lists and one invoices fragment that a
 * ViewPagerAdapter shows, while getPayDetails, falling back to getPayDetails2, decides whether the
 * pay button appears. FeesAll reports the selection through setTotalSelectedAmount, and
 * sendPayData saves it as an order before opening the gateway screen named by pg_active. onResume
 * reloads all three once a first fee load has succeeded.
 */
package cyvodor.webschool.New.Activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.ViewPager

import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

import cyvodor.webschool.Login
import cyvodor.webschool.New.BaseModel
import cyvodor.webschool.New.Fragment.FeesAll
import cyvodor.webschool.New.Fragment.FeesInvoices
import cyvodor.webschool.Pojo.Fee_pojo
import cyvodor.webschool.Pojo.Invoice_Pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_Regular
import cyvodor.webschool.utils.PaymentRequestActivity
import cyvodor.webschool.utils.ViewPagerAdapter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlin.random.Random

import org.json.JSONArray
import org.json.JSONObject

class FeesActivity : AppCompatActivity() {
    /**
     * Fee group names in server order. Each is the key of that group's rows in listDataChild, and
     * id_array holds the group ids at the same positions.
     */
    var listDataHeader: ArrayList<String> = ArrayList()
    var id_array: ArrayList<String> = ArrayList()
    /**
     * Rows of each fee group, keyed by group name. If two groups share a name, the later group's
     * rows replace the earlier one's.
     */
    var listDataChild: HashMap<String, ArrayList<Fee_pojo>> = HashMap()
    /**
     * Reused across loads. loadInvoices clears and refills it, and the invoices fragment holds
     * this same list.
     */
    var invoiceList: ArrayList<Invoice_Pojo> = ArrayList()
    /**
     * Term chosen in the picker. It stays null when the server sends no term list, and while it is
     * null the picker cannot be dismissed.
     */
    var selectTerm: BaseModel? = null
    var termsList: ArrayList<BaseModel> = ArrayList()
    /**
     * Sum of the totals of every unpaid fee row of the last load; prepareListData starts it again
     * from zero.
     */
    var amountToBe: Double = 0.0
    /**
     * Fees currently selected in FeesAll, set through setTotalSelectedAmount. sendPayData only
     * proceeds when it has at least one entry, and posts it as "sendarray".
     */
    var jsonArray: JSONArray? = null
    var adaptor: ViewPagerAdapter? = null
    /**
     * Selected amount with two decimals, passed to the gateway screens as "amount".
     */
    var pay_string = ""
    var dialog: Dialog? = null
    /**
     * Set once a fee list has been built. Until then onResume does not reload, so the first resume
     * after onCreate sends no duplicate requests.
     */
    var loadDataActive = false
    /**
     * Gate for the pay button. getPayDetails or getPayDetails2 turns it on when a gateway is
     * configured, and sendPayData clears it while an order is in flight.
     */
    var payON = false
    /**
     * A single invoices fragment is kept for the life of the activity. loadInvoices fills it, and
     * each new pager adapter re-adds the same instance.
     */
    val invoice = FeesInvoices()
    /**
     * Value of "cat_show" from the term list response, passed unchanged to FeesAll.
     */
    var showList = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fees)
        // Hides the toolbar title when the app bar is fully collapsed and shows it again on the
        // first offset after that.
        findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            var isShow = true
            // The scroll range is read once, on the first offset event, and reused from then on.
            var scrollRange = -1
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
                // Fully collapsed means the offset equals minus the range. With a range of 300, an
                // offset of -300 gives 0 and hides the title; any other offset shows it.
                if (scrollRange + verticalOffset == 0) {
                    findViewById<Montserrat_Medium>(R.id.toolbar_tittle).visibility = View.INVISIBLE
                    isShow = true
                } else if (isShow) {
                    findViewById<Montserrat_Medium>(R.id.toolbar_tittle).visibility = View.VISIBLE
                    isShow = false
                }
            }
        })
        // payON is cleared before the request so a double tap cannot post the order twice.
        // sendPayData sets it back when no fees are selected or the order is not saved.
        findViewById<CardView>(R.id.payNow).setOnClickListener {
            if (payON && amountToBe > 0) {
                payON = false
                sendPayData()
            }
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        // Terms, and with them invoices, are requested before the login check below, so they are
        // sent even when navLogin then ends the activity.
        loadTerms()
        // A guardian session without a selected student cannot load fees, so it goes back to the
        // login screen. Every other session loads the payment gateway details.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian" && Wschool.sharedPreferences.getString("studentid", "")?.isEmpty() == true) {
            navLogin()
        } else {
            getPayDetails()
        }
    }

    /**
     * Clears the stored session, marks the user as logged out, then opens Login without an
     * animation and closes this screen.
     */
    fun navLogin() {
        Wschool.clearAll()
        Wschool.editor.putString("userid", "")
        Wschool.editor.putString("login", "")
        Wschool.editor.putBoolean("logInFlag", false)
        Wschool.editor.putBoolean("alrdy_login", true)
        Wschool.editor.apply()
        val intent = Intent(this, Login::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(intent)
        finish()
    }

    /**
     * Loads paid invoices into invoiceList and hands them to the invoices fragment. The response
     * only refreshes the pager if one is already set up; otherwise prepareListData adds the filled
     * fragment later.
     */
    private fun loadInvoices() {
        // Replaces the adapter field with a new, empty adapter. prepareListData fills whichever
        // adapter the field holds when its response arrives.
        adaptor = ViewPagerAdapter(supportFragmentManager)
        val params: MutableMap<String, String> = HashMap()
        params["username"] = Wschool.sharedPreferences.getString("userid", "0") ?: ""
        if (Wschool.sharedPreferences!!.getString("login", "0") == "guardian") {
            params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0") ?: ""
        }

        val stringRequest: StringRequest = object : StringRequest(Method.POST, Wschool.base_URL + "index.php/user/login/feepaiddetails", object : Response.Listener<String> {
            override fun onResponse(response: String) {
                try {
                    // The list is cleared only when a response arrives, so the old invoices stay
                    // on screen until then.
                    invoiceList.clear()
                    val jsonObj = JSONObject(response)
                    val sts = jsonObj.getString("sts")
                    // Any "sts" other than "1" counts as no data. An item that fails to parse is
                    // skipped, and the rest are kept.
                    if (sts == "1") {
                        val jsonArray = jsonObj.getJSONArray("result")
                        for (i in 0 until jsonArray.length()) {
                            try {
                                val jsonObject = jsonArray.getJSONObject(i)
                                val invoice_pojo = Invoice_Pojo()
                                invoice_pojo.date = jsonObject.optString("date")
                                invoice_pojo.amount = jsonObject.optInt("amount")
                                invoice_pojo.invoice = jsonObject.optString("invoice")
                                invoice_pojo.url = jsonObject.optString("url")
                                invoice_pojo.modeofpay = jsonObject.optString("modeofpay")
                                invoiceList.add(invoice_pojo)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // The fragment gets the same list object, and notifyDataSetChanged tells
                        // the pager to redraw its pages.
                        invoice.invoiceList = invoiceList
                        findViewById<ViewPager?>(R.id.viewPagerS)?.adapter?.notifyDataSetChanged()
                    } else {
                        Toast.makeText(this@FeesActivity, this@FeesActivity.resources.getString(R.string.no_data_found), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                Toast.makeText(this@FeesActivity, error.toString(), Toast.LENGTH_LONG).show()
            }
        }) {
            // Volley sends these as the form body. A guardian also sends the selected student, and
            // every endpoint in this class follows the same pattern.
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String?> = HashMap()
                params["username"] = Wschool.sharedPreferences.getString("userid", "0")
                if (Wschool.sharedPreferences!!.getString("login", "0") == "guardian") {
                    params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
                }
                return params as MutableMap<String, String>
            }
        }
        val rQueue = Volley.newRequestQueue(this@FeesActivity)
        rQueue.add(stringRequest)
    }

    /**
     * Opens the term picker. The spinner lists "Select" followed by the term names, so spinner
     * position p maps to termsList[p - 1].
     */
    fun termChangeAction() {
        // Holds the picked term index. It becomes -1 while the placeholder is selected, and Change
        // rejects that with a message.
        var index = 0
        dialog = Dialog(this)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.term_alert)
        val termList = dialog!!.findViewById<Spinner>(R.id.term_list)
        val change = dialog!!.findViewById<Button>(R.id.change)
        val close = dialog!!.findViewById<ImageView>(R.id.close)
        val termNames = termsList.map { it.name }.toMutableList()
        termNames.add(0, "Select")
        val spinnerAdapter = ArrayAdapter(this, R.layout.spinner_item_lightblack, termNames)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_item)
        termList?.adapter = spinnerAdapter
        dialog!!.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        termList?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, i: Int, id: Long) {
                // position 0 is the "Select" placeholder
                index = i - 1
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        change?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (index >= 0) {
                    // For example, choosing spinner position 2 sets index to 1 and loads fees for
                    // termsList[1].
                    selectTerm = termsList[index]
                    dialog!!.dismiss()
                    prepareListData()
                } else {
                    Toast.makeText(this@FeesActivity, resources.getString(R.string.select_fee), Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Before any term has been chosen, closing the picker leaves the screen; after that, it
        // only hides the picker.
        close?.setOnClickListener {
            if (selectTerm == null) {
                onBackPressed()
            } else {
                dialog!!.dismiss()
            }
        }
        // Back and outside taps dismiss the picker only when a term is already set, which keeps
        // the first choice mandatory.
        dialog!!.setCanceledOnTouchOutside(selectTerm != null)
        dialog!!.setCancelable(selectTerm != null)
        dialog!!.show()
    }

    /**
     * Fetches the fee terms and chooses the next step. A term list opens the picker, and any other
     * status loads fees right away with no term.
     */
    private fun loadTerms() {
        loadInvoices()
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        val stringRequest: StringRequest = object : StringRequest(Method.POST, Wschool.base_URL + "index.php/core/api/feetermlist", object : Response.Listener<String> {
            override fun onResponse(response: String) {
                try {
                    val jsonObj = JSONObject(response)
                    val sts = jsonObj.getString("sts")
                    // Read before the status check, so a response without a numeric "cat_show"
                    // falls into the outer catch, and neither the picker nor the fees are shown.
                    showList = jsonObj.getString("cat_show").toInt()
                    if (sts == "1") {
                        val jsonArray = jsonObj.getJSONArray("result")
                        // Terms are appended to termsList, which this class fills only here and
                        // never clears. A term that fails to parse is skipped with an error toast,
                        // and the picker still opens.
                        for (i in 0 until jsonArray.length()) {
                            try {
                                val jsonObject = jsonArray.getJSONObject(i)
                                val name = jsonObject.optString("name")
                                val id = jsonObject.optInt("id")
                                termsList.add(BaseModel(id, name))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE
                                Toast.makeText(this@FeesActivity, "Error Found", Toast.LENGTH_SHORT).show()
                            }
                        }
                        termChangeAction()
                    } else {
                        prepareListData()
                    }
                } catch (e: Exception) {
                    findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE
                    e.printStackTrace()
                    Toast.makeText(this@FeesActivity, this@FeesActivity.resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                Toast.makeText(this@FeesActivity, error.toString(), Toast.LENGTH_LONG).show()
            }
        }) {
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String?> = HashMap()
                params["username"] = Wschool.sharedPreferences.getString("userid", "0")
                if (Wschool.sharedPreferences!!.getString("login", "0") == "guardian") {
                    params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
                }
                // Unlike the invoice and fee requests, this endpoint also receives the stored
                // password.
                params["password"] = Wschool.sharedPreferences.getString("password", "0") ?: "0"
                return params as MutableMap<String, String>
            }
        }
        val rQueue = Volley.newRequestQueue(this@FeesActivity)
        rQueue.add(stringRequest)
    }

    @SuppressLint("SimpleDateFormat")
    private fun prepareListData() {
        listDataHeader = ArrayList()
        id_array = ArrayList()
        listDataChild = HashMap()
        amountToBe = 0.0
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        // A fresh adapter is needed because a ViewPagerAdapter only gains fragments, and the old
        // one already holds the previous tabs.
        adaptor = ViewPagerAdapter(supportFragmentManager)
        val stringRequest: StringRequest = object : StringRequest(Method.POST, Wschool.base_URL + "index.php/user/login/feedetails", object : Response.Listener<String> {
            @SuppressLint("SimpleDateFormat")
            override fun onResponse(response: String) {
                try {
                    val jsonObj = JSONObject(response)
                    // The currency symbol and code default to "₹" and "INR" when missing. The
                    // header total is the server's "totaldueamount", not the sum worked out below.
                    if (jsonObj.getString("sts") == "1") {
                        val jsonArray = jsonObj.getJSONArray("rlt")
                        Wschool.currencySymbol = jsonObj.optString("currency_symbol", "₹")
                        Wschool.currencyString = jsonObj.optString("currency", "INR")
                        findViewById<Montserrat_Medium>(R.id.amount).text = Wschool.currencySymbol + " " + jsonObj.optString("totaldueamount", "0")
                        // For each group, its name and id are stored at the same position, and its
                        // rows from "table" become Fee_pojo entries.
                        for (i in 0 until jsonArray.length()) {
                            try {
                                val jsonObject = jsonArray.getJSONObject(i)

                                // Adding header data
                                listDataHeader.add(jsonObject.getString("feessubcategory_name"))
                                id_array.add(jsonObject.getString("feessubcategoryid"))

                                // Getting child data
                                val jsonChildArrays = jsonObject.getJSONArray("table")

                                // Adding child data
                                val child = ArrayList<Fee_pojo>()
                                for (j in 0 until jsonChildArrays.length()) {
                                    try {
                                        val jsonChild = jsonChildArrays.getJSONObject(j)
                                        val pojo = Fee_pojo()
                                        pojo.title = jsonChild.getString("frequency")
                                        // Missing numbers count as 0. A row is payable at amount +
                                        // fine - discount: for example 1000 + 50 - 100 gives
                                        // 950.0, shown as the currency symbol followed by "950.0".
                                        val amount = jsonChild.optDouble("amount", 0.0).toFloat()
                                        val fine = jsonChild.optDouble("fine", 0.0).toFloat()
                                        val discount = jsonChild.optDouble("discount", 0.0).toFloat()
                                        val total = amount + fine - discount
                                        pojo.amount = Wschool.currencySymbol + " " + total
                                        pojo.date = (resources.getString(R.string.due_date) + " " + jsonChild.getString("due_date")
                                                + " " + jsonChild.getString("due_month") + " " + jsonChild.getString("due_year"))
                                        pojo.amt = amount
                                        pojo.fine = fine
                                        pojo.discount = discount
                                        pojo.paymentmandatory = jsonChild.getString("paymentmandatory")
                                        // Rows the server marks as mandatory start out selected.
                                        pojo.isChecked = jsonChild.getString("paymentmandatory") == "1"
                                        pojo.status = jsonChild.getString("status")
                                        // Status "1" means paid, and the row shows the paid date.
                                        // Any other status is unpaid and adds its total to
                                        // amountToBe.
                                        if (jsonChild.getString("status") == "1") {
                                            pojo.pay = (resources.getString(R.string.paid_on) + " "
                                                    + jsonChild.getString("paid_date"))
                                            pojo.isPaid = true
                                        } else {
                                            pojo.pay = "Unpaid"
                                            pojo.isPaid = false
                                            amountToBe += total.toDouble()
                                        }
                                        val newTime = jsonChild.getString("due_date") + " " + jsonChild.getString("due_month") + " " + jsonChild.getString("due_year")
                                        // The due date is parsed as, for example, "05 March 2024":
                                        // the server's month names are English, whatever the
                                        // app's language.
                                        val formatter = SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH)
                                        val date = formatter.parse(newTime)
                                        // A row is expired when its due date is earlier than now.
                                        // A row whose date cannot be parsed throws and is left
                                        // out, but its total has already been added to amountToBe.
                                        pojo.isExpired = date.compareTo(Date()) < 0
                                        child.add(pojo)
                                    } catch (e: Exception) {
                                        print(e)
                                    }
                                }
                                Log.d("Size...", jsonChildArrays.length().toString() + "")
                                // A group is stored even when all of its rows failed, so it
                                // appears with no rows.
                                listDataChild[listDataHeader[i]] = child
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        try {
                            // The fees tab gets references to the shared lists, not copies, and
                            // shows the fees first with the invoices second.
                            val fees = FeesAll()
                            fees.id_array = id_array
                            fees.listDataChild = listDataChild
                            fees.listDataHeader = listDataHeader
                            fees.selectTerm = selectTerm
                            fees.showList = showList
                            adaptor?.addFragment(fees, resources.getString(R.string.fees))
                            adaptor?.addFragment(invoice, resources.getString(R.string.invoice))
                            // Setting the adapter replaces any previous tabs, and
                            // setupWithViewPager builds one tab per fragment title.
                            findViewById<ViewPager?>(R.id.viewPagerS)?.adapter = adaptor
                            findViewById<TabLayout?>(R.id.tabs)?.setupWithViewPager(findViewById<ViewPager>(R.id.viewPagerS))
                            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                            // From here on, onResume reloads the data whenever the screen comes
                            // back.
                            loadDataActive = true
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                        Toast.makeText(this@FeesActivity, this@FeesActivity.resources.getString(R.string.no_data_found), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                Toast.makeText(this@FeesActivity, error.toString(), Toast.LENGTH_LONG).show()
            }
        }) {
            // termid is the chosen term's id. With no term, selectTerm?.id.toString() sends the
            // text "null".
            override fun getParams(): MutableMap<String?, String?> {
                val params: MutableMap<String?, String?> = HashMap()
                params["username"] = Wschool.sharedPreferences.getString("userid", "0")
                if (Wschool.sharedPreferences!!.getString("login", "0") == "guardian") {
                    params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
                }
                params["termid"] = selectTerm?.id.toString()
                return params
            }
        }
        stringRequest.retryPolicy = object : RetryPolicy {
            override fun getCurrentTimeout(): Int {
                // Volley allows each attempt 20000 ms before a timeout.
                return 20000
            }

            override fun getCurrentRetryCount(): Int {
                return 1
            }

            @Throws(VolleyError::class)
            override fun retry(error: VolleyError) {
            }
        }
        val rQueue = Volley.newRequestQueue(this@FeesActivity)
        rQueue.add(stringRequest)
    }

    /**
     * Asks for the configured payment gateway. If a gateway name is set, its details go to
     * Wschool.paymentDetails and the pay button appears.
     */
    private fun getPayDetails() {
        val stringRequest: StringRequest = object : StringRequest(Method.POST, Wschool.base_URL + "index.php/core/api/pg_details", object : Response.Listener<String> {
            override fun onResponse(response: String) {
                try {
                    val jsonObj = JSONObject(response)
                    if (jsonObj.getString("sts") == "1") {
                        val jsonObject = jsonObj.getJSONObject("rlt")
                        Wschool.paymentDetails = jsonObject
                        // payON follows pg_active: blank means no online payment and keeps the
                        // button hidden.
                        payON = !jsonObject.getString("pg_active").isNullOrBlank()
                        if (payON) findViewById<CardView>(R.id.payNow).visibility = View.VISIBLE
                    } else {
                        // Both a status other than "1" and a response that fails to parse fall
                        // back to the second endpoint. A network error only shows a toast.
                        getPayDetails2()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    getPayDetails2()
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                Toast.makeText(this@FeesActivity, error.toString(), Toast.LENGTH_LONG).show()
            }
        }) {
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String?> = HashMap()
                params["username"] = Wschool.sharedPreferences.getString("userid", "0")
                if (Wschool.sharedPreferences!!.getString("login", "0") == "guardian") {
                    params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
                }
                params["password"] = Wschool.sharedPreferences.getString("password", "0") ?: "0"
                return params as MutableMap<String, String>
            }
        }
        val rQueue = Volley.newRequestQueue(this@FeesActivity)
        rQueue.add(stringRequest)
    }

    /**
     * Fallback gateway lookup. Whether payments are enabled depends on "api_key", and when they
     * are, pg_active is set to the name that routes sendPayData to PaymentRequestActivity.
     */
    private fun getPayDetails2() {
        val stringRequest: StringRequest = object : StringRequest(Method.POST, Wschool.base_URL + "index.php/user/login/onlinepaymentdetails", object : Response.Listener<String> {
            override fun onResponse(response: String) {
                try {
                    val jsonObj = JSONObject(response)
                    // If the status is not "1", payON keeps its earlier value.
                    if (jsonObj.getString("sts") == "1") {
                        val jsonObject = jsonObj.getJSONObject("rlt")
                        if (jsonObject.getString("api_key") == "") {
                            payON = false
                        } else {
                            payON = true
                            // Wschool.paymentDetails is replaced only when an api_key is present.
                            Wschool.paymentDetails = jsonObject
                            Wschool.paymentDetails.put("pg_active", "traknpay")
                        }
                        if (payON) findViewById<CardView>(R.id.payNow).visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                Toast.makeText(this@FeesActivity, error.toString(), Toast.LENGTH_LONG).show()
            }
        }) {
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String?> = HashMap()
                params["username"] = Wschool.sharedPreferences.getString("userid", "0")
                if (Wschool.sharedPreferences!!.getString("login", "0") == "guardian") {
                    params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
                }
                params["password"] = Wschool.sharedPreferences.getString("password", "0") ?: "0"
                return params as MutableMap<String, String>
            }
        }
        val rQueue = Volley.newRequestQueue(this@FeesActivity)
        rQueue.add(stringRequest)
    }

    /**
     * Saves the selected fees as an order on the server, then opens the screen for the gateway
     * named in pg_active. A failed or refused save sets payON back so the user can try again.
     */
    private fun sendPayData() {
        // jsonArray is null until FeesAll first reports a selection, and an empty selection counts
        // the same way.
        if ((jsonArray?.length() ?: 0) > 0) {
            val progress = Dialog(this@FeesActivity)
            progress.requestWindowFeature(Window.FEATURE_NO_TITLE)
            progress.setContentView(R.layout.progressdialog)
            progress.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            progress.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            progress.show()
            val pInfo = this.applicationContext.packageManager.getPackageInfo(this.packageName, 0)
            val version = pInfo.versionName
            // The order id is the version name with its dots removed, then "A", the current
            // milliseconds and a random number from 10000 to 99999. For example, "2.3.1" with
            // 1234567890123 and 48213 gives "231A123456789012348213".
            val bigVersion = version?.replace(".", "") + "A"
            val params: MutableMap<String, String?> = HashMap()
            params["username"] = Wschool.sharedPreferences.getString("userid", "0")
            if (Wschool.sharedPreferences!!.getString("login", "0") == "guardian") {
                params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
            }
            val oid = bigVersion + "" + System.currentTimeMillis().toString().trim { it <= ' ' } + (Random.nextInt(10000, 100000))
            params["order_id"] = oid
            // The params map is built once here, so a retry sends the same order id and selection.
            params["sendarray"] = jsonArray.toString().trim { it <= ' ' }
            val stringRequest: StringRequest = object : StringRequest(Method.POST, Wschool.base_URL + "index.php/user/login/saveonlinepaymentdetails", object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    try {
                        val jsonObj = JSONObject(response)
                        println("Volley_Resp__ $response")
                        // After a successful save, payON stays false, so the button stays locked
                        // until onResume calls getPayDetails again. A pg_active value that matches
                        // none of the three names opens no screen.
                        if (jsonObj.getString("sts") == "1") {
                            Toast.makeText(this@FeesActivity, "Transaction data is saved.", Toast.LENGTH_LONG).show()

                            // A split flag stores the server's split details in
                            // Wschool.split_info, apparently for use by the gateway screens.
                            if (jsonObj.optBoolean("split-flag", false)) {
                                Wschool.split_info = jsonObj.optString("split-info", "")
                            }
                            // Each gateway screen receives the same order id that was saved and
                            // the two-decimal amount from pay_string.
                            if (Wschool.paymentDetails.getString("pg_active") == "airpay") {
                                val intent = Intent(this@FeesActivity, AirPayAppActivity::class.java)
                                intent.putExtra("order_id", oid)
                                intent.putExtra("amount", pay_string.trim { it <= ' ' })
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                startActivity(intent)
                            } else if (Wschool.paymentDetails.getString("pg_active") == "traknpay") {
                                val intent = Intent(this@FeesActivity, PaymentRequestActivity::class.java)
                                intent.putExtra("order_id", oid)
                                intent.putExtra("amount", pay_string.trim { it <= ' ' })
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                startActivity(intent)
                            } else if (Wschool.paymentDetails.getString("pg_active") == "edviron") {
                                val intent = Intent(this@FeesActivity, EdvironPayActivity::class.java)
                                intent.putExtra("order_id", oid)
                                intent.putExtra("amount", pay_string.trim { it <= ' ' })
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                startActivity(intent)
                            }
                        } else payON = true
                        progress.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // A response that fails to parse also unlocks the button and closes the
                        // progress dialog.
                        payON = true
                        progress.dismiss()
                    }
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    payON = true
                    Toast.makeText(this@FeesActivity, error.toString(), Toast.LENGTH_LONG).show()
                    progress.dismiss()
                }
            }) {
                override fun getParams(): MutableMap<String, String> {
                    return params as MutableMap<String, String>
                }
            }
            val rQueue = Volley.newRequestQueue(this@FeesActivity)
            rQueue.add(stringRequest)
        } else {
            // With nothing selected, the tap only unlocks the button and asks the user to select
            // fees.
            payON = true
            Toast.makeText(this, "Select Fees", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called by FeesAll when the selection changes. The amount is shown with two decimals, for
     * example 950.5 becomes "950.50", with a point in every language, as the gateway reads it.
     */
    fun setTotalSelectedAmount(amount: Float, json: JSONArray) {
        pay_string = String.format(Locale.ENGLISH, "%.2f", amount)
        findViewById<Montserrat_Regular>(R.id.selectedAmount).text = Wschool.currencySymbol + " " + pay_string
        // This selection is what sendPayData checks and posts.
        jsonArray = json
    }

    /**
     * Runs after onCreate and whenever the screen returns, for example from a gateway screen. It
     * hides the pay button until the payment details are fetched again.
     */
    override fun onResume() {
        super.onResume()
        adaptor = null
        findViewById<CardView>(R.id.payNow).visibility = View.GONE
        // Before the first fee load succeeds, this does nothing, and onCreate's requests are not
        // repeated. After that, fees, invoices and the gateway details are all requested again.
        if (loadDataActive) {
            prepareListData()
            loadInvoices()
            getPayDetails()
        }
    }

    /**
     * Wraps the base context with LocaleHelper.onAttach before the activity starts, so every
     * resources lookup here goes through that wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
