/*
 * Runs the centre page of the lock-screen overlay, built in code around a ViewPager that is passed
 * in. It shows today's learning stats from AppPrefs and a random word from the bundled word.json
 * asset. It also shows push messages as an image or a sentence card; a message comes from a string
 * saved in AppPrefs when the view is built, or from a "message" broadcast while the view is
 * attached. Taps on the word controls post a sticky EventBus event, start MainActivity and then
 * hide the overlay. A main-thread Handler runs the delayed work: 100 retries a sentence push, 1000
 * picks a new word and 1001 restores the unlock hint. Sentence pushes that have no translation are
 * sent through a chain of RetryCallback requests that step through service indices 0 to 3.
 */
package com.solvonex.translator.view.screenLock;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bestgo.adsplugin.ads.AdsManager;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.solvonex.translator.App;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.api.LanguageList;
import com.solvonex.translator.api.TranslateCallback;
import com.solvonex.translator.api.Translator;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.helper.AdHelper;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.model.PushMessageBean;
import com.solvonex.translator.model.WordContentBean;
import com.solvonex.translator.ui.LockScreenManager;
import com.solvonex.translator.ui.activity.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ScreenCenterView extends FrameLayout {
    /**
     * Every startActivity call below adds FLAG_ACTIVITY_NEW_TASK, which Android requires when this
     * context is not an Activity.
     */
    private Context context;
    /**
     * Both push views stay null until their ViewStub is first inflated. A ViewStub removes itself
     * from the hierarchy when it inflates, so these cached references are the only way to reach
     * the cards again.
     */
    private View imagePushView;
    private View textPushView;
    /**
     * Reassigned on every showTextPush call, but it resolves to the same TextView each time
     * because textPushView is inflated only once; RetryCallback.onSuccess writes the translation
     * here.
     */
    TextView pushTranslateText;
    private LinearLayout translateLayout;
    /**
     * These three, and targetLanguage, are assigned only in translate(). retryTranslate reads
     * languageChecker and translator, so it works only after translate() has run; it is reached
     * only through callbacks that translate() creates.
     */
    private HistoryDao dataManager;
    private Translator translator;
    private LanguageList languageChecker;
    private String targetLanguage;
    private ViewPager viewPager;
    private ShimmerFrameLayout indicatorLayout;
    private final TextView slideUpHint;
    private final TextView learnCountView;
    private final TextView continuousDayView;
    private final TextView continueStatusView;
    private TextView wordView;
    private TextView phonogramView;
    private ImageButton voiceButton;
    private ImageButton favoriteButton;
    private ImageButton moreButton;
    private LinearLayout randomWordLayout;
    private LinearLayout originLayout;
    private LinearLayout phonogramLayout;
    /**
     * Set by refresh() and by handler message 1000; null when the word asset cannot be read or is
     * empty.
     */
    PushMessageBean currentWord;
    /**
     * The last push parsed by handleMessageJson. Handler message 100 re-shows this field, not the
     * bean that was offline at the time, so a newer message that arrives during the wait takes its
     * place.
     */
    PushMessageBean pendingMessage;

    public ScreenCenterView(Context context, ViewPager viewPager) {
        super(context);
        this.context = context;
        this.viewPager = viewPager;
        LayoutInflater.from(this.context).inflate(R.layout.screen_center_layout, this);
        indicatorLayout = (ShimmerFrameLayout) findViewById(R.id.sfl_indicator);
        slideUpHint = (TextView) findViewById(R.id.tv_slide_up_unlock);
        // setCompoundDrawables draws a drawable only with the bounds it already has, so the icon
        // needs a 56 by 56 pixel box set first, or it would not appear.
        Drawable drawable = context.getResources().getDrawable(R.drawable.icon_slid_up);
        drawable.setBounds(0, 0, 56, 56);
        slideUpHint.setCompoundDrawables(drawable, null, null, null);
        learnCountView = (TextView) findViewById(R.id.tv_screen_learn_count);
        continuousDayView = (TextView) findViewById(R.id.tv_screen_no_countinuous_day);
        continueStatusView = (TextView) findViewById(R.id.tv_is_continue);
        ImageView enterStudy = (ImageView) findViewById(R.id.iv_enter_study);
        ImageView enterTranslate = (ImageView) findViewById(R.id.iv_enter_translate);
        enterStudy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the unlock hint for a swipe tip. Message 1001, three seconds later, puts
                // back the icon and the unlock text. Repeated taps queue several 1001 messages,
                // and each one restores the same state.
                slideUpHint.setCompoundDrawables(null, null, null, null);
                slideUpHint.setText(getResources().getString(R.string.left_slide_learning));
                handler.sendEmptyMessageDelayed(1001, 3000L);
            }
        });
        
        enterTranslate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                slideUpHint.setCompoundDrawables(null, null, null, null);
                slideUpHint.setText(getResources().getString(R.string.right_slide_details));
                handler.sendEmptyMessageDelayed(1001, 3000L);
            }
        });
        // Replays a push saved earlier so it still shows on a newly built lock screen. The tap
        // handlers on the cards clear the saved string with setMessage(""), so a message the user
        // acted on is not shown again.
        String msg = AppPrefs.getMessage();
        if (!msg.isEmpty()) {
            handleMessageJson(msg);
        }
        
        ImageButton moreImage = (ImageButton) findViewById(R.id.ib_screen_center_more);
        moreImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showMorePopup(view);
                FirebaseTracker.getInstance(context).logEvent("点击锁屏右上角更多图标", "点击成功");
            }
        });
        wordView = (TextView) findViewById(R.id.tv_lockscreen_word);
        phonogramView = (TextView) findViewById(R.id.tv_lockscreen_phonogram);
        voiceButton = (ImageButton) findViewById(R.id.ib_lockscreen_voice);
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three word buttons and the two word rows differ only in the action type and
                // the analytics source they pass. Voice and phonogram taps use the play-voice
                // action; favourite and origin taps use the add-favourite action. The overlay is
                // hidden only after MainActivity has been started.
                openMainWithWord("need_translate_play_voice", "screen_play_voice_click");
                LockScreenManager.hideOverlay();
            }
        });
        favoriteButton = (ImageButton) findViewById(R.id.ib_lockscreen_favorite);
        favoriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openMainWithWord("need_translate_add_favorite", "screen_favorite_click");
                LockScreenManager.hideOverlay();
            }
        });
        moreButton = (ImageButton) findViewById(R.id.ib_lockscreen_more);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openMainWithWord("need_translate", "screen_more_click");
                LockScreenManager.hideOverlay();
                FirebaseTracker.getInstance(context).logEvent("点击锁屏单词翻译图标", "点击");
            }
        });
        randomWordLayout = (LinearLayout) findViewById(R.id.ll_lockscreen_random_word);
        originLayout = (LinearLayout) findViewById(R.id.ll_lockscreen_orgin);
        originLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openMainWithWord("need_translate_add_favorite", "screen_random_click");
                LockScreenManager.hideOverlay();
            }
        });
        phonogramLayout = (LinearLayout) findViewById(R.id.ll_lockscreen_phonogram);
        phonogramLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openMainWithWord("need_translate_play_voice", "screen_random_voice_click");
                LockScreenManager.hideOverlay();
            }
        });
        // Must come last, because refresh() writes to wordView, phonogramView and
        // randomWordLayout, which are only found just above.
        refresh();
    }

    /**
     * Refreshes the stats and the word each time the lock-screen window becomes visible; the
     * constructor's call covers only the first showing.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            refresh();
        }
        Log.e("锁屏是否可见", "visibility = " + visibility);
    }

    /**
     * Resets the unlock hint, then recomputes both counters and draws a new random word; it reads
     * only AppPrefs and the word asset.
     */
    void refresh() {
        slideUpHint.setText(getResources().getString(R.string.slide_up_to_unlock));
        
        // The stored value is compared with today's day of the year. For example, a stored 45 and
        // a current 46 reset the known-word count to 0 before it is shown.
        long saveTime = AppPrefs.getPreEnterWordStudy();
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_YEAR);
        if (day != saveTime) {
            AppPrefs.setKnowStudyWord(0);
        }
        
        int wordCount = AppPrefs.getKnowStudyWord();
        learnCountView.setText(String.valueOf(wordCount));
        
        int saveDay = AppPrefs.getLastTimesLearnDay();
        Calendar calendar = Calendar.getInstance();
        int newDay = calendar.get(Calendar.DAY_OF_YEAR);
        // The gap in days between the last learning day and today picks the status. With a streak
        // of 3 and a gap of 0 it shows "continuous", 3. With a streak of 0, a gap of 0 and 5 words
        // it shows "continuous", 1. With a streak of 0 and 0 words it shows "not continuous", 1.
        // Otherwise it shows "not continuous" with the gap: last day 40 and today 43 show 3.
        int delaiDays = newDay - saveDay;
        int noCount = AppPrefs.getContinuousLearnDays();
        if (noCount >= 1 && delaiDays == 0) {
            continueStatusView.setText(R.string.continuous_learning);
            continuousDayView.setText(String.valueOf(noCount));
        } else if (noCount == 0 && delaiDays == 0 && wordCount != 0) {
            continueStatusView.setText(R.string.continuous_learning);
            continuousDayView.setText(String.valueOf(1));
        } else if (noCount == 0 && wordCount == 0) {
            continueStatusView.setText(R.string.no_continuous_learning);
            continuousDayView.setText(String.valueOf(1));
        } else {
            continueStatusView.setText(R.string.no_continuous_learning);
            // A gap of zero is shown as 1 so the counter never reads 0.
            if (delaiDays == 0) {
                delaiDays = 1;
            }
            continuousDayView.setText(String.valueOf(delaiDays));
        }
        currentWord = getRandomWord();
        if (currentWord != null) {
            wordView.setText(currentWord.getWords_ori());
            phonogramView.setText(currentWord.getWords_trans());
        } else {
            // With no word available, the whole random-word row is hidden rather than left with
            // stale text.
            randomWordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the word from the text on screen, not from currentWord, so it sends whatever is
     * displayed, trimmed. The bean is posted as a sticky event so MainActivity still receives it
     * when it registers after starting. CLEAR_TOP brings an existing MainActivity forward and
     * removes the activities above it.
     */
    public void openMainWithWord(String wordAction, String source) {
        String word = wordView.getText().toString().trim();
        PushMessageBean translateBean = new PushMessageBean();
        translateBean.setWords_ori(word);
        translateBean.setType(wordAction);
        org.greenrobot.eventbus.EventBus.getDefault().postSticky(translateBean);
        Intent intent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("source", source);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Parses the whole asset on each call and picks an index as floor(random × size), always in
     * 0..size-1; a list of 200 and a random value of 0.999 give index 199. The entry's phase
     * becomes words_ori and its phonogram becomes words_trans. It returns null on an IOException
     * or an empty list.
     */
    public PushMessageBean getRandomWord() {
        try {
            InputStream stream = context.getAssets().open("word.json");
            Type listType = new TypeToken<ArrayList<WordContentBean>>() {
            }.getType();
            JsonReader reader = new JsonReader(new InputStreamReader(stream));
            Gson gson = new Gson();
            ArrayList<WordContentBean> wordList = gson.fromJson(reader, listType);
            if (wordList.size() > 0 && wordList != null) {
                int luckyId = (int) (Math.random() * wordList.size());
                WordContentBean bean = wordList.get(luckyId);
                PushMessageBean wordsOut = new PushMessageBean();
                wordsOut.setType("1");
                wordsOut.setWords_ori(bean.getPhase());
                wordsOut.setWords_trans(bean.getPhonogram());
                return wordsOut;
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Shows a small popup just below the corner "more" button. On the platform versions this code
     * targets, a PopupWindow dismisses on outside touches only when it has a background drawable,
     * which is why an empty BitmapDrawable is set.
     */
    private void showMorePopup(View anchorView) {
        final PopupWindow popupWindow = new PopupWindow(context);
        View closeView = LayoutInflater.from(context).inflate(R.layout.view_close_screen_lock, null);
        popupWindow.setContentView(closeView);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.update();
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        popupWindow.showAsDropDown(anchorView);
        View contentView = popupWindow.getContentView();

        // Tapping anywhere on the popup's content dismisses it, opens MainActivity with its drawer
        // flagged open and hides the overlay. An interstitial ad may then follow.
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putBoolean("openDrawer", true);
                bundle.putString("source", "screen_close_click");
                intent.putExtras(bundle);
                context.startActivity(intent);
                LockScreenManager.hideOverlay();

                // The remote config value defaults to "1", so the interstitial step runs unless
                // the config turns it off. The ad is shown only when AdsManager reports it ready,
                // and the readiness is logged either way.
                String data = AdsManager.getInstance(context).getConfig("enter_full_screen", "1");
                if (data.equals("1")) {
                    if (AdsManager.getInstance(context).isFullAdReady()) {
                        AdHelper.showInterstitial(context, 1);
                        FirebaseTracker.getInstance(context).logEvent("全屏广告", "退出锁屏", "广告准备好");
                    } else {
                        FirebaseTracker.getInstance(context).logEvent("全屏广告", "退出锁屏", "广告没准备好");
                    }
                    AdHelper.logAdEvent(context, "");
                }
                FirebaseTracker.getInstance(context).logEvent("点击 close screen lock", "点击成功");
            }
        });
    }

    /**
     * Listens for two custom actions. The receiver is registered on the App instance, not on the
     * view's context, so it must be unregistered explicitly in onDetachedFromWindow.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("message");
        intentFilter.addAction("lock_screen");
        // Only senders holding the app's signature permission reach it, so other apps cannot put
        // content on the lock screen.
        App.getInstance().registerReceiver(screenReceiver, intentFilter, "com.solvonex.translator.permission.SCREEN_MESSAGE", null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration and unregistration rely on the framework pairing attach with detach;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerScreenReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App.getInstance().unregisterReceiver(screenReceiver);
    }

    /**
     * Registered without a scheduler Handler, so onReceive runs on the main thread and may touch
     * views directly. "message" carries the push JSON in its "message" extra; "lock_screen" only
     * asks the Handler to draw a new word.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("message")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String messageStr = bundle.getString("message");
                    handleMessageJson(messageStr);
                }
            }
            if (intent.getAction().equals("lock_screen")) {
                handler.sendEmptyMessage(1000);
            }
        }
    };
    /**
     * Built during construction, so it binds to the constructing thread's looper. That must be the
     * UI thread, because every message here updates views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                showTextPush(pendingMessage);
            }
            if (msg.what == 1000) {
                // Same word pick as at the end of refresh(), but without recomputing the stats.
                currentWord = getRandomWord();
                if (currentWord != null) {
                    wordView.setText(currentWord.getWords_ori());
                    phonogramView.setText(currentWord.getWords_trans());
                } else {
                    randomWordLayout.setVisibility(View.GONE);
                }
            }
            if (msg.what == 1001) {
                // Undoes the tip shown by the two enter buttons; the bounds are set again for the
                // same reason as in the constructor.
                Drawable drawable = context.getResources().getDrawable(R.drawable.icon_slid_up);
                drawable.setBounds(0, 0, 56, 56);
                slideUpHint.setCompoundDrawables(drawable, null, null, null);
                slideUpHint.setText(getResources().getString(R.string.slide_up_to_unlock));
            }
        }
    };

    /**
     * Parses the JSON into pendingMessage and shows it only when its country is "global" or
     * matches the device locale's country, ignoring case, so "us" matches "US". An empty or
     * missing country drops the message.
     */
    private void handleMessageJson(String messageStr) {
        Gson gson = new Gson();
        if (TextUtils.isEmpty(messageStr)) {
            return;
        } else {
            pendingMessage = gson.fromJson(messageStr, PushMessageBean.class);
        }
        String country = pendingMessage.getCountry();
        if (pendingMessage == null || TextUtils.isEmpty(pendingMessage.getCountry())) {
            return;
        }
        // Type "image" goes to the image card and "sentence" to the text card. Any other type
        // shows nothing, yet the display event is still logged. The logged event differs by
        // whether channelName is empty.
        if ("global".equals(country)) {
            String type = pendingMessage.getType();
            if ("image".equalsIgnoreCase(type)) {
                showImagePush(pendingMessage);
            } else if ("sentence".equalsIgnoreCase(type)) {
                showTextPush(pendingMessage);
            }
            if (TextUtils.isEmpty(pendingMessage.getChannelName())) {
                FirebaseTracker.getInstance(context).logEvent("锁屏上成功展示消息", "成功展示");
            } else {
                FirebaseTracker.getInstance(context).logEvent("接口锁屏上成功展示消息", "成功展示");
            }
        } else if (pendingMessage.getCountry().equalsIgnoreCase(Locale.getDefault().getCountry())) {
            String type = pendingMessage.getType();
            if ("image".equalsIgnoreCase(type)) {
                showImagePush(pendingMessage);
            } else if ("sentence".equalsIgnoreCase(type)) {
                showTextPush(pendingMessage);
            }
            if (TextUtils.isEmpty(pendingMessage.getChannelName())) {
                FirebaseTracker.getInstance(context).logEvent("锁屏上成功展示消息", "成功展示");
            } else {
                FirebaseTracker.getInstance(context).logEvent("接口锁屏上成功展示消息", "成功展示");
            }
        }
    }

    /**
     * Inflates the image card once, makes it the only visible card and fills it from the bean,
     * with Glide loading news_image centre-cropped. The listeners are set again on each call so
     * they capture the newest bean.
     */
    public void showImagePush(final PushMessageBean bean) {
        if (imagePushView == null) {
            imagePushView = ((ViewStub) findViewById(R.id.vs_push_message_image)).inflate();
        }
        imagePushView.setVisibility(View.VISIBLE);
        if (textPushView != null) {
            textPushView.setVisibility(View.GONE);
        }
        ImageView imageView = (ImageView) imagePushView.findViewById(R.id.iv_message_image);
        Glide.with(context).load(bean.getNews_image()).centerCrop().into(imageView);
        TextView title = (TextView) imagePushView.findViewById(R.id.tv_message_push_image);
        title.setText(bean.getWords_ori());
        TextView time = (TextView) imagePushView.findViewById(R.id.tv_push_message_image_time);
        time.setText(bean.getTime());
        ImageButton cancel = (ImageButton) imagePushView.findViewById(R.id.ib_screen_center_image_cancel);
        TextView mContentTitle = (TextView) imagePushView.findViewById(R.id.tv_screen_center_image_title);
        mContentTitle.setText(bean.getNews_title());

        final ShimmerFrameLayout load = (ShimmerFrameLayout) imagePushView.findViewById(R.id.sfl_push_message_image);
        load.startShimmer();
        // Cancel only hides the card and stops the shimmer; it does not clear the saved message,
        // so that message reappears the next time the view is built.
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePushView.setVisibility(View.GONE);
                load.stopShimmer();
            }
        });
        load.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action field picks the target: "openApp" opens the app screen, "browser"
                // opens the URL flow, and anything else only hides the card. In every case the
                // saved message is cleared.
                String action = bean.getAction();
                if ("openApp".equals(action)) {
                    openAppFromPush(bean, "screen_msg_open_app");
                } else if ("browser".equals(action)) {
                    openWebFromPush(bean, "screen_msg_open_app_url");
                }
                imagePushView.setVisibility(View.GONE);
                AppPrefs.setMessage("");
            }
        });
    }

    /**
     * Inflates the text card once, then fills and shows it. When words_trans is exactly empty, the
     * translation comes from the network: offline, it queues message 100 after 10 × 60 × 1000 =
     * 600000 ms, ten minutes, and returns before the card is shown; online, it starts translate(),
     * and the text arrives later through RetryCallback.
     */
    public void showTextPush(final PushMessageBean bean) {
        if (textPushView == null) {
            textPushView = ((ViewStub) findViewById(R.id.vs_push_message_no_image)).inflate();
        }
        // Looked up before the early return so the translation callback always has a target view.
        pushTranslateText = (TextView) textPushView.findViewById(R.id.tv_push_message_no_image_translate);
        if ("".equals(bean.getWords_trans())) {
            if (!isNetworkAvailable(context)) {
                handler.sendEmptyMessageDelayed(100, 10 * 60 * 1000);
                return;
            } else {
                translate(bean);
            }

        } else {
            pushTranslateText.setText(bean.getWords_trans());
        }
        textPushView.setVisibility(View.VISIBLE);
        if (imagePushView != null) {
            imagePushView.setVisibility(View.GONE);
        }
        TextView content = (TextView) textPushView.findViewById(R.id.tv_push_message_no_image_origin);
        translateLayout = (LinearLayout) textPushView.findViewById(R.id.ll_translate);
        // The translation row and the shimmer area below both run the same action dispatch, hide
        // the card and clear the saved message.
        translateLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String action = bean.getAction();
                if ("openApp".equals(action)) {
                    openAppFromPush(bean, "screen_msg_open_app");
                } else if ("browser".equals(action)) {
                    openWebFromPush(bean, "screen_msg_open_app_url");
                }
                textPushView.setVisibility(View.GONE);
                AppPrefs.setMessage("");
            }
        });
        content.setText(bean.getWords_ori());
        TextView time = (TextView) textPushView.findViewById(R.id.tv_push_message_no_image_time);
        time.setText(bean.getTime());
        ImageButton cancel = (ImageButton) textPushView.findViewById(R.id.ib_screen_center_no_image_cancel);
        TextView mContentTitle = (TextView) textPushView.findViewById(R.id.tv_screen_center_no_image_title);
        mContentTitle.setText(bean.getNews_title());

        final ShimmerFrameLayout load = (ShimmerFrameLayout) textPushView.findViewById(R.id.sfl_push_message_no_image);
        load.startShimmer();
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                textPushView.setVisibility(View.GONE);
                load.stopShimmer();
            }
        });
        load.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String action = bean.getAction();
                if ("openApp".equals(action)) {
                    openAppFromPush(bean, "screen_msg_open_app");
                } else if ("browser".equals(action)) {
                    openWebFromPush(bean, "screen_msg_open_app_url");
                }
                textPushView.setVisibility(View.GONE);
                AppPrefs.setMessage("");
            }
        });
    }

    /**
     * Posts the whole push bean as a sticky event for MainActivity to pick up. setFlags replaces
     * any flags already on the intent with NEW_TASK alone.
     */
    private void openAppFromPush(PushMessageBean bean, String source) {
        org.greenrobot.eventbus.EventBus.getDefault().postSticky(bean);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("source", source);
        intent.putExtras(bundle);
        context.startActivity(intent);
        LockScreenManager.hideOverlay();
        FirebaseTracker.getInstance(context).logEvent("点击锁屏按钮进入app", "进入成功");
    }

    /**
     * Passes the URL and message metadata to MainActivity as extras. message_id must be a decimal
     * integer string; otherwise Integer.parseInt throws NumberFormatException before the activity
     * starts. CLEAR_TASK with NEW_TASK clears the app's existing task before MainActivity
     * launches.
     */
    private void openWebFromPush(PushMessageBean bean, String source) {
        final Intent intent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("web_url", bean.getUrl());
        bundle.putString("action", "screen_lock_msg");
        bundle.putString("source", source);
        bundle.putInt("message_id", Integer.parseInt(bean.getMessage_id()));
        bundle.putString("channel_name", bean.getChannelName());
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        LockScreenManager.hideOverlay();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Runs the indicator shimmer only while the view is visible, so it does not animate while
        // hidden.
        if (visibility == View.VISIBLE) {
            indicatorLayout.startShimmer();
        } else {
            indicatorLayout.stopShimmer();
        }
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise it reports
     * NetworkInfo.isAvailable().
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * The target language is the "target" column of HistoryDao's language choice 0, and the source
     * is always "en". The first attempt uses index 0 when hasGoogleCode accepts the target and
     * index 1 otherwise. Each RetryCallback carries its own index so a failure can pick the next
     * one.
     */
    private void translate(PushMessageBean bean) {
        dataManager = HistoryDao.getInstance(context);
        ContentValues values = dataManager.getChooseLanguage(0);
        targetLanguage = values.getAsString("target");
        translator = new Translator(context);
        languageChecker = new LanguageList(context);
        if (languageChecker.hasGoogleCode(targetLanguage)) {
            translator.translate("en", targetLanguage, bean.getWords_ori(), 0, new RetryCallback("en", targetLanguage, bean.getWords_ori(), 0));
        } else {
            translator.translate("en", targetLanguage, bean.getWords_ori(), 1, new RetryCallback("en", targetLanguage, bean.getWords_ori(), 1));
        }
    }

    // After a failed request, moves on to the next translation service the target language supports.
    private void retryTranslate(String sourceLang, String targetLang, String sourceText, int retryCount, String error) {
        // Each failure logs the index that failed and tries the next index the target supports.
        // When both checks pass it tries 0, 1, 2, 3 and then stops. With only hasGoogleCode it
        // tries 0, 2 and then stops. With only hasMicrosoftCode it tries 1, 3 and then stops. An
        // index outside its branch's sequence ends the chain.
        if (languageChecker.hasGoogleCode(targetLang) && languageChecker.hasMicrosoftCode(targetLang)) {
            if (retryCount == 0) {
                FirebaseTracker.getInstance(App.getInstance()).
                        logEvent("翻译接口_ScreenCenter", "Google_Free", "请求失败");
                translator.translate(sourceLang, targetLang, sourceText, 1, new RetryCallback(sourceLang, targetLang, sourceText, 1));
            } else if (retryCount == 1) {
                FirebaseTracker.getInstance(App.getInstance()).
                        logEvent("翻译接口_ScreenCenter", "Microsoft_Free", "请求失败");
                translator.translate(sourceLang, targetLang, sourceText, 2, new RetryCallback(sourceLang, targetLang, sourceText, 2));
            } else if (retryCount == 2) {
                FirebaseTracker.getInstance(App.getInstance()).
                        logEvent("翻译接口_ScreenCenter", "Google", "请求失败");
                translator.translate(sourceLang, targetLang, sourceText, 3, new RetryCallback(sourceLang, targetLang, sourceText, 3));
            } else {
                FirebaseTracker.getInstance(App.getInstance()).
                        logEvent("翻译接口_ScreenCenter", "Microsoft", "请求失败");
            }

        } else if (languageChecker.hasGoogleCode(targetLang) && !languageChecker.hasMicrosoftCode(targetLang)) {
            if (retryCount == 0) {
                FirebaseTracker.getInstance(App.getInstance()).
                        logEvent("翻译接口_ScreenCenter", "Google_Free", "请求失败");
                translator.translate(sourceLang, targetLang, sourceText, 2, new RetryCallback(sourceLang, targetLang, sourceText, 2));
            } else if (retryCount == 2) {
                FirebaseTracker.getInstance(App.getInstance()).
                        logEvent("翻译接口_ScreenCenter", "Google", "请求失败");
            }
        } else if (!languageChecker.hasGoogleCode(targetLang) && languageChecker.hasMicrosoftCode(targetLang)) {
            if (retryCount == 1) {
                FirebaseTracker.getInstance(App.getInstance()).
                        logEvent("翻译接口_ScreenCenter", "Microsoft_Free", "请求失败");
                translator.translate(sourceLang, targetLang, sourceText, 3, new RetryCallback(sourceLang, targetLang, sourceText, 3));
            } else if (retryCount == 3) {
                FirebaseTracker.getInstance(App.getInstance()).
                        logEvent("翻译接口_ScreenCenter", "Microsoft", "请求失败");
            }
        }
    }


    /**
     * Holds one request's arguments together with the service index it used, so onError can hand
     * all of them to retryTranslate unchanged.
     */
    private class RetryCallback implements TranslateCallback {
        private int attempt = 0;
        private String sourceLang;
        private String targetLang;
        private String sourceText;

        private RetryCallback(String sourceLang, String targetLang, String sourceText, int attempt) {
            this.sourceLang = sourceLang;
            this.targetLang = targetLang;
            this.sourceText = sourceText;
            this.attempt = attempt;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onError(String message, int errorCode) {
            retryTranslate(sourceLang, targetLang, sourceText, attempt, message);
        }

        @Override
        public void onSuccess(String translated, int requestId) {
            // requestId is ignored, so whichever request succeeds writes its text straight into
            // the card.
            pushTranslateText.setText(translated);
        }

        @Override
        public void onFinish() {

        }
    }
}
