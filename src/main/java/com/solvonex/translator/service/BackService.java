/*
 * Runs in the background to turn clipboard changes, screen events, ad-library events and a
 * 40-minute polling task into word pop-up windows and notifications. onCreate registers the screen
 * monitor, the clipboard listener and the ad-state listener. onStartCommand gets the notification
 * manager and floating ball, sends the user's switches as ad-library user properties, and acts on
 * the intent action. The timed, unlock and ad-popup paths all end in startWindowActivity, which
 * sends a PushMessageBean as JSON to WindowWordActivity and records the day. AppPrefs holds the
 * switches and last-shown markers, and AdsManager config strings supply the remote controls.
 */
package com.solvonex.translator.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.RemoteViews;

import com.bestgo.adsplugin.ads.AdInfo;
import com.bestgo.adsplugin.ads.AdsManager;
import com.bestgo.adsplugin.ads.listener.AdStateListener;
import com.bestgo.adsplugin.ads.listener.ConfigListener;
import com.bestgo.adsplugin.ads.listener.PopupAdListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.analytics.ForegroundAdLifecycle;
import com.solvonex.translator.api.http.MessageReporter;
import com.solvonex.translator.api.http.ReportCallback;
import com.solvonex.translator.helper.AdHelper;
import com.solvonex.translator.helper.AppInfo;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.ExternalFileChecker;
import com.solvonex.translator.helper.MessageHandler;
import com.solvonex.translator.helper.StreamUtils;
import com.solvonex.translator.helper.TextCheckUtils;
import com.solvonex.translator.model.HttpResponseBean;
import com.solvonex.translator.model.PullMessageInfo;
import com.solvonex.translator.model.PushMessageBean;
import com.solvonex.translator.model.WordContentBean;
import com.solvonex.translator.receiver.ScreenStateMonitor;
import com.solvonex.translator.ui.activity.MainActivity;
import com.solvonex.translator.ui.activity.PayVipActivity;
import com.solvonex.translator.ui.activity.PayVipWindowActivity;
import com.solvonex.translator.ui.activity.WindowWordActivity;
import com.solvonex.translator.view.FloatTranslateBall;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BackService extends Service implements ScreenStateMonitor.ScreenListener {

    /**
     * Set in onStartCommand rather than onCreate; both notification builders check it for null
     * only before creating a channel.
     */
    private NotificationManager notificationManager;
    private Context appContext;
    private ClipboardManager clipboardManager;
    /**
     * Set in onStartCommand, but the clipboard listener registered in onCreate dereferences it.
     */
    private FloatTranslateBall floatingWindow;
    /**
     * Replaced by each random-word notification; setNotificationText writes into whichever
     * instance is current.
     */
    private RemoteViews notificationViews;
    private ScreenStateMonitor screenReceiver;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the service, which for a
     * Service is the main thread, so delayed runnables posted here (even from onScreenOn's worker
     * thread) run on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Lives only as long as this service instance, so the every-fifth-ad VIP prompt counts again
     * from zero after the service is recreated.
     */
    private int fullAdShowCount = 0;//全屏广告展示次数
    /**
     * Holds at most one polling schedule; startMessagePolling shuts the old one down before
     * creating a new one.
     */
    private ScheduledExecutorService scheduledExecutorService;
    int spareCount = 0, reserveCount = 0;

    @Override
    public void onCreate() {
        // Runs once per service instance; the screen monitor gets this service as its
        // ScreenListener, so onScreenOn and onUserPresent are called back here.
        super.onCreate();
        appContext = this;
        screenReceiver = new ScreenStateMonitor(this);
        screenReceiver.start(this);
        // The clipboard and full-ad listeners are added once per service instance too.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(clipChangeListener);
        registerFullAdListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        floatingWindow = FloatTranslateBall.getInstance(this);

        // Re-set on every start command; when config loads, each of five AppPrefs switches becomes
        // an on/off user property. The 每日一词 property follows isQuickToTranslateOption, the same
        // flag that gates the polling task.
        AdsManager.getInstance(appContext).setConfigListener(new ConfigListener() {

            @Override
            public void onConfigLoaded() {
                boolean lock = AppPrefs.isLock();
                boolean copyToTranslate = AppPrefs.isCopyToTranslate();
                boolean studyReminderOpen = AppPrefs.isStudyReminderOpen();
                boolean quickToTranslate = AppPrefs.isQuickToTranslate();
                boolean quickToTranslateOption = AppPrefs.isQuickToTranslateOption();
                if (lock) {
                    AdsManager.getInstance(appContext).setUserProperty("锁屏", "开");
                } else {
                    AdsManager.getInstance(appContext).setUserProperty("锁屏", "关");
                }

                if (copyToTranslate) {
                    AdsManager.getInstance(appContext).setUserProperty("复制翻译", "开");
                } else {
                    AdsManager.getInstance(appContext).setUserProperty("复制翻译", "关");
                }
                if (studyReminderOpen) {
                    AdsManager.getInstance(appContext).setUserProperty("学习提醒", "开");
                } else {
                    AdsManager.getInstance(appContext).setUserProperty("学习提醒", "关");
                }

                if (quickToTranslate) {
                    AdsManager.getInstance(appContext).setUserProperty("快速翻译", "开");
                } else {
                    AdsManager.getInstance(appContext).setUserProperty("快速翻译", "关");
                }

                if (quickToTranslateOption) {
                    AdsManager.getInstance(appContext).setUserProperty("每日一词", "开");
                } else {
                    AdsManager.getInstance(appContext).setUserProperty("每日一词", "关");
                }

            }
        });

        // After a START_STICKY restart the system may deliver a null intent, in which case none of
        // the three actions runs and polling is not started again.
        if (intent != null) {
            String action = intent.getAction();
            if ("start_service".equals(action)) {
                // Every "start_service" command replaces the scheduler, so polling starts again.
                startMessagePolling();
            } else if ("show_notification".equals(action)) {
                showResidentNotification();
            } else if ("cancel_notification".equals(action)) {
                cancelResidentNotification(this);
            }
        }
        Log.e("BackService", "onStartCommand");

        // VIP status is checked only when a command arrives; this code does not remove a listener
        // that an earlier command set.
        if (!AppPrefs.isPayVip()) {//无vip用户
            AdsManager.getInstance(this).setPopupAdListener(new PopupAdListener() {
                @Override
                public void onAdPopup() {
                    // loadRandomWord can return null, in which case the JSON extra is Gson's
                    // encoding of null; windowType 0 makes the ad event log as a timed window.
                    PushMessageBean pushMessageBean = loadRandomWord();
                    startWindowActivity("all_full", pushMessageBean, 0);

                    FirebaseTracker.getInstance(appContext).logEvent("广告乱弹监听", "广告弹出");
                }
            });
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Counts only shown ads whose type is 4, 7, 8, 13 or 18. For a non-VIP user the 5th, 10th,
     * 15th and later multiples open a VIP screen: PayVipWindowActivity the first time, after which
     * the stored flag switches every later prompt to PayVipActivity.
     */
    private void registerFullAdListener() {
        AdsManager.getInstance(appContext).addAdStateListener(new AdStateListener() {
            @Override
            public void onAdLoaded(AdInfo ad, int i) {
                super.onAdLoaded(ad, i);
            }

            @Override
            public void onAdShown(AdInfo ad, int i) {
                super.onAdShown(ad, i);
                if (ad.getType() == 4 || ad.getType() == 7 || ad.getType() == 8 || ad.getType() == 18 || ad.getType() == 13) {
                    fullAdShowCount++;
                    if (fullAdShowCount % 5 == 0 && !AppPrefs.isPayVip()) {//每展示5次全屏广告弹出vip页面
                        Intent intent;
                        if (!AppPrefs.isPayVipWindowShow()) {
                            intent = new Intent(appContext, PayVipWindowActivity.class);
                            AppPrefs.setPayVipWindowShow(true);

                            FirebaseTracker.getInstance(appContext).logEvent("vip的Activity页面", "页面弹出");
                        } else {
                            intent = new Intent(appContext, PayVipActivity.class);
                            FirebaseTracker.getInstance(appContext).logEvent("vip的Dialog页面", "页面弹出");
                        }
                        // A Service is not an Activity context, so starting an activity from it
                        // needs FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        Log.e("BackService", "广告监听 pay vip window show");
                    }
                    Log.e("BackService", "广告监听 fullAdShowCount = " + fullAdShowCount);
                }
            }
        });
    }

    /**
     * Runs after a 1-second delay and then every 40 minutes (1000 * 60 * 40 = 2,400,000 ms) on one
     * scheduler thread.
     */
    private void startMessagePolling() {

        if (scheduledExecutorService != null) {
            // shutdown stops future runs of the old schedule but lets a run in progress finish.
            scheduledExecutorService.shutdown();
        }
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Every step of a tick, including the pull request and the reminders, depends on
                // this switch.
                if (AppPrefs.isQuickToTranslateOption()) {//开启调取推送
                    Log.e("BackService", ".............................");
                    MessageReporter.post("https://translate-api.example/v1/messages/pull2", this, new ReportCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(String response) {

                            try {
                                if (!TextUtils.isEmpty(response)) {
                                    Log.e("网络请求", "response" + response);
                                    Gson gson = new Gson();
                                    // The TypeToken keeps the generic List<PullMessageInfo> type
                                    // that erasure would otherwise lose.
                                    HttpResponseBean<List<PullMessageInfo>> responseData = gson.fromJson(response, new TypeToken<HttpResponseBean<List<PullMessageInfo>>>() {
                                    }.getType());
                                    List<PullMessageInfo> infos = responseData.getData();
                                    // A null data list or malformed JSON throws here, and the
                                    // catch below only logs it.
                                    for (PullMessageInfo info : infos) {
                                        // A message is handled when its id is above the stored id
                                        // for its channel name, or whenever isExternalFileReadable
                                        // is true. Example: stored 12, incoming 13 is handled;
                                        // incoming 12 is handled only through the second
                                        // condition.
                                        if (AppPrefs.getIntByKey(info.getChannelName()) < info.getMessageId() || ExternalFileChecker.isExternalFileReadable()) {
                                            new MessageHandler(BackService.this, info).handle();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("BackService", "new request exception");
                            }
                        }

                        @Override
                        public void onFinish() {
                        }

                        @Override
                        public void onFailure(int code, String message) {
                        }
                    });

                    // With the default "0", a tick while the app is in the foreground skips the
                    // word reminders; the pull request above has already been sent.
                    String foregroundIsAcceptCtrl = AdsManager.getInstance(BackService.this.getApplication()).getConfig("foreground_is_accept_ctrl", "0");
                    if ("0".equals(foregroundIsAcceptCtrl) && ForegroundAdLifecycle.isForeground()) {//0 前台时不接管
                        return;
                    }

                    // "0" shows reminders only if the user's remind-word setting is on, "1" shows
                    // them whatever that setting is, and any other value shows none.
                    String remindWordSwich = AdsManager.getInstance(BackService.this).getConfig("remind_word_swich", "0");
                    if ("0".equals(remindWordSwich) && AppPrefs.isRemindWord()) {
                        FirebaseTracker.getInstance(BackService.this).logEvent("BackService", "活着");
                        maybeShowRandomNotification();
                        scheduleLocalWindow();
                    } else if ("1".equals(remindWordSwich)) {
                        FirebaseTracker.getInstance(BackService.this).logEvent("BackService", "活着");
                        maybeShowRandomNotification();
                        scheduleLocalWindow();
                    }

                }

            }
        }, 1000, 1000 * 60 * 40, TimeUnit.MILLISECONDS);

    }

    //调起随机单词弹窗(本地)
    private void scheduleLocalWindow() {
        // The four comma-separated fields are start hour, end hour, full-ad flag and window type.
        // With the default "9,11,1,1" the window can appear when the hour is 9 or 10 but not 11,
        // and it uses the all_full path.
        String localWindowCtrl = AdsManager.getInstance(this).getConfig("local_window_show_ctrl", "9,11,1,1");
        //时间，是否出现广告，出现广告的类型
        final String[] ctrl = localWindowCtrl.split(",");
        if (ctrl.length < 4) {
            return;
        }
        int startHour = Integer.parseInt(ctrl[0]);
        int endHour = Integer.parseInt(ctrl[1]);
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);

        // startWindowActivity stores the day of the year, so once any word window has opened
        // today, whether timed, unlock or ad popup, the timed one is skipped.
        int day = c.get(Calendar.DAY_OF_YEAR);
        int localWindowShowDay = AppPrefs.getLocalWindowShowDay();
        if (localWindowShowDay == day) {
            return;
        }

        if (hour >= startHour && hour < endHour) {
            // startHour is passed only to name the analytics event.
            showWindowIfAllowed(startHour, ctrl[2], ctrl[3]);
        }

    }

    //根据广告策略展示单词弹窗
    private void showWindowIfAllowed(int hour, String fullAdCondition, String type) {
        if ("0".equals(type)) {
            return;
        }
        PushMessageBean pushMessageBean = loadRandomWord();
        if (pushMessageBean == null) {
            return;
        }

        FirebaseTracker.getInstance(this).logEvent(hour + "弹窗", "出现");
        if ("1".equals(fullAdCondition) && "1".equals(type)) {  //有全屏广告
            loadAndShowWindow("all_full", pushMessageBean, 0);
        } else if ("1".equals(fullAdCondition) && "2".equals(type)) { //有全屏广告
            loadAndShowWindow("condition_full", pushMessageBean, 0);
        } else if ("0".equals(fullAdCondition)) { //无全屏广告
            loadAndShowWindow("no_full", pushMessageBean, 0);
        }

    }


    /**
     * windowType 0 comes from the timed path and 1 from the unlock path, and it picks which event
     * names are logged. Ad types open the window at once only if a full ad is loaded and
     * canShowFullAd allows it. If the ad is loaded but not allowed, the method only logs. no_full
     * skips every ad check.
     */
    private void loadAndShowWindow(final String adType, final PushMessageBean
            pushMessageBean, final int windowType) {
        if (adType.equals("all_full") || adType.equals("condition_full")) {//有广告
            boolean ready = AdsManager.getInstance(this).isFullAdLoaded();
            if (ready && AdsManager.getInstance(this).canShowFullAd()) {
                startWindowActivity(adType, pushMessageBean, windowType);
            } else if (!ready) {
                if (windowType == 0) {
                    FirebaseTracker.getInstance(this).logEvent("定时弹窗", "广告加载失败");
                } else if (windowType == 1) {
                    FirebaseTracker.getInstance(this).logEvent("解锁弹窗", "广告加载失败");
                }

                // If no ad is loaded, the full-screen ad is loaded and a single retry runs 5 seconds
                // later. The retry checks only that the ad is loaded.
                AdHelper.loadFullAd(this);
                //5秒后广告已加载则再弹窗
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean ready = AdsManager.getInstance(getApplication()).isFullAdLoaded();
                        if (ready) {
                            startWindowActivity(adType, pushMessageBean, windowType);
                            if (windowType == 0) {
                                FirebaseTracker.getInstance(getApplication()).logEvent("定时弹窗", "重新加载广告成功");
                            } else if (windowType == 1) {
                                FirebaseTracker.getInstance(getApplication()).logEvent("解锁弹窗", "重新加载广告成功");
                            }
                        } else {
                            return;
                        }
                    }
                }, 5000);
            } else if (!AdsManager.getInstance(this).canShowFullAd()) {
                if (windowType == 0) {
                    FirebaseTracker.getInstance(getApplication()).logEvent("定时弹窗", "近期广告已展示");
                } else if (windowType == 1) {
                    FirebaseTracker.getInstance(getApplication()).logEvent("解锁弹窗", "近期广告已展示");
                }
            }
        } else if (adType.equals("no_full")) {//无广告
            startWindowActivity(adType, pushMessageBean, windowType);
        }
    }

    /**
     * For any condition except no_full this logs an ad-shown event, and then opens
     * WindowWordActivity with the condition and the bean as JSON.
     */
    private void startWindowActivity(String fullAdCondition, final PushMessageBean pushMessageBean, int windowType) {
        if (!"no_full".equals(fullAdCondition)) {//有广告
            if (windowType == 0) {
                FirebaseTracker.getInstance(this).logEvent("定时弹窗", "出现广告");
            } else if (windowType == 1) {
                FirebaseTracker.getInstance(this).logEvent("解锁弹窗", "出现广告");
            }
        }

        final String json = new Gson().toJson(pushMessageBean);

        //跳转到单词详情（WindowWordActivity）
        Intent intent = new Intent(BackService.this, WindowWordActivity.class);
        intent.putExtra("full_ad_condition", fullAdCondition);
        intent.putExtra("message", json);
        // CLEAR_TOP removes activities above an existing WindowWordActivity in its task, and
        // NEW_TASK is needed to start it from a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Calendar c = Calendar.getInstance();
        // This day marker is what scheduleLocalWindow compares against.
        AppPrefs.setLocalWindowShowDay(c.get(Calendar.DAY_OF_YEAR));
    }


    //距上次通知超过设定间隔时显示随机单词通知
    private void maybeShowRandomNotification() {
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        long lastTimeMillis = AppPrefs.getLastShowNotificationTime();
        String notificationCtrl = AdsManager.getInstance(this).getConfig("show_notification_time", "3600");
        // The config value is in seconds. The default "3600" becomes 3,600,000 ms, so a
        // notification can appear at most about once an hour.
        long showNotificationTime = Integer.parseInt(notificationCtrl) * 1000;

        //准备开始弹窗
        if ((System.currentTimeMillis() - lastTimeMillis) >= showNotificationTime) {
            // The timestamp is stored before the notification is built, so the interval restarts
            // even when showRandomWordNotification returns early because no word is available.
            AppPrefs.setLastShowNotificationTime(System.currentTimeMillis());
            showRandomWordNotification();

            FirebaseTracker.getInstance(BackService.this).logEvent("随机单词通知", "出现");
        }
    }


    private void showRandomWordNotification() {
        PushMessageBean pushMessageBean = loadRandomWord();
        if (pushMessageBean == null) {//无本地资源
            return;
        }
        // The title is the localized prefix, " ☆ " and the word. The span starts at the prefix
        // length and colors the rest, so with an 11-character prefix characters 11 to the end are
        // colored.
        String title = getResources().getString(R.string.random_word) + " ☆ " + pushMessageBean.getWords_ori();
        Log.e("========", "word = " + pushMessageBean.getWords_ori());
        SpannableString spannableString = new SpannableString(title);
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_color_one_shallow));
        spannableString.setSpan(blueSpan, getResources().getString(R.string.random_word).length(), title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        notificationViews = new RemoteViews(getPackageName(), R.layout.notification_radom_word);
        setNotificationText(spannableString);
        //点击通知栏跳转主页
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("message", pushMessageBean.getWords_ori());
        bundle.putString("source", "notification_random_word");
        intent.putExtras(bundle);
        intent.putExtra("action", "local_notification");
        // Request code 9 with FLAG_UPDATE_CURRENT reuses any earlier pending intent with that code
        // and replaces its extras with this word.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("random_word_id", "random_word_name", NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setSmallIcon(R.drawable.small_logo);
        notificationBuilder.setCustomContentView(notificationViews);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        // Id 9 makes each new random-word notification replace the last one.
        mNotificationManager.notify(9, notificationBuilder.build());
    }

    /**
     * Must run after notificationViews has been assigned for the current notification.
     */
    private void setNotificationText(SpannableString s) {
        notificationViews.setTextViewText(R.id.tv_radom_word, s);
    }


    //获取随机单词
    public PushMessageBean loadRandomWord() {
        InputStream inStream = null;
        PushMessageBean messageInfo = null;
        try {
            inStream = getAssets().open("word.json");
            Type type = new TypeToken<ArrayList<WordContentBean>>() {
            }.getType();
            ArrayList<WordContentBean> wordContents = new Gson().fromJson(new JsonReader(new InputStreamReader(inStream)), type);
            if (wordContents == null || wordContents.size() <= 0) {
                return messageInfo;
            }


            int max = wordContents.size();
            int randomNumber = (int) (Math.random() * max);
            WordContentBean wordContentBean = wordContents.get(randomNumber);
            messageInfo = new PushMessageBean();
            messageInfo.setType("1");
            messageInfo.setWords_ori(wordContentBean.getPhase());
            messageInfo.setWords_trans(wordContentBean.getPhonogram());
        } catch (IOException e) {

        } finally {
            // The finally block closes the stream on every path, including the early return for an
            // empty list.
            StreamUtils.closeStream(inStream);
        }
        return messageInfo;
    }

    //复制翻译监听被触发
    private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {

            if (clipboardManager.hasPrimaryClip()) {
                ClipData clip = clipboardManager.getPrimaryClip();
                FirebaseTracker.getInstance(BackService.this).logEvent("复制翻译", "长按文字点击复制");
                if (clip.getItemCount() > 0 && AppPrefs.isCopyToTranslate()) {
                    ClipData.Item item = clip.getItemAt(0);

                    CharSequence text = item.coerceToText(BackService.this);
                    if (text == null) {
                        return;
                    }
                    String content = text.toString().trim();
                    if (!TextCheckUtils.isInvalidContent(content)
                            && !TextCheckUtils.isIgnoredFormat(content)
                            && !TextCheckUtils.isOverLength(content)) {
                        if (floatingWindow.isShowing()) {
                            floatingWindow.restoreFromEdge();
                        } else {
                            floatingWindow.show();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onCreate, stops the polling schedule and stops the
        // screen monitor that onCreate started.
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipChangeListener);
        }
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        screenReceiver.stop();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //亮屏监听
    @Override
    public void onScreenOn() {
        // Runs on a new thread because the ad check below can sleep for up to 60 seconds. It reads
        // the stored message JSON and continues only if the type contains 1, 2 or 3 and the
        // message id differs from the last one shown.
        new Thread(new Runnable() {
            @Override
            public void run() {

                //云消息获取方式
                String message = AppPrefs.getMessage();
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                int delayTime = AppPrefs.getPushMessageShowDelay() ;
                // 获取消息类型 [1-3]
                PushMessageBean messageInfo = new Gson().fromJson(message, PushMessageBean.class);
                if (messageInfo == null || TextUtils.isEmpty(messageInfo.getMessage_id())) {
                    return;
                }
                if (!messageInfo.getType().contains("1") && !messageInfo.getType().contains("2") && !messageInfo.getType().contains("3")) {
                    return;
                }
                if (AppPrefs.getLastPushMessageId() == Integer.parseInt(messageInfo.getMessage_id())) {//如果弹窗过了
                    return;
                }
                //检测全屏广告是否加载成功
                if ("0".equals(messageInfo.getFullAdReadyCtrl())) {
                    showDelayedWindow(delayTime);
                } else if ("1".equals(messageInfo.getFullAdReadyCtrl())) {
                    //监听广告状态
                    for (int i = 0; i < 3; i++) {
                        boolean ready = AdsManager.getInstance(getApplication()).isFullAdLoaded();
                        if (ready) {
                            FirebaseTracker.getInstance(getApplication()).logEvent("云消息亮屏", "全屏广告", "加载成功");
                            break;
                        }
                        AdHelper.loadFullAd(getApplicationContext());
                        Log.e("window_ctrl", "load full ad = " + i);
                        try {
                            Thread.sleep(20 * 1000);//等待20s
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    boolean ready = AdsManager.getInstance(getApplication()).isFullAdLoaded();
                    if (ready) {
                        //延时弹窗
                        showDelayedWindow(delayTime);
                    } else {
                        FirebaseTracker.getInstance(getApplication()).logEvent("云消息亮屏", "全屏广告", "加载失败");
                    }
                } else {
                    //延时弹窗
                    showDelayedWindow(delayTime);
                }
            }
        }).start();


    }


    /**
     * delayTime is in seconds. The message is read again from AppPrefs when the runnable fires, so
     * the window shows whatever message is stored at that moment.
     */
    private void showDelayedWindow(int delayTime) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("window_ctrl", "adType = screen on");
                String adType = AppPrefs.getPushMessageShowType();
                //message直接从本地拿
                String message = AppPrefs.getMessage();
                Intent intent = new Intent(BackService.this, WindowWordActivity.class);
                intent.setAction("message");
                Bundle bundle = new Bundle();
                bundle.putString("message", message);
                intent.putExtra("full_ad_condition", adType);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Stores the shown message id, which onScreenOn compares so the same message is
                // not shown again on later screen-ons.
                AppPrefs.setLastPushMessageId(new Gson().fromJson(AppPrefs.getMessage(), PushMessageBean.class).getMessage_id());

            }
        }, delayTime * 1000);
    }


    @Override
    public void onScreenOff() {
    }

    //解锁
    @Override
    public void onUserPresent() {
        // The two fields are an on flag and an hour. With the default "1,20" an unlock during
        // 20:00 to 20:59 can open the window. The hour is compared as an unpadded string, so "9"
        // matches 9 and "09" never does.
        String userPresentCtrl = AdsManager.getInstance(this).getConfig("user_present_ctrl", "1,20");

        if (TextUtils.isEmpty(userPresentCtrl)) {
            return;
        }
        //第一个字段判断是否开启并且有效 第二个字段是设置时间
        String[] split = userPresentCtrl.split(",");

        //调起单词详情页面的标准：
        // 监测是否开启
        // 当天中的某一个时刻
        //同一个小时只弹窗一次
        //解锁弹窗为必出有全屏广告情况
        //如果加载失败则停留5秒后再次展示
        if ("1".equals(split[0]) && split[1].equals(String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)))) {
            // Matching day-hour strings mean a window was already started from an unlock this
            // hour.
            if (AppPrefs.formatDayHour(System.currentTimeMillis()).equals(AppPrefs.formatDayHour(AppPrefs.getLastOpenWordWindowWhenLockScreenClosed()))) {//如果今天该时刻已经弹窗过，则直接返回
                return;
            }
            PushMessageBean pushMessageBean = loadRandomWord();
            // windowType 1 and all_full. The timestamp below is stored whether or not an ad is
            // ready and the window really opens.
            loadAndShowWindow("all_full", pushMessageBean, 1);
            //更新上次的弹窗时间
            AppPrefs.setLastOpenWordWindowWhenLockScreenClosed(System.currentTimeMillis());
        }
    }

    //显示常驻通知
    private void showResidentNotification() {
        // Tapping the body opens MainActivity and the button starts
        // FloatingButtonTranslateService. Request codes 0 and 1 keep the two pending intents
        // separate.
        RemoteViews translateLayout = new RemoteViews(getPackageName(), R.layout.notification_quick_translate);
        Intent startApp = new Intent(this, MainActivity.class);
        startApp.putExtra("action", "resident_notification");
        Bundle bundle = new Bundle();
        bundle.putString("source", "notification_resident");
        startApp.putExtras(bundle);
        PendingIntent pendingAll = PendingIntent.getActivity(this, 0, startApp, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingBall = PendingIntent.getService(this, 1, new Intent(this, FloatingButtonTranslateService.class), PendingIntent.FLAG_UPDATE_CURRENT);

        translateLayout.setOnClickPendingIntent(R.id.ll_notification_quick_translate_text, pendingAll);
        translateLayout.setOnClickPendingIntent(R.id.ib_notification_open_float_window, pendingBall);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("PUSH_NOTIFY_ID", "PUSH_NOTIFY_NAME", NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setSmallIcon(R.drawable.small_logo);
        notificationBuilder.setCustomContentView(translateLayout);//生成自定义的布局
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);
        // Puts the service in the foreground with ongoing notification 101, which
        // cancelResidentNotification removes.
        startForeground(101, notificationBuilder.build());
    }

    private void cancelResidentNotification(Service service) {

        // The system keeps a foreground service's notification until the service leaves the
        // foreground. Id 101 must match the startForeground id.
        service.stopForeground(true);
        AppInfo.cancelNotification(BackService.this, 101);
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Asks for garbage collection and finalization at every trim level.
        System.gc();
        System.runFinalization();
    }

}
