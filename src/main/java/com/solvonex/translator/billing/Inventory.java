package com.solvonex.translator.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The items owned when the inventory was queried. getPurchase returns null for an item not owned.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
