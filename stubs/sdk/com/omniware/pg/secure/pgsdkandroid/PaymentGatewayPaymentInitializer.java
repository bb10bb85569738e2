// Stand-in for the Omniware payment SDK: no gateway page is opened; the host activity gets,
// on the main looper, onActivityResult(REQUEST_CODE, RESULT_OK) with an unpaid answer as JSON.
package com.omniware.pg.secure.pgsdkandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentGatewayPaymentInitializer {

    private static String nextResponse;

    private final PaymentParams params;
    private final Activity activity;

    public PaymentGatewayPaymentInitializer(PaymentParams params, Activity activity) {
        this.params = params;
        this.activity = activity;
    }

    /** Test hook: the answer (JSON text, or "null") of the next payment only. */
    public static synchronized void setNextResponse(String json) {
        nextResponse = json;
    }

    private static synchronized String takeNextResponse() {
        String json = nextResponse;
        nextResponse = null;
        return json;
    }

    public void initiatePaymentProcess() {
        String response = takeNextResponse();
        if (response == null) {
            response = unpaidResponse();
        }
        final Intent data = new Intent().putExtra(PGConstants.PAYMENT_RESPONSE, response);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(data);
            }
        });
    }

    private String unpaidResponse() {
        try {
            return new JSONObject()
                    .put("transaction_id", "")
                    .put("response_code", 1000)
                    .put("response_message", "Transaction not completed")
                    .put("order_id", params.getOrderId())
                    .put("amount", params.getAmount())
                    .put("currency", params.getCurrency())
                    .put("description", params.getDescription())
                    .put("name", params.getName())
                    .put("email", params.getEmail())
                    .put("phone", params.getPhone())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // onActivityResult is protected in Activity, so it is reached the way the framework does.
    private void deliver(Intent data) {
        if (activity.isDestroyed()) {
            return;
        }
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, PGConstants.REQUEST_CODE, Activity.RESULT_OK, data);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
