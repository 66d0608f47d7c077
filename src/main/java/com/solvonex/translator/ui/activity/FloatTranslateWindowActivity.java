/*
 * Runs a small translation window: text arrives from the clipboard or the keyboard, is translated
 * after a 500 ms pause in typing, and the result can be spoken, copied or opened in MainActivity.
 * Edits to the source field go through a TextWatcher that debounces into requestTranslate.
 * requestTranslate picks a first API by whether the target has a Google code, and
 * TranslateResultListener hands failures to handleTranslateFailure, which retries the same text
 * with the next API in a fixed chain. Speaking streams TTS audio through a MediaPlayer while a
 * looping dialog shows, and finished playback may lead to a full-screen ad chosen by
 * voiceAdCounter. For non-VIP users, initViews also loads a banner, attempts a full-screen ad and
 * may leave the close button without a listener until an ad event attaches one.
 */
package com.solvonex.translator.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bestgo.adsplugin.ads.AdItem;
import com.bestgo.adsplugin.ads.AdManager;
import com.bestgo.adsplugin.ads.listener.AdListenerAdapter;
import com.crashlytics.android.Crashlytics;
import com.solvonex.translator.App;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.adapter.CopyLanguageAdapter;
import com.solvonex.translator.api.LanguageList;
import com.solvonex.translator.api.TranslateCallback;
import com.solvonex.translator.api.Translator;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.helper.AdHelper;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.DensityUtil;
import com.solvonex.translator.helper.NetworkUtils;
import com.solvonex.translator.helper.ScreenUtils2;
import com.solvonex.translator.helper.TextCheckUtils;
import com.solvonex.translator.helper.ToastUtils;
import com.solvonex.translator.model.PushMessageBean;
import com.solvonex.translator.model.SimpleLanguageBean;
import com.speech.tts.client.TtsUrlBuilder;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FloatTranslateWindowActivity extends AppCompatActivity {

    /**
     * Replaced by showVoiceDialog on each voice request and nulled in onDestroy; the playback
     * callbacks only cancel it and consider a voice ad while it is non-null.
     */
    private AppCompatDialog voiceDialog;
    /**
     * Holds only the most recently created player, which onDestroy releases.
     */
    private MediaPlayer voicePlayer;

    /**
     * Gets its click listener at once for VIP users, and otherwise from setupCloseButton's random
     * draw or from the ad listener, so for a while it can have none.
     */
    LinearLayout closeButton;
    private Context context;

    /**
     * Parent whose focused child dispatchTouchEvent checks when deciding whether to hide the
     * keyboard.
     */
    private RelativeLayout rootLayout;

    private RelativeLayout floatButtonLayout;

    private ClipboardManager clipboard;

    private TextView targetLanguageView;
    private ImageView targetVoiceButton;
    private ImageView sourceVoiceButton;

    private ProgressBar translateProgress;
    private ImageButton clearButton;
    private EditText sourceEditText;
    private TextView resultView;
    private FrameLayout bottomAdContainer;

    private FrameLayout fullAdProgressLayout;
    private ProgressBar adProgressBar;

    private Translator translateApi;

    private PopupWindow languagePopup;
    private LanguageList languageList;
    private HistoryDao historyDao;

    private WindowManager windowManager;
    private boolean mainAppOpened;

    /**
     * Latest full text of the source field. delayedTranslateTask reads it when it runs, not when
     * it was posted, so a deferred run translates the newest text.
     */
    private String currentText;
    /**
     * Text captured just before each edit. afterTextChanged compares against it, so an edit that
     * leaves the content identical schedules no request.
     */
    private String previousText;

    private String sourceLanguage = "";
    private String targetLanguage = "";

    /**
     * Debounced translation step. afterTextChanged removes and reposts it with a 500 ms delay, so
     * typing "h", "he", "hel" within that time yields one request for "hel".
     */
    private Runnable delayedTranslateTask = new Runnable() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(currentText)) {
                // Uses the language fields as they are at run time, so a target picked during the
                // delay applies to this request.
                requestTranslate(sourceLanguage, targetLanguage, currentText);
                FirebaseTracker.getInstance(context).logEvent("API_复制_实时", languageList.getDisplayName(0, sourceLanguage), currentText);
            }

        }
    };
    private int pendingState = -1;
    /**
     * Created during construction on the UI thread, so posted tasks such as the debounce and the
     * ad delays run there and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Copied from the "isHalf" intent extra. 0 clears both fields, 1 fills the source from the
     * clipboard, and any other value leaves them as they are.
     */
    private int halfMode = 0;
    /**
     * Incremented on each showFullScreenAd call and decremented when no ad was ready, so a skipped
     * attempt does not count toward the every-n rule.
     */
    private int fullScreenAdCounter = 0;
    /**
     * Incremented on each voice request and decremented in showVoiceFullScreenAd when no ad is
     * ready, which lets the next playback try again.
     */
    private int voiceAdCounter = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdManager.getInstance(this).logPage("快速翻译界面");
        FirebaseTracker.getInstance(context).logEvent("复制翻译小窗口", "页面出现");
        // The layout must be set before init, because initViews finds its views with findViewById.
        setContentView(R.layout.window_float_translate);
        // Read before init because initViews switches on this value near its end.
        halfMode = getIntent().getIntExtra("isHalf", 0);
        init(this);
    }

    /**
     * Stores the context and builds the translator, DAO and language list. It loads the saved
     * language pair before initViews, because initViews labels the target button from
     * targetLanguage.
     */
    public void init(Context context) {
        this.context = context;
        translateApi = new Translator(context);
        historyDao = HistoryDao.getInstance(context);
        languageList = new LanguageList(context);
        // One saved record supplies both codes under the "origin" and "target" keys;
        // setTargetLanguage later writes the target back through the same DAO.
        ContentValues languageRecord = historyDao.getChooseLanguage(3);
        sourceLanguage = languageRecord.getAsString("origin");
        targetLanguage = languageRecord.getAsString("target");

        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        initViews();
    }

    //Initialize the view
    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rl_translate_window_root);
        floatButtonLayout = (RelativeLayout) findViewById(R.id.rl_float_button_translate);
        fullAdProgressLayout = (FrameLayout) findViewById(R.id.fl_full_ad_progress);
        adProgressBar = (ProgressBar) findViewById(R.id.pb_wait_ad);
        //Close the window
        closeButton = (LinearLayout) findViewById(R.id.ib_float_button_translate_cancel);

        //The voice of the source language
        sourceVoiceButton = (ImageView) findViewById(R.id.ib_float_button_translate_play_voice);
        sourceVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AdManager.getInstance(getApplication()).logEvent("快速翻译界面", "发音");
                FirebaseTracker.getInstance(context).logEvent("复制翻译小窗口", "源语言发音按钮点击");
                // Nothing is spoken for an empty or whitespace-only source, although the click has
                // already been logged.
                if (TextUtils.isEmpty(sourceEditText.getText().toString().trim())) {
                    return;
                }
                // The voice code only decides whether the language can be spoken; the code passed
                // to playVoice is resolved again from the language's display name.
                String shortHand = languageList.getVoiceCode(sourceLanguage);
                if (!TextUtils.isEmpty(shortHand)) {
                    // Setting the animation drawable first is what makes the cast on the next line
                    // valid.
                    sourceVoiceButton.setImageResource(R.drawable.animator_play_voice_one_big);
                    AnimationDrawable animationDrawable = (AnimationDrawable) sourceVoiceButton.getDrawable();
                    animationDrawable.start();
                    showVoiceDialog();
                    // Counted before playback, so showVoiceFullScreenAd, reached when playback
                    // ends, sees this request.
                    voiceAdCounter++;
                    playVoice(languageList.findShorthand(languageList.getDisplayName(3, sourceLanguage)), sourceEditText.getText().toString().trim());
                } else {
                    showVoiceUnsupportedDialog();
                }
            }
        });

        //Clear the content button
        clearButton = (ImageButton) findViewById(R.id.ib_clean_content_float_button_translate);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdManager.getInstance(getApplication()).logEvent("快速翻译界面", "清空内容");
                FirebaseTracker.getInstance(context).logEvent("复制翻译小窗口", "清除源语言内容点击");
                // Emptying the field reaches afterTextChanged with zero length, which schedules
                // nothing, so the result is cleared here directly.
                sourceEditText.setText("");
                resultView.setText("");
            }
        });

        //The voice of the target language
        targetVoiceButton = (ImageView) findViewById(R.id.ib_float_button_translate_play_voice_two);
        targetVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AdManager.getInstance(getApplication()).logEvent("快速翻译界面", "发音");
                FirebaseTracker.getInstance(context).logEvent("复制翻译小窗口", "目标语言发音点击");
                // Same guard as the source button, applied to the translated text.
                if (TextUtils.isEmpty(resultView.getText().toString().trim())) {
                    return;
                }
                String shortHand = languageList.getVoiceCode(targetLanguage);
                if (!TextUtils.isEmpty(shortHand)) {
                    targetVoiceButton.setImageResource(R.drawable.animator_play_voice_one_big);
                    AnimationDrawable animationDrawable = (AnimationDrawable) targetVoiceButton.getDrawable();
                    animationDrawable.start();
                    showVoiceDialog();
                    voiceAdCounter++;
                    // Speaks the trimmed result in the target language, with the code resolved the
                    // same way as on the source side.
                    playVoice(languageList.findShorthand(languageList.getDisplayName(3, targetLanguage)), resultView.getText().toString().trim());
                } else {
                    showVoiceUnsupportedDialog();
                }

            }
        });

        //To select the target language button
        targetLanguageView = (TextView) findViewById(R.id.tv_float_button_translate_to_language);
        // Shows the display name of the saved target code; setTargetLanguage later replaces it
        // with the full name of a picked entry.
        targetLanguageView.setText(languageList.getDisplayName(3, targetLanguage));
        targetLanguageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdManager.getInstance(getApplication()).logEvent("快速翻译界面", "选择语言");
                FirebaseTracker.getInstance(context).logEvent("复制翻译小窗口", "目标语言选择点击");
                showListPopupWindow(view);
            }
        });

        //The original text
        sourceEditText = (EditText) findViewById(R.id.et_float_button_translate_from_text);
        sourceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs before every edit, so previousText is set by the time afterTextChanged
                // compares against it.
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                currentText = editable.toString();
                // Empty text and unchanged text both skip scheduling, so deleting all input leaves
                // the last result on screen until it is cleared.
                if (currentText.length() > 0 && !previousText.equals(currentText)) {
                        if (!TextUtils.isEmpty(currentText)) {
                            // Dropping the pending run first means only the last edit in a 500 ms
                            // burst is translated.
                            handler.removeCallbacks(delayedTranslateTask);
                            FirebaseTracker.getInstance(context).logEvent("复制翻译小窗口", "去翻译");
                            handler.postDelayed(delayedTranslateTask,500);
                        } else {
                            resultView.setText("");
                        }

                }
            }
        });

        //The text of the results
        resultView = (TextView) findViewById(R.id.tv_float_translate_to_text_result);
        // Lets a long translation scroll inside the view.
        resultView.setMovementMethod(ScrollingMovementMethod.getInstance());

        ImageView ibCopy = (ImageView) findViewById(R.id.ib_float_translate_copy);
        ibCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdManager.getInstance(getApplication()).logEvent("快速翻译界面", "复制");
                copyResult();
            }
        });
        //Enter the application button
        ImageView openButton = (ImageView) findViewById(R.id.ib_float_translate_open_in_main_app);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInMainApp();
            }
        });

        translateProgress = (ProgressBar) findViewById(R.id.progress_bar_float_button_translate);

        bottomAdContainer = (FrameLayout) findViewById(R.id.fl_float_button_translate_bottom_ads);


        // Must come after the watcher and resultView are set up. clearInput writes to resultView,
        // and a paste goes through the watcher, which schedules the debounced translation of the
        // clipboard text.
        switch (halfMode) {
            case 0:
                clearInput();
                break;
            case 1:
                pasteFromClipboard();
                break;
            default:
                break;
        }

        // VIP users get the close button wired at once and no ads; everyone else gets the ad
        // listener, a banner and a full-screen ad attempt.
        if (!AppPrefs.isPayVip()) {
            AdManager.getInstance(this).addListener(new AdListenerAdapter() {

                @Override
                public void onAdLoaded(AdItem adItem, int index) {
                    super.onAdLoaded(adItem, index);
                }

                @Override
                public void onAdLoadFailed(AdItem adItem, int index, String message) {
                    super.onAdLoadFailed(adItem, index, message);
                    // If setupCloseButton left the close button without a listener, a failed load
                    // of an item of one of these types at index 0 attaches one, so the window can
                    // still be closed.
                    if ((adItem.getType() == 15 || adItem.getType() == 6 || adItem.getType() == 2) && index == 0) {
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FirebaseTracker.getInstance(context).logEvent("复制翻译小窗口", "点击取消x按钮");
                                AdManager.getInstance(getApplication()).logEvent("快速翻译界面", "关闭");
                                finish();
                            }
                        });
                    }
                }

                @Override
                public void onAdOpened(AdItem adItem, int index) {
                    super.onAdOpened(adItem, index);
                }

                @Override
                public void onAdClicked(AdItem adItem, int index) {
                    super.onAdClicked(adItem, index);
                }

                @Override
                public void onAdClosed(AdItem adItem, int index) {
                    super.onAdClosed(adItem, index);
                    // Closing such an ad attaches the same close listener, which covers the case
                    // where the ad loaded and was shown.
                    if ((adItem.getType() == 15 || adItem.getType() == 6 || adItem.getType() == 2) && index == 0) {
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FirebaseTracker.getInstance(context).logEvent("复制翻译小窗口", "点击取消x按钮");
                                AdManager.getInstance(getApplication()).logEvent("快速翻译界面", "关闭");
                                finish();
                            }
                        });
                    }
                }

            });

            loadBannerAd();
            showFullScreenAd();
        } else {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FirebaseTracker.getInstance(context).logEvent("复制翻译小窗口", "点击取消x按钮");
                    AdManager.getInstance(getApplication()).logEvent("快速翻译界面", "关闭");
                    finish();
                }
            });
        }


    }

    /**
     * Parses the remote threshold for setupCloseButton, then shows the banner in the bottom
     * container.
     */
    private void loadBannerAd() {

        String buttonClickControl = AdManager.getInstance(this).getConfig("float_window_clickable_count_ctrl", "0");

        // A remote value that is not an integer throws NumberFormatException here.
        int ctrlCount = Integer.parseInt(buttonClickControl);

        setupCloseButton(ctrlCount);

        AdHelper.showBannerIn(FloatTranslateWindowActivity.this, 0, bottomAdContainer, null, "", false);


    }

    /**
     * Draws a number from 0 to 99 and wires the close listener only when the number exceeds
     * ctrlCount. With ctrlCount 30 that happens for 69 of 100 draws (31 to 99), and with the
     * default 0 for 99 of 100. Otherwise the button stays inert until the ad listener wires it.
     */
    private void setupCloseButton(int ctrlCount) {
        int random = new Random().nextInt(100);
        Log.e("WindowWordActivity", "random" + random + "   ctrlCount = " + ctrlCount);
        if (random > ctrlCount) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseTracker.getInstance(context).logEvent("复制翻译小窗口", "点击取消x按钮");
                        AdManager.getInstance(getApplication()).logEvent("快速翻译界面", "关闭");
                        finish();
                    }
                });

        }
    }


    /**
     * Reads the "float_full" config. "0" disables the ad, "1" tries on every call, and any other
     * value n tries when the counter modulo n is 1. With the default "3" that is calls 1, 4 and 7.
     */
    public void showFullScreenAd() {
        fullScreenAdCounter++;

        String configStr = AdManager.getInstance(context).getConfig("float_full", "3");

        if ("0".equals(configStr)) {    //关闭广告
            return;
        } else if ("1".equals(configStr)) {
            // When no ad is ready, a load is requested and the counter is rolled back, so this
            // attempt does not use up a slot.
            if (!AdManager.getInstance(context).isAdReady()) {
                AdHelper.loadFullAd(context);
                fullScreenAdCounter--;
                FirebaseTracker.getInstance(context).logEvent("悬浮窗口全屏广告", "进入全屏", "广告没准备好");
                return;
            }
            // Only this branch checks AdHelper.isFullAdAllowed; when it refuses, logAdEvent is
            // called at once with no progress overlay.
            if (!AdHelper.isFullAdAllowed(this)) {
                AdHelper.logAdEvent(FloatTranslateWindowActivity.this, "");
                return;
            }
            // The overlay stays visible for 1000 ms. The delayed task then hides it if it is still
            // shown and calls AdHelper.logAdEvent.
            fullAdProgressLayout.setVisibility(View.VISIBLE);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fullAdProgressLayout.getVisibility() == View.VISIBLE) {
                        fullAdProgressLayout.setVisibility(View.GONE);
                    }

                    AdHelper.logAdEvent(context, "");
                    FirebaseTracker.getInstance(context).logEvent("悬浮窗口全屏广告", "进入全屏", "广告准备好");

                }
            }, 1000);
        } else {  // 每n次显示一次广告
            // A value that is not a number throws NumberFormatException; "0" never gets here
            // because it returns above.
            int timesTrigger = Integer.parseInt(configStr);
            // With n 3, counts 1, 4 and 7 leave remainder 1 and pass, while counts 2 and 3 return
            // at once.
            if (fullScreenAdCounter % timesTrigger != 1) {
                return;
            }
            if (!AdManager.getInstance(context).isAdReady()) {
                AdHelper.loadFullAd(context);
                fullScreenAdCounter--;
                FirebaseTracker.getInstance(context).logEvent("悬浮窗口全屏广告", "进入全屏", "广告没准备好");
                return;
            }
            fullAdProgressLayout.setVisibility(View.VISIBLE);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fullAdProgressLayout.getVisibility() == View.VISIBLE) {
                        fullAdProgressLayout.setVisibility(View.GONE);
                    }

                    FirebaseTracker.getInstance(context).logEvent("悬浮窗口全屏广告", "进入全屏", "广告准备好");
                    AdHelper.logAdEvent(context, "");

                }
            }, 1000);
        }
    }

    /**
     * Takes only the first clip item, coerced to text and trimmed. Text that TextCheckUtils
     * reports as a URL, email address or phone number is skipped, and the field keeps its content.
     */
    public void pasteFromClipboard() {

        if (clipboard.hasPrimaryClip()) {
            ClipData data = clipboard.getPrimaryClip();
            if (data != null && data.getItemCount() > 0) {
                ClipData.Item item = data.getItemAt(0);
                CharSequence text = item.coerceToText(context);
                if (!TextUtils.isEmpty(text)) {
                    String result = text.toString().trim();
                    if (!TextCheckUtils.isUrl(result)
                            && !TextCheckUtils.isEmail(result)
                            && !TextCheckUtils.isPhone(result)) {
                        // Setting the text fires the watcher, which schedules the debounced
                        // translation.
                        sourceEditText.setText(result);
                        FirebaseTracker.getInstance(context).logEvent("复制翻译小窗口", "复制进入");
                    }
                }
            }
        }

    }

    /**
     * The empty source that this sets schedules no translation.
     */
    public void clearInput() {
        sourceEditText.setText("");
        resultView.setText("");
    }

    /**
     * Copies the trimmed translation as plain text labelled "result"; an empty result copies
     * nothing and shows no toast.
     */
    private void copyResult() {
        FirebaseTracker.getInstance(context).logEvent("点击悬浮按钮出现小窗口", "更多按钮里的复制");
        String result = resultView.getText().toString().trim();
        if (!TextUtils.isEmpty(result)) {
            ClipData clipData = ClipData.newPlainText("result", result);
            clipboard.setPrimaryClip(clipData);
            ToastUtils.showToast(context, getResources().getString(R.string.copyToClipboard));
        }
    }

    /**
     * The text pair is posted sticky on EventBus before MainActivity starts, so the main page that
     * starts next still receives it, and only when the source is non-empty. The "source" extra
     * tells MainActivity where it was opened from.
     */
    private void openInMainApp() {
        FirebaseTracker.getInstance(context).logEvent("点击悬浮按钮出现小窗口", "更多按钮里的在应用中打开");
        String originalText = sourceEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(originalText)) {
            PushMessageBean pushMessageBean = new PushMessageBean();
            pushMessageBean.setWords_ori(originalText);
            pushMessageBean.setWords_trans(resultView.getText().toString().trim());
            EventBus.getDefault().postSticky(pushMessageBean);
        }

        // MainActivity is opened whether or not the source was empty.
        Intent intent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("source", "float_window");
        intent.putExtras(bundle);
        // Together these start MainActivity in a new task and clear any existing task it belongs
        // to; the platform requires NEW_TASK for CLEAR_TASK to take effect.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        mainAppOpened = true;
    }

    /**
     * Builds a new popup on each click, listing the text languages after filterLanguages; a pick
     * passes the chosen entry to setTargetLanguage.
     */
    public void showListPopupWindow(View view) {
        languagePopup = new PopupWindow(this);

        // 300 dp is converted to pixels for the screen density; the height fills the parent.
        languagePopup.setWidth(DensityUtil.dpToPx(context, 300));
        languagePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // Being focusable and outside-touchable, with a background set, lets a tap outside or the
        // back key dismiss the popup.
        languagePopup.setFocusable(true);
        languagePopup.setOutsideTouchable(true);
        languagePopup.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View popupView = layoutInflater.inflate(R.layout.listview_popup_window, null);
        popupView.setFocusable(true);
        popupView.setFocusableInTouchMode(true);
        ListView listView = popupView.findViewById(R.id.list_view_popup_window);

        languagePopup.setContentView(popupView);

        // Final so that the click listener indexes the same filtered list the adapter shows; row i
        // in the list view is entry i here.
        final List<SimpleLanguageBean> languages = filterLanguages(languageList.getTextLanguages());

        listView.setAdapter(new CopyLanguageAdapter(context, languages));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                FirebaseTracker.getInstance(context).logEvent("复制翻译小窗口", "语言条目点击", "name :" + languages.get(i));
                languagePopup.dismiss();
                setTargetLanguage(languages.get(i));
            }
        });

        // Offsets of 100 and 50 pixels shift the popup right and down from the anchor's lower-left
        // corner.
        languagePopup.showAsDropDown(view, 100, 50);
    }

    /**
     * Stores the new code, shows its full name and persists it. It then retranslates the trimmed
     * source at once rather than through the 500 ms debounce; an empty source sends nothing.
     */
    private void setTargetLanguage(SimpleLanguageBean language) {
        targetLanguage = language.getShorthand();
        targetLanguageView.setText(language.getFullName());
        historyDao.updateLanguage(3, 1, targetLanguage);
        String dirtyText = sourceEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(dirtyText)) {
            requestTranslate(sourceLanguage, targetLanguage, dirtyText);
        }
    }

    /**
     * Returns a new list, in input order, that keeps only entries whose full name is neither empty
     * nor a single space; the input list is only read.
     */
    private List<SimpleLanguageBean> filterLanguages(List<SimpleLanguageBean> languages) {
        List<SimpleLanguageBean> result = new ArrayList<>();
        SimpleLanguageBean select_language;
        Collections.sort(result);
        for (int i = 0; i < languages.size(); i++) {
            select_language = languages.get(i);
            if (select_language.getFullName().length() > 0 && !" ".equals(select_language.getFullName())) {
                result.add(select_language);
            }
        }
        return result;
    }

    /**
     * Without a network connection a toast is shown and nothing is sent; with either code empty
     * nothing is sent and no message appears.
     */
    private void requestTranslate(String fromCode, String toCode, String originalText) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showToast(context, getResources().getString(R.string.no_network_connection));
            return;
        }
        if (!TextUtils.isEmpty(fromCode) && !TextUtils.isEmpty(toCode)) {
            translateProgress.setVisibility(View.VISIBLE);
            // Targets with a Google code start at API 0 and all others at API 1, which are the
            // entry points of the fallback chains in handleTranslateFailure.
            if (languageList.hasGoogleCode(toCode)) {
                translateApi.translate(fromCode, toCode, originalText, 0,
                        new TranslateResultListener(fromCode, toCode, originalText, 0));
            } else {
                translateApi.translate(fromCode, toCode, originalText, 1,
                        new TranslateResultListener(fromCode, toCode, originalText, 1));
            }
        }
    }

    /**
     * Carries the request's codes, text and API index so a failure can retry the same text with
     * the next API; the api argument of the callbacks is ignored in favour of the stored apiIndex.
     */
    private class TranslateResultListener implements TranslateCallback {
        private String fromCode;
        private String toCode;
        private String originalText;
        private int apiIndex = 0;

        private TranslateResultListener(String fromCode, String toCode, String originalText, int apiIndex) {
            this.fromCode = fromCode;
            this.toCode = toCode;
            this.originalText = originalText;
            this.apiIndex = apiIndex;
        }

        @Override
        public void onError(String errorMessage, int api) {
            // The stored index, not the one reported by the callback, decides which API is tried
            // next.
            handleTranslateFailure(fromCode, toCode, originalText, apiIndex, errorMessage);
        }

        @Override
        public void onSuccess(String translations, int api) {
            translateProgress.setVisibility(View.GONE);
            // An empty translation hides the spinner but leaves the previous result on screen.
            if (!TextUtils.isEmpty(translations)) {
                resultView.setText(translations);
                FirebaseTracker.getInstance(context).logEvent("复制翻译小窗口", "成功出现翻译结果");
            }
        }

        @Override
        public void onStart() {
            translateProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFinish() {
            translateProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Plays asynchronously. start() waits for onPrepared, so the UI thread never blocks on the
     * network. Finishing playback, or any exception while building the URL or setting the source,
     * closes the voice dialog and may show a voice ad. The player is released when playback ends
     * or fails, and the latest one when the window is destroyed.
     */
    private void playVoice(String shortHand, String sorceText) {

        // A new player is made for each request, and voicePlayer is overwritten, so only the
        // newest one is reachable from onDestroy.
        final MediaPlayer player = new MediaPlayer();
        voicePlayer = player;
        try {
            String resultAudioUrl = TtsUrlBuilder.buildAudioUrl(sorceText, shortHand);
            Map<String, String> headers = new HashMap<String, String>();
            // These headers are passed to setDataSource along with the URI, so they go with the
            // audio request.
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            headers.put("Ocp-Apim-Subscription-Key", "YOUR_SUBSCRIPTION_KEY");
            player.reset();
            player.setDataSource(context, Uri.parse(resultAudioUrl), headers);
            // Preparation runs in the background, and start is issued only from onPrepared.
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.start();
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A failed prepare also ends here, since no error listener is set.
                    mp.release();
                    if (voiceDialog != null) {
                        voiceDialog.cancel();
                        showVoiceFullScreenAd();
                    }
                }
            });
        } catch (Exception e) {
            player.release();
            if (voiceDialog != null) {
                voiceDialog.cancel();
                showVoiceFullScreenAd();
            }
            e.printStackTrace();
        }

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On touch down the keyboard is hidden unless the focused child of the root is an
        // EditText, or no child holds focus, so tapping outside the input closes it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = rootLayout.getFocusedChild();
            if (v != null && !(v instanceof EditText)) {
                hideKeyboard(context, v);
            }
        }
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            // Any exception thrown while dispatching is reported to Crashlytics, and the event is
            // reported as unhandled instead of crashing the activity.
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * hide keyboard
     */
    public Boolean hideKeyboard(Context context, View view) {
        // Returns false when no input method service is available; otherwise it returns whatever
        // hideSoftInputFromWindow reports for the view's window token.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            return false;
        }
    }

    /**
     * Creates a fresh dialog on each call and replaces the stored reference. The dialog has a
     * looping frame animation and a square window three tenths of the screen width on each side.
     */
    private void showVoiceDialog() {
        Log.e("发音接口", "dialog create");
        voiceDialog = new AppCompatDialog(this,R.style.dialog);

        View view = View.inflate(this, R.layout.voice_dialog, null);
        ImageView dialogImage = view.findViewById(R.id.iv_voice_dialog);

        //start frame animation
        dialogImage.setImageResource(R.drawable.animator_play_voice_one_big);
        AnimationDrawable animationDrawable = (AnimationDrawable) dialogImage.getDrawable();
        animationDrawable.setOneShot(false);
        animationDrawable.start();

        voiceDialog.setContentView(view);

        int width = ScreenUtils2.getScreenWidth(this);
        int heigth = ScreenUtils2.getScreenHeight(this);


        Window window = voiceDialog.getWindow();
        if (null != window) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Both sides are based on the width, so on a 1080-pixel-wide screen the dialog is 324
            // by 324 pixels.
            lp.width =  3 * width / 10;
            lp.height = 3 * width / 10;
            lp.gravity = Gravity.CENTER;
        }
        // Cancel and dismiss make the same call, so it runs however the dialog closes.
        voiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                com.b.a.a_2.a().a(context);
            }
        });
        voiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                com.b.a.a_2.a().a(context);
            }
        });
        voiceDialog.show();

    }

    /**
     * A plain alert with one confirm button that only dismisses it.
     */
    private void showVoiceUnsupportedDialog() {
        AlertDialog.Builder builder =new AlertDialog.Builder(context);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.no_support_voice_tip);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Reads "play_sound_full_count". "0" disables the ad, "1" tries after every playback, and any
     * other n tries when voiceAdCounter is 1 or leaves remainder 1 modulo n; with n 3 that is
     * plays 1, 4 and 7.
     */
    private void showVoiceFullScreenAd() {

        String configStr = AdManager.getInstance(context).getConfig("play_sound_full_count", "1");

        if ("0".equals(configStr)) {    //关闭广告
            return;
        } else if ("1".equals(configStr)) {
            if (!AdManager.getInstance(context).isAdReady()) {
                // Rolling back the counter when no ad is ready lets the next playback qualify
                // again. A load is requested, and speakAfterDelay runs either way.
                voiceAdCounter--;
                AdHelper.loadFullAd(context);
                FirebaseTracker.getInstance(context).logEvent("全屏广告", "播放声音全屏", "广告没准备好");
            } else {
                FirebaseTracker.getInstance(context).logEvent("全屏广告", "播放声音全屏", "广告准备好");
            }
            speakAfterDelay(context, 3, "点击发音喇叭进入全屏");

        } else {  // 每n次显示一次广告
            // A value that is not a number throws NumberFormatException here.
            int timesTrigger = Integer.parseInt(configStr);
            // The first play always qualifies; with n 5, counts 1, 6 and 11 pass.
            if (voiceAdCounter != 1 && voiceAdCounter % timesTrigger != 1) {
                return;
            }
            if (!AdManager.getInstance(context).isAdReady()) {
                voiceAdCounter--;
                AdHelper.loadFullAd(context);
                FirebaseTracker.getInstance(context).logEvent("全屏广告", "播放声音全屏", "广告没准备好");
            } else {
                FirebaseTracker.getInstance(context).logEvent("全屏广告", "播放声音全屏", "广告准备好");
            }
            speakAfterDelay(context, 3, "点击发音喇叭进入全屏");

        }
    }
    /**
     * Reads "DelayTime" as a comma-separated list and waits for the entry at position, in
     * milliseconds, before calling AdHelper.logAdEvent. With "0,0,0,2000" and position 3 the call
     * comes 2000 ms later. An empty config, an empty entry or a value with no comma leads to an
     * immediate call.
     */
    private void speakAfterDelay(final Context context, int position, final String from) {
        String delayTimes = AdManager.getInstance(context).getConfig("DelayTime", "");

        if (TextUtils.isEmpty(delayTimes)) {   //没有配置 直接显示
            AdHelper.logAdEvent(context, from);
        } else if (delayTimes.contains(",")) {

            String[] arrs = delayTimes.split(",");

            if (arrs.length > 0) {
                String delay = arrs[position];
                if (TextUtils.isEmpty(delay)) {
                    AdHelper.logAdEvent(context, from);
                } else {
                    // The delay is parsed before postDelayed is called, so a non-numeric entry
                    // throws and nothing is posted.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AdHelper.logAdEvent(context, from);
                        }
                    }, Integer.parseInt(delay));   //延时显示广告

                }
            }


        } else {
            AdHelper.logAdEvent(context, from);
        }
    }

    // API indexes: 0 Google_Free, 1 Microsoft_Free, 2 Google, 3 Microsoft; a failure falls back to the next one
    private void handleTranslateFailure(String fromCode, String toCode, String originalText, int apiIndex, String errorMessage) {
        // The branch depends on which engines support the target code. With both, the chain is 0,
        // 1, 2, 3; with Google only, 0 then 2; with Microsoft only, 1 then 3. A target with
        // neither code gets no retry and no message, and an index outside a branch's chain falls
        // to default and does nothing.
        if (languageList.hasGoogleCode(toCode) && languageList.hasMicrosoftCode(toCode)) {
            switch (apiIndex) {
                case 0:
                    Log.e("翻译接口", "Google_Free请求失败");
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("复制翻译小窗口", "Google_Free", "请求失败");
                    translateApi.translate(fromCode, toCode, originalText,
                            1,
                            new TranslateResultListener(fromCode, toCode, originalText, 1));
                    break;
                case 1:
                    Log.e("翻译接口", "Microsoft_Free请求失败");
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("复制翻译小窗口", "Microsoft_Free", "请求失败");
                    translateApi.translate(fromCode, toCode, originalText,
                            2,
                            new TranslateResultListener(fromCode, toCode, originalText, 2));
                    break;
                case 2:
                    Log.e("翻译接口", "Google请求失败");
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("复制翻译小窗口", "Google", "请求失败");
                    translateApi.translate(fromCode, toCode, originalText,
                            3,
                            new TranslateResultListener(fromCode, toCode, originalText, 3));
                    break;
                case 3:
                    Log.e("翻译接口", "Microsoft请求失败");
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("复制翻译小窗口", "Microsoft", "请求失败");
                    // This is the last API in the chain: any error message is shown as a toast and
                    // no further retry is made.
                    if (!TextUtils.isEmpty(errorMessage)) {
                        ToastUtils.showToast(context, errorMessage);
                    }
                    break;
                default:
                    break;
            }
        } else if (languageList.hasGoogleCode(toCode) && !languageList.hasMicrosoftCode(toCode)) {
            switch (apiIndex) {
                case 0:
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("复制翻译小窗口", "Google_Free", "请求失败");
                    translateApi.translate(fromCode, toCode, originalText,
                            2,
                            new TranslateResultListener(fromCode, toCode, originalText, 2));
                    break;
                case 2:
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("复制翻译小窗口", "Google", "请求失败");
                    if (!TextUtils.isEmpty(errorMessage)) {
                        ToastUtils.showToast(context, errorMessage);
                    }
                    break;
                default:
                    break;
            }
        } else if (!languageList.hasGoogleCode(toCode) && languageList.hasMicrosoftCode(toCode)){
            switch (apiIndex) {
                case 1:
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("复制翻译小窗口", "Microsoft_Free", "请求失败");
                    translateApi.translate(fromCode, toCode, originalText,
                            3,
                            new TranslateResultListener(fromCode, toCode, originalText, 3));
                    break;
                case 3:
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("复制翻译小窗口", "Microsoft", "请求失败");
                    if (!TextUtils.isEmpty(errorMessage)) {
                        ToastUtils.showToast(context, errorMessage);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog is dismissed with the window, and nulling the reference is what stops the
        // playback completion callback from cancelling it and showing an ad after destruction.
        if (voiceDialog != null) {
            voiceDialog.dismiss();
            voiceDialog = null;
        }
        // Releases only the latest player; a player whose playback ended was already released in
        // its completion callback.
        if (voicePlayer != null) {
            voicePlayer.release();
        }

    }


}
