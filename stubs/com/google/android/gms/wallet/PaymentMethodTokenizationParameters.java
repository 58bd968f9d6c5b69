// Stand-in for Google Pay's PaymentMethodTokenizationParameters: keeps the tokenization type and parameters.
package com.google.android.gms.wallet;

import android.os.Bundle;

/**
 * Setters write straight into the instance build() returns; parameters are Bundle strings.
 */
public final class PaymentMethodTokenizationParameters {
    public int tokenizationType;
    public final Bundle parameters = new Bundle();

    private PaymentMethodTokenizationParameters() {
    }

    public static Builder newBuilder() {
        return new PaymentMethodTokenizationParameters().new Builder();
    }

    public final class Builder {
        public Builder setPaymentMethodTokenizationType(int type) {
            tokenizationType = type;
            return this;
        }

        public Builder addParameter(String name, String value) {
            parameters.putString(name, value);
            return this;
        }

        public PaymentMethodTokenizationParameters build() {
            return PaymentMethodTokenizationParameters.this;
        }
    }
}
