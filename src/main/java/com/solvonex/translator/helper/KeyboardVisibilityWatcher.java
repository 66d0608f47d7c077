package com.solvonex.translator.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityWatcher {
    private KeyboardListener listener;

    public interface KeyboardListener {
        void onVisibilityChanged(boolean keyboardVisible);
    }

    boolean keyboardShown = false;

    /**
     * 为 Fragment 附加键盘显示 listener
     */
    public void attachToFragment(Fragment fragment) {
        // The fragment's view must already exist, so call this after onCreateView.
        attachToView(fragment.getView());
    }

    /**
     * 为 Activity 附加键盘显示 listener
     */
    public void attachToActivity(Activity activity) {
        attachToView(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    public KeyboardVisibilityWatcher attachToView(final View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        view.getWindowVisibleDisplayFrame(r);
                        int heightDiff = view.getRootView().getHeight()
                                - (r.bottom - r.top);
                        if (heightDiff > 200) {
                            // The listener is called only when the state changes, not on every
                            // layout pass.
                            if (!keyboardShown) {
                                keyboardShown = true;
                                // State is tracked even with no listener, so a listener set later
                                // gets only later changes.
                                if (listener != null)
                                    listener.onVisibilityChanged(true);
                            }
                        } else {
                            if (keyboardShown) {
                                keyboardShown = false;
                                if (listener != null)
                                    listener.onVisibilityChanged(false);
                            }
                        }
                    }
                });

        return this;
    }

    public KeyboardVisibilityWatcher setListener(KeyboardListener l) {
        listener = l;
        return this;
    }
}
