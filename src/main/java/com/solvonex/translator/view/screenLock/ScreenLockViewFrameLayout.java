/*
 * Builds a two-page ViewPager in code and makes it fill this FrameLayout. The adapter hands out
 * two fixed view instances instead of creating pages, so the same blank view and center view are
 * re-added whenever a page is instantiated. A page-change listener acts once the pager settles on
 * page 0, and refresh resets the pager and updates the center view for the next show.
 */
package com.solvonex.translator.view.screenLock;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvonex.translator.ui.LockScreenManager;

/**
 * Content of the lock screen window: a pager whose page 0 is blank and page 1 is the
 * ScreenCenterView. Sliding over to the blank page hides the lock screen and puts the pager back
 * on the center page for the next show.
 */
public class ScreenLockViewFrameLayout extends FrameLayout {

    private final ViewPager viewPager;
    private final ScreenCenterView centerView;

    public ScreenLockViewFrameLayout(Context context) {
        super(context);
        viewPager = new ViewPager(context);
        // The pager must exist before the center view, which takes it as a constructor argument.
        centerView = new ScreenCenterView(context, viewPager);
        final View blankPage = new View(context);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // An identity check is enough because instantiateItem returns the page view itself
                // as the key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = position == 0 ? blankPage : centerView;
                // Re-adding a shared view works because destroyItem removes it first; with two
                // pages and the default offscreen limit of one, both normally stay attached.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Waiting for IDLE hides the lock screen only after the swipe has fully settled on
                // page 0, not in the middle of a drag.
                if (state == ViewPager.SCROLL_STATE_IDLE && viewPager.getCurrentItem() == 0) {
                    LockScreenManager.hideOverlay();
                    // Once the item is 1 the condition fails, so any further idle callback from
                    // this jump does nothing.
                    viewPager.setCurrentItem(1, false);
                }
            }
        });
        // Starting on the center page puts the blank page to its left, so a rightward swipe
        // dismisses.
        viewPager.setCurrentItem(1, false);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ViewPager getScreenViewpager() {
        return viewPager;
    }

    /** Shows the center page again with fresh counts. */
    public void refresh() {
        // Resetting the page before refreshing means the next show opens on the center page even
        // if the pager was last left on page 0.
        viewPager.setCurrentItem(1, false);
        centerView.refresh();
    }
}
