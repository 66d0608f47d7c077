/*
 * Shows a push message's text in a small draggable overlay window and opens WindowWordActivity
 * with that message when it is tapped. Callers get the ball from getInstance and must then call
 * show, which adds the window and starts the enter animation. onTouch drives everything else: a
 * drag moves the window, a drag held for three seconds brings up a cancel target, and releasing
 * near that target removes the ball, while releasing elsewhere snaps it to an edge. The static
 * instance, message and handler are shared by every caller, and the animators list and handler are
 * cleared on each press so that no animation fights the drag.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.analytics.ForegroundAdLifecycle;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.DensityUtil;
import com.solvonex.translator.model.PushMessageBean;
import com.solvonex.translator.ui.activity.WindowWordActivity;

import java.util.ArrayList;

/**
 * 自定义吸附，此类用于单例模式获得对象
 */

public class FloatWordBall implements View.OnTouchListener {
    /**
     * Only one ball exists in the process; getInstance replaces it only once it is no longer
     * showing.
     */
    private static FloatWordBall instance;
    private Context context;
    private WindowManager windowManager;
    private Vibrator vibrator;
    private WindowManager.LayoutParams ballParams;
    private WindowManager.LayoutParams cancelParams;
    private View ballView;
    private ImageView cancelView;
    /**
     * Static, so each construction replaces it, and every pending hint animation is posted to the
     * handler of the latest ball.
     */
    private static Handler handler;//Handler，处理吸边后三秒的动画事件
    private static PushMessageBean message;
    private String adCondition;
    private long pressTime;
    //down事件的x、y的值，以及，down事件时窗体的x、y的值，用于计算移动的偏移量
    private float lastRawX, lastRawY;
    private float downRawX, downRawY;
    private int startWindowX, startWindowY;
    /**
     * The cancel view's resting position, set when its slide-in ends; the drag code pulls the view
     * up to 20 px away from this point toward the ball.
     */
    private int cancelAnchorX, cancelAnchorY;//关闭区域的x、y值
    private int cancelCenterX;
    //window width
    private int ballWidth, ballHeight;
    private int screenWidth, screenHeight;
    private int cancelWidth, cancelHeight;
    private ArrayList<ObjectAnimator> animators = new ArrayList<>();//显示动画的集合
    private int touchSlop;
    private boolean showing = false;
    private boolean inCancelZone = false;
    //if the ball has vibrated when it stays in the cancel view
    private boolean vibrated = false;
    private int animating = 0;//0:no animation;   1:enter animation
    private final int SIDE_LEFT = 0, SIDE_RIGHT = 1, SIDE_TOP = 2, SIDE_BOTTOM = 3;//左，右，上，下 四个方向常量、
    private int side = SIDE_LEFT;//   初始值为左

    /**
     * In pixels, compared with the distance between the centres of the ball and the cancel view.
     */
    private final double snapDistance = 200;//float ball snap to cancel view when in snapDistance radius
    private final int smallBallSize = 44;
    private final int ballSize = 54;
    private int pendingState = 0;
/**---------------------------------------FloatBall start---------------------------------------**/
    private FloatWordBall() {
    }

    /**
     * FloatBall has a handler to control ball auto snap to left or right side
     */
    /**
     * FloatBall有一个处理程序来控制球自动吸到左或右侧
     * @param context
     * @param bean
     */
    private FloatWordBall(Context context, PushMessageBean bean) {
        this.context = context;
        // Static: the ball shows the message it was built with.
        message = bean;
        // new Handler() binds to the calling thread's Looper, so construction must happen on a
        // thread that has one, normally the main thread.
        this.handler = new Handler();
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        ballParams = new WindowManager.LayoutParams();
        cancelParams = new WindowManager.LayoutParams();
        ballView = View.inflate(context, R.layout.float_word_ball, null);
        cancelView = new ImageView(context);
        cancelView.setImageResource(R.drawable.cancel_click_one);
        cancelView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));//设置背景透明
        TextView keywordView = ballView.findViewById(R.id.float_word);
        //根据type显示不同的文案
        String showContent = "";
        // Integer.parseInt throws if the type is not numeric; types 1, 3 and 8 show the original
        // words, type 2 shows the news title, and any other type leaves the text empty.
        switch (Integer.parseInt(message.getType())) {
            case 1:
                showContent = message.getWords_ori();
                break;
            case 2:
                showContent = message.getNews_title();
                break;
            case 3:
                showContent = message.getWords_ori();
                break;
            case 8:
                showContent = message.getWords_ori();
                break;
            default:
                break;
        }
        // On empty text the constructor stops here, so the sizes, touch listener and touch slop
        // below are never set, and show leaves such a ball unshown.
        if (TextUtils.isEmpty(showContent)) {
            return;
        } else {
            keywordView.setText(showContent);
        }
        TextPaint textPaint = new TextPaint();
        //设置字体大小
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        //返回值是float类型,一个字符串的长度值
        int textlength = DensityUtil.px2sp(context, textPaint.measureText(showContent));
        Log.d("textlength", textlength + "sp");
        if (textlength < 45) {
            keywordView.setWidth(DensityUtil.dpToPx(context, 40));
        }
        if (textlength > 45 && textlength <= 50) {
            keywordView.setWidth(DensityUtil.dpToPx(context, 45));
        } else if (textlength > 50 && textlength <= 55) {
            keywordView.setWidth(DensityUtil.dpToPx(context, 50));
        } else if (textlength > 55 && textlength <= 60) {
            keywordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        } else if (textlength > 60 && textlength <= 65) {
            keywordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else if (textlength > 65 && textlength <= 70) {
            keywordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        } else if (textlength > 70 && textlength <= 75) {
            keywordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else if (textlength > 75 && textlength <= 80) {
            keywordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        } else if (textlength > 80 && textlength <= 90) {
            keywordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        } else if (textlength > 90 && textlength <= 96) {
            keywordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        } else if (textlength >= 97) {
            keywordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
        }

        // The overlay window is a fixed 90 by 30 dp; onRelease and the snap methods use these
        // sizes to centre and place it.
        ballWidth = DensityUtil.dpToPx(context, 90);
        ballHeight = DensityUtil.dpToPx(context, 30);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        ballView.setOnTouchListener(this);
        cancelWidth = DensityUtil.dpToPx(context, 54);
        cancelHeight = cancelWidth;
        // This is the left edge that centres the cancel view horizontally: on a 1080 px screen
        // with a 162 px cancel view it is (1080 - 162) / 2 = 459.
        cancelCenterX = (screenWidth - cancelWidth) / 2;
        // The cancel view rests below the screen until it is first shown, as removeCancelView
        // leaves it.
        cancelParams.x = cancelCenterX;
        cancelParams.y = screenHeight + cancelHeight;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();//得到认为的最小滑动距离
    }

    /**
     * FloatBall单例模式
     * @param context
     * @param bean
     * @return
     */
    public static FloatWordBall getInstance(Context context, PushMessageBean bean) {
        // Double-checked under the class lock so that concurrent callers build at most one new
        // ball; the application context is stored, so the ball does not keep a caller's Activity
        // alive.
        if (instance == null || !instance.isShowing()) {
            synchronized (FloatWordBall.class) {
                if (instance == null || !instance.isShowing()) {
                    // A ball is built for each message unless one is still showing, which keeps
                    // its own message.
                    instance = new FloatWordBall(context.getApplicationContext(), bean);
                }
            }
        }
        return instance;
    }

    /**------------------------------------------自定义吸边 start------------------------------------------**/

    /**
     * show window
     */
    /**
     * 显示悬浮球
     */
    public synchronized void show(String full_condition) {
        // A ball built without text has no size, so it is not shown and a later message gets
        // a new ball.
        if (ballWidth == 0) {
            return;
        }
        // Above API 24 the window uses TYPE_PHONE, and on older versions TYPE_TOAST; addCancelView
        // repeats the same choice.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            ballParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            ballParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        ballParams.format = PixelFormat.RGBA_8888;
        // Because the window is not focusable and not touch modal, keys and touches outside the
        // ball reach the app underneath, and FLAG_LAYOUT_NO_LIMITS lets the ball be placed past
        // the screen edges.
        ballParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        ballParams.gravity = Gravity.TOP | Gravity.START;
        // Each show places the ball on the left edge with its top at half the screen height,
        // whatever side it last snapped to.
        ballParams.x = 0;
        ballParams.y = screenHeight / 2;
        ballParams.width = ballWidth;
        ballParams.height = ballHeight;
        // Adding a view that is already attached to a window throws, so a ball shown again is
        // detached first.
        if (ballView.getParent() != null) {
            windowManager.removeView(ballView);
        }
        windowManager.addView(ballView, ballParams);
        playEnterAnimation();
        showing = true;
        adCondition = full_condition;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * 重写悬浮球的touch方法
     *
     * @param view
     * @param event
     * @return
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                downRawX = lastRawX;
                downRawY = lastRawY;
                // Positions during the drag come from these window coordinates plus the finger's
                // total offset from the down point, not from per-event deltas.
                startWindowX = ballParams.x;
                startWindowY = ballParams.y;
                //遍历清除ballView的动画
                for (ObjectAnimator o : animators) {
                    o.cancel();
                }
                //清空动画集合
                animators.clear();
                //清空handler的动画
                handler.removeCallbacksAndMessages(null);
                //将ballView设置为初始位置
                ballView.setTranslationX(0);
                ballView.setAlpha(1);
                ballView.setScaleX(1);
                ballView.setScaleY(1);
                // Marks the start of the press for the three-second hold that reveals the cancel
                // view.
                pressTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                //计算偏移量 =  现在的位置~移动的位置
                float offsetX = rawX - downRawX;
                float offsetY = rawY - downRawY;
                ballParams.x = (int) (startWindowX + offsetX);
                ballParams.y = (int) (startWindowY + offsetY);
                updateBallLayout();
                // Moves of under 2 px in both axes only update the position and skip the cancel
                // logic.
                if (Math.abs(offsetX) < 2 && Math.abs(offsetY) < 2) {
                } else if (inCancelZone || ForegroundAdLifecycle.isForeground()) {
                    //处在关闭区域的状态
                    if (!ForegroundAdLifecycle.isForeground()) {
                        // This is the vector from the ball's centre to the cancel view's centre.
                        // For example, with the cancel view at (459, 1344) and 162 px wide, and a
                        // 270 by 90 ball at (400, 1300), delX = 540 - 535 = 5 and delY = 1425 -
                        // 1345 = 80, a distance of about 80, which is within 200, so the ball
                        // jumps onto the target.
                        float delX = cancelParams.x + cancelWidth / 2 - ballParams.x - ballWidth / 2;
                        float delY = cancelParams.y + cancelHeight / 2 - ballParams.y - ballHeight / 2;
                        if ((float) Math.sqrt(Math.pow(delX, 2) + Math.pow(delY, 2)) <= snapDistance) {
                            // The snap lasts only until the next move event, which recomputes the
                            // position from the down point.
                            ballParams.x += delX;
                            ballParams.y += delY;
                            onEnterCancelZone();
                        } else {
                            if (inCancelZone) {
                                // With d the distance from the ball's corner to the anchor,
                                // sin(angle) is dx/d and cos(angle) is never negative. For a ball
                                // 300 px right of and 400 px above the anchor, d = 500, so the
                                // cancel view moves 12 px right and 16 px up toward the ball.
                                double distance = Math.sqrt(Math.pow(ballParams.x - cancelAnchorX, 2) + Math.pow(ballParams.y - cancelAnchorY, 2));
                                double angle = Math.asin((ballParams.x - cancelAnchorX) / distance);
                                int tmpCancelX = (int) (Math.sin(angle) * 20);
                                int tmpCancelY = (int) (Math.cos(angle) * 20);
                                Log.i("cancel", "angle=" + angle + ",origCancelY=" + cancelAnchorY + ",windowParams.y=" + ballParams.y);
                                cancelParams.x = cancelAnchorX + tmpCancelX;
                                cancelParams.y = cancelAnchorY - (ballParams.y > cancelAnchorY ? (-tmpCancelY) : tmpCancelY);
                                updateCancelView();
                            }
                            // Leaving the snap radius re-arms the vibration, so each new entry
                            // buzzes once.
                            vibrated = false;
                        }
                    }

                } else {
                    //3s显示关闭按钮
                    long duringTime = System.currentTimeMillis() - pressTime;
                    if (duringTime >= 3000) {
                        FirebaseTracker.getInstance(context).logEvent("单词弹窗小浮点", "出现叉号");
                        showCancelView();
                    }
                }
                lastRawX = rawX;
                lastRawY = rawY;
                break;
            case MotionEvent.ACTION_UP:
                pressTime = 0L;
                float upRawX = event.getRawX();
                float upRawY = event.getRawY();
                // onRelease runs for taps as well as drags, so a tap also snaps the ball to an
                // edge before the activity opens.
                onRelease();
                //只会简单的触屏--捕捉露出actionUp
                if (Math.abs(upRawX - downRawX) <= touchSlop && Math.abs(upRawY - downRawY) <= touchSlop) {
                    if (TextUtils.isEmpty(adCondition)) {
                        adCondition = "all_full";
                    }
                    FirebaseTracker.getInstance(context).logEvent("单词弹窗小浮点", "点击");
                    // The whole message goes to the activity as Gson JSON under the "message"
                    // extra, next to "full_ad_condition"; putExtra and putExtras both write to the
                    // same extras.
                    String messageJson = new Gson().toJson(FloatWordBall.message);
                    Intent intent = new Intent(context, WindowWordActivity.class);
                    intent.setAction("message");
                    Bundle bundle = new Bundle();
                    bundle.putString("message", messageJson);
                    intent.putExtra("full_ad_condition", adCondition);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the stored context is the
                    // application context, not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // removeBall clears showing, so the next getInstance call builds a fresh ball
                    // for the next message.
                    removeBall();
                    //记录id
                    AppPrefs.setLastPushMessageId(FloatWordBall.message.getMessage_id());
                    if (!TextUtils.isEmpty(FloatWordBall.message.getChannelName())) {
                        // The id is parsed as an int, so a non-numeric message id throws here. A later
                        // message of the channel may have been recorded meanwhile, so the id only grows.
                        AppPrefs.setIntByKey(FloatWordBall.message.getChannelName(), Math.max(AppPrefs.getIntByKey(FloatWordBall.message.getChannelName()), Integer.parseInt(FloatWordBall.message.getMessage_id())));
                    }
                    if (animating != 0) {
                        if (animating == 1) {
                            playHintAnimation();
                        }
                    }
                    return true;
                }
        }
        // Presses, moves and non-tap releases return false.
        return false;
    }

    /**
     * 悬浮球显示关闭按钮（小叉号）
     */
    private void showCancelView() {
        // addCancelView parks the view below the screen, and the animator then slides it up to 70
        // % of the screen height, for example from 2082 to 1344 on a 1920 px screen, over 300 ms.
        addCancelView();
        //从屏幕底部移入
        cancelParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        cancelParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(cancelParams.y, screenHeight * 7 / 10);
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float tmpY = (float) valueAnimator.getAnimatedValue();
                cancelParams.x = cancelCenterX;
                cancelParams.y = (int) tmpY;
                updateCancelView();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The anchor is set only once the slide-in finishes; the drag code nudges the
                // cancel view around this point.
                cancelAnchorX = cancelCenterX;
                cancelAnchorY = screenHeight * 7 / 10;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

        });
        valueAnimator.start();
    }

    /**
     * Layout updates are skipped while the view is detached, so a running animator cannot fail
     * after removal.
     */
    private void updateCancelView() {
        if (cancelView.getParent() != null) {
            windowManager.updateViewLayout(cancelView, cancelParams);
        }
    }

    /**
     * onRelease calls this even when no cancel view was ever added; the attach checks in
     * updateCancelView and removeCancelView make that case harmless.
     */
    private void dismissCancelView() {
        // Slides the view from its current y to just below the screen over 200 ms and removes it
        // when done.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(cancelParams.y, screenHeight + cancelHeight);
        valueAnimator.setDuration(200);
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float tmpY = (float) valueAnimator.getAnimatedValue();
                cancelParams.y = (int) tmpY;
                cancelParams.x = cancelCenterX;
                updateCancelView();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                removeCancelView();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

        });
        valueAnimator.start();
    }

    private void addCancelView() {
        // This is the same API level split as in show.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            cancelParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            cancelParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        cancelParams.format = PixelFormat.RGBA_8888;
        //设置小浮窗的LayoutParams
        cancelParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        cancelParams.gravity = Gravity.TOP | Gravity.START;
        cancelParams.x = cancelCenterX;
        // The view starts below the screen; showCancelView animates it up from here.
        cancelParams.y = screenHeight + cancelHeight;
        cancelParams.width = cancelWidth;
        cancelParams.height = cancelHeight;
        if (cancelView.getParent() != null) {
            windowManager.removeView(cancelView);
        }
        windowManager.addView(cancelView, cancelParams);
        // From this point, moves run the snap check against the cancel view instead of the
        // three-second timer.
        inCancelZone = true;
    }

    private void removeCancelView() {
        if (cancelView.getParent() != null) {
            // Detaching and resetting only when attached makes repeated calls, such as one from
            // onRelease followed by a late dismiss animation, do nothing.
            windowManager.removeViewImmediate(cancelView);
            cancelParams.x = cancelCenterX;
            cancelParams.y = screenHeight + cancelHeight;
            inCancelZone = false;
        }
    }

    /**
     * Re-applies the position just moved onto the target and vibrates for 100 ms the first time
     * the ball enters during a drag.
     */
    private void onEnterCancelZone() {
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

    private void removeBall() {
        if (ballView.getParent() != null) {
            windowManager.removeView(ballView);
            showing = false;
        }
    }
    private void onRelease() {
        //悬浮球在取消范围内-----实现吸附--->清除
        float delX = cancelParams.x + cancelWidth / 2 - ballParams.x - ballWidth / 2;
        float delY = cancelParams.y + cancelHeight / 2 - ballParams.y - ballHeight / 2;
        if (Math.sqrt(Math.pow(delX, 2) + Math.pow(delY, 2)) <= snapDistance) {
            // Cancelling first makes a vibration still running from the drag restart as a fresh
            // 100 ms buzz.
            vibrator.cancel();
            vibrator.vibrate(100);
            ballParams.x += delX;
            ballParams.y += delY;
            updateBallLayout();
            // Removing both windows ends the ball; showing becomes false and getInstance will
            // build a new one.
            removeBall();
            removeCancelView();
        } else {
            dismissCancelView();
            // Offsets are measured from the screen centre to the ball's top-left corner, and 3/4
            // of the half height is the band limit. On a 1920 px screen the limit is 720, so a top
            // above 1680 snaps to the bottom, a top below 240 snaps to the top, and anything
            // between snaps to the left edge.
            Point center = new Point(screenWidth / 2, screenHeight / 2);
            float offsetX = ballParams.x - center.x;
            float offsetY = ballParams.y - center.y;
            if (offsetX >= 0) {//右半屏
                if (offsetY > 0 && offsetY > center.y * 3 / 4) {
                    snapToBottom();
                } else if (offsetY < 0 && Math.abs(offsetY) > center.y * 3 / 4) {
                    snapToTop();
                } else {
                    snapToLeft();
                }
            } else {
                if (offsetY > 0 && offsetY > center.y * 3 / 4) {
                    snapToBottom();
                } else if (offsetY < 0 && Math.abs(offsetY) > center.y * 3 / 4) {
                    snapToTop();
                } else {
                    snapToLeft();
                }
            }
        }

    }

    /**
     * Keeps the horizontal position and schedules no hint animation, which would do nothing for
     * this side anyway.
     */
    private void snapToBottom() {
        side = SIDE_BOTTOM;
        ballParams.y = screenHeight - ballHeight;
        ballParams.width = ballWidth;
        ballParams.height = ballHeight;
        windowManager.updateViewLayout(ballView, ballParams);
    }

    /**
     * Like snapToBottom, this keeps x and schedules no hint.
     */
    private void snapToTop() {
        side = SIDE_TOP;
        ballParams.y = 0;
        ballParams.width = ballWidth;
        ballParams.height = ballHeight;
        windowManager.updateViewLayout(ballView, ballParams);
    }

    /**
     * Slides the ball 30 px outward toward its side over one second while it fades to half alpha
     * and shrinks to 80 %; the animator is added to the list so the next press can cancel it and
     * restore the view. Nothing happens when the side is top or bottom, and animating stays as it
     * is.
     */
    private void playHintAnimation() {
        if (side == SIDE_RIGHT) {
            PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat("translationX", 0, 30);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1, 0.5f);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1, 0.8f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1, 0.8f);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(ballView, translationX, alpha, scaleX, scaleY);
            animator.setDuration(1000);
            animator.setInterpolator(new DecelerateInterpolator());
            animators.add(animator);
            animator.start();
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animating = 0;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

            });
        } else if (side == SIDE_LEFT) {
            PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat("translationX", 0, -30);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1, 0.5f);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1, 0.8f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1, 0.8f);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(ballView, translationX, alpha, scaleX, scaleY);
            animator.setDuration(1000);
            animator.setInterpolator(new DecelerateInterpolator());
            animators.add(animator);
            animator.start();
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animating = 0;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

            });
        }
    }

    /**
     * Sets animating to 1 for every side, but builds an animator only for left or right: the ball
     * slides in from 30 px outside its side, fading in from half alpha and growing from 80 % over
     * one second. When it ends, a hint animation is scheduled three seconds later.
     */
    public void playEnterAnimation() {
        animating = 1;
        ObjectAnimator animator = null;
        if (side == SIDE_RIGHT) {
            PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat("translationX", 30, 0);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0.5f, 1);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.8f, 1);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.8f, 1);
            animator = ObjectAnimator.ofPropertyValuesHolder(ballView, translationX, alpha, scaleX, scaleY);
            animator.setDuration(1000);
            animator.setInterpolator(new DecelerateInterpolator());
        } else if (side == SIDE_LEFT) {
            PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat("translationX", -30, 0);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0.5f, 1);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.8f, 1);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.8f, 1);
            animator = ObjectAnimator.ofPropertyValuesHolder(ballView, translationX, alpha, scaleX, scaleY);
            animator.setDuration(1000);
            animator.setInterpolator(new DecelerateInterpolator());
        } else {
            animator = null;
        }
        if (animator != null) {
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Clears any earlier hint before posting, so at most one hint is pending from
                    // here.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playHintAnimation();
                        }
                    }, 3000);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

            });
            animator.start();
            animators.add(animator);
        }
    }
    /**
     * Puts the ball against the left edge at its current height, then replaces any pending hint
     * with one that plays three seconds later; the next press cancels it.
     */
    private void snapToLeft() {
        side = SIDE_LEFT;
        ballParams.x = 0;
        ballParams.width = ballWidth;
        ballParams.height = ballHeight;
        windowManager.updateViewLayout(ballView, ballParams);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playHintAnimation();
            }
        }, 3000);
    }

}
