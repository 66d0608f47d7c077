/*
 * Shows a list of languages to pick from, built from the page and type arguments, and reports the
 * pick to the rest of the app over the default EventBus before removing itself. onViewCreated
 * reads the arguments and calls initViews, which hands the languages list to the adapter, fills it
 * through loadLanguages, then attaches the choice listener and the voice-language row. The list
 * holds a recently-used header, optional history entries from HistoryDao, and provider languages
 * grouped by initial letter in sortWithLetterTags. reloadVoiceLanguages rebuilds the list as a
 * voice-only one. A choice stores history, logs analytics, posts a ChooseLanguageEvent and closes
 * the fragment through its tag.
 */
package com.solvonex.translator.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bestgo.adsplugin.ads.AdsManager;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.adapter.ChooseLanguageAdapter;
import com.solvonex.translator.api.LanguageList;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.helper.AdHelper;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.model.ChooseLanguageEvent;
import com.solvonex.translator.model.SimpleLanguageBean;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseLanguageFragment extends Fragment implements View.OnClickListener {
    /**
     * Selects the branch in loadLanguages (0, 1 or 2). Choices made on page 2 are never written to
     * history.
     */
    private int page;
    /**
     * On page 0 this picks the source (0), target (1) or voice-capable (2) list. It also sets the
     * event position and whether the voice row is shown.
     */
    private int type;
    private String selectedLanguage;
    private FragmentManager fragmentManager;

    private Context context;
    /**
     * Indexed by AppPrefs.getThemeColorIndex() in onViewCreated, so that index has to be between 0
     * and 3.
     */
    private int[] shallowColors = {R.color.colorAccent, R.color.bg_color_one_shallow, R.color.bg_color_two_shallow, R.color.bg_color_three_shallow};
    private int[] deepColors = {R.color.colorPrimaryDark, R.color.bg_color_one_deep, R.color.bg_color_two_deep, R.color.bg_color_three_deep};

    private HistoryDao languageHistory;
    private List<SimpleLanguageBean> languages;
    private LanguageList languageListProvider;
    private ChooseLanguageAdapter languageAdapter;

    /**
     * Packs the three values under the keys that onViewCreated reads back, so the keys must match
     * exactly, including the spelling select_langauge.
     */
    public static ChooseLanguageFragment newInstance(int page,int type,String selectedLanguage) {
        Bundle args = new Bundle();
        args.putInt("choose_language_page",page);
        args.putInt("choose_language_type",type);
        args.putString("select_langauge",selectedLanguage);
        ChooseLanguageFragment fragment = new ChooseLanguageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is already set here, because onAttach runs before onCreate in the fragment
        // lifecycle.
        languageHistory = HistoryDao.getInstance(context);
        // Kept for closeFragment, which removes this fragment from this same manager and pops its
        // back stack.
        fragmentManager = getFragmentManager();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_language, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout rootView = (LinearLayout) view.findViewById(R.id.language_root_view);
        int selectColor = AppPrefs.getThemeColorIndex();
        // The theme index picks the matching shallow colour; for example, index 2 gives
        // bg_color_two_shallow.
        rootView.setBackgroundColor(getResources().getColor(shallowColors[selectColor]));

        // These are read before initViews, which needs page, type and selectedLanguage to build
        // the adapter and choose the list branch.
        page = getArguments().getInt("choose_language_page");
        type = getArguments().getInt("choose_language_type");
        selectedLanguage = getArguments().getString("select_langauge");

        initViews(view);
    }

    private void initViews(View view) {
        AdsManager.getInstance(context).logScreen("选择语言界面");
        languages = new ArrayList<>();

        RecyclerView languageRecyclerView = (RecyclerView) view.findViewById(R.id.rv_choose_language);
        ImageButton btnBack = (ImageButton) view.findViewById(R.id.ib_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });
        languageRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter gets the still-empty list. loadLanguages and reloadVoiceLanguages only add
        // to or clear this same list object, then notify the adapter.
        languageAdapter = new ChooseLanguageAdapter(context, languages, page, selectedLanguage);
        languageRecyclerView.setAdapter(languageAdapter);
        // Must run before the voice row gets its click listener, because reloadVoiceLanguages uses
        // languageListProvider, which loadLanguages creates.
        loadLanguages();

        bindAdapterListener();

        LinearLayout llVoiceLanguage = (LinearLayout) view.findViewById(R.id.ll_voice_language);
        llVoiceLanguage.setOnClickListener(this);

        // Only type 0 shows the voice-language row; types 1 and 2 hide it, and any other value
        // leaves the layout's own visibility.
        if (type == 1) {
            FirebaseTracker.getInstance(getActivity()).logEvent("MainAcivity_Text_语言切换","目标语言列表");
            llVoiceLanguage.setVisibility(View.GONE);
        } else if (type == 2) {
            FirebaseTracker.getInstance(getActivity()).logEvent("MainAcivity_Text_语言切换","支持语音翻译语言列表");
            llVoiceLanguage.setVisibility(View.GONE);
        } else if (type == 0) {
            FirebaseTracker.getInstance(getActivity()).logEvent("MainAcivity_Text_语言切换","源语言列表");
            llVoiceLanguage.setVisibility(View.VISIBLE);
        }
    }

    private void bindAdapterListener() {
        languageAdapter.setOnClickChooseListener(new ChooseLanguageAdapter.LanguageChooseListener() {
            @Override
            public void onLanguageChosen(SimpleLanguageBean bean) {
                AdsManager.getInstance(getActivity()).logEvent("选择语言界面", "切换");
                // Choices on page 2 and the auto-detect entry are not stored; every other choice
                // is inserted into the history for the current page.
                if (page != 2 && !bean.getShorthand().equals("detect")) {
                    languageHistory.insertLanguageHistory(page, bean);
                }
                // A type 2 choice logs no analytics event here.
                if (type == 0) {
                    FirebaseTracker.getInstance(context).logEvent("MainAcivity_Text_语言切换","源语言",bean.getFullName());
                } else if (type == 1) {
                    FirebaseTracker.getInstance(context).logEvent("MainAcivity_Text_语言切换","目标语言",bean.getFullName());
                }
                ChooseLanguageEvent event = new ChooseLanguageEvent();
                event.setPage(page);
                // A voice-list choice (type 2) is reported with position 0, the same as a source
                // choice, so the two can't be told apart by position.
                if (type == 2) {
                    event.setPosition(0);
                } else {
                    event.setPosition(type);
                }
                event.setBean(bean);
                // Posted before closeFragment, while this fragment is still attached.
                EventBus.getDefault().post(event);

                closeFragment();
            }
        });
    }

    private void closeFragment() {
        // The fragment is found by the tag choose_language, so it must have been added under that
        // tag. commitAllowingStateLoss lets the removal run even after state was saved, and the
        // back stack is popped afterwards.
        Fragment languageFragment = fragmentManager.findFragmentByTag("choose_language");
        fragmentManager.beginTransaction().remove(languageFragment).commitAllowingStateLoss();
        fragmentManager.popBackStack();
    }

    private void loadLanguages() {
        languageListProvider = new LanguageList(context);

        // Source list on page 0: a recently-used header with tag 2, then the detect entry and
        // history rows with tag 1, then text languages grouped by letter.
        if (page == 0 && type == 0) {
            SimpleLanguageBean recentItem = new SimpleLanguageBean();
            recentItem.setFullName(getResources().getString(R.string.recently_used));
            recentItem.setTitle(getResources().getString(R.string.recently_used));
            recentItem.setShorthand("recently");
            recentItem.setTag(2);
            languages.add(recentItem);

            SimpleLanguageBean autoItem = new SimpleLanguageBean();
            autoItem.setFullName(getResources().getString(R.string.detect));
            autoItem.setShorthand("detect");
            autoItem.setHistory(true);
            autoItem.setTag(1);
            languages.add(autoItem);
            List<SimpleLanguageBean> history = languageHistory.getHistory(page);
            if (history.size() > 0) {
                for (SimpleLanguageBean historyBean : history) {
                    historyBean.setTag(1);
                    historyBean.setHistory(true);
                }
                languages.addAll(history);
            }
            languages.addAll(sortWithLetterTags(languageListProvider.getTextLanguages()));

        } else if (page == 0 && type == 1) {
            // Target list on page 0: the same as the source list but without the detect entry.
            SimpleLanguageBean recentItem = new SimpleLanguageBean();
            recentItem.setFullName(getResources().getString(R.string.recently_used));
            recentItem.setTitle(getResources().getString(R.string.recently_used));
            recentItem.setShorthand("recently");
            recentItem.setTag(2);
            languages.add(recentItem);

            List<SimpleLanguageBean> history = languageHistory.getHistory(page);

            if (history.size() > 0) {
                for (SimpleLanguageBean historyBean : history) {
                    historyBean.setTag(1);
                    historyBean.setHistory(true);
                }
                languages.addAll(history);
            }
            languages.addAll(sortWithLetterTags(languageListProvider.getTextLanguages()));
        } else if (page == 0 && type == 2) {
            // Voice-capable list on page 0: history rows are filtered as below, and the letter
            // groups come from getVoiceLanguages instead of getTextLanguages.
            SimpleLanguageBean recentItem = new SimpleLanguageBean();
            recentItem.setFullName(getResources().getString(R.string.recently_used));
            recentItem.setTitle(getResources().getString(R.string.recently_used));
            recentItem.setShorthand("recently");
            recentItem.setTag(2);
            languages.add(recentItem);

            List<SimpleLanguageBean> history = languageHistory.getHistory(page);
            if (history.size() > 0) {
                for (SimpleLanguageBean historyBean : history) {
                    // Only keep history entries that support voice translation
                    if (!TextUtils.isEmpty(languageListProvider.getVoiceCode(historyBean.getShorthand()))) {
                        historyBean.setTag(1);
                        historyBean.setHistory(true);
                        languages.add(historyBean);
                    }
                }

            }

            languages.addAll(sortWithLetterTags(languageListProvider.getVoiceLanguages()));
        } else if (page == 1) {
            // Page 1 adds history rows as stored, without resetting their tag or history flag,
            // followed by the voice languages.
            List<SimpleLanguageBean> history = languageHistory.getHistory(page);
            if (history.size() > 0) {
                languages.addAll(history);
            }
            languages.addAll(sortWithLetterTags(languageListProvider.getVoiceLanguages()));
        } else if (page == 2) {
            // Page 2 has no header or history rows. Any page and type pair not matched above
            // leaves the list empty.
            languages.addAll(sortWithLetterTags(languageListProvider.getTextLanguages()));
        }

        // A single notify covers every branch, after all rows were added.
        languageAdapter.notifyDataSetChanged();
    }

    private void reloadVoiceLanguages() {
        // Clearing first means the rows built by loadLanguages are replaced rather than appended
        // to.
        languages.clear();
        SimpleLanguageBean recentItem = new SimpleLanguageBean();
        recentItem.setFullName(getResources().getString(R.string.recently_used));
        recentItem.setTitle(getResources().getString(R.string.recently_used));
        recentItem.setShorthand("recently");
        recentItem.setTag(2);
        languages.add(recentItem);

        // Uses the current page, so on page 0 this yields the same rows as the page 0, type 2
        // branch of loadLanguages.
        List<SimpleLanguageBean> history = languageHistory.getHistory(page);
        if (history.size() > 0) {
            for (SimpleLanguageBean historyBean : history) {
                if (!TextUtils.isEmpty(languageListProvider.getVoiceCode(historyBean.getShorthand()))) {
                    historyBean.setTag(1);
                    historyBean.setHistory(true);
                    languages.add(historyBean);
                }
            }

        }

        languages.addAll(sortWithLetterTags(languageListProvider.getVoiceLanguages()));
        languageAdapter.notifyDataSetChanged();
    }

    // Marks the first entry of each initial letter as a title row (tag 0), the others as items (tag 1)
    private List<SimpleLanguageBean> sortWithLetterTags(List<SimpleLanguageBean> originList) {
        // Returns a new list, but the items are the provider's own objects, and their tag and
        // title are changed in place.
        List<SimpleLanguageBean> result = new ArrayList<>();
        Collections.sort(result);
        String tip = "";
        for (int i = 0; i < originList.size(); i++) {
            SimpleLanguageBean item = originList.get(i);
            // Entries whose full name is empty or a single space are dropped. If the first entry
            // is dropped, tip stays empty, so the next kept entry differs from it and still
            // becomes a title.
            if (item.getFullName().length() > 0 && !" ".equals(item.getFullName())) {
                if (i == 0) {
                    tip = item.getFullName().substring(0, 1).toUpperCase();
                    item.setTag(0);
                    item.setTitle(tip);
                    Log.e("Tip", "tip = " + tip);
                } else {
                    // Each entry is compared only with the previous title letter, so input order
                    // decides the groups. Afrikaans, Albanian, Bengali gives title A (tag 0), item
                    // (tag 1), title B (tag 0); a later name starting with A would open a second A
                    // group.
                    String itemTip = item.getFullName().substring(0, 1).toUpperCase();
                    if (!itemTip.equals(tip)) {
                        item.setTag(0);
                        tip = itemTip;
                        item.setTitle(tip);
                        Log.e("Tip", "tip = " + tip);
                    } else {
                        item.setTag(1);
                        Log.e("Tip", "tip = " + item.getFullName());
                    }
                }
                result.add(item);
            }

        }

        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_voice_language:
                AdsManager.getInstance(getActivity()).logEvent("选择语言界面", "声音");
                // type is not changed, so a choice made after switching to this list is still
                // reported with the original type's position and analytics labels.
                reloadVoiceLanguages();
                FirebaseTracker.getInstance(getActivity()).logEvent("MainAcivity_Text_语言切换","支持语音翻译语言列表");
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isFullScreenEnabled logs the full-screen event itself when it returns true. Only when it
        // returns false is the remote value select_language_full checked (default "0"), so the
        // event is logged at most once per destroy.
        if (!isFullScreenEnabled()) {
            String status = AdsManager.getInstance(getActivity()).getConfig("select_language_full", "0");
            if ("1".equals(status)) {
                AdHelper.logAdEvent(context,"选择语言页面全屏");
            }
        }
    }
    /**
     * Reads the eighth comma-separated field (index 7) of the special config. An empty config,
     * or one without that field, means false.
     */
    private boolean isFullScreenEnabled() {
        // split drops trailing empty fields, so "1,1,1,1,1,1,1," has 7 fields and gives false.
        // "0,0,0,0,0,0,0,1" gives true, and the full-screen event is logged here.
        String specialConfig = AppPrefs.getSpecialConfig();
        if (!"".equals(specialConfig) && specialConfig.split(",").length > 7) {
            String configItem = specialConfig.split(",")[7];
            if ("1".equals(configItem)) {
                AdHelper.logAdEvent(context,"选择语言页面全屏");
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
