/*
 * Draws a faint full ring with a colored arc over it that grows clockwise from the top.
 * animateProgress runs a ValueAnimator from 0 to 360 degrees, stores each frame's angle in
 * sweepAngle and redraws; onDraw reads only that angle. When a run ends, the listener registered
 * at that moment, if any, is called.
 */
package com.solvonex.translator.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise during animateProgress and then calls the end listener.
 */
public class RoundProgress extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float sweepAngle;
    private AnimEndListener endAnimListener;

    public RoundProgress(Context context) {
        this(context, null);
    }

    public RoundProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 3 dp stroke converted to pixels: at density 2 it is 6 px. Both paints share it, so the
        // arc covers the ring exactly.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(0x33000000);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(0xFF3F9BF7);
    }

    /**
     * The listener is read only when a run ends, so one set after animateProgress starts still
     * receives the callback; null means no callback.
     */
    public void setEndAnimListener(AnimEndListener listener) {
        endAnimListener = listener;
    }

    public void animateProgress(long duration) {
        // Each call builds a new animator and does not cancel an earlier one, so overlapping calls
        // both write sweepAngle and each fires the end listener.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (endAnimListener != null) {
                    endAnimListener.onProgressEnd();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the stroke inside the view: a 100 px view with a 6 px
        // stroke draws from 3 to 97.
        float inset = ringPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, ringPaint);
        // Starting at -90 degrees puts the arc's start at 12 o'clock; a sweepAngle of 180 reaches
        // 6 o'clock.
        canvas.drawArc(bounds, -90f, sweepAngle, false, progressPaint);
    }

    /**
     * Called once for each animateProgress run, when its animation ends.
     */
    public interface AnimEndListener {
        void onProgressEnd();
    }
}
