/*
 * Works out which optional features both this client and the server support, and keeps the result
 * across app restarts in a private SharedPreferences file. A static block builds the client's own
 * capability list once. The constructor loads the last negotiated set, saveServerCapabilities
 * replaces it with the match between the server's JSON list and the local list, and each
 * is…Supported getter checks that in-memory set. Names are upper-cased on every side, so matching
 * ignores case.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ApplicationCapabilities {
    /**
     * Compared only after toUpperCase, so "isSoftphoneOverGsmNewAPI" is stored and looked up as
     * "ISSOFTPHONEOVERGSMNEWAPI".
     */
    private static final String IS_SOFTPHONE_OVERGSM_NEWAPI = "isSoftphoneOverGsmNewAPI";
    private static final String IS_AVAILABILITY_ATTTENDANT_SUPPORTED = "ISAVAILABILITYATTENDANT";
    private static final String IS_GROUP_AS_FAVORITE = "ISGROUPASFAVORITE";
    private static final String IS_CONTACT_IMPORT = "ISIMPORTCONTACT";
    private static final String IS_CLEAR_HISTORY_SUPPORTED = "ISCLEARHISTORY";
    private static final String IS_SOFTPHONE_SETTINGS_V2 = "ISSOFTPHONESETTINGSV2";
    private static final String IS_ACDGROUP_SUPPORTED = "ISACDGROUP";
    private static final String IS_PARTIES_NOTIFICATION = "ISCALLPARTIESNOTIFICATION";
    private static final String IS_CALL_TOGGLE = "ISCALLTOGGLE";
    private static final String IS_FORWARDING_CRUD = "ISCRUDFORWARDING";
    private static final String IS_VOCIMEAIL_SETTINGS = "ISVOICEMAILSETTINGS";
    private static final String IS_PROFILE_UPDATE = "ISCONFIGUPDATE";
    private static final String IS_CALL_WAITING = "ISCALLWAITINGSUPPORTED";
    /**
     * Held for the life of the object; getApplicationContext() is taken from it each time
     * preferences are opened.
     */
    private final Context context;

    private static final String KEY_CAPABILIIIES = "supportedCapabilities";
    private static final String KEY_STORAGE_FILE_CAPABILIIIES = "capabilities-storage";

    /**
     * Upper-cased names accepted by both sides; the set is read here and replaced as a whole,
     * never changed in place.
     */
    private Set<String> negociatedCapabilities;
    /**
     * Lookup set used during negotiation; it holds the same upper-cased names as
     * localCapabilities.
     */
    private static final Set<String> localCapabilitiesSupported = new HashSet<>();
    /**
     * Built once in the static block with isSupported true and isObsolete false; the entry order
     * follows HashSet iteration, not the order of the add calls.
     */
    private final static Capability[] localCapabilities ;




    static {
        // A HashSet removes duplicates; the 13 names added below are all distinct, so it ends with
        // 13 entries.
        Set<String> localNames = new HashSet<>();
        localNames.add(IS_SOFTPHONE_OVERGSM_NEWAPI.toUpperCase());
        localNames.add(IS_CLEAR_HISTORY_SUPPORTED.toUpperCase());
        localNames.add(IS_AVAILABILITY_ATTTENDANT_SUPPORTED.toUpperCase());
        localNames.add(IS_SOFTPHONE_SETTINGS_V2.toUpperCase());
        localNames.add(IS_ACDGROUP_SUPPORTED.toUpperCase());
        localNames.add(IS_PARTIES_NOTIFICATION.toUpperCase());
        localNames.add(IS_CALL_TOGGLE.toUpperCase());
        localNames.add(IS_FORWARDING_CRUD.toUpperCase());
        localNames.add(IS_VOCIMEAIL_SETTINGS.toUpperCase());
        localNames.add(IS_PROFILE_UPDATE.toUpperCase());
        localNames.add(IS_CONTACT_IMPORT.toUpperCase());
        localNames.add(IS_GROUP_AS_FAVORITE.toUpperCase());
        localNames.add(IS_CALL_WAITING.toUpperCase());
        // Sized after the set is complete, so the loop below fills every slot.
        localCapabilities = new Capability[localNames.size()];

        int i=0;
        for (String capabilityName : localNames) {
            localCapabilities[i] = new Capability(capabilityName, true, false);
            localCapabilitiesSupported.add(capabilityName.toUpperCase());
            i++;
        }

    }

    public ApplicationCapabilities(Context ctx) {
        context = ctx;
        // Récupération des capabilities mémorisées lors du précédent capabilities check
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_CAPABILIIIES, Context.MODE_PRIVATE);
        // Empty on first run or before any save; until saveServerCapabilities runs, every getter
        // returns false.
        negociatedCapabilities = sharedPref.getStringSet(KEY_CAPABILIIIES, Collections.emptySet());
    }

    public void saveServerCapabilities(String body) {
        // The raw body goes to ApplicationRestricted.save first, which works on its own
        // preferences file.
        ApplicationRestricted.save(context, body);

        Logger.d("Server capabilities " + body);
        // Gson gives null for an empty body, and the capabilities check below also covers a body
        // without that array.
        ServerCapabilities serverCapabilities = new Gson().fromJson(body, ServerCapabilities.class);
        // Sauvegarde + Calcul des capabilities compatibles client/serveur
        Context appContext = context.getApplicationContext();
        // On est sur l'espace local de l'application
        SharedPreferences sharedPref = appContext.getSharedPreferences(KEY_STORAGE_FILE_CAPABILIIIES, Context.MODE_PRIVATE);
        // Ouverture en édition
        SharedPreferences.Editor editor = sharedPref.edit();
        // Removes every key in the file, so no entry from an earlier negotiation survives the
        // write.
        editor.clear(); // On vide tout
        Set<String> negociatedCapabilities = new HashSet<>();
        // On ne compare que ce qui sont à true cote serveur car  localCapabilities.isSupported est tjrs à true
        if( (serverCapabilities != null)
                && (serverCapabilities.capabilities != null) ) {
            // Keeps only names the server marks supported and the client also declares. Example:
            // server entries isAcdGroup true and isCallToggle false leave just "ISACDGROUP".
            for( Capability capabilityOnServerSide: serverCapabilities.capabilities ) {
                // On stocke les intersections des supports serveur et client
                if( (capabilityOnServerSide.isSupported) && (localCapabilitiesSupported.contains(capabilityOnServerSide.name.toUpperCase()))) {
                    // On enregistre les capabilities supportées par les deux cotés
                    negociatedCapabilities.add(capabilityOnServerSide.name.toUpperCase());
                    Logger.i("Negociated capability OK both side: " + capabilityOnServerSide.name);
                }
            }
        }
        // apply() writes to disk asynchronously; the field is replaced right after, so the getters
        // see the new set without waiting.
        editor.putStringSet(KEY_CAPABILIIIES, negociatedCapabilities);
        editor.apply();
        this.negociatedCapabilities = negociatedCapabilities;
    }


    /**
     * Used both for the local list and as the Gson shape of each server entry, with JSON fields
     * name, isSupported and isObsolete.
     */
    static class Capability {
        String name = null;
        boolean isSupported = false;
        boolean isObsolete = false;
        public Capability( String n, boolean isSupp, boolean isObsolete) {
            name = n;
            isSupported = isSupp;
            this.isObsolete = isObsolete;
        }
    }

    /**
     * Target for parsing the server body; only capabilities is read by this code.
     */
    private static class ServerCapabilities implements Serializable {
        String serverVersion = null;
        final Capability[] capabilities = new Capability[0];
    }

    /**
     * Each getter upper-cases its constant, checks the negotiated set, and logs the result before
     * returning it.
     */
    public boolean isAvailabilityAttendantSupported() {
        Logger.i("isAvailabilityAttendantSupported ?" + negociatedCapabilities.contains(IS_AVAILABILITY_ATTTENDANT_SUPPORTED.toUpperCase()));
        return negociatedCapabilities.contains(IS_AVAILABILITY_ATTTENDANT_SUPPORTED.toUpperCase());
    }

    public boolean isSoftphoneOverGSMNewAPISupported() {
        Logger.d("Capability isSoftphoneOverGSM API supported ?" + negociatedCapabilities.contains(IS_SOFTPHONE_OVERGSM_NEWAPI.toUpperCase()));
        return negociatedCapabilities.contains(IS_SOFTPHONE_OVERGSM_NEWAPI.toUpperCase());
    }

    public  boolean isClearHistorySupported(){
        Logger.d("isCallHistoryClearSupported :"+ this.negociatedCapabilities.contains(IS_CLEAR_HISTORY_SUPPORTED.toUpperCase()));
        return this.negociatedCapabilities.contains(IS_CLEAR_HISTORY_SUPPORTED.toUpperCase());
    }

    public boolean isSoftphoneSettingsV2Supported(){
        Logger.d("isSoftphoneSettingsV2Supported :"+this.negociatedCapabilities.contains(IS_SOFTPHONE_SETTINGS_V2.toUpperCase()));
        return negociatedCapabilities.contains(IS_SOFTPHONE_SETTINGS_V2.toUpperCase());
    }

    public boolean isACDGroupSupported(){
        boolean isACDGroupSupported = this.negociatedCapabilities.contains(IS_ACDGROUP_SUPPORTED.toUpperCase());
        Logger.d("isACDGroupSupported :"+isACDGroupSupported);
        return isACDGroupSupported;
    }
    public boolean isCallPartiesNotificationSupported(){
        boolean isSupported = negociatedCapabilities.contains(IS_PARTIES_NOTIFICATION.toUpperCase());
        Logger.d("isCallPartiesNotification supported: " + isSupported);
        return isSupported;
    }
    public boolean isCallToggleSupported(){
        boolean isSupported = negociatedCapabilities.contains(IS_CALL_TOGGLE.toUpperCase());
        Logger.d("isCallToggle supported " + isSupported);
        return isSupported;
    }
    public boolean isForwardingCRUDSupported(){
        boolean isSupported = negociatedCapabilities.contains(IS_FORWARDING_CRUD.toUpperCase());
        Logger.d("isForwardingCrud supported " + isSupported);
        return isSupported;
    }
    public boolean isVoicemailSettingsSUpported(){
        boolean isSupported = negociatedCapabilities.contains(IS_VOCIMEAIL_SETTINGS.toUpperCase());
        Logger.d("isVoicemail supported " + isSupported);
        return isSupported;
    }
    public boolean isProfileUpdateSupported(){
        boolean isSupported = negociatedCapabilities.contains(IS_PROFILE_UPDATE.toUpperCase());
        Logger.d("isProfile supported " + isSupported);
        return isSupported;
    }


    public boolean isContactImportSupported() {
        boolean isContactImportSupported = this.negociatedCapabilities.contains(IS_CONTACT_IMPORT.toUpperCase());
        Logger.d("isContactImportSupported" + isContactImportSupported);
        return isContactImportSupported;
    }
    public boolean isGroupAsFavoriteSupported() {
        boolean isGroupAsFavoriteSupported = this.negociatedCapabilities.contains(IS_GROUP_AS_FAVORITE.toUpperCase());
        Logger.d("isGroupAsFavoriteSupported" + isGroupAsFavoriteSupported);
        return isGroupAsFavoriteSupported;
    }

    public boolean isCallWaitingSupported() {
        boolean isSupported = negociatedCapabilities.contains(IS_CALL_WAITING.toUpperCase());
        Logger.d("isCallWaiting supported " + isSupported);
        return isSupported;
    }

    /**
     * Returns a copy of the array, but the Capability objects inside are the same ones as in the
     * static array.
     */
    public static Capability[] getLocalCapabilities(){
        return localCapabilities.clone();
    }


}
