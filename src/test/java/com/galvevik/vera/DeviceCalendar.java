package com.galvevik.vera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import org.robolectric.Robolectric;

/**
 * The device's calendar provider (CalendarContract), which Robolectric does not have: calendars
 * and events in an SQLite database, queried with the caller's selection as Android's is.
 * Install with {@link #install()}; the user's calendar app adds rows with insert.
 */
public class DeviceCalendar extends ContentProvider {

    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(DeviceCalendar.class, android.provider.CalendarContract.AUTHORITY);
    }

    /** The user's primary calendar "Work", as the calendar app makes it: gives its id. */
    public static long workCalendar() {
        ContentValues work = new ContentValues();
        work.put(Calendars.CALENDAR_DISPLAY_NAME, "Work");
        work.put(Calendars.IS_PRIMARY, 1);
        return Long.parseLong(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Calendars.CONTENT_URI, work).getLastPathSegment());
    }

    /** The calendar app adds an hour's "Customer visit" to that calendar, from start, with a sync id of its own. */
    public static void customerVisit(long calendar, long start) {
        ContentValues meeting = new ContentValues();
        meeting.put(Events.CALENDAR_ID, calendar);
        meeting.put(Events.DTSTART, start);
        meeting.put(Events.DTEND, start + 3_600_000L);
        meeting.put(Events.TITLE, "Customer visit");
        meeting.put(Events._SYNC_ID, "ev-" + start);
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(Events.CONTENT_URI, meeting);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY, " + Calendars.ACCOUNT_NAME + " TEXT, "
                + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.OWNER_ACCOUNT + " TEXT, " + Calendars.IS_PRIMARY
                + " INTEGER DEFAULT 0, " + Calendars.SYNC_EVENTS + " INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY, " + Events.CALENDAR_ID + " INTEGER, "
                + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, " + Events.TITLE + " TEXT, " + Events._SYNC_ID + " TEXT, "
                + Events.ALL_DAY + " INTEGER DEFAULT 0, " + Events.DELETED + " INTEGER DEFAULT 0, " + Events.RDATE + " TEXT, "
                + Events.RRULE + " TEXT, " + Events.EXDATE + " TEXT, " + Events.EXRULE + " TEXT, " + Events.DURATION + " TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return android.content.ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
