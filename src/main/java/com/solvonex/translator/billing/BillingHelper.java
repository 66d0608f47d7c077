package com.solvonex.translator.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.PlayBillingStandIn;

import java.util.List;

/**
 * Billing calls of the app, answered by the Play billing stand-in. Every listener is called on the
 * main thread.
 */
public class BillingHelper {

    private static final String TAG = "BillingHelper";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;

    /**
     * The stand-in checks no signature, so the public key is not kept.
     */
    public BillingHelper(Context context, String publicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        log("Starting setup.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new BillingResult(0, "Setup successful."));
            }
        });
    }

    /**
     * Only the item SKUs are looked up; subscriptions are not sold.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final InventoryListener listener)
            throws AsyncInProgressException {
        final Inventory inventory = new Inventory();
        if (moreItemSkus != null) {
            for (String sku : moreItemSkus) {
                if (PlayBillingStandIn.isOwned(sku)) {
                    inventory.addPurchase(new Purchase(sku));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void flagEndAsync() {
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final PurchaseFinishedListener listener, String extraData) {
        log("Launching purchase flow for " + sku);
        final int response = PlayBillingStandIn.purchase(sku);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new BillingResult(response, "User cancelled."), null);
            }
        });
    }

    /**
     * The stand-in opens no purchase screen, so no activity result belongs to billing.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class BillingException extends Exception {
    }

    /**
     * Another billing call is still running. The stand-in answers at once, so it never throws this.
     */
    public static class AsyncInProgressException extends BillingException {
    }
}
