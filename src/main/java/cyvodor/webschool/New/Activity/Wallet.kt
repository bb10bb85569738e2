/*
 * Shows a wallet screen that reloads the balance, top-up amounts and transaction history from the
 * server each time it resumes, and lets the user top up or order canteen food. Every request is a
 * Volley form POST that carries username and password from Wschool.sharedPreferences, plus
 * studentid when the stored login is "guardian". A top-up first fetches the payment settings once,
 * caching them in payON and Wschool.paymentDetails, then shows a plan picker; the chosen plan is
 * sent with a generated order id before a payment screen opens. A food order fetches the item
 * list, checks the chosen price against the last loaded balance and, on success, reloads balance
 * and history. The dialogs read the fields topsups, currency, balance and foods, which responses
 * fill in, so each dialog shows only what the last completed response stored.
 */
package cyvodor.webschool.New.Activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import cyvodor.webschool.Login
import cyvodor.webschool.R
import cyvodor.webschool.New.Adaptor.WalletAdaptor
import cyvodor.webschool.New.FoodModel
import cyvodor.webschool.New.TransactionModel
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.PaymentRequestActivity

import org.json.JSONArray
import org.json.JSONObject

import kotlin.random.Random

class Wallet : AppCompatActivity() {
    /**
     * Top-up amounts as raw strings from wallet_topups. getWallet clears this list on every call,
     * topupAlert shows each one with the currency in front, and sendPayData sends the chosen one
     * unchanged as "amount".
     */
    lateinit var topsups:ArrayList<String>
    /**
     * Empty until the first wallet response arrives, so any dialog opened before then shows
     * amounts with only a leading space in front.
     */
    var currency:String=""
    /**
     * Set from wallet_bal in getWallet. foodAlert blocks an order whose price is above this value.
     */
    var balance:Double=0.0
    /**
     * Stays null until getFoodDetails gets its first successful response. Each later success
     * replaces the list with a new one rather than filling the old one.
     */
    var foods:ArrayList<FoodModel>?=null
    lateinit var transactions:ArrayList<TransactionModel>
    /**
     * Three states: null means the payment settings have not been fetched yet, true means
     * pg_active is non-blank, false means it is blank. Once set it is never reset here, so after a
     * false result every tap shows the error without asking the server again.
     */
    var payON:Boolean?=null
    /**
     * Both lists are created here, so the lateinit properties hold values before onCreate or
     * onResume touch them.
     */
    init {
        topsups= ArrayList()
        transactions= ArrayList()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // A guardian login whose stored studentid is empty calls navLogin. A missing studentid key
        // reads as the default "" here, so it also counts as empty.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian")
            if (Wschool.sharedPreferences.getString("studentid", "")?.length == 0) {
                navLogin()
            }
        findViewById<CardView>(R.id.topup).setOnClickListener {
            when(payON){
                // When the settings are not fetched yet, getPayDetails opens the top-up dialog
                // itself if the fetched pg_active is non-blank.
                null->getPayDetails()
                true->{topupAlert()}
                else->{Toast.makeText(this,resources.getString(R.string.error),Toast.LENGTH_SHORT).show()}
            }
        }
        val transactionsRV=findViewById<RecyclerView>(R.id.transactionsRV)
        // No adapter is set here. getWalletTransactions attaches a new WalletAdaptor once its
        // response has been parsed.
        transactionsRV.layoutManager=LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        findViewById<CardView>(R.id.order).setOnClickListener { getFoodDetails() }
    }

    /**
     * Resets the stored session flags, opens Login with no animation and closes this screen.
     * apply() is called once, at the end of the last chained put.
     */
    fun navLogin() {
        Wschool.clearAll()
        Wschool.editor.putString("userid", "")
        Wschool.editor.putString("login", "")
        Wschool.editor.putBoolean("logInFlag", false)
        Wschool.editor.putBoolean("alrdy_login", true).apply()
        startActivity(
            Intent(this, Login::class.java).setFlags(
                Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
        )
        finish()
    }
    override fun onResume() {
        super.onResume()
        // Both loads run on every resume, including the return from the payment screen started by
        // sendPayData, so the balance and history are fetched fresh each time.
        getWallet()
        getWalletTransactions()
    }
    fun topupAlert(){
        // index[0] holds the selected row. It starts at 0, so the first plan is preselected and
        // pressing Confirm without touching a row sends that plan.
        var index=intArrayOf(0)
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_purse)
        builder.setTitle("Choose top up plan")
        // Example: currency "Rs" and topsups ["100", "500"] give the rows "Rs 100" and "Rs 500".
        val items:Array<CharSequence> = topsups.map { topup->"$currency "+topup }.toTypedArray()
        builder.setSingleChoiceItems(items, index[0]) { dialog, which -> index[0] = which }
        builder.setNegativeButton( "Cancel") { dialog, which -> }
        // getOrNull means an empty topsups list makes Confirm only close the dialog, with no
        // request sent.
        builder.setPositiveButton( "Confirm") { dialog, which ->
            topsups.getOrNull(index[0])?.let { sendPayData(it) }
            dialog.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    fun foodAlert() {
        var index = intArrayOf(0)
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_orderfood)
        builder.setTitle("Choose food")
        // Each row reads type, amount and date on two lines. For example, type "Lunch", currency
        // "Rs", amount "40" and date "Mon" give "Lunch : Rs 40" followed by "Mon".
        val items: Array<CharSequence>? =
            foods?.map { food -> "${food.type} : $currency ${food.amount} \n${food.date}" }
                ?.toTypedArray()
        builder.setSingleChoiceItems(items, index[0]) { dialog, which -> index[0] = which }
        builder.setNegativeButton("Cancel") { dialog, which -> }
        builder.setPositiveButton("Confirm") { dialog, which ->
            val food = foods?.getOrNull(index[0])
            // Example: with a balance of 50.0, a price of "60" shows the low-balance toast and
            // "40" calls orderFood. A null food counts as 0.0, so with a balance of 0 or more it
            // passes this check, and the food != null test then skips the order.
            if ((food?.amount?.toDouble() ?: 0.0) > balance) {
                Toast.makeText(
                    this,
                    "Low balance, Please top up your wallet",
                    Toast.LENGTH_SHORT
                ).show()
            } else if (food != null) orderFood(index[0])
            dialog.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun getWalletTransactions() {
        findViewById<ProgressBar>(R.id.progress).visibility= View.VISIBLE
        // The list is emptied before the request, so it stays empty until the response has been
        // parsed.
        transactions?.clear()
        val url=Wschool.base_URL+"index.php/core/api/wallet_transactions"
        val stringRequest = object:StringRequest(Request.Method.POST, url, Response.Listener {
            findViewById<ProgressBar>(R.id.progress).visibility= View.GONE
            try {
                var jsonObject=JSONObject(it)
                // sts is compared as the string "1". Any other value shows the generic error
                // toast.
                var status=jsonObject.getString("sts")=="1"
                if(status){
                    var rlt=jsonObject.optJSONArray("rlt")
                    // A missing rlt makes the !! throw. The catch below only prints the stack
                    // trace, so no adapter is set.
                    for(i in 0 until rlt!!.length()){
                        var entry=rlt.getJSONObject(i)
                        var date=entry.optString("date")
                        var type=entry.optString("type")
                        // The amount shown is the entry's currency, a space and its amount, for
                        // example "Rs 40". getString throws when currency is absent, which ends
                        // the loop and skips the adapter assignment below.
                        var amt=entry.getString("currency")+" "+entry.optString("amount")
                        var details=entry.optString("details")
                        var time=entry.optString("created_at")
                        var transaction=TransactionModel(date,type,amt,details,time)
                        transactions.add(transaction)
                    }
                    // A new adapter is built over the shared transactions list on each successful
                    // load.
                    findViewById<RecyclerView>(R.id.transactionsRV)?.adapter= WalletAdaptor(transactions,this)
                }else{
                    Toast.makeText(this,resources.getString(R.string.error),Toast.LENGTH_SHORT).show()
                }
            }catch (e:Exception){
                e.printStackTrace()
            }

        }, Response.ErrorListener {
            findViewById<ProgressBar>(R.id.progress).visibility= View.GONE
            Toast.makeText(this,"$it",Toast.LENGTH_LONG).show()
        }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                // getString falls back to "0" when the key is missing, so "0" is sent as the
                // username. The same fallbacks apply to studentid and password.
                val userId: String = Wschool.sharedPreferences.getString("userid", "0").toString()
                if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
                    val childId: String = Wschool.sharedPreferences.getString("studentid", "0").toString()
                    params["studentid"] = childId
                }
                val password: String = Wschool.sharedPreferences.getString("password", "0") ?: "0"
                params["password"] = password
                params["username"] = userId
                return params
            }
        }
        val queue = Volley.newRequestQueue(this)
        queue.add(stringRequest)
    }


    /**
     * Shows a full-width progress dialog with no title and a transparent background, then requests
     * the balance and top-up plans. The dialog is dismissed in both the success and error
     * listeners.
     */
    private fun getWallet() {
        val progress=Dialog(this)
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progress.setContentView(R.layout.progressdialog)
        progress.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        progress.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progress.show()
        // The plans are cleared before the response arrives, so a top-up dialog opened in the
        // meantime lists no plans.
        topsups?.clear()
        val url= Wschool.base_URL+ "index.php/core/api/wallet_details"
        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { string ->
                progress.dismiss()
                try {
                    val resp = JSONObject(string)
                    // getInt reads sts as a number here, unlike getWalletTransactions, which
                    // compares it as a string.
                    val sts = resp.getInt("sts")
                    if(sts==1){
                        val rlt=resp.optJSONArray("rlt")
                        // Only the first object of rlt is read. If rlt or that object is missing,
                        // robj is null, balance falls back to 0.0 and currency to "".
                        val robj=rlt?.optJSONObject(0)
                        balance=robj?.optDouble("wallet_bal")?:0.0
                        val topUps=robj?.optJSONArray("wallet_topups")?: JSONArray()
                        currency=robj?.optString("currency")?:""
                        // Example: currency "Rs" and wallet_bal 250 give "Rs 250.0", because the
                        // Double is printed with its decimal part.
                        findViewById<Montserrat_Medium>(R.id.amount).text="$currency $balance"
                        for(j in 0 until topUps.length()){
                            topsups?.add(topUps.getString(j))
                        }
                    }else{
                        Toast.makeText(this,resources.getString(R.string.error),Toast.LENGTH_SHORT).show()
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }

            },
            Response.ErrorListener { error ->
                progress.dismiss()
                Toast.makeText(this, error.toString(), Toast.LENGTH_LONG)
                    .show()
            }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()

                val userId: String = Wschool.sharedPreferences.getString("userid", "0").toString()
                if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
                    val childId: String = Wschool.sharedPreferences.getString("studentid", "0").toString()
                    params["studentid"]=childId
                }
                val password: String = Wschool.sharedPreferences.getString("password", "0") ?: "0"
                params["password"] = password
                params["username"] = userId

                return params
            }
        }
        val queue = Volley.newRequestQueue(this)
        queue.add(stringRequest)
    }
    /**
     * Fetches the payment gateway settings and stores them globally in Wschool.paymentDetails,
     * where sendPayData later reads pg_active to pick a payment screen. No progress indicator is
     * shown.
     */
    private fun getPayDetails(){
        val url=Wschool.base_URL+"index.php/core/api/Canteen_Onlinepaymentdetails"
        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { string ->
                try {
                    val resp = JSONObject(string)
                    val sts = resp.getString("sts")
                    if (sts == "1") {
                        Wschool.paymentDetails= resp.getJSONObject("rlt")
                        // A missing pg_active key makes getString throw. The exception is shown as
                        // a toast and payON stays null, so the next tap on topup fetches again; a
                        // non-"1" sts also leaves it null.
                        payON=!(Wschool.paymentDetails.getString("pg_active").isNullOrBlank())
                        if (payON == true) topupAlert()
                        else Toast.makeText(this,resources.getString(R.string.error),Toast.LENGTH_SHORT).show()
                    }else{
                        Toast.makeText(this,"Error",Toast.LENGTH_LONG).show()
                    }
                }catch (e:Exception){
                    Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, error.toString(), Toast.LENGTH_LONG)
                    .show()
            }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()

                params["username"] = Wschool.sharedPreferences.getString("userid", "0").
                                                                                    toString() ?: "0"

                if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
                    params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0").toString()
                }

                params["password"] = Wschool.sharedPreferences.getString("password", "0")
                    ?: "0"

                return params
            }
        }
        val queue = Volley.newRequestQueue(this)
        queue.add(stringRequest)
    }
    /**
     * Registers a top-up order of pay_string with the server, then opens the payment screen that
     * matches pg_active. The progress dialog is dismissed on every outcome.
     */
    private fun sendPayData(pay_string: String) {
        val progress=Dialog(this)
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progress.setContentView(R.layout.progressdialog)
        progress.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        progress.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progress.show()

        // OrderId
        val pInfo = applicationContext.packageManager.getPackageInfo(packageName, 0)
        // The version name with its dots removed, followed by "A": "2.1.3" becomes "213A". A null
        // versionName gives the prefix "nullA".
        val appVersionName = pInfo.versionName?.replace(".", "") + "A"
        val params = HashMap<String, String>()

        params["username"] = Wschool.sharedPreferences.getString("userid", "0").toString()
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            params["studentid"] =  Wschool.sharedPreferences.getString("studentid", "0").toString()
        }
        params["password"] =  Wschool.sharedPreferences.getString("password", "0") ?: "0"
        // The order id joins that prefix, the current millisecond time and a random number from
        // 10000 to 99999, which always has five digits. Example: "213A" + "1234567890123" +
        // "48213". The same order_id goes both to the server and to the payment screen.
        val order_id = appVersionName + System.currentTimeMillis().toString().trim() + Random.nextInt(10000, 100000)
        // params is built once here, and getParams below returns this same map.
        params["order_id"] = order_id
        params["amount"] = pay_string
        val url = Wschool.base_URL + "index.php/core/api/Wallet_onlinerequest"
        val stringRequest = object : StringRequest(
            Request.Method.POST, url,
            Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    println("Volley_Resp__ $response")
                    val sts = jsonObject.getString("sts")
                    if (sts == "1") {
                        Toast.makeText(this, "Transaction data is saved.", Toast.LENGTH_LONG)
                            .show()

                        // split-info is kept in Wschool.split_info only when split-flag is true.
                        // Otherwise, any value stored earlier is left in place.
                        if(jsonObject.optBoolean("split-flag",false)){
                            Wschool.split_info=jsonObject.optString("split-info", "")
                        }
                        progress.dismiss()
                        // "airpay" starts no payment screen here
                        when(Wschool.paymentDetails.getString("pg_active")){
                            "traknpay"->{
                                val intent = Intent(this, PaymentRequestActivity::class.java)
                                intent.putExtra("order_id", order_id)
                                // Characters at or below a space are trimmed from both ends of the
                                // amount before it is passed on, so " 100 " becomes "100".
                                intent.putExtra("amount", pay_string.trim { it <= ' ' })
                                startActivity(intent)
                            }

                            "edviron"->{
                                // A pg_active value other than the two listed here starts no
                                // screen, and the user is left with only the saved-data toast.
                                val intent = Intent(this, EdvironPayActivity::class.java)
                                intent.putExtra("order_id", order_id)
                                intent.putExtra("amount", pay_string.trim { it <= ' ' })
                                startActivity(intent)
                            }
                        }

                    } else {
                        progress.dismiss()
                        Toast.makeText(this, "Error", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    progress.dismiss()
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                progress.dismiss()
                Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
            }
        ) {
            override fun getParams(): Map<String, String> {
                return params
            }
        }
        val queue = Volley.newRequestQueue(this)
        queue.add(stringRequest)
    }

    /**
     * Loads the canteen items and opens foodAlert once the list is built. When sts is not 1, the
     * server's msg is shown instead, or "Not available" if msg is absent.
     */
    private fun getFoodDetails() {
        // Clears any earlier list, so a food dialog built before the response has nothing to
        // offer.
        foods?.clear()
        val url=Wschool.base_URL + "index.php/core/api/canteen_category_list"
        val stringRequest = object : StringRequest(
            Request.Method.POST, url,
            Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    val sts = jsonObject.getInt("sts")
                    val msg = jsonObject.optString("msg","Not available")
                    if (sts == 1) {
                        // A missing rlt leaves array null. The length() call then throws, and the
                        // exception is shown as a toast.
                        val array = jsonObject.optJSONArray("rlt")
                        foods = ArrayList<FoodModel>()
                        for (i in 0 until array.length()) {
                            val entry = array.getJSONObject(i)
                            val id = entry.optString("id")
                            val name = entry.optString("name")
                            val amount = entry.optString("amount")
                            val date =entry.optString("date")

                            // optString never returns null, so these !! checks always pass; a
                            // missing field becomes "".
                            val food = FoodModel(id!!, name!!, amount!!,
                                date!!
                            )
                            foods?.add(food)
                        }
                        foodAlert()
                    } else {
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener { error: VolleyError ->
                Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["username"] =
                    Wschool.sharedPreferences.getString("userid", "0").toString()
                if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
                    params["studentid"] =
                        Wschool.sharedPreferences.getString("studentid", "0").toString()
                }
                params["password"] =
                    Wschool.sharedPreferences.getString("password", "0")
                        ?: "0"
                return params
            }
        }
        val queue = Volley.newRequestQueue(this)
        queue.add(stringRequest)
    }

    /**
     * index must point into foods. foodAlert calls this only after it has confirmed that getOrNull
     * at that index returned an item.
     */
    private fun orderFood(index:Int) {
        val progress = Dialog(this)
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progress.setContentView(R.layout.progressdialog)
        progress.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        progress.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progress.show()

        val params = HashMap<String, String?>()

        params["username"] = Wschool.sharedPreferences.getString("userid","0")
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            params["studentid"] =  Wschool.sharedPreferences.getString("studentid", "0")
        }
        params["password"] =  Wschool.sharedPreferences.getString("password", "0") ?: "0"
        // These three values are read from foods when the method runs, not when the dialog was
        // confirmed. get is used rather than getOrNull, so an out-of-range index would throw.
        params["categories_id"] =  foods?.get(index)?.id
        params["amount"] =  foods?.get(index)?.amount
        params["order_date"] = foods?.get(index)?.date

        val url = Wschool.base_URL + "index.php/core/api/canteen_order"
        val stringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                progress.dismiss()
                try {
                    val jsonObject = JSONObject(response)
                    println("Volley_Resp___ $response")
                    val sts = jsonObject.getInt("sts")
                    // A successful order shows no toast. The balance and history are reloaded
                    // instead, so the new charge appears on screen.
                    if (sts == 1) {
                       getWallet()
                       getWalletTransactions()
                    } else {
                        // A failed order shows the server's msg, or "Error" when msg is absent.
                        Toast.makeText(
                            this,jsonObject.optString("msg","Error"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                progress.dismiss()
                Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
            }
        ) {
            // Returns the params map built above, including the nullable entries for the chosen
            // food.
            override fun getParams(): Map<String, String?> {
                return params
            }
        }
        val queue = Volley.newRequestQueue(this)
        queue.add(stringRequest)
    }
}
