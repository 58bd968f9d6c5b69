// Stand-in for Google Pay's IsReadyToPayRequest: keeps the allowed payment methods.
package com.google.android.gms.wallet;

import java.util.ArrayList;

/**
 * Builder and request are one object; build() returns it unchanged.
 */
public final class IsReadyToPayRequest {
    public final ArrayList<Integer> allowedPaymentMethods = new ArrayList<>();

    private IsReadyToPayRequest() {
    }

    public static Builder newBuilder() {
        return new IsReadyToPayRequest().new Builder();
    }

    public final class Builder {
        public Builder addAllowedPaymentMethod(int method) {
            allowedPaymentMethods.add(method);
            return this;
        }

        public IsReadyToPayRequest build() {
            return IsReadyToPayRequest.this;
        }
    }
}
