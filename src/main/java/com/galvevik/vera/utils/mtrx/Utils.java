/*
 * Turns epoch timestamps into short labels for message lists and checks which day one falls on.
 * Each method compares the event's calendar year and day of year with the current ones, in the
 * default time zone. A day counts as yesterday, or as within the last week, only when both dates
 * are in the same calendar year. Every method needs App.getAppContext() and returns an empty
 * string or false when it is null.
 */
package com.galvevik.vera.utils.mtrx;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils
{
    /**
     * Returns the localized "today" or "yesterday" string, or a full date such as a weekday,
     * month, day and year. The value is read as milliseconds since the epoch.
     */
    public static String formatEventDate(long ts) {
        if (ts < 0) {
            // Negative input is clamped to the epoch rather than rejected.
            ts = 0;
        }
        // The skeleton is reordered and punctuated for the default locale, so field order depends
        // on the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE MMM dd yyyy"), Locale.getDefault());


        Calendar eventDate = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        eventDate.setTimeInMillis(ts);

        Context appContext = App.getAppContext();
        if (appContext == null) {
            Logger.w("App context is null. This should never happen");
            return "";
        }
        Resources resources = appContext.getResources();

        if (today.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == eventDate.get(Calendar.DAY_OF_YEAR)) {
            return resources.getString(R.string.mtrx_room_messages_header_today);
        }

        // Example: today is day 45 and the event is day 44, a difference of 1, so the event is
        // yesterday. On 1 January an event on 31 December fails the same-year test and is printed
        // as a date.
        if (today.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) - eventDate.get(Calendar.DAY_OF_YEAR) == 1) {

            return resources.getString(R.string.mtrx_room_messages_header_yesterday);
        }

        return dateFormat.format(new Date(ts));
    }

    /**
     * Formats hours and minutes on a 24-hour clock, for example 14:05, clamping negative input to
     * the epoch.
     */
    public static String formatTimeEvent(long ts)
    {
        if (ts < 0) {
            ts = 0;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return dateFormat.format(new Date(ts));
    }

    /**
     * Picks the shortest useful label: the time today, "yesterday", the weekday name within the
     * same week, otherwise a short locale date.
     */
    public static String formatDateTimeEvent(long timestampSecs)
    {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        // Unlike the other formatters, a negative value yields an empty string instead of being
        // clamped.
        if (timestampSecs < 0) {
            return "";
        }
        Context appContext = App.getAppContext();
        if (appContext == null) {
            Logger.w("App context is null. This should never happen");
            return "";
        }
        Resources resources = appContext.getResources();
        Calendar eventDate = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        eventDate.setTimeInMillis(timestampSecs);

        if (today.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == eventDate.get(Calendar.DAY_OF_YEAR)) {
            return timeFormat.format(new Date(timestampSecs));
        }

        // This check must come before the week check, because a difference of 1 also satisfies the
        // "< 7" test and would otherwise print a weekday name.
        if (today.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) - eventDate.get(Calendar.DAY_OF_YEAR) == 1) {

            return resources.getString(R.string.mtrx_room_messages_header_yesterday);
        }

        // Example: today is day 100 and the event is day 96, a difference of 4, so the full
        // weekday name is returned.
        if (today.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) - eventDate.get(Calendar.DAY_OF_YEAR) < 7)
        {
            // Display the day name
            return dayFormat.format(new Date(timestampSecs));
        }

        return dateFormat.format(new Date(timestampSecs));
    }

    /**
     * Same-day test used by formatEventDate and formatDateTimeEvent. Negative input or a missing
     * app context returns false.
     */
    public static boolean isToday(long timestampSecs) {
        if (timestampSecs < 0) {
            return false;
        }
        Calendar eventDate = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        eventDate.setTimeInMillis(timestampSecs);

        Context appContext = App.getAppContext();
        if (appContext == null) {
            Logger.w("App context is null. This should never happen");
            return false;
        }

        return (today.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == eventDate.get(Calendar.DAY_OF_YEAR)) ;
    }

    /**
     * True only when the day-of-year difference is exactly 1 within the same year.
     */
    public static boolean isYesterday(long timestampSecs) {
        if (timestampSecs < 0) {
            return false;
        }
        Calendar eventDate = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        eventDate.setTimeInMillis(timestampSecs);

        Context appContext = App.getAppContext();
        if (appContext == null) {
            Logger.w("App context is null. This should never happen");
            return false;
        }

        return (today.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) - eventDate.get(Calendar.DAY_OF_YEAR) == 1);
    }

    /**
     * True when both dates are in the same year and the day-of-year difference is below 7, which
     * includes today and yesterday.
     */
    public static boolean isLastWeek(long timestampSecs) {
        if (timestampSecs < 0) {
            return false;
        }
        Calendar eventDate = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        eventDate.setTimeInMillis(timestampSecs);

        Context appContext = App.getAppContext();
        if (appContext == null) {
            Logger.w("App context is null. This should never happen");
            return false;
        }

        return (today.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) - eventDate.get(Calendar.DAY_OF_YEAR) < 7);
    }

}
