package com.solvonex.translator.helper;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.solvonex.translator.receiver.NotifyReceiver;

import java.util.Calendar;

public class NotifyAlarmHelper {

    /**
     * The same requestCode with FLAG_UPDATE_CURRENT matches the earlier PendingIntent, so a new
     * call replaces the pending alarm for that code.
     */
    @TargetApi(19)
    public static void scheduleNotify(Context context, int requestCode, long nextTime) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                new Intent(context, NotifyReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Log.e("NOTIFY", "set notify = startAlarmClock  " + nextTime);
        // Exact alarms are used because set() is inexact from KitKat on. From M on, the
        // AllowWhileIdle variant is used so the alarm still fires in Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
        }
    }

    /**
     * Next 10:00 local time. At 09:30 it is today 10:00. At 10:00 or 15:00 it is tomorrow 10:00.
     * Milliseconds keep the current value.
     */
    public static long getNextNotifyTime() {
        long nextTime;
        Calendar calendar = Calendar.getInstance();

        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        if (currentHour < 10) {
            calendar.set(Calendar.HOUR_OF_DAY, 10);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            nextTime = calendar.getTimeInMillis();
        } else {
            // Calendar rolls past month and year ends, so the 31st moves to the 1st.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 10);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            nextTime = calendar.getTimeInMillis();
        }
        return nextTime;
    }

}
