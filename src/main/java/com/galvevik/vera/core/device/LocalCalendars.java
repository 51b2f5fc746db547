/*
 * Reads the device's calendars and their events through the Android calendar content provider and
 * returns them as plain objects holding strings. getPrimariesCalendarEvents is the entry point: it
 * lists all calendars, keeps those flagged primary, and for each one collects single events in a
 * time window plus occurrences generated from recurrence rules. rruleParser expands recurring
 * events locally by walking forward from the first start in steps of the rule's frequency and
 * interval. convertDurationToMilliseconds turns each event's duration text into a length. All
 * times are milliseconds since the epoch, as the provider stores them.
 */
package com.galvevik.vera.core.device;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.galvevik.vera.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocalCalendars {

    /**
     * One calendar row. Every value is the provider column read as a string, so isPrimary is
     * compared against the text "1".
     */
    public static class LocalCalendar {
        public String
                id = null,
                accountName = null,
                calendarDisplayName = null,
                ownerAccount = null,
                isPrimary = null,
                syncEvents = null;
        /**
         * Starts empty and is replaced by getPrimariesCalendarEvents only for primary calendars.
         */
        public List<LocalEvent> events = new ArrayList<>(0);

        public LocalCalendar() {
        }

        @Override
        public String toString() {
            return "\n[id:"+id+
                    ", accountName:"+accountName+
                    ", calendarDisplayName:"+calendarDisplayName+
                    ", ownerAccount:"+ownerAccount+
                    ", isPrimary:"+isPrimary+
                    ", syncEvents:"+syncEvents+"]";
        }
    }

    /**
     * One event or one generated occurrence; dateStart and dateEnd hold epoch milliseconds as
     * decimal text.
     */
    public static class LocalEvent {
        public String
                calendarId = null,
                dateStart = null,
                dateEnd = null,
                title = null,
                _syncId = null,
                allday = null,
                rdate = null,
                rrule = null,
                exdate = null,
                exrule = null,
                duration = null;

        public LocalEvent() {
        }

        @Override
        public String toString() {
            return "\n[calendarId:"+calendarId+
                    ", dateStart:"+dateStart+
                    ", dateEnd:"+dateEnd+
                    ", title:"+title+
                    ", _syncId:"+_syncId+
                    ", allday:"+allday+
                    ", rdate:"+rdate+
                    ", rrule:"+rrule+
                    ", exdate:"+exdate+
                    ", exrule:"+exrule+
                    ", duration:"+duration+"]";
        }
    }

    /**
     * Queries every calendar, sorted by display name; returns an empty list when the provider
     * gives no cursor.
     */
    private static ArrayList<LocalCalendar> getDeviceCalendarsList(Context context){
        ArrayList<LocalCalendar> listCalendar = new ArrayList<>();
        String[] projection = new String[] {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.IS_PRIMARY,
                CalendarContract.Calendars.SYNC_EVENTS };

        Uri uriCurrentCaldroid = CalendarContract.Calendars.CONTENT_URI;

        Cursor cursorCurrentContact = context.getContentResolver().query(uriCurrentCaldroid, projection,
                null, null,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
        );

        if(cursorCurrentContact != null) {
            while(cursorCurrentContact.moveToNext()) {
                LocalCalendar calendar = new LocalCalendar();
                // Column indices follow the projection order above, so reordering the projection
                // means updating these reads.
                calendar.id = cursorCurrentContact.getString(0);
                calendar.accountName = cursorCurrentContact.getString(1);
                calendar.calendarDisplayName = cursorCurrentContact.getString(2);
                calendar.ownerAccount = cursorCurrentContact.getString(3);
                calendar.isPrimary = cursorCurrentContact.getString(4);
                calendar.syncEvents = cursorCurrentContact.getString(5);

                listCalendar.add(calendar);
            }
            cursorCurrentContact.close();
        }

        return listCalendar;
    }

    /**
     * Returns the events of one calendar, leaving out deleted rows and rows with an empty sync id,
     * then appends the expanded recurring occurrences.
     */
    private static ArrayList<LocalEvent> getDeviceCalendarEvents(Context context, String calendarId, long startCalendar, long endCalendar){
        Logger.d("Search calendar event from " + startCalendar + " " + endCalendar);

        ArrayList<LocalEvent> listEvent = new ArrayList<>();
        String[] projection = new String[] {
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.TITLE,
                CalendarContract.Events._SYNC_ID,
                CalendarContract.Events.ALL_DAY };

        Uri uriCurrentCaldroid = CalendarContract.Events.CONTENT_URI;
        String selection;
        String[] selectionArgs;

        // A window is applied only when both bounds are positive. It keeps only events that both
        // start and end inside it, so an event crossing either edge is left out.
        if (startCalendar > 0 && endCalendar > 0) {
            selection = "((" + CalendarContract.Events.CALENDAR_ID + " = ?) AND (" + CalendarContract.Events.DTSTART + " >= ?) AND (" + CalendarContract.Events.DTEND + " <= ?) AND (" + CalendarContract.Events.DELETED + " != 1) AND (" + CalendarContract.Events._SYNC_ID + " != '')" + ")";
            selectionArgs = new String[] {calendarId, Long.toString(startCalendar), Long.toString(endCalendar)};
        } else {
            selection = "((" + CalendarContract.Events.CALENDAR_ID + " = ?) AND (" + CalendarContract.Events.DELETED + " != 1) AND (" + CalendarContract.Events._SYNC_ID + " != '')" + ")";
            selectionArgs = new String[] {calendarId};
        }

        Cursor cursorCurrentContact = context.getContentResolver().query(uriCurrentCaldroid, projection,
                selection,
                selectionArgs,
                CalendarContract.Events.DTSTART
        );

        if(cursorCurrentContact != null) {
            Logger.d("find events cursor != null");

            while(cursorCurrentContact.moveToNext()) {
                Logger.d("find events");
                LocalEvent event = new LocalEvent();
                event.calendarId = cursorCurrentContact.getString(0);
                event.dateStart = cursorCurrentContact.getString(1);
                event.dateEnd = cursorCurrentContact.getString(2);
                event.title = cursorCurrentContact.getString(3);
                event._syncId = cursorCurrentContact.getString(4);
                event.allday = cursorCurrentContact.getString(5);

                Logger.d("add calendar event " + event);

                listEvent.add(event);
            }

            cursorCurrentContact.close();
        }

        // manage rrule
        ArrayList<LocalEvent> l = getDeviceCalendarRulesEvents(context, calendarId, startCalendar, endCalendar);

        // Recurring occurrences go after the rows sorted by DTSTART, so the combined list is not
        // ordered by start. With an end bound of 0 the rule pass yields nothing, because
        // rruleParser drops any series whose first start is later than the end bound.
        if (l.size() > 0) {
            listEvent.addAll(l);
        }

        return listEvent;
    }

    /**
     * Public entry point: keeps only calendars whose IS_PRIMARY value is "1" and attaches their
     * events for the given window. Bounds of 0 or less turn off the window for single events.
     */
    public static ArrayList<LocalCalendar> getPrimariesCalendarEvents(Context context, long startCalendar, long endCalendar)
    {
        ArrayList<LocalCalendar> allCalendars = getDeviceCalendarsList(context);
        ArrayList<LocalCalendar> primaryCalendars = new ArrayList<>(0);

        for(LocalCalendar calendar : allCalendars) {
            if("1".equals(calendar.isPrimary)) {
                calendar.events = getDeviceCalendarEvents(context, calendar.id, startCalendar, endCalendar);
                primaryCalendars.add(calendar);
            }
        }
        return primaryCalendars;
    }

    /**
     * Fetches rows with a non-empty recurrence rule from one calendar and expands each one through
     * rruleParser into occurrences within the window.
     */
    private static ArrayList<LocalEvent> getDeviceCalendarRulesEvents(Context context, String calendarId, long startCalendar, long endCalendar){
        Logger.d("Search calendar occurrence rules event from " + startCalendar + " " + endCalendar);

        ArrayList<LocalEvent> listEvent = new ArrayList<>();
        String[] projection = new String[] {
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.TITLE,
                CalendarContract.Events._SYNC_ID,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.RDATE,
                CalendarContract.Events.RRULE,
                CalendarContract.Events.EXDATE,
                CalendarContract.Events.EXRULE,
                CalendarContract.Events.DURATION

        };

        Uri uriCurrentCaldroid = CalendarContract.Events.CONTENT_URI;
        String selection;
        String[] selectionArgs;


        selection = "((" + CalendarContract.Events.CALENDAR_ID + " = ?) AND (" + CalendarContract.Events.RRULE + " != '') AND (" + CalendarContract.Events.DELETED + " != 1) AND (" + CalendarContract.Events._SYNC_ID + " != '')" + ")";
        selectionArgs = new String[] {calendarId};


        Cursor cursorCurrentContact = context.getContentResolver().query(uriCurrentCaldroid, projection,
                selection,
                selectionArgs,
                CalendarContract.Events.DTSTART
        );

        if(cursorCurrentContact != null) {
            Logger.d("find occurrence rules events cursor != null");


            while(cursorCurrentContact.moveToNext()) {

                // Rows with no RRULE (index 7) or no DURATION (index 10) are skipped, which also
                // keeps convertDurationToMilliseconds from ever getting an empty string.
                if (TextUtils.isEmpty(cursorCurrentContact.getString(7)) || TextUtils.isEmpty(cursorCurrentContact.getString(10))) {
                    continue;
                }

                ArrayList<LocalEvent> l = rruleParser(cursorCurrentContact, startCalendar, endCalendar);

                if (l.size() > 0) {
                    listEvent.addAll(l);
                }
            }

            cursorCurrentContact.close();
        }

        return listEvent;
    }

    //
    // WARNING: consider only FREQ, UNTIL, WKST, BYDAY, COUNT, INTERVAL fields for rrule
    //
    private static ArrayList<LocalEvent> rruleParser(Cursor cursorCurrentContact, long startCalendar, long endCalendar) {
        // Expands the rule on the cursor's current row into LocalEvents whose starts fall between
        // startCalendar and endCalendar; each occurrence lasts for the parsed DURATION.
        ArrayList<LocalEvent> ret = new ArrayList<>();

        long dateStartOrigin = Long.parseLong(cursorCurrentContact.getString(1));

        // A series whose first start comes after the window cannot produce any occurrence inside
        // it.
        if (dateStartOrigin > endCalendar) {
            return ret;
        }

        String rrule = cursorCurrentContact.getString(7);
        Logger.d("RRULE: " + rrule);

        long duration = convertDurationToMilliseconds(cursorCurrentContact.getString(10));

        final String sFREQ = "FREQ";
        final String sUNTIL = "UNTIL";
        final String sWKST = "WKST";
        final String sBYDAY = "BYDAY";
        final String sCOUNT = "COUNT";
        final String sINTERVAL = "INTERVAL";

        Map<String, String> dataRRULE = new HashMap<>();
        // Splitting on both = and ; gives keys and values in turn. FREQ=WEEKLY;BYDAY=MO,WE yields
        // FREQ, WEEKLY, BYDAY, MO,WE, and the loop pairs them up, so the rule text must be made of
        // key=value pairs.
        String[] elements = rrule.split("[=;]");
        for (int i = 0; i < elements.length; i += 2) {
            dataRRULE.put(elements[i], elements[i + 1]);
        }

        long until = 0L;
        String byday = "";
        String count = "";
        String interval = "";
        String freq = "";

        for (Map.Entry<String, String> entry : dataRRULE.entrySet()) {
            switch (entry.getKey()) {
                case sFREQ:
                    freq = entry.getValue();
                    break;
                case sUNTIL:
                    if (!TextUtils.isEmpty(entry.getValue())) {
                        try {
                            String date = entry.getValue();
                            // Only a leading yyyyMMdd date is read, in the device time zone; any
                            // time part after it is not used.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

                            until = sdf.parse(date).getTime();

                            until += 86400000;      // consider next day midnight
                        } catch (ParseException e) {
                            Logger.w("Error " + e.getMessage());
                        }
                    }
                    break;
                case sWKST:
                    String wkst = entry.getValue();
                    break;
                case sBYDAY:
                    byday = entry.getValue();
                    break;
                case sCOUNT:
                    count = entry.getValue();
                    break;
                case sINTERVAL:
                    interval = entry.getValue();
                    break;
            }

        }
        // COUNT and INTERVAL default to 1 when absent; countInt is only checked when COUNT was
        // given.
        int countInt = 1;
        int intervalInt = 1;
        // Window length in days, rounded up, e.g. a 7-day window gives 7. An empty window
        // gives 0, which is raised to 1 so the loop runs at least once.
        int rangeIntDays = (int)((endCalendar - startCalendar + 86400000 - 1) / 86400000);

        if (rangeIntDays == 0) {
            rangeIntDays = 1;
        }


        if (!TextUtils.isEmpty(count)) {
            countInt = Integer.parseInt(count);
        }

        if (!TextUtils.isEmpty(interval)) {
            intervalInt = Integer.parseInt(interval);
        }

        Calendar cStart = Calendar.getInstance();

        cStart.setTimeInMillis(dateStartOrigin);

        //
        // move to nearest position
        //
        int iCount = 0;
        // The number of occurrences one period contributes: the count of listed BYDAY days, or 1
        // without BYDAY.
        int occurrencesPerPeriod = TextUtils.isEmpty(byday) ? 1 : byday.split(",").length;
        // Advances one period at a time until the start reaches the window, adding the skipped
        // periods to iCount so COUNT includes occurrences before the window. A DAILY rule with
        // INTERVAL 1 whose first start is exactly three days before the window takes three steps
        // and ends with iCount 3.
        while (cStart.getTime().before(new Date(startCalendar))) {
            cStart.add(getCalendarPattern(freq), intervalInt);
            iCount += occurrencesPerPeriod;
        }

        // With BYDAY, the period holding the window start may still have listed days in the window.
        if (!TextUtils.isEmpty(byday) && iCount > 0 && cStart.getTimeInMillis() > startCalendar) {
            cStart.add(getCalendarPattern(freq), -intervalInt);
            iCount -= occurrencesPerPeriod;
            // Widens the loop bound by one interval to make up for the extra period just stepped
            // back.
            rangeIntDays += intervalInt;
        }

        // i counts days, but each pass advances one FREQ period, so the bound is only an upper
        // limit. For a WEEKLY rule and a 7-day window, at most seven passes run, and the range
        // check normally stops the loop after one or two.
        for (int i = 0 ; i < rangeIntDays ; i += intervalInt) {
            long timeStart = cStart.getTimeInMillis();   // milliseconds
            long timeEnd = timeStart + duration;


            cStart.add(getCalendarPattern(freq), intervalInt);  // next occurrence

            // Without BYDAY and with COUNT=3, three skipped periods give iCount 3, so the first
            // pass stops here and returns nothing. With two skipped periods, one occurrence is
            // added and the next pass stops.
            if (!TextUtils.isEmpty(count) && iCount >= countInt) {
                Logger.d("Discarded count limit! " + cursorCurrentContact.getString(3));
                break;
            }

            // Without BYDAY each period is one occurrence; with BYDAY, iCount grows per matching
            // day in the inner scan instead.
            if (TextUtils.isEmpty(byday)) {
                iCount++;
            }

            // The first occurrence after the window, or before it without BYDAY, ends the whole
            // series. With BYDAY, the period holding the window start is still scanned below.
            if (timeStart > endCalendar || (timeStart < startCalendar && TextUtils.isEmpty(byday))) { // out of search range
                Logger.d("Discarded out of range: " + cursorCurrentContact.getString(3) + ", s:" + timeStart);
                break;
            }

            // UNTIL is checked against the occurrence's end, so an occurrence ending after the
            // following midnight stops the series.
            if (until != 0L && timeEnd > until) {
                Logger.d("Discarded out of until date: " + cursorCurrentContact.getString(3) + " until:" + until);
                break;
            }

            if (TextUtils.isEmpty(byday)) {
                ret.add(getLocalEvent(cursorCurrentContact, timeStart, timeEnd));
            } else {
                //
                // add if match day of week
                //
                String[] days = byday.split(",");
                // English short day names, upper-cased and cut to two letters (MON becomes MO, THU
                // becomes TH), match the RRULE day codes.
                SimpleDateFormat format = new SimpleDateFormat("E", Locale.ENGLISH);
                Calendar cTmp = Calendar.getInstance();

                cTmp.setTimeInMillis(timeStart);     // restart from original day

                // Scans the seven days starting at this period's start, whatever FREQ is, and
                // tests each day against every BYDAY code.
                for (int j = 0 ; j < 7 ; j++) {
                    long ts = cTmp.getTimeInMillis();   // milliseconds
                    long te = ts + duration;

                    cTmp.add(Calendar.DAY_OF_YEAR, 1);  // next day

                    String day = format.format(ts).toUpperCase().substring(0, 2);

                    for (String d : days) {
                        // Matching days before the window still count toward COUNT but are added
                        // only from startCalendar on. A break here leaves only the loop over
                        // codes, and the seven-day scan goes on.
                        if (day.equals(d) && ts < endCalendar) {
                            if (until != 0L && te > until) {
                                break;
                            }

                            if (!TextUtils.isEmpty(count) && iCount >= countInt) {
                                break;
                            }

                            iCount++;

                            if (ts >= startCalendar) {
                                ret.add(getLocalEvent(cursorCurrentContact, ts, te));
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Maps FREQ to the Calendar field to step by; any other value, including YEARLY or an empty
     * string, steps by years.
     */
    private static int getCalendarPattern(String freq) {
        final String sDAILY = "DAILY";
        final String sWEEKLY = "WEEKLY";
        final String sMONTHLY = "MONTHLY";

        int pattern;

        if (sDAILY.equals(freq)) {
            pattern = Calendar.DAY_OF_YEAR;
        } else if (sWEEKLY.equals(freq)) {
            pattern = Calendar.WEEK_OF_YEAR;
        } else if (sMONTHLY.equals(freq)) {
            pattern = Calendar.MONTH;
        } else {
            pattern = Calendar.YEAR;
        }

        return pattern;
    }

    /**
     * Builds an occurrence from the current row, keeping its calendar id, title, sync id and
     * all-day flag, and sets the computed start and end as text.
     */
    private static LocalEvent getLocalEvent(Cursor cursorCurrentContact, long timeStart, long timeEnd) {
        LocalEvent event = new LocalEvent();
        event.calendarId = cursorCurrentContact.getString(0);
        event.dateStart = String.valueOf(timeStart);
        event.dateEnd = String.valueOf(timeEnd);
        event.title = cursorCurrentContact.getString(3);
        event._syncId = cursorCurrentContact.getString(4);
        event.allday = cursorCurrentContact.getString(5);

        return event;
    }

    /**
     *   Parses RFC 5545 durations like PT15M or P1D2H
     *       <dur-value>    = (["+"] / "-") "P" (dur-date / dur-time / dur-week)
     *       <dur-date>     = dur-day [dur-time]
     *       <dur-time>     = "T" (dur-hour / dur-minute / dur-second)
     *       <dur-week>     = 1*DIGIT "W"
     *       <dur-hour>     = 1*DIGIT "H" [dur-minute]
     *       <dur-minute>   = 1*DIGIT "M" [dur-second]
     *       <dur-second>   = 1*DIGIT "S"
     *       <dur-day>      = 1*DIGIT "D"
     */
    private static long convertDurationToMilliseconds(String duration) {
        // Expects a non-empty string, since charAt(0) is read without a check.
        final int len = duration.length();

        char c;
        boolean negative;
        int interval = 0;
        int weeks = 0;
        int days = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        int i = 0;

        // An optional leading sign is consumed here; a minus makes the final result negative.
        c = duration.charAt(0);
        if (c == '-') {
            negative = true;
            i++;
        } else {
            negative = false;
            if (c == '+') {
                i++;
            }
        }

        if (len < i) {
            return 0L;
        }

        c = duration.charAt(i);
        if (c != 'P') {
            Logger.d("Error expected P at index=" + i);
            return 0L;
        }
        i++;

        // A T right after P is skipped here; a later T, as in P1DT2H, is skipped inside the loop.
        c = duration.charAt(i);
        if (c == 'T') {
            i++;
        }

        // Digits build a number in interval, and each unit letter stores it and resets it to 0.
        // P1DT2H gives 1 day and 2 hours, so 86400 + 7200 = 93600 seconds, returned as 93600000. M
        // is always read as minutes, and any other character returns 0.
        for (; i < len; i++) {
            c = duration.charAt(i);
            if (c >= '0' && c <= '9') {
                interval *= 10;
                interval += (c - '0');
                continue;
            } else if (c == 'W') {
                weeks = interval;
            } else if (c == 'H') {
                hours = interval;
            } else if (c == 'M') {
                minutes = interval;
            } else if (c == 'S') {
                seconds = interval;
            } else if (c == 'D') {
                days = interval;
            } else if (c == 'T') {
                // Ignore the 'T'
                continue;
            } else {
                Logger.d("Error unexpected char " + c + " at index: " + i);
                return 0L;
            }
            interval = 0;
        }

        // The sum is taken in int seconds and is widened to long milliseconds only in the return.
        int result = weeks * 7 * 24 * 60 * 60 + days * 24 * 60 * 60 + hours * 60 * 60 + minutes * 60 + seconds;

        return negative ? -1000L * result : 1000L * result;
    }
}
