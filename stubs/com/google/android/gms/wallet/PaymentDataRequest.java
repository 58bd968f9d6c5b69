// Stand-in for Google Pay's PaymentDataRequest: keeps what the app puts into a payment request.
package com.google.android.gms.wallet;

import java.util.ArrayList;

public final class PaymentDataRequest {
    public TransactionInfo transactionInfo;
    public CardRequirements cardRequirements;
    public final ArrayList<Integer> allowedPaymentMethods = new ArrayList<>();
    public PaymentMethodTokenizationParameters paymentMethodTokenizationParameters;

    private PaymentDataRequest() {
    }

    public static Builder newBuilder() {
        return new PaymentDataRequest().new Builder();
    }

    public final class Builder {
        public Builder setTransactionInfo(TransactionInfo info) {
            transactionInfo = info;
            return this;
        }

        public Builder setCardRequirements(CardRequirements requirements) {
            cardRequirements = requirements;
            return this;
        }

        public Builder addAllowedPaymentMethod(int method) {
            allowedPaymentMethods.add(method);
            return this;
        }

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            paymentMethodTokenizationParameters = parameters;
            return this;
        }

        /**
         * This builds with no checks, while the real builder throws when the transaction info is
         * unset.
         */
        public PaymentDataRequest build() {
            return PaymentDataRequest.this;
        }
    }
}
