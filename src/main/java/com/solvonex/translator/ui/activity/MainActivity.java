/*
 * Runs the main screen: a navigation drawer of feature rows and switches beside a container that
 * first holds the text translation fragment, with a favorites fragment pushed over it on demand.
 * onCreate, and onNewIntent for later launches, pass the launching intent to handleIntent, which
 * logs the entry source and acts on an optional "action" extra. The rows flip their switches, save
 * the choice in AppPrefs and start or stop BackService and ScreenLockService, while onResume
 * re-applies the lock screen and floating ball against the current overlay permission. EventBus
 * carries theme, drawer, restart and page-reset events, and Permissions4M returns the overlay
 * permission result through MainActivity$$PermissionsProxy.
 */
package com.solvonex.translator.ui.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bestgo.adsplugin.ads.AdItem;
import com.bestgo.adsplugin.ads.AdManager;
import com.bestgo.adsplugin.ads.c.AdListenerAdapter;
import com.crashlytics.android.Crashlytics;
import com.joker.api.Permissions4M;
import com.solvonex.translator.AppInitializer;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.api.http.MessageReporter;
import com.solvonex.translator.customtabs.CustomTabsLauncher;
import com.solvonex.translator.customtabs.TabsCallbackAdapter;
import com.solvonex.translator.helper.AdHelper;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.NotificationHelper;
import com.solvonex.translator.helper.NotifyAlarmHelper;
import com.solvonex.translator.helper.PermissionHelper;
import com.solvonex.translator.helper.ThemeListDownloader;
import com.solvonex.translator.model.AppReStartEvent;
import com.solvonex.translator.model.NavigationIsOpenEvent;
import com.solvonex.translator.model.OpenStudyWordEvent;
import com.solvonex.translator.model.PushMessageBean;
import com.solvonex.translator.model.ResetTextPageEvent;
import com.solvonex.translator.model.ThemeColorChangeEvent;
import com.solvonex.translator.service.BackService;
import com.solvonex.translator.service.ScreenLockService;
import com.solvonex.translator.ui.LockScreenManager;
import com.solvonex.translator.ui.fragment.FavoritesFragment;
import com.solvonex.translator.ui.fragment.TextTranslateFragment;
import com.solvonex.translator.view.FloatTranslateBall;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the single click listener for every drawer row wired in initViews, and is passed to
 * CustomTabsLauncher.bind as its TabsListener.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, CustomTabsLauncher.TabsListener {
    /**
     * Wall-clock time in ms of the last back press that showed the press-again toast; starting at
     * 0 means the first press of the double-press exit can never finish the activity.
     */
    private long lastBackPressTime = 0l;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The click handlers, openAppStore and isPackageInstalled use this field as their Context,
        // so it must be set before initViews wires any listener.
        context = this;

        // Needed here, ahead of initViews, because addFragment below uses it; initViews fetches
        // both managers again.
        fragmentManager = getSupportFragmentManager();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_main);
        // Valid indexes are 0 to 3, matching the four entries of deepColors and shallowColors.
        themeIndex = AppPrefs.getThemeColorIndex();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        layoutNavigation = (LinearLayout) findViewById(R.id.ll_navigation);
        // Guards against registering the same subscriber twice, which EventBus rejects with an
        // exception.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        // Real-time translation is switched off on each create; initViews never sets the realtime
        // switch from this preference.
        AppPrefs.setRealTimeTranslate(false);
        // 0 when the extra is missing; 1 makes the text fragment start in study-word mode and
        // cancels both study notifications, while 2 only logs an analytics event here.
        enterType = getIntent().getIntExtra("enterType",0);
        // A null bundle means a fresh start; on recreation the fragment manager restores the
        // fragment under TEXT_FRAGMENT_TAG itself, so adding another here would put two copies in
        // the container.
        if (savedInstanceState == null) {
            TextTranslateFragment textTranslateFragment = new TextTranslateFragment();
            if(enterType==1){
                Bundle bundle = new Bundle();
                bundle.putInt("enterType",1);
                textTranslateFragment.setArguments(bundle);
                // Once the user has come in this way, the pending study reminder and daily word
                // notifications are removed.
                NotificationHelper.cancelStudyReminder(this);
                NotificationHelper.cancelDailyWord(this);
                FirebaseTracker.getInstance(this).logEvent("通知广播","单词学习通知点击");
                Log.e("enterType", "enterType = MainAcivity" + "    " + enterType);
            }else if(enterType==2){
                FirebaseTracker.getInstance(this).logEvent("通知广播","每日单词通知点击");
            }
            addFragment(textTranslateFragment);
            FirebaseTracker.getInstance(this).logEvent("MainAcivity","Text","First Open");
            CustomTabsLauncher customTabsLauncher = new CustomTabsLauncher();
            // This launcher is bound but not kept in a field; openCustomTab binds a new one of its
            // own each time.
            customTabsLauncher.bind(this);
        }else{
            // A restored fragment cannot be given new arguments, so study-word mode is delivered
            // to it as an event instead.
            if(enterType==1){
                OpenStudyWordEvent event = new OpenStudyWordEvent();
                event.setEnterType(1);
                EventBus.getDefault().post(event);
            }

        }
        initAds();
        // Both ids, 101 and 100, are scheduled for the same next time; the study notification row
        // schedules the same pair when switched on.
        if(AppPrefs.isStudyReminderOpen()){
            NotifyAlarmHelper.scheduleNotify(this,101,NotifyAlarmHelper.getNextNotifyTime());
            NotifyAlarmHelper.scheduleNotify(this,100,NotifyAlarmHelper.getNextNotifyTime());
        }
        AppInitializer.getInstance(this).start();
        // initViews sends the "start_service" action to BackService and the call at the end of
        // onCreate then sends "show_notification", so the service receives them in that order.
        initViews();
        handleIntent(getIntent());
        AdManager.getInstance(getApplication()).attachActivity(this);
        sendBackServiceAction(1);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every resume, so coming back from the overlay settings screen re-applies both
        // features with the current permission state; the same check is made once per feature.
        applyScreenLock(LockScreenManager.canShowOverlay(this));
        applyQuickTranslate(LockScreenManager.canShowOverlay(this));
    }

    /**
     * Shared by onCreate and onNewIntent. The source extra is logged first whatever the action;
     * then a non-empty "action" extra picks one behavior, and a non-empty channel_name reports the
     * message id, -1 when absent, as handled.
     */
    private void handleIntent(Intent intent) {
        FirebaseTracker.getInstance(this).logEvent("进入应用次数", "总次数");

        final String action = intent.getStringExtra("action");
        final String channelName = intent.getStringExtra("channel_name");
        final int messageId = intent.getIntExtra("message_id", -1);
        final String webUrl = intent.getStringExtra("web_url");
        final String source = intent.getStringExtra("source");

        handleSource(source);
        if (intent.getBooleanExtra("openDrawer", false)) {
            drawerLayout.openDrawer(layoutNavigation);
        }
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "notification": //通知栏点击
                    FirebaseTracker.getInstance(this).logEvent("点击通知栏进入Text翻译页面", "进入页面");
                    break;
                case "local_notification":
                    // An empty channel_name selects one analytics label and a non-empty one the
                    // other; the same choice repeats in the three cases below.
                    if (TextUtils.isEmpty(channelName)) {
                        FirebaseTracker.getInstance(this).logEvent("云消息radom_word通知栏", "点击进入应用");
                    } else {
                        FirebaseTracker.getInstance(this).logEvent("接口消息radom_word通知栏","点击进入应用");
                    }
                    String messageStr = intent.getStringExtra("message");
                    PushMessageBean pushMessageBean = new PushMessageBean();
                    pushMessageBean.setWords_ori(messageStr);
                    pushMessageBean.setType("need_translate");
                    // Posted sticky so a subscriber that registers after this point, such as a
                    // fragment still being created, still receives the word to translate;
                    // onDestroy clears all sticky events.
                    EventBus.getDefault().postSticky(pushMessageBean);
                    break;
                case "notification_image": //通知栏大图
                    if (TextUtils.isEmpty(channelName)) {
                        FirebaseTracker.getInstance(this).logEvent("云消息大图通知栏", "点击进入页面");
                    } else {
                        FirebaseTracker.getInstance(this).logEvent("接口消大图通知栏", "点击进入应用");
                    }
                    // web_url may be missing; openCustomTab then binds a launcher but opens
                    // nothing.
                    openCustomTab(webUrl);
                    break;
                 case "news_window_notifaction": //新闻通知栏
                     if (TextUtils.isEmpty(channelName)) {
                         FirebaseTracker.getInstance(this).logEvent("云消息新闻通知栏", "点击进入页面");
                     } else {
                         FirebaseTracker.getInstance(this).logEvent("接口消新闻通知栏", "点击进入应用");
                     }
                     openCustomTab(webUrl);
                     break;
                case "screen_lock_msg": //点击锁屏消息
                    if (TextUtils.isEmpty(channelName)) {
                        FirebaseTracker.getInstance(this).logEvent("云消息锁屏信息", "点击进入页面");
                    } else {
                        FirebaseTracker.getInstance(this).logEvent("接口消息锁屏信息", "点击进入应用");
                    }
                    openCustomTab(webUrl);
                    break;
                case "request_float_window_permission":
                    requestFloatWindowPermission();
                    break;
                case "enter_study_word":
                    // Opens the study screen with enterType 0, unlike the drawer row, which passes
                    // 1 through openWordStudy.
                    Intent studyIntent = new Intent(this, WordStudyActivity.class);
                    studyIntent.putExtra("enterType",0);
                    startActivity(studyIntent);
                    break;
                default:
                    break;
            }
            // Reached for any non-empty action, including unknown ones that fell to default, as
            // long as channel_name is set.
            if (!TextUtils.isEmpty(intent.getStringExtra("channel_name"))) {
                MessageReporter.reportMessage(messageId, channelName, true);
            }
        }
    }



    /**
     * Each known source gives one label to AdManager.logSource and a three-part Firebase event;
     * "welcome" logs only the Firebase event, and an unknown source logs neither but still reaches
     * logPage.
     */
    private void handleSource(final String source) {
        // A null or empty source returns before logPage, so the page visit is logged only for
        // launches that carry a source.
        if (TextUtils.isEmpty(source)) return;
        Log.e("source", " source : " + source);
        switch (source) {
            case "notification_resident":
                AdManager.getInstance(this).logSource("常驻通知");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_通知", "常驻通知");
                break;
            case "notification_msg_small_image":
                AdManager.getInstance(this).logSource("小图通知");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_通知", "小图通知");
                break;
            case "notification_msg_big_image":
                AdManager.getInstance(this).logSource("大图通知");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_通知", "大图通知");
                break;
            case "notification_study_remind":
                AdManager.getInstance(this).logSource("学习提醒通知");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_通知", "学习提醒通知");
                break;
            case "notification_day_word":
                AdManager.getInstance(this).logSource("每日单词通知");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_通知", "每日单词通知");
                break;
            case "notification_msg_random_word":
                AdManager.getInstance(this).logSource("本地随机单词通知");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_通知", "本地随机单词通知");
                break;
            case "cloud_msg_random":
                AdManager.getInstance(this).logSource("云消息随机单词通知");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_通知", "云消息随机单词通知");
                break;
            case "notification_random_word":
                AdManager.getInstance(this).logSource("随机单词通知");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_通知", "随机单词通知");
                break;
            case "screen_random_click":
                AdManager.getInstance(this).logSource("锁屏单词");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_锁屏", "锁屏单词");
                break;
            case "screen_more_click":
                AdManager.getInstance(this).logSource("锁屏更多单词按钮");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_锁屏", "锁屏更多单词按钮");
                break;
            case "screen_favorite_click":
                AdManager.getInstance(this).logSource("锁屏收藏按钮");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_锁屏", "锁屏收藏按钮");
                break;
            // This source and the next one log identical labels in both trackers; the two sentence
            // sources and the two word sources below likewise share one AdManager label each.
            case "screen_random_voice_click":
                AdManager.getInstance(this).logSource("锁屏播放按钮");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_锁屏", "锁屏播放按钮");
                break;
            case "screen_play_voice_click":
                AdManager.getInstance(this).logSource("锁屏播放按钮");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_锁屏", "锁屏播放按钮");
                break;
            case "screen_close_click":
                AdManager.getInstance(this).logSource("锁屏关闭的按钮");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_锁屏", "锁屏关闭的按钮");
                break;
            case "screen_left_slip":
                AdManager.getInstance(this).logSource("锁屏左滑");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_锁屏", "锁屏左滑");
                break;
            case "screen_right_slip":
                AdManager.getInstance(this).logSource("锁屏右滑");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_锁屏", "锁屏右滑");
                break;
            case "float_window":
                AdManager.getInstance(this).logSource("快速翻译界面");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_浮窗翻译", "浮窗翻译打开应用按钮");
                break;
            case "news_out_window":
                AdManager.getInstance(this).logSource("新闻弹窗");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_弹窗", "新闻弹窗");
                break;
            case "screen_msg_open_app":
                AdManager.getInstance(this).logSource("锁屏消息");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_锁屏", "锁屏消息打开应用");
                break;
            // Shares its AdManager label with the source above; only the Firebase event differs.
            case "screen_msg_open_app_url":
                AdManager.getInstance(this).logSource("锁屏消息");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_锁屏", "锁屏消息打开浏览器");
                break;
            case "out_window_sentence_translate":
                AdManager.getInstance(this).logSource("句子云弹窗");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_弹窗", "句子弹窗翻译按钮");
                break;
            case "out_window_sentence_favorite":
                AdManager.getInstance(this).logSource("句子云弹窗");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_弹窗", "句子弹窗翻译收藏按钮");
                break;
            case "out_window_word_translate":
                AdManager.getInstance(this).logSource("单词云弹窗");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_弹窗", "单词弹窗翻译按钮");
                break;
            case "out_window_word_favorite":
                AdManager.getInstance(this).logSource("单词云弹窗");
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_弹窗", "单词弹窗收藏按钮");
                break;
            case "welcome":
                FirebaseTracker.getInstance(this).logEvent("进入应用", "来源_启动页", "启动页");
                break;
        }
        AdManager.getInstance(this).logPage("主界面");
    }

    /**
     * Looks up each drawer row and switch, attaches listeners and sets switch states from
     * AppPrefs; the quick switch is left for applyQuickTranslate in onResume to set.
     */
    private void initViews() {
        fragmentManager = getSupportFragmentManager();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        LinearLayout payVip = (LinearLayout)findViewById(R.id.ll_vip);
        payVip.setOnClickListener(this);
        // Paid users never see the purchase row, though its listener is still attached.
        if(AppPrefs.isPayVip()){
            payVip.setVisibility(View.GONE);
        }

        LinearLayout learnLanguage = (LinearLayout)findViewById(R.id.ll_language_study);
        learnLanguage.setOnClickListener(this);
        layoutCopy = (LinearLayout) findViewById(R.id.ll_copy);
        layoutFeedBack = (LinearLayout) findViewById(R.id.ll_feed_back);
        layoutLockScreen = (LinearLayout) findViewById(R.id.ll_lock_screen);
        layoutQuick = (LinearLayout) findViewById(R.id.ll_quick);
        layoutRealtime = (LinearLayout) findViewById(R.id.ll_realtime);
        layoutRandomWord = (LinearLayout) findViewById(R.id.ll_random_word);
        layoutShare = (LinearLayout) findViewById(R.id.ll_share);
        layoutLikeUs = (LinearLayout) findViewById(R.id.ll_like_us);
        switchRealtime = (SwitchCompat) findViewById(R.id.switch_lock_realtime);
        switchCopy = (SwitchCompat) findViewById(R.id.switch_lock_copy);
        switchQuick = (SwitchCompat) findViewById(R.id.switch_lock_quick);
        switchLockScreen = (SwitchCompat) findViewById(R.id.switch_lock_screen);
        switchRandomWord = (SwitchCompat) findViewById(R.id.switch_lock_study_random);
        layoutStudyNotify = (LinearLayout)findViewById(R.id.ll_study_notify);
        switchStudyNotify = (SwitchCompat)findViewById(R.id.switch_lock_study_notify);
        layoutFavorite = (LinearLayout) findViewById(R.id.ll_favorite);

        layoutCopy.setOnClickListener(this);
        layoutFeedBack.setOnClickListener(this);
        layoutLockScreen.setOnClickListener(this);
        layoutQuick.setOnClickListener(this);
        layoutRealtime.setOnClickListener(this);
        layoutRandomWord.setOnClickListener(this);
        layoutShare.setOnClickListener(this);
        layoutLikeUs.setOnClickListener(this);
        layoutStudyNotify.setOnClickListener(this);
        layoutFavorite.setOnClickListener(this);
        // The random word switch mirrors the QuickToTranslateOption preference, a different key
        // from the QuickToTranslate preference behind the quick switch.
        if (AppPrefs.isQuickToTranslateOption()) {
            switchRandomWord.setChecked(true);
        } else {
            switchRandomWord.setChecked(false);
        }

        if(AppPrefs.isStudyReminderOpen()){
            switchStudyNotify.setChecked(true);
        }else{
            switchStudyNotify.setChecked(false);
        }

        if (AppPrefs.isCopyToTranslate()) {
            switchCopy.setChecked(true);
        } else {
            switchCopy.setChecked(false);
        }


        // The copy row in onClick also saves this value, so a row tap writes the same preference
        // twice, once here through setChecked and once there.
        switchCopy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setCopyToTranslate(isChecked);
            }
        });

        // Attached before onResume runs, so the setChecked calls in applyQuickTranslate also fire
        // this listener whenever they change the state; unchecking there for lack of overlay
        // permission sends "cancel_notification" and clears the preference.
        switchQuick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    sendBackServiceAction(1);

                } else {
                    sendBackServiceAction(2);
                }
                AppPrefs.setQuickToTranslate(isChecked);
            }
        });
        // Runs before onCreate's own "show_notification" request.
        sendBackServiceAction(0);

    }



    /**
     * The lock switch has no listener, so setChecked here only changes its display. In the else
     * branch stopScreenLock writes false to the lock preference, so a missing permission at resume
     * leaves the feature off until the user turns it on again; an analytics event is logged on
     * every call, that is, on every resume.
     */
    private void applyScreenLock(boolean canShowOverlay){
        if (AppPrefs.isLock() && canShowOverlay) {
            startScreenLock();
            switchLockScreen.setChecked(true);
            FirebaseTracker.getInstance(this).logEvent("mainActivity","打开锁屏");
        } else {
            stopScreenLock();
            switchLockScreen.setChecked(false);
            FirebaseTracker.getInstance(this).logEvent("mainActivity","关闭锁屏");
        }
    }

    /**
     * Only the preference and the permission together start the floating ball; with the preference
     * on but no permission, unchecking the switch goes through its listener and turns the
     * preference off.
     */
    private void applyQuickTranslate(boolean canShowFloatWindow){
        if (AppPrefs.isQuickToTranslate()){
            if (!canShowFloatWindow){
                switchQuick.setChecked(false);
            }else {
                switchQuick.setChecked(true);
                startFloatWindow();
            }
        }else{
            switchQuick.setChecked(false);
        }

    }

    /**
     * show is called only when the ball is not already showing, so repeated resumes neither show
     * it twice nor log the success event again while it stays up.
     */
    private void startFloatWindow(){
        floatWindowHelper = FloatTranslateBall.getInstance(getApplicationContext());
        if(!floatWindowHelper.isShowing()){
            floatWindowHelper.show();
            FirebaseTracker.getInstance(MainActivity.this).logEvent("进入应用打开小悬浮窗","小悬浮窗成功打开");
        }
    }

    /**
     * Maps 0 to "start_service", 1 to "show_notification" and 2 to "cancel_notification"; any
     * other value starts BackService with no action set.
     */
    private void sendBackServiceAction(int action){
        Intent backServiceIntent = new Intent(this,BackService.class);
        if(action==1){
            backServiceIntent.setAction("show_notification");
        }else if(action==2){
            backServiceIntent.setAction("cancel_notification");
        }else if(action==0){
            backServiceIntent.setAction("start_service");
        }
        startService(backServiceIntent);
    }

    /**
     * Stops the lock screen service and clears the lock preference.
     */
    private void stopScreenLock() {
        Intent mIntent = new Intent(this, ScreenLockService.class);
        stopService(mIntent);
        AppPrefs.setLock(false);
    }

    /**
     * Starts the service before checking permission, so it runs even while the permission request
     * is still open. Where PermissionHelper reports overlay permission support it checks and asks
     * itself; otherwise LockScreenManager checks and requestOverlayPermission asks. The lock
     * preference is set true only at the end, after the theme list download is started.
     */
    private void startScreenLock() {
        Intent intent = new Intent(this, ScreenLockService.class);
        startService(intent);
        if (PermissionHelper.isOverlayPermissionSupported()) {
            if (!PermissionHelper.hasOverlayPermission(this)){
                PermissionHelper.requestOverlayPermission(this);
            }
        }else{
            if(!LockScreenManager.canShowOverlay(this)){
                requestOverlayPermission();
            }
        }
        ThemeListDownloader.downloadThemeList(this);
        AppPrefs.setLock(true);
    }
    /**
     * Acts only on Android N and later and does nothing below that. If the overlay settings screen
     * cannot be opened, an error toast is shown instead of a crash; onResume re-checks the
     * permission after the user returns.
     */
    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.request_permission_error_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Indexes the two parallel color arrays with the event's index, so an index outside 0 to 3
     * throws; the status bar takes the deep color and the container the shallow one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onThemeColorChange(ThemeColorChangeEvent event){
        themeIndex = event.getIndex();
        setStatusBarColor(deepColors[themeIndex]);
        fragmentContainer.setBackgroundColor(getResources().getColor(shallowColors[themeIndex]));

    }
    /**
     * Toggles the drawer, so drawer rows that post this event while the drawer is open close it
     * before they navigate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNavigationOpen(NavigationIsOpenEvent event){
        if(drawerLayout.isDrawerOpen(layoutNavigation)){
            drawerLayout.closeDrawer(layoutNavigation);
        }else{
            drawerLayout.openDrawer(layoutNavigation);
        }

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppReStart(AppReStartEvent event) {
        finish();
    }
    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();

    }

    /**
     * The page extra only picks an analytics label: 0, the default, and 1 each log one event,
     * other values log nothing. enterType is overwritten by every new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent!=null){
            int page = intent.getIntExtra("page",0);
            enterType = intent.getIntExtra("enterType",0);
            if(page == 0){
                FirebaseTracker.getInstance(this).logEvent("点击通知栏进入Text翻译页面","进入页面");
            }else if(page==1) {
                FirebaseTracker.getInstance(this).logEvent("点击通知栏进入拍照翻译页面", "进入页面");
            }
            Log.e("enterType", "enterType = " + enterType);
        }
        // The tag search finds the fragment added in onCreate or restored after recreation.
        TextTranslateFragment fragment = findTextFragment();
        if(fragment==null){
            fragment = new TextTranslateFragment();
            if(enterType==1){
                NotificationHelper.cancelStudyReminder(this);
                NotificationHelper.cancelDailyWord(this);
                Bundle bundle = new Bundle();
                bundle.putInt("enterType",1);
                fragment.setArguments(bundle);
            }else if(enterType==2){
                NotificationHelper.cancelStudyReminder(this);
                NotificationHelper.cancelDailyWord(this);
            }
        }else{
            // With the fragment already present, study-word mode again arrives as an
            // OpenStudyWordEvent, the same path onCreate uses after recreation; enterType 2 only
            // cancels the two notifications.
            if(enterType==1){
                NotificationHelper.cancelStudyReminder(this);
                NotificationHelper.cancelDailyWord(this);
                OpenStudyWordEvent event = new OpenStudyWordEvent();
                event.setEnterType(1);
                EventBus.getDefault().post(event);
            }else if(enterType==2){
                NotificationHelper.cancelStudyReminder(this);
                NotificationHelper.cancelDailyWord(this);
            }
        }

        // handleIntent reads the extras of this new intent, not those of getIntent.
        handleIntent(intent);
    }
    /**
     * Binds a new launcher on each call, before the URL check, so a null or empty url binds one
     * and opens nothing; otherwise the tab is built on the launcher's session and launched with a
     * TabsCallbackAdapter.
     */
    private void openCustomTab(String url) {
        CustomTabsLauncher launcher = new CustomTabsLauncher();
        launcher.bind(this);
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(launcher.getSession());
            CustomTabsIntent customTabsIntent;
            customTabsIntent = builder.build();

            CustomTabsLauncher.launch(this, customTabsIntent, uri, new TabsCallbackAdapter());
        }
    }

    /**
     * On each finger-down, hides the soft keyboard when the touch lands outside the focused
     * EditText. Any exception thrown during normal dispatch is logged to Crashlytics and the event
     * is reported as unconsumed instead of crashing the activity.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v = getCurrentFocus();
            if (shouldHideKeyboard(v, event)) {
                hideKeyboard(this, v);
            }
        }
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    // true when the touch falls outside the focused EditText
    public boolean shouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = new int[]{0, 0};
            v.getLocationInWindow(l);
            // Example: an EditText at window position (100, 200), 300 wide and 50 high, spans x
            // 100 to 400 and y 200 to 250; a touch at (150, 300) lies below it, so true is
            // returned. The comparisons are strict, so a touch exactly on an edge also counts as
            // outside.
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        // Any other focused view, or none, keeps the keyboard.
        return false;
    }
    /**
     * v must be non-null; dispatchTouchEvent calls this only after shouldHideKeyboard returned
     * true, which needs a non-null EditText. Returns false when the input method service is
     * unavailable.
     */
    public Boolean hideKeyboard(Context context, View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            return inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        return false;
    }

    private void initAds() {
        // Each override only calls the adapter's own method, so this listener adds no behavior of
        // its own.
        AdManager.getInstance(this).setAdListener(new AdListenerAdapter() {
            @Override
            public void onAdLoaded(AdItem adItem, int adType) {
                super.onAdLoaded(adItem, adType);
            }

            @Override
            public void onAdFailed(AdItem adItem, int adType, String message) {
                super.onAdFailed(adItem, adType, message);
            }

            @Override
            public void onAdClosed(AdItem adItem, int adType) {
                super.onAdClosed(adItem, adType);
            }

            @Override
            public void onAdShown(AdItem adItem, int adType) {
                super.onAdShown(adItem, adType);
            }

            @Override
            public void onAdClicked(AdItem adItem, int adType) {
                super.onAdClicked(adItem, adType);
            }
        });
        // A non-empty special config from AppPrefs decides by its first comma-separated field;
        // otherwise the remote "enter_full_screen" value, "1" by default, decides. For example
        // "1,0" logs the entry, "0,1" does not, and with no special config and the default remote
        // value the entry is logged. Ad readiness only changes the analytics label.
        String adResult = AdManager.getInstance(this).getConfig("enter_full_screen","1");
        String result = AppPrefs.getSpecialConfig();

        if(!"".equals(result)){
            if("1".equals(result.split(",")[0])){
                if (AdManager.getInstance(this).isReady()) {
                    FirebaseTracker.getInstance(this).logEvent("全屏广告", "进入全屏","广告准备好");
                } else {
                    FirebaseTracker.getInstance(this).logEvent("全屏广告", "进入全屏","广告没准备好");
                }
                AdHelper.logAdEvent(this, "进入全屏");
            }
        }else{
            if(adResult.equals("1")){
                if (AdManager.getInstance(this).isReady()) {
                    FirebaseTracker.getInstance(this).logEvent("全屏广告", "进入全屏","广告准备好");
                } else {
                    FirebaseTracker.getInstance(this).logEvent("全屏广告", "进入全屏","广告没准备好");
                }
                AdHelper.logAdEvent(this, "进入全屏");
            }
        }

    }


    /**
     * A non-empty back stack, filled here only by openFavorites, is popped by the default
     * handling, which brings the text fragment back.
     */
    @Override
    public void onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() >= 1) {
            super.onBackPressed();
        } else {
            // get(0) is the fragment added first, normally the text fragment; if it is some other
            // type the back press does nothing.
            Fragment currentFragment = fragmentManager.getFragments().get(0);
            if(currentFragment instanceof TextTranslateFragment){
                TextTranslateFragment textFragment = (TextTranslateFragment)currentFragment;
                // When the reset-page preference is set, back posts a reset event to the text page
                // instead of starting the exit flow.
                if(AppPrefs.isResetPage()){
                    ResetTextPageEvent event = new ResetTextPageEvent();
                    event.setReset(true);
                    EventBus.getDefault().post(event);
                }else{
                    handleBackExit();
                }
            }

        }

    }

    private void handleBackExit() {
        String adResult = AdManager.getInstance(this).getConfig("exit_full_screen","0");
        String result = AppPrefs.getSpecialConfig();

        if(!"".equals(result) && result.split(",").length > 1){
            // A special config with a second comma-separated field decides here; a shorter one is
            // passed over as an empty one is. For example, "1,1" shows the exit dialog, while "1,0"
            // makes this back press do nothing.
            if("1".equals(result.split(",")[1])){
                if (AdManager.getInstance(this).isReady()) {
                    FirebaseTracker.getInstance(this).logEvent("全屏广告", "退出全屏","广告准备好");
                } else {
                    FirebaseTracker.getInstance(this).logEvent("全屏广告", "退出全屏","广告没准备好");
                }
                AdHelper.logAdEvent(this, "进入全屏");
                showExitDialog();
            }
        }else{
            // With no usable special config, the remote "exit_full_screen" value decides, "0" by
            // default. "0" needs two presses within 4000 ms: a press at 10000 ms stores the time
            // and shows the toast, one at 13500 ms finishes, while one at 14500 ms would show the
            // toast again and restart the window. "1" shows the exit dialog, and any other value
            // ignores the press.
            if("0".equals(adResult)){
                if (System.currentTimeMillis() - lastBackPressTime < 4000) {
                    finish();
                } else {
                    lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, R.string.exit_click_back_again, Toast.LENGTH_SHORT).show();
                }
            }else if("1".equals(adResult)){
                if (AdManager.getInstance(this).isReady()) {
                    FirebaseTracker.getInstance(this).logEvent("全屏广告", "退出全屏","广告准备好");
                } else {
                    FirebaseTracker.getInstance(this).logEvent("全屏广告", "退出全屏","广告没准备好");
                }
                AdHelper.logAdEvent(this, "进入全屏");
                showExitDialog();
            }
        }



    }

    /**
     * Confirm finishes the activity; the neutral button only dismisses the dialog.
     */
    private void showExitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.exit_app);
        builder.setMessage(R.string.exit_app_tip);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tagging with TEXT_FRAGMENT_TAG is what lets findTextFragment locate this fragment later,
     * including after recreation.
     */
    private void addFragment(Fragment fragment) {
        fragmentManager.beginTransaction().add(R.id.fragment_main, fragment, TEXT_FRAGMENT_TAG).commit();
    }

    /**
     * Returns null when no fragment carries the tag.
     */
    private TextTranslateFragment findTextFragment() {
        return (TextTranslateFragment) fragmentManager.findFragmentByTag(TEXT_FRAGMENT_TAG);
    }

    /**
     * Takes a color resource id, not a color value. Below Lollipop, a colored view of status bar
     * height is inserted once as the first child of the content root; later calls recolor it.
     */
    private void setStatusBarColor(int colorId) {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(colorId));
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            if (statusBarView == null) {
                View mChildView = new View(this);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight());
                // The layout root, still child 0 at this point, is made to fit system windows so
                // it leaves room under the translucent status bar, and the colored view then takes
                // index 0 above it.
                mContentView.getChildAt(0).setFitsSystemWindows(true);
                mContentView.addView(mChildView, 0, layoutParams);
                statusBarView = mChildView;
            }
            statusBarView.setBackgroundColor(getResources().getColor(colorId));
        }
    }
    /**
     * Returns the platform's status_bar_height dimension in pixels, or -1 when that resource
     * cannot be found.
     */
    public int getStatusBarHeight() {
        int result = -1;

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }



    /**
     * Toggle rows flip their switch by hand and then save its new state; switch listeners, where
     * present, run inside setChecked before that save.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_language_study:
                AdManager.getInstance(this).logClick("侧边栏界面","学习语言选择");
                FirebaseTracker.getInstance(context).logEvent("Activity页面","学习语言选择点击");
                // The drawer is open when one of its rows is tapped, so this toggle event closes
                // it before the new screen opens.
                EventBus.getDefault().post(new NavigationIsOpenEvent());
                openWordStudy();
                break;
            case R.id.ll_vip:
                AdManager.getInstance(this).logClick("侧边栏界面","购买界面");
                EventBus.getDefault().post(new NavigationIsOpenEvent());
                Intent vipIntent = new Intent(context,PayVipWindowActivity.class);
                vipIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(vipIntent);
                FirebaseTracker.getInstance(context).logEvent("vip的Activity页面","页面打开");
                break;
            case R.id.ll_copy:
                if (switchCopy.isChecked()) {
                    switchCopy.setChecked(false);
                    FirebaseTracker.getInstance(context).logEvent("setting", "复制翻译", "取消勾选");
                } else {
                    FirebaseTracker.getInstance(context).logEvent("setting", "复制翻译", "点击勾选");
                    switchCopy.setChecked(true);
                }
                AppPrefs.setCopyToTranslate(switchCopy.isChecked());
                break;
            case R.id.ll_feed_back:
                AdManager.getInstance(this).logClick("侧边栏界面","feed_back");
                // Opens the feedback form in a browser only if some activity can handle the view
                // intent; otherwise the tap only logs events.
                Uri uri = Uri.parse("https://docs.google.com/forms/d/e/YOUR_FORM_ID/viewform");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (it.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(it);
                }
                FirebaseTracker.getInstance(context).logEvent("setting", "反馈", "点击");
                break;
            case R.id.ll_lock_screen: {
                // Turning the lock off stops it at once; turning it on goes through the overlay
                // permission request, and the switch becomes checked only when
                // onOverlayPermissionGranted runs.
                if (switchLockScreen.isChecked()) {
                    switchLockScreen.setChecked(false);
                    stopScreenLock();

                    FirebaseTracker.getInstance(context).logEvent("setting", "锁屏", "取消勾选");

                } else {
                    AppPrefs.setLock(true);
                    requestFloatWindowPermission();
                    FirebaseTracker.getInstance(context).logEvent("setting", "锁屏", "勾选");
                }
                AppPrefs.setLock(switchLockScreen.isChecked());
                break;
            }
            case R.id.ll_quick:
                // setChecked here fires the quick switch listener, which sends the BackService
                // action and saves the preference before the save below repeats it.
                if (switchQuick.isChecked()) {
                    switchQuick.setChecked(false);
                    FirebaseTracker.getInstance(context).logEvent("setting", "快速翻译", "取消勾选");
                } else {
                    FirebaseTracker.getInstance(context).logEvent("setting", "快速翻译", "点击勾选");
                    switchQuick.setChecked(true);
                }
                AppPrefs.setQuickToTranslate(switchQuick.isChecked());
                break;
            case R.id.ll_realtime:
                // The realtime switch has no listener, so this row is the only place its
                // preference is saved.
                if (switchRealtime.isChecked()) {
                    switchRealtime.setChecked(false);
                    FirebaseTracker.getInstance(context).logEvent("setting", "实时翻译", "取消勾选");
                } else {
                    FirebaseTracker.getInstance(context).logEvent("setting", "实时翻译", "点击勾选");
                    switchRealtime.setChecked(true);
                }
                AppPrefs.setRealTimeTranslate(switchRealtime.isChecked());
                break;
            case R.id.ll_share:
                AdManager.getInstance(this).logClick("侧边栏界面","share");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, "Super Translate App,Very Easy To Use!!!\n" +
                        "https://play.google.com/store/apps/details?id=" + context.getPackageName());
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_to)));
                FirebaseTracker.getInstance(context).logEvent("setting", "分享App", "点击");
                break;
            case R.id.ll_like_us:
                AdManager.getInstance(this).logClick("侧边栏界面","like_us");
                openAppStore();
                FirebaseTracker.getInstance(context).logEvent("setting", "Like us", "点击");
                break;
            case R.id.ll_study_notify:
                // Switching off clears the preference and cancels both study notifications;
                // switching on schedules alarms 101 and 100 for the same next time, as onCreate
                // does.
                if(switchStudyNotify.isChecked()){
                    switchStudyNotify.setChecked(false);
                    FirebaseTracker.getInstance(context).logEvent("Activity页面","学习提醒关闭");
                    AppPrefs.setStudyReminderOpen(false);
                    NotificationHelper.cancelDailyWord(this);
                    NotificationHelper.cancelStudyReminder(this);
                }else{
                    FirebaseTracker.getInstance(context).logEvent("Activity页面","学习提醒打开");
                    switchStudyNotify.setChecked(true);
                    AppPrefs.setStudyReminderOpen(true);
                    NotifyAlarmHelper.scheduleNotify(this,101,NotifyAlarmHelper.getNextNotifyTime());
                    NotifyAlarmHelper.scheduleNotify(this,100,NotifyAlarmHelper.getNextNotifyTime());
                }
                break;
            case R.id.ll_random_word:
                if (switchRandomWord.isChecked()) {
                    switchRandomWord.setChecked(false);
                    FirebaseTracker.getInstance(context).logEvent("setting", "每日单词", "取消勾选");
                } else {
                    FirebaseTracker.getInstance(context).logEvent("setting", "每日单词", "点击勾选");
                    switchRandomWord.setChecked(true);
                }
                // Saves to the option preference that initViews reads for this switch.
                AppPrefs.setQuickToTranslateOption(switchRandomWord.isChecked());
                break;
            case R.id.ll_favorite:
                AdManager.getInstance(this).logClick("侧边栏界面","收藏");
                EventBus.getDefault().post(new NavigationIsOpenEvent());
                openFavorites();
                break;
            default:
                break;
        }
    }

    /**
     * Gives up silently when the package name is empty or the Play Store package is not installed.
     * The market URI opens the store page with a referrer, in its own document task kept out of
     * history. Only an ActivityNotFoundException leads to the web URL fallback, and any failure
     * there shows a toast.
     */
    private void openAppStore() {
        String packageName = context.getPackageName();
        if (packageName == null || packageName.length() == 0)
            return;
        if (!isPackageInstalled("com.android.vending"))
            return;
        Uri uri = Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3Ddialog_five");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            if (goToMarket.resolveActivity(context.getPackageManager()) != null) {
                startActivity(goToMarket);
            }
        } catch (ActivityNotFoundException e) {
            try {
                Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getPlayStoreWebUrl()));
                if (storeIntent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(storeIntent);
                }
            } catch (Exception anotherException) {
                Toast.makeText(context, "Sorry, a problem occur", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Web form of the market URI, with the same referrer.
     */
    private String getPlayStoreWebUrl() {
        return "http://play.google.com/store/apps/details?id=" + context.getPackageName() + "&referrer=utm_source%3Ddialog_five";
    }

    /**
     * Tests presence by looking up application info, which throws NameNotFoundException for an
     * unknown package; GET_UNINSTALLED_PACKAGES also matches packages removed with their data
     * kept. A null or empty name returns false.
     */
    public boolean isPackageInstalled(String packageName) {
        if (packageName != null && !"".equals(packageName)) {
            try {
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }
    /**
     * Passes enterType 1, whereas the "enter_study_word" notification action passes 0.
     */
    private void openWordStudy(){
        Intent intent = new Intent(this,WordStudyActivity.class);
        intent.putExtra("enterType",1);
        startActivity(intent);

    }
    /**
     * Hides the first fragment and adds a new FavoritesFragment on the back stack, so back pops it
     * and shows the text fragment again; each call adds another instance. commitAllowingStateLoss
     * lets the commit go ahead even after state has been saved, where commit would throw.
     */
    private void openFavorites(){

        List<Fragment> fragments = fragmentManager.getFragments();
        FavoritesFragment favoritesFragment = new FavoritesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("enterType",1);
        favoritesFragment.setArguments(bundle);
        fragmentManager.beginTransaction().hide(fragments.get(0)).add(R.id.fragment_main,
                favoritesFragment,"favorites_fragment").addToBackStack(null).commitAllowingStateLoss();

    }
    LinearLayout layoutCopy, layoutFeedBack, layoutLockScreen, layoutQuick, layoutRealtime, layoutShare,layoutLikeUs;
    private LinearLayout layoutRandomWord,layoutStudyNotify,layoutFavorite;
    SwitchCompat switchRealtime, switchCopy, switchQuick, switchLockScreen;
    private SwitchCompat switchRandomWord,switchStudyNotify;
    private FragmentManager fragmentManager;
    private NotificationManager notificationManager;
    private FrameLayout fragmentContainer;
    /**
     * Current theme index, 0 to 3, into the two color arrays.
     */
    private int themeIndex;
    /**
     * Created on the first pre-Lollipop call to setStatusBarColor and reused afterwards.
     */
    private View statusBarView;
    private Context context;
    private static final String TEXT_FRAGMENT_TAG = "text_translate";
    /**
     * Request code for the overlay permission; MainActivity$$PermissionsProxy matches it as case
     * 6.
     */
    private static final int LOCK_SCREEN = 6;
    private DrawerLayout drawerLayout;
    private LinearLayout layoutNavigation;
    private FloatTranslateBall floatWindowHelper;
    /**
     * Set from each launching intent; 1 and 2 select the study notification handling in onCreate
     * and onNewIntent, 0 selects none.
     */
    private int enterType;

    /**
     * Background colors for the fragment container, indexed by themeIndex in parallel with
     * deepColors.
     */
    private int[] shallowColors = {R.color.colorAccent, R.color.bg_color_one_shallow,
            R.color.bg_color_two_shallow, R.color.bg_color_three_shallow};

    /**
     * Status bar colors, indexed the same way.
     */
    private int[] deepColors = {R.color.colorPrimaryDark, R.color.bg_color_one_deep,
            R.color.bg_color_two_deep, R.color.bg_color_three_deep};

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Clears every sticky event on the default bus, including any PushMessageBean posted by
        // handleIntent.
        EventBus.getDefault().removeAllStickyEvents();
        com.b.a.a_2.a().j();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the result to Permissions4M so it can reach the proxy's granted or denied callback
        // for its request code.
        Permissions4M.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Written by the grant and deny callbacks.
     */
    private boolean overlayPermissionGranted = false;
    /**
     * Asks for SYSTEM_ALERT_WINDOW under LOCK_SCREEN; the outcome comes back through the proxy's
     * callbacks for code 6, whose custom rationale hook calls showPermissionRationale.
     */
    private void requestFloatWindowPermission(){
        Permissions4M.get(this)
                .requestPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
                .requestCodes(LOCK_SCREEN)
                .requestPageType(0)
                .request();
    }


    /**
     * startScreenLock saves the lock preference as true; the switch is checked afterwards, and
     * since it has no listener this only updates its display.
     */
    public void onOverlayPermissionGranted() {
        overlayPermissionGranted = true;
        FirebaseTracker.getInstance(context).logEvent("setting", "锁屏", "点击勾选");
        startScreenLock();
        switchLockScreen.setChecked(true);
    }

    public void onOverlayPermissionDenied() {
        overlayPermissionGranted = false;
    }

    /**
     * The confirm button asks again for the same permission and request code through
     * requestOnRationale; the dialog has no other button.
     */
    public void showPermissionRationale() {
        new AlertDialog.Builder(this)
                .setMessage("浮窗权限申请：\n我们需要您开启浮窗权限")
                .setPositiveButton("确定", (dialog, which) -> {
                    Permissions4M.get(MainActivity.this)
                            .requestOnRationale()
                            .requestPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
                            .requestCodes(LOCK_SCREEN)
                            .request();
                })
                .show();
    }
}
