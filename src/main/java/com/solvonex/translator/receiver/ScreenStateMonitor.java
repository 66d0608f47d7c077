/*
 * Reports screen-on, screen-off and unlock events to a single ScreenListener through an inner
 * receiver registered at runtime on the given context. start stores the listener, registers the
 * receiver, then queries PowerManager right away, so the caller gets an initial on or off callback
 * before any broadcast arrives. stop unregisters that same receiver. It should follow a matching
 * start, because unregistering a receiver that is not registered throws IllegalArgumentException.
 */
package com.solvonex.translator.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

public class ScreenStateMonitor {

    private Context context;
    private ScreenListener listener;

    /**
     * Created once in the constructor, so stop unregisters the exact instance that start
     * registered.
     */
    private ScreenReceiver receiver;

    public interface ScreenListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    public ScreenStateMonitor(Context context) {
        this.context = context;
        receiver = new ScreenReceiver();
    }

    public void start(ScreenListener listener) {
        this.listener = listener;
        registerScreenReceiver();
        notifyCurrentState();
    }


    public void stop() {
        unregisterScreenReceiver();
    }

    private class ScreenReceiver extends BroadcastReceiver {

        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the latest broadcast's action is kept, and it is overwritten on every delivery.
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
                listener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
                listener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
                listener.onUserPresent();
            }
        }
    }

    @SuppressLint("NewApi")
    private void notifyCurrentState() {
        if (context == null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // 如果为true，则表示屏幕“亮”了，否则屏幕“暗”了。
        boolean state = pm.isScreenOn();

        if (state) {
            if (listener != null) {
                listener.onScreenOn();
            }
        } else {
            if (listener != null) {
                listener.onScreenOff();
            }
        }
    }

    private void registerScreenReceiver() {
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            // The screen on and off broadcasts reach only receivers registered in code, which is
            // why this filter is registered at runtime.
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(receiver, filter);
        }
    }

    private void unregisterScreenReceiver() {
        if (context != null) {
            context.unregisterReceiver(receiver);
        }
    }
}
