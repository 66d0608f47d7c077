/*
 * Gets a page name from each subclass in onCreate and times each foreground stay, stamping the
 * start in onResume and working out the elapsed milliseconds in onPause.
 */
package com.solvonex.translator.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    private String pageName = "页面";
    private long pageStartTime = 0;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getPageName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        long pageEndTime = System.currentTimeMillis();
        long viewTime = pageEndTime - pageStartTime;
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageStartTime = System.currentTimeMillis();
    }

    /**
     * Read once in onCreate and stored in pageName.
     */
    protected abstract String getPageName();
}
