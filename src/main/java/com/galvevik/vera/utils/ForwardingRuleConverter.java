/*
 * Turns the codes carried by forwarding rules and presence states into text for display. Two
 * static tables, built once when the class loads, map filter codes and destination codes to string
 * resource ids. The label methods look codes up in these tables and fall back to the raw code, or
 * a fixed default, when no entry exists. computeDisplayLabel writes its result back into the
 * ForwardingRule it is given, while the other methods are stateless lookups that read strings from
 * the passed Context or the application context. Presence paths are matched by exact string
 * equality, so each supported state must be listed in both getResourceId and getDisplayableLabel.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ForwardingRule;

import java.util.HashMap;

public class ForwardingRuleConverter {

    public static final String FORWARDING_DEST_REJECTION = "REJECTION";
    public static final String FORWARDING_DEST_ENT_VOICEMAIL = "ENT_VM";
    public static final String FORWARDING_DEST_ENT_RCPT = "ENT_RCPT";
    public static final String FORWARDING_DEST_USER_HOME = "USER_HOME";
    public static final String FORWARDING_DEST_USER_MOBILE = "USER_MOBILE";

    /**
     * Every service destination starts with "~". isDestinationAsService treats any such prefix as
     * a service, and getForwardingDestinationLabel strips it from codes that have no table entry.
     */
    public static final String FORWARDING_DEST_SERVICE_AWAY_ATTENDANT = "~AwayAttendant";
    public static final String FORWARDING_DEST_SERVICE_AVAILABILITY_ATTENDANT = "~AvailabilityAttendant";
    public static final String FORWARDING_DEST_SERVICE_BOSS_SECRETARY = "~BossSecretary";
    public static final String FORWARDING_DEST_SERVICE_CALLBACK_ONBUSY = "~CallBackOnBusy";
    public static final String FORWARDING_DEST_SERVICE_CALLBACK_ONNOANSWER = "~CallBackOnNoAnswer";
    public static final String FORWARDING_DEST_SERVICE_CALL_QUEUING = "~CallQueuingService";
    public static final String FORWARDING_DEST_SERVICE_CALL_SCREENING = "~CallScreeningService";
    public static final String FORWARDING_DEST_SERVICE_PERSONAL_ATTENDANT = "~PersonalAttendantService";
    public static final String FORWARDING_DEST_SERVICE_RINGBACK_TONE = "~RingBackTone";

    /**
     * Presence types are "$"-separated paths from a broad activity down to a specific state. Only
     * the full paths below are matched, so these two prefixes get no view id and no label.
     */
    public static final String FORWARDING_PRESENCE_PROFESSIONAL = "$professionalActivity";
    public static final String FORWARDING_PRESENCE_PERSONAL = "$personalActivity";
    public static final String FORWARDING_PRESENCE_AVAILABLE = "$professionalActivity$atDesk$available";
    public static final String FORWARDING_PRESENCE_WORKING = "$professionalActivity$atDesk$working";
    public static final String FORWARDING_PRESENCE_MEETING = "$professionalActivity$notAtDesk$meeting$customerMeeting";
    public static final String FORWARDING_PRESENCE_TRAINING = "$professionalActivity$notAtDesk$meeting$courseTraining";
    public static final String FORWARDING_PRESENCE_TRAVELING = "$professionalActivity$notAtDesk$travelling";
    public static final String FORWARDING_PRESENCE_LUNCH = "$professionalActivity$notAtDesk$lunch";
    public static final String FORWARDING_PRESENCE_AWAY = "$personalActivity$away";
    public static final String FORWARDING_PRESENCE_SICK = "$personalActivity$sick";
    public static final String FORWARDING_PRESENCE_HOLIDAYS = "$personalActivity$holidays";

    /**
     * Maps a filter code to the string resource id for the which part of a rule. A specific caller
     * overrides the "A" entry wherever one is set.
     */
    private static final HashMap<String, Integer> whichMap = new HashMap<>();
    static {
        whichMap.put("A", R.string.forwarding_which_A_text);
        whichMap.put("X", R.string.forwarding_which_X_text);
        whichMap.put("E", R.string.forwarding_which_E_text);
        whichMap.put("I", R.string.forwarding_which_I_text);
    }

    /**
     * Maps a destination code to a string resource id. Every key here, not only the "~" ones,
     * counts as a service in isDestinationAsService.
     */
    private final static HashMap<String, Integer> whereMap;
    static {
        whereMap = new HashMap<String, Integer>();
        whereMap.put(FORWARDING_DEST_REJECTION, R.string.text_forwardingDest_REJECTION);
        whereMap.put(FORWARDING_DEST_ENT_VOICEMAIL, R.string.text_forwardingDest_ENT_VOICEMAIL);
        whereMap.put(FORWARDING_DEST_ENT_RCPT, R.string.text_forwardingDest_ENT_RCPT);
        whereMap.put(FORWARDING_DEST_USER_HOME, R.string.text_forwardingDest_USER_HOME);
        whereMap.put(FORWARDING_DEST_USER_MOBILE, R.string.text_forwardingDest_USER_MOBILE);
        whereMap.put(FORWARDING_DEST_SERVICE_AWAY_ATTENDANT, R.string.text_forwardingDest_SERVICE_AWAY_ATTENDANT);
        whereMap.put(FORWARDING_DEST_SERVICE_AVAILABILITY_ATTENDANT, R.string.text_forwardingDest_SERVICE_AVAILABILITY_ATTENDANT);
        whereMap.put(FORWARDING_DEST_SERVICE_BOSS_SECRETARY, R.string.text_forwardingDest_SERVICE_BOSS_SECRETARY);
        whereMap.put(FORWARDING_DEST_SERVICE_CALLBACK_ONBUSY, R.string.text_forwardingDest_SERVICE_CALLBACK_ON_BUSY);
        whereMap.put(FORWARDING_DEST_SERVICE_CALLBACK_ONNOANSWER, R.string.text_forwardingDest_SERVICE_CALLBACK_ON_NOANSWER);
        whereMap.put(FORWARDING_DEST_SERVICE_CALL_QUEUING, R.string.text_forwardingDest_SERVICE_CALL_QUEUING);
        whereMap.put(FORWARDING_DEST_SERVICE_CALL_SCREENING, R.string.text_forwardingDest_SERVICE_CALL_SCREENING);
        whereMap.put(FORWARDING_DEST_SERVICE_PERSONAL_ATTENDANT, R.string.text_forwardingDest_SERVICE_PERSONAL_ATTENDANT);
        whereMap.put(FORWARDING_DEST_SERVICE_RINGBACK_TONE, R.string.text_forwardingDest_SERVICE_RINGBACK_TONE);
    }

    /**
     * Returns the caller unchanged unless it is null or empty. The localized all-calls text is
     * used only when a Context is present, so an empty caller with a null Context is returned as
     * is.
     */
    public static String getForwardingSourceLabel(Context context, String specificCaller) {
        if (TextUtils.isEmpty(specificCaller) && context != null)
            return context.getString(R.string.label_all_calls);
        return specificCaller;
    }

    /**
     * Sets f.displayLabel, and sometimes f.label, in place, so f must be non-null. Three cases are
     * tried in order: an availability attendant destination, an unlabelled always-forward
     * rejection that can be shown as a blacklist entry, and otherwise the rule's own label.
     */
    public static void computeDisplayLabel (ForwardingRule f) {

        // Here the display label is the destination name, not the rule label, but an empty label
        // is still set to "No name".
        if (FORWARDING_DEST_SERVICE_AVAILABILITY_ATTENDANT.equals(f.destination)) {
            Resources res = App.getAppContext().getResources();
            f.displayLabel = res.getString(R.string.text_forwardingDest_SERVICE_AVAILABILITY_ATTENDANT);
            f.label = !TextUtils.isEmpty (f.label) ? f.label : "No name";
            return;
        } else if (FORWARDING_DEST_REJECTION.equals(f.destination) &&
                TextUtils.isEmpty(f.label) &&
                "AL".equals(f.forwardType)) {
            // unlabelled rejection rule: build a black list label from the filter
            String whichLabel = null;
            // A filter missing from whichMap leaves whichLabel null, which makes this branch fall
            // through to the generic label handling below.
            if (f.filter != null && whichMap.containsKey(f.filter)) {
                Resources res = App.getAppContext().getResources();
                whichLabel = res.getString(whichMap.get(f.filter));
            }
            // For filter "A" a specific caller wins over the table text. For example, filter "A"
            // with caller "1234" gives the blacklist text formatted with "1234".
            if ("A".equals(f.filter) && !TextUtils.isEmpty(f.specificCaller)) {
                whichLabel = f.specificCaller;
            }
            // Example: destination REJECTION, empty label, type "AL" and filter "X" give the
            // blacklist format string filled with the text for "X". With filter "Z" the method
            // instead ends with label and displayLabel both "No name".
            if (whichLabel != null) {
                Resources res = App.getAppContext().getResources();
                f.displayLabel = String.format(res.getString(R.string.text_forwardingLabel_BlackList), whichLabel);
                return;
            }
        }
        // Reached by every rule not handled above, including rejection rules whose filter had no
        // text.
        if (TextUtils.isEmpty(f.label))
            f.label = "No name";
        f.displayLabel = f.label;


    }

    /**
     * Returns true for any table key, including non-"~" codes such as USER_HOME, and for any code
     * starting with "~". For example, "~Custom" gives true and a phone number gives false. Null or
     * empty gives false.
     */
    public static boolean isDestinationAsService(String destination) {
        if (TextUtils.isEmpty(destination))
            return false;
        return whereMap.containsKey(destination) || destination.startsWith("~");
    }

    /**
     * context must be non-null on every path. Known codes get their localized text, and any other
     * code is returned with all "~" characters removed, so "~Custom" becomes "Custom".
     */
    public static String getForwardingDestinationLabel(Context context, String destination) {
        if (TextUtils.isEmpty(destination)) {
            return context.getResources().getString(R.string.text_forwardingDest_UNKNOWN);
        }
        if (whereMap.containsKey(destination)) {
            return context.getResources().getString(whereMap.get(destination));
        }
        return destination.replace("~", "");
    }

    /**
     * Follows the same rule as computeDisplayLabel: filter "A" plus a caller gives the caller.
     * Unknown filters, including null, are returned unchanged.
     */
    public static String getForwardingWhichLabel(Context context, String filter, String specificCaller) {
        if (!TextUtils.isEmpty (specificCaller) && "A".equals (filter)) {
            return specificCaller;
        }
        Resources res = context.getResources();
        return whichMap.containsKey(filter) ? res.getString(whichMap.get(filter)) : filter;
    }

    /**
     * forwardType must be non-null, because a switch on a null String throws NullPointerException.
     * Unknown types are returned as given.
     */
    public static String getForwardingWhenLabel(Context context, String forwardType, int timeout) {
        switch (forwardType) {
            case "AL" :
                return context.getResources().getString(R.string.forwarding_when_AL_text);
            case "UR" :
                return context.getResources().getString(R.string.forwarding_when_UR_text);
            case "NA" :
                // timeout is read as milliseconds and cut to whole seconds: 20000 gives 20 and
                // 1500 gives 1. A value of 1000 or less gives 0, because the test is strictly
                // greater than.
                int duration = timeout > 1000 ? timeout / 1000 : 0;
                String durationLabel = String.format(context.getResources().getString(R.string.forwarding_when_NA_text), duration);
                return durationLabel;
            case "OB" :
                return context.getResources().getString(R.string.forwarding_when_OB_text);
        }
        return forwardType;
    }

    /**
     * Maps a full presence path to a view id by exact match. Anything else, including the two
     * prefix constants and null, gives -1.
     */
    public static int getResourceId(String type) {
        if (FORWARDING_PRESENCE_AVAILABLE.equals(type))
            return R.id.state_available;
        if (FORWARDING_PRESENCE_WORKING.equals(type))
            return R.id.state_working;
        if (FORWARDING_PRESENCE_MEETING.equals(type))
            return R.id.state_meeting;
        if (FORWARDING_PRESENCE_TRAINING.equals(type))
            return R.id.state_training;
        if (FORWARDING_PRESENCE_TRAVELING.equals(type))
            return R.id.state_travelling;
        if (FORWARDING_PRESENCE_LUNCH.equals(type))
            return R.id.state_lunch;
        if (FORWARDING_PRESENCE_AWAY.equals(type))
            return R.id.state_away;
        if (FORWARDING_PRESENCE_SICK.equals(type))
            return R.id.state_sick;
        if (FORWARDING_PRESENCE_HOLIDAYS.equals(type))
            return R.id.state_vacation;
        return -1;
    }

    /**
     * Matches the same exact set as getResourceId but returns the localized state text, or an
     * empty string for any other type.
     */
    public static String getDisplayableLabel(Context context, String type) {
        if (FORWARDING_PRESENCE_AVAILABLE.equals(type))
            return context.getString(R.string.text_presenceState_AVAILABLE);
        if (FORWARDING_PRESENCE_WORKING.equals(type))
            return context.getString(R.string.text_presenceState_WORKING);
        if (FORWARDING_PRESENCE_MEETING.equals(type))
            return context.getString(R.string.text_presenceState_CUSTOMER_MEETING);
        if (FORWARDING_PRESENCE_TRAINING.equals(type))
            return context.getString(R.string.text_presenceState_COURSE_TRAINING);
        if (FORWARDING_PRESENCE_TRAVELING.equals(type))
            return context.getString(R.string.text_presenceState_TRAVELLING);
        if (FORWARDING_PRESENCE_LUNCH.equals(type))
            return context.getString(R.string.text_presenceState_LUNCH);
        if (FORWARDING_PRESENCE_AWAY.equals(type))
            return context.getString(R.string.text_presenceState_AWAY);
        if (FORWARDING_PRESENCE_SICK.equals(type))
            return context.getString(R.string.text_presenceState_SICK);
        if (FORWARDING_PRESENCE_HOLIDAYS.equals(type))
            return context.getString(R.string.text_presenceState_HOLIDAYS);
        return "";
    }
}
