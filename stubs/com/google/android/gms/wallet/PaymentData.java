// Stand-in for Google Pay's PaymentData: the payment a sheet returns; this stand-in never returns one, so getFromIntent gives null.
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    private CardInfo cardInfo;
    private String shippingAddress;
    private PaymentMethodToken paymentMethodToken;

    private PaymentData() {
    }

    public static PaymentData getFromIntent(Intent data) {
        return null;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    // The real type is a UserAddress; the app only prints it.
    public String getShippingAddress() {
        return shippingAddress;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return paymentMethodToken;
    }
}
