// Stand-in for Google Pay's WalletConstants: the constants the app passes to the request builders.
package com.google.android.gms.wallet;

/**
 * Plain int fields the compiler inlines into callers; the private constructor blocks instances.
 */
public final class WalletConstants {
    private WalletConstants() {
    }

    public static final int ENVIRONMENT_TEST = 3;
    public static final int PAYMENT_METHOD_CARD = 1;
    public static final int PAYMENT_METHOD_TOKENIZED_CARD = 2;
    public static final int PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY = 1;
    public static final int TOTAL_PRICE_STATUS_FINAL = 3;
    public static final int CARD_NETWORK_AMEX = 1;
    public static final int CARD_NETWORK_DISCOVER = 2;
    public static final int CARD_NETWORK_MASTERCARD = 4;
    public static final int CARD_NETWORK_VISA = 5;
    public static final int CARD_NETWORK_INTERAC = 6;
    public static final int CARD_NETWORK_JCB = 3;
    public static final int CARD_NETWORK_OTHER = 1000;
}
