/*
 * Runs a fee payment through a payment gateway SDK. onCreate reads the amount and order id from
 * the launching intent, and setupPaymentData fills PaymentParams from the shared Wschool payment
 * settings and the stored user profile before handing them to the SDK initializer.
 * onActivityResult takes the SDK's outcome under PGConstants.REQUEST_CODE, toasts its message and
 * finishes the activity. A progress dialog stays up from onCreate until onDestroy. send_response
 * posts a response string with the stored user and student ids to the school server through
 * Volley, then finishes on any reply or error.
 */
package cyvodor.webschool.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.omniware.pg.secure.pgsdkandroid.PGConstants;
import com.omniware.pg.secure.pgsdkandroid.PaymentGatewayPaymentInitializer;
import com.omniware.pg.secure.pgsdkandroid.PaymentParams;

import cyvodor.webschool.R;
import cyvodor.webschool.Wschool;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequestActivity extends Activity {

    private static final String TAG = "TNPRequestDebugTag";
    String pay_response, transactionId, responseMessage, responseCode;
    JSONObject pay_obj;
    Dialog dialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traknpay_request);
        //get the intent
        Bundle getData = getIntent().getExtras();
        // Without extras no payment is started. A missing amount or order_id key still reaches
        // setupPaymentData, as null, because Bundle.getString returns null for absent keys.
        if (getData != null) {
            String amt = getData.getString("amount");
            String trxn_id = getData.getString("order_id");
            try {
                setupPaymentData(amt, trxn_id);
            } catch (JSONException e) {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // This progress dialog is shown on every launch, whether or not a payment was started,
        // and closed with the activity.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progressdialog);
        // requireNonNull throws if the dialog has no window, so the next line can use getWindow
        // without a check. The layout spans the screen width, and the transparent background
        // leaves only the progressdialog layout visible.
        Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // onCreate always assigns dialog before this runs, so the dismiss has a dialog to close.
        dialog.dismiss();
        super.onDestroy();
    }
    /**
     * Needs Wschool.paymentDetails to hold salt and api_key, otherwise getString throws
     * JSONException before the SDK is touched; mode, merchant URL and return URL fall back to
     * fixed defaults through optString. Profile values come from Wschool.sharedPreferences, with a
     * fixed fallback for each key that is absent.
     */
    public void setupPaymentData(String amt, String trxnId) throws JSONException {

        String mode = Wschool.paymentDetails.optString("mode", "LIVE");
        String splitInfo = Wschool.split_info;
        String url_id = Wschool.paymentDetails.optString("merchant_url", "https://biz.traknpay.in");
        String salt_id = Wschool.paymentDetails.getString("salt");
        String key_id = Wschool.paymentDetails.getString("api_key");
        String return_url = Wschool.paymentDetails.optString("return_url", "https://biz.traknpay.in/tnp/return_page_android.php");
        String currency = Wschool.currencyString;
        String name = "";
        // A guardian login pays under the student's name. Any other login value, including the
        // default "0" when none is stored, uses the user's own name.
        if (Wschool.sharedPreferences.getString("login", "0").equals("guardian")) {
            name = Wschool.sharedPreferences.getString("student_name", "Test Student").trim();
        } else {
            name = Wschool.sharedPreferences.getString("user_name", "Test").trim();
        }
        String email = Wschool.sharedPreferences.getString("user_email", "Test@example.com").trim();
        String phone = Wschool.sharedPreferences.getString("user_mobile", "9990123456").trim();
        String userCity = Wschool.sharedPreferences.getString("user_city", "Bangalore").trim();
        String userState = Wschool.sharedPreferences.getString("user_state", "Kerala").trim();
        String userZipcode = Wschool.sharedPreferences.getString("user_zipcode", "123456").trim();
        String userCountry = Wschool.sharedPreferences.getString("user_country", "IND").trim();

        // The getString fallback covers only a missing key. A stored value of "  " becomes ""
        // after trim and is replaced here.
        if (email.equals("")) {
            email = "Test@example.com";
        }
        if (phone.equals("")) {
            phone = "99956789";
        }
        PaymentParams mPaymentParams = new PaymentParams();
        mPaymentParams.setAPiKey(key_id);
        mPaymentParams.setAmount(amt);
        mPaymentParams.setEmail(email);
        mPaymentParams.setName(name);
        mPaymentParams.setPhone(phone);
        mPaymentParams.setOrderId(trxnId);
        mPaymentParams.setCurrency(currency);
        mPaymentParams.setDescription("Payment from App SDK");
        mPaymentParams.setCity(userCity);
        mPaymentParams.setState(userState);
        mPaymentParams.setAddressLine1("");
        mPaymentParams.setAddressLine2("");
        mPaymentParams.setZipCode(userZipcode);
        mPaymentParams.setCountry(userCountry);
        mPaymentParams.setReturnUrl(return_url);
        mPaymentParams.setMode(mode);
        mPaymentParams.setUdf1("");
        mPaymentParams.setUdf2("");
        mPaymentParams.setUdf3("");
        mPaymentParams.setUdf4("");
        mPaymentParams.setUdf5("");
        mPaymentParams.setPaymentUrl("https://pgbiz.omniware.in");
        mPaymentParams.setEnableAutoRefund("n");
        // Split information is attached only when Wschool.split_info is non-empty, so the SDK's
        // split field stays unset for "".
        if(!splitInfo.equals("")){
            mPaymentParams.setSplitInfo(splitInfo);
        }
        // initiatePaymentProcess is handed this activity, and onActivityResult below expects the
        // outcome under PGConstants.REQUEST_CODE.
        PaymentGatewayPaymentInitializer mgp = new PaymentGatewayPaymentInitializer(mPaymentParams, this);
        mgp.initiatePaymentProcess();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored. For RESULT_OK the response is a JSON string whose
        // response_message is toasted, and the literal text "null" is treated as a transaction
        // error. Every path except a result code other than OK or CANCELED finishes the activity.
        if (requestCode == PGConstants.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String stringExtra = data.getStringExtra(PGConstants.PAYMENT_RESPONSE);
                if (stringExtra.equals("null")) {
                    System.out.println("Transaction Error!");
                    Toast.makeText(this, "Transaction Status: Transaction Error!", Toast.LENGTH_LONG).show();
                    PaymentRequestActivity.this.finish();
                } else {
                    try {
                        // optString yields "" when response_message is absent, so the toast may be
                        // empty. A malformed response still finishes the activity, only without a
                        // toast.
                        JSONObject jsonObject_response = new JSONObject(stringExtra);
                        String p_message = jsonObject_response.optString("response_message");
                        Toast.makeText(this, p_message, Toast.LENGTH_LONG).show();

                        PaymentRequestActivity.this.finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        PaymentRequestActivity.this.finish();

                    }

                }
            }
            if (resultCode == RESULT_CANCELED) {
                PaymentRequestActivity.this.finish();
            }
        }

    }

    /**
     * Sends sendArray as a form field with username, plus studentid for guardian logins, to the
     * tranknpayresponse endpoint. Each outcome (sts "1", any other sts, a parse failure or a
     * network error) shows a toast and finishes the activity.
     */
    private void send_response(final String sendArray) {
        final Map<String, String> params = new HashMap<>();
        params.put("username", Wschool.sharedPreferences.getString("userid", "0"));
        if (Wschool.sharedPreferences.getString("login", "0").equals("guardian")) {
            params.put("studentid", Wschool.sharedPreferences.getString("studentid", "0"));
        }
        params.put("sendarray", sendArray);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Wschool.base_URL + "index.php/user/login/tranknpayresponse",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // Any exception from here on, including a missing sts key, is reported
                            // as not saved.
                            JSONObject jsonObject = new JSONObject(response);
                            System.out.println("Volley_Resp response saving__ " + response);
                            if (jsonObject.getString("sts").equals("1")) {
                                Toast.makeText(PaymentRequestActivity.this, "Transaction response saved.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(PaymentRequestActivity.this, "Transaction response not saved.", Toast.LENGTH_LONG).show();
                            }
                            PaymentRequestActivity.this.finish();

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(PaymentRequestActivity.this, "Transaction response not saved.", Toast.LENGTH_LONG).show();
                            PaymentRequestActivity.this.finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(PaymentRequestActivity.this, "Transaction response not saved.", Toast.LENGTH_LONG).show();
                        PaymentRequestActivity.this.finish();
                    }
                }) {
            // Volley calls getParams to build the POST body, so the map captured above becomes the
            // form-encoded fields.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Reports a timeout of 50000 ms and a current retry count of 1 to Volley.
        RetryPolicy retryPolicy = new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {

            }
        };
        stringRequest.setRetryPolicy(retryPolicy);
        // A new RequestQueue is created on each call instead of sharing one.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
    }

}
