/*
 * Static getters and setters over two preferences files: "UserPrefs" holds the launch, account,
 * publication, CCPA and ad state, and "AlarmPrefs" holds the alarm that AlarmFragment sets and
 * AlarmReceiver reads. Each call fetches the file through the app context, so MFApp must have been
 * created first. Setters use apply, which updates the in-memory values at once and writes to disk
 * later, so a read right after a set sees the new value. Getters return the stated default when
 * the key was never written.
 */
package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.calvabex.mflib_common.R;

/**
 * The user's settings and the app's small state, kept in SharedPreferences.
 */
public class UserPrefs {
    private static final String PREFS_NAME = "UserPrefs";
    /**
     * The alarm has its own file so that clearAlarmSharedPreferences can wipe it without touching
     * any other setting.
     */
    private static final String ALARM_PREFS_NAME = "AlarmPrefs";

    private static SharedPreferences prefs() {
        return MFApp.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences alarmPrefs() {
        return MFApp.getContext().getSharedPreferences(ALARM_PREFS_NAME, Context.MODE_PRIVATE);
    }

    // --- launch ---

    /** True until the first launch has been counted. */
    public static boolean isFirstLaunch() {
        // Stays true until setAppStartCount stores a count other than 0.
        return getAppStartCount() == 0;
    }

    public static void setAppLaunchSoundEnabled(boolean enabled) {
        prefs().edit().putBoolean("appLaunchSoundEnabled", enabled).apply();
    }

    /** Until the user's choice is stored, the resource setting decides (1 = on). */
    public static boolean isAppLaunchSoundEnabled() {
        boolean byDefault = MFApp.getContext().getResources().getInteger(R.integer.app_launch_sound_setting) == 1;
        return prefs().getBoolean("appLaunchSoundEnabled", byDefault);
    }

    public static void setLastOpenSectionId(long sectionId) {
        prefs().edit().putLong("lastOpenSectionId", sectionId).apply();
    }

    public static int getAppStartCount() {
        return prefs().getInt("appStartCount", 0);
    }

    public static void setAppStartCount(int count) {
        prefs().edit().putInt("appStartCount", count).apply();
    }

    public static long getDaysTimeStamp() {
        return prefs().getLong("daysTimeStamp", 0);
    }

    public static void setDaysTimeStamp(long timeStamp) {
        prefs().edit().putLong("daysTimeStamp", timeStamp).apply();
    }

    public static int getSetupPagePosition() {
        // SetupActivity stores 3 when the setup is done; this returns 0 when nothing was stored.
        return prefs().getInt("setupPagePosition", 0);
    }

    public static void setSetupPagePosition(int position) {
        prefs().edit().putInt("setupPagePosition", position).apply();
    }

    // --- account (written by the sign-in) ---

    public static boolean isLoggedIn() {
        return prefs().getBoolean("loggedIn", false);
    }

    public static boolean getAuthorisation() {
        return prefs().getBoolean("authorisation", false);
    }

    public static boolean isAuth0LoggedIn() {
        return prefs().getBoolean("auth0LoggedIn", false);
    }

    /** The signed-in user's email. */
    public static String getUser() {
        return prefs().getString("user", null);
    }

    public static String getUserID() {
        return prefs().getString("userId", null);
    }

    public static void setPushToken(String token) {
        prefs().edit().putString("pushToken", token).apply();
    }

    public static int getWhizPushEnabled() {
        // The default is the same resource integer that PushMessageHandler.isPushEnabled compares
        // against, so with nothing stored, pushes count as enabled.
        return prefs().getInt("whizPushEnabled", MFApp.getContext().getResources().getInteger(R.integer.pushEnabled));
    }

    public static void setWhizPushEnabled(int value) {
        prefs().edit().putInt("whizPushEnabled", value).apply();
    }

    // --- publication ---

    /** -1 when no publication has been chosen. */
    public static int getCurrentPubId() {
        return prefs().getInt("currentPubId", -1);
    }

    public static void setCurrentPubId(int pubId) {
        prefs().edit().putInt("currentPubId", pubId).apply();
    }

    public static String getSelectedPapername() {
        return prefs().getString("selectedPaperName", null);
    }

    public static void setSelectedPapername(String name) {
        prefs().edit().putString("selectedPaperName", name).apply();
    }

    /** The stored paper id for a paper name, null when that paper was never chosen. */
    public static String getPaperID(String paperName) {
        // Each paper gets its own key: the name "Daily" is stored under "paperId_Daily". A null
        // name returns null without reading the file.
        return paperName == null ? null : prefs().getString("paperId_" + paperName, null);
    }

    public static void setPaperID(String paperName, String paperId) {
        prefs().edit().putString("paperId_" + paperName, paperId).apply();
    }

    public static boolean isCacheAvilable() {
        return prefs().getBoolean("cacheAvailable", false);
    }

    public static void setCacheAvilable(boolean available) {
        prefs().edit().putBoolean("cacheAvailable", available).apply();
    }

    public static long getConfigLastUpdated() {
        return prefs().getLong("configLastUpdated", 0);
    }

    public static void setConfigLastUpdated(long time) {
        prefs().edit().putLong("configLastUpdated", time).apply();
    }

    public static int getLastModifiedVersion() {
        return prefs().getInt("lastModifiedVersion", 0);
    }

    public static void setLastModifiedVersion(int version) {
        prefs().edit().putInt("lastModifiedVersion", version).apply();
    }

    public static long getLastModified() {
        return prefs().getLong("lastModified", 0);
    }

    public static void setLastModified(long lastModified) {
        prefs().edit().putLong("lastModified", lastModified).apply();
    }

    public static String getDefaultWeatherLocation() {
        return prefs().getString("defaultWeatherLocation", null);
    }

    // --- CCPA ---

    public static boolean isCCPAAccpeted() {
        // The default, false, counts as opted out of sale in CCPAHelper.
        return prefs().getBoolean("ccpaAccepted", false);
    }

    public static boolean isCCPADeviceInCA() {
        // CCPAHelper reads this together with the paper's ccpaEnabled flag, and sends CCPA signals
        // only when both are true.
        return prefs().getBoolean("ccpaDeviceInCA", false);
    }

    public static void setIsCCPADeviceInCA(boolean inCA) {
        prefs().edit().putBoolean("ccpaDeviceInCA", inCA).apply();
    }

    // --- ads ---

    public static int getStoryViewCount() {
        return prefs().getInt("storyViewCount", 0);
    }

    public static void setStoryViewCount(int count) {
        prefs().edit().putInt("storyViewCount", count).apply();
    }

    // --- alarm ---

    /** View.VISIBLE when an alarm is set; View.GONE otherwise. */
    public static int getAlarmSet() {
        // The value is a View visibility constant; GONE when no alarm was ever set or after
        // clearAlarmSharedPreferences.
        return alarmPrefs().getInt("alarmSet", View.GONE);
    }

    public static void setAlarmSet(int visibility) {
        alarmPrefs().edit().putInt("alarmSet", visibility).apply();
    }

    public static String getSelectedDays() {
        // "Never" when no days were chosen or the alarm prefs were cleared.
        return alarmPrefs().getString("selectedDays", "Never");
    }

    public static void setSelectedDays(String days) {
        alarmPrefs().edit().putString("selectedDays", days).apply();
    }

    public static boolean getSnoozeToggle() {
        // Off by default; AlarmReceiver offers a snooze action on the alarm notification only
        // while this is true.
        return alarmPrefs().getBoolean("snoozeToggle", false);
    }

    public static void setSnoozeToggle(boolean on) {
        alarmPrefs().edit().putBoolean("snoozeToggle", on).apply();
    }

    public static String getAlarmTime() {
        // AlarmReceiver parses this with the English pattern "h:mm a", as in "7:30 AM". With the
        // empty default the parse fails, and no next occurrence of a repeating alarm is scheduled.
        return alarmPrefs().getString("alarmTime", "");
    }

    public static void setAlarmTime(String time) {
        alarmPrefs().edit().putString("alarmTime", time).apply();
    }

    public static String getAlarmLabel() {
        return alarmPrefs().getString("alarmLabel", "");
    }

    public static void setAlarmLabel(String label) {
        alarmPrefs().edit().putString("alarmLabel", label).apply();
    }

    public static String getSnoozeTime() {
        // AlarmReceiver takes the number before the first space as minutes: "5 mins" gives 5 and
        // "10 mins" gives 10.
        return alarmPrefs().getString("snoozeTime", "5 mins");
    }

    public static void setSnoozeTime(String snoozeTime) {
        alarmPrefs().edit().putString("snoozeTime", snoozeTime).apply();
    }

    public static String getAlarmLabelForShowOnLabel() {
        // The text AlarmReceiver shows as the content of the alarm notification; empty by default.
        return alarmPrefs().getString("alarmLabelForShowOnLabel", "");
    }

    public static void setAlarmLabelForShowOnLabel(String label) {
        alarmPrefs().edit().putString("alarmLabelForShowOnLabel", label).apply();
    }

    /** "1" one-time, "7" every day, "2" chosen days. */
    public static void setAlarmValue(String value) {
        alarmPrefs().edit().putString("alarmValue", value).apply();
    }

    public static void setAlarmID(String id) {
        alarmPrefs().edit().putString("alarmId", id).apply();
    }

    public static void clearAlarmSharedPreferences() {
        // Removes every alarm key, so each alarm getter returns its default afterwards: GONE,
        // "Never", snooze off, "5 mins" and empty strings.
        alarmPrefs().edit().clear().apply();
    }
}
