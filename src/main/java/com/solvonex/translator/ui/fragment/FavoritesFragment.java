/*
 * Shows the user's saved translations in a list, loaded from HistoryDao when the view is built and
 * reloaded by refresh(). Tapping a row opens WordStudyDetailActivity with the row's languages and
 * texts. Long-pressing opens a popup that deletes that row or all rows, from both the in-memory
 * list and the store. A star tap only queues the row, and onPause later deletes each queued row
 * whose isFavorite() is false. The back button removes the page by tag and pops the back stack,
 * and onDestroy decides whether to log an exit event.
 */
package com.solvonex.translator.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.adapter.FavoritesAdapter;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.helper.AdHelper;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.DensityUtil;
import com.solvonex.translator.model.NotebookMarkItem;
import com.solvonex.translator.ui.activity.WordStudyDetailActivity;
import android.support.v7.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏界面
 */
public class FavoritesFragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView emptyTipView;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Set in onCreate, and fetched again wherever it is found null before a read, because
     * setupViews and refresh both read from it.
     */
    private HistoryDao notebookStore;
    /**
     * The rows currently shown: refresh() replaces the whole list, and the popup deletes edit it
     * in place.
     */
    private List<NotebookMarkItem> favoriteItems;
    private int enterType;
    /**
     * Rows whose star was tapped since the current view was built. onPause checks them but never
     * clears the list, so a row stays queued across later pauses.
     */
    private List<NotebookMarkItem> pendingItems;
    private FavoritesAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getActivity().getSupportFragmentManager();
        // context is already set at this point because onAttach runs before onCreate in the
        // fragment lifecycle.
        notebookStore = HistoryDao.getInstance
                (context);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    /**
     * Builds the list from a fresh read of the store and wires the adapter's tap, long-press and
     * star callbacks; onViewCreated calls it once for each new view.
     */
    private void setupViews(View view) {
        com.bestgo.adsplugin.ads.a_2.a(context).d("收藏页面");
        FirebaseTracker.getInstance(getActivity()).logEvent("收藏页面", "页面浏览");
        ImageView backView = (ImageView) view.findViewById(R.id.iv_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.elv_favorites);
        emptyTipView = (TextView) view.findViewById(R.id.tv_favorite_empty_tip);
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.requestFocus();
        // Reset for each new view, so stars tapped in an earlier view are no longer checked in
        // onPause.
        pendingItems = new ArrayList<>();
        if (notebookStore == null) {
            notebookStore = HistoryDao.getInstance
                    (context);
        }
        favoriteItems = notebookStore.getFavorites();
        // An empty store shows the tip instead. The list itself stays visible either way here,
        // unlike refresh(), which hides it when there are no rows.
        if (favoriteItems.size() > 0) {
            emptyTipView.setVisibility(View.GONE);
        } else {
            emptyTipView.setVisibility(View.VISIBLE);
        }
        adapter = new FavoritesAdapter(context, favoriteItems, 1);
        final LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setSmoothScrollbarEnabled(true);
        manager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        // The value 1 equals DividerItemDecoration.VERTICAL, so a divider is drawn between stacked
        // rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(context, 1));
        adapter.setOnItemClickListener(new FavoritesAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, NotebookMarkItem item) {
                com.bestgo.adsplugin.ads.a_2.a(context).b("收藏界面", "条目点击");
                // The real-time setting is switched off only around the startActivity call and
                // restored right after it. startActivity returns without waiting for the new
                // activity.
                boolean realTimeTranslate = AppPrefs.isRealTimeTranslate();
                if (realTimeTranslate) {
                    AppPrefs.setRealTimeTranslate(false);
                }
                FirebaseTracker.getInstance(getActivity()).logEvent("收藏页面", "条目点击");
                Intent intent = new Intent(getActivity(), WordStudyDetailActivity.class);
                // The four extras carry the row's source language, input text, target language and
                // output text under these key names.
                intent.putExtra("target_from_short", item.getLanguageFrom());
                intent.putExtra("target_word", item.getInput());
                intent.putExtra("target_to_short", item.getLanguageTo());
                intent.putExtra("translate_output", item.getOutput());
                startActivity(intent);
                if (realTimeTranslate) {
                    AppPrefs.setRealTimeTranslate(true);
                }
            }
        });
        adapter.setOnChooseTextHistoryListener(new FavoritesAdapter.ItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, NotebookMarkItem item) {
                showItemPopup(view, item);
            }
        });
        adapter.setOnStarClickListener(new FavoritesAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, NotebookMarkItem item) {
                // Only queues the row. Deleting it waits until onPause, which skips the row if
                // isFavorite() is true again by then.
                pendingItems.add(item);
            }
        });
        if (getArguments() != null) {
            enterType = getArguments().getInt("enterType");
        }
        FrameLayout bannerLayout = (FrameLayout) view.findViewById(R.id.fl_favorites_ads);
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(FrameLayout
                .LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity
                .CENTER);
        AdHelper.showBannerIn(context, 3, bannerLayout, null, "",true);
    }

    private void showItemPopup(View view, final NotebookMarkItem item) {
        final PopupWindow popup = new PopupWindow(context);
        View popView = LayoutInflater.from(context).inflate(R.layout.item_popup_choice, null);
        popup.setContentView(popView);
        popup.setOutsideTouchable(true);
        popup.setWidth(DensityUtil.dpToPx(context, 122));
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        // Giving the window a background goes with setOutsideTouchable, so that a touch outside
        // the popup can dismiss it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        TextView delCurrentView = (TextView) (popup.getContentView().findViewById(R.id
                .tv_item_popup_choice_del_current));
        TextView delAllView = (TextView) (popup.getContentView().findViewById(R.id
                .tv_item_popup_choice_del_all));
        delCurrentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseTracker.getInstance(getActivity()).logEvent("收藏页面", "条目长按", "单条清除点击");
                com.bestgo.adsplugin.ads.a_2.a(context).b("收藏界面", "条目长按删除");
                popup.dismiss();
                // Does nothing once the list is empty. Otherwise the row is removed from memory
                // and the list redrawn before the store delete runs.
                if (favoriteItems.size() > 0) {
                    favoriteItems.remove(item);
                    adapter.notifyDataSetChanged();
                    notebookStore.deleteFavorite(item);
                }
            }
        });
        delAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.bestgo.adsplugin.ads.a_2.a(context).b("收藏界面", "条目长按删除所有");
                FirebaseTracker.getInstance(getActivity()).logEvent("收藏页面", "条目长按", "全部清除点击");
                popup.dismiss();
                // Clears the in-memory rows, redraws, then clears the store. When the list is
                // already empty, nothing runs, including the store call.
                if (favoriteItems.size() > 0) {
                    favoriteItems.clear();
                    adapter.notifyDataSetChanged();
                    notebookStore.clearFavorites();
                }
            }
        });
        //设置控件位置
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The pressed row's on-screen coordinates are used as offsets with TOP gravity, so the
        // popup opens near the row that was long-pressed.
        popup.showAtLocation(view, Gravity.TOP, location[0], location[1]);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause. Each queued row whose isFavorite() is now false is deleted from the
        // store, and rows still marked favourite are kept. The shown list is not changed here.
        for (final NotebookMarkItem item : pendingItems) {
            if (!item.isFavorite()) {
                notebookStore.deleteFavorite(item);
            }
        }
    }

    /**
     * Reloads from the store and updates the page. It uses emptyTipView and recyclerView, so
     * setupViews must already have run on a live view.
     */
    public void refresh() {
        if (notebookStore == null) {
            notebookStore = HistoryDao.getInstance
                    (context);
        }
        favoriteItems = notebookStore.getFavorites();
        if (favoriteItems.size() == 0 || favoriteItems == null) {
            emptyTipView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            // A new adapter and layout are built only if setupViews never made one. Otherwise the
            // existing adapter receives the new list and redraws, and the list and tip
            // visibilities swap back.
            if (adapter == null) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyTipView.setVisibility(View.GONE);
                adapter = new FavoritesAdapter(context, favoriteItems, 1);
                final LinearLayoutManager manager = new LinearLayoutManager(context);
                manager.setSmoothScrollbarEnabled(true);
                manager.setAutoMeasureEnabled(true);
                recyclerView.setLayoutManager(manager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setAdapter(adapter);
                recyclerView.addItemDecoration(new DividerItemDecoration(context, 1));

            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyTipView.setVisibility(View.GONE);
                adapter.setItems(favoriteItems);
                adapter.notifyDataSetChanged();
            }


        }
    }

    /**
     * 关闭页面
     */
    private void closePage() {
        // Finds the page by the tag "favorites_fragment" in the activity's manager, so it closes
        // whichever fragment holds that tag. The removal is allowed even after state is saved, and
        // then the back stack is popped.
        Fragment fragment = fragmentManager.findFragmentByTag("favorites_fragment");
        fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        fragmentManager.popBackStack();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The special-config check runs first. The string returned for "favorite_exit_full" (with
        // "0" passed alongside) is read only when that check returned false, so the exit event is
        // logged at most once per destroy.
        boolean isExitAdShow = showExitAdIfNeeded();
        if (!isExitAdShow) {
            String exitShow = com.bestgo.adsplugin.ads.a_2.a(getActivity()).a("favorite_exit_full", "0");
            if ("1".equals(exitShow)) {
                AdHelper.logAdEvent(context, "收藏页面退出全屏");
            }
        }
    }

    /**
     * Reads the seventh comma-separated field of the special config; "1" means log the exit event
     * and return true. For "a,b,c,d,e,f,1" the field is "1", so it returns true. A config without
     * a seventh field returns false, as an empty one does.
     */
    private boolean showExitAdIfNeeded() {
        String config = AppPrefs.getSpecialConfig();
        // An empty or shorter config means there is no field to read, so nothing is logged.
        if ("".equals(config) || config.split(",").length < 7) {
            return false;
        }
        String exitShow = config.split(",")[6];
        if ("1".equals(exitShow)) {
            AdHelper.logAdEvent(context, "收藏页面退出全屏");
            return true;
        }
        return false;
    }
}
