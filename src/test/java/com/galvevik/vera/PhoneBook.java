/*
 * Serves a fake address book as the contacts provider for Robolectric. Tests install it, add
 * entries with numbers, an e-mail and optionally a photo, then run the app's contact-caching job,
 * which reads them back through the content resolver. Queries under data return one contact's
 * phones or e-mail, chosen by the first selection argument. Other paths return one row per entry,
 * narrowed by phone_lookup or lookup segments, and writes are refused.
 */
package com.galvevik.vera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.core.device.LocalContactsFinderService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The phone's address book as Android's contacts provider answers the app's queries (contacts,
 * lookup keys, phone numbers, e-mails, phone lookup, thumbnails), installed in Robolectric under
 * its authority, with READ_CONTACTS granted.
 */
public final class PhoneBook extends ContentProvider {

    /** One phone contact: its name, lookup key, numbers (number, type) and e-mail. */
    static final class Entry {
        final String id, name, lookup, email;
        final List<String[]> phones = new ArrayList<>();
        /**
         * Stays null until photo is called, so the thumbnail column is null for contacts without
         * one.
         */
        String photo;

        Entry(String id, String name, String email) {
            this.id = id;
            this.name = name;
            // The lookup key is derived from the id, so a contact added with id 7 has key
            // lookup-7.
            this.lookup = "lookup-" + id;
            this.email = email;
        }

        Entry phone(String number, int type) {
            // Each phone is stored as {number, type}, with the type kept as text as the cursor
            // returns it.
            phones.add(new String[]{number, String.valueOf(type)});
            return this;
        }
    }

    /**
     * Insertion order is kept, so query rows come in the order contacts were added; adding an id
     * again replaces its entry.
     */
    final Map<String, Entry> entries = new LinkedHashMap<>();

    /** Installs an empty address book and grants the app READ_CONTACTS. */
    static PhoneBook install() {
        PhoneBook book = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        return book;
    }

    Entry add(String id, String name, String email) {
        Entry e = new Entry(id, name, email);
        entries.put(id, e);
        return e;
    }

    /** Gives the contact a photo of that colour, readable at its thumbnail URI. */
    void photo(Entry e, int color) {
        e.photo = "content://com.android.contacts/contacts/" + e.id + "/photo";
        // The colour fills an 8x8 bitmap, encoded once as PNG.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Application app = ApplicationProvider.getApplicationContext();
        // The supplier makes a fresh stream on each open, so the thumbnail can be read more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse(e.photo),
                () -> new ByteArrayInputStream(png.toByteArray()));
    }

    /** The app's job that caches the phone's contacts runs, as the system runs it after the app starts. */
    static void runCacheJob() {
        // The anonymous subclass's initializer calls onHandleWork directly, so the job runs on the
        // calling thread before this method returns.
        new LocalContactsFinderService() {
            {
                onHandleWork(new Intent().putExtra(LocalContactsFinderService.INTENT_EXTRA_ACTION_GET_LOCALCONTACTS, true));
            }
        };
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cursor = new MatrixCursor(projection);
        if (path.get(0).equals("data")) {                                     // phones or emails of one contact
            Entry e = entries.get(args[0]);
            // An unknown contact id yields an empty cursor rather than an error.
            if (e == null) return cursor;
            // Each row has exactly two values, number then type or address then type, so the
            // projection must name two columns in that order; MatrixCursor rejects a row of
            // another length.
            if (path.get(1).equals("phones")) for (String[] p : e.phones) cursor.addRow(new Object[]{p[0], p[1]});
            else if (e.email != null) cursor.addRow(new Object[]{e.email, String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_WORK)});
            return cursor;
        }
        for (Entry e : entries.values()) {
            // A phone_lookup query keeps only contacts with a number exactly equal to the path
            // segment, with no formatting applied.
            if (path.get(0).equals("phone_lookup") && e.phones.stream().noneMatch(p -> p[0].equals(path.get(1)))) continue;
            // A lookup path such as contacts/lookup/lookup-7 keeps only the contact whose key is
            // lookup-7.
            if (path.size() > 2 && path.get(1).equals("lookup") && !e.lookup.equals(path.get(2))) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case ContactsContract.Contacts._ID: row[i] = e.id; break;
                    case ContactsContract.Contacts.DISPLAY_NAME: row[i] = e.name; break;
                    case ContactsContract.Contacts.LOOKUP_KEY: row[i] = e.lookup; break;
                    case ContactsContract.Contacts.PHOTO_THUMBNAIL_URI: row[i] = e.photo; break;
                    // Columns not listed here come back null.
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: insert, delete and update all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
