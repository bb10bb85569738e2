/*
 * Starts an AirPay SDK payment from the amount and order id in the launching intent, then checks
 * the result the SDK sends back. onCreate calls setupPaymentData once at launch and again on every
 * tap of the continue button. setupPaymentData combines merchant credentials from
 * Wschool.paymentDetails with buyer details from Wschool.sharedPreferences, derives SHA-256 values
 * and hands everything to AirpayConfig, which initiates the payment. The result arrives in
 * onResult, which logs the transaction fields, recomputes a CRC32 over some of them, compares it
 * with the returned secure hash and closes the activity.
 */
package cyvodor.webschool.New.Activity

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.airpay.airpaysdk_simplifiedotp.AirpayConfig
import com.airpay.airpaysdk_simplifiedotp.utils.Transaction
import com.airpay.airpaysdk_simplifiedotp.utils.Utils
import com.airpay.airpaysdk_simplifiedotp.view.ActionResultListener
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.CRC32
import org.json.JSONException

/**
 * Implements ActionResultListener so that the SDK outcome is delivered to onResult; the activity
 * itself is also passed to AirpayConfig.Builder.
 */
class AirPayAppActivity : AppCompatActivity(), ActionResultListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_airpay)

        // When the intent has no extras, no payment starts, either here or from the continue
        // button.
        val extras = intent.extras

        if (extras != null) {

            // A missing key yields null, which setupPaymentData turns into the literal text "null"
            // through toString.
            val amount = extras.getString("amount")
            val orderId = extras.getString("order_id")

            try {
                setupPaymentData(amount, orderId)
            } catch (je: JSONException) {
                Toast.makeText(this, je.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }

        findViewById<AppCompatButton>(R.id.exit_button).setOnClickListener {
            finish()
        }

        // Each tap runs the whole setup again, building a new config and initiating a new payment
        // with the same order id.
        findViewById<AppCompatButton>(R.id.continuePayment).setOnClickListener {
            // Uses the extras captured in onCreate rather than reading the intent again.
            if (extras != null) {

                val amount = extras.getString("amount")
                val orderId = extras.getString("order_id")

                try {
                    setupPaymentData(amount, orderId)
                } catch (je: JSONException) {
                    Toast.makeText(this, je.localizedMessage, Toast.LENGTH_LONG).show()
                }
            }
        }

    }

    /**
     * Needs Wschool.paymentDetails to provide secret, mercid, username, password and return_url
     * before it is called. It builds the config and starts the payment in one step, so every call
     * begins a new payment attempt.
     */
    @Throws(JSONException::class)
    fun setupPaymentData(amount: String?, order_id: String?) {

        // Merchant credentials and return URL come from the server response.
        val environment = "mode_production"
        // The raw secret is passed to setSecretKey and is also mixed into the hashed private key
        // below.
        val privatekey = Wschool.paymentDetails.getString("secret")
        val secretKey = privatekey
        val mid = Wschool.paymentDetails.getString("mercid")
        val orderId = order_id.toString()
        val currency = "356"
        val isocurrency = "INR"
        // A guardian login takes the student_name preference and any other login takes user_name.
        // Each trim strips characters at or below a space from both ends, so " A B " becomes "A
        // B".
        val customerName = if(Wschool.sharedPreferences.getString("login", "0") == "guardian" ) Wschool.sharedPreferences.getString("student_name","Test Student")!!.trim { it <= ' ' }  else  Wschool.sharedPreferences.getString("user_name","Test")!!.trim { it <= ' ' }
        val customerEmail = Wschool.sharedPreferences.getString("user_email","Test@example.com")!!.trim { it <= ' ' }
        val customerPhone =  Wschool.sharedPreferences.getString("user_mobile","9990123456")!!.trim { it <= ' ' }
        val customerCity = Wschool.sharedPreferences.getString("user_city","Bangalore")!!.trim { it <= ' ' }
        val customerState = Wschool.sharedPreferences.getString("user_state","Kerala")!!.trim { it <= ' ' }
        val customerPin = Wschool.sharedPreferences.getString("user_zipcode","123456")!!.trim { it <= ' ' }
        val customerCountry = Wschool.sharedPreferences.getString("user_country","IND")!!.trim { it <= ' ' }
        val username = Wschool.paymentDetails.getString("username")
        val password = Wschool.paymentDetails.getString("password")
        // The default covers a missing key, and this check covers a value that is blank or only
        // whitespace after trimming.
        val buyerEmail = if (customerEmail.equals("")) "Test@example.com" else customerEmail
        val buyerPhone = if (customerPhone.equals("")) "99956789" else customerPhone
        val buyerFirstName = customerName
        val buyerLastName = ""
        val buyerAddress = ""
        val buyerCity = customerCity
        val buyerState = customerState
        val buyerCountry = customerCountry
        val buyerPinCode = ""
        val amt = amount.toString()
        val customVar = "android"
        val txnSubType = ""
        val chmod = ""
        val returnUrl =
            Wschool.paymentDetails.getString("return_url")
        // Checksum input: email, name, city, state, country, amount, order id and today's date as
        // yyyy-MM-dd in the device's default time zone. Any change to the order, the format or a
        // single value changes firstPartHash. A null amount appears here as "null".
        val firstPart = buyerEmail + customerName + customerCity + customerState +
                customerCountry + amount + orderId +
                SimpleDateFormat("yyyy-MM-dd").format(Date())
        // The private key sent to the SDK is a hash of secret, username and password joined by
        // these separators.
        val secondPart = "$privatekey@$username:|:$password"
        val secondPartHash: String = Utils.sha256(secondPart)
        val thirdPart: String = Utils.sha256("$username~:~$password")
        // The checksum is sha256 of the hashed credentials, then "@", then firstPart. For username
        // u and password p, the prefix is sha256("u~:~p").
        val firstPartHash: String = Utils.sha256(thirdPart + "@" + firstPart)
        val builder = AirpayConfig.Builder(this)
        // The success and failure URLs are the same return_url.
        builder.setEnvironment(environment)
            .setType(102)
            .setPrivateKey(secondPartHash)
            .setSecretKey(secretKey)
            .setMerchantId(mid)
            .setOrderId(orderId)
            .setCurrency(currency)
            .setIsoCurrency(isocurrency)
            .setEmailId(buyerEmail)
            .setMobileNo(buyerPhone)
            .setBuyerFirstName(buyerFirstName)
            .setBuyerLastName(buyerLastName)
            .setBuyerAddress(buyerAddress)
            .setBuyerCity(buyerCity)
            .setBuyerState(buyerState)
            .setBuyerCountry(buyerCountry)
            .setBuyerPinCode(buyerPinCode)
            .setAmount(amt)
            .setWallet("0")
            .setCustomVar(customVar)
            .setTxnSubType(txnSubType)
            .setChmod(chmod)
            .setChecksum(firstPartHash)
            .setSuccessUrl(returnUrl)
            .setFailedUrl(returnUrl)
            .setLanguage("EN")
            .build().initiatePayment()
    }

    /**
     * A result that is not a Transaction skips every check below but still closes the activity.
     */
    override fun onResult(o: Any) {
        if (o is Transaction) {
            val transaction = o
            Toast.makeText(this, transaction.transactionstatus, Toast.LENGTH_LONG).show()
            if (transaction.status != null) Log.e("STATUS -> ", "=" + transaction.status)
            if (transaction.merchantposttype != null) Log.e(
                "MERCHANT POST TYPE ",
                "=" + transaction.merchantposttype
            )
            if (transaction.statusmsg != null) Log.e(
                "STATUS MSG -> ",
                "=" + transaction.statusmsg
            )
            if (transaction.transactionamt != null) Log.e(
                "TRANSACTION AMT -> ",
                "=" + transaction.transactionamt
            )
            if (transaction.txn_mode != null) Log.e("TXN MODE -> ", "=" + transaction.txn_mode)
            if (transaction.merchanttransactionid != null) Log.e(
                "MERCHANT_TXN_ID -> ",
                "=" + transaction.merchanttransactionid
            )
            if (transaction.securehash != null) Log.e(
                "SECURE HASH -> ",
                "=" + transaction.securehash
            )
            if (transaction.customvar != null) Log.e("CUSTOMVAR -> ", "=" + transaction.customvar)
            if (transaction.transactionid != null) Log.e(
                "TXN ID -> ",
                "=" + transaction.transactionid
            )
            if (transaction.transactionstatus != null) Log.e(
                "TXN STATUS -> ",
                "=" + transaction.transactionstatus
            )
            if (transaction.txn_date_time != null) Log.e(
                "TXN_DATETIME -> ",
                "=" + transaction.txn_date_time
            )
            if (transaction.txn_currency_code != null) Log.e(
                "TXN_CURRENCY_CODE -> ",
                "=" + transaction.txn_currency_code
            )
            if (transaction.transactionvariant != null) Log.e(
                "TRANSACTIONVARIANT -> ",
                "=" + transaction.transactionvariant
            )
            if (transaction.chmod != null) Log.e("CHMOD -> ", "=" + transaction.chmod)
            if (transaction.bankname != null) Log.e("BANKNAME -> ", "=" + transaction.bankname)
            if (transaction.cardissuer != null) Log.e(
                "CARDISSUER -> ",
                "=" + transaction.cardissuer
            )
            if (transaction.fullname != null) Log.e("FULLNAME -> ", "=" + transaction.fullname)
            if (transaction.email != null) Log.e("EMAIL -> ", "=" + transaction.email)
            if (transaction.contactno != null) Log.e("CONTACTNO -> ", "=" + transaction.contactno)
            if (transaction.merchant_name != null) Log.e(
                "MERCHANT_NAME -> ",
                "=" + transaction.merchant_name
            )
            if (transaction.settlement_date != null) Log.e(
                "SETTLEMENT_DATE -> ",
                "=" + transaction.settlement_date
            )
            if (transaction.surcharge != null) Log.e(
                "SURCHARGE -> ",
                "=" + transaction.surcharge
            )
            if (transaction.billedamount != null) Log.e(
                "BILLEDAMOUNT -> ",
                "=" + transaction.billedamount
            )
            if (transaction.isrisk != null) Log.e("ISRISK -> ", "=" + transaction.isrisk)
            var sUpiCustVPA = ""
            // Only when chmod equals "upi", ignoring case, is ":" plus the customer VPA added to
            // the hash input.
            if (!TextUtils.isEmpty(transaction.chmod) && transaction.chmod
                    .equals("upi", ignoreCase = true)
            ) {
                sUpiCustVPA = ":" + transaction.customervpa
                Log.e("Verified Hash ==", "INSIDE CHMODE UPI CONSIDTION")
            }
            // With merchant id M1, transaction T1, amount 10.00, status 200 and message ok, this
            // gives "M1:T1:10.00:200:ok::". For UPI with VPA v it gives "M1:T1:10.00:200:ok:::v".
            // Null fields appear as "null".
            val sParam = (transaction.merchanttransactionid + ":"
                    + transaction.transactionid + ":" + transaction.transactionamt
                    + ":" + transaction.transactionstatus + ":"
                    + transaction.statusmsg + "::" + sUpiCustVPA)
            val objHashCheck: CRC32 = CRC32()
            // Kotlin's toByteArray encodes as UTF-8, so the bytes hashed depend on that encoding.
            objHashCheck.update(sParam.toByteArray())
            // CRC32.value is an unsigned 32-bit amount held in a Long. It becomes a decimal string
            // without padding.
            val sCalculateHash = objHashCheck.value.toString() + ""
            Log.e("Verified Hash ==", "sParam= $sParam")
            Log.e("Verified Hash ==", "Calculate Hash= $sCalculateHash")
            Log.e("Verified Hash ==", "RESP Secure Hash= " + transaction.securehash)
            // The result of the comparison is only logged. Both branches lead on to finish with
            // nothing else changed.
            if (sCalculateHash.equals(transaction.securehash, ignoreCase = true)) {
                Log.e("Verified Hash ==", "SECURE HASH MATCHED")
            } else {
                Log.e("Verified Hash ==", "SECURE HASH MIS-MATCHED")
            }
        }

        // Runs for every result, so the activity closes after any SDK callback.
        finish()

    }
}
