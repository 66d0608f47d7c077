/*
 * Runs the launch splash: it logs launch analytics, starts ad loading, imports the word list once
 * and sets up billing, then chains animations whose end callbacks each start the next stage. The
 * stages are background fade, logo flip, name and detail slide-in, a shrink toward the corner, and
 * a countdown. Several stages stop the chain early through gotoMainScreen when the VIP flag in
 * AppPrefs is set or the ad manager reports ready. Billing runs alongside: after setup succeeds it
 * registers a purchase-update receiver and queries inventory, and the result rewrites the VIP flag
 * that later stages read. onDestroy drops pending handler messages and the receiver registration.
 */
package com.solvonex.translator.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bestgo.adsplugin.ads.AdManager;
import com.bestgo.adsplugin.ads.activity.AdActivityCallback;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.billing.BillingHelper;
import com.solvonex.translator.billing.BillingResult;
import com.solvonex.translator.billing.IabBroadcastReceiver;
import com.solvonex.translator.billing.Inventory;
import com.solvonex.translator.helper.AdHelper;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.FlipAnimation;
import com.solvonex.translator.helper.DensityUtil;
import com.solvonex.translator.helper.ScreenUtils2;
import com.solvonex.translator.helper.WordImporter;
import com.solvonex.translator.view.RoundProgress;

import java.util.ArrayList;

public class WelcomeActivity extends AppCompatActivity implements AdActivityCallback, IabBroadcastReceiver.BroadcastListener, RoundProgress.AnimEndListener {
    private FlipAnimation rotateAnimation;
    private ImageView logoView;
    private TextView appNameView;
    private TextView detailView;
    private FrameLayout bgLayout;
    private RoundProgress roundProgress;

    private FrameLayout adLayout;
    /**
     * Starts false and is only read in onResume, where the early return has nothing after it to
     * skip.
     */
    private boolean resumed = false;

    private BillingHelper iabHelper;
    private IabBroadcastReceiver broadcastReceiver;
    /**
     * Holds the product ids passed to every inventory query; setupBilling adds the single VIP id
     * before setup starts.
     */
    private ArrayList<String> skuList = new ArrayList<>();
    /**
     * Set only after registerReceiver succeeds inside the setup callback, so onDestroy unregisters
     * just a receiver that was really registered; if setup fails or has not finished, nothing is
     * unregistered.
     */
    private boolean receiverRegistered = false;
    /**
     * Shared by the first query after setup and by every re-query from onReceived. A failed query
     * returns and leaves the stored VIP flag as it was, while a successful one sets it true or
     * false from whether the VIP purchase is present.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (iabHelper == null) {
                Log.e("WelcomeActivity", "mHelper为空");
                return;
            }

            if (result.isFailure()) {
                Log.e("WelcomeActivity", "Failed to query inventory: " + result);
                return;
            }

            if (inventory.getPurchase("translate_vip") != null) {
                Log.e("WelcomeActivity", "We have goods.");
                AppPrefs.setPayVip(true);
                Log.e("WelcomeActivity", "We have goods.");
            } else {
                AppPrefs.setPayVip(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        LinearLayout fl_welcome = (LinearLayout) findViewById(R.id.fl_welcome);
        // The launcher usually passes the tapped icon's rectangle as source bounds. A rectangle
        // narrower than half the screen counts as an icon tap: on a 1080 px wide screen a 200 px
        // bounds width passes because 200 < 540. A launch with no bounds at all is logged the same
        // way, while wide bounds log nothing here.
        Rect sourceBounds = getIntent().getSourceBounds();

        if (sourceBounds != null) {
            int width = sourceBounds.width();
            Resources resources = this.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            if (width < screenWidth / 2) {
                FirebaseTracker.getInstance(WelcomeActivity.this).logEvent("进入应用", "来源_桌面图标", "桌面");
                AdManager.getInstance(this).logIconClick("主图标");
            }
        } else {
            AdManager.getInstance(this).logIconClick("主图标");
            FirebaseTracker.getInstance(WelcomeActivity.this).logEvent("进入应用", "来源_桌面图标", "桌面");
        }
        AdManager.getInstance(this).logPageView("启动页");

        // The default "1" makes the full-screen ad load when the remote config has no value for
        // this key.
        String loadFullAd = AdManager.getInstance(this).getConfig("load_full_ad", "1");
        if ("1".equals(loadFullAd)) {
            AdHelper.loadFullAd(getApplication());
        }
        AdHelper.showBanner(getApplication());
        AdHelper.showNativeAd(getApplication());
        initViews();
        // Registered before any animation runs, so the countdown started much later reports its
        // end to onProgressEnd.
        roundProgress.setEndAnimListener(this);

        // Starts the animation chain; everything after this line runs while the fade plays, so
        // billing setup overlaps the splash.
        fadeInBackground();
        // The importer marks its success, so the word list goes into the table once.
        if (!AppPrefs.isWordWriteSuccess()) {
            WordImporter.importWordsFromAssets(this, "word.txt");
        }
        // Setup and the inventory query are asynchronous, so the VIP flag read when the fade ends
        // reflects whatever has been stored by then, possibly only a value from an earlier launch.
        setupBilling();
    }

    private void initViews() {
        roundProgress = (RoundProgress) findViewById(R.id.rp_close);
        bgLayout = (FrameLayout) findViewById(R.id.fl_bg);
        logoView = (ImageView) findViewById(R.id.iv_logo);
        appNameView = (TextView) findViewById(R.id.tv_app_name);
        detailView = (TextView) findViewById(R.id.tv_detail);
        adLayout = (FrameLayout) findViewById(R.id.fl_splash_native_ad);
    }

    private void fadeInBackground() {
        // The 1500 ms fade is the first stage; its end callback decides between the fast path for
        // VIP users and the logo flip.
        ObjectAnimator bgAnimator = ObjectAnimator.ofFloat(bgLayout, "alpha", 0f, 1f).setDuration(1500);
        bgAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                bgLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (bgLayout != null)
                    bgLayout.setVisibility(View.VISIBLE);
                if (AppPrefs.isPayVip()) {
                    gotoMainScreen();
                } else {
                    startLogoRotation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        bgAnimator.start();
    }

    private void setupBilling() {
        // 获取谷歌Key
        String base64EncodedPublicKey = getResources().getString(R.string.google_iap_id);
        // 初始化
        iabHelper = new BillingHelper(this, base64EncodedPublicKey
        );
        iabHelper.enableDebugLogging(true);
        skuList.add("translate_vip");
        iabHelper.startSetup(new BillingHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    Log.e("WelcomeActivity", "result为空");
                    return;
                }
                if (iabHelper == null) {
                    Log.e("WelcomeActivity", "iabhelper为空");
                    return;
                }
                // Listen for purchase updates while this activity is alive.
                broadcastReceiver = new IabBroadcastReceiver(WelcomeActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(broadcastReceiver, broadcastFilter);
                receiverRegistered = true;
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.e("WelcomeActivity", "Setup successful. Querying inventory.");
                try {
                    iabHelper.queryInventoryAsync(true, skuList, null, inventoryListener);
                } catch (BillingHelper.BillingException e) {
                    Log.e("WelcomeActivity", "Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    /**
     * The pivot is the logo's centre. If the view has not been laid out yet and reports zero size,
     * 45 dp is used for both pivot coordinates instead. With a repeat count of 1 the 1500 ms flip
     * plays twice, so about 3000 ms pass before showAppName runs. A missing logo view skips the
     * rest of the splash.
     */
    private void startLogoRotation() {
        if (logoView == null) {
            gotoMainScreen();
            return;
        }
        float cX = logoView.getWidth() / 2.0f;
        float cY = logoView.getHeight() / 2.0f;
        if (cX == 0f || cY == 0f) {
            cX = DensityUtil.dpToPx(this, 45);
            cY = cX;
        }
        rotateAnimation = new FlipAnimation(getApplicationContext(), 0f, 360f, cX, cY, 0f, true, true);
        rotateAnimation.setDuration(1500);
        rotateAnimation.setRepeatCount(1);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showAppName();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        logoView.startAnimation(rotateAnimation);
    }

    private void showAppName() {
        // The name starts one screen height below its place and slides up to translation 0 over
        // 1000 ms; its end starts showDetail, so name and detail appear one after the other.
        ObjectAnimator appNameAnimator = ObjectAnimator.ofFloat(appNameView,
                "translationY",
                ScreenUtils2.getScreenHeight(this), 0f).setDuration(1000);
        appNameAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        appNameAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (appNameView != null)
                    appNameView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (appNameView != null)
                    appNameView.setVisibility(View.VISIBLE);
                showDetail();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        appNameAnimator.start();
    }

    private void showDetail() {
        ObjectAnimator detailAnimator = ObjectAnimator.ofFloat(detailView,
                "translationY",
                ScreenUtils2.getScreenHeight(this), 0f).setDuration(800);
        detailAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        detailAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (detailView != null)
                    detailView.setVisibility(View.VISIBLE);
            }

            // After the 800 ms detail slide, a VIP user or an already loaded ad ends the splash.
            // Only otherwise do the layouts move to the corner to make room for the splash ad and
            // countdown.
            @Override
            public void onAnimationEnd(Animator animation) {
                if (detailView != null)
                    detailView.setVisibility(View.VISIBLE);
                if (AppPrefs.isPayVip()) {
                    gotoMainScreen();
                } else {
                    boolean adIsReady = AdManager.getInstance(WelcomeActivity.this).isReady();
                    if (adIsReady) {
                        gotoMainScreen();
                    } else {
                        moveLayoutsToCorner();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        detailAnimator.start();
    }

    /**
     * All targets are measured from the current layout positions, so this must run after layout,
     * which the earlier animations guarantee in practice. For the background, 75 dp minus half the
     * screen width moves it left: at density 3 on a 1080 px screen, 225 - 540 = -315 px. The
     * vertical targets put the background, name and detail at 36, 44 and 74 dp below the top of
     * the progress view. All eight animators share one 1000 ms set.
     */
    private void moveLayoutsToCorner() {
        // 移动背景
        ObjectAnimator bgTranslateXAnimator = ObjectAnimator.ofFloat(
                bgLayout,
                "translationX",
                0f, DensityUtil.dpToPx(this, 75) - ScreenUtils2.getScreenWidth(this) / 2f);
        // 移动背景
        ObjectAnimator bgTranslateYAnimator = ObjectAnimator.ofFloat(
                bgLayout,
                "translationY",
                0f, roundProgress.getY() - bgLayout.getY() + DensityUtil.dpToPx(this, 36));
        // 移动应用名
        ObjectAnimator appNameTranslateYAnimator = ObjectAnimator.ofFloat(
                appNameView,
                "translationY",
                0f, roundProgress.getY() - appNameView.getY() + DensityUtil.dpToPx(this, 44));
        // 移动应用名
        ObjectAnimator appNameTranslateXAnimator = ObjectAnimator.ofFloat(
                appNameView,
                "translationX",
                0f, DensityUtil.dpToPx(this, 30));
        // 移动描述
        ObjectAnimator detailTranslateYAnimator = ObjectAnimator.ofFloat(
                detailView,
                "translationY",
                0f, roundProgress.getY() - detailView.getY() + DensityUtil.dpToPx(this, 74));
        // 移动描述
        ObjectAnimator detailTranslateXAnimator = ObjectAnimator.ofFloat(
                detailView,
                "translationX",
                0f, DensityUtil.dpToPx(this, 30));

        ObjectAnimator bgScaleXAnimator = ObjectAnimator.ofFloat(bgLayout, "scaleX", 1f, 0.7f);
        ObjectAnimator bgScaleYAnimator = ObjectAnimator.ofFloat(bgLayout, "scaleY", 1f, 0.7f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(
                bgTranslateXAnimator,
                appNameTranslateXAnimator,
                detailTranslateXAnimator,

                bgTranslateYAnimator,
                appNameTranslateYAnimator,
                detailTranslateYAnimator,
                bgScaleXAnimator,
                bgScaleYAnimator
        );
        animatorSet.setDuration(1000);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The ad is checked again because it may have loaded during the move; only if it
                // is still not ready do the countdown and the banner in the native ad slot appear.
                boolean adIsReady = AdManager.getInstance(WelcomeActivity.this).isReady();
                if (adIsReady) {
                    gotoMainScreen();
                } else {
                    if (roundProgress != null) {
                        startProgress();
                        adLayout.setVisibility(View.VISIBLE);
                        AdHelper.showBannerIn(WelcomeActivity.this, 4, adLayout, null, "", false);
                    } else {
                        gotoMainScreen();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    private void startProgress() {
        roundProgress.setVisibility(View.VISIBLE);
        // Runs a 5000 ms countdown; when it finishes the view calls onProgressEnd through the
        // listener set in onCreate.
        roundProgress.animateProgress(5000L);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (resumed) {
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left during the post-countdown poll opens no screen later.
        handler.removeCallbacksAndMessages(null);
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the flag check.
        if (receiverRegistered) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * The first call after install opens the permission screen instead of the main one and records
     * that it was shown, so later launches go straight to MainActivity with the "welcome" source
     * extra. Both paths finish the splash, so Back does not return to it.
     */
    private void gotoMainScreen() {
        if (!AppPrefs.isPermissionShowed()) {
            startActivity(new Intent(this, PermissionRequestActivity.class));
            finish();
            AppPrefs.markPermissionShowed();
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("source", "welcome");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Set in onProgressEnd and used by the handler to measure the 2 second wait after the
     * countdown.
     */
    private long startTime;
    /**
     * Built on the main thread with the activity, so it processes messages on the main looper.
     * Each message with what == 1 checks elapsed time and ad state, then either leaves or posts
     * itself again 100 ms later. If the ad becomes ready at about 700 ms, the next poll leaves.
     * Otherwise the poll leaves at about 2000 ms, after roughly 20 polls.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                long currentTimeMillis = System.currentTimeMillis();
                // 等待满2秒或广告已就绪则直接进入
                if (currentTimeMillis - startTime >= 2 * 1000 ||
                        AdManager.getInstance(getApplicationContext()).isReady()) {
                    gotoMainScreen();
                } else {
                    handler.sendEmptyMessageDelayed(1, 100);
                }
            }
        }
    };

    @Override
    public void onProgressEnd() {
        startTime = System.currentTimeMillis();
        boolean adIsReady = AdManager.getInstance(this).isReady();
        if (adIsReady) {
            gotoMainScreen();
        } else {
            // 未加载完，开始异步检测
            handler.sendEmptyMessageDelayed(1, 100);
        }
    }

    @Override
    public boolean shouldSkipAd() {
        return false;
    }

    @Override
    public void onReceived() {
        // 在此处调用商品查询，刷新，得到最新的数据
        try {
            iabHelper.queryInventoryAsync(true, skuList, null, inventoryListener);
        } catch (BillingHelper.BillingException e) {
            Log.e("WelcomeActivity", "Error querying inventory. Another async operation in progress.");
        }
    }
}
