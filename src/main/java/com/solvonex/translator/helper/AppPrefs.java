package com.solvonex.translator.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.solvonex.translator.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's settings and counters, kept in the "settings" preferences file. Where callers read or
 * write one value under two names, both names use one key.
 */
public class AppPrefs {
    private static final String KEY_USER_SINGLE_ID = "user_single_id";
    private static final String KEY_SPECIAL_CONFIG = "special_config";
    private static final String KEY_PAY_VIP = "pay_vip";
    private static final String KEY_PAY_VIP_WINDOW_SHOW = "pay_vip_window_show";
    private static final String KEY_USER_COUNTRY = "user_country";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_PUSH_MESSAGE_SHOW_TYPE = "push_message_show_type";
    private static final String KEY_PUSH_MESSAGE_SHOW_DELAY = "push_message_show_delay";
    private static final String KEY_LAST_PUSH_MESSAGE_ID = "last_push_message_id";
    private static final String KEY_WORD_WRITE_SUCCESS = "word_write_success";
    private static final String KEY_THEME_COLOR_INDEX = "theme_color_index";
    private static final String KEY_REALTIME_TRANSLATE = "realtime_translate";
    private static final String KEY_STUDY_REMINDER_OPEN = "study_reminder_open";
    private static final String KEY_QUICK_TO_TRANSLATE_OPTION = "quick_to_translate_option";
    private static final String KEY_COPY_TO_TRANSLATE = "copy_to_translate";
    private static final String KEY_QUICK_TO_TRANSLATE = "quick_to_translate";
    private static final String KEY_LOCK = "lock";
    private static final String KEY_HAS_INPUT = "has_input";
    private static final String KEY_PERMISSION_SHOWED = "permission_showed";
    private static final String KEY_LOCAL_WINDOW_SHOW_DAY = "local_window_show_day";
    private static final String KEY_LAST_SHOW_NOTIFICATION_TIME = "last_show_notification_time";
    private static final String KEY_LAST_OPEN_WORD_WINDOW = "last_open_word_window_when_lock_screen_closed";
    private static final String KEY_STUDY_DAY = "study_day";
    private static final String KEY_KNOW_STUDY_WORD = "know_study_word";
    private static final String KEY_KNOW_STUDY_TOTAL_WORD = "know_study_total_word";
    private static final String KEY_ALL_KNOW_STUDY_TOTAL_WORD = "all_know_study_total_word";
    private static final String KEY_WORD_STUDY_LANGUAGE = "word_study_language";
    private static final String KEY_LAST_TIMES_LEARN_DAY = "last_times_learn_day";
    private static final String KEY_CONTINUOUS_LEARN_DAYS = "continuous_learn_days";
    private static final String KEY_LEARNED_COUNT = "learned_count";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_TEXT_PAGE_PAUSED = "text_page_paused";
    private static final String KEY_RATE_DIALOG_ENABLED = "rate_dialog_enabled";

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    private static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    private static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getUserSingleId() {
        return prefs().getString(KEY_USER_SINGLE_ID, "");
    }

    public static void setUserSingleId(String id) {
        putString(KEY_USER_SINGLE_ID, id);
    }

    /**
     * The remote-config value App picks for this country, OS and language: "" when none, else a
     * comma list.
     */
    public static String getSpecialConfig() {
        return prefs().getString(KEY_SPECIAL_CONFIG, "");
    }

    public static void setSpecialConfig(String config) {
        putString(KEY_SPECIAL_CONFIG, config);
    }

    /**
     * The text page's name for the special config.
     */
    public static String getAdConfig() {
        return getSpecialConfig();
    }

    public static boolean isPayVip() {
        return prefs().getBoolean(KEY_PAY_VIP, false);
    }

    public static void setPayVip(boolean payVip) {
        putBoolean(KEY_PAY_VIP, payVip);
    }

    public static boolean isPayVipWindowShow() {
        return prefs().getBoolean(KEY_PAY_VIP_WINDOW_SHOW, false);
    }

    public static void setPayVipWindowShow(boolean shown) {
        putBoolean(KEY_PAY_VIP_WINDOW_SHOW, shown);
    }

    /**
     * Epoch milliseconds: when the app was first installed, as the package manager tells; 0 if
     * it cannot tell.
     */
    public static long getInstallTime() {
        try {
            return App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The last message id handled for a channel, stored under the channel name; 0 when none.
     */
    public static int getIntByKey(String key) {
        return prefs().getInt(key, 0);
    }

    public static void setIntByKey(String key, int value) {
        putInt(key, value);
    }

    public static String getUserCountry() {
        return prefs().getString(KEY_USER_COUNTRY, "");
    }

    /**
     * The last cloud message as JSON; "" when none.
     */
    public static String getMessage() {
        return prefs().getString(KEY_MESSAGE, "");
    }

    public static void setMessage(String message) {
        putString(KEY_MESSAGE, message);
    }

    public static String getPushMessageShowType() {
        return prefs().getString(KEY_PUSH_MESSAGE_SHOW_TYPE, "");
    }

    public static void setPushMessageShowType(String type) {
        putString(KEY_PUSH_MESSAGE_SHOW_TYPE, type);
    }

    /**
     * In seconds.
     */
    public static int getPushMessageShowDelay() {
        return prefs().getInt(KEY_PUSH_MESSAGE_SHOW_DELAY, 0);
    }

    public static void setPushMessageShowDelay(int seconds) {
        putInt(KEY_PUSH_MESSAGE_SHOW_DELAY, seconds);
    }

    public static int getLastPushMessageId() {
        return prefs().getInt(KEY_LAST_PUSH_MESSAGE_ID, 0);
    }

    /**
     * Message ids travel as strings; the id is stored as the int the getter returns.
     */
    public static void setLastPushMessageId(String messageId) {
        putInt(KEY_LAST_PUSH_MESSAGE_ID, Integer.parseInt(messageId));
    }

    public static boolean isWordWriteSuccess() {
        return prefs().getBoolean(KEY_WORD_WRITE_SUCCESS, false);
    }

    public static void setWordWriteSuccess(boolean success) {
        putBoolean(KEY_WORD_WRITE_SUCCESS, success);
    }

    /**
     * An index into the four theme colours.
     */
    public static int getThemeColorIndex() {
        return prefs().getInt(KEY_THEME_COLOR_INDEX, 0);
    }

    public static int getThemeIndex() {
        return getThemeColorIndex();
    }

    public static boolean isRealTimeTranslate() {
        return prefs().getBoolean(KEY_REALTIME_TRANSLATE, false);
    }

    public static void setRealTimeTranslate(boolean realtime) {
        putBoolean(KEY_REALTIME_TRANSLATE, realtime);
    }

    public static boolean isRealtimeTranslate() {
        return isRealTimeTranslate();
    }

    public static void setRealtimeTranslate(boolean realtime) {
        setRealTimeTranslate(realtime);
    }

    public static boolean isStudyReminderOpen() {
        return prefs().getBoolean(KEY_STUDY_REMINDER_OPEN, true);
    }

    public static void setStudyReminderOpen(boolean open) {
        putBoolean(KEY_STUDY_REMINDER_OPEN, open);
    }

    /**
     * The "random word" switch: message pulls and word reminders.
     */
    public static boolean isQuickToTranslateOption() {
        return prefs().getBoolean(KEY_QUICK_TO_TRANSLATE_OPTION, true);
    }

    public static void setQuickToTranslateOption(boolean option) {
        putBoolean(KEY_QUICK_TO_TRANSLATE_OPTION, option);
    }

    /**
     * The user's word-reminder setting, which is the "random word" switch.
     */
    public static boolean isRemindWord() {
        return isQuickToTranslateOption();
    }

    public static boolean isCopyToTranslate() {
        return prefs().getBoolean(KEY_COPY_TO_TRANSLATE, true);
    }

    public static void setCopyToTranslate(boolean copy) {
        putBoolean(KEY_COPY_TO_TRANSLATE, copy);
    }

    public static boolean isQuickToTranslate() {
        return prefs().getBoolean(KEY_QUICK_TO_TRANSLATE, true);
    }

    public static void setQuickToTranslate(boolean quick) {
        putBoolean(KEY_QUICK_TO_TRANSLATE, quick);
    }

    public static boolean isLock() {
        return prefs().getBoolean(KEY_LOCK, true);
    }

    public static void setLock(boolean lock) {
        putBoolean(KEY_LOCK, lock);
    }

    /**
     * The text page holds input, so back resets the page instead of leaving.
     */
    public static boolean isResetPage() {
        return prefs().getBoolean(KEY_HAS_INPUT, false);
    }

    public static void setHasInput(boolean hasInput) {
        putBoolean(KEY_HAS_INPUT, hasInput);
    }

    public static boolean isPermissionShowed() {
        return prefs().getBoolean(KEY_PERMISSION_SHOWED, false);
    }

    public static void markPermissionShowed() {
        putBoolean(KEY_PERMISSION_SHOWED, true);
    }

    /**
     * Day of year of the last word window; 0 when none.
     */
    public static int getLocalWindowShowDay() {
        return prefs().getInt(KEY_LOCAL_WINDOW_SHOW_DAY, 0);
    }

    public static void setLocalWindowShowDay(int day) {
        putInt(KEY_LOCAL_WINDOW_SHOW_DAY, day);
    }

    public static long getLastShowNotificationTime() {
        return prefs().getLong(KEY_LAST_SHOW_NOTIFICATION_TIME, 0);
    }

    public static void setLastShowNotificationTime(long time) {
        putLong(KEY_LAST_SHOW_NOTIFICATION_TIME, time);
    }

    /**
     * The date and hour of the time, so two times in the same hour of the same day give the same
     * string.
     */
    public static String formatDayHour(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH", Locale.US).format(new Date(time));
    }

    public static long getLastOpenWordWindowWhenLockScreenClosed() {
        return prefs().getLong(KEY_LAST_OPEN_WORD_WINDOW, 0);
    }

    public static void setLastOpenWordWindowWhenLockScreenClosed(long time) {
        putLong(KEY_LAST_OPEN_WORD_WINDOW, time);
    }

    /**
     * Day of year that today's study counts belong to; 0 when none.
     */
    public static long getPreEnterWordStudy() {
        return prefs().getInt(KEY_STUDY_DAY, 0);
    }

    public static void setPreEnterWordStudy(int day) {
        putInt(KEY_STUDY_DAY, day);
    }

    public static long getSavedDay() {
        return getPreEnterWordStudy();
    }

    public static void setSavedDay(int day) {
        setPreEnterWordStudy(day);
    }

    /**
     * Words known today.
     */
    public static int getKnowStudyWord() {
        return prefs().getInt(KEY_KNOW_STUDY_WORD, 0);
    }

    public static void setKnowStudyWord(int count) {
        putInt(KEY_KNOW_STUDY_WORD, count);
    }

    public static int getKnownWordCount() {
        return getKnowStudyWord();
    }

    public static void setKnownWordCount(int count) {
        setKnowStudyWord(count);
    }

    /**
     * Today's word limit: 20 until a study session stores its list size.
     */
    public static int getKnowStudyTotalWord() {
        return prefs().getInt(KEY_KNOW_STUDY_TOTAL_WORD, 20);
    }

    public static void setKnowStudyTotalWord(int count) {
        putInt(KEY_KNOW_STUDY_TOTAL_WORD, count);
    }

    public static int getAllKnowStudyTotalWord() {
        return prefs().getInt(KEY_ALL_KNOW_STUDY_TOTAL_WORD, 0);
    }

    public static void setAllKnowStudyTotalWord(int count) {
        putInt(KEY_ALL_KNOW_STUDY_TOTAL_WORD, count);
    }

    /**
     * "" until a study language is chosen.
     */
    public static String getWordStudyLanguage() {
        return prefs().getString(KEY_WORD_STUDY_LANGUAGE, "");
    }

    public static void setWordStudyLanguage(String language) {
        putString(KEY_WORD_STUDY_LANGUAGE, language);
    }

    public static int getLastTimesLearnDay() {
        return prefs().getInt(KEY_LAST_TIMES_LEARN_DAY, 0);
    }

    public static void setLastTimesLearnDay(int day) {
        putInt(KEY_LAST_TIMES_LEARN_DAY, day);
    }

    public static int getContinuousLearnDays() {
        return prefs().getInt(KEY_CONTINUOUS_LEARN_DAYS, 0);
    }

    public static void setContinuousLearnDays(int days) {
        putInt(KEY_CONTINUOUS_LEARN_DAYS, days);
    }

    public static int getLearnedCount() {
        return prefs().getInt(KEY_LEARNED_COUNT, 0);
    }

    public static void setLearnedCount(int count) {
        putInt(KEY_LEARNED_COUNT, count);
    }

    public static boolean isFirstLaunch() {
        return prefs().getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public static void setFirstLaunchDone() {
        putBoolean(KEY_FIRST_LAUNCH, false);
    }

    public static void setTextPagePaused(boolean paused) {
        putBoolean(KEY_TEXT_PAGE_PAUSED, paused);
    }

    /**
     * The rate dialog is offered once.
     */
    public static boolean isRateDialogEnabled() {
        return prefs().getBoolean(KEY_RATE_DIALOG_ENABLED, true);
    }

    public static void setRateDialogEnabled(boolean enabled) {
        putBoolean(KEY_RATE_DIALOG_ENABLED, enabled);
    }
}
