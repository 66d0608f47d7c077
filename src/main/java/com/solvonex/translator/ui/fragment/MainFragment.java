/*
 * Hosts the main screen, a three-page ViewPager holding a text-translation page, the favorites
 * page and the settings page. The pager is kept in step with a RadioGroup tab bar whose button ids
 * sit in tabIds in page order. Fragment arguments pick the starting page and may pass copyText to
 * the text page; any arguments at all also launch WordStudyActivity at once. Between onViewCreated
 * and onDestroyView it handles bus events that open the study screen, turn pager swiping on or
 * off, and make the favorites page reload through refreshFavorites().
 */
package com.solvonex.translator.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.adapter.MainPagerAdapter;
import com.solvonex.translator.api.LanguageList;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.model.OpenStudyWordEvent;
import com.solvonex.translator.model.ScrollStatusEvent;
import com.solvonex.translator.model.UpdateFavoriteEvent;
import com.solvonex.translator.ui.activity.WordStudyActivity;
import com.solvonex.translator.view.ControledScrollViewPager;
import com.solvonex.translator.view.NiceRadioButton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainFragment extends Fragment {

    private Context context;

    protected MainFragmentCallback callback;
    private LanguageList apiService;
    private HistoryDao dataStore;
    private RadioGroup tabGroup;
    private ControledScrollViewPager viewPager;

    private NiceRadioButton favoriteButton;
    private NiceRadioButton textButton;
    private NiceRadioButton settingButton;
    private int enterType;
    private FragmentManager fragmentManager;

    private Dialog dialog = null;
    /**
     * Holds the text page at index 0, favorites at 1 and settings at 2, in the order built in
     * setupPager. refreshFavorites depends on index 1.
     */
    List<Fragment> pages;

    /**
     * tabs
     * 0: text; 1: favorites; 2: Setting
     */
    private int[] tabIds = {R.id.rb_text, R.id.rb_favorate, R.id.rb_setting};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is already set here because onAttach runs before onCreate.
        apiService = new LanguageList(context);
        dataStore = HistoryDao.getInstance(context);
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        favoriteButton = (NiceRadioButton) view.findViewById(R.id.rb_favorate);
        textButton = (NiceRadioButton) view.findViewById(R.id.rb_text);
        settingButton = (NiceRadioButton) view.findViewById(R.id.rb_setting);
        tabGroup = (RadioGroup) view.findViewById(R.id.rg_bar);
        viewPager = (ControledScrollViewPager) view.findViewById(R.id.vp_main);
        // Registers for the @Subscribe methods below while the view exists, as onDestroyView
        // unregisters; each is delivered on the main thread.
        EventBus.getDefault().register(this);

        // Any non-null arguments start WordStudyActivity here, before the pager is built. The
        // intent always carries enterType 0, whatever value was read.
        if (getArguments() != null) {
            enterType = getArguments().getInt("enterType", 0);
            Intent intent = new Intent(getActivity(), WordStudyActivity.class);
            intent.putExtra("enterType", 0);
            startActivity(intent);
        }
        setupPager();
        FrameLayout bottomBarAds = (FrameLayout) view.findViewById(R.id.fl_main_ads_bottom);
    }

    @Override
    public void onStart() {
        super.onStart();

    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 监听通知，进入单词学习界面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void enterStudyWord(OpenStudyWordEvent event) {
        // The event's enterType is stored, but the launched intent carries 0 in every case, just
        // as in onViewCreated.
        enterType = event.getEnterType();
        Intent intent = new Intent(getActivity(), WordStudyActivity.class);
        intent.putExtra("enterType", 0);
        startActivity(intent);
    }

    /**
     * setup ViewPager
     */
    private void setupPager() {
        pages = new ArrayList<>();
        TextTranslateFragment textTranslateFragment = new TextTranslateFragment();
        if (getArguments() != null) {
            String copyText = getArguments().getString("copyText");
            Bundle bundle = new Bundle();
            // The bundle reaches the text page only when copyText is present. enterType 1 is
            // written into that same bundle, so it is delivered only in that case too.
            if (copyText != null) {
                bundle.putString("copyText", copyText);
                textTranslateFragment.setArguments(bundle);
            }
            if (enterType == 1) {
                bundle.putInt("enterType", 1);
                Log.e("enterType", "enterType = MainAcivity    "+enterType );
            }
        }
        pages.add(textTranslateFragment);
        pages.add(new FavoritesFragment());
        pages.add(new SettingFragmet());
        // Uses the child fragment manager, so the three pages belong to this fragment rather than
        // to the activity.
        MainPagerAdapter adapter = new MainPagerAdapter(context, getChildFragmentManager(), pages);
        // A limit of 2 keeps both neighbours of any page alive, which with three pages means all
        // of them. So the favorites page keeps its views while another tab is shown, which
        // refresh() relies on.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button to a page by its position in tabIds. For example,
                // rb_setting sits at index 2 and shows the settings page.
                for (int i = 0; i < tabIds.length; i++) {
                    if (tabIds[i] == checkedId) {
                        viewPager.setCurrentItem(i);
                    }
                }
            }
        });
        if (getArguments() != null) {
            // This first move happens before the page listener is added, so it logs no page event.
            viewPager.setCurrentItem(getArguments().getInt("page", 0));
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // The position is used to index tabIds, so the pager must not hold more pages than
                // tabIds has ids.
                tabGroup.check(tabIds[position]);
                if (position == 0) {
                    FirebaseTracker.getInstance(context).logEvent("MainAcivity_Text",
                            "Text", "进入");
                } else if (position == 2) {
                    FirebaseTracker.getInstance(context).logEvent("MainAcivity_Setting",
                            "Setting", "进入");
                } else if (position == 1) {
                    FirebaseTracker.getInstance(context).logEvent("MainAcivity_Favorite",
                            "Favorite", "进入");
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // The page is set again once the listener exists, and then the matching tab is checked.
        // For example, "page" 2 checks rb_setting, and no arguments give page 0 and rb_text.
        viewPager.setCurrentItem(getArguments() != null ? getArguments().getInt("page", 0) : 0);
        tabGroup.check(tabIds[viewPager.getCurrentItem()]);
    }

    /**
     * 主页设置viewpager是否滑动的接口
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dispatchViewPagerEvent(ScrollStatusEvent event) {
        // Swiping between pages follows isScroll() from the event.
        viewPager.setPagingEnabled(event.isScroll());
    }


    /**
     * 刷新收藏界面数据
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateFavorite(UpdateFavoriteEvent event) {
        // 调用收藏页面的刷新方法
        MainFragment fragment = (MainFragment) fragmentManager.getFragments().get(0);
        // Assumes the activity's first fragment is a MainFragment, and forwards to its
        // refreshFavorites, which calls refresh() on that fragment's favorites page.
        fragment.refreshFavorites();
    }

    /**
     * An empty marker: onAttach keeps the host as callback only if the host implements this
     * interface.
     */
    public interface MainFragmentCallback {
    }

    public void refreshFavorites() {
        // Index 1 of pages is the FavoritesFragment created in setupPager, so this needs
        // setupPager to have run first.
        FavoritesFragment fragment = (FavoritesFragment) pages.get(1);
        fragment.refresh();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof MainFragmentCallback) {
            callback = (MainFragmentCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so it is not held after the fragment detaches.
        if (callback != null) {
            callback = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Pairs with the register call in onViewCreated, so bus events stop arriving once the view
        // is gone.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
