/*
 * Looks up a phone number in the device contacts through the PhoneLookup provider. getContactName
 * returns just the display name, with no permission check or caching. getAsContact checks contacts
 * permission, then a static cache keyed by the exact number string, and otherwise queries and
 * builds a Contact from the first match.
 */
package com.galvevik.vera.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.Contact;

import java.util.HashMap;

public class SearchLocalContact {
    /**
     * Maps a number to its Contact, or to null when the query returned no cursor; lookups that
     * return zero rows are not stored, so they query again next time.
     */
    private static HashMap<String,Contact> results = new HashMap<String,Contact>();

    public static String getContactName(final Context context, final String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }

        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null);
        if (cursor == null) {
            return null;
        }

        String contactName = null;
        String photoUri = null;
        // Only the first matching row is read; the photo URI is only logged.
        if(cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
        }
        Logger.d("Find from local contact "+contactName+ " uri picture "+photoUri);
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return contactName;
    }

    public static Contact getAsContact(final Context context, final String phoneNumber) {
        Contact contact = null;

        if (TextUtils.isEmpty(phoneNumber) ) {
            Logger.i("Search local contact discarded. phone number empty or null");
            return contact;
        }

        // Checked before the cache, so nothing, not even a cached result, is returned without
        // permission.
        if (!checkForPermission()) {
            Logger.w("Search local contact - no permission. discard.");
            return contact;
        }

        // containsKey rather than get, so a cached null is returned without a new query. Keys are
        // raw strings, so two formats of one number are cached and queried separately.
        if (results.containsKey(phoneNumber)) {
            Logger.d("Get it from cache!");
            return results.get(phoneNumber);
        }

        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI},
                null, null, null);
        if (cursor == null) {
            Logger.i("Find Zero local concat  matching"+ phoneNumber );
            results.put(phoneNumber,null);
            return contact;
        }

        if(cursor.moveToFirst()) {
            // Builds a Contact with the fixed alias, the thumbnail URI as photo, and the searched
            // number as both its only mobile number and its default.
            contact = new Contact();
            contact.alias = "LocalContact";
            contact.displayName= cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            contact.isSoftphoneSecureAllowed = false;
            contact.publicInfo = new Contact.PublicInfo();
            contact.publicInfo.urlPhoto = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
            contact.initPrivateInfo();
            contact.privateInfo.mobileNumbers= new String[] {phoneNumber};
            contact.privateInfo.defaultNumber = phoneNumber;
            Logger.d("Find local concat matching "+ phoneNumber);
            results.put(phoneNumber,contact);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }
        return contact;
    }


    private static boolean checkForPermission() {
        return Permission.checkContactsPermission(App.getAppContext());
    }
}
