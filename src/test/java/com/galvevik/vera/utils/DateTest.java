/*
 * Runs Date's formatters under Robolectric against the app's own string resources, so the expected
 * text follows the active locale. Day boundaries are built from the current local time, so the
 * results hold on whichever day the test runs.
 */
package com.galvevik.vera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The time texts of the history, voicemail and call screens (utils/Date). */
@RunWith(RobolectricTestRunner.class)
public class DateTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void durationsReadAsSecondsOrMinutesAndSeconds() {
        // Short durations drop a leading zero on the minutes but pad the seconds to two digits.
        assertEquals("0:05", Date.getDurationOnlyNumbers(5));
        assertEquals("0:59", Date.getDurationOnlyNumbers(59));
        assertEquals("1:00", Date.getDurationOnlyNumbers(60));
        assertEquals("1:15", Date.getDurationOnlyNumbers(75));
        // Exactly 60 seconds still uses the seconds-only string, while getDurationOnlyNumbers
        // already shows 1:00; the minutes form starts at 61.
        assertEquals(context.getString(R.string.duration_seconds, 60), Date.getDuration(context, 60));
        assertEquals(context.getString(R.string.duration_mins_and_seconds, 1, 1), Date.getDuration(context, 61));
        // The argument is milliseconds: 3,723,000 ms is 1 h 2 min 3 s, and every part is
        // zero-padded.
        assertEquals("01:02:03", Date.getCallDuration(3723000));
    }

    @Test
    public void daysAreTodayYesterdayOrADate() {
        Calendar evening = Calendar.getInstance();
        evening.set(Calendar.HOUR_OF_DAY, 23);
        evening.set(Calendar.MINUTE, 50);
        // The clone keeps the same date, so only the time moves, to 00:10 of the same day.
        Calendar morning = (Calendar) evening.clone();
        morning.set(Calendar.HOUR_OF_DAY, 0);
        morning.set(Calendar.MINUTE, 10);
        String lateToday = String.valueOf(evening.getTimeInMillis());
        assertTrue(Date.isSameDay(lateToday, String.valueOf(morning.getTimeInMillis())));
        morning.add(Calendar.MINUTE, -20);                           // 23:50 yesterday
        String lateYesterday = String.valueOf(morning.getTimeInMillis());
        assertFalse(Date.isSameDay(lateToday, lateYesterday));

        assertTrue(Date.getDateTimeWithDayShortTime(context, lateToday).startsWith(context.getString(R.string.today) + " "));
        assertTrue(Date.getDateTimeWithDayShortTime(context, lateYesterday).startsWith(context.getString(R.string.yesterday) + " "));
        // A further seven days back, eight days before today, the text carries the year instead of
        // a day word.
        morning.add(Calendar.DAY_OF_YEAR, -7);
        String weekAgo = Date.getDateTimeWithDayShortTime(context, String.valueOf(morning.getTimeInMillis()));
        assertFalse(weekAgo.startsWith(context.getString(R.string.yesterday)));
        assertTrue(weekAgo, weekAgo.contains(String.valueOf(morning.get(Calendar.YEAR))));
        // A timestamp that does not parse as a number yields an empty string, not an exception.
        assertEquals("", Date.getDate(context, "soon", 0));
    }
}
