/*
 * Collects the fixed event-name strings the app sends to analytics, plus one method that builds a
 * presence-change event name from a presence state path and two flags. The names are plain
 * constants, so anything that records or filters events must match these exact strings, including
 * their mixed snake_case and camelCase spellings.
 */
package com.galvevik.vera.core.models;

import android.text.TextUtils;

public class AnalyticsEvent {

    /**
     * Prefixes that getPresenceSateChangeEvent joins to a short state suffix; the trailing
     * underscore separates prefix and suffix.
     */
    private static final String PRESENCE_CHANGE_PERMANENT = "presence_change_permanent_";
    private static final String PRESENCE_CHANGE_CALENDAR = "presence_change_calendar_";
    private static final String PRESENCE_CHANGE_PREDEFINED = "presence_change_predefined_";


    // Authentication
    public static final String LOGIN = "login";
    /**
     * Unlike most names here, the suffix comes last in this one (biometrics_login rather than
     * login_biometrics).
     */
    public static final String LOGIN_BYBIOMETRIC = "biometrics_login";
    public static final String LOGOUT = "logout";

    /**
     * Written in camelCase with no underscores, unlike the other login names.
     */
    public static final String RESTRICTED_APP_LOGIN = "loginRestrictedApp";

    // Notifications
    public static final String NOTIFICATIONS_RECEIVED = "notifications_received";

    // Presence
    public static final String PRESENCE_CHANGE = "presence_change";
    public static final String CUSTOM_PRESENCE_CHANGE = "custom_presence_change";
    public static final String PRESENCE_VIEW = "presence_view";
    public static final String CUSTOM_PRESENCE_VIEW = "custom_presence_view";

    /**
     * The test flag wins over isPermanent; with neither set the calendar prefix is used. Example:
     * st "$personalActivity$sick", test false, isPermanent true gives
     * "presence_change_permanent_sick"; the same st with test true gives
     * "presence_change_predefined_sick".
     */
    public static String getPresenceSateChangeEvent(String st, boolean test, boolean isPermanent) {

        // Only a starting value; every path past the empty check below assigns a prefix first.
        String pSCode = "";

        // TextUtils.isEmpty is true for null as well as "", so the switch below never gets a null
        // string to switch on.
        if (TextUtils.isEmpty(st)) return PRESENCE_CHANGE;

        if (test) {
            pSCode = PRESENCE_CHANGE_PREDEFINED;
        } else if (isPermanent) {
            pSCode = PRESENCE_CHANGE_PERMANENT;
        } else {
            pSCode = PRESENCE_CHANGE_CALENDAR;
        }

        // Each state must match the full path exactly, with case and every $ segment; a parent
        // path such as "$professionalActivity$atDesk" falls to the default.
        switch (st) {
            case "$personalActivity$sick":
                pSCode += "sick";
                break;
            case "$personalActivity$holidays":
                pSCode += "holidays";
                break;
            case "$personalActivity$away":
                pSCode += "away";
                break;
            case "$professionalActivity$atDesk$available":
                pSCode += "available";
                break;
            case "$professionalActivity$atDesk$working":
                pSCode += "working";
                break;
            case "$professionalActivity$notAtDesk$lunch":
                pSCode += "lunch";
                break;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                pSCode += "courseTraining";
                break;
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                // Suffix is shortened to "meeting", so the event name does not follow the last
                // path segment as the other cases do.
                pSCode += "meeting"; //customerMeeting
                break;
            case "$professionalActivity$notAtDesk$travelling":
                pSCode += "travelling";
                break;
            // Any state not listed drops the chosen prefix and returns the bare "presence_change",
            // so the test and isPermanent flags have no effect on the result.
            default:
                // Unknown state: generic presence change event
                pSCode = PRESENCE_CHANGE;
                break;
        }

        return pSCode;
    }


    // Notifications
    public static final String PROMOTING_PRECALL_SERVICE_NEGATIVE = "gsm_precall_service_promoting_negative";
    /**
     * Negative and positive outcomes of the GSM pre-call prompt are recorded as two separate event
     * names.
     */
    public static final String PROMOTING_PRECALL_SERVICE_POSITIVE = "gsm_precall_service_promoting_positive";

    // Screen views
    public static final String HELP_VIEW = "help_view";
    /**
     * Screen-view names; nearly all end in _view, but MYISTRA_WEBVIEW ends in _webview.
     */
    public static final String SETTINGS_VIEW = "settings_view";
    public static final String GROUPS_CALLS_ALL_VIEW = "groups_calls_all_view";
    public static final String GROUPS_CALLS_CASES_OPEN_VIEW = "groups_calls_cases_open_view";
    public static final String MYISTRA_WEBVIEW = "myistra_webview";

    public static final String DIAL_VIEW = "dial_view";
    /**
     * The constant names put VIP and favorites before LIST, while the string values put list
     * before them (contacts_list_vip_view).
     */
    public static final String CONTACTS_VIP_LIST_VIEW = "contacts_list_vip_view";
    public static final String CONTACTS_FAVORITES_LIST_VIEW = "contacts_list_favorites_view";
    public static final String CONTACTS_ALL_LIST_VIEW = "contacts_list_all_view";
    public static final String CHAT_HISTORY_VIEW = "chat_history_view";
    public static final String CALL_HISTORY_VIEW = "call_history_view";
    public static final String VOICEMAIL_HISTORY_VIEW = "voicemail_history_view";


    /**
     * The string value forwardings_view drops the "list" that appears in the constant name.
     */
    public static final String FORWARDINGS_LIST_VIEW = "forwardings_view";
    public static final String FORWARDING_DETAIL_VIEW = "forwarding_detail_view";
    public static final String CLI_VIEW = "cli_view";

    // Dial events
    public static final String DIAL_VIEW_CLICK_CALL = "dial_view_click_call";
    /**
     * Dial-screen actions take the dial_view_click_ prefix followed by the action.
     */
    public static final String DIAL_VIEW_CLICK_SMS = "dial_view_click_sms";

    // Contact events
    public static final String CONTACT_DETAIL_VIEW = "contact_detail_view";

    /**
     * The string value has no _view suffix, unlike CONTACT_DETAIL_VIEW above it.
     */
    public static final String INFORMATION_CONTACTS = "information_contacts";


    // ConferenceP
    public static final String ADDPARTY = "AddParties";

    /**
     * Floating-button clicks share the floatingButton_clicked stem; each action adds its own
     * camelCase suffix such as _newCall.
     */
    public static final String FLOATING_BUTTON_CLICK = "floatingButton_clicked";
    public static final String FLOATING_BUTTON_CLICK_TRANSFER = "floatingButton_clicked_transfer";
    public static final String FLOATING_BUTTON_CLICK_MERGE = "floatingButton_clicked_merge";
    public static final String FLOATING_BUTTON_CLICK_NEWCALL = "floatingButton_clicked_newCall";
    public static final String FLOATING_BUTTON_CLICK_REDIRECT = "floatingButton_clicked_redirect";
    /**
     * The value has no _promoting_ or _settings_ part, so it is a different event from the
     * pre-call names above and below.
     */
    public static final String GSM_PRE_CALL = "gsm_pre_call_service";

    // Theme
    public static final String THEME_BLACK_APPLIED_AT_START = "theme_black_applied_at_start";
    /**
     * Each theme has two names: _applied_at_start and _activated.
     */
    public static final String THEME_BLACK_ACTIVATE = "theme_black_activated";
    public static final String THEME_WHITE_APPLIED_AT_START = "theme_white_applied_at_start";
    public static final String THEME_WHITE_ACTIVATE = "theme_white_activated";
    public static final String THEME_DEFAULT_APPLIED_AT_START = "theme_default_applied_at_start";
    public static final String THEME_DEFAULT_ACTIVATE = "theme_default_activated";

    // Calls
    public static final String SOFTPHONE_OUTBOUND_CALLS = "softphone_outbound_calls";
    /**
     * Softphone, GSM and ST4 calls are each split by direction; only softphone inbound calls also
     * have an answered variant.
     */
    public static final String SOFTPHONE_INBOUND_CALLS = "softphone_inbound_calls";
    public static final String SOFTPHONE_INBOUND_CALLS_ANSWERED = "softphone_inbound_calls_answered";
    public static final String GSM_OUTBOUND_CALLS = "gsm_outbound_calls";
    public static final String GSM_INBOUND_CALLS = "gsm_inbound_calls";
    /**
     * Merge, transfer and redirect counts use plain plural nouns with no prefix.
     */
    public static final String MERGES = "merges";
    public static final String TRANSFERS = "transfers";
    public static final String REDIRECTS = "redirects";
    public static final String ST4_OUTBOUND_CALLS = "st4_outbound_calls";
    public static final String ST4_INBOUND_CALLS = "st4_inbound_calls";

    //Holds
    public static final String HOLD_UNHOLD = "hold_unhold";

    //MTRX actions
    public static final String MTRX_CREATE_ROOM = "mtrx_create_room";
    public static final String MTRX_DELETE_ROOM = "mtrx_delete_room";
    public static final String MTRX_ENTER_ROOM = "mtrx_enter_room";
    /**
     * Message events share mtrx_send_message_ and end in the content type: text, image or audio.
     */
    public static final String MTRX_SEND_MSG_TEXT = "mtrx_send_message_text";
    public static final String MTRX_SEND_MSG_IMAGE = "mtrx_send_message_image";
    public static final String MTRX_SEND_MSG_AUDIO = "mtrx_send_message_audio";
    public  static final String MTRX_SEND_INVITATION = "mtrx_send_invitation";
    public static final String MTRX_ACCEPT_INVITATION = "mtrx_accept_invitation";
    public static final String MTRX_DECLINE_INVITATION = "mtrx_decline_invitation";
    public static final String MTRX_CHAT_HISTORY_VIEW = "mtrx_chat_history_view";

    //Floating Button
    public static final String SETTING_FLOATING_BUTTON_ENABLED="floatingButton_settings_enabled";
    /**
     * Settings toggles end in _enabled or _disabled; the floating-button ones put _settings_ after
     * the feature name.
     */
    public static final String SETTING_FLOATING_BUTTON_DISABLED="floatingButton_settings_disabled";

    /**
     * No _view suffix, even though it sits next to the screen-view names.
     */
    public static final String GROUPS_CALL_DETAILS ="groups_call_details";

    //Drawer
    public static final String FEEDBACK="feedback";
    /**
     * Drawer actions are single words or short phrases with no screen prefix.
     */
    public static final String SEND_EMAIL="send_email";

    // CLI
    public static final  String CLI_CHANGES  = "cli_changes";

    //Permissions
    public static final  String PERMISSION_DENIED_CONTACT = "permission_denied_contact";
    /**
     * Permission-denial names share permission_denied_ and end in the permission group.
     */
    public static final  String PERMISSION_DENIED_PHONE   = "permission_denied_phone";
    public static final  String PERMISSION_DENIED_STORAGE = "permission_denied_storage";

    public static final String VOICEMAIL_DOWNLOADS = "voicemail_downloads";

    // ACD
    public static final String ACD_LOGIN = "acd_login";
    public static final String ACD_LOGOUT = "acd_logout";
    /**
     * Pause start and stop use camelCase after the acd_ prefix (acd_startPause), unlike acd_login
     * and acd_logout.
     */
    public static final String ACD_START_PAUSE = "acd_startPause";
    public static final String ACD_STOP_PAUSE = "acd_stopPause";

    // Biometrics Settings
    public static final String SETTING_BIOMETRIC_BUTTON_ENABLED = "biometrics_settings_enabled";
    /**
     * Biometric and pre-call settings follow the same _settings_enabled / _settings_disabled
     * pattern as the floating-button toggles.
     */
    public static final String SETTING_BIOMETRIC_BUTTON_DISABLED = "biometrics_settings_disabled";
    //Mobile GSM Group Calls
    public static final String SETTING_PRECALL_BUTTON_ENABLED = "gsm_precall_service_settings_enabled";
    public static final String SETTING_PRECALL_BUTTON_DISABLED = "gsm_precall_service_settings_disabled";

    //Photo Upload
    public  static final String PHOTO_UPLOAD = "photo_upload";

}
