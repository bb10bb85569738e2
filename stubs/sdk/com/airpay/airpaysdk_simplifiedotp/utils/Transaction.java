// Stand-in for the Airpay SDK: the outcome of a payment, one text value per field (null when absent).
package com.airpay.airpaysdk_simplifiedotp.utils;

import java.util.HashMap;
import java.util.Map;

public class Transaction {

    private final Map<String, String> values;

    /** Keys are the lowercase field names of the getters, e.g. "status", "txn_mode". */
    public Transaction(Map<String, String> values) {
        this.values = new HashMap<>(values);
    }

    public String getStatus() { return values.get("status"); }
    public String getMerchantposttype() { return values.get("merchantposttype"); }
    public String getStatusmsg() { return values.get("statusmsg"); }
    public String getTransactionamt() { return values.get("transactionamt"); }
    public String getTxn_mode() { return values.get("txn_mode"); }
    public String getMerchanttransactionid() { return values.get("merchanttransactionid"); }
    public String getSecurehash() { return values.get("securehash"); }
    public String getCustomvar() { return values.get("customvar"); }
    public String getTransactionid() { return values.get("transactionid"); }
    public String getTransactionstatus() { return values.get("transactionstatus"); }
    public String getTxn_date_time() { return values.get("txn_date_time"); }
    public String getTxn_currency_code() { return values.get("txn_currency_code"); }
    public String getTransactionvariant() { return values.get("transactionvariant"); }
    public String getChmod() { return values.get("chmod"); }
    public String getBankname() { return values.get("bankname"); }
    public String getCardissuer() { return values.get("cardissuer"); }
    public String getFullname() { return values.get("fullname"); }
    public String getEmail() { return values.get("email"); }
    public String getContactno() { return values.get("contactno"); }
    public String getMerchant_name() { return values.get("merchant_name"); }
    public String getSettlement_date() { return values.get("settlement_date"); }
    public String getSurcharge() { return values.get("surcharge"); }
    public String getBilledamount() { return values.get("billedamount"); }
    public String getIsrisk() { return values.get("isrisk"); }
    public String getCustomervpa() { return values.get("customervpa"); }
}
