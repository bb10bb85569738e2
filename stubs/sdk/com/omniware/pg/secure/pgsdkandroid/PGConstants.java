// Stand-in for the Omniware payment SDK: the request code and result extra key of a payment.
package com.omniware.pg.secure.pgsdkandroid;

public final class PGConstants {

    public static final int REQUEST_CODE = 10;
    public static final String PAYMENT_RESPONSE = "paymentResponse";

    private PGConstants() {
    }
}
