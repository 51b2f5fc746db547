/*
 * Stores the calendar-sync preferences in one private SharedPreferences file, with one static
 * setter and one getter per key. Nothing is cached: each call opens the preferences through the
 * Context and reads or writes the current value. Setters use apply(), which updates the in-memory
 * copy at once and writes to disk in the background, so a getter called right after a setter
 * already sees the new value. Getters fall back to fixed defaults for keys that were never
 * written.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

public class SettingsCalendar {

    /**
     * All keys below live in this one file, so renaming it makes every getter return its default,
     * because earlier values stay under the old name.
     */
    private static final String SETTINGS_CALENDAR_SHARED_PREFERENCE_FILENAME = "SettingsCalendarSharedPreferences";
    private static final String AUTOMATED_SYNC = "automatedSync";
    private static final String SYNC_PERIOD_IN_DAYS = "syncPeriod";
    /**
     * The key text differs from the names of the setUseNativeEvent and isNativeEvent methods that
     * use it. Stored values are found by this string, not by the method names.
     */
    private static final String EVENT_TITLE_MODE = "eventTitleMode";
    private static final String CUSTOM_EVENT_TITLE = "customEventTitle";
    private static final String PRESENCE_STATE = "presenceState";

    public static void setAutomatedSync(Context context, boolean value) {
        context.getSharedPreferences(SETTINGS_CALENDAR_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit()
                .putBoolean(AUTOMATED_SYNC, value)
                .apply();
    }

    public static boolean isAutomatedSyncEnabled(Context context) {
        return context.getSharedPreferences(SETTINGS_CALENDAR_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getBoolean(AUTOMATED_SYNC, false);
    }

    public static void setSyncPeriodInDays(Context context, int value) {
        context.getSharedPreferences(SETTINGS_CALENDAR_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit()
                .putInt(SYNC_PERIOD_IN_DAYS, value)
                .apply();
    }

    public static int getSyncPeriodInDays(Context context) {
        // Returns a period of 1 when nothing has been stored yet.
        return context.getSharedPreferences(SETTINGS_CALENDAR_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getInt(SYNC_PERIOD_IN_DAYS, 1);
    }

    public static void setUseNativeEvent(Context context, boolean value) {
        context.getSharedPreferences(SETTINGS_CALENDAR_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit()
                .putBoolean(EVENT_TITLE_MODE, value)
                .apply();
    }

    public static boolean isNativeEvent(Context context) {
        // Defaults to true when unset, while the automated-sync flag defaults to false.
        return context.getSharedPreferences(SETTINGS_CALENDAR_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getBoolean(EVENT_TITLE_MODE, true);
    }

    public static void setCustomEventTitle(Context context, String value) {
        context.getSharedPreferences(SETTINGS_CALENDAR_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit()
                .putString(CUSTOM_EVENT_TITLE, value)
                .apply();
    }

    public static String getCustomEventTitle(Context context) {
        return context.getSharedPreferences(SETTINGS_CALENDAR_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getString(CUSTOM_EVENT_TITLE, "");
    }

    public static void setPresenceState(Context context, String value) {
        context.getSharedPreferences(SETTINGS_CALENDAR_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit()
                .putString(PRESENCE_STATE, value)
                .apply();
    }

    public static String getPresenceState(Context context) {
        return context.getSharedPreferences(SETTINGS_CALENDAR_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getString(PRESENCE_STATE, "$professionalActivity$atDesk$working");
    }
}
