/*
 * Drives a repeating ObjectAnimator on this layout's own alpha. startShimmer creates the animator
 * only when none is running, and stopShimmer cancels it, drops it and restores full opacity, so
 * the two calls can alternate any number of times.
 */
package com.solvonex.translator.view.screenLock;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that shimmers: startShimmer() starts a repeating fade of its content, stopShimmer()
 * stops it and shows the content fully again.
 */
public class ShimmerFrameLayout extends FrameLayout {

    private ObjectAnimator shimmer;

    public ShimmerFrameLayout(Context context) {
        super(context);
    }

    public ShimmerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts the shimmer; does nothing while it already runs. */
    public void startShimmer() {
        // isStarted stays true across repeats, so a second call keeps the running animator instead
        // of stacking another one.
        if (shimmer != null && shimmer.isStarted()) {
            return;
        }
        // Alpha moves between 1 and 0.4; with REVERSE and INFINITE each one-second pass goes one
        // way, so one dim-and-back cycle takes 2 seconds.
        shimmer = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.4f);
        shimmer.setDuration(1000);
        shimmer.setRepeatCount(ValueAnimator.INFINITE);
        shimmer.setRepeatMode(ValueAnimator.REVERSE);
        shimmer.start();
    }

    /** Stops the shimmer. */
    public void stopShimmer() {
        if (shimmer != null) {
            shimmer.cancel();
            // Dropping the reference lets the next startShimmer build a new animator.
            shimmer = null;
        }
        // Cancel leaves alpha wherever it stopped, for example 0.7, so it is set back to full
        // here; this also runs when no shimmer was active.
        setAlpha(1f);
    }
}
