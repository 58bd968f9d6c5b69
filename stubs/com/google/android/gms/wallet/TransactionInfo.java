// Stand-in for Google Pay's TransactionInfo: keeps the price status, total price and currency.
package com.google.android.gms.wallet;

public final class TransactionInfo {
    public int totalPriceStatus;
    public String totalPrice;
    public String currencyCode;

    private TransactionInfo() {
    }

    public static Builder newBuilder() {
        return new TransactionInfo().new Builder();
    }

    public final class Builder {
        public Builder setTotalPriceStatus(int status) {
            totalPriceStatus = status;
            return this;
        }

        public Builder setTotalPrice(String price) {
            totalPrice = price;
            return this;
        }

        public Builder setCurrencyCode(String code) {
            currencyCode = code;
            return this;
        }

        /**
         * There are no checks here; the real builder rejects a missing currency code or a final
         * status with no total.
         */
        public TransactionInfo build() {
            return TransactionInfo.this;
        }
    }
}
