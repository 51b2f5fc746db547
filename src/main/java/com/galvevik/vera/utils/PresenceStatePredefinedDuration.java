/*
 * Turns a presence state and one of four preset slots into a time offset, a label and a
 * visibility. Each timed state has a four-entry array. In it, 0 means the slot has no option, a
 * positive value is seconds, and the negative markers mean the next full hour, the hour after
 * that, or the next working day at 8:00. getOffset converts the slot into milliseconds from now,
 * getLabel builds the matching text from string resources, and getVisibility hides slots whose
 * value is 0. Slot numbers index the arrays directly, so tracked states accept only 0 to 3.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;

import com.galvevik.vera.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Class for retrieving preset duration presence states.
 * FullHour - until XX:00
 * Minutes - For XX minutes
 * Hour - For 1 hour
 * Hours - For X hours
 * Next day - ends on the next working day at 8:00
 */

public class PresenceStatePredefinedDuration {

    public static final String BUNDLE_STATE = "state";

    /**
     * Array indexes into the duration tables; any other index throws
     * ArrayIndexOutOfBoundsException for the tracked states.
     */
    public static final int SLOT_1 = 0;
    public static final int SLOT_2 = 1;
    public static final int SLOT_3 = 2;
    public static final int SLOT_4 = 3;

    /**
     * Negative markers cannot collide with real durations in seconds; they are resolved against
     * the clock each time they are read.
     */
    private static final long FULL_HOUR_1 = -1;
    private static final long FULL_HOUR_2 = -2;
    private static final long NEXT_DAY_AT = -3;

    /**
     * Hour of day at which a next-day presence ends.
     */
    private static final int NEXT_DAY_HOUR = 8;

    // in seconds
    private static final long[] DURATION_PRESENCE_WORKING = {1800, 3600, FULL_HOUR_1, FULL_HOUR_2};
    /**
     * The last two slots are markers, so their length depends on the current time.
     */
    private static final long[] DURATION_PRESENCE_CUSTOMER_MEETING = {1800, 3600, FULL_HOUR_1, FULL_HOUR_2};
    private static final long[] DURATION_PRESENCE_LUNCH = {1800, 2700, 3600, 7200};
    /**
     * All zeros, so getVisibility hides every slot and getOffset returns 0.
     */
    private static final long[] DURATION_PRESENCE_TRAVELLING = {0, 0, 0, 0};
    private static final long[] DURATION_PRESENCE_COURSE_TRAINING = {1800, 3600, FULL_HOUR_1, FULL_HOUR_2};
    private static final long[] DURATION_PRESENCE_AWAY = {3600, 7200, 14400, NEXT_DAY_AT};
    /**
     * Only the first slot has an option.
     */
    private static final long[] DURATION_PRESENCE_SICK = {NEXT_DAY_AT, 0, 0, 0};
    private static final long[] DURATION_PRESENCE_HOLIDAYS = {0, 0, 0, 0};

    /**
     * The presence must be non-null, since it is trimmed. For example, lunch slot 1 holds 2700
     * seconds and returns 2,700,000 ms, while working slot 2 resolves its marker against the
     * clock.
     */
    public static long getOffset(String presence, int slotNumber) {
        long duration = 0;

        switch (presence.trim()) {
            // Available has no timed slots, so its offset is 0.
            case "$professionalActivity$atDesk$available":
                duration = 0;
                break;
            case "$professionalActivity$atDesk$working":
                duration = DURATION_PRESENCE_WORKING[slotNumber];
                break;
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                duration = DURATION_PRESENCE_CUSTOMER_MEETING[slotNumber];
                break;
            case "$professionalActivity$notAtDesk$lunch":
                duration = DURATION_PRESENCE_LUNCH[slotNumber];
                break;
            case "$professionalActivity$notAtDesk$travelling":
                duration = DURATION_PRESENCE_TRAVELLING[slotNumber];
                break;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                duration = DURATION_PRESENCE_COURSE_TRAINING[slotNumber];
                break;
            case "$personalActivity$away":
                duration = DURATION_PRESENCE_AWAY[slotNumber];
                break;
            case "$personalActivity$sick":
                duration = DURATION_PRESENCE_SICK[slotNumber];
                break;
            case "$personalActivity$holidays":
                duration = DURATION_PRESENCE_HOLIDAYS[slotNumber];
                break;
            // Unrecognised states also give 0.
            default:
                duration = 0;
                break;
        }

        // Markers become the distance from now to a wall-clock target. At 14:40, FULL_HOUR_1
        // targets 16:00, giving 80 minutes in milliseconds.
        if (duration == FULL_HOUR_1) {
            duration = getHourMillis(getFullHour(FULL_HOUR_1)) - System.currentTimeMillis();
        } else if (duration == FULL_HOUR_2) {
            duration = getHourMillis(getFullHour(FULL_HOUR_2)) - System.currentTimeMillis();
        } else if (duration == NEXT_DAY_AT) {
            duration = getNextDayAt(NEXT_DAY_HOUR) - System.currentTimeMillis();
        } else {
            // Plain table values are seconds.
            duration *= 1000; //seconds to millis
        }

        return duration;
    }

    /**
     * Builds the text for a slot, and gives an empty string for available and unknown states.
     * Lunch slot 0 holds 1800, so the minutes string is filled with 30 and then wrapped in the
     * "for" string.
     */
    public static String getLabel(Context context, String presenceState, int slotNumber) {
        String label = "";

        switch (presenceState.trim()) {
            case "$professionalActivity$atDesk$working":
                label = getPresenceStateText(context, DURATION_PRESENCE_WORKING[slotNumber]);
                if (isPresenceStateFor(DURATION_PRESENCE_WORKING[slotNumber])) {
                    label = getPresenceStateForText(context, label);
                }
                break;
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                label = getPresenceStateText(context, DURATION_PRESENCE_CUSTOMER_MEETING[slotNumber]);
                if (isPresenceStateFor(DURATION_PRESENCE_CUSTOMER_MEETING[slotNumber])) {
                    label = getPresenceStateForText(context, label);
                }
                break;
            case "$professionalActivity$notAtDesk$lunch":
                label = getPresenceStateText(context, DURATION_PRESENCE_LUNCH[slotNumber]);
                if (isPresenceStateFor(DURATION_PRESENCE_LUNCH[slotNumber])) {
                    label = getPresenceStateForText(context, label);
                }
                break;
            case "$professionalActivity$notAtDesk$travelling":
                label = getPresenceStateText(context, DURATION_PRESENCE_TRAVELLING[slotNumber]);
                if (isPresenceStateFor(DURATION_PRESENCE_TRAVELLING[slotNumber])) {
                    label = getPresenceStateForText(context, label);
                }
                break;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                label = getPresenceStateText(context, DURATION_PRESENCE_COURSE_TRAINING[slotNumber]);
                if (isPresenceStateFor(DURATION_PRESENCE_COURSE_TRAINING[slotNumber])) {
                    label = getPresenceStateForText(context, label);
                }
                break;
            case "$personalActivity$away":
                // The next-day marker uses the "ends" text with a weekday and hour instead of a
                // duration.
                if (DURATION_PRESENCE_AWAY[slotNumber] == NEXT_DAY_AT) {
                    label = getPresenceStateNextDayText(context);
                } else {
                    label = getPresenceStateText(context, DURATION_PRESENCE_AWAY[slotNumber]);
                }
                // Markers return false here, so "until" and "ends" texts are not wrapped in the
                // "for" string.
                if (isPresenceStateFor(DURATION_PRESENCE_AWAY[slotNumber])) {
                    label = getPresenceStateForText(context, label);
                }
                break;
            case "$personalActivity$sick":
                if (DURATION_PRESENCE_SICK[slotNumber] == NEXT_DAY_AT) {
                    label = getPresenceStateNextDayText(context);
                } else {
                    label = getPresenceStateText(context, DURATION_PRESENCE_SICK[slotNumber]);
                }
                if (isPresenceStateFor(DURATION_PRESENCE_SICK[slotNumber])) {
                    label = getPresenceStateForText(context, label);
                }
                break;
            case "$personalActivity$holidays":
                label = getPresenceStateText(context, DURATION_PRESENCE_HOLIDAYS[slotNumber]);
                if (isPresenceStateFor(DURATION_PRESENCE_HOLIDAYS[slotNumber])) {
                    label = getPresenceStateForText(context, label);
                }
                break;
            case "$professionalActivity$atDesk$available":
            default:
                label = "";
                break;
        }

        return label;
    }

    /**
     * Returns GONE only when a tracked state's slot value is 0. Available and unknown states show
     * every slot. Sick slot 1 is 0 and hidden, while slot 0 holds the nonzero next-day marker and
     * is shown.
     */
    public static int getVisibility(String presenceState, int slotNumber) {
        int visibility = View.GONE;

        switch (presenceState.trim()) {
            case "$professionalActivity$atDesk$available":
                visibility = View.VISIBLE;
                break;
            case "$professionalActivity$atDesk$working":
                if (DURATION_PRESENCE_WORKING[slotNumber] != 0) {
                    visibility = View.VISIBLE;
                }
                break;
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                if (DURATION_PRESENCE_CUSTOMER_MEETING[slotNumber] != 0) {
                    visibility = View.VISIBLE;
                }
                break;
            case "$professionalActivity$notAtDesk$lunch":
                if (DURATION_PRESENCE_LUNCH[slotNumber] != 0) {
                    visibility = View.VISIBLE;
                }
                break;
            case "$professionalActivity$notAtDesk$travelling":
                if (DURATION_PRESENCE_TRAVELLING[slotNumber] != 0) {
                    visibility = View.VISIBLE;
                }
                break;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                if (DURATION_PRESENCE_COURSE_TRAINING[slotNumber] != 0) {
                    visibility = View.VISIBLE;
                }
                break;
            case "$personalActivity$away":
                if (DURATION_PRESENCE_AWAY[slotNumber] != 0) {
                    visibility = View.VISIBLE;
                }

                break;
            case "$personalActivity$sick":
                if (DURATION_PRESENCE_SICK[slotNumber] != 0) {
                    visibility = View.VISIBLE;
                }
                break;
            case "$personalActivity$holidays":
                if (DURATION_PRESENCE_HOLIDAYS[slotNumber] != 0) {
                    visibility = View.VISIBLE;
                }
                break;
            default:
                visibility = View.VISIBLE;
                break;
        }

        return visibility;
    }

    /**
     * The format string comes from getDurationResources and is filled with the number from
     * getFormattedDuration, so the two must agree on the unit.
     */
    private static String getPresenceStateText(Context context, long value) {
        String text = "";

        text = String.format(
                context.getResources().getString(getDurationResources(value)),
                getFormattedDuration(value)
        );

        return text;
    }

    /**
     * Inserts an already built text into the "for" string.
     */
    private static String getPresenceStateForText(Context context, String value) {
        String text = "";

        text = String.format(
                context.getResources().getString(R.string.text_presenceState_for),
                value
        );

        return text;
    }

    /**
     * Fills the "ends" string with the next working day's weekday name and the hour as "8:00".
     */
    private static String getPresenceStateNextDayText(Context context) {
        String text = "";

        text = String.format(
                context.getResources().getString(R.string.text_presenceState_ends),
                getNextDay(),
                NEXT_DAY_HOUR + ":00"
        );

        return text;
    }

    /**
     * Gives the number to display: the hour of day for markers, and otherwise a count in the unit
     * getDurationResources picks.
     */
    private static long getFormattedDuration(long value) {
        long duration = 0;

        if (value == FULL_HOUR_1) {
            // The hour is wrapped to 0 to 23, so 24 at 23:10 is shown as 0.
            duration = getFullHour(FULL_HOUR_1) % 24;
        } else if (value == FULL_HOUR_2) {
            duration = getFullHour(FULL_HOUR_2) % 24;
        } else {
            // Below an hour, whole minutes are shown, so 2700 gives 45. Exactly 3600 gives 1.
            // Above that, whole hours truncated by integer division, so 7200 gives 2 and 5400
            // gives 1.
            if (value < 3600) {
                duration = value / 60;
            } else if (value == 3600) {
                duration = 1;
            } else {
                duration = value / 3600;
            }
        }

        return duration;
    }

    /**
     * Returns the target hour of day, which can reach 24 to 26 near midnight. Minutes 0 to 30 add
     * one hour for FULL_HOUR_1 and two otherwise, while later minutes add one more. At 9:20 the
     * results are 10 and 11, and at 9:45 they are 11 and 12. The float mode is cast back to long,
     * so -1f matches FULL_HOUR_1.
     */
    private static long getFullHour(float mode) {
        long presetTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(presetTime));

        long fullHour = calendar.get(Calendar.HOUR_OF_DAY);
        long addOn = 0;

        if (calendar.get(Calendar.MINUTE) < 31) {
            if ((long) mode == FULL_HOUR_1) {
                addOn = 1;
            } else {
                addOn = 2;
            }
        } else {
            if ((long) mode == FULL_HOUR_1) {
                addOn = 2;
            } else {
                addOn = 3;
            }
        }

        return fullHour + addOn;
    }

    /**
     * Sets today's date at the given hour with zero minutes and seconds. Calendar is lenient by
     * default, so hour 25 rolls over to 01:00 tomorrow.
     */
    private static long getHourMillis(float value) {
        long presetTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(presetTime));

        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                (int) value,
                0,
                0
        );

        return calendar.getTimeInMillis();
    }

    private static String getNextDay() {
        long offset = getWeekEndOffset();
        long currentTime = System.currentTimeMillis();
        // Adds whole days of 86,400,000 ms, then formats the weekday name with the locale's best
        // pattern for "EEEE".
        long presetTime = currentTime + offset * 86400000;

        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE");
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        String nextDay = sdf.format(presetTime);

        return nextDay;
    }

    private static long getNextDayAt(int value) {
        Calendar calendar = Calendar.getInstance();

        long offset = getWeekEndOffset();
        long currentTime = System.currentTimeMillis();
        // Moves to the next working day and then sets the time to 8:00:00; the millisecond field
        // keeps its current value.
        long presetTime = currentTime + offset * 86400000;

        calendar.setTime(new Date(presetTime));

        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                value,
                0,
                0
        );

        return calendar.getTimeInMillis();
    }

    /**
     * Friday and Saturday skip to Monday with offsets of 3 and 2 days; every other day, Sunday
     * included, moves one day ahead.
     */
    private static int getWeekEndOffset() {
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        switch (dayOfWeek) {
            case Calendar.FRIDAY:
                return 3;
            case Calendar.SATURDAY:
                return 2;
            case Calendar.SUNDAY:
            default:
                return 1;
        }
    }

    /**
     * Picks the format string matching getFormattedDuration: "until" for the hour markers, "ends"
     * for next day, and minutes, hour or hours by the value in seconds.
     */
    private static int getDurationResources(long value) {
        int id = R.string.text_presenceState_hours;

        if (value == FULL_HOUR_1) {
            id = R.string.text_presenceState_until;
        } else if (value == FULL_HOUR_2) {
            id = R.string.text_presenceState_until;
        } else if (value == NEXT_DAY_AT) {
            id = R.string.text_presenceState_ends;
        } else {
            if (value < 3600) {
                id = R.string.text_presenceState_minutes;
            } else if (value == 3600) {
                id = R.string.text_presenceState_hour;
            } else {
                id = R.string.text_presenceState_hours;
            }
        }

        return id;
    }

    /**
     * Only plain durations get the "for" wrapper; all three markers return false.
     */
    private static boolean isPresenceStateFor(long value) {
        boolean presenceFor = true;

        if (value == FULL_HOUR_1) {
            presenceFor = false;
        } else if (value == FULL_HOUR_2) {
            presenceFor = false;
        } else if (value == NEXT_DAY_AT) {
            presenceFor = false;
        }

        return presenceFor;
    }
}
