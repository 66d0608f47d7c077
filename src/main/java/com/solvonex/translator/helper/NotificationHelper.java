/*
 * Posts two kinds of notification through one private notify method. notify builds an intent to
 * MainActivity carrying enterType and source, wraps it in a PendingIntent keyed by the
 * notification id, and shows it. showDailyWord first loads the word list asset and picks one entry
 * at random. The cancel methods use the same two ids.
 */
package com.solvonex.translator.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.solvonex.translator.R;
import com.solvonex.translator.model.WordContentBean;
import com.solvonex.translator.ui.activity.MainActivity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The two daily notifications NotifyReceiver posts. A tap opens MainActivity with enterType 1
 * (word study) or 2 (daily word).
 */
public class NotificationHelper {
    /**
     * Separate ids let both notifications be shown at once and be cancelled one by one; posting
     * again under the same id replaces the earlier notification.
     */
    private static final int STUDY_REMINDER_ID = 10;
    private static final int DAILY_WORD_ID = 11;

    public static void showStudyReminder(Context context) {
        notify(context, STUDY_REMINDER_ID, 1, "notification_study_remind",
                context.getString(R.string.app_name), context.getString(R.string.study_reminder_content));
    }

    /**
     * Shows a random word of the word.json asset with its phonetic. Nothing is shown when the
     * asset cannot be read or is empty.
     */
    public static void showDailyWord(Context context) {
        ArrayList<WordContentBean> words = null;
        try {
            Type type = new TypeToken<ArrayList<WordContentBean>>() {
            }.getType();
            // The TypeToken keeps the generic element type, which erasure would otherwise lose, so
            // Gson builds WordContentBean entries rather than maps.
            words = new Gson().fromJson(new JsonReader(new InputStreamReader(context.getAssets().open("word.json"))), type);
        } catch (IOException e) {
            // Only read failures are caught here; words then stays null and the check below
            // returns.
            e.printStackTrace();
        }
        if (words == null || words.isEmpty()) {
            return;
        }
        // Math.random() lies in [0, 1), so the index runs from 0 to size - 1; for example, size 3
        // and 0.7 give index 2.
        WordContentBean word = words.get((int) (Math.random() * words.size()));
        notify(context, DAILY_WORD_ID, 2, "notification_day_word",
                context.getString(R.string.word_of_the_day), word.getPhase() + " " + word.getPhonogram());
    }

    public static void cancelStudyReminder(Context context) {
        AppInfo.cancelNotification(context, STUDY_REMINDER_ID);
    }

    public static void cancelDailyWord(Context context) {
        AppInfo.cancelNotification(context, DAILY_WORD_ID);
    }

    private static void notify(Context context, int id, int enterType, String source, String title, String text) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("enterType", enterType);
        intent.putExtra("source", source);
        // An activity started from outside an Activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the notification id, so each notification keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification once the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.small_logo)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }
}
