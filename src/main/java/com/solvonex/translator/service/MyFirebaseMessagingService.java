/*
 * Turns Firebase data messages into user-facing output. A message without a "type" key is ignored.
 * A message is also dropped while the app is in the foreground if it forbids that, or if the
 * install is younger than its delay. The "notification" type shows a word notification and stops
 * there. The "notification_image" type shows an image notification and then goes on through the
 * filters. The filters check message id, version, country, full-ad readiness, hour, OS and
 * language. A "screenmessage" is saved and broadcast. Types "1", "2" and "3" pop up a word window,
 * possibly after a delay. The main-thread handler finishes two jobs: it loads the notification
 * image and shows the floating word ball.
 */
package com.solvonex.translator.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.SquaringDrawable;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.solvonex.translator.App;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.analytics.ForegroundAdLifecycle;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.helper.AdHelper;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.RoundedTransformation;
import com.solvonex.translator.model.PushMessageBean;
import com.solvonex.translator.receiver.NotificationClickReceiver;
import com.solvonex.translator.ui.activity.MainActivity;
import com.solvonex.translator.ui.activity.WindowWordActivity;
import com.solvonex.translator.view.FloatWordBall;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The last message received; onMessageReceived builds a fresh one per message, and the worker
     * threads get their own reference as a parameter.
     */
    PushMessageBean pushMessage;
    /**
     * Built by showImageNotification and posted again by the handler once its image bitmap has
     * loaded, always under notification id 6.
     */
    private Notification imageNotification;
    private RemoteViews imageNotificationViews;
    private NotificationManager notificationManager;
    private FloatWordBall floatWordPopup;
    private PowerManager powerManager;
    /**
     * The last window_ctrl delay parsed; a later message with an empty window_ctrl reuses it.
     */
    private int windowDelaySeconds;
    /**
     * pendingCondition and pendingMessage hand data from showWordPopup to the handler's 10010
     * branch.
     */
    private String pendingCondition;
    private PushMessageBean pendingMessage;

    @Override
    public void onCreate() {
        super.onCreate();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The manager is fetched lazily, once, before any notification path runs.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // A full-screen ad load is started for every incoming message, before any filtering, so
        // one may be ready when a popup later needs it.
        AdHelper.loadFullAd(getApplication());
        Map<String, String> messageMap = remoteMessage.getData();
        if (messageMap.size() <= 0 || !messageMap.containsKey("type")) {
            return;
        }
        FirebaseTracker.getInstance(MyFirebaseMessagingService.this).logEvent("云端消息", "云端消息已发送到本地");
        com.bestgo.adsplugin.ads.a_2.a(getApplication()).d("云通知");

        String type = messageMap.get("type");
        pushMessage = new PushMessageBean();
        pushMessage.setType(messageMap.get("type"));
        pushMessage.setCountry(messageMap.get("country"));
        pushMessage.setLanguage(messageMap.get("language"));
        pushMessage.setNews_title(messageMap.get("news_title"));
        pushMessage.setNews_image(messageMap.get("news_image"));
        pushMessage.setWords_ori(messageMap.get("words_ori"));
        pushMessage.setWords_trans(messageMap.get("words_trans"));
        pushMessage.setAction(messageMap.get("action"));
        pushMessage.setUrl(messageMap.get("url"));
        pushMessage.setFull_ctrl(messageMap.get("full_ctrl"));
        pushMessage.setSentence_mode(messageMap.get("sentence_mode"));
        pushMessage.setAllSentences(messageMap.get("all_sentence"));
        pushMessage.setWindow_ctrl(messageMap.get("window_ctrl"));
        pushMessage.setMessage_id(messageMap.get("message_id"));
        pushMessage.setFullAdReadyCtrl(messageMap.get("full_ready_ctrl"));
        pushMessage.setMessageTitle(messageMap.get("message_title"));
        pushMessage.setShowAdDelayTime(messageMap.get("show_ad_delay_time"));
        pushMessage.setInstallDelayHour(messageMap.get("install_delay_hour"));
        pushMessage.setNotifyImageUrl(messageMap.get("image_notify_url"));
        pushMessage.setIvNotifyTitle(messageMap.get("image_notify_title"));
        pushMessage.setIvNofityContent(messageMap.get("image_notify_content"));
        // 1 应用在前台可以显示 ，0 应用在前台不能显示
        pushMessage.setForegroundIsAccept(messageMap.get("foreground_is_accept_ctrl"));
        // 0 没有悬浮窗 ，1 有悬浮窗
        pushMessage.setFloat_window_ctrl(messageMap.get("float_window_ctrl"));

        Log.e("type", "type = " + pushMessage.getType());
        // With foreground_is_accept_ctrl "0", the message is dropped while ForegroundAdLifecycle
        // reports the app in front; any other value lets it through.
        if ("0".equals(pushMessage.getForegroundIsAccept()) && ForegroundAdLifecycle.isForeground()) {
            return;
        }

        // interval is the time since install in milliseconds; for example, install_delay_hour "24"
        // gives 24 × 3,600,000 = 86,400,000 ms, so a message that arrives less than a day after
        // install is dropped.
        long interval = Calendar.getInstance().getTimeInMillis() - AppPrefs.getInstallTime();
        int installHour = 0;
        if (!TextUtils.isEmpty(pushMessage.getInstallDelayHour())) {
            installHour = Integer.parseInt(pushMessage.getInstallDelayHour());
        }
        if (interval < installHour * 60L * 60L * 1000L) {
            return;
        }

        // Word notifications skip every later filter. Language "all" or the device's own language
        // shows original plus translation (flag 0). Any other language shows only the original
        // word (flag 1).
        if ("notification".equals(type)) {
            String language = messageMap.get("language");
            if ("all".equals(language)) {
                showWordNotification(pushMessage, 0);
            } else {
                if (Locale.getDefault().getLanguage().equals(language)) {
                    showWordNotification(pushMessage, 0);
                } else {
                    showWordNotification(pushMessage, 1);
                }
            }
            return;
        }


        // After the image notification is posted, control falls through to the message-id and
        // other filters below; these only decide the screen-message and popup branches.
        if ("notification_image".equals(type)) {
            Log.e("type", "type = -----------" + pushMessage.getType());
            showImageNotification(pushMessage);
        }

        // Message ids must rise: a missing or non-numeric id, or one not greater than the last
        // stored id, stops processing here.
        int lastMessageId = AppPrefs.getLastPushMessageId();
        String id = messageMap.get("message_id");
        if (id == null) {
            return;
        }

        int newId;

        try {
            newId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return;
        }

        if (newId <= lastMessageId) {
            return;
        } else {
            // version_ctrl is a comma list of version codes; for example, "12,13" passes only an
            // install whose versionCode is 12 or 13, and an empty or missing list passes every
            // version.
            int curVersionCode = getAppVersionCode();
            String version_crtl = messageMap.get("version_ctrl");
            if ("".equals(version_crtl) || version_crtl == null) {
                versionMatched = true;
            } else {
                String[] versionArray = version_crtl.split(",");

                for (int i = 0; i < versionArray.length; i++) {
                    if (Integer.parseInt(versionArray[i]) == curVersionCode) {
                        versionMatched = true;
                    }
                }
            }

            if (!versionMatched) {
                return;
            }
            // Each matched flag is a field, reset to false once its check passes, so the next
            // message starts with every flag false.
            versionMatched = false;

            // The country filter passes when the message gives no country list, or when no user
            // country is stored. Otherwise the stored country must equal one of the
            // comma-separated entries.
            String curCountry = AppPrefs.getUserCountry();
            String user_country = messageMap.get("user_country");
            if ("".equals(user_country) || user_country == null) {
                countryMatched = true;
            } else if ("".equals(curCountry) || curCountry == null) {
                countryMatched = true;
            } else {
                String[] countryArray = user_country.split(",");
                for (int i = 0; i < countryArray.length; i++) {
                    if (curCountry.equals(countryArray[i])) {
                        countryMatched = true;
                    }
                }
            }

            if (!countryMatched) {
                return;
            }

            countryMatched = false;

            String full_crtl = messageMap.get("full_ctrl");
            // full_ctrl "1" makes the message depend on the ad plugin's v() returning true; any
            // other value skips this check.
            if ("1".equals(full_crtl)) {
                if (!com.bestgo.adsplugin.ads.a_2.a(MyFirebaseMessagingService.this).v()) {
                    return;
                }
            }

            // time_ctrl "start,end" uses exclusive bounds on the current hour: with "9,18", hours
            // 10 to 17 pass, while 9 and 18 return.
            String time_crtl = messageMap.get("time_ctrl");
            if ("".equals(time_crtl) || time_crtl == null) {
            } else {
                String[] timeArray = time_crtl.split(",");
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if (hour > Integer.parseInt(timeArray[0]) && hour < Integer.parseInt(timeArray[1])) {
                } else {
                    return;
                }
            }

            // os_ctrl entries are compared as strings with Build.VERSION.SDK, so "23,24" passes
            // API 23 and 24 devices.
            String os_crtl = messageMap.get("os_ctrl");
            String osversion = Build.VERSION.SDK;

            if ("".equals(os_crtl) || os_crtl == null) {
                osMatched = true;
            } else {
                String[] osArray = os_crtl.split(",");
                for (int i = 0; i < osArray.length; i++) {
                    if (osversion.equals(osArray[i])) {

                        osMatched = true;
                    }
                }
            }

            if (!osMatched) {
                return;
            }
            osMatched = false;

            // The language filter reads the stored origin and target languages for slot 0 from
            // HistoryDao. It passes if either one appears in language_ctrl; the second loop checks
            // target first, then origin, for each entry.
            String languageCrtl = messageMap.get("language_ctrl");
            languageDao = HistoryDao.getInstance(MyFirebaseMessagingService.this);
            ContentValues values = languageDao.getChooseLanguage(0);
            String originLangugage = values.getAsString("origin");
            String targetLanguage = values.getAsString("target");
            if ("".equals(languageCrtl) || languageCrtl == null) {
                languageMatched = true;
            } else {
                String[] languageArray = languageCrtl.split(",");
                for (int i = 0; i < languageArray.length; i++) {
                    if (originLangugage.equals(languageArray[i])) {
                        languageMatched = true;
                        break;
                    }
                }

                for (int i = 0; i < languageArray.length; i++) {
                    if (targetLanguage.equals(languageArray[i])) {
                        languageMatched = true;
                        break;
                    } else if (originLangugage.equals(languageArray[i])) {
                        languageMatched = true;
                        break;
                    }
                }
            }

            if (!languageMatched) {
                return;
            }
            languageMatched = false;

            // The message's own time value is formatted as hour and minute in the device locale
            // and stored on the bean before it is serialized.
            String fullAdReadyCtrl = messageMap.get("full_ready_ctrl");
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            long time = remoteMessage.b();
            Date date = new Date(time);
            pushMessage.setTime(format.format(date));
            // Screen messages are saved, broadcast with action "message" and marked as
            // handled at once.
            if ("screenmessage".equalsIgnoreCase(type)) {
                // The bean is marked "image" when news_image is non-empty, otherwise "sentence",
                // and the JSON is both saved in AppPrefs and broadcast.
                pushMessage.setType(TextUtils.isEmpty(pushMessage.getNews_image()) ? "sentence" : "image");
                Gson gson = new Gson();
                String messgae = gson.toJson(pushMessage);
                Log.e("======", "messgae = " + messgae);
                AppPrefs.setMessage(messgae);

                Intent intent = new Intent();
                intent.setAction("message");
                Bundle bundle = new Bundle();
                bundle.putString("message", messgae);
                intent.putExtras(bundle);
                App.getInstance().sendBroadcast(intent);
                // The id is recorded only here and when the word window activity is launched, so
                // later duplicates fail the id check.
                AppPrefs.setLastPushMessageId(pushMessage.getMessage_id());
            } else if ("2".equals(type) || "3".equals(type) || "1".equals(type)) {
                // 展示单词弹窗
                Gson gson = new Gson();
                String messgae = gson.toJson(pushMessage);
                Log.e("======", "messgae = " + messgae);
                AppPrefs.setMessage(messgae);
                // The ad plugin is asked for "cloud_window_ad_ctrl" with "1,2" as the other
                // argument. The result is split on commas into a pair that picks the ad condition
                // passed to the popup.
                String ad_window_ctrl = com.bestgo.adsplugin.ads.a_2.a(MyFirebaseMessagingService.this).a("cloud_window_ad_ctrl", "1,2");
                String[] window_ads_ctrl = ad_window_ctrl.split(",");

                // The mapping is "1,1" → all_full, "1,2" → condition_full, and a first element "0"
                // → no_full; any other pair shows no popup.
                if ("1".equals(window_ads_ctrl[0]) && "1".equals(window_ads_ctrl[1])) {
                    showWindowWithDelay("all_full", pushMessage);
                } else if ("1".equals(window_ads_ctrl[0]) && "2".equals(window_ads_ctrl[1])) {
                    showWindowWithDelay("condition_full", pushMessage);
                } else if ("0".equals(window_ads_ctrl[0])) {
                    showWindowWithDelay("no_full", pushMessage);
                }
            }
        }
    }

    /**
     * The four matched flags below are scratch state for onMessageReceived's filters, kept as
     * fields rather than locals.
     */
    private boolean versionMatched = false;

    private boolean osMatched = false;

    private boolean languageMatched = false;
    private HistoryDao languageDao;

    private boolean countryMatched = false;


    /**
     * Returns the installed versionCode, or -1 if the package info can't be found; -1 then matches
     * only a version_ctrl entry of "-1".
     */
    private int getAppVersionCode() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The delay decision runs on a new thread, so onMessageReceived returns at once. The popup
     * itself may run on this thread, or, after a delay, on a further thread started from the main
     * handler.
     */
    private void showWindowWithDelay(final String condition, final PushMessageBean bean) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String window_ctrl = bean.getWindow_ctrl();
                int delaySeconds = windowDelaySeconds;
                if (!TextUtils.isEmpty(window_ctrl)) {
                    // window_ctrl is in seconds; for example, "30" posts the popup 30 × 1000 =
                    // 30,000 ms later, and "0" shows it right away on this worker thread.
                    windowDelaySeconds = delaySeconds = Integer.parseInt(window_ctrl);
                }
                Log.e("window_ctrl", "window_ctrl = " + delaySeconds);
                if (delaySeconds == 0) {
                    showWordPopup(bean, condition);
                } else {
                    // The delayed post happens only with the screen on. With it off, the condition
                    // and delay are stored in AppPrefs instead, and nothing is shown now.
                    if (powerManager.isScreenOn()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // showWordPopup may sleep waiting for the ad, so not on the main thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWordPopup(bean, condition);
                                    }
                                }).start();
                            }
                        }, delaySeconds * 1000);
                    } else {
                        AppPrefs.setPushMessageShowType(condition);
                        AppPrefs.setPushMessageShowDelay(delaySeconds);
                        Log.e("window_ctrl", "register = " + delaySeconds);
                    }
                }
            }

        }).start();
    }

    /**
     * With full_ready_ctrl "1", the popup waits for the full-screen ad to be ready before it
     * opens. Any other value skips the wait. Then float_window_ctrl chooses between the word
     * activity and the floating ball.
     */
    private void showWordPopup(PushMessageBean bean, String condition) {
        if ("0".equals(bean.getFullAdReadyCtrl())) {

        } else if ("1".equals(bean.getFullAdReadyCtrl())) {
            // Up to three rounds: if the plugin's o() is true, log success and stop; otherwise
            // start another ad load and sleep 20 s. That is at most about 60 s before the final
            // check, which returns without a popup if o() is still false.
            for (int i = 0; i < 3; i++) {
                if (com.bestgo.adsplugin.ads.a_2.a(getApplication()).o()) {
                    FirebaseTracker.getInstance(getApplication()).logEvent("云消息", "全屏广告", "加载成功");
                    break;
                }
                AdHelper.loadFullAd(getApplication());
                Log.e("window_ctrl", "load full ad = " + i);
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!com.bestgo.adsplugin.ads.a_2.a(getApplication()).o()) {
                FirebaseTracker.getInstance(getApplication()).logEvent("云消息", "全屏广告", "加载失败");
                return;
            }
        }

        // "0" opens WindowWordActivity directly with the bean JSON and the ad condition. "1"
        // queues the floating ball, but only for type "1". Other values do nothing.
        String float_window_ctrl = bean.getFloat_window_ctrl();
        if ("0".equals(float_window_ctrl)) {
            FirebaseTracker.getInstance(getApplication()).logEvent("云消息单词弹窗小浮点", "没有浮点直接弹窗");
            //没有小浮点，直接弹出单词卡
            Gson gson = new Gson();
            String messgae = gson.toJson(bean);
            Intent intent = new Intent(MyFirebaseMessagingService.this, WindowWordActivity.class);
            intent.setAction("message");
            Bundle bundle = new Bundle();
            bundle.putString("message", messgae);
            intent.putExtra("full_ad_condition", condition);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is required to start an activity from a service; CLEAR_TOP reuses an
            // existing WindowWordActivity on top of the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
            AppPrefs.setLastPushMessageId(bean.getMessage_id());
        } else if ("1".equals(float_window_ctrl)) {
            if ("1".equals(bean.getType())) {
                // The message and condition go through fields because the handler message carries
                // no payload for them.
                pendingMessage = bean;
                pendingCondition = condition;
                // The ball must be created on the main thread, while this method may run on a
                // worker thread; message 10010 moves that work onto the handler.
                handler.sendEmptyMessage(10010);
            }
        }
    }

    /**
     * The handler is created with the service, so it runs on the main looper. This makes it the
     * place where notification views are updated and the ball is shown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj carries the image URL from showImageNotification. Glide loads it with
            // RoundedTransformation applied on all corners and then hands the drawable to the
            // target below.
            String image_url = (String) msg.obj;
            RoundedTransformation roundedTransformation =
                    new RoundedTransformation(App.getInstance(), 10, RoundedTransformation.CornerType.ALL);
            Glide
                    .with(MyFirebaseMessagingService.this.getApplication())
                    .load(image_url)
                    .bitmapTransform(roundedTransformation)
                    .into(new SimpleTarget<GlideDrawable>(){
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
                            Drawable drawable = resource.getCurrent();
                            Bitmap bitmap = null;
                            // Exact class checks, so subclasses of these drawables leave bitmap null.
                            if (drawable.getClass() == GlideBitmapDrawable.class) {
                                bitmap = ((GlideBitmapDrawable) drawable).getBitmap();
                                Log.d("onDraw", "GlideBitmapDrawable b=" + bitmap);
                            } else if (drawable.getClass() == BitmapDrawable.class) {
                                bitmap = ((BitmapDrawable) drawable).getBitmap();
                                Log.d("onDraw", "BitmapDrawable b=" + bitmap);
                            } else if (drawable.getClass() == SquaringDrawable.class) {
                                bitmap = ((GlideBitmapDrawable) ((SquaringDrawable) drawable).getCurrent()).getBitmap();
                                Log.d("onDraw", "SquaringDrawable b=" + bitmap);
                            }
                            // Once a bitmap is found, it is set into the shared RemoteViews, and
                            // notification 6 is posted again so the image replaces the empty slot.
                            if (bitmap != null) {
                                imageNotificationViews.setImageViewBitmap(R.id.iv_notification, bitmap);
                                if (imageNotification != null) {
                                    notificationManager.notify(6, imageNotification);
                                }
                            }else {
                                Log.d("onDraw", "SquaringDrawable b= null");
                            }
                        }
                    });

             /*float window */

            if (msg.what == 10010) {
                // The ball is built from the message showWordPopup queued, not from the most
                // recently received one.
                floatWordPopup = FloatWordBall.getInstance(MyFirebaseMessagingService.this, pendingMessage);
                if (!floatWordPopup.isShowing()) {
                    FirebaseTracker.getInstance(MyFirebaseMessagingService.this).logEvent("云消息单词弹窗小浮点", "出现");
                    floatWordPopup.show(pendingCondition);
                }
            }
        }
    };


    /**
     * Flag 0 posts "original·translation" under id 8, with the original part colored; for example,
     * "hello" and "hola" give "hello·hola" with the span over 0..5. Flag 1 changes the bean type
     * to "need_translate" and posts a random-word notification instead.
     */
    private void showWordNotification(PushMessageBean messageBean, int flag) {
        // 0：原文+译文，1：只有原文

        String message = null;

        if (flag == 1) {
            message = messageBean.getWords_ori();
            messageBean.setType("need_translate");
        } else if (flag == 0) {
            message = messageBean.getWords_ori() + "·" + messageBean.getWords_trans();
        }

        SpannableString spannableString = null;

        if (flag == 0) {
            spannableString = new SpannableString(message);
            ForegroundColorSpan foregroundColorSpan =
                    new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_color_one_shallow));
            spannableString.setSpan(foregroundColorSpan, 0, messageBean.getWords_ori().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        if (flag == 0) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, NotificationClickReceiver.class);
            intent.setAction("notification_click");
            Bundle bundle = new Bundle();
            bundle.putParcelable("message", messageBean);
            intent.putExtras(bundle);
            int requestCode = 8;
            // Request code 8 with FLAG_UPDATE_CURRENT makes each new word notification replace the
            // extras of the earlier PendingIntent. A tap sends the parcelable bean to
            // NotificationClickReceiver.
            PendingIntent pi = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(getResources().getString(R.string.word_of_the_day))
                    .setContentText(spannableString)
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            manager.notify(8, builder.build());
        } else if (flag == 1) {
            showRandomWordNotification(message);
        }
        FirebaseTracker.getInstance(this).logEvent("云端消息", "云端消息成功显示到通知栏");
    }

    /**
     * Posts notification 9, a custom view reading "<random_word label> ☆ word". The span colors
     * everything after the label, and a tap opens MainActivity with the word and action
     * "local_notification".
     */
    private void showRandomWordNotification(String word) {
        String content = getResources().getString(R.string.random_word) + " ☆ " + word;
        SpannableString spannableString = new SpannableString(content);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_color_one_shallow));
        spannableString.setSpan(colorSpan,
                getResources().getString(R.string.random_word).length(),
                content.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_radom_word);
        views.setTextViewText(R.id.tv_radom_word, spannableString);
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("message", word);
        intent.putExtras(bundle);
        intent.putExtra("action", "local_notification");
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        android.support.v7.app.NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setSmallIcon(R.drawable.small_logo);
        builder.setCustomContentView(views);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationManager.notify(9, builder.build());
    }

    /**
     * Posts notification 6 first, with title and text but no image. The image arrives later
     * through the handler, which sets the bitmap and posts the same notification again.
     */
    private void showImageNotification(PushMessageBean pushMessage) {

        FirebaseTracker.getInstance(MyFirebaseMessagingService.this).logEvent("大图通知栏", "通知栏出现");
        Log.e("============", "notification");
        imageNotificationViews = new RemoteViews(getPackageName(), R.layout.push_info_iv_notification);
        //加载图片
        Message message = Message.obtain();
        message.what = 1;
        message.obj = pushMessage.getNotifyImageUrl();
        // The first message carries the URL for the Glide load; the second is an empty message
        // sent to the same handler.
        handler.sendMessage(message);
        handler.sendMessage(Message.obtain());
        //设置标题
        imageNotificationViews.setTextViewText(R.id.tv_notification_title, pushMessage.getIvNotifyTitle());
        //设置内容
        imageNotificationViews.setTextViewText(R.id.tv_notification_content, pushMessage.getIvNofityContent());
        //跳转界面bundle
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("web_url", pushMessage.getUrl());
        bundle.putString("action", "notification_image");
        intent.putExtras(bundle);
        PendingIntent pi = PendingIntent.getActivity(this, 6,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(pi);
        builder.setSmallIcon(R.drawable.small_logo);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setCustomContentView(imageNotificationViews);
        // The same RemoteViews serve as both collapsed and expanded layouts, so the bitmap set
        // later by the handler shows in both.
        builder.setCustomBigContentView(imageNotificationViews);
        builder.setAutoCancel(true);
        imageNotification = builder.build();
        notificationManager.notify(6, imageNotification);
    }


}
