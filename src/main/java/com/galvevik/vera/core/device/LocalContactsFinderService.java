/*
 * Reads device contacts through the Android contacts provider and keeps them as a process-wide
 * cached list for name searches. A job enqueued through enqueueWork runs onHandleWork, which
 * checks the READ_CONTACTS permission and walks every contact that has a phone number. It builds a
 * Contact from the name, the deduplicated phone numbers and the valid emails, then swaps the
 * finished list into the static cache in one step. getSearchResult and fetchSearchLocalContacts
 * only read that cache, so they find nothing until a job has completed. Single contacts and photo
 * paths can also be looked up directly by lookup key, without using the cache.
 */
package com.galvevik.vera.core.device;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.app.SafeJobIntentService;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class LocalContactsFinderService extends SafeJobIntentService {

    public static final String INTENT_EXTRA_ACTION_GET_LOCALCONTACTS = "readLocalContact";

    public static class LocalContactsList extends ArrayList<Contact> {

        LocalContactsList(LocalContactsList data) {
            super(data);
        }

        LocalContactsList() {
            super();
        }
    }

    /**
     * Each job publishes a new list rather than mutating this one, and volatile makes the new
     * reference visible to searching threads.
     */
    private static volatile LocalContactsList mContacts = new LocalContactsList();

    /**
     * The order of these columns matters: index 2 must stay _ID, because the phone and email
     * helpers read the contact id with getString(2).
     */
    private static final String[] PROJECTION_SEARCH = new String[]{
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY

    };

    private static final String[] PROJECTION_PHONE_NUMBER = {
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE
    };

    private static final String[] PROJECTION_EMAIL = {
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email.TYPE
    };

    private static final int JOB_ID = 1011;

    public static void enqueueWork(Context context, Intent intent) {
        Logger.in();
        enqueueWork(context, LocalContactsFinderService.class, JOB_ID, intent);
    }

    /**
     * Queries the provider directly and ignores the cache. Returns null if the query throws or
     * finds no row. If the row has no display name, it returns an empty Contact whose privateInfo
     * was never initialised.
     */
    public static Contact getLocalContactByLookUpKey(String lookUpKey) {
        Context context = App.getAppContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookUpKey);
        Cursor query;
        try {
            query = cr.query(uri, PROJECTION_SEARCH, ContactsContract.Contacts.HAS_PHONE_NUMBER, null, ContactsContract.Contacts.DISPLAY_NAME);

        } catch (Exception e) {
            Logger.e("Unexpected error looking for a local contact", e);
            return null;
        }

        Contact contact = null;
        if (query != null) {
            if (query.moveToFirst()) {
                contact = new Contact();
                String displayName = query.getString(query.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if (displayName != null && !displayName.isEmpty()) {
                    // Splits the name at its last space. For example, "Ana Maria Lopez" gives
                    // first name "Ana Maria" and last name "Lopez", while "Ana" keeps last name
                    // "".
                    String[] split = displayName.split(" ");
                    String lastName = "";
                    if (split.length > 1) {
                        lastName = displayName.substring(displayName.lastIndexOf(" ") + 1);
                        displayName = displayName.substring(0, displayName.lastIndexOf(' '));
                    }
                    contact.initPrivateInfo();
                    contact.privateInfo.lastName = lastName;
                    contact.privateInfo.firstName = displayName;
                    List<String> listNumbers = getLocalContactNumbers(cr, query, contact);
                    if (!listNumbers.isEmpty()) {
                        contact.privateInfo.mobileNumbers = listNumbers.toArray(new String[0]);
                    }

                    List<String> listMails = getLocalContactMails(cr, query, contact);
                    if (!listMails.isEmpty()) {
                        contact.privateInfo.emails = listMails.toArray(new String[0]);
                    }
                }
            }
            query.close();
        }
        return contact;
    }

    /**
     * Expects the cursor to be positioned on the contact's row. While reading numbers it also sets
     * contact.privateInfo.defaultNumber, so privateInfo must already be initialised. Returns an
     * empty list if the query fails or returns null.
     */
    private static List<String> getLocalContactNumbers(ContentResolver cr, Cursor query, Contact contact) {
        List<String> listNumber = new ArrayList<>();
        Cursor phones = null;
        try {
            phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PROJECTION_PHONE_NUMBER,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{query.getString(2)},
                    null);
        } catch (RuntimeException e) {
            Logger.w("Error querying the contacts." + e);
        }

        if (phones != null) {
            while (phones.moveToNext()) {
                // A null number becomes this placeholder, which fails the phone pattern, so such
                // rows are skipped.
                String NumberStr = "N/A";
                if (phones.getString(0) != null) {
                    NumberStr = phones.getString(0);
                }
                if (Patterns.PHONE.matcher(NumberStr).matches()) {
                    boolean numberExists = false;
                    // Both numbers are stripped before PhoneNumberUtils.compare, so a number in
                    // another format is seen as a duplicate of one already kept.
                    for (String phoneController : listNumber) {

                        String strippedphoneController = phoneController.replaceAll("[ -+()]", "");
                        String strippedPhoneLocal = NumberStr.replaceAll("[ -+()]", "");
                        if (PhoneNumberUtils.compare(strippedPhoneLocal, strippedphoneController)) {
                            numberExists = true;
                        }
                    }

                    int type = 0;
                    try {
                        String phoneType = phones.getString(1);
                        // A null or non-numeric type throws NumberFormatException and leaves type
                        // at 0. That matches neither branch below, so the number cannot become the
                        // default.
                        type = Integer.valueOf(phoneType);
                    } catch (NumberFormatException e) {
                        Logger.d("Error Phone type is not valid " + e.getMessage());
                    }

                    // A mobile number overwrites the default unconditionally, and a work number
                    // only fills an empty default. So a mobile number wins whatever the row order,
                    // and among several mobiles the last one read is kept. Duplicates still reach
                    // this check.
                    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        contact.privateInfo.defaultNumber = phones.getString(0);
                    }
                    // Fall back to a work number when no mobile number has been set
                    if ((contact.privateInfo.defaultNumber == null || contact.privateInfo.defaultNumber.length() == 0) &&
                            (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK || type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)) {
                        contact.privateInfo.defaultNumber = phones.getString(0);
                    }
                    if (!numberExists) {
                        listNumber.add(NumberStr);
                    }
                }
            }

            phones.close();
        }
        return listNumber;
    }

    /**
     * Works like the phone helper, but emails are not deduplicated. Each work email overwrites
     * defaultEmail, so the last one read is kept. A query exception here is not caught.
     */
    private static List<String> getLocalContactMails(ContentResolver cr, Cursor query, Contact contact) {
        List<String> listMails = new ArrayList<>();
        Cursor mails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                PROJECTION_EMAIL,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{query.getString(2)},
                null);

        if (mails != null) {
            while (mails.moveToNext()) {
                String emailStr = "N/A";
                if (mails.getString(0) != null) {
                    emailStr = mails.getString(0);
                }
                if (Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
                    int type = 0;
                    try {
                        String phoneType = mails.getString(1);
                        type = Integer.valueOf(phoneType);
                    } catch (NumberFormatException e) {
                        Logger.d("Error Email type is not valid " + e.getMessage());
                    }

                    if (type == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
                        contact.privateInfo.defaultEmail = mails.getString(0);
                    }
                    listMails.add(emailStr);
                }
            }
            mails.close();
        }
        return listMails;
    }

    /**
     * Returns null if the query throws, and "" if there is no cursor or no row. Otherwise it
     * returns the thumbnail column as stored, which may itself be null.
     */
    public static String getLocalContactPhotoByLookUpKey(String lookUpKey) {
        Context context = App.getAppContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookUpKey);
        Cursor query;
        try {
            query = cr.query(uri, new String[]{ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null);

        } catch (Exception e) {
            Logger.e("Unexpected error looking for a local contact", e);
            return null;
        }

        String imgPath = "";
        if (query != null) {
            if (query.moveToFirst()) {
                imgPath = query.getString(query.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
            }
            query.close();
        }
        return imgPath;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Logger.in();

        // Any intent with extras starts a full reload; the action extra is not checked.
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(App.getAppContext(), android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.in("No Permission to read local contacts");
            return;
        }

        LocalContactsList localContactsList = new LocalContactsList();
        ContentResolver contentResolver = App.getAppContext().getContentResolver();

        // Filter by phones number and sort by name
        Cursor query = contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                PROJECTION_SEARCH,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                null,
                ContactsContract.Contacts.DISPLAY_NAME);

        if (query != null) {
            boolean next = query.moveToFirst();
            while (next) {

                Contact contact = new Contact();
                contact.alias = "LocalContact";
                String displayName = query.getString(query.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String imgPath = query.getString(query.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                String externalID = query.getString(query.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                // Contacts without a display name are left out. So every cached contact has a
                // non-null displayName and an initialised privateInfo with a non-null lastName,
                // which the search loops rely on.
                if (displayName != null && !displayName.isEmpty()) {
                    String[] split = displayName.split(" ");
                    String lastName = "";
                    String firstName = displayName;
                    if (split.length > 1) {
                        lastName = displayName.substring(displayName.lastIndexOf(" ") + 1);
                        firstName = displayName.substring(0, displayName.lastIndexOf(' '));
                    }
                    contact.initPrivateInfo();
                    // An empty lookup key is stored as null instead of "".
                    contact.privateInfo.externalID = TextUtils.isEmpty(externalID) ? null : externalID;
                    contact.privateInfo.lastName = lastName;
                    contact.privateInfo.firstName = firstName;
                    contact.displayName = displayName;
                    contact.publicInfo = new Contact.PublicInfo();
                    contact.publicInfo.urlPhoto = imgPath;
                    contact.initMatchings();
                    contact.matchings.firstName = displayName;
                    List<String> listNumbers = getLocalContactNumbers(contentResolver, query, contact);
                    if (!listNumbers.isEmpty()) {
                        contact.privateInfo.mobileNumbers = listNumbers.toArray(new String[0]);
                    }
                    List<String> listMails = getLocalContactMails(contentResolver, query, contact);
                    if (!listMails.isEmpty()) {
                        contact.privateInfo.emails = listMails.toArray(new String[0]);
                    }

                    // The provider's _ID plus a "_Local" suffix, for example "42_Local".
                    contact.contactId = query.getString(2) + "_Local";
                    localContactsList.add(contact);
                }
                next = query.moveToNext();
            }
            query.close();
            // The cache is replaced only after the whole cursor has been read. If the query
            // returns null, the previous cache stays as it was.
            copyContact(localContactsList);
            Logger.out("Done!");
        }
    }

    /**
     * Copies the list into a new instance before publishing, so the cache never shares an object
     * with the list built in onHandleWork.
     */
    private synchronized void copyContact(LocalContactsList contacts) {
        mContacts = new LocalContactsList(contacts);
    }

    /**
     * Returns the cached local contacts whose display name or last name starts with the search text
     */
    public synchronized LocalContactsList getSearchResult(String search) {
        Logger.in();

        // An empty cache, whether no job has run yet or no contacts were found, gives a fresh
        // empty list rather than the cache itself.
        if (mContacts.size() == 0) {
            return new LocalContactsList();
        }

        String searchLowerCase = search.toLowerCase(Locale.getDefault());
        LocalContactsList searchResult = new LocalContactsList();
        for (Contact contact : mContacts) {
            // The match is a case-insensitive prefix on the full display name or the last name.
            // For example, "lo" matches "Ana Maria Lopez" through its last name, and "ana" matches
            // through its display name.
            if (contact.displayName.toLowerCase(Locale.getDefault()).startsWith(searchLowerCase) || contact.privateInfo.lastName.toLowerCase(Locale.getDefault()).startsWith(searchLowerCase)) {
                searchResult.add(contact);
            }
        }
        return searchResult;
    }

    /**
     * Does the same prefix search as getSearchResult, but delivers the result as an EventBus event
     * instead of returning it.
     */
    public synchronized void fetchSearchLocalContacts(String search) {
        Logger.in("Search " + search);

        // Sometimes we call fetch Local Contact too early since the cache contacts look up is not available

        if (mContacts.size() == 0) {
            Logger.i("Call fetch local contact. not ready or empty.");
            return;
        }
        String searchLowerCase = search.toLowerCase(Locale.getDefault());
        LocalContactsList searchResult = new LocalContactsList();
        for (Contact contact : mContacts) {
            if (contact.displayName.toLowerCase(Locale.getDefault()).startsWith(searchLowerCase) || contact.privateInfo.lastName.toLowerCase(Locale.getDefault()).startsWith(searchLowerCase)) {
                searchResult.add(contact);
            }
        }

        // Subscribers receive a LocalContactsList, which may be empty when nothing matched.
        // Nothing is posted when the cache is empty.
        EventBus.getDefault().post(searchResult);
    }
}
