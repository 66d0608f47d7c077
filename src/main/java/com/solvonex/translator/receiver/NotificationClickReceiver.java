/*
 * Routes taps on app notifications to MainActivity according to the broadcast action. For
 * "notification_click" it reads a PushMessageBean from the extras and branches on its action type.
 * "openApp" posts the message on the default EventBus and relaunches MainActivity. "browser"
 * relaunches MainActivity with the message URL. Either way the launch carries a "source" extra,
 * and a tracking event is logged. "notification_text_click" relaunches MainActivity with no
 * extras.
 */
package com.solvonex.translator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.model.PushMessageBean;
import com.solvonex.translator.ui.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * 点击云端下发消息通知栏的 唤醒接收事件
 */
public class NotificationClickReceiver extends BroadcastReceiver {

    /**
     * Android creates broadcast receivers through a public no-argument constructor, which this
     * empty one provides.
     */
    public NotificationClickReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Only these two action strings are handled; a broadcast with any other action does
        // nothing.
        if ("notification_click".equals(action)) {
            Bundle bundle = intent.getExtras();
            // If no "message" Parcelable is present, pushMsg is null and the null check below
            // skips everything, including the tracking event.
            PushMessageBean pushMsg = bundle.getParcelable("message");

            if (pushMsg != null) {
                String actionType = pushMsg.getAction();
                //执行打开app操作，类型为openApp
                if ("openApp".equals(actionType)) {
                    //eventbus 发布事件
                    EventBus.getDefault().post(pushMsg);
                    //打开MainActivity
                    Intent mainIntent = new Intent(context, MainActivity.class);
                    Bundle mainExtras = new Bundle();
                    mainExtras.putString("source", "cloud_msg_random");//打开途径
                    mainIntent.putExtras(mainExtras);
                    // CLEAR_TASK together with NEW_TASK replaces any existing task with a fresh
                    // MainActivity as its root. NEW_TASK is needed because a receiver's context is
                    // not an Activity.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mainIntent);

                }
                //执行打开浏览器操作 类型为 browser
                else if ("browser".equals(actionType)) {
                    //打开mainActivity，
                    Intent mainIntent = new Intent(context, MainActivity.class);
                    mainIntent.putExtra("web_url",pushMsg.getUrl());
                    // These two extras are set directly on the intent, and "source" is merged in
                    // by putExtras below, so all three end up in one extras bundle.
                    mainIntent.putExtra("action", "news_window_notifaction");
                    Bundle mainExtras = new Bundle();
                    mainExtras.putString("source", "cloud_msg_random");//打开途径
                    mainIntent.putExtras(mainExtras);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mainIntent);

                }
                // This is logged for every non-null message, even when the action type matches
                // neither branch and nothing is launched.
                FirebaseTracker.getInstance(context).logEvent("点击推送消息通知栏打开主程序", "主程序打开");

            }
        } else if ("notification_text_click".equals(action)) {
            // Unlike the push path, this launch carries no message, URL or source extra.
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainIntent);
            FirebaseTracker.getInstance(context).logEvent("点击通知栏Text按钮进入主程序", "主程序打开");
        }
    }
}
