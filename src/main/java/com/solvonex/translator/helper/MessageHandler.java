/*
 * Takes one pulled push message and shows it in the form its numeric type selects: a
 * word-of-the-day or random-word notification, a small- or big-image notification, an in-app
 * broadcast, or a delayed word window that can wait for a full-screen ad. handle() is the entry
 * point after construction. It filters by foreground state and install age, stamps the current
 * time, then routes by type, and types 2, 3, 7, 8 and 9 must first pass checkControls. Most
 * display paths record the message id per channel in AppPrefs, and checkControls reads that id to
 * refuse messages already handled. Image notifications are posted at once and re-posted by the
 * main-thread imageHandler when Glide delivers the bitmap. The full-ad path runs on a one-shot
 * background thread that may sleep before it opens the window or posts a float-ball request back
 * to imageHandler.
 */
package com.solvonex.translator.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.RemoteViews;

import com.bestgo.adsplugin.ads.a_2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.solvonex.translator.App;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.analytics.ForegroundAdLifecycle;
import com.solvonex.translator.api.http.MessageReporter;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.model.PullMessageInfo;
import com.solvonex.translator.model.PushMessageBean;
import com.solvonex.translator.receiver.NotificationClickReceiver;
import com.solvonex.translator.ui.activity.MainActivity;
import com.solvonex.translator.ui.activity.WindowWordActivity;
import com.solvonex.translator.view.FloatWordBall;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class MessageHandler {
    /**
     * Only checkControls reads or writes these four flags.
     */
    private boolean versionOk = false;
    private boolean osOk = false;
    private boolean languageOk = false;
    private boolean countryOk = false;
    /**
     * Kept as fields so the Glide callback in imageHandler can put the downloaded bitmap on the
     * same RemoteViews and re-post the same Notification object.
     */
    private Notification smallNotification;
    private Notification bigNotification;
    private RemoteViews smallRemoteViews;
    private RemoteViews bigRemoteViews;
    /**
     * Fetched once in the constructor. The big- and small-image paths and the image callback post
     * through it, while the two word paths fetch their own manager.
     */
    private android.app.NotificationManager notificationManager;
    private HistoryDao database;
    private FloatWordBall floatWordView;

    private PullMessageInfo messageInfo;
    private Service service;
    private PowerManager powerManager;
    /**
     * Seconds to wait before the word window. scheduleFullAd sets it from window_ctrl, and it
     * keeps an earlier message's value when the new one has none; it starts at 0, meaning no wait.
     */
    private int windowDelay;
    /**
     * Default "first,second" display control: a first part of "1" shows the window, with a second
     * part of "1" for all_full or "2" for condition_full, and a first part of "0" gives no_full. A
     * non-empty windowAdCtrl replaces it, and the replacement stays for later calls on this
     * instance.
     */
    private String adCtrl = "1,2";
    /**
     * Carries the ad type from showFloatWindow's background thread to the float-ball branch of
     * imageHandler, which reads it on the main thread.
     */
    private String adCondition;

    /**
     * Message code for the float-ball request; it differs from 1 and 2, which imageHandler uses
     * for the big and small notification images.
     */
    private int floatWindowWhat = 10010;

    /**
     * The service is the Context for system services, resources, intents and Glide in every
     * method.
     */
    public MessageHandler(Service service, PullMessageInfo messageInfo) {
        this.service = service;
        this.messageInfo = messageInfo;
        notificationManager = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
        powerManager = (PowerManager) this.service.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Runs the pre-checks, sends the message down the path for its type, then reports it. A return
     * in either pre-check, or a failed control of types 2, 3, 7, 8 and 9, skips the report. Any
     * other type value shows nothing but is still reported.
     */
    public void handle() {
        Log.e("MessageHandler", "type = " + messageInfo.getType());
        // A foregroundIsAccept of "0" drops the message while the app is in the foreground. Any
        // other value, null included, lets it through.
        if ("0".equals(messageInfo.getForegroundIsAccept()) && ForegroundAdLifecycle.isForeground()) {
            return;
        }
        // An empty or null installDelayHour means no delay; any other value must parse as an int,
        // or parseInt throws.
        long delayHours = !TextUtils.isEmpty(messageInfo.getInstallDelayHour()) ? Integer.parseInt(messageInfo.getInstallDelayHour()) : 0;
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long installTime = AppPrefs.getInstallTime();
        // Both values are milliseconds. For example, "3" gives 3 * 60 * 60 * 1000 = 10,800,000 ms
        // since install.
        long sinceInstall = currentTime - installTime;
        long delayMillis = delayHours * 60 * 60 * 1000;
        if (sinceInstall < delayMillis) {
            return;
        }

        int type = messageInfo.getType();

        // The "HH:mm" time is set on messageInfo before routing, so every bean that toPushBean
        // builds below carries it.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date date = new Date();
        String curTime = format.format(date);
        messageInfo.setTime(curTime);
        // Types 1, 4 and 6 show without calling checkControls. Types 2, 3 and 8 share the full-ad
        // path, and 7 and 9 become in-app broadcasts.
        switch (type) {
            // Mode 0 shows the word with its translation when language is "all" or equals the
            // device language code, such as "en". Any other language gets mode 1, which shows only
            // the original word.
            case 4: {
                String language = messageInfo.getLanguage();
                if ("all".equals(language)) {
                    showNotification(messageInfo, 0);
                } else {
                    String deviceLanguage = Locale.getDefault().getLanguage();
                    if (deviceLanguage.equals(language)) {
                        showNotification(messageInfo, 0);
                    } else {
                        showNotification(messageInfo, 1);
                    }
                }
            }
            break;
            case 1:
                showSmallImageNotification(messageInfo);
                break;
            case 6:
                //大图通知栏
                showBigImageNotification(messageInfo);
                break;
            //全屏广告
            case 2:
                if (!checkControls()) {
                    return;
                }
                showFullAd();
                break;
            case 3:
                if (!checkControls()) {
                    return;
                }
                showFullAd();
                break;
            case 8:
                if (!checkControls()) {
                    return;
                }
                showFullAd();
                break;
            case 7:
                if (!checkControls()) {
                    return;
                }
                sendMessageBroadcast(7);
                break;
            case 9:
                if (!checkControls()) {
                    return;
                }
                sendMessageBroadcast(9);
                break;
        }

        // Only reached after the foreground and install-delay checks, and any controls, pass.
        MessageReporter.reportMessage(messageInfo.getMessageId(), messageInfo.getChannelName(), false);
    }

    /**
     * Checks run in a fixed order: last handled id, version, country, full-screen readiness, hour
     * window, OS, language. The first failure returns false, and true means all passed. Each flag
     * is reset to false once it passes, so the next call starts from false.
     */
    private boolean checkControls() {
        // Fails at once when the id stored for this channel is not less than this message's id,
        // that is when this message or a later one was handled already.
        if (AppPrefs.getIntByKey(messageInfo.getChannelName()) >= messageInfo.getMessageId()) {
            return false;
        }
        //版本验证
        int code = getVersionCode();
        // versionCtrl is a comma list of integer version codes, such as "12,13"; the check passes
        // when one entry equals this app's code. A non-numeric entry makes parseInt throw.
        String versionCtrl = messageInfo.getVersionCtrl();
        if ("".equals(versionCtrl) | versionCtrl == null) {
            versionOk = true;
        } else {
            String[] versionLimit = versionCtrl.split(",");
            for (int i = 0; i < versionLimit.length; i++) {
                if (Integer.parseInt(versionLimit[i]) == code) {
                    versionOk = true;
                }
            }
        }

        if (!versionOk) {
            return false;
        } else {
            versionOk = false;
        }

        //国家验证
        String userCountry = AppPrefs.getUserCountry();
        // Country passes when the control is empty or null, when no user country is stored, or
        // when the stored country equals one list entry exactly, case included.
        String ctrlCountry = messageInfo.getUserCountry();
        if ("".equals(ctrlCountry) | ctrlCountry == null) {
            countryOk = true;
        } else if (!TextUtils.isEmpty(userCountry)) {
            String[] ctrlCountryLimit = ctrlCountry.split(",");
            for (int i = 0; i < ctrlCountryLimit.length; i++) {
                if (userCountry.equals(ctrlCountryLimit[i])) {
                    countryOk = true;
                }
            }
        } else {
            countryOk = true;
        }

        if (countryOk) {
            countryOk = false;
        } else {
            return false;
        }


        //全屏控制
        if ("1".equals(messageInfo.getFullCtrl())) {
            if (!a_2.a(service).v()) {
                return false;
            }
        }

        //时间段控制
        String timeCtrl = messageInfo.getTimeCtrl();

        if ("".equals(timeCtrl) | timeCtrl == null) {
        } else {
            // timeCtrl needs two numeric parts, "start,end" in 24-hour hours; fewer parts or a
            // non-number throws.
            String[] timeLimit = timeCtrl.split(",");
            int startHour = Integer.parseInt(timeLimit[0]);
            int deadlineHour = Integer.parseInt(timeLimit[1]);
            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Both ends are excluded. With "9,18", hours 10 to 17 pass; at 9:30 currentHour 9 <= 9
            // fails, and at 18:05 18 >= 18 fails.
            if (currentHour <= startHour || currentHour >= deadlineHour) {
                return false;
            }
        }

        //系统版本控制
        String osCtrl = messageInfo.getOsCtrl();
        // Build.VERSION.SDK is the API level as a string, so an entry must match it exactly, for
        // example "26" for API 26.
        String sdk = android.os.Build.VERSION.SDK;


        if ("".equals(osCtrl) | osCtrl == null) {
            osOk = true;
        } else {
            String[] ctrlOsLimit = osCtrl.split(",");
            for (int i = 0; i < ctrlOsLimit.length; i++) {
                if (sdk.equals(ctrlOsLimit[i])) {
                    osOk = true;
                }
            }
        }

        if (osOk) {
            osOk = false;
        } else {
            return false;
        }

        // Language passes when the saved origin or target language from getChooseLanguage(0)
        // appears in languageCtrl; an empty or null control passes outright. When the control is
        // set, both saved values must be non-null, since equals is called on them.
        String languageCtrl = messageInfo.getLanguageCtrl();
        database = HistoryDao.getInstance(service);
        ContentValues currentLan = database.getChooseLanguage(0);
        String originLan = currentLan.getAsString("origin");
        String targetLan = currentLan.getAsString("target");
        if ("".equals(languageCtrl) | languageCtrl == null) {
            languageOk = true;
        } else {
            String[] languageLimit = languageCtrl.split(",");
            //原语言比较
            for (int i = 0; i < languageLimit.length; i++) {
                if (originLan.equals(languageLimit[i])) {
                    languageOk = true;
                    break;
                }
            }

            for (int i = 0; i < languageLimit.length; i++) {
                if (targetLan.equals(languageLimit[i])) {
                    languageOk = true;
                    break;
                } else if (originLan.equals(languageLimit[i])) {
                    languageOk = true;
                    break;
                }
            }
        }

        if (languageOk) {
            languageOk = false;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Converts messageInfo to a PushMessageBean and retags type 7 as "image" and 9 as "sentence".
     * The JSON is saved to AppPrefs and sent as an app-wide broadcast with action "message" and
     * extra "message". Recording the id for the channel afterwards makes checkControls refuse this
     * message next time.
     */
    private void sendMessageBroadcast(int type) {
        Gson gson = new Gson();
        PushMessageBean pushMessageBeanTemp = toPushBean(messageInfo);
        if (type == 7) {
            pushMessageBeanTemp.setType("image");
        } else if (type == 9) {
            pushMessageBeanTemp.setType("sentence");
        }
        String message = gson.toJson(pushMessageBeanTemp);
        Log.e("MessageHandler", "messgae = " + message);
        AppPrefs.setMessage(message);

        Intent intent = new Intent();
        intent.setAction("message");
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        intent.putExtras(bundle);
        App.getInstance().sendBroadcast(intent);
        AppPrefs.setIntByKey(messageInfo.getChannelName(), messageInfo.getMessageId());
    }

    private void showFullAd() {
        // ad_type: 全部显示/有条件显示/不显示

        PushMessageBean pushMessageBean = toPushBean(messageInfo);
        pushMessageBean.setFullAdReadyCtrl("1");
        Gson gson = new Gson();
        String message = gson.toJson(messageInfo);
        Log.e("MessageHandler", "messgae ============= " + message);
        AppPrefs.setMessage(message);

        if (!TextUtils.isEmpty(messageInfo.getWindowAdCtrl())) {
            adCtrl = messageInfo.getWindowAdCtrl();
        }
        // When the first part is "1", a second part is required, or tempAdCtrl[1] throws. Values
        // not matched below schedule nothing; the default "1,2", for example, schedules
        // "condition_full".
        String[] tempAdCtrl = adCtrl.split(",");
        if ("1".equals(tempAdCtrl[0])) {
            if ("1".equals(tempAdCtrl[1])) {
                //全部显示
                scheduleFullAd("all_full", pushMessageBean);
            } else if ("2".equals(tempAdCtrl[1])) {
                //有条件显示
                scheduleFullAd("condition_full", pushMessageBean);
            }
        } else if ("0".equals(tempAdCtrl[0])) {
            //不显示
            scheduleFullAd("no_full", pushMessageBean);
        }
    }

    /**
     * A field-by-field copy. The int type and message id become strings through + "", so 42
     * becomes "42", which showFloatWindow parses back.
     */
    private PushMessageBean toPushBean(PullMessageInfo bean) {
        PushMessageBean pushMessageBean = new PushMessageBean();
        pushMessageBean.setType(bean.getType() + "");
        pushMessageBean.setAction(bean.getAction());
        pushMessageBean.setCountry(bean.getCountry());
        pushMessageBean.setNews_title(bean.getNewsTitle());
        pushMessageBean.setNews_image(bean.getNewsImage());
        pushMessageBean.setWords_ori(bean.getWordsOri());
        pushMessageBean.setWords_trans(bean.getWordsTrans());
        pushMessageBean.setTime(bean.getTime());
        pushMessageBean.setUrl(bean.getUrl());
        pushMessageBean.setLanguage(bean.getLanguage());
        pushMessageBean.setMessage_id(bean.getMessageId() + "");
        pushMessageBean.setChannelName(bean.getChannelName());
        pushMessageBean.setVerson_ctrl(bean.getVersionCtrl());
        pushMessageBean.setLanguage_ctrl(bean.getLanguageCtrl());
        pushMessageBean.setFull_ctrl(bean.getFullCtrl());
        pushMessageBean.setTime_ctrl(bean.getTimeCtrl());
        pushMessageBean.setSentence_mode(bean.getSentenceMode());
        pushMessageBean.setWindow_ctrl(bean.getWindowCtrl());
        pushMessageBean.setAllSentences(bean.getAllSentences());
        pushMessageBean.setFullAdReadyCtrl(bean.getFullAdReadyCtrl());
        pushMessageBean.setMessageTitle(bean.getMessageTitle());
        pushMessageBean.setShowAdDelayTime(bean.getShowAdDelayTime());
        pushMessageBean.setInstallDelayHour(bean.getInstallDelayHour());
        pushMessageBean.setNotifyImageUrl(bean.getNotifyImageUrl());
        pushMessageBean.setIvNotifyTitle(bean.getIvNotifyTitle());
        pushMessageBean.setIvNofityContent(bean.getIvNofityContent());
        pushMessageBean.setForegroundIsAccept(bean.getForegroundIsAccept());
        pushMessageBean.setUser_country(bean.getUserCountry());
        pushMessageBean.setOs_ctrl(bean.getOsCtrl());
        pushMessageBean.setFloat_window_ctrl(bean.getFloatWordCtrl());
        return pushMessageBean;
    }

    /**
     * Returns the installed versionCode, or -1 when the package lookup fails.
     */
    private int getVersionCode() {
        int versionCode = -1;
        try {
            PackageManager pm = service.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(service.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Runs the window logic once on a fresh single daemon thread, so the sleeps here and in
     * showFloatWindow do not block the caller of handle().
     */
    private void scheduleFullAd(final String adType, final PushMessageBean bean) {
        ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1,
                new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String windowCtrl = bean.getWindow_ctrl();

                // An empty window_ctrl leaves windowDelay as an earlier message set it, or 0; a
                // non-empty value must parse as an int.
                if (!TextUtils.isEmpty(windowCtrl)) {
                    MessageHandler.this.windowDelay = Integer.parseInt(windowCtrl);
                }

                Log.e("window_ctrl", "window_ctrl = " + MessageHandler.this.windowDelay + "ad_type = " + adType + "type = " + bean.getType());
                if (MessageHandler.this.windowDelay == 0) {
                    showFloatWindow(bean, adType);
                } else {
                    // With the screen on, this thread waits windowDelay seconds and then shows the
                    // window; "5" gives 5 * 1000 = 5000 ms.
                    if (MessageHandler.this.powerManager.isScreenOn()) {
                        SystemClock.sleep(MessageHandler.this.windowDelay * 1000);
                        showFloatWindow(bean, adType);
                    } else {
                        // 屏幕熄灭时，保存显示类型和延迟
                        AppPrefs.setPushMessageShowType(adType);
                        // Nothing is shown on this path; only the saved type and delay remain in
                        // AppPrefs.
                        AppPrefs.setPushMessageShowDelay(windowDelay);
                        Log.e("window_ctrl", "register = " + windowDelay);
                    }
                }
            }
        });
        // shutdown lets the one submitted task finish and then ends the thread, so no idle
        // executor is left behind after each call.
        executor.shutdown();
    }

    /**
     * Runs on the scheduleFullAd thread. With fullAdReadyCtrl "1", a loaded ad must be seen before
     * anything is shown; "0" or any other value goes straight to the window choice.
     */
    private void showFloatWindow(PushMessageBean bean, String adType) {

        //全屏广告判断
        if ("0".equals(bean.getFullAdReadyCtrl())) {
            //直接显示窗口
        } else if ("1".equals(bean.getFullAdReadyCtrl())) {
            a_2 adInvoke = a_2.a(service);
            // Up to three attempts. Each failed check requests a load and sleeps 20 seconds, so
            // the wait can reach 60 seconds, and one more check after the loop decides whether to
            // go on.
            for (int i = 0; i < 3; i++) {
                boolean isLoad = adInvoke.o();
                Log.e("MessageHandler", "isLoad = " + isLoad);
                if (isLoad) {
                    FirebaseTracker.getInstance(service).logEvent("接口消息", "全屏广告", "加载成功");
                    Log.e("MessageHandler", "isLoad = " + "加载成功");
                    break;
                } else {
                    AdHelper.loadFullAd(service);
                    Log.e("window_ctrl", "load full ad = " + i);
                    try {
                        Thread.sleep(20000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!adInvoke.o()) {
                FirebaseTracker.getInstance(service).logEvent("接口消息", "全屏广告", "加载失败");
                Log.e("MessageHandler", "isLoad = " + "加载失败");
                //加载失败直接返回
                return;
            }

        }

        // float_window_ctrl "0" opens WindowWordActivity directly. "1" uses the float ball, but
        // only for type "8". Any other value shows nothing.
        if ("0".equals(bean.getFloat_window_ctrl())) {
            FirebaseTracker.getInstance(service).logEvent("接口消息单词弹窗小浮点", "没有浮点直接弹窗");

            //传统方法
            Gson gson = new Gson();
            String message = gson.toJson(bean);

            Intent intent = new Intent(service, WindowWordActivity.class);
            intent.setAction("message");
            Bundle messageBundle = new Bundle();
            messageBundle.putString("message", message);
            intent.putExtra("full_ad_condition", adType);
            intent.putExtras(messageBundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service
            // context rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            AppPrefs.setLastPushMessageId(bean.getMessage_id());
            // message_id was built from an int in toPushBean, so parseInt gets it back. A later
            // message of the channel may have been recorded while this window waited, so the
            // stored id only grows.
            AppPrefs.setIntByKey(bean.getChannelName(), Math.max(AppPrefs.getIntByKey(bean.getChannelName()), Integer.parseInt(bean.getMessage_id())));
        } else if ("1".equals(bean.getFloat_window_ctrl())) {
            if ("8".equals(bean.getType())) {
                // 只有接口消息类型的单词才使用浮点
                adCondition = adType;
                // The float ball is shown from imageHandler on the main thread, not from this
                // background thread, and adCondition carries the ad type across.
                imageHandler.sendEmptyMessage(floatWindowWhat);
            }
        }

    }

    /**
     * Main-looper handler for three message codes. Codes 1 and 2 carry an image URL for the big or
     * small notification, and floatWindowWhat requests the float ball.
     */
    private Handler imageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String url = (String) msg.obj;
            // what is copied to a final local because the Glide callback runs after handleMessage
            // returns, when the Message may already be recycled.
            final int what = msg.what;

            // The Glide load starts for every message, including the float-ball one whose obj is
            // null; only codes 1 and 2 act on the result.
            Glide.with(App.getInstance())
                    .load(url)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                            // Setting the bitmap and notifying again with the same id (6 big, 7
                            // small) replaces the text-only notification already posted. The null
                            // check skips the re-post if that Notification was never built.
                            if (what == 1) {
                                bigRemoteViews.setImageViewBitmap(R.id.iv_notification, bitmap);
                                if (bigNotification != null) {
                                    notificationManager.notify(6, bigNotification);
                                }
                            } else if (what == 2) {
                                smallRemoteViews.setImageViewBitmap(R.id.iv_notification, bitmap);
                                if (smallNotification != null) {
                                    notificationManager.notify(7, smallNotification);
                                }
                            }
                        }
                    });

            if (what == floatWindowWhat) {
                // The float ball gets a fresh bean built from messageInfo and is shown only when
                // it is not already showing, so a second request while it is up does nothing.
                PushMessageBean bean = toPushBean(messageInfo);
                floatWordView = FloatWordBall.getInstance(service, bean);
                if (!floatWordView.isShowing()) {
                    floatWordView.show(adCondition);
                    FirebaseTracker.getInstance(service).logEvent("接口消息单词弹窗小浮点", "出现");
                }
            }


        }
    };


    /**
     * 提取一个单词 用于显示到通知栏上
     * @param type
     * @param bean
     */

    private void showNotification(PullMessageInfo bean, int type) {
        // Mode 0 posts notification 8 with "original·translation" and records the id. Mode 1 hands
        // only the original word to showRandomWordNotification. The analytics event at the end is
        // logged in both modes.
        String result = null;

        PushMessageBean notificationBean = toPushBean(bean);

        if (type == 1) {
            result = bean.getWordsOri();
            notificationBean.setType("need_translate");
        } else if (type == 0) {
            String resultOri = bean.getWordsOri();
            String resultTran = bean.getWordsTrans();
            result = resultOri + "·" + resultTran;
        }

        if (type == 0) {
            SpannableString spannableString = new SpannableString(result);
            // Colors only the original word: for "hello·hola" the span covers 0 to 5, so "·hola"
            // keeps the default color.
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(service, R.color.bg_color_one_shallow)), 0, bean.getWordsOri().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(service, NotificationClickReceiver.class);
            intent.setAction("notification_click");
            Bundle bundle = new Bundle();
            bundle.putParcelable("message", notificationBean);
            bundle.putInt("message_id", bean.getMessageId());
            bundle.putString("channel_name", bean.getChannelName());
            intent.putExtras(bundle);

            // Request code 8 with FLAG_UPDATE_CURRENT means a later word notification updates this
            // PendingIntent's extras instead of adding another one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 8, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(service.getResources().getString(R.string.word_of_the_day))
                    .setContentText(spannableString).setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            // On API 26 and above a channel is created; calling createNotificationChannel again
            // with the same id does not add a second channel.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel("pull_word_id", "pull_word_name", importance);
                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }

            builder.setPriority(Notification.PRIORITY_MAX);

            // The fixed id 8 means a newer word notification replaces one still on screen.
            mNotificationManager.notify(8, builder.build());
            // Recording the id makes checkControls refuse this id, and any lower one, for the same
            // channel later.
            AppPrefs.setIntByKey(bean.getChannelName(), bean.getMessageId());
        } else if (type == 1) {
            showRandomWordNotification(result, bean);
        }

        FirebaseTracker.getInstance(service).logEvent("接口消息", "接口消息成功显示到通知栏");
    }

    private void showRandomWordNotification(String word, PullMessageInfo bean) {
        String showTitleTemp = service.getResources().getString(R.string.random_word) + " ☆ " + word;
        SpannableString mSpannableString = new SpannableString(showTitleTemp);
        // The span starts right after the random_word label and runs to the end, so " ☆ word" is
        // colored; with a label of length 11 it covers index 11 to the end.
        mSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(service, R.color.bg_color_one_shallow)), service.getResources().getString(R.string.random_word).length(), showTitleTemp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        RemoteViews view = new RemoteViews(service.getPackageName(), R.layout.notification_radom_word);
        view.setTextViewText(R.id.tv_radom_word, mSpannableString);

        Intent intent = new Intent(service, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("message", word);
        bundle.putInt("message_id", bean.getMessageId());
        bundle.putString("channel_name", bean.getChannelName());
        bundle.putString("source", "notification_msg_random_word");
        intent.putExtras(bundle);
        intent.putExtra("action", "local_notification");
        // Request code 9 with FLAG_UPDATE_CURRENT keeps one PendingIntent for this kind, with the
        // latest word, id and channel in its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        android.support.v7.app.NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(service);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setSmallIcon(R.drawable.small_logo);
        builder.setCustomContentView(view);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("random_word_id", "random_word_name", importance);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        builder.setPriority(Notification.PRIORITY_MAX);
        // The fixed id 9 means a new random word replaces the previous one.
        mNotificationManager.notify(9, builder.build());
        AppPrefs.setIntByKey(bean.getChannelName(), bean.getMessageId());
    }

    /**
     * 显示大图通知
     *
     * @param bean
     */
    private void showBigImageNotification(PullMessageInfo bean) {
        FirebaseTracker.getInstance(service).logEvent("接口大图通知栏", "通知栏出现");
        Log.e("============", "notification");
        bigRemoteViews = new RemoteViews(service.getPackageName(), R.layout.push_info_iv_notification);
        // The image request is posted before bigNotification is built. The callback later fills
        // the same bigRemoteViews and re-posts id 6, but only if bigNotification is set by then.
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = bean.getNotifyImageUrl();
        imageHandler.sendMessage(msg);

        bigRemoteViews.setTextViewText(R.id.tv_notification_title, bean.getIvNotifyTitle());
        bigRemoteViews.setTextViewText(R.id.tv_notification_content, bean.getIvNofityContent());

        Intent intent = new Intent(service, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("web_url", bean.getUrl());
        bundle.putString("action", "notification_image");
        bundle.putInt("message_id", bean.getMessageId());
        bundle.putString("channel_name", bean.getChannelName());
        bundle.putString("source", "notification_msg_big_image");
        intent.putExtras(bundle);

        PendingIntent pendingIntent = PendingIntent.getActivity(service, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
        builder.setContentIntent(pendingIntent);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("big_image_id", "big_image_name", importance);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        builder.setSmallIcon(R.drawable.small_logo);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCustomContentView(bigRemoteViews);
        // The same RemoteViews serves as both the collapsed and the expanded layout.
        builder.setCustomBigContentView(bigRemoteViews);
        builder.setAutoCancel(true);
        bigNotification = builder.build();

        // Posted at once without the image; the callback re-posts with the same id 6, so its
        // version replaces this one.
        notificationManager.notify(6, bigNotification);
        AppPrefs.setIntByKey(bean.getChannelName(), bean.getMessageId());
    }

    /**
     * 显示小图通知
     *
     * @param bean
     */
    private void showSmallImageNotification(PullMessageInfo bean) {
        // Fetches the manager again if the constructor got null from getSystemService.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        smallRemoteViews = new RemoteViews(service.getPackageName(), R.layout.notification_radom_word);
        smallRemoteViews.setTextViewText(R.id.tv_radom_word, bean.getTitle());
        smallRemoteViews.setTextViewText(R.id.tv_notificaton_content, bean.getText());

        Intent intent = new Intent(service, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("entry_type", 1);
        bundle.putString("message_type", "message_click");
        bundle.putInt("message_id", bean.getMessageId());
        bundle.putString("channel_name", bean.getChannelName());
        bundle.putString("source", "notification_msg_small_image");
        intent.putExtras(bundle);

        PendingIntent pendingIntent = PendingIntent.getActivity(service, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        android.support.v7.app.NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(service);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("pull_info_id", "pull_info_name", importance);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setSmallIcon(R.drawable.small_logo);
        builder.setCustomContentView(smallRemoteViews);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_MAX);
        smallNotification = builder.build();

        Message msg = Message.obtain();
        msg.what = 2;
        // The small image URL goes with code 2. This path builds smallNotification before posting
        // the request, and the callback re-posts id 7 with the bitmap on smallRemoteViews.
        msg.obj = bean.getSmallImage();
        imageHandler.sendMessage(msg);

        notificationManager.notify(7, smallNotification);
        AppPrefs.setIntByKey(bean.getChannelName(), bean.getMessageId());
        FirebaseTracker.getInstance(service).logEvent("接口小图通知栏", "通知栏出现");
    }

}
