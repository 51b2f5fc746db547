/*
 * Holds string constants and formatting helpers for presence states, presence schedule times,
 * missed calls, message lengths and password-update errors. Presence UUIDs are dollar-separated
 * paths: getPresenceState classifies them by substring, while the label helpers match them exactly
 * and turn epoch-millisecond times into localized sentences from app resources.
 * getNextPresenceStateTimeString builds on getNextPresenceStateLabel, which falls back to
 * getPresenceStateLabel. The remaining methods are independent helpers.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.galvevik.vera.R;

import java.io.BufferedReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Strings {
    /**
     * Each constant is matched exactly by getPresenceStateLabel; getPresenceState only looks for
     * the "$notAtDesk", "$working" and "$available" segments.
     */
    public static final String PRESENCE_AVAILABLE = "$professionalActivity$atDesk$available";
    public static final String PRESENCE_WORKING = "$professionalActivity$atDesk$working";
    public static final String PRESENCE_LUNCH = "$professionalActivity$notAtDesk$lunch";
    public static final String PRESENCE_CUSTOMER_MEETING = "$professionalActivity$notAtDesk$meeting$customerMeeting";
    public static final String PRESENCE_COURSE_TRAINING = "$professionalActivity$notAtDesk$meeting$courseTraining";
    public static final String PRESENCE_TRAVELLING = "$professionalActivity$notAtDesk$travelling";
    public static final String PRESENCE_SICK = "$personalActivity$sick";
    public static final String PRESENCE_HOLIDAYS = "$personalActivity$holidays";
    public static final String PRESENCE_AWAY = "$personalActivity$away";

    public static final String CUSTOMCALLERID_CHOICE_MANUAL = "ManualSetting";
    public static final String CUSTOMCALLERID_CHOICE_ONPRESENCE = "FromPresenceState";

    public static final String ACD_AGENT_LOGGED = "IDLE";
    public static final String ACD_AGENT_LOGOUT = "LOGOUT";
    public static final String ACD_AGENT_PAUSED = "PAUSE";
    public static final String ACD_AGENT_UNREACHABLE = "UNREACHABLE";

    /**
     * Server result codes mapped to error strings by getResourcesOnUpdatePasswordError.
     */
    private static final String INVALID_MINLENGTH = "LAL_130_131_IUser_password";
    private static final String INVALID_LEASTDIGIT = "LAL_130_132_IUser_password";
    private static final String INVALID_LEASTUPPER = "LAL_130_133_IUser_password";
    private static final String INVALID_LEASTLOWER = "LAL_130_134_IUser_password";
    private static final String INVALID_COMPLEXITY_SEQUENCE_FORBIDDEN = "LAL_130_135_IUser_password";
    private static final String INVALID_LEASTSPECIALCHAR = "LAL_130_136_IUser_password";
    private static final String INVALID_COMPLEXITY_REPETITION_FORBIDDEN = "LAL_130_139_IUser_password";


    public static PresenceState getPresenceState(String uuid) {
        if (uuid == null || uuid.isEmpty()) return PresenceState.UNKNOWN;

        // Order matters: "$notAtDesk" and "$working" are tested first, so PRESENCE_WORKING, though
        // at desk, gives AWAY. Anything with none of the three segments, such as PRESENCE_SICK or
        // PRESENCE_AWAY, gives BUSY. The input is not trimmed.
        if (uuid.contains("$notAtDesk") || uuid.contains("$working"))
            return PresenceState.AWAY;
        else if (uuid.contains("$available"))
            return PresenceState.AVAILABLE;
        else
            return PresenceState.BUSY;
    }

    public static String getPresenceStateLabel(Context context, String presenceUUID) {
        String shown = context.getResources().getString(R.string.text_presenceState_UNKNOWN);

        if (presenceUUID == null || presenceUUID.isEmpty()) {
            return shown;
        }

        // Matches the trimmed UUID exactly; an unlisted value keeps the UNKNOWN label.
        switch (presenceUUID.trim()) {
            case PRESENCE_AVAILABLE:
                shown = context.getResources().getString(R.string.text_presenceState_AVAILABLE);
                break;
            case PRESENCE_WORKING:
                shown = context.getResources().getString(R.string.text_presenceState_WORKING);
                break;
            case PRESENCE_LUNCH:
                shown = context.getResources().getString(R.string.text_presenceState_LUNCH);
                break;
            case PRESENCE_CUSTOMER_MEETING:
                shown = context.getResources().getString(R.string.text_presenceState_CUSTOMER_MEETING);
                break;
            case PRESENCE_COURSE_TRAINING:
                shown = context.getResources().getString(R.string.text_presenceState_COURSE_TRAINING);
                break;
            case PRESENCE_TRAVELLING:
                shown = context.getResources().getString(R.string.text_presenceState_TRAVELLING);
                break;
            case PRESENCE_SICK:
                shown = context.getResources().getString(R.string.text_presenceState_SICK);
                break;
            case PRESENCE_HOLIDAYS:
                shown = context.getResources().getString(R.string.text_presenceState_HOLIDAYS);
                break;
            case PRESENCE_AWAY:
                shown = context.getResources().getString(R.string.text_presenceState_AWAY);
                break;
        }

        return shown;
    }

    public static String getNextPresenceStateTimeString(Context context, String uuid, String time) {
        // Computed first so it doubles as the result when no time can be formatted.
        String sentence = getNextPresenceStateLabel(context,uuid,time);

        if (uuid == null || TextUtils.isEmpty(time)) {
            return sentence;
        }

        // time must be decimal epoch milliseconds; Long.valueOf throws NumberFormatException
        // otherwise, and it is not caught here.
        long timestamp = Long.valueOf(time);
        Date date = new Date(timestamp);

        long now = System.currentTimeMillis();
        long isMoreThanOneYear = now + 364 * DateUtils.DAY_IN_MILLIS;
        long isMoreThanOneWeek = now + DateUtils.WEEK_IN_MILLIS;
        Locale locale = Locale.getDefault();
        // Picks a skeleton by distance ahead: beyond 364 days, year/month/day; beyond a week,
        // weekday with month and day; otherwise weekday only. E.g. three days ahead gives just the
        // weekday, and any past time also falls to that case. getBestDateTimePattern then adapts
        // it to the locale.
        String dateFormat = DateFormat.getBestDateTimePattern(locale, isMoreThanOneYear < timestamp ? "yyyy/MM/dd" : isMoreThanOneWeek < timestamp ? "EEE MMM dd" : "EEE");


        String day = new SimpleDateFormat(dateFormat, Locale.getDefault()).format(date);
        String tooLongFormatDate = DateFormat.format(context.getString(R.string.simple_time_format), date).toString();

        // Beyond a year only the date is passed, and the time slot is blank.
        String dated = context.getString(R.string.text_nextPresenceState, day, isMoreThanOneYear < timestamp ? "" : tooLongFormatDate, sentence);
        // Reached with time "0" and a UUID: the label is the no-events text, so the date built
        // above from epoch 0 is discarded.
        if (!sentence.equals(context.getString(R.string.text_nextPresenceState_NO_EVENTS))) {
            sentence = dated; // Don't display a date when there is no event
        }

        return sentence;
    }

    public static String getPresenceStateTimeString(Context context, String mTimestamp, boolean isRunMultipleTime, boolean isDisabledOnceIsDown) {

        // null or "0" means no scheduled time and yields an empty string; other text must parse as
        // epoch milliseconds.
        if (mTimestamp == null || mTimestamp.equals("0")) {
            return "";
        }

        long timestamp = Long.valueOf(mTimestamp);
        Date date = new Date(timestamp);

        long now = System.currentTimeMillis();
        String timeFormat = "H:mm";

        long isMoreThanOneYear = now + 364 * DateUtils.DAY_IN_MILLIS;
        long isMoreThanOneWeek = now + DateUtils.WEEK_IN_MILLIS;
        Locale locale = Locale.getDefault();
        // Same distance rule as getNextPresenceStateTimeString, but with full weekday names and an
        // H:mm time in every case.
        String dateFormat = DateFormat.getBestDateTimePattern(locale, isMoreThanOneYear < timestamp ? "yyyy/MM/dd " + timeFormat : isMoreThanOneWeek < timestamp ? "EEEE MMM dd " + timeFormat : "EEEE " + timeFormat);



        String day = new SimpleDateFormat(dateFormat, Locale.getDefault()).format(date);
        // Recurrence wins over the bank-holiday flag; the bank-holiday text takes no date.
        if (isRunMultipleTime) {
            return context.getString(R.string.state_string_recurrent, day);
        } else if (isDisabledOnceIsDown) {
            return context.getString(R.string.state_string_bankholiday);
        } else {
            return context.getString(R.string.state_string, day);
        }
    }

    public static String getPresenceStateEndTimeString(Context context, String time) {
        String timeLeftAsString = "";
        if (TextUtils.isEmpty(time) || time.equals("0")) {
            return timeLeftAsString;
        }
        long timestamp = Long.valueOf(time);
        long now = System.currentTimeMillis();
        long timestampEnd = timestamp;
        // Whole seconds until the end time, then days, leftover hours and leftover minutes. E.g. 1
        // day 3 h 20 min ahead: diff 98,400, days 1, hours 27 - 24 = 3, minutes 1,640 - 27 × 60 =
        // 20. Minutes show only when days is 0, so the text holds days and hours. A past time
        // makes every part non-positive and returns an empty string.
        long diff = (timestampEnd - now) / 1000;

        int days = (int) TimeUnit.SECONDS.toDays(diff);
        long hours = TimeUnit.SECONDS.toHours(diff) - (days * 24);

        long minutes = TimeUnit.SECONDS.toMinutes(diff) - (TimeUnit.SECONDS.toHours(diff) * 60);

        // Singular day and hour labels are used only for exactly 1; every part ends with a space
        // from formatWithSpaces, so a non-empty result has a trailing space.
        String day = days > 0 ? String.valueOf(days) + formatWithSpaces(context, days > 1 ? R.string.day_plural : R.string.day) : "";
        timeLeftAsString += day;
        String hour = hours > 0 ? String.valueOf(hours) + formatWithSpaces(context, hours > 1 ? R.string.hour_plural : R.string.hour) : "";
        timeLeftAsString += hour;
        String minute = days == 0 && minutes > 0 ? String.valueOf(minutes) + formatWithSpaces(context, R.string.minutes) : "";
        timeLeftAsString += minute;

        return timeLeftAsString;
    }

    public static String formatWithSpaces(Context context, int resId) {
        return " " + context.getString(resId) + " ";
    }

    public static String getNextPresenceStateLabel(Context context, String uuid, String timestamp) {
        // A null UUID or an empty or "0" timestamp means no upcoming event; otherwise the label of
        // the UUID itself is returned.
        if (uuid == null || TextUtils.isEmpty(timestamp) || timestamp.equals("0")) {
            return context.getString(R.string.text_nextPresenceState_NO_EVENTS);
        }

        return getPresenceStateLabel(context, uuid);
    }

    public static String getMissedCallsLabel(Context context, int missedCalls) {
        String missedCallsLabel;

        // Negative counts share the zero text; counts above 1 fill the template's placeholder.
        if (missedCalls <= 0) {
            missedCallsLabel = context.getResources().getString(R.string.text_missed_calls_zero);
        } else if (missedCalls == 1) {
            missedCallsLabel = context.getResources().getString(R.string.text_missed_calls_one);
        } else {
            missedCallsLabel = String.format(context.getResources().getString(R.string.text_missed_calls_many), missedCalls);
        }

        return missedCallsLabel;
    }

    public static String getCustomMessageCharacterCountLabel(Context context, int length, int maxLength) {
        // The template receives length then maxLength, in that order.
        return String.format(context.getResources().getString(R.string.template_message_characters_left), length, maxLength);
    }

    public static String getStringFromReader(Reader reader) {
        StringBuilder sb = new StringBuilder();
        BufferedReader in = null;
        try {
            in = new BufferedReader(reader);
            String line;
            // readLine strips line endings and none are added back, so "a\nb" comes out as "ab". A
            // read error is logged and the text read so far is returned.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception ex) {
            Logger.w("Unexpected error parsing Response ["+sb.toString()+"] "+ex.getMessage());
        } finally {
            if (in != null) {
                try {
                    // Closing the BufferedReader also closes the reader passed in, so callers must
                    // not reuse it.
                    in.close();
                } catch (Exception e) {
                    Logger.d( "Unexpected error closing reader");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Concatenates two string arrays
     *
     * @param a first array
     * @param b second array
     * @return concatenated array
     */

    public static String[] stringArrayConcat(String[] a, String[] b) {
        int aLen = a.length;
        int bLen = b.length;
        // a's elements fill the start and b's follow at index aLen; e.g. {x} and {y, z} give {x,
        // y, z}. A null array throws NullPointerException on .length.
        String[] end = new String[aLen + bLen];
        System.arraycopy(a, 0, end, 0, aLen);
        System.arraycopy(b, 0, end, aLen, bLen);
        return end;
    }

    public static int getResourcesOnUpdatePasswordError(String result) {
        // null or empty results, like any unlisted code, map to the generic server-error string.
        if (TextUtils.isEmpty(result)) {
            return R.string.error_dialog_500;
        }

        switch (result) {
            case INVALID_MINLENGTH:
                return R.string.settings_account_pwd_error_tooshort;
            case INVALID_LEASTDIGIT:
                return R.string.settings_account_pwd_error_1digit;
            case INVALID_LEASTUPPER:
                return R.string.settings_account_pwd_error_upperCase;
            case INVALID_LEASTLOWER:
                return R.string.settings_account_pwd_error_lowerCase;
            case INVALID_COMPLEXITY_SEQUENCE_FORBIDDEN:
                return R.string.settings_account_pwd_error_toosimple;
            case INVALID_LEASTSPECIALCHAR:
                return R.string.settings_account_pwd_error_1special;
            case INVALID_COMPLEXITY_REPETITION_FORBIDDEN:
                return R.string.settings_account_pwd_error_unicity;

            default:
                return R.string.error_dialog_500;
        }
    }

    /**
     * Coarse categories returned by getPresenceState; UNKNOWN only for a null or empty UUID.
     */
    public enum PresenceState {UNKNOWN, AWAY, BUSY, AVAILABLE}
}
