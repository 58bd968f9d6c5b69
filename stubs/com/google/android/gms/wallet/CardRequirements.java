// Stand-in for Google Pay's CardRequirements: keeps the allowed card networks.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.Collection;

/**
 * build() omits Google Pay's check that card networks were set.
 */
public final class CardRequirements {
    public final ArrayList<Integer> allowedCardNetworks = new ArrayList<>();

    private CardRequirements() {
    }

    public static Builder newBuilder() {
        return new CardRequirements().new Builder();
    }

    public final class Builder {
        public Builder addAllowedCardNetworks(Collection<Integer> networks) {
            allowedCardNetworks.addAll(networks);
            return this;
        }

        public CardRequirements build() {
            return CardRequirements.this;
        }
    }
}
