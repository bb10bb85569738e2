// Stand-in for the Airpay SDK: no payment page is opened; initiatePayment() hands the host activity
// (an ActionResultListener), on the main looper, a Transaction that is unpaid.
package com.airpay.airpaysdk_simplifiedotp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.airpay.airpaysdk_simplifiedotp.utils.Transaction;
import com.airpay.airpaysdk_simplifiedotp.view.ActionResultListener;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

public class AirpayConfig {

    private static String[] nextResult;

    private final Builder b;

    private AirpayConfig(Builder builder) {
        this.b = builder;
    }

    /**
     * Test hook: status, transaction status and status message of the next payment only
     * (the ids still come from the config).
     */
    public static synchronized void setNextResult(String status, String transactionStatus, String statusMsg) {
        nextResult = new String[]{status, transactionStatus, statusMsg};
    }

    private static synchronized String[] takeNextResult() {
        String[] r = nextResult;
        nextResult = null;
        return r;
    }

    public void initiatePayment() {
        String[] r = takeNextResult();
        if (r == null) {
            r = new String[]{"FAIL", "400", "Transaction not completed"};
        }
        Map<String, String> v = new HashMap<>();
        v.put("status", r[0]);
        v.put("transactionstatus", r[1]);
        v.put("statusmsg", r[2]);
        v.put("merchanttransactionid", b.orderId);
        v.put("transactionid", "");
        v.put("transactionamt", b.amount);
        v.put("txn_currency_code", b.currency);
        v.put("customvar", b.customVar);
        v.put("chmod", b.chmod);
        v.put("fullname", (nz(b.buyerFirstName) + " " + nz(b.buyerLastName)).trim());
        v.put("email", b.emailId);
        v.put("contactno", b.mobileNo);
        v.put("txn_date_time", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(new Date()));
        String upi = "upi".equalsIgnoreCase(b.chmod) ? ":null" : "";
        String param = b.orderId + ":" + "" + ":" + b.amount + ":" + r[1] + ":" + r[2] + "::" + upi;
        CRC32 crc = new CRC32();
        crc.update(param.getBytes(StandardCharsets.UTF_8));
        v.put("securehash", String.valueOf(crc.getValue()));
        final Transaction transaction = new Transaction(v);

        final Activity activity = b.activity;
        if (!(activity instanceof ActionResultListener)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    ((ActionResultListener) activity).onResult(transaction);
                }
            }
        });
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    public static class Builder {

        private final Activity activity;
        private int type;
        private String environment, privateKey, secretKey, merchantId, orderId, currency, isoCurrency;
        private String emailId, mobileNo, buyerFirstName, buyerLastName, buyerAddress, buyerCity;
        private String buyerState, buyerCountry, buyerPinCode, amount, wallet, customVar, txnSubType;
        private String chmod, checksum, successUrl, failedUrl, language;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setEnvironment(String environment) { this.environment = environment; return this; }
        public Builder setType(int type) { this.type = type; return this; }
        public Builder setPrivateKey(String privateKey) { this.privateKey = privateKey; return this; }
        public Builder setSecretKey(String secretKey) { this.secretKey = secretKey; return this; }
        public Builder setMerchantId(String merchantId) { this.merchantId = merchantId; return this; }
        public Builder setOrderId(String orderId) { this.orderId = orderId; return this; }
        public Builder setCurrency(String currency) { this.currency = currency; return this; }
        public Builder setIsoCurrency(String isoCurrency) { this.isoCurrency = isoCurrency; return this; }
        public Builder setEmailId(String emailId) { this.emailId = emailId; return this; }
        public Builder setMobileNo(String mobileNo) { this.mobileNo = mobileNo; return this; }
        public Builder setBuyerFirstName(String buyerFirstName) { this.buyerFirstName = buyerFirstName; return this; }
        public Builder setBuyerLastName(String buyerLastName) { this.buyerLastName = buyerLastName; return this; }
        public Builder setBuyerAddress(String buyerAddress) { this.buyerAddress = buyerAddress; return this; }
        public Builder setBuyerCity(String buyerCity) { this.buyerCity = buyerCity; return this; }
        public Builder setBuyerState(String buyerState) { this.buyerState = buyerState; return this; }
        public Builder setBuyerCountry(String buyerCountry) { this.buyerCountry = buyerCountry; return this; }
        public Builder setBuyerPinCode(String buyerPinCode) { this.buyerPinCode = buyerPinCode; return this; }
        public Builder setAmount(String amount) { this.amount = amount; return this; }
        public Builder setWallet(String wallet) { this.wallet = wallet; return this; }
        public Builder setCustomVar(String customVar) { this.customVar = customVar; return this; }
        public Builder setTxnSubType(String txnSubType) { this.txnSubType = txnSubType; return this; }
        public Builder setChmod(String chmod) { this.chmod = chmod; return this; }
        public Builder setChecksum(String checksum) { this.checksum = checksum; return this; }
        public Builder setSuccessUrl(String successUrl) { this.successUrl = successUrl; return this; }
        public Builder setFailedUrl(String failedUrl) { this.failedUrl = failedUrl; return this; }
        public Builder setLanguage(String language) { this.language = language; return this; }

        public AirpayConfig build() {
            return new AirpayConfig(this);
        }
    }
}
