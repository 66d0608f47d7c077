/*
 * Gives the pager's settings slot a page view that holds no content.
 */
package com.solvonex.translator.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Settings page of MainFragment's pager. The settings themselves live in MainActivity's drawer,
 * so the page is empty.
 */
public class SettingFragmet extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A bare FrameLayout fills the slot without inflating a layout; it is not attached to
        // container here, because the fragment manager adds the returned view itself.
        return new FrameLayout(inflater.getContext());
    }
}
