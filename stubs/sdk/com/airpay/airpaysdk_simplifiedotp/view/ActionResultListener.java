// Stand-in for the Airpay SDK: receives the outcome of a payment.
package com.airpay.airpaysdk_simplifiedotp.view;

public interface ActionResultListener {

    void onResult(Object result);
}
