/*
 * Shows a draggable floating button as an overlay window above other apps, and a cancel target
 * that slides up from the bottom while the button is dragged. One shared instance, made through
 * getInstance, owns both views, their WindowManager layout params and a Handler that schedules an
 * idle animation. Touch events drive everything: a press stops running animations and timers,
 * moves reposition the button and bring in or pull on the cancel target, and release either drops
 * the button onto the target, removing both windows, or sends it to a screen edge. A release
 * within the touch slop of the press also opens FloatTranslateWindowActivity. After the button
 * docks at the left or right edge, or after restoreFromEdge, a three-second timer plays an
 * animation that slides it partly past that edge, faded and shrunk.
 */
package com.solvonex.translator.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.solvonex.translator.R;
import com.solvonex.translator.analytics.ForegroundAdLifecycle;
import com.solvonex.translator.helper.DensityUtil;
import com.solvonex.translator.ui.LockScreenManager;
import com.solvonex.translator.ui.activity.FloatTranslateWindowActivity;

import java.util.ArrayList;

public class FloatTranslateBall implements View.OnTouchListener {

    /**
     * Single shared instance, created lazily by getInstance with the application context.
     */
    private static FloatTranslateBall instance;
    private Context context;
    /**
     * Static Handler that carries the three-second idle timers; removeCallbacksAndMessages(null)
     * clears every pending callback on it, and that is how a press or a new dock cancels the
     * previous timer.
     */
    private static Handler handler;
    private WindowManager windowManager;
    private Vibrator vibrator;
    private WindowManager.LayoutParams ballParams;
    private WindowManager.LayoutParams cancelParams;
    private ImageView ballView;
    private ImageView cancelView;
    /**
     * Edge animations started by playPeekOut and restoreFromEdge; ACTION_DOWN cancels all of them
     * and empties the list, so a press always interrupts a running slide.
     */
    private ArrayList<ObjectAnimator> animators = new ArrayList<>();
    /**
     * Set on entering the snap zone and cleared by a move that lands outside it, so the phone
     * vibrates once per entry rather than on every move event.
     */
    private boolean vibrated = false;    //是否已经震动反馈

    /**
     * Becomes true only after show adds the window, and false only when removeBall detaches it.
     */
    private boolean isShowing = false;
    private boolean isCancelShown = false;
    //隐藏在两侧的状态 0=隐藏在两侧 1=完全显示
    private int isHalf = 0;

    /**
     * Only EDGE_LEFT and EDGE_RIGHT have edge animations; with EDGE_TOP or EDGE_BOTTOM,
     * playPeekOut and restoreFromEdge do nothing.
     */
    private final int EDGE_LEFT = 0;
    private final int EDGE_RIGHT = 1;
    private final int EDGE_TOP = 2;
    private final int EDGE_BOTTOM = 3;


    //记录小球最终停靠在哪个边缘
    private int edge = EDGE_RIGHT;
    /**
     * Pixel distance between the centers of the button and the cancel target within which the
     * button snaps onto the target, both during a drag and on release.
     */
    private final double SNAP_DISTANCE = 200;

    //尺寸定义（DP）
    private final int BALL_SIZE_DP = 44;      // 小球宽度

    private int ballSizePx;                   // 小球宽度 px
    private int ballHeightPx;                 // 小球高度

    /**
     * Left edge of the cancel window that centers it horizontally; with a 1080 px screen and a 162
     * px button it is (1080 - 162) / 2 = 459.
     */
    private int cancelHomeX;                  // 取消按钮默认 X 坐标（居中）

    // 取消按钮 尺寸
    private final int CANCEL_SIZE_DP = 54;

    private int cancelSizePx;                 // 取消按钮宽度 px
    private int cancelHeightPx;               // 取消按钮高度

    // 屏幕尺寸
    private int screenWidth;
    private int screenHeight;

    //状态管理：用于区分“点击”与“拖拽”
    private float touchDownX;
    private float touchDownY;
    /**
     * System distance below which a press-and-release counts as a tap; compared per axis at
     * ACTION_UP.
     */
    private int touchSlop;          // 系统判定短距离滑动的"滑动阈值"
    private int mode = 0;
    private long touchDownTime = 0; // 触摸按下时间
    private boolean hasMoved = false;

    //取消按钮原始坐标
    private int cancelX;
    /**
     * Rest position of the cancel target, recorded when its slide-in ends; both stay 0 until the
     * first slide-in has finished.
     */
    private int cancelY;

    //拖拽
    private float lastRawX;
    private float lastRawY;
    /**
     * Window position at the press; each move sets the position to this plus the total finger
     * offset since the press, so int truncation does not pile up across moves.
     */
    private int ballStartX;
    private int ballStartY;
    private boolean animating = false;

    private FloatTranslateBall() {
    }

    /**
     * Reads the screen size once here; every later placement, edge snap and cancel position is
     * computed from these stored values.
     */
    private FloatTranslateBall(Context context) {
        this.context = context;
        handler = new Handler();
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        ballParams = new WindowManager.LayoutParams();
        cancelParams = new WindowManager.LayoutParams();
        //初始化悬浮球
        ballSizePx = DensityUtil.dpToPx(context, BALL_SIZE_DP);
        // The button is square, so its height equals its width.
        ballHeightPx = ballSizePx;
        ballView = new ImageView(context);
        ballView.setScaleType(ImageView.ScaleType.FIT_XY);
        ballView.setImageResource(R.drawable.float_window_button_one);
        ballView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        //初始化取消按钮
        cancelView = new ImageView(context);
        cancelView.setImageResource(R.drawable.cancel_click_one);
        cancelView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        //获取屏幕参数
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        //初始化监听器
        ballView.setOnTouchListener(this);
        //初始化取消按钮位置参数
        cancelSizePx = DensityUtil.dpToPx(context, CANCEL_SIZE_DP);
        cancelHeightPx = cancelSizePx;                              // 通常保持正方形
        cancelHomeX = (screenWidth - cancelSizePx) / 2;  // 水平居中
        // The button rests below the screen until it is first shown, as hideCancel leaves it.
        cancelParams.x = cancelHomeX;
        cancelParams.y = screenHeight + cancelHeightPx;

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Double-checked creation; the application context is stored rather than the caller's, so the
     * singleton does not hold on to an activity.
     */
    public static FloatTranslateBall getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatTranslateBall.class) {
                if (instance == null) {
                    instance = new FloatTranslateBall(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 显示悬浮球
     */
    public synchronized void show() {
        // 设置悬浮球参数
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            // This branch matches only API 25; API 26 and up use TYPE_APPLICATION_OVERLAY, and API
            // 24 and below use TYPE_TOAST.
            ballParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ballParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            if (!LockScreenManager.canShowOverlay(context)) {
                // Without overlay permission the method returns before adding the window, leaving
                // isShowing unchanged.
                return;
            }
        } else {
            ballParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        ballParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input stays with the app beneath; not touch modal, so touches
        // outside the button go to that app; no layout limits, so the window may be placed partly
        // off screen.
        ballParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        ballParams.gravity = Gravity.TOP | Gravity.START;
        // The ball first appears at the right edge, halfway down, so the edge is reset to
        // EDGE_RIGHT.
        edge = EDGE_RIGHT;
        // Flush against the right edge: on a 1080 px screen with a 132 px button, x is 948.
        ballParams.x = screenWidth - ballSizePx;
        ballParams.y = screenHeight / 2;
        ballParams.width = ballSizePx;
        ballParams.height = ballHeightPx;

        // A view that already has a parent is detached first, so calling show again re-adds the
        // button instead of adding an attached view twice.
        if (ballView.getParent() != null) {
            windowManager.removeView(ballView);
        }
        windowManager.addView(ballView, ballParams);

        // With edge reset to EDGE_RIGHT this plays the slide-in from 30 px outside and, when it
        // ends, starts the idle timer.
        restoreFromEdge();

        isShowing = true;
    }

    /**
     * 检测悬浮球是否显示
     */
    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Returns true only for a tap, after the activity has been opened; every other event returns
     * false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                touchDownX = lastRawX;
                touchDownY = lastRawY;
                ballStartX = ballParams.x;
                ballStartY = ballParams.y;

                // 取消所有可能在运行的动画
                for (ObjectAnimator anim : animators) {
                    anim.cancel();
                }
                animators.clear();
                // Clears the pending idle timer so the button does not slide away while held.
                handler.removeCallbacksAndMessages(null); // 停止自动隐藏倒计时

                // 重置视图状态（如果动画中途被打断，可能残留状态）
                ballView.setTranslationX(0);
                ballView.setAlpha(1f);
                ballView.setScaleX(1f);
                ballView.setScaleY(1f);
                break;

            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                float rawY = event.getRawY();

                // 计算移动增量（相对于按下时的位置）
                float deltaX = rawX - touchDownX;
                float deltaY = rawY - touchDownY;

                // 更新悬浮球位置 = 初始位置 + 位移
                ballParams.x = (int) (ballStartX + deltaX);
                // The position is absolute (start plus total offset), so a dropped move event does
                // not shift the button.
                ballParams.y = (int) (ballStartY + deltaY);
                updateBallLayout();

                // 只有移动一定距离才触发取消按钮显示等逻辑（避免点击时抖动）
                if (Math.abs(deltaX) >= 2 || Math.abs(deltaY) >= 2) {
                    // The cancel target is only used while ForegroundAdLifecycle.isForeground()
                    // returns false; the first qualifying move slides it in, and later moves
                    // measure against it.
                    if (!isCancelShown && !ForegroundAdLifecycle.isForeground()) {
                        animateCancelIn();
                    } else if (!ForegroundAdLifecycle.isForeground()) {
                        // 计算与取消按钮的距离
                        // 取消按钮中心点
                        float cancelCenterX = cancelParams.x + cancelSizePx / 2;
                        float cancelCenterY = cancelParams.y + cancelHeightPx / 2;
                        // 悬浮球中心点
                        float ballCenterX = ballParams.x + ballSizePx / 2;
                        float ballCenterY = ballParams.y + ballHeightPx / 2;

                        // Center-to-center distance; for a target center at (540, 1400) and a
                        // button center at (460, 1340) it is sqrt(6400 + 3600) = 100, within
                        // SNAP_DISTANCE.
                        float distToCancel = (float) Math.sqrt(Math.pow(cancelCenterX - ballCenterX, 2) + Math.pow(cancelCenterY - ballCenterY, 2));

                        if (distToCancel <= SNAP_DISTANCE) {   //判断小球到核心区，并处理生效小球位置
                            float offsetX = cancelCenterX - ballCenterX;
                            float offsetY = cancelCenterY - ballCenterY;
                            // Shifts the button by the center offset so its center sits on the
                            // target's center; in the example above that adds (80, 60).
                            ballParams.x += (int) offsetX;
                            ballParams.y += (int) offsetY;
                            // Applies the snapped position to the window and gives the single
                            // vibration.
                            vibrateInCancelZone();
                        } else {
                            if (isCancelShown) {
                                // Moves the target 20 px from its rest point toward the button:
                                // with the button 300 px right and 400 px above, the distance is
                                // 500, sin is 0.6 and cos 0.8, giving offsets of 12 and 16. If the
                                // two points coincide the division yields NaN and both offsets
                                // cast to 0.
                                double offsetBetweenBallAndCancel = Math.sqrt(Math.pow(ballParams.x - cancelX, 2) + Math.pow(ballParams.y - cancelY, 2));
                                double angle = Math.asin((ballParams.x - cancelX) / offsetBetweenBallAndCancel);
                                int offsetX = (int) (20 * Math.sin(angle));
                                int offsetY = (int) (20 * Math.cos(angle));
                                Log.i("cancel", "angle=" + angle + ",origCancelY=" + cancelY + ",windowParams.y=" + ballParams.y);
                                cancelParams.x = cancelX + offsetX;
                                // asin keeps the cosine non-negative, so the vertical sign is
                                // chosen here: the target moves down when the button is below its
                                // rest point and up otherwise.
                                cancelParams.y = cancelY - (ballParams.y > cancelY ? -offsetY : offsetY);
                                updateCancelLayout();
                            }
                            // Leaving the snap zone rearms the vibration for the next entry.
                            vibrated = false;
                        }
                    }
                }

                lastRawX = rawX;
                lastRawY = rawY;
                break;

            case MotionEvent.ACTION_UP:
                float upX = event.getRawX();
                float upY = event.getRawY();

                // Runs before the tap check, so even a tap sends the button to an edge and starts
                // the cancel target's slide-out.
                handleRelease(); // 处理吸附取消框或松手处理逻辑

                // 判定是“点击”还是“拖动”
                float dx = Math.abs(upX - touchDownX);
                float dy = Math.abs(upY - touchDownY);

                // 使用系统自带的 TouchSlop 判断是否是点击（位移小 -> 点击）
                if (dx <= touchSlop && dy <= touchSlop) {
                    // Both axes must stay within touchSlop of the press; with a slop of 24 px, a
                    // 10 px by 30 px release counts as a drag.
                    openTranslateActivity();
                    return true;  //消费事件，不再触发 onClick
                }

                break;
        }
        // 返回 false 允许事件继续传递
        return false;
    }

    /**
     * Passes isHalf to the activity; while it is 1 (after restoreFromEdge, until a peek-out ends)
     * the button also starts its peek-out.
     */
    private void openTranslateActivity() {
        Intent intent = new Intent(context, FloatTranslateWindowActivity.class);
        intent.putExtra("isHalf", isHalf);
        // The stored context is the application context, and starting an activity from a
        // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (isHalf != 0) {
            if (isHalf == 1) {
                playPeekOut();
            }
        }
    }

    /**
     * showCancel parks the window below the screen; this then animates it up over 300 ms. If
     * showCancel returned early, the view is not attached, every update is skipped and
     * isCancelShown stays false, so the next move tries again.
     */
    private void animateCancelIn() {
        showCancel();
        // These replace the fixed size showCancel just set, so the window sizes itself to the
        // drawable.
        cancelParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        cancelParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Integer math: on a 1920 px screen the target stops at 1920 * 7 / 10 = 1344.
        ValueAnimator va = ValueAnimator.ofFloat(cancelParams.y, screenHeight * 7 / 10);
        va.setDuration(300);
        va.setInterpolator(new DecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                cancelParams.x = cancelHomeX;
                cancelParams.y = (int) value;
                updateCancelLayout();
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Stores the rest position used by the drift toward the button during later moves.
                cancelX = cancelHomeX;
                cancelY = screenHeight * 7 / 10;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        va.start();
    }

    /**
     * Skipped when the cancel view is not attached, so animators and moves may call it at any
     * time.
     */
    private void updateCancelLayout() {
        if (cancelView.getParent() != null) {
            windowManager.updateViewLayout(cancelView, cancelParams);
        }
    }

    /**
     * Slides the target back below the screen over 200 ms, then detaches it; called on every
     * release that does not land on the target, even when no target is shown, since the update and
     * hideCancel are skipped for a detached view.
     */
    private void animateCancelOut() {
        ValueAnimator va = ValueAnimator.ofFloat(cancelParams.y, screenHeight + cancelHeightPx);
        va.setDuration(200);
        va.setInterpolator(new AccelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                cancelParams.y = (int) value;
                cancelParams.x = cancelHomeX;
                updateCancelLayout();
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hideCancel();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        va.start();
    }

    /**
     * Adds the cancel window below the visible screen with the same window type rules as show;
     * without overlay permission on API 26 and up it adds nothing.
     */
    private void showCancel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            cancelParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cancelParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            if (!LockScreenManager.canShowOverlay(context)) {
                return;
            }
        } else {
            cancelParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }

        cancelParams.format = PixelFormat.RGBA_8888;
        cancelParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        cancelParams.gravity = Gravity.TOP | Gravity.START;
        // Starts one button height below the screen so the slide-in comes up from off screen.
        cancelParams.x = cancelHomeX;
        cancelParams.y = screenHeight + cancelHeightPx;
        cancelParams.width = cancelSizePx;
        cancelParams.height = cancelHeightPx;

        // Detaches an already attached view first, so adding it again does not hit a view that has
        // a parent.
        if (cancelView.getParent() != null) {
            windowManager.removeView(cancelView);
        }

        // 空指针检查（仅记录日志）
        if (windowManager == null || cancelView == null || cancelParams == null) {
            Log.e("=============", "null");
        }

        windowManager.addView(cancelView, cancelParams);
        isCancelShown = true;
    }

    /**
     * 隐藏取消按钮
     */
    private void hideCancel() {
        // Resets the park position and isCancelShown only when the view was attached.
        if (cancelView.getParent() != null) {
            windowManager.removeViewImmediate(cancelView);
            cancelParams.x = cancelHomeX;
            cancelParams.y = screenHeight + cancelHeightPx;
            isCancelShown = false;
        }
    }

    /**
     * Pushes the snapped ball position to the window on every call, but vibrates only on the first
     * call after a reset of vibrated.
     */
    private void vibrateInCancelZone() {
        updateBallLayout();
        if (!vibrated) {
            vibrator.vibrate(100);
            vibrated = true;
        }
    }

    private void updateBallLayout() {
        if (ballView.getParent() != null) {
            windowManager.updateViewLayout(ballView, ballParams);
        }
    }

    /**
     * 移除悬浮球
     */
    private void removeBall() {
        if (ballView.getParent() != null) {
            windowManager.removeView(ballView);
            isShowing = false;
        }
    }

    /**
     * Decides where the button goes on release: onto the cancel target and out of view, or to an
     * edge chosen from where its window sits relative to the screen center.
     */
    private void handleRelease() {
        float cancelCenterX = cancelParams.x + cancelSizePx / 2;
        float cancelCenterY = cancelParams.y + cancelHeightPx / 2;
        float ballCenterX = ballParams.x + ballSizePx / 2;
        float ballCenterY = ballParams.y + ballHeightPx / 2;

        double distToCancel = Math.sqrt(Math.pow(cancelCenterX - ballCenterX, 2) + Math.pow(cancelCenterY - ballCenterY, 2));

        // Same center-distance test as during a drag, so a button dropped within 200 px of the
        // target's center is removed.
        if (distToCancel <= SNAP_DISTANCE) {   //判断小球是否到核心区
            vibrator.cancel();
            vibrator.vibrate(100);
            int offsetX = (int) (cancelCenterX - ballCenterX);
            int offsetY = (int) (cancelCenterY - ballCenterY);

            ballParams.x += offsetX;
            ballParams.y += offsetY;
            updateBallLayout();
            // Removes the button and then the target; both windows are gone until show is called
            // again.
            removeBall();
            hideCancel();
        } else {
            animateCancelOut();
            Point center = new Point(screenWidth / 2, screenHeight / 2);
            // These now hold the offset of the window's top-left corner from the screen center,
            // reusing the center variables.
            ballCenterX = ballParams.x - center.x;
            ballCenterY = ballParams.y - center.y;
            if (ballCenterX >= 0) {    //右半边,右边或到顶部或到底部
                // On a 1920 px screen, center.y is 960 and the threshold 720, so a window y above
                // 1680 goes to the bottom and one below 240 to the top; anything between docks at
                // the left or right side by x.
                if (ballCenterY > 0 && ballCenterY > 3 * center.y / 4) {
                    moveBallToBottom();
                } else if (ballCenterY < 0 && Math.abs(ballCenterY) > 3 * center.y / 4) {
                    moveBallToTop();
                } else {
                    snapBallToRight();
                }
            } else {   //左半边,左边或到顶部或到底部
                if (ballCenterY > 0 && ballCenterY > 3 * center.y / 4) {
                    moveBallToBottom();
                } else if (ballCenterY < 0 && Math.abs(ballCenterY) > 3 * center.y / 4) {
                    moveBallToTop();
                } else {
                    snapBallToLeft();
                }
            }
        }

    }

    /**
     * Keeps x, marks the bottom edge and starts no idle timer, so no peek-out follows a bottom
     * dock.
     */
    private void moveBallToBottom() {
        edge = EDGE_BOTTOM;
        ballParams.y = screenHeight - ballHeightPx;
        ballParams.width = ballSizePx;
        ballParams.height = ballHeightPx;
        windowManager.updateViewLayout(ballView, ballParams);
    }

    /**
     * Mirror of moveBallToBottom for the top edge; x is kept and no idle timer is set.
     */
    private void moveBallToTop() {
        edge = EDGE_TOP;
        ballParams.y = 0;
        ballParams.width = ballSizePx;
        ballParams.height = ballHeightPx;
        windowManager.updateViewLayout(ballView, ballParams);
    }

    /**
     * Docks flush right and restarts the idle timer so the peek-out plays three seconds after the
     * last dock.
     */
    private void snapBallToRight() {
        edge = EDGE_RIGHT;
        ballParams.x = screenWidth - ballSizePx;
        ballParams.width = ballSizePx;
        ballParams.height = ballHeightPx;
        windowManager.updateViewLayout(ballView, ballParams);
        handler.removeCallbacksAndMessages(null); // 停止自动隐藏倒计时
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playPeekOut();
            }
        }, 3000);
    }

    /**
     * Slides the button 30 px past its docked edge while fading to half opacity and shrinking to
     * 80 percent over one second; for top and bottom edges nothing happens.
     */
    private void playPeekOut() {
        if (edge == EDGE_RIGHT) {
            PropertyValuesHolder transX = PropertyValuesHolder.ofFloat("translationX", 0f, 30f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0.5f);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.8f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.8f);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(ballView,
                    transX, alpha, scaleX, scaleY);
            animator.setDuration(1000);
            animator.setInterpolator(new DecelerateInterpolator());
            // Tracked so the next press cancels it and restores the view.
            animators.add(animator);
            animator.start();

            // When the slide finishes, isHalf returns to 0, so a tap no longer triggers a peek-out
            // from openTranslateActivity.
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    //状态更新
                    isHalf = 0;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        } else if (edge == EDGE_LEFT) {
            // Left-edge version: the same slide, but 30 px to the left.
            PropertyValuesHolder transX = PropertyValuesHolder.ofFloat("translationX", 0f, -30f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0.5f);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.8f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.8f);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(ballView,
                    transX, alpha, scaleX, scaleY);
            animator.setDuration(1000);
            animator.setInterpolator(new DecelerateInterpolator());
            animators.add(animator);
            animator.start();

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    //状态更新
                    isHalf = 0;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        }


    }

    /**
     * Reverses the peek-out for the current left or right edge and, when the slide-in ends,
     * restarts the three-second idle timer; isHalf is set to 1 right away, before the animation
     * runs.
     */
    public void restoreFromEdge() {
        isHalf = 1;
        ObjectAnimator animator;
        if (edge == EDGE_RIGHT) {
            PropertyValuesHolder transX = PropertyValuesHolder.ofFloat("translationX", 30f, 0f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0.5f, 1f);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.8f, 1f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.8f, 1f);
            animator = ObjectAnimator.ofPropertyValuesHolder(ballView,
                    transX, alpha, scaleX, scaleY);
            animator.setDuration(1000);
            animator.setInterpolator(new DecelerateInterpolator());
        } else if (edge == EDGE_LEFT) {
            PropertyValuesHolder transX = PropertyValuesHolder.ofFloat("translationX", -30f, 0f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0.5f, 1f);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.8f, 1f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.8f, 1f);
            animator = ObjectAnimator.ofPropertyValuesHolder(ballView,
                    transX, alpha, scaleX, scaleY);
            animator.setDuration(1000);
            animator.setInterpolator(new DecelerateInterpolator());
        } else {
            // Top and bottom edges get no animation, so no idle timer is started either.
            animator = null;
        }
        if (animator != null) {
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                // Clears any earlier pending timer so only one peek-out is scheduled at a time.
                @Override
                public void onAnimationEnd(Animator animation) {
                    // cancel 之前的自动隐藏 handler（避免重复触发 PeekOut）
                    handler.removeCallbacksAndMessages(null);
                    // 重新启动自动隐藏倒计时
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playPeekOut();
                        }
                    }, 3000);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animator.start();
            animators.add(animator);
        }

    }

    /**
     * Mirror of snapBallToRight: docks flush at x 0 and restarts the idle timer.
     */
    private void snapBallToLeft() {
        edge = EDGE_LEFT;
        ballParams.x = 0;
        ballParams.width = ballSizePx;
        ballParams.height = ballHeightPx;
        windowManager.updateViewLayout(ballView, ballParams);
        handler.removeCallbacksAndMessages(null); // 停止自动隐藏倒计时
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playPeekOut();
            }
        }, 3000);
    }

}
