/*
 * Feeds a ViewPager a fixed list of fragments, with two page titles taken from string resources.
 */
package com.solvonex.translator.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.solvonex.translator.R;

import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {

    private String[] titles;
    private List<android.support.v4.app.Fragment> fragments;

    public MainPagerAdapter(Context context, FragmentManager fm, List<android.support.v4.app.Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
        // Only two titles exist, so getPageTitle throws for any position past 1 if the list holds
        // more fragments.
        titles = new String[] { context.getResources().getString(R.string.text_title),
                context.getResources().getString(R.string.camera_title)};
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * The empty body skips FragmentPagerAdapter's detach, so fragments that leave the window stay
     * attached along with their views.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
