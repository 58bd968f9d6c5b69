// Stand-in for Google Pay's PaymentMethodToken: the gateway token string of a PaymentData.
package com.google.android.gms.wallet;

public final class PaymentMethodToken {
    private String token;

    private PaymentMethodToken() {
    }

    public String getToken() {
        return token;
    }
}
