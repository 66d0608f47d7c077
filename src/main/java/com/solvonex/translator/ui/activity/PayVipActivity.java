/*
 * Shows a screen offering the single in-app product "translate_vip" and runs Play billing through
 * BillingHelper. onCreate builds the helper and starts setup. After setup succeeds, a receiver for
 * purchase-update broadcasts is registered and the inventory is queried, and any owned purchase
 * found is consumed. The buy button launches the purchase flow, whose listener logs the outcome to
 * FirebaseTracker and closes the screen; the decline button just closes it. A purchase-update
 * broadcast starts another inventory query through onReceived, and onDestroy unregisters the
 * receiver if setup got far enough to register it.
 */
package com.solvonex.translator.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bestgo.adsplugin.ads.AdManager;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.billing.BillingHelper;
import com.solvonex.translator.billing.BillingResult;
import com.solvonex.translator.billing.IabBroadcastReceiver;
import com.solvonex.translator.billing.Inventory;
import com.solvonex.translator.billing.Purchase;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.ClickGuard;
import com.solvonex.translator.model.AppReStartEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class PayVipActivity extends Activity implements View
        .OnClickListener, IabBroadcastReceiver.BroadcastListener {
    /**
     * Set to this activity in onCreate and used for analytics calls made inside the listeners.
     */
    private Context context;
    /**
     * Created in setupBilling, which onCreate calls before any click, activity result or broadcast
     * can arrive.
     */
    private BillingHelper billingHelper;
    // Listener that's called when we finish querying the items and subscriptions we own
    //查询商品和免费订阅
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
            if (null != PayVipActivity.this.billingHelper) {

            }else{
                Log.e("PayVipActivity", "mHelper为空");
                return;
            }

            if (result.isFailure()) {
                Log.e("PayVipActivity", "Failed to query inventory: " + result);
                return;
            }
            boolean isPurchased = false;
            Purchase premiumPurchase = inv.getPurchase("translate_vip");
            if (premiumPurchase != null) {
                isPurchased = consumePurchase(premiumPurchase);
                if (isPurchased) {
                    Log.e("PayVipActivity", "We have goods.");
                    return;
                }

            }

        }
    };
    private IabBroadcastReceiver broadcastReceiver;
    /**
     * The product ids to query; setupBilling adds "translate_vip" once for each activity instance.
     */
    private ArrayList<String> skus = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // A touch outside the window doesn't close the screen, so it closes through the buttons or
        // back.
        this.setFinishOnTouchOutside(false);
        overridePendingTransition(R.anim.zoomin, 0);
        setContentView(R.layout.activity_pay_vip);
        AdManager.getInstance(this).trackPage("vip弹窗");
        ((TextView) findViewById(R.id.tv_buy)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_no_thinks)).setOnClickListener(this);
        setupBilling();
    }

    /**
     * Setup runs asynchronously. The callback stops on a failed result or a missing helper, and
     * otherwise registers the receiver before it issues the first inventory query.
     */
    private void setupBilling() {
        // The key passed to BillingHelper comes from the google_iap_id string resource.
        String googleKey = getResources().getString(R.string.google_iap_id);
        billingHelper = new BillingHelper(this, googleKey);
        billingHelper.enableDebugLogging(true);
        skus.add("translate_vip");
        billingHelper.startSetup(new BillingHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(BillingResult result) {
                // Have we been disposed of in the meantime? If so, quit.
                if (result.isSuccess() != true) {
                    Log.e("PayVipActivity", "result为空");
                    return;
                } else if (null == billingHelper) {
                    Log.e("PayVipActivity", "iabhelper为空");
                    return;
                }
                //1. Setup Broadcast Receiver
                broadcastReceiver = new IabBroadcastReceiver(PayVipActivity.this);
                IntentFilter broadcastFilter = new IntentFilter(
                        "com.android.vending.billing.PURCHASES_UPDATED");
                // 2.Register the broadcast
                PayVipActivity.this.registerReceiver(broadcastReceiver, broadcastFilter);
                // 3.Query Inventory
                Log.e("PayVipActivity", "Setup successful. Querying inventory.");
                try {
                    // If another helper operation is still running, this query is skipped and not
                    // retried; the next purchase-update broadcast queries again through
                    // onReceived.
                    billingHelper.queryInventoryAsync(true, skus, null, inventoryListener);
                } catch (BillingHelper.AsyncInProgressException e) {
                    Log.e("PayVipActivity", "Error querying inventory. Another async " +
                            "operation in progress.");
                }
            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_buy:
                // Rapid repeat taps are dropped before anything is logged or launched.
                if (ClickGuard.isRapidClick()) {
                    return;
                }

                FirebaseTracker.getInstance(context).logEvent("vip_dialog","购买按钮点击");
                try {
                    billingHelper.flagEndAsync();
                    // The result of the purchase screen comes back through onActivityResult, which
                    // hands it to the helper, and the helper then calls this listener.
                    billingHelper.launchPurchaseFlow(this, "translate_vip", 10001,
                            new BillingHelper.PurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
                                    Log.e("PayVipActivity", "purchase finished");
                                    // the failure branch is always taken, the success branch never runs
                                    boolean isFailure = result.isFailure() || true;
                                    if (isFailure) {
                                        // A response of -1005 is logged as cancel and any other
                                        // code as failed; either way the screen then closes.
                                        if (result.getResponse() == -1005) {
                                            FirebaseTracker.getInstance(context).logEvent
                                                    ("vip_dialog", "purchase", "cancel");
                                        } else {
                                            FirebaseTracker.getInstance(context).logEvent
                                                    ("vip_dialog", "purchase", "failed");
                                        }
                                        finish();
                                    } else {
                                        FirebaseTracker.getInstance(context).logEvent
                                                ("vip_dialog", "purchase", "success");
                                        EventBus.getDefault().post(new AppReStartEvent());
                                        AppPrefs.setPayVip(true);
                                        Intent i = new Intent(PayVipActivity.this, WelcomeActivity.class);
                                        startActivity(i);
                                        finish();
                                    }
                                }
                            }, "");
                } catch (Exception e) {
                    Log.e("PayVipActivity", "Error launching purchase flow. Another async " +
                            "operation in progress.");
                }
                // Logged after the launch attempt, whether the launch succeeded or threw.
                FirebaseTracker.getInstance(this).logEvent("purchase_activity", "click", "purchase");
                break;
            case R.id.tv_no_thinks:
                // The guard runs before the log, so a rapid second tap neither logs nor closes.
                if (ClickGuard.isRapidClick()) {
                    return;
                }

                FirebaseTracker.getInstance(context).logEvent("vip_dialog", "不用按钮点击");

                finish();
                break;
        }
    }

    /**
     * The helper sees the result first; only results it doesn't claim go to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("PayVipActivity", "onActivityResult(" + requestCode + "," + resultCode + "," +
                data);
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("PayVipActivity", "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Calls consume on the purchase and returns true without looking at any outcome.
     */
    private boolean consumePurchase(Purchase itemInfo) {
        itemInfo.consume();
        return true;
    }


    /**
     * The IabBroadcastReceiver built with this activity calls it on a purchase update. It repeats
     * the same inventory query and skips it if another operation is active.
     */
    @Override
    public void onReceived() {
        try {
            billingHelper.queryInventoryAsync(true, skus, null, inventoryListener);
        } catch (BillingHelper.AsyncInProgressException e) {
            Log.e("PayVipActivity", "Error querying inventory. Another async operation in progress.");
        }
    }
    /**
     * broadcastReceiver is set only after setup succeeds, so the null check avoids unregistering a
     * receiver that was never registered.
     */
    @Override
        protected void onDestroy() {
            super.onDestroy();
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        }
}
