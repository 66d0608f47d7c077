package com.solvonex.translator.billing;

import com.android.vending.billing.PlayBillingStandIn;

/**
 * An owned item. consume() gives it up, so it is no longer owned.
 */
public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public void consume() {
        PlayBillingStandIn.consume(sku);
    }
}
