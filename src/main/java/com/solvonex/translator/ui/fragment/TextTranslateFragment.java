/*
 * Runs the text-translation screen: it takes typed, pasted, pushed or spoken input, sends it
 * through Translator with a chain of fallback levels, and shows the result with copy, share,
 * favorite and speech actions, a Wiktionary extract in a web view, a history list and a daily
 * word. The fields fromLanguage and toLanguage hold the current pair and are kept in step with
 * slot 0 of HistoryDao; both the user's picks and events from other screens change them. Two flags
 * guard the asynchronous replies: inputCleared drops results that arrive after the input was
 * emptied, and pendingFavorite turns the next manual result into a favorite. onAttach must store
 * the context before onCreate builds the helpers, and initViews binds every view before the
 * EventBus handlers or callbacks touch them. Banner and full-screen ad checks are spread through
 * the flow, driven by counters and by a comma-separated ad config string from AppPrefs.
 */
package com.solvonex.translator.ui.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.i.e;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.joker.api.Permissions4M;
import com.joker.api.wrapper.ListenerWrapper;
import com.solvonex.translator.App;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.adapter.HistoryAdapter;
import com.solvonex.translator.api.LanguageList;
import com.solvonex.translator.api.TranslateCallback;
import com.solvonex.translator.api.Translator;
import com.solvonex.translator.api.VoiceListener;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.helper.AdHelper;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.DensityUtil;
import com.solvonex.translator.helper.KeyboardVisibilityWatcher;
import com.solvonex.translator.helper.NetworkUtils;
import com.solvonex.translator.helper.ScreenUtils2;
import com.solvonex.translator.helper.ToastUtils;
import com.solvonex.translator.helper.VoiceRecorder;
import com.solvonex.translator.model.ChooseLanguageEvent;
import com.solvonex.translator.model.CopyWordsEvent;
import com.solvonex.translator.model.DictionaryBean;
import com.solvonex.translator.model.LanguageBean;
import com.solvonex.translator.model.NavigationIsOpenEvent;
import com.solvonex.translator.model.NotebookMarkItem;
import com.solvonex.translator.model.OpenStudyWordEvent;
import com.solvonex.translator.model.PushMessageBean;
import com.solvonex.translator.model.ResetTextPageEvent;
import com.solvonex.translator.model.SwitchLanguageEvent;
import com.solvonex.translator.model.ThemeColorChangeEvent;
import com.solvonex.translator.model.UpdateLearnWordCounteEvent;
import com.solvonex.translator.model.WordContentBean;
import com.solvonex.translator.model.WordStudyBean;
import com.solvonex.translator.ui.activity.WordStudyActivity;
import com.solvonex.translator.view.VoiceWaveView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本翻译
 */
public class TextTranslateFragment extends Fragment implements View.OnClickListener {

    /**
     * Issues both translation and speech requests; each call takes a level number and a callback,
     * and a failure comes back to onTranslateFailed or SpeechCallback.onError, which decide
     * whether to issue the next level.
     */
    private Translator translateApi;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, so onCreate and every
     * later method can use it; many listeners read this field instead of calling getActivity().
     */
    private Context context;
    /**
     * Holds history, favorites and the stored language pairs; page 0 is this screen's pair, read
     * in initViews and written on every language change made here.
     */
    private HistoryDao notebookStore;
    private TextView fromLanguageView;
    private TextView toLanguageView;

    private ImageButton translateVoiceButton;

    /**
     * Current codes for this screen, with "detect" allowed as a source. They are loaded from slot
     * 0 in initViews and changed by onLanguageChosen, changeLanguage and restoreFromNotebook;
     * translation requests, favorites and new history entries all read these fields.
     */
    private String fromLanguage;
    private String toLanguage;

    private LinearLayout resultLayout;
    private TextView resultText;
    private ImageButton collectButton;

    private RecyclerView historyList;


    private ProgressBar translateProgress;
    private ProgressBar resultProgress;
    private ProgressBar dictProgress;
    private WebView dictWebView;
    private FrameLayout dictLayout;
    private LinearLayout detailLayout;//详细解释的容器
    /**
     * Exact HTML fragment stripped from dictionary extracts in fetchDictionary; the match is
     * literal, so an extract with different spacing or markup keeps it.
     */
    private String wikiPlaceholder = "<li><i>This term needs a translation to English. Please help out and <b>add a translation</b>, then remove the text <code>{{rfdef}}</code>.</i></li>";


    private InputMethodManager inputMethodManager;
    private LanguageList languageManager;
    private HistoryAdapter historyAdapter;
    private FragmentManager fragmentManager;

    private EditText inputEdit;
    private List<NotebookMarkItem> historyItems;
    private TextView wordView;
    private TextView enterStudyText;
    private ImageView enterStudyIcon;
    private TextView enterWordStudyView;

    private TextView learnedCountView;
    private FrameLayout wordStudyLayout;
    private FrameLayout everyWordLayout;
    private ImageView resultPlayButton;
    private ImageView translateGoButton;
    private ImageView speakSourceButton;
    private ImageButton clearButton;
    private ImageButton playSoundButton;
    private RelativeLayout playSoundBigLayout;
    private TextView knownWordCountView;
    private ImageView voiceTranslateButton;
    private AppCompatImageView changeWordVoiceButton;

    /**
     * Posts the debounced realtime translation. It is replaced in onCreate and set to null in
     * onDestroyView, so the text watcher's null check stops any posting once the view is gone.
     */
    private Handler handler = new Handler();
    /**
     * Trimmed copy of the input kept by the text watcher; delayedTranslate reads it when it fires,
     * so it sends the text as of the latest edit rather than the edit that scheduled it.
     */
    private String inputText = "";
    private ImageView detailArrow;
    /**
     * 0 means the shown result is not stored as a favorite and 1 that it is; it is loaded from
     * HistoryDao whenever a result is shown and flipped by the star button.
     */
    private int favoriteState = 0;
    private NotebookMarkItem currentMarkItem;
    /**
     * Read from the arguments in initViews: 1 opens word study at once, 2 shows the saved item
     * passed under the key note_book_item; other values do neither.
     */
    private int enterType;
    /**
     * Largest trimmed input length that is sent for manual translation; longer input gets the
     * too-long dialog instead. With a limit of 25, a 26-character input is refused.
     */
    private int textAdLimit = 0;
    private int knownWordCount;
    private int learnedCount = 0;

    private FrameLayout bottomAd;
    private FrameLayout resultBottomAd;
    private FrameLayout historyAd;
    /**
     * Upper bound on input length for realtime translation, parsed in onCreate and applied by the
     * text watcher in initViews.
     */
    private int realtimeLimit = 0;
    /**
     * Outcome of the most recent parsed dictionary response: -1 before any, 1 entry found and
     * loaded, 2 no entry, 3 unparsable JSON. The detail header click reads it to decide whether
     * the web view is shown.
     */
    private int dictStatus = -1;
    /**
     * Only the exact string "1" turns the banner areas on; any other value, including null, keeps
     * them hidden.
     */
    private String translateAdCtrl;
    /**
     * Counts speech playbacks. The full-screen ad cadence checks test it and step it back by one
     * when no ad is ready, so the next playback meets the same cadence point again.
     */
    private int playSoundCount = 0;
    /**
     * Scheduled by the text watcher 500 ms after an edit, after removing any earlier copy, so only
     * the last edit in a burst sends a request. Typing five letters 100 ms apart sends one
     * request, 500 ms after the fifth letter.
     */
    private Runnable delayedTranslate = new Runnable() {
        @Override
        public void run() {
            translateRealtime(fromLanguage, toLanguage, inputText.trim());
        }
    };

    private int redArrowLimit = 0;
    /**
     * Starts at 1 and grows by one per manual translation in translateOnce or translateNow; the
     * modulo checks in those methods use it to space the full-screen ad events.
     */
    private int translateCount = 1;
    private RelativeLayout loadingLayout;

    /**
     * Set when the input is cleared or reset and unset on the next edit. Translation and
     * dictionary replies check it and drop their results, so a reply that arrives after clearing
     * does not refill the screen.
     */
    private boolean inputCleared = false;
    // Set by an add-favorite push message; the next translation result is stored as a favorite.
    private boolean pendingFavorite = false;
    /**
     * Holds whichever dialog was created last, by showRateDialog or showVoiceDialog;
     * onSpeechFinished and onDestroyView cancel it through this single field.
     */
    private AppCompatDialog rateDialog = null;
    /**
     * Set by showHistoryItem; while true, unstarring a result also deletes currentMarkItem, the
     * favorite the screen was opened with.
     */
    private boolean fromFavorite = false;
    private ArrayList<WordStudyBean> wordStudyList = new ArrayList<>();
    private int themeIndex = 1;
    private boolean detailExpanded = false;
    /**
     * Reused by playSpeech to replay the cached voice file; reset() before each use drops the
     * previous data source.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Voice code and text of the last completed speech, set by SpeechCallback.onCompletion;
     * playSpeech compares a new request against them to decide whether the cached file can be
     * replayed.
     */
    private String lastSpeechLang = "";
    private String lastSpeechText = "";
    private int[] accentColors = {R.color.colorAccent, R.color.bg_color_one_shallow, R.color.bg_color_two_shallow, R.color.bg_color_three_shallow};
    private int[] deepColors = {R.color.colorPrimaryDark, R.color.bg_color_one_deep, R.color.bg_color_two_deep, R.color.bg_color_three_deep};
    private int[] voiceIcons = {R.drawable.voice3, R.drawable.voices_one, R.drawable.voices_two, R.drawable.voices_three};
    private int[] translateIcons = {R.drawable.more2, R.drawable.translatee_to_one, R.drawable.translatee_to_two, R.drawable.translatee_to_three};
    private int[] studyIcons = {R.drawable.study, R.drawable.study_one, R.drawable.study_two, R.drawable.study_three};
    private boolean keyboardShown = false; // 记录软键盘是否弹起
    private AppCompatDialog voiceTranslateDialog;
    private ImageView voiceRecordButton;
    private VoiceWaveView voiceWaveView;
    private TextView voiceTipView;
    private VoiceRecorder voiceRecorder;
    /**
     * Press time and Y position saved on ACTION_DOWN; ACTION_UP logs the held duration, and
     * ACTION_MOVE measures the upward drag from the saved Y to decide on cancelling.
     */
    private long recordStartTime;
    private float recordStartY;
    /**
     * Set while the finger is dragged far enough up; the recorder listener skips the upload when
     * it is true and then resets it for the next recording.
     */
    private boolean voiceCancelled;
    private AppCompatDialog unsupportedLanguageDialog;

    /**
     * Number of clear actions so far, compared against the configured interval in
     * showClearFullScreenAd.
     */
    private int clearCount = 0;

    private int pendingCount = 0;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already stored context, so the store, language list and translator can be
        // built here before any view exists.
        notebookStore = HistoryDao.getInstance(context);
        fragmentManager = getActivity().getSupportFragmentManager();
        languageManager = new LanguageList(context);
        translateApi = new Translator(context);
        handler = new Handler();
        // Each of the four limits is read as a string with a default and parsed only when
        // non-empty; an empty string leaves the field at its initial value (0 for all four).
        String textAdLimitStr = com.bestgo.adsplugin.ads.a_2.a(context).a("text_translate", "25");
        if (!TextUtils.isEmpty(textAdLimitStr)) {
            textAdLimit = Integer.parseInt(textAdLimitStr);
        }
        String realtimeLimitStr = com.bestgo.adsplugin.ads.a_2.a(context).a("real_time_translate", "6");
        if (!TextUtils.isEmpty(realtimeLimitStr)) {
            realtimeLimit = Integer.parseInt(realtimeLimitStr);
        }

        String redArrowStr = com.bestgo.adsplugin.ads.a_2.a(context).a("red_arrow", "3");
        if (!TextUtils.isEmpty(redArrowStr)) {
            redArrowLimit = Integer.parseInt(redArrowStr);
        }
        String voiceAdLimitStr = com.bestgo.adsplugin.ads.a_2.a(context).a("voice_translate_ad_ctrl", "3");
        if (!TextUtils.isEmpty(voiceAdLimitStr)) {
            voiceAdLimit = Integer.parseInt(voiceAdLimitStr);
        }
    }

    /**
     * 初始化语音录制器，并设置录制完成后的上传流程。
     */
    private void initVoiceRecorder() {
        // The recorder is a shared instance, so each call replaces its listener;
        // showVoiceTranslateDialog calls this before building every voice dialog.
        voiceRecorder = VoiceRecorder.getInstance();
        voiceRecorder.setRecordListener(new VoiceRecorder.VoiceRecorderListener() {
            @Override
            public void onRecordFinished(File file) {
                // 录音成功统计
                if (file != null && file.length() > 0) {
                    FirebaseTracker.getInstance(context).logEvent("MainAcivity_Voice", "录音成功", languageManager.getDisplayName(1, toLanguage));
                    // 未取消录音，上传语音识别
                    if (!voiceCancelled) {
                        // Only a non-empty file is uploaded; an empty or missing recording is
                        // neither counted nor sent.
                        uploadVoiceRecording(file);
                    }
                }
                // The reset runs whether or not the file was usable, so a cancel gesture applies
                // only to the recording during which it was made.
                voiceCancelled = false;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text_translate, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All views and listeners are bound here; the EventBus handlers and request callbacks use
        // these views, so they assume this call has completed.
        initViews(view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        //订阅事件
        if (!EventBus.getDefault().isRegistered(this)) {
            // Registering here and unregistering in onDestroy keeps the subscribers live while the
            // fragment is stopped or hidden, so events posted from other screens still update it;
            // sticky events are delivered at this point.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 主界面通知语音翻译选择语言回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChooseLanguageMessageEvent(ChooseLanguageEvent event) {
        // Both this handler and setLanguage receive every ChooseLanguageEvent; setLanguage updates
        // labels and storage for any page, while this one reacts only to page 0 by updating the
        // fields and retranslating.
        int page = event.getPage();
        if (page == 0) {
            onLanguageChosen(event);
        }
    }

    /**
     * 全局显示前往按钮，隐藏语音图标
     */
    private void showTranslateGo() {
        translateGoButton.setVisibility(View.VISIBLE);
        translateVoiceButton.setVisibility(View.GONE);
    }

    /**
     * 全局显示前往按钮，显示语音图标
     */
    private void showTranslateClear() {
        translateGoButton.setVisibility(View.VISIBLE);
        translateVoiceButton.setVisibility(View.VISIBLE);
    }

    /**
     * 全局隐藏前往按钮
     */
    private void hideTranslateGo() {
        translateGoButton.setVisibility(View.GONE);
    }

    /**
     * Position 0 changes the source and only refreshes the voice icon; position 1 changes the
     * target and retranslates the current input at once, provided its trimmed length fits
     * textAdLimit.
     */
    public void onLanguageChosen(ChooseLanguageEvent event) {
        String input;
        int position = event.getPosition();
        if (position == 0) {
            fromLanguage = event.getBean().getShorthand();
            String voice = languageManager.getVoiceCode(fromLanguage);
            updateVoiceIcon(voice);

        } else if (position == 1) {
            toLanguage = event.getBean().getShorthand();
            input = inputEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(input)) {
                FirebaseTracker.getInstance(context).logEvent("API_TEXT_手动", languageManager.getDisplayName(0, fromLanguage));
                if (input.length() <= textAdLimit) {
                    hideTranslateGo();
                    translateText(fromLanguage, toLanguage, input);
                } else {
                    showTooLongDialog();
                }
            }
        }
    }

    /**
     * 更新主界面语音翻译图标
     */
    private void updateVoiceIcon(String voice) {
        // The button becomes visible in both branches; only the icon differs, depending on whether
        // the source language has a voice code.
        if (!TextUtils.isEmpty(voice)) {
            voiceTranslateButton.setImageResource(R.drawable.icon_voice);
            voiceTranslateButton.setVisibility(View.VISIBLE);
        } else {
            voiceTranslateButton.setVisibility(View.VISIBLE);
            voiceTranslateButton.setImageResource(R.drawable.icon_no_voice);
        }
    }

    /**
     * 文本过长时弹出窗口
     */
    private void showTooLongDialog() {
        // The go button is hidden before the dialog opens; it comes back only through the text
        // watcher on the next edit.
        translateGoButton.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.notification));
        builder.setMessage(getResources().getString(R.string.cannot_translate));
        String positiveButton = getResources().getString(R.string.ok);

        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * 刷新主界面广告控制
     */
    private void refreshInputAd() {
        Log.e("广告控制", "every word ============ adCtrlValue = " + translateAdCtrl);
        // Banner slot 4 goes in the input-page area. refreshSimpleAd uses slot 3 below the result
        // and hides this area, so the two banners are not shown together.
        if ("1".equals(translateAdCtrl)) {
            bottomAd.setVisibility(View.VISIBLE);
            AdHelper.showBannerIn(context, 4, bottomAd, null, "", false);
        } else {
            bottomAd.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新结果底部广告控制
     */
    private void refreshSimpleAd() {
        Log.e("广告控制", "simple trans =========== adCtrlValue = " + translateAdCtrl);
        if ("1".equals(translateAdCtrl)) {
            resultBottomAd.setVisibility(View.VISIBLE);
            bottomAd.setVisibility(View.GONE);
            AdHelper.showBannerIn(context, 3, resultBottomAd, null, "", false);
        } else {
            resultBottomAd.setVisibility(View.GONE);
        }
    }

    private void initViews(View rootView) {
        loadingLayout = rootView.findViewById(R.id.rl_translate_loading);

        // 已学会词数显示
        learnedCount = AppPrefs.getLearnedCount();
        learnedCountView = rootView.findViewById(R.id.tv_learned_count);
        if (learnedCount < knownWordCount) {
            updateLearnedCount(knownWordCount);
            AppPrefs.setLearnedCount(knownWordCount);
        } else {
            updateLearnedCount(learnedCount);
        }
        // 广告初始化
        bottomAd = rootView.findViewById(R.id.fl_translator_bottom_ad);
        resultBottomAd = rootView.findViewById(R.id.fl_translator_result_bottom_ad);
        historyAd = rootView.findViewById(R.id.fl_history_list_ad);
        // Set once per view creation and read by every later ad refresh, the keyboard listener and
        // clearInput.
        translateAdCtrl = com.bestgo.adsplugin.ads.a_2.a(context).a("translate_ad_ctrl", "0");
        AdHelper.showInterstitial(context, 3);
        refreshInputAd();

        // 每日单词
        AppCompatImageView changeWordButton = rootView.findViewById(R.id.btn_change_word);
        changeWordButton.setOnClickListener(this);

        changeWordVoiceButton = rootView.findViewById(R.id.btn_change_word_voice);
        changeWordVoiceButton.setOnClickListener(this);

        wordView = rootView.findViewById(R.id.tv_word);
        // randomDailyWord draws one entry of the bundled word list; the change-word button draws
        // again the same way.
        wordOri = randomDailyWord().getWords_ori();
        wordView.setText(wordOri);
        enterStudyText = rootView.findViewById(R.id.tv_enter_study);
        enterStudyIcon = rootView.findViewById(R.id.iv_enter_study);
        wordStudyLayout = rootView.findViewById(R.id.fl_word_study);
        enterWordStudyView = rootView.findViewById(R.id.tv_enter_word_study);
        enterWordStudyView.setOnClickListener(this);

        everyWordLayout = rootView.findViewById(R.id.fl_every_word);
        everyWordLayout.setOnClickListener(this);

        detailLayout = rootView.findViewById(R.id.ll_detail);
        // savedDay holds the stored day and today holds today's day of year. When they differ, the
        // known-word count is reset. Only the day number is compared, so the same day number in
        // another year counts as the same day.
        long savedDay = AppPrefs.getSavedDay();
        long today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (savedDay != today) {
            AppPrefs.setKnownWordCount(0);
        }

        // 已学会词数显示
        knownWordCount = AppPrefs.getKnownWordCount();
        knownWordCountView = rootView.findViewById(R.id.tv_know_word_count_middle);

        setKnownWordCount(knownWordCount);

        ImageView navigationButton = rootView.findViewById(R.id.iv_open_navi);
        // 点击打开侧边栏
        navigationButton.setOnClickListener(this);

        rootView.findViewById(R.id.ll_detail_trans_title).setOnClickListener(this);
        detailArrow = rootView.findViewById(R.id.iv_detail_arrow);

        // 进入收藏页
        rootView.findViewById(R.id.iv_enter_favorite).setOnClickListener(this);
        ImageButton changeLanguage = rootView.findViewById(R.id.ib_main_translate_icon_change);
        changeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "交换语言");
                switchLanguage(0);
            }
        });
        fromLanguageView = rootView.findViewById(R.id.tv_choose_input_language);
        fromLanguageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseTracker.getInstance(getActivity()).logEvent("MainAcivity_Text", "源语言选择按钮", "点击");
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "选择语言");
                openChooseLanguage(0, fromLanguageView.getText().toString());
            }
        });
        toLanguageView = rootView.findViewById(R.id.tv_choose_output_language);
        toLanguageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseTracker.getInstance(getActivity()).logEvent("MainAcivity_Text", "目标语言选择按钮", "点击");
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "选择语言");
                openChooseLanguage(1, toLanguageView.getText().toString());
            }
        });

        // 按系统语言设置目标语言
        if (AppPrefs.isFirstLaunch()) {
            AppPrefs.setFirstLaunchDone();
            AppPrefs.setSavedDay(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
            Locale locale = Locale.getDefault();
            LanguageBean target = languageManager.findByKey(locale.getLanguage() + "_");
            if (target != null) {
                // A code that is a single space is passed over in favour of the next; a language
                // whose mshort is " " but whose gshort is set stores the gshort, and one with
                // neither falls back to the default target.
                if (!" ".equals(target.getMshort())) {
                    toLanguageView.setText(target.getDislanguage());
                    notebookStore.saveLanguages(0, "detect", target.getMshort());
                } else if (!" ".equals(target.getGshort())) {
                    toLanguageView.setText(target.getDislanguage());
                    notebookStore.saveLanguages(0, "detect", target.getGshort());
                } else {
                    toLanguageView.setText(languageManager.getDefaultTarget().getDislanguage());
                    notebookStore.saveLanguages(0, "detect", languageManager.getDefaultTarget().getMshort());
                }
            } else {
                toLanguageView.setText(languageManager.getDefaultTarget().getDislanguage());
                notebookStore.saveLanguages(0, "detect", languageManager.getDefaultTarget().getMshort());
            }

            // Slot 1 stores voice codes rather than short codes, unlike slots 0, 2 and 3.
            notebookStore.saveLanguages(1, languageManager.getDefaultSource().getMvoice(), languageManager.getDefaultTarget().getMvoice());
            notebookStore.saveLanguages(2, languageManager.getDefaultSource().getMshort(), languageManager.getDefaultTarget().getMshort());
            notebookStore.saveLanguages(3, "detect", languageManager.getDefaultTarget().getMshort());
        } else {
            // The source label shows the detect string for "detect" and the display name
            // otherwise; an empty stored value leaves the label as the layout set it.
            ContentValues fromToVoiceLanguages = notebookStore.getChooseLanguage(0);
            String fromVoiceLanguage = fromToVoiceLanguages.getAsString("origin");
            String toVoiceLanguage = fromToVoiceLanguages.getAsString("target");
            if (!TextUtils.isEmpty(fromVoiceLanguage)) {
                if ("detect".equals(fromVoiceLanguage)) {
                    fromLanguageView.setText(R.string.detect);
                } else {
                    fromLanguageView.setText(languageManager.getDisplayName(0, fromToVoiceLanguages.getAsString("origin")));
                }
            }
            if (!TextUtils.isEmpty(toVoiceLanguage)) {
                toLanguageView.setText(languageManager.getDisplayName(0, toVoiceLanguage));
            }
        }
        // Read after both branches so the fields always match what slot 0 holds, including the
        // values just written on first launch.
        ContentValues fromToLanguages = notebookStore.getChooseLanguage(0);
        fromLanguage = fromToLanguages.getAsString("origin");
        toLanguage = fromToLanguages.getAsString("target");
        translateGoButton = rootView.findViewById(R.id.ib_main_translate_go);
        speakSourceButton = rootView.findViewById(R.id.ib_main_voice);

        // 播放单词读音的大布局
        playSoundBigLayout = rootView.findViewById(R.id.rl_play_sound_big);

        playSoundButton = rootView.findViewById(R.id.ib_play_sound);

        speakSourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseTracker.getInstance(getContext()).logEvent("MainAcivity_Text", "Text_Translate", "语音朗读");
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "原语言发音");
                String voice = languageManager.getVoiceCode(fromLanguage);
                if (!TextUtils.isEmpty(voice)) {
                    // Counts toward the full-screen ad cadence that onSpeechFinished checks once
                    // playback ends.
                    playSoundCount++;
                    showVoiceDialog();
                    Log.e("发音接口", "============");
                    // The callback carries the same arguments so it can repeat the request at the
                    // next level if this one fails.
                    translateApi.speak("", voice, inputEdit.getText().toString().trim(), 0, new SpeechCallback("", voice,
                            inputEdit.getText().toString().trim(), 0));

                } else {
                    showNoSpeechSupport();
                }
            }
        });
        clearButton = rootView.findViewById(R.id.ib_main_clear);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the dots animation first; clearInput then empties the field, and a dots
                // message handled afterwards would write dots back into it.
                dotsHandler.removeCallbacksAndMessages(null);
                // The tag string passed here is the same one given to the speech upload request in
                // uploadVoiceRecording.
                com.b.a.a_2.a().a((Object) "cancel_voice");
                clearInput();

                clearAndShowAd();
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "清空");
                FirebaseTracker.getInstance(context).logEvent("MainAcivity_Text", "Text_Translate", "取消文字");
            }
        });
        inputEdit = rootView.findViewById(R.id.et_main_input);
        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        inputEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cursor is hidden by translateNow and translateOnce and shown again on the
                // next tap.
                inputEdit.setCursorVisible(true);

            }
        });
        inputEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (view.getId()) {
                    case R.id.et_main_input:
                        // While the text can scroll, the parent is asked not to intercept so a
                        // drag scrolls the field, and the request is released on ACTION_UP;
                        // returning false leaves the normal touch handling in place.
                        if (isEditScrollable(inputEdit)) {
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                view.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                        }
                        break;
                }
                return false;
            }
        });

        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            /**
             * 回车按钮
             * 点击软件盘中的发送、完成或回车按键时，直接翻译
             */
            @Override
            public boolean onEditorAction(TextView view, int action, KeyEvent keyEvent) {
                // Send, Done and a hardware Enter key-down all trigger a translation when the
                // trimmed input is non-empty; returning false lets the editor go on with its
                // default action as well.
                if (action == EditorInfo.IME_ACTION_SEND
                        || action == EditorInfo.IME_ACTION_DONE
                        || keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                    if (!TextUtils.isEmpty(inputEdit.getText().toString().trim())) {
                        FirebaseTracker.getInstance(context).logEvent("去翻译按钮", "点击");
                        translateInput();

                    }
                }
                return false;
            }
        });

        translateGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseTracker.getInstance(context).logEvent("去翻译按钮", "点击");
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "翻译");
                translateInput();
            }
        });

        voiceTranslateButton = rootView.findViewById(R.id.iv_voice_translate);
        // The voice icon reflects the source language loaded from slot 0 just above.
        String voiceCode = languageManager.getVoiceCode(fromLanguage);
        updateVoiceIcon(voiceCode);
        voiceTranslateButton.setOnClickListener(this);

        dictLayout = rootView.findViewById(R.id.fl_web_view);

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit runs this, including setText calls made by this class, so callers
                // that must not start a realtime translation switch the preference off around
                // their setText.
                inputCleared = false;
                inputText = s.toString().trim();
                // 修改输入框文字后，隐藏之前翻译结果和实时翻译菜单，并还原底部箭头
                resultLayout.setVisibility(View.GONE);
                detailLayout.setVisibility(View.GONE);
                voiceTranslateButton.setVisibility(View.GONE);
                dictLayout.setVisibility(View.GONE);
                detailArrow.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down));
                detailExpanded = false;
                // Example with realtimeLimit 6 and realtime on: "hi" shows only the go button,
                // "hello" shows both buttons and schedules a translation, "goodbye" (7 characters)
                // shows only the go button; with realtime off any non-empty input just shows the
                // go button.
                if (inputText.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    AppPrefs.setHasInput(true);
                    if (AppPrefs.isRealtimeTranslate()) { // 实时翻译开启时，有网络才走实时翻译的流程
                        // Without a network the method returns after the toast, so no translation
                        // is scheduled and the buttons keep their earlier state.
                        if (!NetworkUtils.isNetworkAvailable(context)) {
                            ToastUtils.showToast(context, context.getResources().getString(R.string.no_network_connection));
                            return;
                        }
                        if (inputText.length() <= 2) { // 输入字符太少时，隐藏实时翻译的语音菜单
                            showTranslateGo();
                        } else if (inputText.length() <= realtimeLimit) {
                            showTranslateClear();
                            if (handler != null) {
                                handler.removeCallbacks(delayedTranslate);
                                handler.postDelayed(delayedTranslate, 500);
                            }
                        } else {
                            showTranslateGo();
                        }
                    } else {
                        showTranslateGo();
                    }
                } else {
                    // Emptying the input returns the screen to its home layout; clearInput reaches
                    // this through its setText("").
                    resetToHome();
                    AppPrefs.setHasInput(false);
                }
            }
        });

        translateVoiceButton = rootView.findViewById(R.id.ib_main_translate_voice);
        translateVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "翻译语言发音");
                // Only swaps in and starts the animated icon; no speech request is made from this
                // button.
                translateVoiceButton.setImageResource(R.drawable.animator_play_voice);
                AnimationDrawable drawable = (AnimationDrawable) translateVoiceButton.getDrawable();
                drawable.start();
            }
        });

        resultLayout = rootView.findViewById(R.id.cv_main_translate_result);
        resultPlayButton = rootView.findViewById(R.id.ib_item_translate_result_play_voice);
        resultPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "翻译语言发音");
                // Reads the result text from the view, so it speaks whatever is on screen, using
                // the target language's voice code.
                String voice = languageManager.getVoiceCode(toLanguage);
                if (!TextUtils.isEmpty(voice)) {
                    playSoundCount++;
                    showVoiceDialog();
                    translateApi.speak("", voice, resultText.getText().toString().trim(), 0, new SpeechCallback("", voice,
                            resultText.getText().toString().trim(), 0));
                } else {
                    showNoSpeechSupport();
                }
            }
        });

        ImageButton copyButton = rootView.findViewById(R.id.ib_item_translate_result_copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "复制");
                copyResult();
            }
        });

        ImageButton shareButton = rootView.findViewById(R.id.ib_item_translate_result_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "分享");
                shareResult();
            }
        });
        collectButton = rootView.findViewById(R.id.ib_item_translate_result_collect);

        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "翻译收藏");
                String translateResult;
                translateResult = resultText.getText().toString().trim();

                // The item is built from the current fields and views, so the favorite matches
                // what is displayed rather than any history entry.
                NotebookMarkItem current = new NotebookMarkItem();
                current.setTime(new Date().getTime());
                current.setLanguageFrom(fromLanguage);
                current.setLanguageTo(toLanguage);
                current.setInput(inputEdit.getText().toString().trim());
                current.setOutput(translateResult);

                // Example: a result not yet saved has favoriteState 0; a tap inserts it and sets
                // 1, a second tap deletes a newly built item with the same languages, input and
                // output and sets 0.
                if (favoriteState == 0) {
                    collectButton.setImageResource(R.drawable.icon_star_selected);
                    notebookStore.insertFavorite(current);
                    favoriteState = 1;
                } else if (favoriteState == 1) {
                    if (fromFavorite) {
                        // 从收藏页面进来的，取消收藏时同时移除原收藏条目
                        notebookStore.deleteFavorite(currentMarkItem);
                    }
                    collectButton.setImageResource(R.drawable.icon_favriate_start);
                    notebookStore.deleteFavorite(current);
                    favoriteState = 0;
                }

                FirebaseTracker.getInstance(context).logEvent("Text翻译页面", "点击收藏图标");
            }
        });

        resultText = rootView.findViewById(R.id.tv_item_translate_result);

        resultProgress = rootView.findViewById(R.id.progress_bar_translate_result);
        // Both fields point to the same progress bar, so the realtime and manual callbacks show
        // and hide one shared view.
        translateProgress = resultProgress;
        dictProgress = rootView.findViewById(R.id.progress_bar_translate_dictionary_result);
        initHistory(rootView);
        // Arguments may carry text from a share or copy action, which is set and translated at
        // once; setText also runs the text watcher, which may schedule a realtime request on top.
        Bundle extra = this.getArguments();
        if (extra != null) {
            enterType = extra.getInt("enterType");
            String share = extra.getString("copyText");
            if (share != null && !share.isEmpty()) {
                inputEdit.setText(share);
                translateText(fromLanguage, toLanguage, share);
            }
        }

        dictWebView = rootView.findViewById(R.id.tv_text_translate_dictionary);
        WebSettings webSettings = dictWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        // A 10 MiB app cache in the app's private cache directory backs the dictionary pages
        // loaded into the web view.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 10);
        String appCachePath = context.getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        dictWebView.getSettings().setDefaultTextEncodingName("utf-8");
        dictWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        dictWebView.setFocusableInTouchMode(false);
        dictWebView.setBackgroundColor(getResources().getColor(R.color.grayd));
        dictWebView.requestFocus();
        themeIndex = AppPrefs.getThemeIndex();
        Log.e("enterType", "enterType = TextTranslateFragment    colorIndex " + enterType);

        // Study opens as a separate activity; item mode fills the screen from the saved entry
        // without a new translation request.
        if (enterType == 1) {
            openWordStudy();
        } else if (enterType == 2) {
            Bundle bundle = getArguments();
            NotebookMarkItem item = (NotebookMarkItem) bundle.getSerializable("note_book_item");
            if (item != null) {
                showHistoryItem(item);
            }
            Log.e("enterType", "item != null " + (item != null));
        }

        KeyboardVisibilityWatcher keyboardVisibility = new KeyboardVisibilityWatcher();
        keyboardVisibility.attachToFragment(this);
        keyboardVisibility.attachToActivity(getActivity());

        // Showing the keyboard switches the lower area to the history list and, when ads are on,
        // places banner slot 1 in the history area; it also marks the page as having input.
        keyboardVisibility.setListener(new KeyboardVisibilityWatcher.KeyboardListener() {
            @Override
            public void onVisibilityChanged(boolean isShown) {
                Log.e("监听软键盘", "-----------");
                if (isShown) {
                    keyboardShown = true;
                    refreshHistory();
                    Log.e("监听软键盘", "show");
                    if ("1".equals(translateAdCtrl)) {
                        bottomAd.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        historyAd.setVisibility(View.VISIBLE);
                        AdHelper.showBannerIn(context, 1, historyAd, null, "", false);
                        bottomAd.setVisibility(View.GONE);
                    } else {
                        bottomAd.setVisibility(View.GONE);
                    }
                    AppPrefs.setHasInput(true);
                } else {
                    Log.e("监听软键盘", "hide");
                    keyboardShown = false;
                }
            }
        });
    }

    private void initHistory(View rootView) {
        // historyItems is the adapter's own list; refreshHistory and resetToHome clear and refill
        // this same list so notifyDataSetChanged shows the new rows.
        historyList = rootView.findViewById(R.id.rv_main_record_history);
        historyList.setFocusableInTouchMode(false);
        historyList.requestFocus();
        historyItems = notebookStore.getHistoryList();
        historyAdapter = new HistoryAdapter(context, historyItems, 0);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setAutoMeasureEnabled(true);
        historyList.setLayoutManager(layoutManager);

        historyList.setHasFixedSize(true);
        historyList.setNestedScrollingEnabled(false);
        historyList.setAdapter(historyAdapter);
        historyAdapter.setOnChooseTextHistoryListener(new HistoryAdapter.ItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, NotebookMarkItem item) {
                showHistoryPopup(view, item);
                FirebaseTracker.getInstance(context).logEvent("MainAcivity_Text", "Text_Translate", "历史记录");
            }
        });

        historyAdapter.setOnItemClickListener(new HistoryAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, NotebookMarkItem item) {
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "历史单词");
                restoreFromNotebook(item);
                // The preference is restored afterwards only if it was on, so an off setting stays
                // off; the stored output is shown directly and only the dictionary lookup makes a
                // request.
                boolean showTranslate = AppPrefs.isRealtimeTranslate();
                if (showTranslate) {
                    // 设置输入框文字期间暂时关闭实时翻译
                    AppPrefs.setRealtimeTranslate(false);
                }
                inputEdit.setText(item.getInput());
                showTranslateResult(item.getOutput());
                fetchDictionary(item.getInput());
                historyAd.setVisibility(View.GONE);
                if (showTranslate) {
                    AppPrefs.setRealtimeTranslate(true);
                }
            }
        });
    }

    private void refreshHistory() {
        // Hides the study and daily-word panels and reloads history from storage in place.
        wordStudyLayout.setVisibility(View.GONE);
        everyWordLayout.setVisibility(View.GONE);
        historyList.setVisibility(View.VISIBLE);
        historyItems.clear();
        historyItems.addAll(notebookStore.getHistoryList());
        historyAdapter.notifyDataSetChanged();
    }

    private void translateInput() {
        // An empty field does nothing, but whitespace-only input passes here and is stopped later
        // by the trimmed-length checks.
        if (TextUtils.isEmpty(inputEdit.getText().toString())) {
            return;
        }
        showTranslateGo();
        // translateOnce returns false only when no ad config with a field 2 is stored;
        // translateNow then runs instead, so the input is translated once either way.
        boolean handledByAdConfig = translateOnce();
        if (!handledByAdConfig) {
            translateNow();
        }
        hideKeyboard(translateGoButton);
        historyAd.setVisibility(View.GONE);
    }

    /**
     * Used by the add-favorite push path after a result arrives; it saves without touching
     * favoriteState, so the caller updates the star and state itself.
     */
    private void collectResult() {
        String translateResult;
        translateResult = resultText.getText().toString().trim();

        NotebookMarkItem current = new NotebookMarkItem();
        current.setTime(new Date().getTime());
        current.setLanguageFrom(fromLanguage);
        current.setLanguageTo(toLanguage);
        current.setInput(inputEdit.getText().toString().trim());
        current.setOutput(translateResult);
        notebookStore.insertFavorite(current);
        FirebaseTracker.getInstance(context).logEvent("Text翻译页面", "点击收藏图标");
    }

    /**
     * 朗读指定语言的文字，与上次发音内容相同时直接播放已缓存的音频
     */
    private void playSpeech(String language, ImageView button, String text) {
        FirebaseTracker.getInstance(getContext()).logEvent("MainAcivity_Text", "Text_Translate", "语音朗读");
        String voice = languageManager.getVoiceCode(language);
        if (!TextUtils.isEmpty(voice)) {
            showVoiceDialog();
            // The cached file is replayed only when both voice code and text match the last
            // completed speech and the file exists; any other case makes a fresh request at level
            // 0.
            if (voice.equals(lastSpeechLang) && text.equals(lastSpeechText)) {
                File file = new File(Environment.getExternalStorageDirectory().getPath(), "voice.wav");
                if (file.exists()) {
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(file.getAbsolutePath());
                        mediaPlayer.prepareAsync();
                        // Playback starts in onPrepared and onSpeechFinished runs on completion,
                        // which closes the loading dialog as a fresh request would.
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                player.start();
                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer player) {
                                        onSpeechFinished();
                                    }
                                });
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    translateApi.speak("", voice, text, 0, new SpeechCallback("", voice, text, 0));
                }
            } else {
                translateApi.speak("", voice, text, 0, new SpeechCallback("", voice, text, 0));
            }
        } else {
            showNoSpeechSupport();
        }
    }


    /**
     * Example: a layout 500 pixels tall in a field 300 tall with 20-pixel top and bottom padding
     * gives an overflow of 240, so at scroll 0 it returns true; text shorter than the field gives
     * a negative overflow and returns false at scroll 0.
     */
    private boolean isEditScrollable(EditText editText) {
        int offset = editText.getScrollY();
        //Compute bottom overflow
        final int overflowBottom = editText.getLayout().getHeight() - (editText.getHeight() -
                editText.getCompoundPaddingTop() -
                editText.getCompoundPaddingBottom());
        if (overflowBottom == 0) {
            return false;
        }
        return offset > 0 || offset < overflowBottom - 1;
    }

    /**
     * Runs when any playback path ends, whether it succeeded or not; it closes the loading dialog,
     * then falls back to the play_sound_full_count check only when checkFullScreenAdShown finds no
     * ad config with a field 3.
     */
    private void onSpeechFinished() {
        if (rateDialog != null && rateDialog.isShowing()) {
            Log.e("发音接口", "dialog cancel");
            rateDialog.cancel();
        }
        boolean isShowFullAd = checkFullScreenAdShown();

        if (!isShowFullAd) {
            showFullScreenAd();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onThemeColorChange(ThemeColorChangeEvent event) {
        // Stored only; the colour and icon arrays above are indexed by this value.
        themeIndex = event.getIndex();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void enterStudyWord(OpenStudyWordEvent event) {
        // The event's type is kept in enterType, but study is always launched with enterType 0.
        enterType = event.getEnterType();
        Intent intent = new Intent(getActivity(), WordStudyActivity.class);
        intent.putExtra("enterType", 0);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateWordCount(UpdateLearnWordCounteEvent event) {
        // The same count updates both the learned and the known-word views.
        int count = event.getWordCount();
        updateLearnedCount(count);
        setKnownWordCount(count);
    }

    /**
     * 更新主界面已学会数量显示
     */
    private void updateLearnedCount(int count) {
        // Keeps the larger of the stored and given counts. Example: stored 5, count 3 shows 5 and
        // stores nothing; count 8 shows 8 and stores 8.
        int storedCount = AppPrefs.getLearnedCount();
        if (storedCount < count) {
            learnedCountView.setText("" + count);
            AppPrefs.setLearnedCount(count);
        } else {
            learnedCountView.setText("" + storedCount);
        }
    }

    /**
     * 读音显示全屏广告
     * 发音结束后调用，次数根据远程配置控制.
     */
    private void showFullScreenAd() {

        // "0" turns the check off, "1" runs it on every playback, and any other number N runs it
        // on the first playback and every Nth after that.
        String settings = com.bestgo.adsplugin.ads.a_2.a(context).a("play_sound_full_count", "1");
        if ("0".equals(settings)) {
            return;
        }
        if ("1".equals(settings)) {
            if (!com.bestgo.adsplugin.ads.a_2.a(context).o()) {
                this.playSoundCount--;
                AdHelper.loadFullAd(context);
                FirebaseTracker.getInstance(context).logEvent("全屏广告", "播放声音全屏", "广告没准备好");
            } else {
                FirebaseTracker.getInstance(context).logEvent("全屏广告", "播放声音全屏", "广告准备好");
            }
            AdHelper.logAdEvent(context, "进入全屏");
        } else {
            int currCount = Integer.parseInt(settings);
            // Example with N 3: playbacks 1, 4 and 7 pass. If no ad is ready at playback 4 the
            // count drops to 3, so the next playback is counted as 4 again and passes.
            if (playSoundCount == 1 || playSoundCount % currCount == 1) {
                if (!com.bestgo.adsplugin.ads.a_2.a(context).o()) {
                    this.playSoundCount--;
                    AdHelper.loadFullAd(context);
                    FirebaseTracker.getInstance(context).logEvent("全屏广告", "播放声音全屏", "广告没准备好");
                } else {
                    FirebaseTracker.getInstance(context).logEvent("全屏广告", "播放声音全屏", "广告准备好");
                }
                AdHelper.logAdEvent(context, "进入全屏");
            }
        }
    }

    /**
     * 根据配置，检测是否展示了全屏广告
     */
    private boolean checkFullScreenAdShown() {
        // The ad config is a comma-separated string, and field 3 controls the ads after playback,
        // so a config with fewer fields is passed over as an empty one is. Any other config
        // returns true, even "0", which skips the fallback in onSpeechFinished.
        String adConfig = AppPrefs.getAdConfig();
        if ("".equals(adConfig) || adConfig.split(",").length < 4) { // 未拉取到配置
            return false;
        }
        String fullscreenCtrl = adConfig.split(",")[3];
        if ("0".equals(fullscreenCtrl)) {
            return true;
        }
        if ("1".equals(fullscreenCtrl)) {
            // 每次都展示广告
            if (!com.bestgo.adsplugin.ads.a_2.a(context).o()) {
                this.playSoundCount--;
                AdHelper.loadFullAd(context);
                FirebaseTracker.getInstance(context).logEvent("全屏广告", "播放声音全屏", "广告没准备好");
            } else {
                FirebaseTracker.getInstance(context).logEvent("全屏广告", "播放声音全屏", "广告准备好");
            }
            AdHelper.logAdEvent(context, "进入全屏");
            return true;
        }
        // Example with field 3 set to "2": playbackCount 1, 3 and 5 pass the check (5 % 2 == 1),
        // while 2 and 4 do not; the method still returns true for them.
        int currCount = Integer.parseInt(fullscreenCtrl);
        if (playSoundCount == 1 || playSoundCount % currCount == 1) {
            if (!com.bestgo.adsplugin.ads.a_2.a(context).o()) {
                this.playSoundCount--;
                AdHelper.loadFullAd(context);
                FirebaseTracker.getInstance(context).logEvent("全屏广告", "播放声音全屏", "广告没准备好");
            } else {
                FirebaseTracker.getInstance(context).logEvent("全屏广告", "播放声音全屏", "广告准备好");
            }
            AdHelper.logAdEvent(context, "进入全屏");
        }
        return true;
    }

    /**
     * 打开选择语言
     */
    private void openChooseLanguage(int page, String fromLanguage) {

        // Hides this fragment rather than replacing it, so its views and state survive while the
        // picker is on top, and back pops the picker; commitAllowingStateLoss lets the commit go
        // through after the activity has saved its state. The fromLanguage parameter is the label
        // text.
        ChooseLanguageFragment languageFragment = ChooseLanguageFragment.newInstance(0, page, fromLanguage);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(this).add(R.id.fragment_main, languageFragment, "choose_language")
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * 打开收藏页
     */
    private void openFavorites() {
        // enterType 1 is passed in the arguments; the favorites fragment is stacked the same way
        // as the language picker.
        FavoritesFragment favoritesFragment = new FavoritesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("enterType", 1);
        favoritesFragment.setArguments(bundle);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(this).add(R.id.fragment_main, favoritesFragment, "favorites_fragment").addToBackStack(null)
                .commitAllowingStateLoss();
    }

    private void openWordStudy() {
        Intent intent = new Intent(getActivity(), WordStudyActivity.class);
        intent.putExtra("enterType", 0);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setLanguage(ChooseLanguageEvent event) {
        // Labels use getFullName here, while other code uses getDisplayName; the store is updated
        // under the event's own page, so events from other pages change only their own slots.
        int position = event.getPosition();
        if (position == 0) {
            fromLanguageView.setText(event.getBean().getFullName());
        } else if (position == 1) {
            toLanguageView.setText(event.getBean().getFullName());
        }
        notebookStore.updateLanguage(event.getPage(), event.getPosition(), event.getBean().getShorthand());
    }

    /**
     * Sets both fields from the history entry and writes them to slot 0, so later switches and
     * relaunches use the restored pair.
     */
    private void restoreFromNotebook(NotebookMarkItem notebookItem) {
        fromLanguage = notebookItem.getLanguageFrom();
        toLanguage = notebookItem.getLanguageTo();
        fromLanguageView.setText(languageManager.getDisplayName(0, fromLanguage));
        notebookStore.updateLanguage(0, 0, fromLanguage);
        toLanguageView.setText(languageManager.getDisplayName(0, toLanguage));
        notebookStore.updateLanguage(0, 1, toLanguage);
    }

    /**
     * 交换源语言与目标语言，并通知其他页面语言已交换
     */
    private void switchLanguage(int type) {
        // Reads the pair from storage rather than from the fields; the posted SwitchLanguageEvent
        // also reaches changeLanguage in this class, which updates the fields and retranslates the
        // input.
        ContentValues languages = notebookStore.getChooseLanguage(type);
        String fromLanguage = languages.getAsString("origin");
        String toLanguage = languages.getAsString("target");
        String voice = languageManager.getVoiceCode(fromLanguage);
        updateVoiceIcon(voice);
        switch (type) {
            case 0:
                // A missing code, a "detect" source or equal codes make the swap a no-op; example:
                // en to fr becomes fr to en in storage and labels.
                if (TextUtils.isEmpty(fromLanguage)
                        || TextUtils.isEmpty(toLanguage)
                        || "detect".equals(fromLanguage)
                        || fromLanguage.equals(toLanguage)) {
                    break;
                }
                notebookStore.updateLanguage(type, 0, toLanguage);
                notebookStore.updateLanguage(type, 1, fromLanguage);
                fromLanguageView.setText(languageManager.getDisplayName(type, toLanguage));
                toLanguageView.setText(languageManager.getDisplayName(type, fromLanguage));
                SwitchLanguageEvent event = new SwitchLanguageEvent();
                event.setPage(type);
                event.setFrom(toLanguage);
                event.setTo(fromLanguage);
                EventBus.getDefault().post(event);
                FirebaseTracker.getInstance(context).logEvent("MainAcivity_Text", "Text_Top", "互换语言");


                break;
            case 1:
                notebookStore.updateLanguage(type, 0, toLanguage);
                notebookStore.updateLanguage(type, 1, fromLanguage);
                fromLanguageView.setText(languageManager.getDisplayName(type, toLanguage));
                toLanguageView.setText(languageManager.getDisplayName(type, fromLanguage));
                SwitchLanguageEvent eventVoice = new SwitchLanguageEvent();
                eventVoice.setPage(type);
                eventVoice.setFrom(toLanguage);
                eventVoice.setTo(fromLanguage);
                EventBus.getDefault().post(eventVoice);
                break;
            default:
                break;
        }
    }

    /**
     * 根据广告控制系统配置，判断是否符合翻译按钮触发广告展示条件
     * counter 翻译按钮触发次数
     */
    private boolean translateOnce() {
        // Field 2 of the ad config is the ad interval for the translate button and must be
        // non-zero; a config without it is passed over as an empty one is. Example: 3 with
        // translateCount starting at 1 shows the ad on the 3rd, 6th and 9th press.
        String adConfig = AppPrefs.getAdConfig();
        if ("".equals(adConfig) || adConfig.split(",").length < 3) { // 未拉取到配置
            return false;
        }
        String translateButtonCtrl = adConfig.split(",")[2];
        int counter = Integer.parseInt(translateButtonCtrl);
        if (translateCount % counter == 0) {
            showVoiceFullScreenAd();
        }
        // A missing network only shows a toast and the request is still made. Unlike translateNow,
        // this path does not show the speak button, hide the panels or place the result banner.
        inputEdit.setCursorVisible(false);
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showToast(context, context.getResources().getString(R.string.no_network_connection));
        }

        String input;
        input = inputEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(input)) {
            FirebaseTracker.getInstance(context).logEvent("API_TEXT_手动", languageManager.getDisplayName(0, fromLanguage));
            if (input.length() <= textAdLimit) {
                translateText(fromLanguage, toLanguage, input);
            } else {
                showTooLongDialog();
            }
        }
        translateCount++;
        return true;
    }

    /**
     * 显示已学会的词数
     */
    private void setKnownWordCount(int count) {
        knownWordCountView.setText(String.valueOf(count));
    }

    /**
     * 开始翻译
     * 首先检查翻译计数，决定是否显示广告
     */
    private void translateNow() {
        // Example with redArrowLimit 3: the 3rd, 6th and 9th manual translation log the red-arrow
        // ad event.
        if (translateCount % redArrowLimit == 0) {
            showVoiceFullScreenAd();
        }
        inputEdit.setCursorVisible(false);
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showToast(context, context.getResources().getString(R.string.no_network_connection));
        }
        // Switches the layout to result mode before the request; the result itself appears from
        // HistoryTranslateCallback.
        speakSourceButton.setVisibility(View.VISIBLE);
        translateGoButton.setVisibility(View.GONE);
        voiceTranslateButton.setVisibility(View.GONE);
        wordStudyLayout.setVisibility(View.GONE);
        everyWordLayout.setVisibility(View.GONE);
        refreshSimpleAd();
        String input;
        input = inputEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(input)) {
            FirebaseTracker.getInstance(context).logEvent("API_TEXT_手动", languageManager.getDisplayName(0, fromLanguage));
            if (input.length() <= textAdLimit) {
                translateText(fromLanguage, toLanguage, input);
            } else {
                showTooLongDialog();
            }
        }
        translateCount++;
    }

    /**
     * 显示评分对话框
     */
    private void showRateDialog() {
        FirebaseTracker.getInstance(context).logEvent("评分弹窗", "出现");
        // Sized to the full screen; the like button opens the store page, and both buttons
        // dismiss.
        rateDialog = new AppCompatDialog(getActivity(), R.style.dialog);
        View view = View.inflate(getActivity(), R.layout.five_rate_dialog, null);
        final Button rateBtn = view.findViewById(R.id.btn_rate);
        final Button cancelBtn = view.findViewById(R.id.btn_dislike);
        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseTracker.getInstance(context).logEvent("评分弹窗", "like", "点击");
                openMarketRate();
                rateDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseTracker.getInstance(context).logEvent("评分弹窗", "dilike", "点击");
                rateDialog.dismiss();
            }
        });
        rateDialog.setContentView(view);
        int screenWidth = ScreenUtils2.getScreenWidth(getActivity());
        int screenHeight = ScreenUtils2.getScreenHeight(getActivity());
        Window window = rateDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = screenWidth;
            params.height = screenHeight;

            params.gravity = Gravity.CENTER;
        }
        rateDialog.show();
    }

    /**
     * 打开商店评分
     */
    private void openMarketRate() {
        // Nothing happens without a package name or when the store app is not installed; the web
        // address is tried only if starting the market intent throws ActivityNotFoundException.
        String packageName = context.getPackageName();
        if (packageName == null || packageName.length() == 0) {
            return;
        }
        if (!isAppInstalled("com.android.vending")) {
            return;
        }
        Uri uri = Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3Ddialog_five");
        Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
        rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            if (rateAppIntent.resolveActivity(context.getPackageManager()) != null) {
                startActivity(rateAppIntent);
            }
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketWebUrl()));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                }
            } catch (Exception tot) {
                Toast.makeText(context, "Sorry, a problem occur", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Carries the same referrer as the market URI, so both paths report the same source.
     */
    private String marketWebUrl() {
        return "http://play.google.com/store/apps/details?id=" + context.getPackageName() + "&referrer=utm_source%3Ddialog_five";
    }

    public boolean isAppInstalled(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        boolean installed;
        // getApplicationInfo throws NameNotFoundException for an unknown package, which is the
        // not-installed answer.
        try {
            pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * 点击图标显示全屏广告
     */
    private void showVoiceFullScreenAd() {

        // Logs one of two tracker events depending on the boolean that o() returns, then records
        // the ad event through AdHelper.
        if (com.bestgo.adsplugin.ads.a_2.a(context).o()) {
            FirebaseTracker.getInstance(context).logEvent("点击红色箭头全屏广告", "进入全屏", "广告准备好");
        } else {
            FirebaseTracker.getInstance(context).logEvent("点击红色箭头全屏广告", "进入全屏", "广告没准备好");
        }
        AdHelper.logAdEvent(context, "进入全屏");
    }

    /**
     * 显示复制的文字
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void CopyTranslate(CopyWordsEvent event) {

        if (AppPrefs.isRealtimeTranslate()) {
            AppPrefs.setRealtimeTranslate(false);
            inputEdit.setText(event.getWords());
            showTranslateResult(event.getWords());
            AppPrefs.setRealtimeTranslate(true);
        } else {
            inputEdit.setText(event.getWords());
            showTranslateResult(event.getWords());
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void pushMessageTranslate(PushMessageBean messageBean) {

        // The source is forced to "en"; the type picks translate, translate and favorite,
        // translate and speak, or show the carried translation, and an empty word clears the
        // input. Both branches do the same work; the first only wraps it in switching realtime off
        // and back on.
        String original = messageBean.getWords_ori();
        String type = messageBean.getType();
        if (AppPrefs.isRealtimeTranslate()) {
            AppPrefs.setRealtimeTranslate(false);
            if (TextUtils.isEmpty(original)) {
                clearInput();
            } else {
                inputEdit.setText(original);
                if ("need_translate".equals(type)) {
                    translateText("en", toLanguage, original);
                } else if ("need_translate_add_favorite".equals(type)) {
                    // Consumed by HistoryTranslateCallback.onSuccess, which saves the arriving
                    // result as a favorite.
                    pendingFavorite = true;
                    translateText("en", toLanguage, original);
                } else if ("need_translate_play_voice".equals(type)) {
                    translateText("en", toLanguage, original);
                    // Speech starts at once with the English original; it does not wait for the
                    // translation.
                    playSpeech("en", speakSourceButton, original);
                } else {
                    showTranslateResult(messageBean.getWords_trans());
                }
                fetchDictionary(original);
            }
            AppPrefs.setRealtimeTranslate(true);
        } else {
            if (TextUtils.isEmpty(original)) {
                clearInput();
            } else {
                inputEdit.setText(original);
                if ("need_translate".equals(type)) {
                    translateText("en", toLanguage, original);
                } else if ("need_translate_add_favorite".equals(type)) {
                    pendingFavorite = true;
                    translateText("en", toLanguage, original);
                } else if ("need_translate_play_voice".equals(type)) {
                    translateText("en", toLanguage, original);
                    playSpeech("en", speakSourceButton, original);
                } else {
                    showTranslateResult(messageBean.getWords_trans());
                }
                fetchDictionary(original);
            }
        }
    }

    private void showHistoryPopup(View v, final NotebookMarkItem item) {
        final PopupWindow popupWindow = new PopupWindow(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.item_popup_choice, null);
        popupWindow.setContentView(contentView);
        popupWindow.setOutsideTouchable(true);
        // 122 dp wide with wrap-content height; focusable and outside-touchable so a tap outside
        // closes it.
        popupWindow.setWidth(DensityUtil.dpToPx(context, 122));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // A background drawable is set because older platform versions need one before outside
        // touches dismiss a PopupWindow.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        TextView tv_del_current = popupWindow.getContentView().findViewById(R.id.tv_item_popup_choice_del_current);
        TextView tv_del_all = popupWindow.getContentView().findViewById(R.id.tv_item_popup_choice_del_all);

        tv_del_current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "历史长按删除");
                popupWindow.dismiss();
                // Removes the entry from the adapter list by equality and from storage by id;
                // clearing all deletes every page 0 history row.
                if (historyItems.size() > 0) {
                    historyItems.remove(item);
                    historyAdapter.notifyDataSetChanged();
                    notebookStore.deleteTranslateHistory(0, item.getId());
                }
            }
        });
        tv_del_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "历史长按所有删除");
                popupWindow.dismiss();
                if (historyItems.size() > 0) {
                    historyItems.clear();
                    historyAdapter.notifyDataSetChanged();
                    notebookStore.deleteTranslateHistoryByPage(0);
                }
            }
        });
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Placed at the pressed row's screen position, measured from the top.
        popupWindow.showAtLocation(v, Gravity.TOP, location[0], location[1]);

    }

    private void copyResult() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        String translateResult;
        translateResult = resultText.getText().toString().trim();
        ClipData clipData = ClipData.newPlainText("result", translateResult);
        clipboard.setPrimaryClip(clipData);
        ToastUtils.showToast(context, getResources().getString(R.string.copyToClipboard));
        FirebaseTracker.getInstance(context).logEvent("MainAcivity_Text", "Text_Translate", "复制");
    }

    private void translateText(final String from, final String to, final String text) {
        // Display names are logged for a real source; "detect" is logged verbatim.
        if (!"detect".equals(from)) {
            FirebaseTracker.getInstance(context).logEvent("MainAcivity_Text_开始翻译_选项", languageManager.getDisplayName(0, from), languageManager.getDisplayName(0, to));
        } else {
            FirebaseTracker.getInstance(context).logEvent("MainAcivity_Text_开始翻译_选项", from, languageManager.getDisplayName(0, to));
        }
        loadingLayout.setVisibility(View.VISIBLE);
        // The first level is 0 when hasGoogleCode(to) is true and 1 otherwise, matching the chains
        // in onTranslateFailed; the dictionary lookup runs alongside, independent of the
        // translation outcome.
        if (languageManager.hasGoogleCode(to)) {
            translateApi.translate(from, to, text, 0, new HistoryTranslateCallback(from, to, text, 0));
        } else {
            translateApi.translate(from, to, text, 1, new HistoryTranslateCallback(from, to, text, 1));
        }
        fetchDictionary(text);
    }

    /**
     * 统计翻译的失败次数
     * 失败后依次尝试下一个翻译接口
     */
    private void onTranslateFailed(String from, String to, String text, int retryLevel, String message) {
        // 目标语言同时支持谷歌与微软，重试逻辑：谷歌免费->微软免费->谷歌->微软
        if (languageManager.hasGoogleCode(to) && languageManager.hasMicrosoftCode(to)) {
            // retryLevel is the level of the call that failed, and each case issues the next level
            // with a fresh callback carrying it. When only hasGoogleCode holds, 0 leads to 2 and 2
            // to a toast; when only hasMicrosoftCode holds, 1 leads to 3 and 3 to a toast. A
            // target with neither code, or a level without a case, ends silently.
            switch (retryLevel) {
                case 0:
                    Log.e("翻译接口", "Google_Free请求失败");
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_TextTranslate", "Google_Free", "请求失败");
                    translateApi.translate(from, to, text, 1, new HistoryTranslateCallback(from, to, text, 1));
                    break;
                case 1:
                    Log.e("翻译接口", "Microsoft_Free请求失败");
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_TextTranslate", "Microsoft_Free", "请求失败");
                    translateApi.translate(from, to, text, 2, new HistoryTranslateCallback(from, to, text, 2));
                    break;
                case 2:
                    Log.e("翻译接口", "Google请求失败");
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_TextTranslate", "Google", "请求失败");
                    translateApi.translate(from, to, text, 3, new HistoryTranslateCallback(from, to, text, 3));
                    break;
                case 3:
                    Log.e("翻译接口", "Microsoft请求失败");
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_TextTranslate", "Microsoft", "请求失败");
                    if (!TextUtils.isEmpty(message)) {
                        ToastUtils.showToast(context, message);
                    }
                    break;
            }
        } else if (languageManager.hasGoogleCode(to) && !languageManager.hasMicrosoftCode(to)) {
            // 只支持谷歌
            switch (retryLevel) {
                case 0:
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_TextTranslate", "Google_Free", "请求失败");
                    translateApi.translate(from, to, text, 2, new HistoryTranslateCallback(from, to, text, 2));
                    break;
                case 2:
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_TextTranslate", "Google", "请求失败");
                    if (!TextUtils.isEmpty(message)) {
                        ToastUtils.showToast(context, message);
                    }
                    break;
            }
        } else if (!languageManager.hasGoogleCode(to) && languageManager.hasMicrosoftCode(to)) {
            // 只支持微软
            switch (retryLevel) {
                case 1:
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_TextTranslate", "Microsoft_Free", "请求失败");
                    translateApi.translate(from, to, text, 3, new HistoryTranslateCallback(from, to, text, 3));
                    break;
                case 3:
                    FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_TextTranslate", "Microsoft", "请求失败");
                    if (!TextUtils.isEmpty(message)) {
                        ToastUtils.showToast(context, message);
                    }
                    break;
            }
        }
    }

    private void fetchDictionary(final String word) {
        // Queries the public Wiktionary API for page extracts; Uri.encode keeps spaces and symbols
        // in the word intact within the query string.
        com.b.a.a_2.a("https://en.wiktionary.org/w/api.php?action=query&titles="
                + Uri.encode(word) + "&prop=extracts&format=json").execute(new com.b.a.c.d() {
            @Override
            public void c(e<String> response) {
                String result = response.d();
                // Dropped when the input was cleared after the request was sent, so the web view
                // keeps its state.
                if (inputCleared) {
                    return;
                }
                try {
                    JSONObject root = new JSONObject(result);
                    JSONObject query = root.optJSONObject("query");
                    JSONObject pages = query.optJSONObject("pages");
                    Iterator<String> keys = pages.keys();
                    // Only the first page key is examined, since the query names one title; a
                    // response with no pages changes nothing.
                    if (keys.hasNext()) {
                        // 页面 id 为 -1 表示词典中没有该词条
                        String  key = keys.next();
                        if (!"-1".equals(key)) {
                            JSONObject pageJson = pages.optJSONObject(key);
                            Gson gson = new Gson();
                            DictionaryBean res = gson.fromJson(pageJson.toString(), DictionaryBean.class);
                            String content = res.getExtract();

                            String basicStyle = "<style type=\"text/css\">\n" +
                                    "    li{word-break: break-word;}    h3{\n" +
                                    "        font-size: 12px;\n" +
                                    "    }\n" +
                                    "    h2{\n" +
                                    "        font-size: 14px;\n" +
                                    "    }\n" +
                                    "    h1{\n" +
                                    "        font-size: 18px;\n" +
                                    "    }\n" +
                                    "    p,span{\n" +
                                    "        font-size: 14px;\n" +
                                    "    }\n" +
                                    "</style>";
                            // The style block is prepended so headings and text fit the narrow web
                            // view.
                            content = basicStyle + content;
                            if (!TextUtils.isEmpty(content)) {
                                if (content.contains(wikiPlaceholder)) {
                                    content = content.replace(wikiPlaceholder, "");
                                }
                            }

                            // handle empty lists
                            Pattern regex = Pattern.compile("<li>\\s*</li>");
                            Matcher matcher = regex.matcher(content);
                            content = matcher.replaceAll("");
                            // The charset in the MIME type lets loadData render the UTF-8 extract.
                            dictWebView.loadData(content, "text/html;charset=UTF-8", null);

                            dictStatus = 1;
                            FirebaseTracker.getInstance(context).logEvent("维基词典", word, "有");
                        } else {
                            dictLayout.setVisibility(View.GONE);
                            dictStatus = 2;
                            FirebaseTracker.getInstance(context).logEvent("维基词典", word, "无");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dictStatus = 3;
                    dictLayout.setVisibility(View.GONE);
                    FirebaseTracker.getInstance(context).logEvent("维基词典", word, "无");
                }
            }

            @Override
            public void a(com.b.a.j.a.d<String, ? extends com.b.a.j.a.d> request) {
                super.a(request);
                if (dictProgress != null) {
                    dictProgress.setVisibility(View.VISIBLE);
                }
                if (historyList != null) {
                    historyList.setVisibility(View.GONE);
                    wordStudyLayout.setVisibility(View.GONE);
                    everyWordLayout.setVisibility(View.GONE);
                    refreshSimpleAd();
                }
            }

            @Override
            public void a() {
                super.a();
                dictProgress.setVisibility(View.GONE);
            }
        });
    }

    private void showTranslateResult(String text) {
        hideTranslateGo();
        historyAd.setVisibility(View.GONE);
        historyList.setVisibility(View.GONE);
        wordStudyLayout.setVisibility(View.GONE);
        everyWordLayout.setVisibility(View.GONE);
        refreshSimpleAd();
        this.resultLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        resultText.setText(text);
        // Favorite state is looked up with the current fields, so the star reflects the pair in
        // use when the result is shown.
        favoriteState = notebookStore.getFavoriteState(fromLanguage, toLanguage, text);
        if (favoriteState == 0) {
            collectButton.setImageResource(R.drawable.icon_favriate_start);
        } else if (favoriteState == 1) {
            collectButton.setImageResource(R.drawable.icon_star_selected);
        }
    }

    private void showNoSpeechSupport() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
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
     * Same as showTranslateResult but takes the languages from the saved item and leaves the
     * history banner as it is.
     */
    private void showSavedResult(String text, String fromLanguage, String toLanguage) {
        hideTranslateGo();
        historyList.setVisibility(View.GONE);
        wordStudyLayout.setVisibility(View.GONE);
        everyWordLayout.setVisibility(View.GONE);
        refreshSimpleAd();
        resultLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.VISIBLE);
        resultText.setText(text);
        favoriteState = notebookStore.getFavoriteState(fromLanguage, toLanguage, text);
        if (favoriteState == 0) {
            collectButton.setImageResource(R.drawable.icon_favriate_start);
        } else if (favoriteState == 1) {
            collectButton.setImageResource(R.drawable.icon_star_selected);
        }
    }

    private void shareResult() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, resultText.getText().toString().trim());
        // The chooser lets the user pick the target app each time.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.choose_app_to_share)));
        FirebaseTracker.getInstance(context).logEvent("MainAcivity_Text", "Text_Translate", "分享");

    }

    /**
     * Called by the text watcher when the input becomes empty; it restores the home panels,
     * reloads history from storage and sets inputCleared so pending replies are ignored.
     */
    private void resetToHome() {
        speakSourceButton.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.GONE);
        dictLayout.setVisibility(View.GONE);
        detailArrow.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down));
        historyList.setVisibility(View.VISIBLE);
        wordStudyLayout.setVisibility(View.VISIBLE);
        everyWordLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        updateVoiceIcon(languageManager.getVoiceCode(fromLanguage));
        refreshInputAd();
        historyItems.clear();
        historyItems.addAll(notebookStore.getHistoryList());
        historyAdapter.notifyDataSetChanged();
        inputCleared = true;
    }

    private void clearInput() {
        FirebaseTracker.getInstance(getActivity()).logEvent("翻译页面", "清空输入框内容");
        translateGoButton.setVisibility(View.VISIBLE);
        speakSourceButton.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        wordStudyLayout.setVisibility(View.VISIBLE);
        // setText("") runs the text watcher, which calls resetToHome and shows the history list;
        // the lines below then hide the list again, so afterwards the study and daily-word panels
        // show and history does not.
        inputEdit.setText("");
        translateGoButton.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.GONE);
        historyList.setVisibility(View.GONE);
        dictLayout.setVisibility(View.GONE);
        detailArrow.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down));
        wordStudyLayout.setVisibility(View.VISIBLE);
        everyWordLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        refreshInputAd();
        if ("1".equals(translateAdCtrl)) {
            bottomAd.setVisibility(View.VISIBLE);
            AdHelper.showBannerIn(context, 4, bottomAd, null, "", false);
        } else {
            bottomAd.setVisibility(View.GONE);
        }
        historyAd.setVisibility(View.GONE);
        inputCleared = true;
    }

    /**
     * The configured count is used only when no ad config with a field 8 is stored, because
     * tryClearFullScreenAd handles every such config.
     */
    private void clearAndShowAd() {
        historyAd.setVisibility(View.GONE);
        clearCount++;
        // Read on every clear, though it is used only when tryClearFullScreenAd finds no field 8.
        String config = com.bestgo.adsplugin.ads.a_2.a(getActivity()).a("clear_translate_content_full_ads_count", "3");
        boolean isShowFullAd = tryClearFullScreenAd();

        if (!isShowFullAd) {
            showClearFullScreenAd(config);
        }
    }

    private boolean tryClearFullScreenAd() {
        String adConfig = AppPrefs.getAdConfig();
        // Field 8 of the ad config; a config without it is passed over as an empty one is.
        if (!"".equals(adConfig) && adConfig.split(",").length > 8) {
            String fullscreenCtrl = adConfig.split(",")[8];
            showClearFullScreenAd(fullscreenCtrl);
            return true;
        }
        return false;
    }

    private void showClearFullScreenAd(String config) {
        // Example with count 3: clears 1, 4 and 7 log the ad event. With count 1, clearCount % 1
        // is never 1, so only the first clear logs; count 0 never logs.
        int count = Integer.parseInt(config);
        Log.e("清除输入框全屏", " clearCount=" + count + "   currClearTransCount = " + clearCount);
        if (count != 0 && clearCount % count == 1) {
            AdHelper.logAdEvent(context, "清除输入框全屏");
        } else if (count != 0 && clearCount == 1)
            AdHelper.logAdEvent(context, "清除输入框全屏");
    }

    /**
     * Used only by delayedTranslate; it skips the request when either language is empty and
     * reports through TextTranslateCallback, which shows the result without adding history.
     */
    public void translateRealtime(String from, String to, String text) {
        FirebaseTracker.getInstance(context).logEvent("API_TEXT_实时", languageManager.getDisplayName(0, from));
        if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
            if (languageManager.hasGoogleCode(to)) {
                translateApi.translate(from, to, text, 0, new TextTranslateCallback(from, to, text, 0));

            } else {
                translateApi.translate(from, to, text, 0, new TextTranslateCallback(from, to, text, 1));
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause, so the flag is false exactly while the fragment is resumed.
        AppPrefs.setTextPagePaused(false);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppPrefs.setTextPagePaused(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // removeAllStickyEvents clears sticky events for every subscriber, so a pending
        // CopyWordsEvent or PushMessageBean is not delivered again later.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Override
    public void onDestroyView() {
        com.b.a.a_2.a().j();
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.cancel();
        }
        if (handler != null) {
            // The handler is nulled so the text watcher's null check stops posting realtime
            // translations; dotsHandler stays but loses its pending messages.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (dotsHandler != null) {
            dotsHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void changeLanguage(SwitchLanguageEvent event) {
        // Only page 0 events change the fields; the input is retranslated at once when it fits
        // textAdLimit.
        int page = event.getPage();
        if (page == 0) {
            fromLanguage = event.getFrom();
            toLanguage = event.getTo();
            String input = inputEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(input)) {
                FirebaseTracker.getInstance(context).logEvent("API_TEXT_手动", languageManager.getDisplayName(0, fromLanguage));
                if (input.length() <= textAdLimit) {
                    translateText(fromLanguage, toLanguage, input);
                } else {
                    showTooLongDialog();
                }
            }
        }
    }

    private void hideKeyboard(View view) {
        // HIDE_NOT_ALWAYS closes the keyboard unless it was forced open.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reSetPage(ResetTextPageEvent event) {
        // Marks the page as without input only when there was text or the keyboard was up, then
        // clears like the clear button, including the clear-count ad check.
        if (event.isReset()) {

            if (!TextUtils.isEmpty(inputEdit.getText().toString()) || keyboardShown) {
                AppPrefs.setHasInput(false);
            }
            clearInput();
            clearAndShowAd();
        }
    }

    /**
     * 显示从收藏页进入的条目
     */
    public void showHistoryItem(NotebookMarkItem item) {
        inputEdit.setText(item.getInput());
        dictWebView.setVisibility(View.VISIBLE);
        fromFavorite = true;
        this.currentMarkItem = item;
        showSavedResult(item.getOutput(), item.getLanguageFrom(), item.getLanguageTo());
        fetchDictionary(item.getInput());
        // The star is forced to selected after showSavedResult, whatever the stored state says,
        // because the item came from favorites.
        collectButton.setImageResource(R.drawable.icon_star_selected);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.tv_enter_word_study:
                openWordStudy();
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "单词学习");
                FirebaseTracker.getInstance(context).logEvent("翻译页面", "学习点击");
                break;
            case R.id.iv_open_navi:
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "侧边栏");
                EventBus.getDefault().post(new NavigationIsOpenEvent());
                break;
            case R.id.ll_detail_trans_title:

                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "详细解释");
                FirebaseTracker.getInstance(context).logEvent("翻译页面", "发音详情");
                // Expanding shows the web view when the lookup found an entry or has not reported
                // yet, and keeps it hidden for statuses 2 and 3; the arrow points up in each case.
                if (!detailExpanded) {
                    detailExpanded = true;
                    if (dictStatus == 1) {
                        dictLayout.setVisibility(View.VISIBLE);
                        detailArrow.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_up));
                    } else if (dictStatus == 2 || dictStatus == 3) {
                        // 未找到词典
                        dictLayout.setVisibility(View.GONE);
                        detailArrow.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_up));
                    } else if (dictStatus == -1) {
                        // 正在查字典
                        dictLayout.setVisibility(View.VISIBLE);
                        detailArrow.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_up));
                    }
                } else {
                    detailExpanded = false;
                    dictLayout.setVisibility(View.GONE);
                    detailArrow.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down));
                }

                break;
            case R.id.iv_voice_translate:
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "语音翻译");
                String voice = languageManager.getVoiceCode(fromLanguage);
                // Without a voice code for the source the unsupported dialog opens; otherwise
                // permissions are requested, and the voice dialog opens from the grant callback.
                if (TextUtils.isEmpty(voice)) {
                    showUnsupportedDialog();
                    return;
                } else {
                    requestVoicePermissions();
                }
                break;

            case R.id.iv_enter_favorite:
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "收藏");
                openFavorites();
                break;

            case R.id.fl_every_word:
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "每日单词");
                FirebaseTracker.getInstance(context).logEvent("翻译页面", "翻译每日单词点击");
                // Fills the input with the daily word and then follows the same path as
                // translateInput, minus hiding the history banner; setText also runs the text
                // watcher.
                inputEdit.setText(wordOri);
                showTranslateGo();
                boolean handledByAdConfig = translateOnce();
                if (!handledByAdConfig) {
                    translateNow();
                }
                hideKeyboard(translateGoButton);
                break;

            case R.id.btn_change_word:
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "每日单词切换");
                FirebaseTracker.getInstance(context).logEvent("翻译页面", "更换单词点击");
                wordOri = randomDailyWord().getWords_ori();
                // An empty word leaves the previous label in place, though wordOri already holds
                // the new value.
                if (!TextUtils.isEmpty(wordOri)) {
                    wordView.setText(wordOri);
                }
                break;
            case R.id.btn_change_word_voice:
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("主界面", "每日单词发音");
                FirebaseTracker.getInstance(context).logEvent("翻译页面", "发音点击");
                playWordSpeech("en");
                break;
            default:
                break;
        }
    }

    /**
     * 显示加载音频的弹窗
     */
    private void showVoiceDialog() {
        Log.e("发音接口", "dialog create");
        // Overwrites rateDialog, so the next onSpeechFinished cancels this loading dialog. It is
        // square at 30% of screen width: 324 by 324 pixels on a 1080-pixel-wide screen.
        rateDialog = new AppCompatDialog(getActivity(), R.style.dialog);
        View view = View.inflate(getActivity(), R.layout.voice_dialog, null);
        ImageView imageView = view.findViewById(R.id.iv_voice_dialog);
        imageView.setImageResource(R.drawable.animator_play_voice_one_big);
        AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();
        drawable.setOneShot(false);
        drawable.start();

        rateDialog.setContentView(view);
        int screenWidth = ScreenUtils2.getScreenWidth(getActivity());
        int screenHeight = ScreenUtils2.getScreenHeight(getActivity());
        Window window = rateDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.height = params.width = screenWidth * 3 / 10;
            params.gravity = Gravity.CENTER;
        }
        rateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                com.b.a.a_2.a().a(context);
            }
        });
        rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                com.b.a.a_2.a().a(context);
            }
        });
        rateDialog.show();
    }

    /**
     * 朗读每日单词
     */
    private void playWordSpeech(String from) {
        // Speaks the label text with the English voice code; the speak button's icon is swapped to
        // the animated one.
        String voice = languageManager.getVoiceCode(from);
        if (!TextUtils.isEmpty(voice)) {
            speakSourceButton.setImageResource(R.drawable.animator_play_voice_one_big);
            playSoundCount++;
            showVoiceDialog();
            translateApi.speak("", voice, wordView.getText().toString().trim(), 0, new SpeechCallback("", voice,
                    wordView.getText().toString().trim(), 0));
        } else {
            showNoSpeechSupport();
        }
    }

    /**
     * 发音翻译弹窗
     */
    private void showVoiceTranslateDialog() {
        // If initVoiceRecorder throws, a toast is shown and no dialog is built.
        try {
            initVoiceRecorder();
        } catch (Exception e) {
            ToastUtils.showToast(getActivity(), getString(R.string.record_init_error));
            return;
        }
        voiceTranslateDialog = new AppCompatDialog(getActivity(), R.style.dialog);
        View view = View.inflate(getActivity(), R.layout.voice_translate_dialog, null);
        voiceRecordButton = view.findViewById(R.id.iv_voice_translate_button);
        voiceWaveView = view.findViewById(R.id.view_voice_wave);
        voiceTipView = view.findViewById(R.id.tv_dialog_voice_tip);
        setupVoiceButtonTouch();
        voiceTranslateDialog.setContentView(view);
        int screenWidth = ScreenUtils2.getScreenWidth(getActivity());
        int screenHeight = ScreenUtils2.getScreenHeight(getActivity());
        Window window = voiceTranslateDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // 80% of screen width: 864 pixels on a 1080-pixel-wide screen; the height follows the
            // layout.
            params.width = screenWidth * 8 / 10;
            params.gravity = Gravity.CENTER;
        }
        voiceTranslateDialog.show();
    }


    /**
     * 不支持的语言弹窗
     */
    private void showUnsupportedDialog() {
        unsupportedLanguageDialog = new AppCompatDialog(getActivity(), R.style.dialog);
        View view = View.inflate(getActivity(), R.layout.voice_language_dialog, null);
        TextView tvUnsupported = view.findViewById(R.id.tv_language_dialog_content);
        // The format string gets the current source label, so the message names the language shown
        // on screen.
        tvUnsupported.setText(String.format(getString(R.string.the_current_language_belarusian_does_not_support_voice_translate), fromLanguageView.getText()
                .toString().trim()));
        TextView tvSupportedLanguage = view.findViewById(R.id.tv_support_language);
        TextView tvCancel = view.findViewById(R.id.tv_cancel_dialog);
        tvSupportedLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("不支持语言弹窗", "支持语言");
                FirebaseTracker.getInstance(getActivity()).logEvent("MainAcivity_Text",
                        "支持语音翻译Dialog列表按钮", "点击");
                // Opens the picker on page 2, which lists the languages that support voice input.
                openChooseLanguage(2, fromLanguageView.getText().toString());
                unsupportedLanguageDialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("不支持语言弹窗", "取消");
                if (unsupportedLanguageDialog.isShowing()) {
                    FirebaseTracker.getInstance(getActivity()).logEvent("MainAcivity_Text",
                            "支持语音翻译Dialog取消按钮", "点击");
                    unsupportedLanguageDialog.dismiss();
                }
            }
        });
        unsupportedLanguageDialog.setContentView(view);
        int screenWidth = ScreenUtils2.getScreenWidth(getActivity());
        int screenHeight = ScreenUtils2.getScreenHeight(getActivity());
        Window window = unsupportedLanguageDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = screenWidth * 8 / 10;
            params.gravity = Gravity.CENTER;
        }
        unsupportedLanguageDialog.show();
    }


    /**
     * 上传音频文件到语音识别服务
     *
     * @param recordFile 录音文件
     */
    private void uploadVoiceRecording(File recordFile) {
        String voice = languageManager.getVoiceCode(fromLanguage);
        // runOnUiThread lets the toast be shown from whatever thread the recorder listener runs
        // on.
        if (TextUtils.isEmpty(voice) || fromLanguage.equals("detect")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(getActivity(), getActivity().getResources()
                            .getString(R.string.reselect_language));
                }
            });
        }
        // The WAV file is sent as chunked 16 kHz PCM with the subscription key read from a string
        // resource; the language parameter is the source voice code.
        com.b.a.a_2
                .b("https://speech.platform.bing.com/speech/recognition/interactive/cognitiveservices/v1?language=" + voice + "&format=detailed")
                .tag("cancel_voice")
                .headers("Ocp-Apim-Subscription-Key", context.getResources().getString(R.string.microsoft_primaryKey))
                .headers("Content-type", "audio/wav; codec=audio/pcm; samplerate=16000")
                .headers("Transfer-Encoding", "chunked")
                .params("data", recordFile)
                .execute(new com.b.a.c.d() {
                    @Override
                    public void c(e<String> response) {
                        String data = response.d();
                        Log.i("voiceTranslate", "onSuccess: " + data);
                        try {
                            JSONObject obj = new JSONObject(data);
                            // Only a RecognitionStatus of Success, compared ignoring case, is
                            // used; the first NBest entry's Display text becomes the input and is
                            // translated.
                            if ("Success".equalsIgnoreCase(obj.optString("RecognitionStatus"))) {
                                JSONArray array = obj.optJSONArray("NBest");
                                if (array != null && array.length() > 0) {
                                    JSONObject object = (JSONObject) array.get(0);
                                    String display = object.optString("Display");
                                    if (!TextUtils.isEmpty(display)) {
                                        // Periods and ideographic full stops are removed; example:
                                        // "Hello world." becomes "Hello world".
                                        if (display.contains(".")) {
                                            display = display.replace(".", "").trim();
                                        }
                                        if (display.contains("。")) {
                                            display = display.replace("。", "").trim();
                                        }
                                    }
                                    inputEdit.setText(display);
                                    translateText(fromLanguage, toLanguage, display);
                                }
                            } else {
                                ToastUtils.showToast(context, "No Match");
                                dotsHandler.removeCallbacksAndMessages(null);
                                clearInput();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dotsHandler.removeCallbacksAndMessages(null);
                            clearInput();
                            ToastUtils.showToast(context, "No Match");
                        }
                    }

                    @Override
                    public void a(com.b.a.j.a.d<String, ? extends com.b.a.j.a.d> request) {
                        super.a(request);
                        dotsHandler.removeCallbacksAndMessages(null);
                        dotsHandler.sendEmptyMessage(3333);
                    }

                    @Override
                    public void b(e<String> response) {
                        super.b(response);
                        ToastUtils.showToast(context, "No Match");
                        dotsHandler.removeCallbacksAndMessages(null);
                        clearInput();
                    }

                    @Override
                    public void a() {
                        super.a();
                        dotsHandler.removeCallbacksAndMessages(null);
                    }
                });

    }

    /**
     * Separate tick counters for the two dots animations, each cycling 1 to 3.
     */
    private int dotsTick = 1, dotsTickVoice = 1;
    private Handler dotsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Example: ticks 1, 2, 3 write one, two and three dots, and tick 4 wraps to 1.
            if (msg.what == 3333) {
                if (dotsTick > 3) {
                    dotsTick = 1;
                }
                switch (dotsTick) {
                    case 1:
                        inputEdit.setText(".");
                        break;
                    case 2:
                        inputEdit.setText(". .");
                        break;
                    case 3:
                        inputEdit.setText(". . .");
                        break;
                }
                dotsTick++;
                // The message re-posts itself every 800 ms, so the animation runs until a caller
                // removes the handler's messages.
                dotsHandler.sendEmptyMessageDelayed(3333, 800);
            } else if (msg.what == 4444) {
                if (dotsTickVoice > 3) {
                    dotsTickVoice = 1;
                }
                switch (dotsTickVoice) {
                    case 1:
                        inputEdit.setText(".");
                        break;
                    case 2:
                        inputEdit.setText(". .");
                        break;
                    case 3:
                        inputEdit.setText(". . .");
                        break;
                }
                dotsTickVoice++;
                dotsHandler.sendEmptyMessageDelayed(4444, 800);
            }
        }
    };

    /**
     * 设置语音按钮的触摸行为
     * <p>
     * 按下
     * 1. 开始录音
     * <p>
     * 松开
     * 1. 停止录音，未取消时由录音回调上传识别
     * <p>
     * 移动
     * 1. 根据相对于起始点的Y坐标上移距离，判断是否进入取消区域。
     * 2. 更新UI
     * <p>
     */
    private void setupVoiceButtonTouch() {
        voiceRecordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    // Returning true on ACTION_DOWN keeps the button receiving MOVE and UP events
                    // for this gesture.
                    case MotionEvent.ACTION_DOWN:
                        Log.i("voiceTranslate", "onTouch: voiceButton down");
                        recordStartTime = System.currentTimeMillis();
                        recordStartY = motionEvent.getY();
                        //录音时显示波纹效果
                        voiceWaveView.setVisibility(View.VISIBLE);
                        // 防止父控件拦截触摸事件
                        voiceRecordButton.getParent().requestDisallowInterceptTouchEvent(true);

                        voiceRecorder.startRecording();
                        FirebaseTracker.getInstance(context).logEvent("MainAcivity_Voice", "录音", languageManager.getDisplayName(1, fromLanguage));
                        return true;
                    case MotionEvent.ACTION_UP:
                        Log.i("voiceTranslate", "onTouch: voiceButton up");
                        voiceRecordButton.getParent().requestDisallowInterceptTouchEvent(false);
                        voiceWaveView.setVisibility(View.GONE);
                        voiceRecorder.stopRecording();
                        long recordEndTime = System.currentTimeMillis();
                        FirebaseTracker.getInstance(context).logEvent("录音界面", "录音时长", recordEndTime - recordStartTime);

                        // voiceCount starts at 1, so the first release always logs; after that,
                        // with voiceAdLimit 3, releases 4 and 7 log as well.
                        if (voiceCount == 1) {
                            showVoiceFullScreenAd();
                        } else if (voiceCount % voiceAdLimit == 1) {
                            showVoiceFullScreenAd();
                        }
                        voiceCount++;

                        if (voiceTranslateDialog != null) {
                            voiceTranslateDialog.dismiss();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        Log.i("voiceTranslate", "onTouch: voiceButton move");
                        final float currentY = motionEvent.getY();
                        final float offset = recordStartY - currentY;
                        // Example: pressing at y 300 and dragging to 170 gives an offset of 130,
                        // so releasing cancels; moving back to 250 (offset 50) clears the cancel.
                        if (offset >= 120) {
                            voiceTipView.setText(R.string.voice_release_tip);
                            voiceCancelled = true;
                        } else {
                            voiceTipView.setText(R.string.voice_move_up_tip);
                            voiceCancelled = false;
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permissions4M needs the result forwarded to dispatch its grant and denial callbacks.
        Permissions4M.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Flags set by the request callbacks; they stay true once set, so later requests reuse earlier
     * grants.
     */
    private boolean storagePermissionGranted = false;
    private boolean recordPermissionGranted = false;

    //动态请求权限
    private void requestVoicePermissions() {
        // Storage uses code 2 and recording code 3; the voice dialog opens from the code 3 grant
        // only when the storage flag from code 2 is also set. Denials and rationales only log.
        Permissions4M.get(this).
                requestForce(false).
                requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO)
                .requestCodes(2, 3)
                .requestListener(new ListenerWrapper.PermissionRequestListener() {
                    @Override
                    public void permissionGranted(int requestCode) {
                        switch (requestCode) {
                            case 2:
                                Log.e("TAG", "权限授权成功: READ_EXTERNAL_STORAGE ");

                                storagePermissionGranted = true;
                                break;
                            case 3:
                                recordPermissionGranted = true;
                                if (storagePermissionGranted && recordPermissionGranted) {
                                    showVoiceTranslateDialog();
                                } else if (storagePermissionGranted || !recordPermissionGranted) {
                                    requestVoicePermissions();
                                }
                                Log.e("TAG", "权限授权成功: RECORD_AUDIO ");
                                break;
                        }
                    }


                    @Override
                    public void permissionDenied(int requestCode) {
                        switch (requestCode) {
                            case 2:
                                Log.e("TAG", "权限授权失败: READ_EXTERNAL_STORAGE ");
                                break;
                            case 3:
                                Log.e("TAG", "权限授权失败: RECORD_AUDIO ");
                                break;
                        }
                    }

                    @Override
                    public void permissionRationale(int requestCode) {
                        switch (requestCode) {
                            case 2:
                                Log.e("TAG", "请开启权限: READ_EXTERNAL_STORAGE_CODE ");
                                break;
                            case 3:
                                Log.e("TAG", "请开启权限: RECORD_AUDIO_CODE ");
                                break;
                        }
                    }
                })
                .request();
    }

    /**
     * Current daily word, set in initViews and by the change-word button; the daily-word row
     * translates it.
     */
    private String wordOri = "";
    private int voiceAdLimit = 0, voiceCount = 1;


    /**
     * Returns null on an IOException or an empty list; the index is the random fraction times the
     * size, truncated, so with 500 words a draw of 0.9991 picks index 499. The entry's phase and
     * phonogram fill the message's original and translation.
     */
    public PushMessageBean randomDailyWord() {
        PushMessageBean messageBean = null;
        try {
            InputStream inputStream = getActivity().getAssets().open("word.json");
            Type type = new TypeToken<ArrayList<WordContentBean>>() {
            }.getType();
            ArrayList<WordContentBean> all = new Gson().fromJson(new JsonReader(new InputStreamReader(inputStream)), type);
            if (all.size() > 0 && all != null) {
                WordContentBean bean = all.get((int) (Math.random() * all.size()));
                messageBean = new PushMessageBean();
                messageBean.setType("1");
                messageBean.setWords_ori(bean.getPhase());
                messageBean.setWords_trans(bean.getPhonogram());
            }
        } catch (IOException e) {

        }
        return messageBean;
    }

    private class SpeechCallback implements VoiceListener {
        private int attempt;
        private String language, voice, text;

        public SpeechCallback(String language, String voice, String text, int attempt) {
            this.attempt = attempt;
            this.language = language;
            this.voice = voice;
            this.text = text;
        }

        @Override
        public void onError() {
            Log.e("发音接口", "onError call");
            // Level 0 failing retries once at level 1; a level 1 failure ends the chain through
            // onSpeechFinished so the loading dialog still closes.
            if (attempt == 0) {
                // 谷歌失败，改用微软重试
                FirebaseTracker.getInstance(App.getInstance()).logEvent("发音接口_TextTranslate", "Google", "调用失败");
                attempt = 1;
                translateApi.speak(language, voice, text, attempt, new SpeechCallback(language, voice, text, attempt));
            } else if (attempt == 1) {
                // 微软失败，失败后不重试
                FirebaseTracker.getInstance(App.getInstance()).logEvent("发音接口_TextTranslate", "Microsoft", "调用失败");
                onSpeechFinished();
            }
        }

        @Override
        public void onCompletion(String speechLang, String speechText, MediaPlayer mediaPlayer) {
            Log.e("发音接口", "onSuccess call");
            if (attempt == 0) {
                FirebaseTracker.getInstance(App.getInstance()).logEvent("发音接口_TextTranslate", "Google", "调用成功");
            } else {
                FirebaseTracker.getInstance(App.getInstance()).logEvent("发音接口_TextTranslate", "Microsoft", "调用成功");
            }
            // Recorded for playSpeech, which replays the cached file when the same voice and text
            // are asked for again.
            lastSpeechLang = speechLang;
            lastSpeechText = speechText;
            onSpeechFinished();

        }

        @Override
        public void onFinish() {

        }
    }

    private class TextTranslateCallback implements TranslateCallback {

        private String fromLang;
        private String toLang;
        private String sourceText;
        private int retryLevel = 0;

        private TextTranslateCallback(String fromLang, String toLang, String sourceText, int retryLevel) {
            this.fromLang = fromLang;
            this.toLang = toLang;
            this.sourceText = sourceText;
            this.retryLevel = retryLevel;
        }

        @Override
        public void onStart() {
            translateProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(String errorMsg, int retryLevel) {
            // Passes the level this callback was built with, not the argument, so the failure
            // chain follows the levels this class issued.
            onTranslateFailed(this.fromLang, this.toLang, this.sourceText, this.retryLevel, errorMsg);
        }

        @Override
        public void onSuccess(String translateText, int retryLevel) {
            // After a clear, a late result only hides the go button; an empty result is ignored
            // and no history is written.
            if (inputCleared) {
                hideTranslateGo();
            } else if (!TextUtils.isEmpty(translateText)) {
                showTranslateResult(translateText);
            }
        }

        @Override
        public void onFinish() {
            translateProgress.setVisibility(View.GONE);
        }
    }

    private class HistoryTranslateCallback implements TranslateCallback {
        private String fromLang;
        private String toLang;
        private String sourceText;
        private int retryLevel = 0;

        private HistoryTranslateCallback(String fromLang, String toLang, String sourceText, int retryLevel) {
            this.fromLang = fromLang;
            this.toLang = toLang;
            this.sourceText = sourceText;
            this.retryLevel = retryLevel;
        }

        @Override
        public void onStart() {
            // The dictionary spinner is shown while the translation request runs; the callbacks
            // for the lookup hide it.
            if (dictProgress != null) {
                dictProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(String errorMsg, int retryLevel) {
            loadingLayout.setVisibility(View.GONE);
            onTranslateFailed(this.fromLang, this.toLang, this.sourceText, this.retryLevel, errorMsg);
        }

        @Override
        public void onSuccess(String translateText, int retryLevel) {
            loadingLayout.setVisibility(View.GONE);
            if (inputCleared) {
                return;
            }

            if (!TextUtils.isEmpty(translateText)) {
                showTranslateResult(translateText);
                // A pending add-favorite push saves this result and marks the star, then clears
                // the flag so later results are not saved.
                if (pendingFavorite) {
                    pendingFavorite = false;
                    collectResult();
                    collectButton.setImageResource(R.drawable.icon_star_selected);
                    favoriteState = 1;
                }

                // 如果该翻译在历史记录中则不插入
                boolean duplicated = notebookStore.containsTranslateHistory(0, sourceText, translateText);
                if (!duplicated) {
                    NotebookMarkItem item = new NotebookMarkItem();
                    // The entry takes the current fields rather than the callback's own languages,
                    // next to the source text this request carried.
                    item.setLanguageFrom(fromLanguage);
                    item.setLanguageTo(toLanguage);
                    item.setInput(sourceText);
                    item.setOutput(translateText);
                    notebookStore.insertTranslateHistory(0, item);
                    String fiveDialog = com.bestgo.adsplugin.ads.a_2.a(context).a("five_dialog", "0");
                    // The rate dialog shows only when v() returns true, the stored flag is on and
                    // five_dialog is "1"; the flag is then turned off, so it shows once.
                    boolean allowRate = com.bestgo.adsplugin.ads.a_2.a(getActivity()).v();
                    if (allowRate) {
                        boolean show = AppPrefs.isRateDialogEnabled();
                        if (show && "1".equals(fiveDialog)) {
                            showRateDialog();
                            AppPrefs.setRateDialogEnabled(false);
                        }
                    }
                }
                FirebaseTracker.getInstance(context).logEvent("MainAcivity_Text", "Text_Translate", "成功");
            }
        }

        @Override
        public void onFinish() {
            // Hides both the loading overlay and the progress bar, whether the request succeeded
            // or failed.
            loadingLayout.setVisibility(View.GONE);
            resultProgress.setVisibility(View.GONE);
        }
    }
}
