// Stand-in for Google Pay's CardInfo: the card of a PaymentData (network, last digits, billing address).
package com.google.android.gms.wallet;

public final class CardInfo {
    private int cardNetwork;
    private String cardDetails;
    private String billingAddress;

    private CardInfo() {
    }

    public int getCardNetwork() {
        return cardNetwork;
    }

    public String getCardDetails() {
        return cardDetails;
    }

    // The real type is a UserAddress; the app only prints it.
    public String getBillingAddress() {
        return billingAddress;
    }
}
