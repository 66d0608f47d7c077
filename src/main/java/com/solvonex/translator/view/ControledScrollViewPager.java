/*
 * Wraps ViewPager with a flag that gates both of its touch entry points.
 */
package com.solvonex.translator.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off; setCurrentItem still works while it is off.
 */
public class ControledScrollViewPager extends ViewPager {

    /**
     * Starts enabled, so the pager swipes normally until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public ControledScrollViewPager(Context context) {
        super(context);
    }

    public ControledScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuit: while disabled, the superclass never sees the event, so no drag starts
        // and the children receive every touch.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while disabled also declines the gesture, leaving it to the parent
        // views.
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
