/*
 * Holds the signed-in user's profile, read from the server's Info endpoint, plus the calls that
 * change parts of it. fetch decides whether to reuse the cached profile or call getData, which
 * first registers the "myselfL" realtime listener when needed. getData parses the response with
 * Gson, derives flags such as Matrix backup rights, legacy Camel mode and softphone masks, and
 * stores the result as the shared static instance. It then posts that instance as a sticky
 * EventBus event. Most update methods send a PUT or POST to a server URI taken from the profile,
 * then either refetch, patch the cached field, or repost the instance so views drop a change the
 * server refused.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.NetworkStateSender;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.core.rest.UserProfileException;
import com.galvevik.vera.utils.CrashlyticsUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.InvalidClassException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    /**
     * Holds a current and a next presence entry, each with a state, a custom state and start and
     * end timestamps.
     */
    public class PresenceResponse {

        public current current;
        public next next;
    }

    /**
     * Endpoint read by getData. Its response body is the full profile in JSON.
     */
    private static final String URL_INFO = ConstsRest.V2_BASE_CONFIG.concat("Info");
    /**
     * Profile from the last successful getData. It stays null until then, and reset sets it back
     * to null.
     */
    private static UserProfile instance = null;

    /**
     * Set by fetchAndPublishState and cleared inside getData's success path. It stays set across
     * failed fetches until a fetch succeeds.
     */
    private static boolean PUBLISH_NETWORKSTATE = false;

	/**
	 * Created once on the first getData call with that call's context, then shared by all later
	 * calls and by getPermanentForwardingRules.
	 */
	private static ApplicationCapabilities serverCapabilities = null;

	/**
	 * Placeholder profile built in the static block. It is never stored in instance.
	 */
	public static final UserProfile INITIALIZED_WITH_ERRORS;

    public boolean isAcdGroupMember = false;

    public Extension extension = new Extension();


    public Groups [] groups = new Groups[0];

    /**
     * Forwarding counts returned by getForwardingSummary.
     */
    public static class ForwardingsSummary{
        public final int amountTotalRules;
        public final int amoutActiveRules;

        public ForwardingsSummary(int amountTotalRules, int amoutActiveRules) {
            this.amountTotalRules=amountTotalRules;
            this.amoutActiveRules=amoutActiveRules;
        }
    }

    public static class Forwarding {
        public String[] filtersOnTargetNumber = null;
        public String filter; // A for always
        public String filterOnCallCategory; // ALL, EXTERNAL, INTERNAL, INTERNAL_MY_GROUP
        public String forwardType; // AL for all lines
        public String destination;
        public boolean activated;
        public String specificCaller;
        public String[] presenceStateFilter = new String[0];
		public String restUri;
		public boolean isMainForPresenceState; // extra parameter for the .. Attendant function.
    }

    /**
     * Filled by Gson from the Info response. The methods below scan it and assume it is non-null,
     * except getForwardingSummary, which checks for null.
     */
    public Forwarding[] forwardings = new Forwarding[0];
    public class User {
        public String customCallerID = null;
        public String alias;
        public String calendar;
        public String callerId = null;
        public String customCallerIDChoice = null;
        public String customPresenceState = null;
        public String presenceState = null;
        public boolean displayFirstNameFirst = false;
        public String homeNumber=null;
        public boolean isACDSupervisor=false;
        public String nextCalendarPresenceState=null;
        public String timeNextCalendarPresenceState=null;
        public String login=null;
        public boolean restrictPersonalCallsToMobileTerminal=false;
        public String restUri=null;
		public String language = null; // language for vera components (zoom, coligo...)
		public String specificLanguage = null; // language for the ivr.
        public boolean privateBillOnRestrictedCallFromMobilePhone = false;
    }
    public User user = new User();

    public class Extension
    {
        public String addressNumber=null;
        public boolean dnd = false;
        public boolean hideCallerID=false; // manual setting profil presentation id
        public String internalAddressID=null;
        public boolean isACDAgent=false;
        public boolean isSwitchBoardAllowed = false;
        public boolean isSmartGroupHistory=false;

        // ACD
        public boolean operatorPaused = false;
        public String operatorStatus=null;
        public boolean optInOutCallRecorded=false;

        public boolean optOutCallRecorded=false;
        public boolean useSoftphoneOnRoamingMobile = false;
        public String telephonicState=null;
        public boolean dropCallWaiting=false;
        public String[] pstnNumbers= new String[0];
        public String restUri= null;


		public String urlPhoto = null;
    }



    public class Enterprise
    {
        public String countryCode=null;
        public String dialPrefix=null;
        public String enterpriseVM=null;
        public String fullName=null;
        public String name=null;
        public String clusterZone=null;
        public boolean allowPrivateBillOnRestrictedCallFromMobilePhone=false;
        public String matrixKeyBackupPolicy = "UNKNOWN";
    }
    public Enterprise ent;

    public class ZoomService
    {
        public String appKey= null;
        public String appSecret=null;
        public String dialInNumber = null;
        public String id = null;
        public String token = null;
        public class PersonalRoomService {
            public String room = null;
            public String zoomUrl = null;
        }
        public PersonalRoomService PersonalRoom = null;

        public class Room {
            public String alias = null;
            public String label = null;
            public String zoomUrl = null;
            public String room = null;
            public String zoomUrlPrivate = null;
        }

        public Room[] rooms = new Room[0];

    }

    public class Coligo
    {
        public class PersonalRoom
        {
            public String coligoUrl=null;
            public String coligoUrlPrivate=null;
        }
        public PersonalRoom PersonalColigoRoom=null;
    }

    public static class Matrix
    {
        public boolean isChatRoomAdministrator = false;
        public boolean isPublicEncryptedAllowed= false;
        public boolean isPublicUnEncryptedAllowed= true;
        public boolean isAnnoucementEncryptedAllowed=false;
        public boolean isAnnoucementUnEncryptedAllowed=true;
        public boolean isPrivateEncryptedAllowed=false;
        public boolean isPrivateUnEncryptedAllowed=true;
        public String loginType;
        public String istraASPrefix;
        public String userType;
        public String urlHomeServer;
        public String userName;
        public String userID;
        public String password;
        public String istraPushKey;
        public String istraPushGwURL;
        public boolean isDirectEncryptedAllowed=false;
        public boolean isDirectUnencryptedAllowed=true;
		public int userPower;
        public boolean secureAllowed;
        public String matrixPassphraseSalt = null;
        /**
         * Built in getData as the cluster ID and matrixPassphraseSalt joined by a fixed separator.
         * It is null when there is no salt.
         */
        public String psp = null;//PassphraseSalt (PSP)
        public boolean isBackupKeysAutomatedAllowed = false;
        public boolean isBackupKeysManualAllowed = false;
        public boolean isSearchExternalContactAllowed=false;
    }

    public class ExternalServices
    {
        public Matrix Matrix=null;
        public ZoomService Zoom=null;
        public Coligo Coligo=null;
    }
    public ExternalServices externalServices = null;
    /**
     * Both flags are derived in getData from externalServices, not read from the JSON as-is.
     */
    public boolean isMatrixSupported = false;
    public boolean isColigoSupported = false;
    public String clusterID;

    public class current
    {
        public String customPresenceState;
        public String presenceState;
        public String startTimestamp;
        public String endTimestamp;
    }
    public class next{
        public String customPresenceState;
        public String presenceState;
        public String startTimestamp;
        public String endTimestamp;
    }
    public class CustomCallerID{
        public CallerId.Sms sms;
        public CallerId.Call call;
    }
    public CustomCallerID customCallerIDs;
    public boolean isAvailabilityAttendantAllowed = false;
    public boolean loadProOnOffElligibility = false;
    public boolean isTemporaryGreetingActivated = false;
    public boolean isExternalCalendarSyncAllowed = false;
    public boolean isCamel = false;
    public boolean isConvergent=false;
    public String currentPlmnNumber = null;


    public boolean isSoftphoneAllowed = false; // Do the user actually subscribes to the softphone option
    public boolean isSoftphoneSecureAllowed = false;

    public boolean isGSMAllowed = true; // Do the user belong to an cluster that do not support native app ?
    public boolean useSoftphoneOverGSM = false;

    // REST Routes redirections
    public String istraMode;
    public String restUriContact;
    public String placeCallUri = null;

    public String userId;
    public String userName;
    /**
     * Built in getData as the user alias, a dash and userId. For example, alias "abc" and userId
     * "42" give "abc-42".
     */
    private String fullUserId=null; // alias and userId joined, used by isMyself

    /**
     * Posted on EventBus by updatePassword. On failure istraException carries the server's reason
     * code, or null when the error was not a GenericException.
     */
    public class PasswordUpdateStatus{
        public final boolean success;
        public final String istraException;

        PasswordUpdateStatus(boolean success, String exception) {
            this.success = success;
            this.istraException = exception;
        }
    }

    /**
     * Sends the new password to the user's REST URI. JSONObject.quote escapes and quotes the
     * value, so quotes or backslashes in the password keep the body valid JSON. The result is only
     * reported through a PasswordUpdateStatus event, and the cached profile is not changed.
     */
    public void updatePassword(String newPassword){
        String sendUri = "/restletrouter/".concat(user.restUri);
        String jsonBody = "{\"password\": " + JSONObject.quote(newPassword) + "}";

        RestClient.getInstance().executePut(App.getAppContext(), sendUri, null, jsonBody, new RestCallback(true) {
            @Override
            public void onSuccess(Reader response) {
                EventBus.getDefault().post(new PasswordUpdateStatus(true,null));
            }

            @Override
            public void onError(Exception e) {
                boolean isGenericException = e instanceof GenericException;
                GenericException exception =null;
                if (isGenericException) {
                    exception = (GenericException) e;
                }
                // Only a GenericException carries a reason code. Any other failure reports null.
                String istraReaseCode=isGenericException?((GenericException) e).getIstraReasonCode():null;
                EventBus.getDefault().post(new PasswordUpdateStatus(false,istraReaseCode));
            }
        });
    }
    /**
     * Does nothing when the value already matches the cached one. On success it refetches with
     * forceCall true, so subscribers get the new value through the refreshed sticky instance
     * rather than from a local patch.
     */
    public void updateDisplayFisrtNameFirst(boolean newValue) {
        if (newValue == user.displayFirstNameFirst) {
            return;
        }
        String sendUri = "/restletrouter/".concat(user.restUri);
        String jsonBody = "{\"displayFirstNameFirst\": " + newValue + "}";

        RestClient.getInstance().executePut(App.getAppContext(), sendUri, null, jsonBody, new RestCallback() {
            @Override
            public void onSuccess(Reader json) {
                Logger.d("Success displayFirstNameFirst");
                fetch(App.getAppContext(), true);
                // No adhoc async update. We will request new info and publish result when ready
            }
            @Override
            public void onError(Exception e) {
                Logger.w("Error updating displayFirstNameFirst!");
            }
        });
    }

    /**
     * newIVRLanguage must be non-null, because equals is called on it. The value goes into the
     * JSON body without escaping, and on success the profile is refetched.
     */
    public void updateIVRLanguage(String newIVRLanguage)
    {
        if (newIVRLanguage.equals(user.specificLanguage)) {
            return;
        }
        String sendUri = "/restletrouter/".concat(user.restUri);
        String jsonBody = "{\"specificLanguage\": \"" + newIVRLanguage + "\"}";

        RestClient.getInstance().executePut(App.getAppContext(), sendUri, null, jsonBody, new RestCallback() {
            @Override
            public void onSuccess(Reader json) {
                fetch(App.getAppContext(), true);
                // No adhoc async update. We will request new info and publish result when ready
            }
            @Override
            public void onError(Exception e) {
                Logger.w("Error updating specificLanguage!");
            }
        });
    }
    static {
		// Readable fallback values that can be shown when no real profile could be loaded.
		INITIALIZED_WITH_ERRORS = new UserProfile();
		INITIALIZED_WITH_ERRORS.user.callerId = "unknown";
		INITIALIZED_WITH_ERRORS.user.presenceState = "failed to connect";
    }

    /**
     * Package-private so instances come only from Gson in getData or from the static block.
     */
    UserProfile() { // cannot be created directly
    }

	public static void createInstance() throws InvalidClassException {
		throw new InvalidClassException("UserProfile.createInstance is only intended for unit testing!");
	}

	/**
	 * Clears the cached profile. The next fetch can then no longer take the cached branch and goes
	 * to the server.
	 */
	public static void reset()
	{
		instance=null;
	}

    /**
     * realtimeAvailable adds a listenerName header for "myselfL", so the server can tie the
     * request to that realtime listener. When it is false, a plain request is sent. All failures,
     * including a parse failure, end in postError, and on failure the previous instance is left
     * untouched.
     */
    private static void getData(final Context context, boolean realtimeAvailable) {
		if (serverCapabilities == null) {
			serverCapabilities = new ApplicationCapabilities(context);
		}
        boolean isSoftphoneSettingV2Supported = serverCapabilities.isSoftphoneSettingsV2Supported();
        // Only the older GSM API path needs this, so it is false whenever the V2 softphone
        // settings are supported.
        boolean isSoftphoneOverGSMSupported = !isSoftphoneSettingV2Supported && serverCapabilities.isSoftphoneOverGSMNewAPISupported();
        Map<String, String> headers = null;
        if (realtimeAvailable) {
            headers = new HashMap<>();
            headers.put("listenerName", "myselfL");
        }
        RestClient.getInstance().executeGet(context, URL_INFO, headers, new RestCallback() {
            @Override
            public void onSuccess(Reader json) {
                String body = null;
                try {
                    body = Strings.getStringFromReader(json);
					// An empty body is treated as a failure and gives a null profile, just like
					// JSON that Gson maps to null.
					UserProfile newInstance = body.isEmpty() ? null : new Gson().fromJson(body, UserProfile.class);
                    if (newInstance == null) {
                        postError("Response empty or unparsable");
                        return;
                    }
                    // Coligo counts as supported only when the personal Coligo room object is
                    // present in the JSON.
                    newInstance.isColigoSupported = newInstance.externalServices !=null
                            && newInstance.externalServices.Coligo !=null
                            && newInstance.externalServices.Coligo.PersonalColigoRoom !=null;

                    // Matrix counts as supported only when its block exists and secureAllowed is
                    // true, not just when the block is present.
                    newInstance.isMatrixSupported = newInstance.externalServices!=null
							&& newInstance.externalServices.Matrix!=null
                            && newInstance.externalServices.Matrix.secureAllowed;

                    Logger.i("has Matrix ?" + newInstance.isMatrixSupported);

                    if(newInstance.isMatrixSupported){
                        // Without a salt, no psp can be built, so both backup modes are turned off
                        // whatever the enterprise policy says.
                        if(TextUtils.isEmpty(newInstance.externalServices.Matrix.matrixPassphraseSalt)) {
                            Logger.w(("Matrix allowed. No salt defined. Backup keys not started."));
                            newInstance.externalServices.Matrix.isBackupKeysAutomatedAllowed = false;
                            newInstance.externalServices.Matrix.isBackupKeysManualAllowed = false;
                            newInstance.externalServices.Matrix.psp = null;
                        }
                        else{
                            newInstance.externalServices.Matrix.psp=newInstance.clusterID+"??/"+newInstance.externalServices.Matrix.matrixPassphraseSalt;

                            // Maps the enterprise policy to the two backup rights. For example,
                            // "AutomatedPassphraseOnly" gives automated true and manual false. Any
                            // unknown value, such as the "UNKNOWN" default, turns both off.
                            switch (newInstance.ent.matrixKeyBackupPolicy){
                                case "UserChoiceOfAutomatedOrManualPassphrase": {
                                    newInstance.externalServices.Matrix.isBackupKeysAutomatedAllowed = true;
                                    newInstance.externalServices.Matrix.isBackupKeysManualAllowed = true;
                                    break;
                                }
                                case "AutomatedPassphraseOnly": {
                                    newInstance.externalServices.Matrix.isBackupKeysAutomatedAllowed = true;
                                    newInstance.externalServices.Matrix.isBackupKeysManualAllowed = false;
                                    break;
                                }
                                case "ForceManualPassphrase":{
                                    newInstance.externalServices.Matrix.isBackupKeysAutomatedAllowed = false;
                                    newInstance.externalServices.Matrix.isBackupKeysManualAllowed = true;
                                    break;
                                }
                                default: {
                                    newInstance.externalServices.Matrix.isBackupKeysAutomatedAllowed = false;
                                    newInstance.externalServices.Matrix.isBackupKeysManualAllowed = false;
                                    Logger.w(("Matrix backup keys not started. No Policy backup"));
                                }
                            }
                        }
                    }
                    // backward compatibility fall back to istraMode
                    if (!body.contains("isCamel")) {
                        Logger.d("Override isCamel/convergent by legacy istraMode");
                        // This is a plain text search of the raw body, so any "isCamel" substring
                        // anywhere in the response skips this override. Otherwise istraMode
                        // "mobile" sets both isCamel and isConvergent to true, and any other
                        // value, or null, sets both to false.
                        newInstance.isCamel = newInstance.istraMode != null && newInstance.istraMode.equals("mobile");
                        newInstance.isConvergent = newInstance.isCamel;
                    }
                    // Stored with the restletrouter prefix added here, so callers can use it as a
                    // full path.
                    if (newInstance.placeCallUri != null) {
                        newInstance.placeCallUri = "/restletrouter/".concat(newInstance.placeCallUri);
                    }

                    // Protect the cluster property while the migration is running
                    newInstance.isSoftphoneSecureAllowed = newInstance.isSoftphoneAllowed && newInstance.isSoftphoneSecureAllowed;

                    // Protect the profile property while the migration is running and is still stored in extension
                    newInstance.extension.useSoftphoneOnRoamingMobile = newInstance.isSoftphoneAllowed && newInstance.extension.useSoftphoneOnRoamingMobile;

                    // isMyself compares against this value.
                    newInstance.fullUserId = newInstance.user.alias+"-"+newInstance.userId;

                    Logger.d("isSoftphoneSettingsV2Supported ? " + isSoftphoneSettingV2Supported + "isGSMAllowed ?" + newInstance.isGSMAllowed + " is camel ? " + newInstance.isCamel + " is convergent ?" + newInstance.isConvergent);
                    //TODO probably smarter to handle the caching to us as well. Investigate later.
                    instance = newInstance;
                    // Update cached information
                    PresenceStateSaver.getInstance().setLastServerState(instance.user.presenceState,
                            instance.user.nextCalendarPresenceState, instance.user.timeNextCalendarPresenceState);
                    // Inform interested components on information update
                    EventBus.getDefault().postSticky(instance);
                    // The sticky post means subscribers registering later still receive this
                    // profile.
                    CrashlyticsUtils.setUserInfoKey(instance.userId, instance.userName);

                    //TODO In future, a migration step should handle this part.
                    if (isSoftphoneSettingV2Supported) { // Handle special rules for softphone settings
                        // The order of these branches matters. Without GSM, the local settings
                        // follow isSoftphoneAllowed. Without the softphone option, they are forced
                        // off. If neither local setting exists yet, they take isSoftphoneAllowed,
                        // which is true at that point. In every other case the user's existing
                        // choice is kept.
                        if (!newInstance.isGSMAllowed) {
                            // GSM not supported -> softphone is on by default
                            forceSoftphoneSettings(context, newInstance.isSoftphoneAllowed);
                        } else if (!newInstance.isSoftphoneAllowed) {
                            // softphone not supported. Systematically turn all off
                            forceSoftphoneSettings(context, false);
                        } else if (!Settings.isSettingSoftphoneOn4GExists(context) && !Settings.isSettingSoftphoneOnWifiExists(context) ) {
                            // Fist login. use default
                            forceSoftphoneSettings(context, newInstance.isSoftphoneAllowed);
                        }
                    } else {
                        // Only this branch can send the network state. It clears the flag first,
                        // so the Log.fetch step below is then skipped.
                        if (!newInstance.isCamel && isSoftphoneOverGSMSupported) { // System apps is real controled by users
                            initSettings(context);
                            if (PUBLISH_NETWORKSTATE) {
                                PUBLISH_NETWORKSTATE = false;
                                new NetworkStateSender(context).sendNetworkState();
                            }
                        }
                    }
                    // Reached when the flag is still set, either on the V2 path or when the branch
                    // above did not run.
                    if (PUBLISH_NETWORKSTATE) {
                        Log.fetch(context, true);
                        PUBLISH_NETWORKSTATE = false;
                    }
                } catch (Exception e) {
                    // Any exception while deriving fields is reported with the raw body for
                    // diagnosis. instance is only replaced if the failure comes after the
                    // assignment above.
                    postError("Unexpected error retrieving userprofile. body [" + body + "] error " + e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                postError(e.getMessage());
            }
        });
    }

    /**
     * Logs the error and posts a non-sticky UserProfileException, so only subscribers registered
     * at that moment see it.
     */
    private static void postError(String error) {
        Logger.w("Error on parsing UserProfile. " + error);
        UserProfileException upe = new UserProfileException(error);
        EventBus.getDefault().post(upe);
    }

    /**
     * Like fetch, but also marks the next successful getData to publish network state.
     */
    public static void fetchAndPublishState(final Context context, boolean forceCall) {
        PUBLISH_NETWORKSTATE = true;
        fetch(context, forceCall);
    }

    /**
     * If the "myselfL" realtime listener is not ready, it is installed first, and the data request
     * waits for its callback. With a failed install, the request is sent without the listener
     * header. With the listener ready, a cached profile is just reposted unless forceCall is true.
     * Note that forceCall is ignored while the listener is being installed, because the install
     * always leads to a server request.
     */
    public static void fetch(final Context context, boolean forceCall) {
        App application = (App) context.getApplicationContext();
        RealtimeListeners realtimeListeners = application.getRealtimeListeners();
        if (!realtimeListeners.isListenerReady("myselfL")) {
            realtimeListeners.addListener("myselfL", new RealtimeListeners.RTCallback() {
                @Override
                public void realtimeSuccess(String listenerName) {
                    getData(context, true);
                }
                @Override
                public void realtimeFailed(String listenerName, String reason) {
                    Logger.w("Cannot install the realtime");
                    getData(context, false);
                }
            });
        } else if (!forceCall && instance != null) {
            EventBus.getDefault().postSticky(instance);
        } else {
            getData(context, true);
        }
    }

    /**
     * May return null before the first successful fetch or after reset.
     */
    public static UserProfile getCurrent() {
        return instance;
    }



    /**
     * Uses isAcdGroupMember from the top-level JSON, not extension.isACDAgent.
     */
    public boolean isACDAgent() {
        Logger.d("Is acd agent and group's member ? " + isAcdGroupMember);
        return isAcdGroupMember;
    }

    /**
     * Looks only at the first activated rule whose destination is "~AvailabilityAttendant", and
     * returns whether the user's current presence state is in that rule's presenceStateFilter. As
     * a side effect, it marks that rule as main when it applies to all call categories and has no
     * target-number filter. Rules it never reaches keep their current flag.
     */
    public boolean isAvailabilityAttendantEnabled() {
        if (!isAvailabilityAttendantAllowed) {
            return false;
        }
        for (Forwarding f : forwardings) {
			if (f.activated && "~AvailabilityAttendant".equals(f.destination)) {
			    boolean isCurrent = Arrays.asList(f.presenceStateFilter).contains(user.presenceState);
			    f.isMainForPresenceState = (f.filterOnCallCategory == null || f.filterOnCallCategory.equals("ALL")) && f.filtersOnTargetNumber == null;
				return isCurrent;
			}
		}
        return false;
    }

    /**
     * Counts all rules and the activated ones. For example, three rules with two activated give
     * (3, 2). A null or empty array gives (0, 0).
     */
    public ForwardingsSummary getForwardingSummary() {
        int activeRulesCount=0;
        if (forwardings==null||forwardings.length<1) {
            return new ForwardingsSummary(0,0);
        } else {
            for (Forwarding forward : forwardings
            ) {
                if (forward.activated) {
                    activeRulesCount++;
                }
            }
            return new ForwardingsSummary(forwardings.length,activeRulesCount);
        }
    }

    /**
     * Returns no rules when the extension reports a non-null telephonic state other than
     * "forwarded" and the availability attendant is not in effect. A null state does not block.
     * This relies on serverCapabilities having been set by an earlier getData. The call to
     * isAvailabilityAttendantEnabled above also refreshes the isMainForPresenceState flag that the
     * first branch filters on.
     */
    public Forwarding[] getPermanentForwardingRules() {
        boolean isAvailability = this.isAvailabilityAttendantEnabled();
        if (extension.telephonicState != null && !"forwarded".equalsIgnoreCase(extension.telephonicState) && !isAvailability) {
            return new Forwarding[0];
        }
        List<Forwarding> rules = new ArrayList<>();
		if (serverCapabilities.isAvailabilityAttendantSupported() ){
        	for (Forwarding f : forwardings) {
        		if (f.activated && f.isMainForPresenceState) {
					rules.add(f);
        		}
			}
		} else {
        	// Without attendant support, a rule counts as permanent only if it is activated,
        	// always applies ("A"), covers all lines ("AL"), and has no specific caller, no
        	// category limit other than ALL, and no target-number filter.
        	for (Forwarding f : forwardings) {
				if (f.activated && "A".equals(f.filter) && "AL".equals(f.forwardType)
						&& TextUtils.isEmpty(f.specificCaller)
						&& (f.filterOnCallCategory == null || f.filterOnCallCategory.equals("ALL"))
						&& f.filtersOnTargetNumber == null) {
					rules.add(f);
				}
			}
		}
        return rules.toArray(new Forwarding[0]);
    }

    /**
     * Builds a body such as {"publicInfo":{"manualCustomPresenceState":"Busy"}}, with JSONObject
     * handling the escaping. With org.json, a null status removes the key, leaving an empty
     * publicInfo. If a JSONException occurs, it is logged and whatever was built so far is
     * returned.
     */
    private static String buildJsonBodyCustomStatus(String customStatus){

        JSONObject json = new JSONObject();

        try {
            JSONObject publicInfo = new JSONObject();
            publicInfo.put("manualCustomPresenceState", customStatus);
            json.put("publicInfo", publicInfo);
        }catch (JSONException e) {
            Logger.w(e.getMessage());
        }
        return json.toString();
    }

    /**
     * Starts a pause only when newState is true and the operator status on the cached instance is
     * not "LOGOUT". Any other case sends the stop request. The request body, with the reason ID
     * when one is given, is sent only with the start request. For example, newState true while
     * logged out sends operatorStopPause with a null body.
     */
    public void switchOperatorStatusPause(Context context, boolean newState, String reason) {
		String sendUri = ConstsRest.V2_BASE_CONFIG.concat("Extension/")
				.concat(extension.internalAddressID).concat(newState && !"LOGOUT".equals(instance.extension.operatorStatus)
                        ? "/operatorStartPause" : "/operatorStopPause");
		String jsonBody = "{}";
        if (reason != null) {
			jsonBody = String.format("{\"acdPauseReasonID\":  \"%1$s\"}", reason);
        }

		RestClient.getInstance().executePost(context, sendUri, null, newState && !"LOGOUT".equals(instance.extension.operatorStatus) ? jsonBody : null, new RestCallback() {
            @Override
            public void onError (Exception e){
                Logger.d("Error while trying to send the operator status change request to the server.");
                if (e instanceof GenericException) {
                    // Reposting the unchanged profile lets subscribers reset controls the user
                    // switched locally.
                    EventBus.getDefault().postSticky(instance);
                }
            }
        });
        FirebaseHandler.logAnalytics(context, newState && !"LOGOUT".equals(instance.extension.operatorStatus) ? "acd_startPause" : "acd_stopPause");
    }

    /**
     * Calls login when the cached status is "LOGOUT" or newState is true. Logout is sent only when
     * newState is false and the status is not "LOGOUT". The analytics event uses the same
     * condition.
     */
    public void switchOperatorStatusLogin(Context context, boolean newState)
    {
        // TODO bind all on switchOperatorStatus
        String sendUri = ConstsRest.V2_BASE_CONFIG.concat("Extension/").concat(extension.internalAddressID)
                .concat("LOGOUT".equals(instance.extension.operatorStatus) || newState ? "/operatorLogin" : "/operatorLogout");

        RestClient.getInstance().executePost(context, sendUri, null, null, new RestCallback() {
            @Override
            public void onSuccess (Reader json)
            {
                Logger.d("operator status json response : " + Strings.getStringFromReader(json));
            }

            @Override
            public void onError (Exception e){
                Logger.d("Error while trying to send the operator status change request to the server.");
                if (e instanceof GenericException) {
                    EventBus.getDefault().postSticky(instance);
                }
            }
        });
        FirebaseHandler.logAnalytics(context, "LOGOUT".equals(instance.extension.operatorStatus) || newState ? "acd_login" : "acd_logout");
    }

    /**
     * On success only the cached instance field is patched, with no refetch. On failure the
     * unchanged instance is reposted as a non-sticky event, so listeners can restore the old
     * switch state.
     */
    public void switchOptCallRecorded(Context context, final boolean status)
    {
        String sendUri = "/restletrouter/".concat(extension.restUri);
        String jsonBody = "{\"optOutCallRecorded\": " + status + "}";

        RestClient.getInstance().executePut(context, sendUri, null, jsonBody, new RestCallback() {
            @Override
            public void onSuccess (Reader reader){
                Logger.d("On success call recorded, should we get a new /Info request");
                instance.extension.optOutCallRecorded=status;
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                EventBus.getDefault().post(instance);
            }
        });
    }

    /**
     * Same pattern as switchOptCallRecorded, applied to the user's
     * restrictPersonalCallsToMobileTerminal setting.
     */
    public void switchRestrictPersonalCalls(Context context, final boolean status)
    {
        String sendUri = "/restletrouter/".concat(user.restUri);
        String jsonBody = "{\"restrictPersonalCallsToMobileTerminal\": " + status + "}";

        RestClient.getInstance().executePut(context, sendUri, null, jsonBody, new RestCallback() {
            @Override
            public void onSuccess (Reader reader){
                Logger.d("On success restrictPersonal calls. should we get a new /Info request");
                instance.user.restrictPersonalCallsToMobileTerminal=status;
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                EventBus.getDefault().post(instance);
            }
        });
    }


    /**
     * The analytics event is logged even when the request is then skipped because restUriContact
     * is missing. On success the profile is refetched, so the new status reaches subscribers
     * through the sticky instance.
     */
    public void updateCustomStatus(final Context context, String presence) {
        FirebaseHandler.logAnalytics(context, "custom_presence_change");

		if (restUriContact == null) {
			Logger.w("RestURI does not exists. This is unexpected");
			return;
		}
		String jsonBody = buildJsonBodyCustomStatus(presence);
		String sendUri = "/restletrouter/".concat(restUriContact);

        RestClient.getInstance().executePut(context, sendUri, null, jsonBody, new RestCallback() {
            @Override
            public void onSuccess(Reader json) {
                Logger.d("Success");
                // No adhoc async update. We will request new info and publish result when ready
                fetch(context, true);
            }
            @Override
            public void onError(Exception e) {
                Logger.w("Error " + e.getMessage());
            }
        });
    }

    /**
     * On success this patches the extension of the profile the method was called on. The unchanged
     * instance is reposted only for GenericException failures.
     */
    public void updateSoftphoneRoamingEnabled(final Context context, final boolean status) {
        String jsonBody = "{ \"useSoftphoneOnRoamingMobile\":" + status + " }";

        String restUri = "/restletrouter/".concat(extension.restUri);
        RestClient.getInstance().executePut(context, restUri, null, jsonBody, new RestCallback() {
            @Override
            public void onSuccess (Reader json)
            {
                extension.useSoftphoneOnRoamingMobile = status; // ok to set it here ?
            }

            @Override
            public void onError (Exception e){
                Logger.w("Error while trying to updated setting useSoftphoneOnRoamingMobile." + e.getMessage());
                if (e instanceof GenericException) {
                    EventBus.getDefault().postSticky(instance);
                }
            }
        });
    }

    /**
     * Sent to the extension URI, but on success it updates the top-level useSoftphoneOverGSM
     * field.
     */
    public void updateSoftphoneOverGSM(final Context context, final boolean enabled) {
        String jsonBody = "{ \"useSoftphoneOverGSM\":" + enabled + " }";

        String restUri = "/restletrouter/".concat(extension.restUri);
        RestClient.getInstance().executePut(context, restUri, null, jsonBody, new RestCallback() {
            @Override
            public void onSuccess (Reader json)
            {
                useSoftphoneOverGSM = enabled; // ok to set it here ?
            }

            @Override
            public void onError (Exception e) {
                Logger.w("Error while trying to updated setting useSoftphoneOnRoamingMobile." + e.getMessage());
                if (e instanceof GenericException) {
                    EventBus.getDefault().postSticky(instance);
                }
            }
        });
    }

    /**
     * Only "FromPresenceState" and "ManualSetting" are sent. The no-op check ignores case, but the
     * switch does not. So "manualsetting" returns early when the choice is already
     * "ManualSetting", and is rejected as unexpected otherwise.
     */
    public void setCustomCallerIDChoice(final Context context, final String newCallerId) {
        //TODO v2 compliant. Use the V2 path in future.

        if(TextUtils.isEmpty(newCallerId)){
            Logger.w("Unexpected customCallerID. This should never happen."+newCallerId);
            return;
        }
        else {
            if(newCallerId.equalsIgnoreCase(user.customCallerIDChoice)) {
                Logger.d("CustomCallerIDChoice already set to " + newCallerId + " Do nothing!");
                return;
            }
            switch (newCallerId){
                case "FromPresenceState":{break;}
                case "ManualSetting":{ break;}
                default:{
                    Logger.w("Unexpected customCallerID. This should never happen."+newCallerId);
                    return;
                }
            }
        }
        String jsonBody = "{ \"customCallerIDChoice\": \"" + newCallerId + "\"}";

        String restUri = "/restletrouter/".concat(user.restUri);
        RestClient.getInstance().executePut(context, restUri, null, jsonBody, new RestCallback(true) {
            @Override
            public void onSuccess (Reader json)
            {
                // No adhoc async update. We will request new info and publish result when ready
                fetch(App.getAppContext(), true);
            }

            @Override
            public void onError(Exception e) {
                boolean isGenericException = e instanceof GenericException;

                // A 412 reason code gets a specific caller ID message. Every other failure shows
                // the generic server error popup.
                if(isGenericException && ((GenericException) e).getReasonCode() == 412) {
                    ErrorManager.showPopup(context, R.string.callerid_error_switch412, "", ErrorManager.ErrorLevel.WARNING);
                }
                else{
                    ErrorManager.showPopup(context, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
                }

                Logger.w("Error while trying to update customCallerIDChoice" +e.getMessage());
                EventBus.getDefault().postSticky(instance); // As it would have not been changed to switchCompact to initial state, this postSticky is necessary

            }
        });
    }

    /**
     * Skips the request when the cached value already matches. Both outcomes post the instance
     * non-sticky: after success with the new value, after failure with the old one.
     */
    public void switchCallWaiting(final Context context, final boolean status) {
        if (extension.dropCallWaiting == status) {
            Logger.d("DropCallWaiting already set to " + status + " Do nothing!");
            return;
        }
        String sendUri = "/restletrouter/".concat(extension.restUri);
        String jsonBody = "{\"dropCallWaiting\": " + status + "}";

        RestClient.getInstance().executePut(context, sendUri, null, jsonBody, new RestCallback() {
            @Override
            public void onSuccess (Reader reader) {
                Logger.d("On success call waiting");
                extension.dropCallWaiting = status;
                EventBus.getDefault().post(instance);
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                EventBus.getDefault().post(instance);
            }
        });
    }

    /**
     * Returns false while no profile is loaded. Otherwise it matches the caller only against the
     * exact "alias-userId" form built in getData.
     */
    public static boolean isMyself(String caller) {
        return instance != null && instance.fullUserId.equals(caller);
    }

    /**
     * Sets the Wi-Fi and 4G softphone preferences to the same value. The application context is
     * passed to Settings.
     */
    private static void forceSoftphoneSettings(Context context, boolean enabled) {
        Settings.setPreferedSoftphoneOnWifi(context.getApplicationContext(), enabled);
        Settings.setPreferedSoftphoneOn4G(context.getApplicationContext(), enabled);
    }
    /**
     * Reads the static instance, so it must run after getData has stored the new profile. For a
     * non-Camel profile, it only fills settings that do not exist yet, using isSoftphoneAllowed,
     * and leaves existing choices alone. For a Camel profile, it always turns softphone over the
     * home network off.
     */
    private static void initSettings(Context context) {
        // TODO remove obsol soon
        if (instance == null) {
            return;
        }
        if (!instance.isCamel) {
            if (!Settings.hasSoftphoneOverHomeNetwork(context)) {
                Settings.setSoftphoneOverHomeNetwork(context, instance.isSoftphoneAllowed);
            }
            if (!Settings.hasSoftphoneOverRoaming(context)) {
                Settings.setSoftphoneOverRoaming(context, instance.isSoftphoneAllowed);
            }

        } else {
            Settings.setSoftphoneOverHomeNetwork(context, false);
        }
    }
}
