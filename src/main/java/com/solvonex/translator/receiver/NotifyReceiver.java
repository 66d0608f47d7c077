/*
 * Handles the alarm broadcast for recurring notifications, and does nothing at all while the
 * AppPrefs switch is off. When the switch is on, it logs a tracking event, shows two notifications
 * through NotificationHelper, and re-arms alarms with request codes 101 and 100. The chain
 * continues only because each delivery schedules the next one, so turning the switch off stops it
 * at the next firing.
 */
package com.solvonex.translator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.NotificationHelper;
import com.solvonex.translator.helper.NotifyAlarmHelper;

public class NotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        if (AppPrefs.isStudyReminderOpen()) {//判断用户是否同意显示通知

            FirebaseTracker.getInstance(context).logEvent("通知广播", "通知出现");


            NotificationHelper.showStudyReminder(context);


            NotificationHelper.showDailyWord(context);


            // 重新设定下一次通知
            NotifyAlarmHelper.scheduleNotify(context, 101,
                    NotifyAlarmHelper.getNextNotifyTime());


            // Each request code is scheduled separately, with getNextNotifyTime called once per
            // code.
            NotifyAlarmHelper.scheduleNotify(context, 100,
                    NotifyAlarmHelper.getNextNotifyTime());
            Log.e("NOTIFY", "set notify = NotifyReceiver  ");

        }
    }
}
