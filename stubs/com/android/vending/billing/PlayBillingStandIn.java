package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play billing (the Play Store's in-app billing service), which the app's
 * billing.BillingHelper talks to. It answers unpaid: nothing is owned and every purchase ends as
 * cancelled by the user. Only a test's own call to setOwnedForTest may mark an item owned.
 */
public final class PlayBillingStandIn {

    /** Response of a purchase the user cancelled. */
    public static final int USER_CANCELLED = -1005;

    private static final Set<String> ownedSkus = new HashSet<String>();

    private PlayBillingStandIn() {
    }

    /** For tests only: marks sku as owned or not owned. */
    public static synchronized void setOwnedForTest(String sku, boolean owned) {
        if (owned) {
            ownedSkus.add(sku);
        } else {
            ownedSkus.remove(sku);
        }
    }

    public static synchronized boolean isOwned(String sku) {
        return ownedSkus.contains(sku);
    }

    public static synchronized void consume(String sku) {
        ownedSkus.remove(sku);
    }

    /** A purchase never goes through: the answer is always "user cancelled". */
    public static int purchase(String sku) {
        return USER_CANCELLED;
    }
}
