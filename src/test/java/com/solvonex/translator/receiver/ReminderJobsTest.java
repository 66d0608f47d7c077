/*
 * Tests the study reminders end to end. The switch on MainActivity's ll_study_notify schedules or
 * cancels two alarms, firing them through ShadowAlarmManager posts notifications 10 and 11, and a
 * tap reopens MainActivity with the intent the notification saved. fireAlarms, notification and
 * tap play the device's part, and assertNextTen checks that each alarm is set for the next 10:00
 * local time. The first test turns the reminder off before launch; the second relies on a new
 * install having it on.
 */
package com.solvonex.translator.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.ui.activity.MainActivity;
import com.solvonex.translator.ui.activity.WordStudyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Plays the device at the alarm time: every scheduled alarm goes off. */
    private void fireAlarms() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Fires each alarm once; the 100 ms idle lets the work behind it post its notification
            // before the test looks.
            alarms.fireAlarm(alarm);
        }
        TestSupport.idleFor(100);
    }

    private Notification notification(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    /** Plays the user tapping the notification while the app is closed. */
    private MainActivity tap(Notification notification) {
        // getSavedIntent returns the intent the PendingIntent wraps, so the activity gets what the
        // notification carried; the 500 ms idle lets it act on that intent.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.idleFor(500);
        return activity;
    }

    private static void assertNextTen(long time) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(time);
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        long now = System.currentTimeMillis();
        // Besides 10:00 sharp, the time must fall within the coming 24 hours: at 11:00 that is
        // tomorrow's 10:00, and at 09:00 today's.
        assertTrue(time > now && time <= now + 24 * 60 * 60 * 1000L);
    }

    @Test
    public void theSwitchSchedulesTheTenOClockRemindersWhoseTapsOpenWordStudyAndTheMainPage() {
        AppPrefs.setStudyReminderOpen(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With the switch off, launching MainActivity schedules nothing.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // One click turns the switch on and schedules both reminders.
        main.get().findViewById(R.id.ll_study_notify).performClick();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            assertNextTen(alarm.getTriggerAtMs());
        }
        main.pause().stop().destroy();

        fireAlarms();
        Notification study = notification(10);
        Notification word = notification(11);
        assertEquals(app.getString(R.string.study_reminder_content), study.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.word_of_the_day), word.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Two alarms are still scheduled after firing.
        assertEquals(2, alarms.getScheduledAlarms().size());

        MainActivity fromStudy = tap(study);
        // Tapping the study reminder takes MainActivity on to WordStudyActivity and removes
        // notification 10.
        assertEquals(WordStudyActivity.class.getName(), shadowOf(fromStudy).getNextStartedActivity().getComponent().getClassName());
        assertNull(notification(10));

        fireAlarms();
        MainActivity fromWord = tap(notification(11));
        // The word reminder opens MainActivity with enterType 2, which shows the text_translate
        // fragment and starts no further activity.
        assertEquals(2, fromWord.getIntent().getIntExtra("enterType", 0));
        assertNotNull(fromWord.getSupportFragmentManager().findFragmentByTag("text_translate"));
        assertNull(shadowOf(fromWord).getNextStartedActivity());
    }

    @Test
    public void theSwitchOffClearsTheRemindersAndTheAlarmShowsNoMore() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The reminders are on by default: launching alone schedules both alarms, and firing them
        // posts two notifications.
        assertEquals(2, alarms.getScheduledAlarms().size());
        fireAlarms();
        assertEquals(2, shadowOf(notifications).size());

        main.get().findViewById(R.id.ll_study_notify).performClick();
        // Switching off also cancels the notifications already posted.
        assertEquals(0, shadowOf(notifications).size());

        // Firing what is left posts nothing, and no alarm stays scheduled.
        fireAlarms();
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
