/*
 * Formats and compares timestamps given as decimal strings of epoch milliseconds, and also formats
 * second-based durations and computes day boundaries. Dates use the device's default time zone and
 * locale. The today and yesterday labels from getDay decide whether the combined formatters show
 * only a time or a full date.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.galvevik.vera.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.danlew.android.joda.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Date {
    // Both values are read in the default time zone and compared by year and day of year.
    // Non-numeric or null input throws NumberFormatException.
    public static boolean isSameDay(String d1, String d2) {

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        Long longDate1 = Long.valueOf(d1);
        java.util.Date date1 = new java.util.Date(longDate1);
        Long longDate2 = Long.valueOf(d2);
        java.util.Date date2 = new java.util.Date(longDate2);


        cal1.setTime(date1);
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(String time) {
        Long longDate1 = Long.valueOf(time);
        DateTime dt = new DateTime(longDate1);

        return DateUtils.isToday(dt);
    }

    // duration is in seconds. Values up to and including 60 use the seconds-only string; 61
    // becomes 1 minute and 1 second.
    public static String getDuration(Context context, int duration) {
        if (duration <= 60) {
            return context.getString(R.string.duration_seconds, duration);
        } else {
            int minutes = duration / 60;
            int seconds = duration % 60;
            return context.getString(R.string.duration_mins_and_seconds, minutes, seconds);
        }
    }

    // Examples: 5 gives "0:05", 60 gives "1:00", 75 gives "1:15". Minutes are never padded.
    public static String getDurationOnlyNumbers(int duration) {
        if (duration < 60) {
            if (duration < 10) {
                return "0:0" + duration;
            }
            return "0:" + duration;
        } else {
            // Hours are not split out: 3725 seconds gives "62:05".
            int minutes = duration / 60;
            int seconds = duration % 60;
            if (seconds < 10) {
                return minutes + ":0" + seconds;
            }
            return minutes + ":" + seconds;
        }
    }

    // Returns the today or yesterday label, otherwise the full weekday name, even for dates weeks
    // away. Null input gives "", but unlike getDate, non-numeric text throws.
    public static String getDay(Context context, String dateString) {

        if (dateString == null) {
            Logger.e("datestring is null");
            return "";
        }

        long value = Long.valueOf(dateString);

        java.util.Date date = new java.util.Date(value);

        DateTime dt = new DateTime(value);
        if (DateUtils.isToday(dt)) {
            return context.getString(R.string.today);
        }

        Calendar cal1 = Calendar.getInstance();
        // Yesterday is found by stepping back one day from now, so January 1 correctly matches
        // December 31 of the previous year.
        cal1.add(Calendar.DAY_OF_YEAR, -1);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (cal1.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
            return context.getString(R.string.yesterday);
        }

        DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE").withLocale(Locale.getDefault());
        return fmt.print(value);
    }

    // Because the match is against the localized today and yesterday labels, those days get the
    // label, a space and a short time. Other days get a full numeric date with weekday and time.
    public static String getDateTimeWithDayShortTime(Context context, String dateString) {
        String day = getDay(context, dateString);

        if (day.equals(context.getString(R.string.today)) || day.equals(context.getString(R.string.yesterday))) {
            return day + " " + getDate(context, dateString, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
        }

        return getDate(context, dateString, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_TIME);
    }

    public static String getDateTimeWithDay(Context context, String dateString) {
        String day = getDay(context, dateString);

        if (day.equals(context.getString(R.string.today)) || day.equals(context.getString(R.string.yesterday))) {
            return day + " " + getDate(context, dateString, DateUtils.FORMAT_SHOW_TIME);
        }

        return getDate(context, dateString, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
    }

    public static String getTimeDefault(Context context, String dateString) {
        return getDate(context, dateString, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
    }

    // Returns "" after logging when the input is null or not a number, so callers never see a
    // parse exception.
    public static String getDate(Context context, String dateString, int flags) {
        if (dateString == null) {
            Logger.e("datestring is null");
            return "";
        }

        long value;
        try {
            value = Long.valueOf(dateString);
        } catch (NumberFormatException e) {
            Logger.d("Couldn't parse date as number" + dateString);
            return "";
        }

        DateTime dt = new DateTime(value);

        return DateUtils.formatDateTime(context, dt, flags);
    }

    // Negative minutes give a time in the past. The output pattern comes from a string resource.
    public static String getDateAfterTime(Context context, int timeMinutesToAdd) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, timeMinutesToAdd);
        long dateInMillis = cal.getTimeInMillis();

        return DateFormat.format(context.getString(R.string.simple_day_time_format), dateInMillis).toString();
    }

    // Hours do not wrap at 24: 3,725,000 ms gives "01:02:05" and 90,000,000 ms gives "25:00:00".
    public static String getCallDuration(long millis) {
        int hours, minutes, seconds;

        seconds = (int) (millis / 1000) % 60;
        minutes = (int) (millis / (1000 * 60) % 60);
        hours = (int) (millis / (1000 * 60 * 60));

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    // Local midnight at the start of the current day.
    public static long getStartOfDayInMillis() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    // Exactly 24 hours after local midnight today.
    public static long getEndOfDayInMillis() {
        return getStartOfDayInMillis() + getADayInMillis();
    }

    public static long getADayInMillis() {
        return TimeUnit.DAYS.toMillis(1);
    }
}
