/*
 * Draws a filled rectangle whose width is a fraction of the view width. setPercent jumps straight
 * to a value and setSmoothPercent animates toward it; both cancel any running animation first and
 * route every value through applyPercent, which clamps it and invalidates. onDraw reads only the
 * stored percent.
 */
package com.solvonex.translator.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal bar filled from the left to the given percent (0..1) over its background.
 */
public class MagicProgressBar extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Always within 0..1, because every write goes through applyPercent.
     */
    private float percent;
    private ValueAnimator animator;

    public MagicProgressBar(Context context) {
        this(context, null);
    }

    public MagicProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(0xFF3F9BF7);
    }

    public void setPercent(float percent) {
        // Cancelling first stops a running smooth animation, which would otherwise overwrite this
        // value on its next frame.
        if (animator != null) {
            animator.cancel();
        }
        applyPercent(percent);
    }

    /**
     * Moves the fill from the current percent to the new one over duration ms.
     */
    public void setSmoothPercent(float percent, long duration) {
        if (animator != null) {
            animator.cancel();
        }
        // The animation starts from the current, already clamped value; a target outside 0..1 is
        // clamped on each frame, so animating 0.5 to 1.5 reaches 1 early and stays there.
        animator = ValueAnimator.ofFloat(this.percent, percent);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyPercent((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void applyPercent(float percent) {
        // Clamp: -0.2 becomes 0 and 1.3 becomes 1.
        this.percent = Math.max(0f, Math.min(1f, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A percent of 0.25 on a 400 px wide bar paints 0..100 px across the full height.
        canvas.drawRect(0, 0, getWidth() * percent, getHeight(), fillPaint);
    }
}
