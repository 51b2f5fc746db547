/*
 * Models a directory contact as Gson reads it from the REST server, with nested public, private,
 * relation and external-service records, and works out which phone numbers, default number and
 * default email a contact exposes, based on its alias. Loading is asynchronous: fetch optionally
 * sets up the "ContactL" realtime listener, then getData sends a GET and posts the parsed Contact,
 * or an Error, on the default EventBus. The last fetched URI is kept in one static field shared by
 * every Contact. A static instance, registered at class load, refetches that URI whenever a
 * ContactUpdatedMessage arrives. Substitute edits and local-contact synchronisation send a PUT and
 * then call fetch again.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.utils.AvatarUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.SearchLocalContact;
import com.google.gson.Gson;

import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Contact implements Serializable {

    /**
     * Static initialisers run in textual order, so this instance already exists when the static
     * block registers it with EventBus; it serves only as the subscriber for onMessageEvent.
     */
    private static final Contact instance = new Contact();

    /**
     * Alias given by createFakeExternalContact to a contact built from a bare display name;
     * getPhoneNumbers then returns that display name as the contact's only number.
     */
    public static final String ALIAS_FAKECONTACT_EXTERNAL = "EXTERNAL_CONTACT";
    /**
     * Like "UserContact", this alias lets getPhoneNumbers and getDefaultNumber use the private
     * numbers.
     */
    public static final String ALIAS_FAKECONTACT_LOCAL = "LocalContact";
    /**
     * Matched case-insensitively against privateInfo.externalProvider in isLocalContactImported.
     */
    public static final String EXTERNAL_PROVIDER_VERA = "Android-Vera";

    /**
     * Values for publicInfo.telephonicState, which starts as CONTACT_CALL_STATE_AVAILABLE until
     * the server sends another state.
     */
    public static final String CONTACT_CALL_STATE_AVAILABLE = "available";
    public static final String CONTACT_CALL_STATE_UNAVAILABLE = "unavailable";
    public static final String CONTACT_CALL_STATE_BUSY = "busy";
    public static final String CONTACT_CALL_STATE_RINGING = "ringing";
    public static final String CONTACT_CALL_STATE_DO_NOT_DISTURB = "dnd";
    public static final String CONTACT_CALL_STATE_FORWARDED = "forwarded";

    /**
     * Non-static inner class, so each number keeps a reference to its Contact. Equality includes
     * the hidden flag, so in getPhoneNumbers the same digits can appear once hidden and once
     * visible.
     */
    public class PhoneNumber {

        public String number;
        public boolean isHidden;

        PhoneNumber(String _number) {
            this.number = _number;
            this.isHidden = false;
        }

        PhoneNumber(String _number, boolean _isHidden) {
            this.number = _number;
            this.isHidden = _isHidden;
        }

        @Override
        public boolean equals(Object obj) {

            // Compares exact runtime classes, so only another PhoneNumber can be equal.
            if (obj == null || (getClass() != obj.getClass())) {
                return false;
            }
            PhoneNumber targetNumber = (PhoneNumber) obj;
            // Precondition: number must be non-null, because both equals and hashCode dereference
            // it when the number is added to a hashed set.
            return(this.number.equals(targetNumber.number) && (this.isHidden == targetNumber.isHidden));
        }

        @Override
        public int hashCode() {
            // Adds 1 for hidden numbers, so two objects that are equal always get the same hash.
            // Example: "200" hidden hashes to "200".hashCode() + 1.
            return(this.number.hashCode() + (this.isHidden == true ? 1 : 0));
        }
    }

    /**
     * Static nested so that Gson can create it without an outer Contact, which clonePrivateInfo
     * relies on. The arrays start empty so loops over them need no null check, but a JSON body
     * with an explicit null replaces them with null.
     */
    public static class PrivateInfo implements Serializable {

        public String defaultNumber = null;
        public String defaultEmail = null;
        public String[] websites = {};
        public String[] fax = {};
        public String[] mobileNumbers = {};
        public String[] homeNumbers = {};
        public String[] workNumbers = {};
        public String[] emails = {};

        public String firstName;
        public String lastName;
        public String nickName;

        public String title;

        public boolean applyVipService, starred;
        public String company, address;

        public String externalProvider = null;
        public String externalID = null;
        public String photoURILocalContact = null;
    }

    /**
     * Inner class whose fields share their type names. isMatrixAllowed reads Matrix.userID, and
     * getData reads Coligo.coligoUrl.
     */
    public class ExternalServices implements Serializable {

        public Matrix Matrix = null;
        public Coligo Coligo = null;
    }

    public static class Coligo implements Serializable {

        public String pin = null;
        public String coligoUrl = null;

    }

    public static class Matrix implements Serializable {

        public String userID;
        public String userName;
        public String password;
        public String userType;

        public boolean secureAllowed;
    }

    /**
     * Created empty by initMatchings. Its array fields start at length zero.
     */
    public class Matchings implements Serializable {

        public String label;
        public String title;
        public String firstName;
        public String nickName;
        public String lastName;
        public String ivrName;
        public String company;
        public String department;
        public String location;
        public String[] tagNames = new String[0];
        public String[] duties = new String[0];
        public String addressNumber;
        public String[] pstnNumbers = new String[0];
        public String[] plmnNumbers = new String[0];
        public String emails;
        public String mobileNumbers;
        public String homeNumbers;
        public String workNumbers;
        public String websites;
    }

    /**
     * Nested contacts linked to this one. updateSubstitutes reads substitutes from the current
     * user's own contact, and isMySubstitute reads substituteOf.
     */
    public class Relations implements Serializable {

        public Contact[] substitutes, substituteOf;
        public Contact[] superiors, superiorOf, assistants, assistantOf;
    }

    /**
     * Static nested so that Gson can build it on its own. Every array defaults to empty, and
     * relations defaults to null until the server sends it.
     */
    public static class PublicInfo implements Serializable {

        public String firstName, lastName, nickName;
        public String urlPhoto;
        public String title, department, label;

        public String addressNumber;
        public String[] emails = {};
        public String[] homeNumbers = {};
        public String[] plmnNumbers = {};
        public String[] pstnNumbers = {};
        public String[] mobileNumbers = {};
        public String[] duties = {};

        public String presenceState;
        public String customPresenceState;
        public String[] protectedFields = {};       // List of field protected.
        public String[] secondaryPlmns  = {};       // Protected plmn of numbers
        public boolean isHidden = false;

        /**
         * Holds one of the CONTACT_CALL_STATE_* strings.
         */
        public String telephonicState = Contact.CONTACT_CALL_STATE_AVAILABLE;
        public boolean hasTerminalsConnectedOnDemand = false;

        public String additionalExplanations;

        public Relations relations = null;

        public ProfessionalPostalAddresses[] professionalPostalAddresses = {};
    }

    public class ProfessionalPostalAddresses implements Serializable {

        public String name;
        public String[] postalAddresses = {};
        public String address1;
        public String city;
        public String zip;
        public String country;
        public String district;

        // technical data
        public String alias;
        public String postalAddressID;
        public String type;
        public String restUri;
    }

    /**
     * Posted on EventBus when an asynchronous operation fails. The type code is
     * ERROR_UPPATE_SUBSTITUE for substitute updates, ERROR_SYNCHRONIZE_LOCALCONTACT for the
     * local-contact PUT and ERROR_UNEXPECTED for a failed fetch.
     */
    public static class Error {

        public static final int ERROR_UPPATE_SUBSTITUE = 10;
        public static final int ERROR_UNEXPECTED = 15;
        public static final int ERROR_SYNCHRONIZE_LOCALCONTACT = 16;

        public Error(int _type) {
            this.type = _type;
        }
        public final int type;
    }

    /**
     * Request body for the substitute PUT. Together with WorkingRelations, Gson serialises it as
     * {"relations":{"substitutes":[uri, ...]}}.
     */
    static class WorkingSubstitutes {
        String[] substitutes = {};  // List of restUri

        public WorkingSubstitutes() {
        }
    }

    static class WorkingRelations {
        public WorkingSubstitutes relations = null;
    }

    /**
     * Set only from JSON, or by initPrivateInfo. getPhoneNumbers and getDefaultNumber read it only
     * for the aliases "UserContact" and "LocalContact".
     */
    public PrivateInfo privateInfo;
    public String nextCalendarPresenceState;
    public String timeNextCalendarPresenceState;
    /**
     * Relative server path. Requests add the "/restletrouter/" prefix in front of it.
     */
    public String restUri;
    public String displayName;
    public String visibility;
    /**
     * Decides which information counts: "UserContact", "LocalContact", "IUser" or
     * ALIAS_FAKECONTACT_EXTERNAL. getPhoneNumbers, isLocalContactImported and canBeSubstitute call
     * equals on it, so it must be non-null there.
     */
    public String alias;
    public ExternalServices externalServices;
    public PublicInfo publicInfo;
    public Matchings matchings;
    public String contactId;

    // Indicate if the SoftPhone secure service is allowed or not.
    public boolean isSoftphoneSecureAllowed = false;

    // Indicate if the Coligo service is allowed or not
    public boolean isColigoAllowed = false;

    // When null, there is no number.
    public String softphoneSecurePhoneNumber = null;

    // The contact uri
    private static String currentContactURI;

    static {
        // Runs once when the class loads, so ContactUpdatedMessage events reach onMessageEvent
        // even before any fetch has been made.
        EventBus.getDefault().register(instance);
    }

    public boolean isMatrixAllowed() {

        boolean hasUserID = false;

        if(externalServices != null && externalServices.Matrix != null){

            String userID = externalServices.Matrix.userID;
            hasUserID = !(TextUtils.isEmpty(userID) || userID.startsWith("@null:"));
        }

        return hasUserID;
    }

    public boolean isMatrixSecureAllowed() {
        // The short-circuit && guarantees that externalServices.Matrix is non-null before
        // secureAllowed is read.
        return (isMatrixAllowed() && externalServices.Matrix.secureAllowed);
    }

    /**
     * True only for a "UserContact" whose private info names the "Android-Vera" provider, in any
     * letter case, and has a non-null externalID.
     */
    public boolean isLocalContactImported() {

        boolean localImported = false;

        if(alias.equals("UserContact")){

            // If in external and we are imported
            if (privateInfo != null && Contact.EXTERNAL_PROVIDER_VERA.equalsIgnoreCase(privateInfo.externalProvider) && privateInfo.externalID != null) {
                localImported = true;
            }
        }

        return localImported;
    }

    /**
     * Linear search by exact name. getPhoneNumbers passes the JSON field names "pstnNumbers" and
     * "plmnNumbers".
     */
    boolean fieldIsProtected(String _fieldname) {

        if((publicInfo != null) &&
            (publicInfo.protectedFields != null)) {
            for(String oneField : publicInfo.protectedFields) {
                if(oneField.equals(_fieldname)) {
                    return(true);
                }
            }
        }

        return(false);
    }

    /**
     * Exact string match against the list of individually protected PLMN numbers, so differently
     * formatted digits do not match.
     */
    boolean plmnNumberProtected(String _plmnNumber) {

        if((publicInfo != null) &&
           (publicInfo.secondaryPlmns != null)) {
            for(String oneField : publicInfo.secondaryPlmns) {
                if(oneField.equals(_plmnNumber)) {
                    return(true);
                }
            }
        }

        return(false);
    }

    /**
     * Collects numbers in a fixed order: public addressNumber, PSTN, PLMN and mobile numbers, then
     * private default, mobile, home and work numbers, then the display name of a fake external
     * contact. The LinkedHashSet keeps that order and drops duplicates by number and hidden flag.
     * Example: addressNumber "100" plus an unprotected PSTN "100" gives a single entry, but if
     * pstnNumbers is protected, "100" appears twice, once visible and once hidden.
     */
    public List<PhoneNumber> getPhoneNumbers() {

        Set<PhoneNumber> numberSet = new LinkedHashSet<>();

        // Get the publics numbers.
        if (publicInfo != null) {

            if ((publicInfo.addressNumber != null)) {
                numberSet.add(new PhoneNumber(publicInfo.addressNumber));
            }

            if (publicInfo.pstnNumbers != null) {
                // Computed once for the whole array, because protection applies to the field as a
                // whole.
                boolean isFieldProtected = fieldIsProtected("pstnNumbers");

                for (String oneNumber : publicInfo.pstnNumbers) {
                    numberSet.add(new PhoneNumber(oneNumber, isFieldProtected));
                }
            }
            if (publicInfo.plmnNumbers != null) {
                boolean isFieldProtected = fieldIsProtected("plmnNumbers");

                for (String oneNumber : publicInfo.plmnNumbers) {
                    // A single PLMN number is only checked against secondaryPlmns when the whole
                    // field is not protected.
                    boolean isNumberProtected = isFieldProtected;
                    if (isNumberProtected == false) {
                        isNumberProtected = plmnNumberProtected(oneNumber);
                    }
                    numberSet.add(new PhoneNumber(oneNumber, isNumberProtected));
                }
            }
            if (publicInfo.mobileNumbers != null) {
                for (String oneNumber : publicInfo.mobileNumbers) {
                    numberSet.add(new PhoneNumber(oneNumber));    // No protection here.
                }
            }
        }

        // Get private numbers.
        if (alias.equals("UserContact")|| alias.equals(Contact.ALIAS_FAKECONTACT_LOCAL) ) {
            if (privateInfo != null) {
                if ((privateInfo.defaultNumber != null) && (privateInfo.defaultNumber.length() > 0)) {
                    numberSet.add(new PhoneNumber(privateInfo.defaultNumber));
                }
                if ((privateInfo.mobileNumbers != null) && (privateInfo.mobileNumbers.length > 0)) {
                    for (String oneNumber : privateInfo.mobileNumbers) {
                        numberSet.add(new PhoneNumber(oneNumber));
                    }
                }
                if ((privateInfo.homeNumbers != null) && (privateInfo.homeNumbers.length > 0)) {
                    for (String oneNumber : privateInfo.homeNumbers) {
                        numberSet.add(new PhoneNumber(oneNumber));
                    }
                }
                if ((privateInfo.workNumbers != null) && (privateInfo.workNumbers.length > 0)) {
                    for (String oneNumber : privateInfo.workNumbers) {
                        numberSet.add(new PhoneNumber(oneNumber));
                    }
                }
            }
        }

        // Fake contact
        if (alias.equals(ALIAS_FAKECONTACT_EXTERNAL) && displayName != null ) {
            numberSet.add(new PhoneNumber(displayName));
        }

        return(new ArrayList<>(numberSet));
    }

    /**
     * A non-empty public addressNumber is the first choice. For "UserContact" or "LocalContact",
     * private data overrides it with the first match among a non-empty private default, the first
     * mobile, the first home and the first work number. Example: public "100" with private mobiles
     * ["600"] and no private default returns "600". Returns null when nothing matches.
     */
    public String getDefaultNumber() {
        String defaultNumber = null;

        // Default number from public informations.
        if((publicInfo != null) &&
           (publicInfo.addressNumber != null) &&
           (publicInfo.addressNumber.length() > 0)) {
           defaultNumber = publicInfo.addressNumber;
        }

        // Change default number from private informations if necessary.
        if((alias != null) &&
           (alias.equals("UserContact") || alias.equals("LocalContact"))) {
            if(privateInfo != null){
                if((privateInfo.defaultNumber != null) &&
                    (privateInfo.defaultNumber.length() > 0)) {
                    defaultNumber = privateInfo.defaultNumber;
                }
                else if((privateInfo.mobileNumbers != null) &&
                        (privateInfo.mobileNumbers.length > 0)) {
                    defaultNumber = privateInfo.mobileNumbers[0];
                        }
                else if((privateInfo.homeNumbers != null) &&
                        (privateInfo.homeNumbers.length > 0)) {
                    defaultNumber = privateInfo.homeNumbers[0];
                        }
                else if((privateInfo.workNumbers != null) &&
                        (privateInfo.workNumbers.length > 0)) {
                    defaultNumber = privateInfo.workNumbers[0];
                }
            }
        }

        return(defaultNumber);
    }

    /**
     * The order is the reverse of getDefaultNumber: the first public email wins and returns at
     * once, and private data is only a fallback. A non-null private defaultEmail, even an empty
     * one, beats privateInfo.emails[0].
     */
    public String getDefaultEmail() {
        String defaultEmail = null;

        // Default email from public informations.
        if((publicInfo != null) &&
                (publicInfo.emails != null) &&
                (publicInfo.emails.length > 0)){
            defaultEmail = publicInfo.emails[0];
            return defaultEmail;
        }
        if(privateInfo == null){
            return defaultEmail;
        }

        // Change default email from private informations if necessary.
        if(privateInfo.defaultEmail != null) {
            defaultEmail = privateInfo.defaultEmail;
        }
        else if((privateInfo.emails != null) &&
                (privateInfo.emails.length > 0)){
            defaultEmail = privateInfo.emails[0];
        }

        return(defaultEmail);
    }

    public void initMatchings() {
        this.matchings = new Matchings();
    }
    public void initPrivateInfo() {
        this.privateInfo = new PrivateInfo();
    }

    /**
     * Makes a deep copy through a Gson JSON round trip, so changing the clone leaves this
     * contact's arrays untouched. A null privateInfo becomes the JSON "null" and comes back as
     * null.
     */
    public Contact.PrivateInfo clonePrivateInfo(){
        Contact.PrivateInfo privateInfoClone = null;

        Gson gson = new Gson();
        String privateInfoSerialized = gson.toJson(privateInfo);
        privateInfoClone = gson.fromJson(privateInfoSerialized, Contact.PrivateInfo.class);

        return privateInfoClone;
    }

    /**
     * Only "IUser" contacts that are not the signed-in user qualify.
     */
    public boolean canBeSubstitute(){
        return this.alias.equals("IUser") && !UserProfile.isMyself(this.contactId);
    }

    /**
     * Scans the substituteOf relations for an entry whose contactId belongs to the signed-in user.
     * It stays false when the relations are missing or canBeSubstitute fails.
     */
    public boolean isMySubstitute(){
        boolean result = false;
        if(canBeSubstitute()) {
            if(publicInfo!=null && publicInfo.relations!=null && publicInfo.relations.substituteOf!=null){
                for(Contact possibleSub : publicInfo.relations.substituteOf){
                    if(UserProfile.isMyself(possibleSub.contactId)){
                        Logger.d("Is my substitute ? " + possibleSub.contactId);
                        result = true;
                        break;
                    }
                }
                Logger.d("Is my substitute ? " + result);
            }
        }
        return result;
    }

    /**
     * Read-modify-write of the signed-in user's substitute list: GET the user's own contact,
     * rebuild the list of substitute URIs, PUT the full list back, then refetch this contact with
     * realtime. Each failure path, including a response without relations, posts
     * ERROR_UPPATE_SUBSTITUE.
     */
    private void updateSubstitutes(final boolean isAddMode) {
        Logger.in("isAdd mode " +isAddMode);
        final UserProfile profile = UserProfile.getCurrent();
        if (profile == null) {
            Logger.w("UserProfile is null. Cannot proceed.");
            return;
        }
        // The user's own contact URI, built from the profile, serves as both the GET and the PUT
        // target.
        final String myContactUri = "/restletrouter/" + profile.restUriContact;
        RestClient.getInstance().executeGet(App.getAppContext(), myContactUri, null, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Gson gson = new Gson();
                Contact aContact = gson.fromJson(reader, Contact.class);
                if (aContact != null && aContact.publicInfo!=null && aContact.publicInfo.relations!=null) {
                    // Treats a missing substitutes array as empty, so the PUT still sends a valid
                    // list.
                    Contact[] substitutes =
                            (aContact.publicInfo.relations.substitutes==null?
                                    new Contact[0] :aContact.publicInfo.relations.substitutes);
                    ArrayList<String> resultUris = new ArrayList<>();
                    for (Contact aPArtner : substitutes){
                        // Add mode keeps every existing URI. Remove mode drops the entries whose
                        // contactId equals this contact's. Example: substitutes A, B and this
                        // contact in remove mode leaves [A.restUri, B.restUri].
                        if (isAddMode || !aPArtner.contactId.equals(Contact.this.contactId)) {
                            resultUris.add(aPArtner.restUri);
                        }
                    }
                    if (isAddMode) {
                        // Appends the restUri of the outer contact.
                        resultUris.add(restUri);
                    }
                    Logger.d("uris length" + resultUris.size());
                    WorkingSubstitutes resultPartner = new WorkingSubstitutes();
                    resultPartner.substitutes = resultUris.toArray(new String[0]);
                    WorkingRelations relations = new WorkingRelations();
                    relations.relations = resultPartner;
                    // The PUT body carries the whole list, so the server replaces the previous
                    // substitutes.
                    String jsonBodyAddContact = gson.toJson(relations, WorkingRelations.class);
                    RestClient.getInstance().executePut(App.getAppContext(),
                            myContactUri, null, jsonBodyAddContact, new RestCallback() {
                        @Override
                        public void onSuccess(Reader reader) {
                            Logger.d("Success Added to myself as contact. Refersh current contact");
                            // Refetches this contact, not the user's own, so subscribers receive
                            // its updated relations.
                            Contact.fetch(App.getAppContext(),restUri,true);
                        }

                        @Override
                        public void onError(Exception e) {
                            Logger.w("Unexpected error updating substitute. " + e.getMessage());
                            EventBus.getDefault().post(new Error(Error.ERROR_UPPATE_SUBSTITUE));
                        }
                    });
                } else {
                    Logger.w("Unexpected error. no relations! throw an error. ");
                    EventBus.getDefault().post(new Error(Error.ERROR_UPPATE_SUBSTITUE));
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Unexpected error updating substitute. " + e.getMessage());
                EventBus.getDefault().post(new Error(Error.ERROR_UPPATE_SUBSTITUE));
            }
        });
    }


    public void addToMySubstitutes() {
        updateSubstitutes(true);
    }

    public void removeFromMySubstitutes() {
        updateSubstitutes(false);
    }



    /**
     * PUTs {"privateInfo": ...} to this contact's URI. The parameter shadows the field, so the
     * supplied info is sent, not this.privateInfo. After success, an optional avatar is uploaded
     * from imagePath, and the contact is refetched whether or not the upload succeeds. A failed
     * PUT posts ERROR_SYNCHRONIZE_LOCALCONTACT.
     */
    public void synchronizeLocalContact(Contact.PrivateInfo privateInfo, final String imagePath) {

        String bodyContent =
                "{" +
                        "\"privateInfo\" :" +
                        new Gson().toJson(privateInfo) +
                        "}";

        RestClient.getInstance().executePut(App.getAppContext(), "/restletrouter/" + restUri, null, bodyContent, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Logger.d("Success.  Refersh current contact");
                if (imagePath != null) {
                    // The PUT response is parsed only when an avatar has to be uploaded, and that
                    // server copy is what the upload receives.
                    Contact updatedContact = new Gson().fromJson(reader, Contact.class);
                    AvatarUtils.uploadContactAvatar(App.getAppContext(), updatedContact, Uri.parse(imagePath), new RestCallback() {
                        @Override
                        public void onSuccess(Reader reader) {
                            Contact.fetch(App.getAppContext(),restUri,true);
                        }

                        @Override
                        public void onError(Exception e) {
                            Contact.fetch(App.getAppContext(),restUri,true);
                        }
                    });
                }
                else {
                    Contact.fetch(App.getAppContext(),restUri,true);
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Unexpected error synchronizing with a local contact " + e.getMessage());
                EventBus.getDefault().post(new Error(Error.ERROR_SYNCHRONIZE_LOCALCONTACT));
            }
        });
    }

    /**
     * @param useRealtime : Variable to say if we want that the contact URI to use his Real-Time update.
     *                    If this parameter is true, the listener with the alias "ContactL" will be notified every changes of the contact.
     */
    static public void fetch(final Context currentContext, String contactURI, boolean useRealtime) {

        // Also covers onMessageEvent arriving before any getData has set currentContactURI.
        if (contactURI == null) {
            Logger.w("ContactURI is null. Unexpected. No fetch possible.");
            return;
        }

        if (useRealtime == false) {
            Contact.getData(currentContext, contactURI, false);
        }
        else {

            RealtimeListeners realtimeListeners = ((App) currentContext.getApplicationContext()).getRealtimeListeners();
            // When "ContactL" is not ready yet, the GET waits until the listener is set up. If
            // setting it up fails, the GET runs without the realtime header. The URI is copied to
            // a final local so that the anonymous callback can capture it.
            if (realtimeListeners.isListenerReady("ContactL") == false) {
                final String currentContactURIToFetch = contactURI;
                realtimeListeners.addListener("ContactL", new RealtimeListeners.RTCallback() {
                    @Override
                    public void realtimeSuccess(String aliasListener) {
                        Contact.getData(currentContext, currentContactURIToFetch, true);
                    }

                    @Override
                    public void realtimeFailed(String aliasListener, String reason) {
                        Logger.w("Cannot install the realtime");
                        Contact.getData(currentContext, currentContactURIToFetch, false);
                    }
                });
            }
            else {
                Contact.getData(currentContext, contactURI, true);
            }
        }
    }

    /**
     * Refreshes the user profile, records the URI, adds the "listenerName: ContactL" header in
     * realtime mode, then GETs the contact. The parsed Contact is posted sticky, so subscribers
     * that register later still get the latest one; a failure posts a non-sticky ERROR_UNEXPECTED.
     */
    private static void getData(final Context currentContext, String contactURI, boolean useRealtime) {

        UserProfile.fetch(currentContext, false);

        // Stored before the prefix is added, so onMessageEvent later refetches the URI exactly as
        // it was passed in.
        currentContactURI = contactURI;

        // Add the listener alias.
        Map<String, String> paramsHeader = new HashMap<>();
        if (useRealtime == true) {
            paramsHeader.put("listenerName", "ContactL");
        }

        // Accepts URIs with or without the prefix. Example: "abc" becomes "/restletrouter/abc",
        // and "/restletrouter/abc" stays unchanged.
        if (!contactURI.startsWith("/restletrouter/")) {
            contactURI = "/restletrouter/" + contactURI;
        }

        RestClient.getInstance().executeGet(currentContext, contactURI, paramsHeader, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Logger.d("fetch contact Success");
                Gson gson = new Gson();
                Contact aContact = gson.fromJson(reader, Contact.class);

                if (aContact != null) {
                    // Always recomputed here from the presence of a Coligo URL, which overwrites
                    // any value Gson read from JSON.
                    aContact.isColigoAllowed = (aContact.externalServices != null && aContact.externalServices.Coligo != null && aContact.externalServices.Coligo.coligoUrl != null);
                }

                EventBus.getDefault().postSticky(aContact);
            }

            @Override
            public void onError(Exception e) {
                Logger.d("Error");
                EventBus.getDefault().post(new Error(Error.ERROR_UNEXPECTED));
            }
        });
    }

    /**
     * Tries to resolve the name through the local contact search first. Only if that returns null
     * does it build a bare contact with the fake external alias, whose only number from
     * getPhoneNumbers is the display name.
     */
    public static Contact createFakeExternalContact(String displayName) {
        Contact contact = SearchLocalContact.getAsContact(App.getAppContext(), displayName);
        if (contact == null) {
            contact = new Contact();
            contact.displayName = displayName;
            contact.alias = ALIAS_FAKECONTACT_EXTERNAL;
        }
        return contact;
    }

    /**
     * Removes the "ContactL" listener only if it is ready. currentContactURI is left unchanged, so
     * a later ContactUpdatedMessage still triggers a realtime fetch.
     */
    public static void destroy(final Context currentContext) {
        RealtimeListeners realtimeListeners = ((App) currentContext.getApplicationContext()).getRealtimeListeners();
        if (realtimeListeners.isListenerReady("ContactL")){
            realtimeListeners.removeListener("ContactL", null);
        }
    }

    /**
     * Runs on the main thread on the static instance. It refetches the last URI in realtime mode
     * and does nothing but log while no URI has been recorded yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VeraFirebaseMessagingService.ContactUpdatedMessage event){
        fetch(App.getAppContext(), currentContactURI, true);
    }
}
