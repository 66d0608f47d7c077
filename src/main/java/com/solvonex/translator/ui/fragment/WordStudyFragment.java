/*
 * Runs a daily English vocabulary drill: it shows one word at a time, records whether the user
 * knows it, and tracks a daily count against a goal of 20. bindViews reads stored counters and the
 * study language from AppPrefs, loads unstudied words from WordStudyDao, and shows either a
 * language picker or the word card. Clicks on the card go through onClick to recordAnswer,
 * translateText and playVoice. The translate and voice callbacks fall back to other engine indexes
 * when a request fails. Counters and the study streak are written back to AppPrefs when the
 * dialog's confirm button is pressed and in onDestroyView.
 */
package com.solvonex.translator.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvonex.translator.App;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.api.LanguageList;
import com.solvonex.translator.api.TranslateCallback;
import com.solvonex.translator.api.Translator;
import com.solvonex.translator.api.VoiceListener;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.data.WordStudyDao;
import com.solvonex.translator.helper.AdHelper;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.ScreenUtils2;
import com.solvonex.translator.helper.ToastUtils;
import com.solvonex.translator.model.AppReStartEvent;
import com.solvonex.translator.model.ChooseLanguageEvent;
import com.solvonex.translator.model.ExitWordStudyEvent;
import com.solvonex.translator.model.LanguageBean;
import com.solvonex.translator.model.NotebookMarkItem;
import com.solvonex.translator.model.SimpleLanguageBean;
import com.solvonex.translator.model.UpdateFavoriteEvent;
import com.solvonex.translator.model.UpdateLearnWordCounteEvent;
import com.solvonex.translator.model.WordStudyBean;
import com.solvonex.translator.ui.activity.WordStudyDetailActivity;
import com.solvonex.translator.view.MagicProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered on the default EventBus between onStart and onStop, and also released in
 * onDestroyView. It receives AppReStartEvent, ChooseLanguageEvent and ExitWordStudyEvent on the
 * main thread.
 */
public class WordStudyFragment extends Fragment implements View.OnClickListener {
    /**
     * Icon that the running voice animation is drawn on. It is assigned in playVoice only when
     * word is true, and is read by VoicePlaybackCallback.onCompletion to reset it.
     */
    ImageView voiceIcon;
    /**
     * Words for this session. recordAnswer appends more words to it once the index passes
     * listSize, so its size can grow past the daily limit.
     */
    private ArrayList<WordStudyBean> wordList;
    private FragmentManager fragmentManager;
    private LanguageList languageHelper;
    private Translator translateApi;
    private Context context;
    private HistoryDao notebookManager;
    /**
     * Persisted through AppPrefs.setAllKnowStudyTotalWord each time a word is marked known, and
     * passed back to getUnstudiedWords when words are loaded.
     */
    private int totalLearned;//总共学会的单词
    private int themeColorIndex;
    /**
     * Reset to 0 in bindViews when the stored day differs from today, and raised by one for each
     * known answer. It is also what updateProgress and the exit dialog receive.
     */
    private int learnedCount;//刚进入界面的已学习单词数量
    /**
     * Word count passed to getUnstudiedWords. It comes from the size saved at the end of the
     * previous session, or 20 on a new day.
     */
    private int dailyWordLimit;
    private int[] shallowColors = {
            R.color.colorAccent
            , R.color.bg_color_one_shallow
            , R.color.bg_color_two_shallow
            , R.color.bg_color_three_shallow};
    private int[] deepColors = {
            R.color.colorPrimaryDark
            , R.color.bg_color_one_deep
            , R.color.bg_color_two_deep
            , R.color.bg_color_three_deep};
    private LanguageBean defaultLanguage;
    /**
     * Drives the collect icon toggle in onClick. recordAnswer sets it back to 0 for every new
     * word.
     */
    private int favoriteState;// 0 不被收藏，1 被收藏
    /**
     * Language code the word is translated into. It comes from AppPrefs, from the locale default
     * on "study now", or from a ChooseLanguageEvent for page 2.
     */
    private String targetLanguage;
    private SimpleLanguageBean selectedLanguage;
    /**
     * Set by the first recordAnswer call. onDestroyView updates the study streak only when this is
     * true.
     */
    private boolean answered;
    /**
     * Threshold index that triggers loading more words in recordAnswer. It starts as the loaded
     * list size and is updated after each append.
     */
    private int listSize = 20;
    /**
     * Daily target used by the exit dialog to pick its message, and shown in the average-count
     * label.
     */
    private int dailyGoal = 20;
    /**
     * Index in wordList of the word on screen. It only moves forward, one step per answer.
     */
    private int currentIndex;
    private AnimationDrawable voiceAnimation;
    int[] indexBuffer;
    /**
     * 0 means the drill is shown and back asks before quitting. 1 means the language picker is
     * shown and back finishes at once. bindViews forces it to 1 when no language is stored, and
     * "study now" sets it back to 0.
     */
    private int enterType;//入口  欢迎页：0 右上角进入：1

    private LinearLayout contentLayout;
    private FrameLayout languageSettingLayout;
    //--translate Text related
    private boolean translateCancelled;
    /**
     * Not read or written anywhere in this class.
     */
    boolean isDirty;
    /**
     * Shown while a translation request runs. onSuccess and onFinish hide it, and onError leaves
     * it as is while retryTranslate tries the next engine.
     */
    private ProgressBar translateProgress;//翻译加载
    //--header
    private TextView languageText;//语种选择
    private TextView selectLanguageButton;
    private TextView nowStudyButton;
    private FrameLayout nextDetailLayout;
    //--content no result
    private LinearLayout progressBackground;//进度条背景
    private TextView learnedCountText;//已学会的单词
    private TextView averageCountText;//平均学会的单词
    private MagicProgressBar magicProgressBar;//进度条
    private TextView progressCountText;//进度条
    private ImageView playVoiceButton;//播放音频
    private TextView wordText;
    private TextView unknowButton;
    private TextView knowButton;
    private TextView simpleResultView;
    private TextView nextDetailButton;
    //--content translation result
    private LinearLayout translateResultLayout;
    private TextView translateResultText;
    private ImageView collectIcon;
    private FrameLayout adsContainer;
    private String rfdefHint = "<li><i>This term needs a translation to English. Please help out and <b>add a translation</b>, then remove the text <code>{{rfdef}}</code>.</i></li>";

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. The
     * initial state is set here.
     */
    public WordStudyFragment() {
        // Required empty public constructor
        currentIndex = 0;
        answered = false;
        detailPending = false;
        answeredCount = 0;
        indexBuffer = new int[2];
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // onAttach runs before onCreate, so context is already set when it is handed to HistoryDao
        // here.
        super.onCreate(savedInstanceState);
        // Favorites and the language chooser are added to the activity's fragment manager, so they
        // stack over this fragment inside the same container.
        fragmentManager = getActivity().getSupportFragmentManager();
        notebookManager = HistoryDao.getInstance(context);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every later use of context depends on this field, including the callbacks that run after
        // a network reply.
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Logs a page view each time the view is inflated, including when it comes back from the
        // back stack.
        FirebaseTracker.getInstance(context).logEvent("单词学习页面","页面浏览");
        return inflater.inflate(R.layout.fragment_word_study, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assigned again here as well as in onCreate. Both read the same activity's support
        // fragment manager.
        fragmentManager = getActivity().getSupportFragmentManager();
        FrameLayout layout = (FrameLayout) view.findViewById(R.id.study_root_view);
        themeColorIndex = AppPrefs.getThemeColorIndex();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // All views, listeners, counters and the initial word are set up in one pass.
        bindViews(view);
    }

    /**
     * Order matters: the counters are read first, then reset for a new day, and only then is the
     * word list loaded with the resulting limit.
     */
    private void bindViews(View view) {
        progressBackground = (LinearLayout) view.findViewById(R.id.ll_mpb_background);

        // Running all-time total of known words. recordAnswer increments it and writes it back.
        totalLearned = AppPrefs.getAllKnowStudyTotalWord();

        // The extra defaults to 0, so an intent without it opens the drill directly when a
        // language is stored.
        if (getActivity().getIntent() != null) {
            enterType = getActivity().getIntent().getIntExtra("enterType", 0);

        }
        Log.e("WordStudyFragment", "page =  type= " + enterType);
        translateApi = new Translator(context);
        languageHelper = new LanguageList(context);

        notebookManager = HistoryDao.getInstance(context);
        // The device language is looked up by its code plus a trailing underscore. For example, a
        // locale language of "de" is looked up as "de_". It may return null, and later code checks
        // for that.
        Locale locale = Locale.getDefault();
        targetLanguage = AppPrefs.getWordStudyLanguage();
        defaultLanguage = languageHelper.findByKey(locale.getLanguage() + "_");

        //--设置语种
        languageSettingLayout = (FrameLayout) view.findViewById(R.id.fl_study_lan_setting);
        contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);
        languageText = (TextView) view.findViewById(R.id.tv_word_language);
        nowStudyButton = (TextView) view.findViewById(R.id.tv_now_study);
        nowStudyButton.setOnClickListener(this);
        selectLanguageButton = (TextView) view.findViewById(R.id.tv_word_select_language);
        selectLanguageButton.setOnClickListener(this);
        learnedCount = AppPrefs.getKnowStudyWord();
        dailyWordLimit = AppPrefs.getKnowStudyTotalWord();
        // Day of year of the last visit, compared with today's day of year to decide whether the
        // daily counters restart.
        long preTime = AppPrefs.getPreEnterWordStudy();

        // Example: a last visit on day 45 and today being day 46 resets dailyWordLimit to 20 and
        // learnedCount to 0, and stores 46. A second visit on day 46 keeps the saved values.
        int nowTime = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        //不是同一天
        if (nowTime != preTime) {
            dailyWordLimit = 20;
            learnedCount = 0;
            AppPrefs.setPreEnterWordStudy(nowTime);
        }

        // listSize is taken from this first load. The retry below an empty result does not update
        // it.
        wordList = WordStudyDao.getInstance(getActivity()).getUnstudiedWords(AppPrefs.getAllKnowStudyTotalWord(), dailyWordLimit);
        // Example: with 20 words loaded, listSize is 20, and recordAnswer fetches 10 more after
        // the 20th answer.
        listSize = wordList.size();
        ImageButton backButton = (ImageButton) view.findViewById(R.id.ib_back);
        // Back follows the same rule as ExitWordStudyEvent: ask first when drilling, otherwise
        // close the activity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (enterType == 0) {
                    showExitDialog(learnedCount);
                } else {
                    getActivity().finish();
                }

            }
        });
        //learned count
        learnedCountText = (TextView) view.findViewById(R.id.tv_learned_count);
        // Shows the count carried over from earlier the same day, or 0 after a day change.
        learnedCountText.setText(String.format(getString(R.string.learned_count), learnedCount));
        averageCountText = (TextView) view.findViewById(R.id.tv_average_count);
        // The label is first set to the list size and then overwritten below with dailyGoal, so
        // dailyGoal is what it ends up showing.
        averageCountText.setText(String.format(getString(R.string.average_count), wordList.size()));//20应该改成日常所选单词量
        // learned progress
        magicProgressBar = (MagicProgressBar) view.findViewById(R.id.mpb_progress);
        progressCountText = (TextView) view.findViewById(R.id.tv_count_progress);

        // Draws the bar from the carried-over count, so returning later the same day starts where
        // the user left off.
        updateProgress(learnedCount);
        // Both branches write the same text, so the label shows dailyGoal whatever the list size
        // is.
        if (wordList.size() > 20) {
            averageCountText.setText(String.format(getString(R.string.average_count), dailyGoal));
        } else {
            averageCountText.setText(String.format(getString(R.string.average_count), dailyGoal));
        }

        //word content
        wordText = (TextView) view.findViewById(R.id.tv_study_word);
        // A second load is tried once if the first one returned no words. If it also returns none,
        // the word label keeps its layout text.
        if (wordList.size() <= 0) {
            wordList = WordStudyDao.getInstance(getActivity()).getUnstudiedWords(AppPrefs.getAllKnowStudyTotalWord(), dailyWordLimit);
        }
        if (wordList.size() > 0) {
            wordText.setText(wordList.get(0).getWord());
        }

        playVoiceButton = (ImageView) view.findViewById(R.id.ib_study_play_voice);
        playVoiceButton.setOnClickListener(this);
        //translation
        translateResultLayout = (LinearLayout) view.findViewById(R.id.ll_target_translate_result);
        translateResultText = (TextView) view.findViewById(R.id.tv_target_translate_result);
        collectIcon = (ImageView) view.findViewById(R.id.ib_target_translate_result_collect);
        collectIcon.setOnClickListener(this);
        //广告
        adsContainer = (FrameLayout) view.findViewById(R.id.fl_word_ads_bottom);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Puts a banner into the bottom container. The layout params built above are not passed to
        // it.
        AdHelper.showBannerIn(context, 3, adsContainer, null, "", true);
        //--详细翻译button
        nextDetailLayout = (FrameLayout) view.findViewById(R.id.fl_next_detail);
        nextDetailButton = (TextView) view.findViewById(R.id.tv_word_next_detail);
        nextDetailButton.setText(getString(R.string.detail_translation));
        nextDetailButton.setOnClickListener(this);
        //--伟知道，知道按钮
        knowButton = (TextView) view.findViewById(R.id.tv_word_know);
        knowButton.setOnClickListener(this);
        unknowButton = (TextView) view.findViewById(R.id.tv_word_nuknow);
        unknowButton.setOnClickListener(this);
        //--显示简单翻译的结果
        simpleResultView = (TextView) view.findViewById(R.id.tv_simple_result);
        simpleResultView.setOnClickListener(this);

        //转到收藏页面
        ImageView studyStar = (ImageView) view.findViewById(R.id.iv_study_star);
        studyStar.setOnClickListener(this);

        translateProgress = (ProgressBar) view.findViewById(R.id.progress_bar_translate_dictionary_result);

        // The drill is shown only when a language is stored and the entry type is not 1. Otherwise
        // the picker is shown, with its label filled from the stored code, the locale default, or
        // the library's default target.
        if (!TextUtils.isEmpty(targetLanguage) && enterType != 1) {
            languageSettingLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            // Forcing 1 makes the back button finish directly while the picker is on screen.
            enterType = 1;
            languageSettingLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            translateResultLayout.setVisibility(View.GONE);
            if (TextUtils.isEmpty(targetLanguage)) {
                if (defaultLanguage != null) {
                    languageText.setText(languageHelper.getFullName(defaultLanguage));
                } else {
                    languageText.setText(languageHelper.getDefaultTarget().getDislanguage());//默认英文
                }
            } else {
                // A stored language takes priority over the locale when the picker label is
                // filled.
                LanguageBean languageBean = languageHelper.findByCode(targetLanguage);
                languageText.setText(languageHelper.getFullName(languageBean));
            }
        }

    }

    /**
     * Callers always pass learnedCount. Up to 20 the bar fills toward the goal, for example 5
     * shows "5/20" and 0.25. Past 20 it shows the goal as a share of the count, for example 25
     * shows "20/25" and 0.8, on a different background.
     */
    private void updateProgress(int wordNumber) {

        if (wordNumber <= 20) {
            progressCountText.setText(learnedCount + "/20");
            // The animated setter runs over 500 ms and is followed at once by the direct setter
            // with the same value.
            magicProgressBar.setSmoothPercent((float) wordNumber / (float) 20, 500L);
            magicProgressBar.setPercent((float) wordNumber / (float) 20);
            magicProgressBar.setBackgroundColor(getResources().getColor(R.color.base_white));
        } else {
            // Above the goal the text puts 20 first and the learned count second.
            progressCountText.setText("20/" + learnedCount);
            magicProgressBar.setSmoothPercent((float) 20 / (float) wordNumber, 500L);
            magicProgressBar.setPercent((float) 20 / (float) wordNumber);
            magicProgressBar.setBackgroundColor(getResources().getColor(R.color.bg_color_progress));
        }
    }

    /**
     * Finishes the host activity whenever any part of the app posts a restart event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppReStart(AppReStartEvent event) {
        getActivity().finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The registration check avoids registering twice when onStart runs again after a stop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here means events posted while the fragment is stopped, such as a language
        // choice, are not delivered.
        EventBus.getDefault().unregister(this);
        // Clears sticky events on the default bus for all subscribers, not only those meant for
        // this fragment.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Handles every clickable view that bindViews registered, keyed by view id. Unknown ids are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //播放声音
            case R.id.ib_study_play_voice:
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("学习界面", "发音");
                playVoice("en", true);
                FirebaseTracker.getInstance(getActivity()).logEvent("单词学习页面", "英文发音");
                break;
            //收藏
            case R.id.ib_target_translate_result_collect:
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("学习界面", "收藏");
                FirebaseTracker.getInstance(getActivity()).logEvent("单词学习页面", "点击收藏");
                // The favorite entry is built from what is on screen: the current word as input
                // and the shown translation, which may be empty, as output.
                String target = translateResultText.getText().toString().trim();
                NotebookMarkItem notebookMarkItem = new NotebookMarkItem();

                notebookMarkItem.setTime(new Date().getTime());
                notebookMarkItem.setLanguageFrom("en");
                notebookMarkItem.setLanguageTo(targetLanguage);
                notebookMarkItem.setInput(wordText.getText().toString().trim());
                notebookMarkItem.setOutput(target);
                // Toggles the state: 0 inserts the entry and shows the selected star, 1 deletes it
                // and shows the empty star. Each delete uses a new item with a new timestamp.
                if (favoriteState == 0) {
                    collectIcon.setImageResource(R.drawable.icon_star_selected);

                    notebookManager.insertFavorite(notebookMarkItem);
                    favoriteState = 1;
                } else if (favoriteState == 1) {
                    collectIcon.setImageResource(R.drawable.icon_favriate_start);
                    notebookManager.deleteFavorite(notebookMarkItem);
                    favoriteState = 0;
                }
                // Posted after either branch so other screens can refresh their favorites.
                EventBus.getDefault().post(new UpdateFavoriteEvent());
                break;
            //跳转收藏夹页面
            case R.id.iv_study_star:
                openFavorites();
                FirebaseTracker.getInstance(getActivity()).logEvent("单词学习页面", "收藏页面按钮点击");
                break;
            //获取语种
            case R.id.tv_now_study:
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("选择语言界面", "学习");
                FirebaseTracker.getInstance(getActivity()).logEvent("单词学习页面", "现在就学");
                // Switching to 0 means the back button now shows the exit dialog.
                enterType = 0;
                languageSettingLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                // A language is saved only when none is stored yet. The locale default is used
                // when it exists, otherwise the library's default target.
                if (TextUtils.isEmpty(AppPrefs.getWordStudyLanguage())) {
                    if (defaultLanguage != null) {//若为null，则默认为英文
                        AppPrefs.setWordStudyLanguage(defaultLanguage.getMshort());
                        targetLanguage = defaultLanguage.getMshort();
                        Log.e("简写", "getMshort = " + defaultLanguage.getMshort());
                    } else {
                        AppPrefs.setWordStudyLanguage(languageHelper.getDefaultTarget().getMshort());
                        targetLanguage = languageHelper.getDefaultTarget().getMshort();
                        Log.e("简写", "languageHelper.getEnglishLangua = " + languageHelper.getDefaultTarget().getMshort());
                    }
                }

                break;
            case R.id.tv_simple_result:
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("学习界面", "涵义");
                FirebaseTracker.getInstance(getActivity()).logEvent("单词学习页面", "简单翻译结果点击");
                // Translates the current word from English into the study language. The hint view
                // is hidden right away and is shown again by recordAnswer for the next word.
                translateText("en", targetLanguage, wordText.getText().toString().trim());
                simpleResultView.setVisibility(View.GONE);
                break;

            //点击无结果显示页面的知道按钮
            case R.id.tv_word_know:
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("学习界面", "知道");
                // Know, don't know and detail each increase the shared answer counter before the
                // ad check. maybeShowAd may step it back.
                answeredCount++;
                maybeShowAd(answeredCount);
                FirebaseTracker.getInstance(getActivity()).logEvent("单词学习页面", "点击知道");
                // Only know and don't-know call recordAnswer and move to the next word.
                recordAnswer(true);

                break;
            //点击无结果显示页面的不知道按钮
            case R.id.tv_word_nuknow:
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("学习界面", "不知道");
                answeredCount++;
                maybeShowAd(answeredCount);
                FirebaseTracker.getInstance(getActivity()).logEvent("单词学习页面", "点击不知道");
                recordAnswer(false);
                break;
            //点击无结果显示页面的查看详细按钮
            case R.id.tv_word_next_detail:
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("学习界面", "详细翻译");
                // Opening the detail page counts toward the ad interval but does not advance the
                // word.
                answeredCount++;
                maybeShowAd(answeredCount);
                FirebaseTracker.getInstance(getActivity()).logEvent("单词学习页面", "点击详情");
                // Passes the current word and the translation text, which is empty if the word has
                // not been translated yet.
                Intent intent = new Intent(getActivity(), WordStudyDetailActivity.class);
                intent.putExtra("target_from_short", "en");
                intent.putExtra("target_word", wordText.getText().toString().trim());
                intent.putExtra("target_to_short", targetLanguage);
                intent.putExtra("translate_output", translateResultText.getText().toString().trim());
                startActivity(intent);
                break;

            //选择语言
            case R.id.tv_word_select_language:
                com.bestgo.adsplugin.ads.a_2.a(getActivity()).b("选择语言界面", "选择语言");
                FirebaseTracker.getInstance(getActivity()).logEvent("单词学习页面", "语言选择按钮点击");
                // Page 2 is the key onChooseLanguageMessageEvent checks, so only choices made from
                // this chooser change the study language.
                openLanguageChooser(2);
                break;
        }
    }

    //收藏夹
    private void openFavorites() {
        // Enter type 2 is sent as an argument to FavoritesFragment.
        FavoritesFragment favoritesFragment = new FavoritesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("enterType", 2);
        favoritesFragment.setArguments(bundle);
        // This fragment is hidden, not removed, and the transaction is on the back stack, so
        // popping it shows this fragment again with its state kept.
        fragmentManager.beginTransaction()
                .hide(this)
                .add(R.id.fragment_word_study, favoritesFragment, "favorites_fragment")
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Counts know, don't-know and detail taps in this session for the ad interval check.
     */
    private int answeredCount = 0;
    private boolean detailPending = false;

    /**
     * Calls AdHelper.logAdEvent with tag "know_unknow_detail" on the first counted tap and on
     * every multiple of the interval. Example: with an interval of 3, taps 1, 3, 6 and 9 qualify.
     * An interval of 0 never qualifies.
     */
    private void maybeShowAd(int count) {
        // The interval arrives as a string with default "0". Integer.parseInt throws
        // NumberFormatException if it is not a plain integer.
        int adsShowInterval = Integer.parseInt(com.bestgo.adsplugin.ads.a_2.a(getActivity()).a("word_study_full_ads_count", "0"));
        Log.e("广告", "count = " + count + " adsShowInterval = " + adsShowInterval);
        // When this check is false, the tap is taken back out of the count and a full ad load is
        // requested instead, so the count only moves forward on taps where the check passes.
        if (com.bestgo.adsplugin.ads.a_2.a(context).o()) {
            // The modulo test comes first. The count-of-1 branch covers the first tap when 1 is
            // not a multiple of the interval.
            if (adsShowInterval != 0 && count % adsShowInterval == 0) {
                Log.e("广告", "count = " + count + " adsShowInterval = " + adsShowInterval);
                AdHelper.logAdEvent(context, "know_unknow_detail");
            } else if (adsShowInterval != 0 && count == 1) {
                Log.e("广告", "count = " + count + " adsShowInterval = " + adsShowInterval);
                AdHelper.logAdEvent(context, "know_unknow_detail");
            }
        } else {
            // Changes the field directly, not the count argument, so the field is what future
            // calls see.
            answeredCount--;
            AdHelper.loadFullAd(context);
            Log.e("广告", "count = 失败 " + count + " adsShowInterval = " + adsShowInterval);
        }
    }

    //语种选择
    private void openLanguageChooser(int page) {
        FirebaseTracker.getInstance(getActivity()).logEvent("单词学习页面", "点击选择语言");
        ChooseLanguageFragment chooseLanguageFragment = ChooseLanguageFragment.newInstance(page, 0, languageText.getText().toString());
        // Added on top without hiding this fragment, and put on the back stack so back closes the
        // chooser.
        fragmentManager.beginTransaction().add(R.id.fragment_word_study, chooseLanguageFragment, "choose_language")
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChooseLanguageMessageEvent(ChooseLanguageEvent event) {
        // Ignores events for other chooser pages. The choice updates the label, the field and the
        // stored preference together.
        if (event.getPage() == 2) {
            selectedLanguage = event.getBean();
            targetLanguage = selectedLanguage.getShorthand();
            languageText.setText(languageHelper.getDisplayName(2, targetLanguage));
            AppPrefs.setWordStudyLanguage(targetLanguage);
            FirebaseTracker.getInstance(getActivity()).logEvent("单词学习页面", "选择的语言" + languageHelper.getDisplayName(2, targetLanguage));
        }
    }

    //退出学习
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitWordStudy(ExitWordStudyEvent event) {

        // Same decision as the back button: the dialog while drilling, a direct finish from the
        // picker.
        if (enterType == 0) {
            showExitDialog(learnedCount);
        } else {
            getActivity().finish();
        }
    }

    /**
     * Records the answer for wordList[currentIndex], resets the result area to its hidden state,
     * then advances currentIndex and shows that word. When the index has reached the list size,
     * 10 more unstudied words are appended first, so the session can go past the daily list.
     */
    private void recordAnswer(boolean know) {
        // Set before the bounds check, so the streak in onDestroyView counts even a tap made when
        // no word was left.
        answered = true;
        // Runs only while currentIndex is a valid position in wordList. Once the list is used up
        // and no more words arrive, taps record nothing.
        if (!((wordList.size() - 1) < currentIndex)) {

            WordStudyBean currentBean = wordList.get(currentIndex);
            // Known words raise the daily count, redraw the bar, and raise and persist the
            // all-time total. Unknown words only store 0.
            if (know) {
                FirebaseTracker.getInstance(getActivity()).logEvent("单词学习页面", "知道点击");
                learnedCount++;
                Log.e("更新数据库", currentBean.getWord());
                // Count 1 or 0 is written through updateWordCount, which is how the word's known
                // state is saved.
                currentBean.setCount(1);

                updateProgress(learnedCount);
                totalLearned++;
                AppPrefs.setAllKnowStudyTotalWord(totalLearned);
            } else {
                FirebaseTracker.getInstance(getActivity()).logEvent("单词学习页面", "不知道点击");
                currentBean.setCount(0);
            }
            WordStudyDao.getInstance(getActivity()).updateWordCount(currentBean);

            // Resetting the star and favoriteState keeps the favorite toggle from carrying over to
            // the next word.
            collectIcon.setImageResource(R.drawable.icon_favriate_start);
            favoriteState = 0;
            translateResultLayout.setVisibility(View.GONE);
            simpleResultView.setVisibility(View.VISIBLE);
            nextDetailButton.setText(getString(R.string.detail_translation));
            detailPending = false;

            // Advanced only after a word has been recorded.
            currentIndex++;
        }
        // Example: with listSize 20, the 20th answer makes currentIndex 20, up to 10 more words
        // are appended, and listSize becomes 30. If none are returned, listSize stays 20 and the
        // fetch is repeated on each later tap.
        if (currentIndex >= listSize) {
            ArrayList<WordStudyBean> moreList = WordStudyDao.getInstance(getActivity()).getUnstudiedWords(AppPrefs.getAllKnowStudyTotalWord(), 10);
            wordList.addAll(moreList);

            updateProgress(learnedCount);
            listSize = wordList.size();
        } else if (currentIndex == dailyGoal) {

        }
        // Shows the next word only when one exists. Otherwise the last word stays on screen.
        if (currentIndex < wordList.size()) {
            wordText.setText(wordList.get(currentIndex).getWord());
        }
    }

    /**
     * Starts with engine 0 when the target language has a Google code, otherwise engine 1.
     * Failures continue through retryTranslate using the same arguments.
     */
    private void translateText(final String sourceLanguage, final String targetLanguage, final String sourceText) {
        Log.e("单词学习页面_Text", "Text_Translate" + sourceText + "   ===" + sourceLanguage + "    ==" + targetLanguage);

        // "detect" has no display name to look up, so it is logged as it is.
        if (!"detect".equals(sourceLanguage)) {
            FirebaseTracker.getInstance(context).logEvent("单词学习页面_Text_开始翻译_选项", languageHelper.getDisplayName(0, sourceLanguage), languageHelper.getDisplayName(0, targetLanguage));
        } else {
            FirebaseTracker.getInstance(context).logEvent("单词学习页面_Text_开始翻译_选项", sourceLanguage, languageHelper.getDisplayName(0, targetLanguage));
        }

        TranslateCallback callback;
        // Null-checked because this field is only set once bindViews has run.
        if (translateProgress != null) {
            translateProgress.setVisibility(View.VISIBLE);
        }
        if (languageHelper.hasGoogleCode(targetLanguage)) {
            callback = new TranslateResultCallback(sourceLanguage, targetLanguage, sourceText, 0);
            translateApi.translate(sourceLanguage, targetLanguage, sourceText, 0, callback);
        } else {
            callback = new TranslateResultCallback(sourceLanguage, targetLanguage, sourceText, 1);
            translateApi.translate(sourceLanguage, targetLanguage, sourceText, 1, callback);
        }
    }

    /**
     * Each request gets its own instance that remembers its engine index, so onError knows which
     * engine failed.
     */
    private class TranslateResultCallback implements TranslateCallback {

        private String sourceLanguage;
        private String targetLanguage;
        private String sourceText;
        /**
         * 0 to 3 as used by translateText and retryTranslate: 0 and 1 start the chain, 2 and 3 are
         * the later fallbacks.
         */
        private int engineIndex = 0;

        private TranslateResultCallback(String sourceLanguage, String targetLanguage, String sourceText, int engineIndex) {
            this.sourceLanguage = sourceLanguage;
            this.targetLanguage = targetLanguage;
            this.sourceText = sourceText;
            this.engineIndex = engineIndex;

        }

        @Override
        public void onStart() {

            if (translateProgress != null) {
                translateProgress.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The progress bar is hidden before the cancel check, so it also goes away for a dropped
         * result. An empty output leaves the result area hidden.
         */
        @Override
        public void onSuccess(String output, int languageFrom) {

            if (translateProgress != null) {
                translateProgress.setVisibility(View.GONE);
            }
            // When translateCancelled is true the reply is dropped and the result area is left
            // unchanged.
            if (translateCancelled) {
                return;
            }
            if (!output.isEmpty()) {
                translateResultLayout.setVisibility(View.VISIBLE);
                translateResultText.setText(output);

                Log.e("单词学习页面_Text", "Text_Translate" + output);
                FirebaseTracker.getInstance(context).logEvent("单词学习页面_Text", "Text_Translate", "成功");
            }

        }

        @Override
        public void onFinish() {

            if (translateProgress != null) {
                translateProgress.setVisibility(View.GONE);
            }

        }

        /**
         * The progress bar is not touched here, so it stays up while the next engine is tried.
         */
        @Override
        public void onError(String errorMessage, int languageFrom) {
            // The engine index of this instance picks the next step in the chain.
            retryTranslate(sourceLanguage, targetLanguage, sourceText, engineIndex, errorMessage);
        }

    }

    /**
     * Chooses the next engine from the target's codes and the failed index. With both codes the
     * order is 0, 1, 2, 3. With only a Google code it is 0, 2. With only a Microsoft code it is 1,
     * 3. After the last engine the error message is shown as a toast if it is not empty.
     */
    private void retryTranslate(String sourceLanguage, String targetLanguage, String sourceText, int engineIndex, String errorMessage) {
        // If the target has neither code, none of the branches match and no retry or toast
        // follows.
        if (languageHelper.hasGoogleCode(targetLanguage) && languageHelper.hasMicrosoftCode(targetLanguage)) {
            if (engineIndex == 0) {
                FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_FloatTranslate", "Google_Free", "请求失败");
                translateApi.translate(sourceLanguage, targetLanguage, sourceText, 1, new TranslateResultCallback(sourceLanguage, targetLanguage, sourceText, 1));
            } else if (engineIndex == 1) {
                FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_FloatTranslate", "Microsoft_Free", "请求失败");
                translateApi.translate(sourceLanguage, targetLanguage, sourceText, 2, new TranslateResultCallback(sourceLanguage, targetLanguage, sourceText, 2));
            } else if (engineIndex == 2) {
                FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_FloatTranslate", "Google", "请求失败");
                translateApi.translate(sourceLanguage, targetLanguage, sourceText, 3, new TranslateResultCallback(sourceLanguage, targetLanguage, sourceText, 3));
            } else {
                FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_FloatTranslate", "Microsoft", "请求失败");
                if (!TextUtils.isEmpty(errorMessage)) {
                    ToastUtils.showToast(context, errorMessage);
                }
            }
        } else if (languageHelper.hasGoogleCode(targetLanguage) && !languageHelper.hasMicrosoftCode(targetLanguage)) {
            // In the Google-only chain, engine 1 is skipped: a failure of 0 goes straight to 2.
            if (engineIndex == 0) {
                FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_FloatTranslate", "Google_Free", "请求失败");
                translateApi.translate(sourceLanguage, targetLanguage, sourceText, 2, new TranslateResultCallback(sourceLanguage, targetLanguage, sourceText, 2));
            } else if (engineIndex == 2) {
                FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_FloatTranslate", "Google", "请求失败");
                if (!TextUtils.isEmpty(errorMessage)) {
                    ToastUtils.showToast(context, errorMessage);
                }
            }
        } else if (!languageHelper.hasGoogleCode(targetLanguage) && languageHelper.hasMicrosoftCode(targetLanguage)) {
            // In the Microsoft-only chain, a failure of 1 goes to 3. The chain starts at 1 because
            // translateText picks 1 when there is no Google code.
            if (engineIndex == 1) {
                FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_FloatTranslate", "Microsoft_Free", "请求失败");
                translateApi.translate(sourceLanguage, targetLanguage, sourceText, 3, new TranslateResultCallback(sourceLanguage, targetLanguage, sourceText, 3));
            } else if (engineIndex == 3) {
                FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口_FloatTranslate", "Microsoft", "请求失败");
                if (!TextUtils.isEmpty(errorMessage)) {
                    ToastUtils.showToast(context, errorMessage);
                }
            }
        }
    }

    /**
     * Saves the session counters, releases the bus, and updates the streak when the view goes
     * away, whichever way the user left.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FirebaseTracker.getInstance(context).logEvent("单词学习页面", "退出");
        // Read back the same day by bindViews as the starting learnedCount.
        AppPrefs.setKnowStudyWord(learnedCount);
        // Saving the list size, not the goal, makes the next visit the same day load as many words
        // as this one ended with. For example, 20 plus 10 appended gives 30.
        AppPrefs.setKnowStudyTotalWord(wordList.size());
        EventBus.getDefault().unregister(this);
        // The streak is updated at most once per day and only if a word was answered in this
        // session. It grows by one when the last study day was yesterday by day-of-year (on day 1,
        // the last day of the year before). Otherwise it restarts at 1, for example going from day
        // 100 to day 103 gives 1.
        if (answered) {
            Calendar cal = Calendar.getInstance();
            int nowDate = cal.get(Calendar.DAY_OF_YEAR);
            int lastLearnDay = AppPrefs.getLastTimesLearnDay();
            if (nowDate != lastLearnDay) {
                AppPrefs.setLastTimesLearnDay(nowDate);
                int continuousLearnDays = AppPrefs.getContinuousLearnDays();
                cal.add(Calendar.DAY_OF_YEAR, -1);
                AppPrefs.setContinuousLearnDays(cal.get(Calendar.DAY_OF_YEAR) == lastLearnDay ? ++continuousLearnDays : 1);
            }
        }
    }

    /**
     * The only call passes "en" and true, so the icon animated is the word's play button and the
     * text is the English word.
     */
    private void playVoice(String language, boolean word) {
        FirebaseTracker.getInstance(context).logEvent("单词学习页面","翻译发音","点击");
        // An empty voice code means the language has no speech support, and the dialog is shown
        // instead.
        String voice = languageHelper.getVoiceCode(language);
        if (!TextUtils.isEmpty(voice)) {
            String text = null;
            if (word) {
                voiceIcon = playVoiceButton;
                text = wordText.getText().toString().trim();
            } else {
                text = translateResultText.getText().toString().trim();
            }

            // The animation loops until onCompletion stops it. An error callback does not stop
            // it.
            voiceIcon.setImageResource(R.drawable.animator_play_voice_one_big);
            voiceAnimation = (AnimationDrawable) voiceIcon.getDrawable();
            voiceAnimation.setOneShot(false);
            voiceAnimation.start();
            // The voice code is passed as the second language argument with an empty first one,
            // and the same values go into the callback for a retry.
            translateApi.speak("", voice, text, 0, new VoicePlaybackCallback("", voice, text, 0));

        } else {
            // Nothing is played and no animation starts in this case.
            showNoVoiceDialog();
        }
    }

    /**
     * Tracks which speech engine is in use so a failure on engine 0 can retry once on engine 1.
     */
    private class VoicePlaybackCallback implements VoiceListener {
        private int engineIndex;
        private String fromLang = "";
        private String toLang = "";
        private String text = "";

        public VoicePlaybackCallback(String fromLang, String toLang, String text, int engineIndex) {
            this.engineIndex = engineIndex;
            this.fromLang = fromLang;
            this.toLang = toLang;
            this.text = text;
        }

        @Override
        public void onFinish() {

        }

        /**
         * Stops the animation stored in the fragment fields, which belong to the latest playVoice
         * call.
         */
        @Override
        public void onCompletion(String fromLang, String toLang, @Nullable MediaPlayer mediaPlayer) {
            if (engineIndex == 0) {
                FirebaseTracker.getInstance(App.getInstance()).logEvent("发音接口_TextTranslate", "Google", "调用成功");
            } else {
                FirebaseTracker.getInstance(App.getInstance()).logEvent("发音接口_TextTranslate", "Microsoft", "调用成功");
            }
            stopVoiceAnimation(voiceAnimation, voiceIcon);
        }

        /**
         * Engine 0 failing starts a new request on engine 1 with a new callback. Engine 1 failing
         * only logs the failure.
         */
        @Override
        public void onError() {
            if (engineIndex == 0) {
                FirebaseTracker.getInstance(App.getInstance()).logEvent("发音接口_TextTranslate", "Google", "调用失败");
                // The index is changed on this instance too, so a second error call on this same
                // object would take the engine-1 branch.
                engineIndex = 1;
                translateApi.speak(fromLang, toLang, text, engineIndex, new VoicePlaybackCallback(fromLang, toLang, text, engineIndex));
            } else if (engineIndex == 1) {
                FirebaseTracker.getInstance(App.getInstance()).logEvent("发音接口_TextTranslate", "Microsoft", "调用失败");
            }
        }
    }

    /**
     * Single-button notice shown when the language has no voice code. The button only dismisses
     * it.
     */
    private void showNoVoiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.no_support_voice_tip);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    //弹出提示
    private void showExitDialog(final int count) {
        // count is learnedCount from the caller. It decides which image and text the dialog shows.
        FirebaseTracker.getInstance(context).logEvent("单词学习页面","退出的dialog");
        final AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.dialog);
        final View view = View.inflate(getActivity(), R.layout.word_study_dialog_new, null);
        ImageView topView = (ImageView) view.findViewById(R.id.iv_new_dialog_top);
        TextView centerTv = (TextView) view.findViewById(R.id.tv_new_dialog_content);
        //自定义dialog
        if (count < dailyGoal) {
            // Below the goal, for example 12 of 20, the not-reached image and message are shown.
            // At 20 or more the happy version is shown.
            topView.setImageResource(R.drawable.icon_no_rearch);
            centerTv.setText(R.string.you_haven_t_reach_your_goal_n_do_you_want_to_quit);
        } else {
            topView.setImageResource(R.drawable.icon_happy);
            centerTv.setText(R.string.you_haven_reach_your_goal_n_do_you_want_to_quit);
        }

        dialog.setContentView(view);
        // The "no" view only closes the dialog, so the drill continues. Its tracking label says
        // yes.
        view.findViewById(R.id.tv_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseTracker.getInstance(context).logEvent("单词学习页面","yes点击");
                dialog.cancel();
            }
        });
        // Confirming saves the same two counters as onDestroyView, tells listeners the learned
        // count, then finishes the activity.
        view.findViewById(R.id.tv_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseTracker.getInstance(context).logEvent("单词学习页面","no点击");
                FirebaseTracker.getInstance(context).logEvent("单词学习页面","学习单词个数："+learnedCount+"总单词："+wordList.size());
                AppPrefs.setKnowStudyWord(learnedCount);
                AppPrefs.setKnowStudyTotalWord(wordList.size());

                //学习的总单词
                final UpdateLearnWordCounteEvent updateLearnWordCounteEvent = new UpdateLearnWordCounteEvent();
                // Subscribers receive today's learned count, not the all-time total.
                updateLearnWordCounteEvent.setWordCount(learnedCount);
                EventBus.getDefault().post(updateLearnWordCounteEvent);
                getActivity().finish();
                dialog.cancel();
            }
        });
        //得到宽度
        int screenWidth = ScreenUtils2.getScreenWidth(getActivity());
        int screenHeight = ScreenUtils2.getScreenHeight(getActivity());
        //设置屏幕大小
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // The attributes object from the window is changed in place.
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Example: a 1080-pixel-wide screen gives a width of 864 pixels.
            lp.width = screenWidth * 8 / 10; // 宽度是屏幕的十分之八
            lp.gravity = Gravity.CENTER;
        }
        // The dialog is created and shown anew on every call. The previous one is not kept.
        dialog.show();
    }

    /**
     * Called from the voice callback's completion with the fragment's current animation and icon.
     */
    private void stopVoiceAnimation(AnimationDrawable animation, ImageView icon) {
        // Stops only when running, then always swaps the icon to the gray still image, which also
        // replaces the animation drawable.
        if (animation.isRunning()) {
            animation.stop();
        }
        icon.setImageResource(R.drawable.gray_voice);
    }
}
