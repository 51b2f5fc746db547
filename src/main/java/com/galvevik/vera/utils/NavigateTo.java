/*
 * Static helpers that each open one screen: they build an explicit Intent for an activity class,
 * copy in a Bundle or a few extras when given, add launch flags, and call startActivity on the
 * supplied Context. Many of them first call RestKeepAlive.checkServerOnLineAndDisplay() and return
 * without navigating when it is false. Several pass an event key to FirebaseHandler.logAnalytics
 * before starting. The class keeps no state; its only shared value is the ROOM_ID extras key used
 * by the room-message helpers. Helpers that do not add FLAG_ACTIVITY_NEW_TASK need a Context that
 * can start activities without it, such as an Activity.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.rest.RestKeepAlive;
import com.galvevik.vera.ui.activities.AboutActivity;
import com.galvevik.vera.ui.activities.AcdAgentActivity;
import com.galvevik.vera.ui.activities.BiometricActivity;
import com.galvevik.vera.ui.activities.CallLogsActivity;
import com.galvevik.vera.ui.activities.CallerIdManagementActivity;
import com.galvevik.vera.ui.activities.ColigoLauncherActivity;
import com.galvevik.vera.ui.activities.ContactDetailsActivity;
import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.activities.DialActivity;
import com.galvevik.vera.ui.activities.ForwardingRuleCreationActivity;
import com.galvevik.vera.ui.activities.ForwardingRulesActivity;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.ui.activities.GroupCallLogsActivity;
import com.galvevik.vera.ui.activities.GroupCallLogsDetailActivity;
import com.galvevik.vera.ui.activities.HistoryActivity;
import com.galvevik.vera.ui.activities.ImageViewerActivity;
import com.galvevik.vera.ui.activities.IstraChatDetailActivity;
import com.galvevik.vera.ui.activities.IstraChatsActivity;
import com.galvevik.vera.ui.activities.IstraWebViewActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MainRestrictedActivity;
import com.galvevik.vera.ui.activities.MtrxAddRoomActivity;
import com.galvevik.vera.ui.activities.MtrxDevicesActivity;
import com.galvevik.vera.ui.activities.MtrxGlobalsSettingsActivity;
import com.galvevik.vera.ui.activities.MtrxKeysActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxPassphraseActivity;
import com.galvevik.vera.ui.activities.MtrxRoomEditActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMembersActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.ui.activities.MtrxRoomSettingsActivity;
import com.galvevik.vera.ui.activities.MtrxSearchPublicRoomActivity;
import com.galvevik.vera.ui.activities.OnBoardingActivity;
import com.galvevik.vera.ui.activities.PresenceStateActivity;
import com.galvevik.vera.ui.activities.ProfileActivity;
import com.galvevik.vera.ui.activities.SettingsAccountActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;
import com.galvevik.vera.ui.activities.SettingsCalendarActivity;
import com.galvevik.vera.ui.activities.SettingsFeatureActivity;
import com.galvevik.vera.ui.activities.SettingsSoftphoneActivity;
import com.galvevik.vera.ui.activities.SettingsVoicemailActivity;
import com.galvevik.vera.ui.activities.ThemesActivity;
import com.galvevik.vera.ui.activities.VideoViewerActivity;
import com.galvevik.vera.ui.activities.ZoomAppLauncherActivity;

import org.greenrobot.eventbus.EventBus;

public class NavigateTo {

    /**
     * Extras key for the room id, written by all four roomMessages helpers; it is public, so the
     * same key is available outside this class.
     */
    public static final String ROOM_ID = "ROOM_ID";

    /**
     * Adds FLAG_ACTIVITY_NO_HISTORY, so onboarding is not kept in the back stack once the user
     * leaves it. data is copied into the extras only when it is non-null, and no server check is
     * made.
     */
    public static void onBoardingActivity(Context context, Bundle data) {
        Intent onBoardingIntent = new Intent(context, OnBoardingActivity.class);
        onBoardingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if (data != null) {
            onBoardingIntent.putExtras(data);
        }
        context.startActivity(onBoardingIntent);
    }

    public static void callerIdManagement(Context context) {
        // When RestKeepAlive.checkServerOnLineAndDisplay() returns false, the method returns here,
        // so neither the analytics key nor the activity start happens. Every helper that opens
        // with this check has the same early return.
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        FirebaseHandler.logAnalytics(context, "cli_view");

        Intent intent = new Intent(context, CallerIdManagementActivity.class);
        context.startActivity(intent);
    }

    public static void webviewActivity(Context context) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        FirebaseHandler.logAnalytics(context, "myistra_webview");
        Intent intent = new Intent(context, IstraWebViewActivity.class);
        context.startActivity(intent);
    }

    /**
     * Settings skips the server check: only the analytics key is passed first, and
     * FLAG_ACTIVITY_NO_ANIMATION suppresses the transition.
     */
    public static void settingsActivity(Context context) {
        FirebaseHandler.logAnalytics(context, "settings_view");
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Three overloads open the contacts list after the same server check: one with no extras, one
     * with a single CONTACT_URI string extra, and one that copies every entry of the caller's
     * Bundle. Only this first overload adds FLAG_ACTIVITY_NO_ANIMATION.
     */
    public static void contactsActivity(Context context) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        Intent intent = new Intent(context, ContactsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void contactsActivity(Context context, String contact_uri) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        Bundle bundle = new Bundle();
        // CONTACT_URI is also the key profileActivity uses for its id.
        bundle.putString("CONTACT_URI", contact_uri);
        Intent intent = new Intent(context, ContactsActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void contactsActivity(Context context, Bundle bundle) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        Intent intent = new Intent(context, ContactsActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Unlike the other contacts overloads, this one skips the server check. It adds
     * FLAG_ACTIVITY_NEW_TASK, so it can start from a Context that is not an Activity, such as a
     * service or the application context.
     */
    public static void contactsActivityAsNewTask(Context context, Bundle bundle) {
        Intent intent = new Intent(context, ContactsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void presenceStateActivity(Context context) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        FirebaseHandler.logAnalytics(context, "presence_view");
        Intent intent = new Intent(context, PresenceStateActivity.class);
        context.startActivity(intent);
    }

    public static void forwardingRulesActivity(Context context) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        FirebaseHandler.logAnalytics(context, "forwardings_view");
        Intent intent = new Intent(context, ForwardingRulesActivity.class);
        context.startActivity(intent);
    }

    /**
     * NEW_TASK together with CLEAR_TOP means that if a HistoryActivity already runs in the target
     * task, the activities above it are finished instead of a second copy being stacked on top.
     */
    public static void historyActivity(Context context) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        Intent intent = new Intent(context, HistoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Uses the same flags as historyActivity but has no server check, so the main screen opens
     * whatever RestKeepAlive reports.
     */
    public static void mainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Uses the same NEW_TASK and CLEAR_TOP pair as mainActivity, but without
     * FLAG_ACTIVITY_NO_ANIMATION, so the transition is shown.
     */
    public static void mainRestrictedActivity(Context context) {
        Intent intent = new Intent(context, MainRestrictedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The bundle decides the mode. A non-null bundle also adds FLAG_ACTIVITY_CLEAR_TASK, which
     * empties the target task before the call screen starts, and the bundle is copied into the
     * extras. A null bundle starts the screen with NEW_TASK only and no extras. NEW_TASK in both
     * branches lets a non-Activity Context call this.
     */
    public static void groupCallControlActivityAsNewTask(Context context, Bundle bundle) {
        Logger.in();
        Intent intent = new Intent(context, GroupCallControlActivity.class);
        if (bundle != null) {
            Logger.d("clear task requested");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtras(bundle);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Posts a PhoneControls.EventControl named "PCSSync" to the default EventBus before the start
     * request. Because of this order, subscribers get the sync request even if startActivity then
     * throws.
     */
    public static void groupCallControlActivity(Context context) {
        Logger.in("navigate to call control. Resync calls");
        EventBus.getDefault().post(new PhoneControls.EventControl("PCSSync", null));
        Intent intent = new Intent(context, GroupCallControlActivity.class);
        context.startActivity(intent);
    }

    /**
     * Opens with no server check, flags or extras. callLogsActivity, themesActivity,
     * settingsFeatureActivity, groupCallLogsActivity, settingsCalendarActivity and
     * coligoLauncherActivity follow the same plain form.
     */
    public static void aboutActivity(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    /**
     * Delegates with contactUri set to null, so no title extra is written. This overload takes
     * download before fromNumber, while the target takes fromNumber first, and the call swaps them
     * into place.
     */
    public static void messagesActivity(Context context, String numberToCall, boolean download, String fromNumber) {
        messagesActivity(context, numberToCall, fromNumber, download, null);
    }

    /**
     * Opens the chat detail screen. The title is optional and only set when not null.
     */
    public static void messagesActivity(Context context, String numberToCall, String fromNumber, boolean download, String contactUri) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        // id is always written, even when it is null. title and number are written only when their
        // arguments are non-null, and the download flag goes under the smsOnly key. Example:
        // messagesActivity(ctx, "100", false, null) yields id="100" and smsOnly=false, with no
        // title or number.
        Bundle data = new Bundle();
        data.putString("id", numberToCall);
        if (contactUri != null) {
            data.putString("title", contactUri);
        }
        if (fromNumber != null) {
            data.putString("number", fromNumber);
        }
        data.putBoolean("smsOnly", download);

        Intent intent = new Intent(context, IstraChatDetailActivity.class);
        intent.putExtras(data);

        context.startActivity(intent);
    }

    /**
     * Passes id as the CONTACT_URI extra, the same key the contacts overloads use.
     */
    public static void profileActivity(Context context, String id) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("CONTACT_URI", id);

        context.startActivity(intent);
    }

    /**
     * No server check, and no transition animation.
     */
    public static void istraChatActivity(Context context) {
        Intent intent = new Intent(context, IstraChatsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Logger.d("Start chat activity");
        context.startActivity(intent);
    }

    public static void callLogsActivity(Context context) {
        Intent intent = new Intent(context, CallLogsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Both the ACD agent and the Zoom launcher screens start only after the server check, and both
     * carry no extras.
     */
    public static void acdGroupActivity(Context context) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        Intent intent = new Intent(context, AcdAgentActivity.class);
        context.startActivity(intent);
    }

    public static void zoomActivity(Context context) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        Intent intent = new Intent(context, ZoomAppLauncherActivity.class);
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NO_HISTORY finishes the add-room screen once the user moves away from it, so
     * Back does not return to it.
     */
    public static void addRoomActivity(Context context) {
        Intent addRoomIntent = new Intent(context, MtrxAddRoomActivity.class);
        addRoomIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(addRoomIntent);
    }

    public static void devicesActivity(Context context) {
        Intent intent = new Intent(context, MtrxDevicesActivity.class);
        context.startActivity(intent);
    }

    public static void keysActivity(Context context) {
        Intent intent = new Intent(context, MtrxKeysActivity.class);
        context.startActivity(intent);
    }

    /**
     * Each of the four roomMessages helpers writes ROOM_ID plus its own ACTION integer. Here it is
     * 100; the search variant uses 101, the thread-reply variant 102 and the event variant 103,
     * each alongside its own extra keys.
     */
    public static void roomMessagesActivity(Context context, String roomId) {
        Bundle bundle = new Bundle();
        bundle.putString(ROOM_ID, roomId);
        bundle.putInt("ACTION", 100);

        Intent intent = new Intent(context, MtrxRoomMessagesActivity.class);
        // NEW_TASK with CLEAR_TOP clears the activities above an existing messages screen in that
        // task rather than stacking another copy. roomMessagesActivityEventId uses the same flags.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void roomMessagesActivityEventId(Context context, String roomId, String eventId) {
        Bundle bundle = new Bundle();
        bundle.putString(ROOM_ID, roomId);
        // The target event id travels under EVENT_ID, next to ROOM_ID and ACTION 103.
        bundle.putString("EVENT_ID", eventId);
        bundle.putInt("ACTION", 103);

        Intent intent = new Intent(context, MtrxRoomMessagesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void roomMessagesActivitySearchMode(Context context, String roomId, String searchMode) {
        Bundle bundle = new Bundle();
        bundle.putString(ROOM_ID, roomId);
        // The searchMode argument is stored under the SEARCH_TEXT key.
        bundle.putString("SEARCH_TEXT", searchMode);
        bundle.putInt("ACTION", 101);

        Intent intent = new Intent(context, MtrxRoomMessagesActivity.class);
        // No flags are added, so this starts on the caller's own stack and needs a Context such as
        // an Activity; the thread-reply variant below does the same.
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void roomMessagesActivityReplyThread(Context context, String roomId, String rootId, String replyOnId) {
        Bundle bundle = new Bundle();
        bundle.putString(ROOM_ID, roomId);
        // The thread root id and the id being replied to go under THREAD_ROOTID and
        // THREAD_REPLYONID.
        bundle.putString("THREAD_ROOTID", rootId);
        bundle.putString("THREAD_REPLYONID", replyOnId);
        bundle.putInt("ACTION", 102);

        Intent intent = new Intent(context, MtrxRoomMessagesActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Adds NEW_TASK and NO_ANIMATION but, unlike mainActivity, not CLEAR_TOP, and has no server
     * check.
     */
    public static void mtrxMainActivity(Context context) {
        Intent intent = new Intent(context, MtrxMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * This settings screen is guarded by the server check and takes no extras.
     */
    public static void mtrxGlobalsSettingsActivity(Context context) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        Intent mtrxGlobalsSettingsIntent = new Intent(context, MtrxGlobalsSettingsActivity.class);
        context.startActivity(mtrxGlobalsSettingsIntent);
    }

    public static void mtrxSearchPublicRoomActivity(Context context) {
        Intent intent = new Intent(context, MtrxSearchPublicRoomActivity.class);
        context.startActivity(intent);
    }

    /**
     * data is copied only when non-null. No flags are added, so a starting Activity context is
     * needed.
     */
    public static void mtrxRoomSettingsActivity(Context context, Bundle data) {
        Intent mtrxGlobalsSettingsIntent = new Intent(context, MtrxRoomSettingsActivity.class);
        if (data != null) {
            mtrxGlobalsSettingsIntent.putExtras(data);
        }
        context.startActivity(mtrxGlobalsSettingsIntent);
    }

    /**
     * NEW_TASK lets a non-Activity Context open the room editor; data is optional.
     */
    public static void mtrxRoomEditActivity(Context context, Bundle data) {
        Intent mtrxRoomEditActivity = new Intent(context, MtrxRoomEditActivity.class);
        mtrxRoomEditActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (data != null) {
            mtrxRoomEditActivity.putExtras(data);
        }
        context.startActivity(mtrxRoomEditActivity);
    }

    /**
     * NEW_TASK plus NO_HISTORY: the member list can open from any Context and is not kept in the
     * back stack after the user leaves it.
     */
    public static void mtrxRoomMembersActivity(Context context, Bundle data) {
        Intent mtrxRoomMembersIntent = new Intent(context, MtrxRoomMembersActivity.class);
        mtrxRoomMembersIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mtrxRoomMembersIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        if (data != null) {
            mtrxRoomMembersIntent.putExtras(data);
        }
        context.startActivity(mtrxRoomMembersIntent);
    }

    /**
     * Starts only after the server check; arguments are copied when non-null.
     */
    public static void settingsVoicemailActivity(Context context, Bundle arguments) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        Intent intent = new Intent(context, SettingsVoicemailActivity.class);
        if (arguments != null) {
            intent.putExtras(arguments);
        }
        context.startActivity(intent);
    }

    public static void themesActivity(Context context) {
        Intent intent = new Intent(context, ThemesActivity.class);
        context.startActivity(intent);
    }

    /**
     * Guarded by the server check, with no extras.
     */
    public static void settingsSoftphoneActivity(Context context) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        Intent intent = new Intent(context, SettingsSoftphoneActivity.class);
        context.startActivity(intent);
    }

    public static void settingsFeatureActivity(Context context) {
        Intent intent = new Intent(context, SettingsFeatureActivity.class);
        context.startActivity(intent);
    }

    /**
     * The image viewer and videoViewerActivity both copy their Bundle only when it is non-null,
     * without a server check.
     */
    public static void imageViewerActivity(Context context, Bundle data) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        if (data != null) {
            intent.putExtras(data);
        }
        context.startActivity(intent);
    }

    /**
     * The account settings screen opens only after the server check.
     */
    public static void settingsAccountActivity(Context context) {
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) return;

        Intent settingsAccountIntent = new Intent(context, SettingsAccountActivity.class);
        context.startActivity(settingsAccountIntent);
    }

    public static void groupCallLogsActivity(Context context) {
        Intent callLogGroupIntent = new Intent(context, GroupCallLogsActivity.class);
        context.startActivity(callLogGroupIntent);
    }

    /**
     * Passes the analytics key first, then copies the bundle only when non-null; there is no
     * server check.
     */
    public static void groupCallLogsDetailActivity(Context context, Bundle bundle) {
        FirebaseHandler.logAnalytics(context, "groups_call_details");
        Intent callDetailsIntent = new Intent(context, GroupCallLogsDetailActivity.class);
        if (bundle != null) {
            callDetailsIntent.putExtras(bundle);
        }
        context.startActivity(callDetailsIntent);
    }

    /**
     * The extras always contain displaySetup, set to displayPassphrase, so the screen gets an
     * explicit true or false.
     */
    public static void mtrxPassphraseActivity(Context context, boolean displayPassphrase) {
        Intent passphrase = new Intent(context, MtrxPassphraseActivity.class);
        Bundle arguments = new Bundle();
        arguments.putBoolean("displaySetup", displayPassphrase);
        passphrase.putExtras(arguments);
        context.startActivity(passphrase);
    }

    /**
     * Passes dial_view to analytics, suppresses the transition, and copies the bundle when it is
     * non-null. With no server check, the dial screen opens whatever RestKeepAlive reports.
     */
    public static void dialActivity(Context context, Bundle bundle) {
        FirebaseHandler.logAnalytics(context, "dial_view");
        Intent intent = new Intent(context, DialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    /**
     * Follows the same pattern as dialActivity, with the contact_detail_view key.
     */
    public static void contactDetailsActivity(Context context, Bundle params) {
        FirebaseHandler.logAnalytics(context, "contact_detail_view");
        Intent intent = new Intent(context, ContactDetailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (params != null) {
            intent.putExtras(params);
        }
        context.startActivity(intent);
    }

    public static void settingsCalendarActivity(Context context) {
        Intent intent = new Intent(context, SettingsCalendarActivity.class);
        context.startActivity(intent);
    }

    public static void videoViewerActivity(Context context, Bundle params) {
        Intent intent = new Intent(context, VideoViewerActivity.class);
        if (params != null) {
            intent.putExtras(params);
        }
        context.startActivity(intent);
    }

    /**
     * Adds only NEW_TASK, so it can be called from a non-Activity Context.
     */
    public static void biometricActivity(Context context) {
        Intent intent = new Intent(context, BiometricActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Unlike forwardingRulesActivity, rule creation has no server check or analytics key;
     * arguments are copied when non-null.
     */
    public static void forwardingRuleCreationActivity(Context context, Bundle arguments) {
        Intent intent = new Intent(context, ForwardingRuleCreationActivity.class);
        if (arguments != null) {
            intent.putExtras(arguments);
        }
        context.startActivity(intent);
    }

    public static void coligoLauncherActivity(Context context) {
        Intent intent = new Intent(context, ColigoLauncherActivity.class);
        context.startActivity(intent);
    }
}
