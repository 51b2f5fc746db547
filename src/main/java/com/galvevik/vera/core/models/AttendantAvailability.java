/*
 * Keeps the attendant availability settings, made of one forward-service block and a set of IVR
 * flags, in step with the REST resource at V2_BASE_SERVICE plus "AvailabilityAttendant". fetch
 * reads it with GET, and when the server answers 404 it creates the resource with an empty POST.
 * update sends the whole object with PUT. Every response that parses to an object goes through
 * createAndPublish, which replaces the shared static instance and posts it as a sticky EventBus
 * event. Callers therefore get results as events, never as return values. A fetch that does not
 * force a refresh reposts the cached instance and does not call the server.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.R;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

public class AttendantAvailability {

    public static final String ALL_CALLS = "ALL";
    public static final String BUSINESS_CALLS = "PRO";

    /**
     * Both nested objects are created up front, so a new instance, such as the one clone builds,
     * never has null blocks to copy into.
     */
    public ServiceFwd serviceFwd = new ServiceFwd();
    public IvrProperties ivrProperties = new IvrProperties();

    /**
     * The last object the server returned. It stays null until the first fetch, update or initial
     * POST succeeds, is shared by all callers, and is written only by createAndPublish.
     */
    private static AttendantAvailability instance;

    /**
     * Gson serializes these fields under their exact names, so renaming one changes the JSON key
     * sent and expected.
     */
    public class IvrProperties {
        public boolean UseEnglishLanguage = false;
        public boolean ActivateReceptionist = false;
        /**
         * Defaults to true, but update recomputes it from the four Activate flags before each PUT.
         */
        public boolean ExitAfterReason = true;
        public boolean ActivateSubstitute = false;
        public boolean ActivateMobile = false;
        public boolean ActivateVM = false;
    }

    public class ServiceFwd {
        public boolean activated = false;
        public String restUri = null;
        public boolean filterBusinessCallsOnly = false;
    }

    /**
     * Copies value by value into fresh nested objects, so changing the copy never touches this
     * object or the cached instance. It avoids super.clone, so no CloneNotSupportedException can
     * arise.
     */
    @Override
    public AttendantAvailability clone() {
        AttendantAvailability other = new AttendantAvailability();
        other.serviceFwd.activated = this.serviceFwd.activated;
        other.serviceFwd.restUri = this.serviceFwd.restUri;
        other.serviceFwd.filterBusinessCallsOnly = this.serviceFwd.filterBusinessCallsOnly;
        other.ivrProperties.UseEnglishLanguage = this.ivrProperties.UseEnglishLanguage;
        other.ivrProperties.ActivateReceptionist = this.ivrProperties.ActivateReceptionist;
        other.ivrProperties.ExitAfterReason = this.ivrProperties.ExitAfterReason;
        other.ivrProperties.ActivateSubstitute = this.ivrProperties.ActivateSubstitute;
        other.ivrProperties.ActivateMobile = this.ivrProperties.ActivateMobile;
        other.ivrProperties.ActivateVM = this.ivrProperties.ActivateVM;
        return other;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        // Starts with the default class name and hash form. restUri is left out of the output.
        out.append(super.toString());
        out.append("[activated " + serviceFwd.activated + "]");
        out.append("[filterBusinessCallsOnly" + serviceFwd.filterBusinessCallsOnly  + "]");
        out.append("[ UseEnglishLanguage " + ivrProperties.UseEnglishLanguage  + "]");
        out.append("[ActivateReceptionist " + ivrProperties.ActivateReceptionist + "]");
        out.append("[ExitAfterReason " + ivrProperties.ExitAfterReason + "]");
        out.append("[ActivateSubstitute " + ivrProperties.ActivateSubstitute + "]");
        out.append("[ActivateMobile " + ivrProperties.ActivateMobile + "]");
        out.append("[ActivateVM " + ivrProperties.ActivateVM + "]");
        return out.toString();
    }

    /**
     * Changes the caller's object before it is serialized: ExitAfterReason becomes true only when
     * no Activate flag is set. For example, ActivateMobile true gives false, and all four false
     * gives true.
     */
    public static void update(Context context, AttendantAvailability instance) {
        // configure exitAfterReason
        instance.ivrProperties.ExitAfterReason = !(instance.ivrProperties.ActivateVM || instance.ivrProperties.ActivateMobile || instance.ivrProperties.ActivateSubstitute || instance.ivrProperties.ActivateReceptionist);
        String jsonBody = new Gson().toJson(instance, AttendantAvailability.class);
        Logger.d("Will update " + jsonBody);
        update(context, jsonBody);
    }

    /**
     * On success, the parsed response replaces the cache. An empty or unparsable body is only
     * logged here and shows no popup, unlike fetch.
     */
    private static void update(final Context context, String jsonBody) {
        final String url = ConstsRest.V2_BASE_SERVICE.concat("AvailabilityAttendant");
        RestClient.getInstance().executePut(context, url, null, jsonBody, new RestCallback(false) {
            @Override
            public void onSuccess(Reader data) {
                String rSrc = Strings.getStringFromReader(data);
                if (!TextUtils.isEmpty(rSrc)) {
                    try {
                        AttendantAvailability instanceResponse = new Gson().fromJson(rSrc, AttendantAvailability.class);
                        if (instanceResponse != null) {
                            createAndPublish(instanceResponse);
                            return;
                        }
                    } catch (Exception e) {
                        Logger.w("Unparsable response getting AttendantAvailability. " + e.getMessage());
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // A 404 on update is only logged. Any other error also shows the error popup.
                if (e instanceof GenericException) {
                    if (((GenericException)e).getReasonCode() == 404) {
                        Logger.w("Error updating. Not found !!");
                        return;
                    }
                }
                Logger.w("Error " + e);
                ErrorManager.showPopup(context, R.string.error_internal_unparsable_json, "", ErrorManager.ErrorLevel.ERROR);
            }
        });
    }

    public static void fetch(final Context context, boolean needRefresh) {
        // A cache hit uses post, not postSticky, so only subscribers registered at this moment
        // receive the cached value.
        if (instance != null && !needRefresh) {
            // No need to refresh. post result and exit.
            EventBus.getDefault().post(instance);
            return;
        }

        final String url = ConstsRest.V2_BASE_SERVICE.concat("AvailabilityAttendant");
        RestClient.getInstance().executeGet(context, url, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader data) {
                String rSrc = Strings.getStringFromReader(data);
                if (!TextUtils.isEmpty(rSrc)) {
                    try {
                        AttendantAvailability instance = new Gson().fromJson(rSrc, AttendantAvailability.class);
                        if (instance != null) {
                            createAndPublish(instance);
                            return;
                        }
                    } catch (Exception e) {
                        Logger.w("Unparsable response getting AttendantAvailibility. " + e.getMessage());
                    }
                }
                // Reached when the body is empty, parses to null, or fails to parse.
                ErrorManager.showPopup(context, R.string.error_internal_unparsable_json, "", ErrorManager.ErrorLevel.ERROR);
            }

            @Override
            public void onError(Exception e) {
                // A 404 means no record exists yet, so the chain continues with an initial POST
                // instead of showing an error.
                if (e instanceof GenericException && ((GenericException)e).getReasonCode() == 404) {
                    // Not found on the server: create it with an initial post
                    executeInitialPost(context);
                } else {
                    Logger.w("Error" + e.toString());
                    ErrorManager.showPopup(context, R.string.error_internal_unparsable_json, "", ErrorManager.ErrorLevel.ERROR);
                }
            }
        });
    }

    /**
     * Posts the body "{}" and treats the reply like a fetch result. Errors here are only logged
     * and show no popup.
     */
    private static void executeInitialPost(final Context context) {
        final String url = ConstsRest.V2_BASE_SERVICE.concat("AvailabilityAttendant");
        RestClient.getInstance().executePost(context, url, null, "{}", new RestCallback(false) {
            @Override
            public void onSuccess(Reader data) {
                String rSrc = Strings.getStringFromReader(data);
                if (!TextUtils.isEmpty(rSrc)) {
                    try {
                        AttendantAvailability instance = new Gson().fromJson(rSrc, AttendantAvailability.class);
                        if (instance != null) {
                            createAndPublish(instance);
                            return;
                        }
                    } catch (Exception e) {
                        Logger.w("Unparsable response getting AttendantAvailibility. " + e.getMessage());
                    }
                }
                ErrorManager.showPopup(context, R.string.error_internal_unparsable_json, "", ErrorManager.ErrorLevel.ERROR);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Unexpected error " + e.getMessage());
            }
        });
    }

    /**
     * Null is ignored. postSticky keeps the latest value so subscribers that register later still
     * receive it.
     */
    private static void createAndPublish(AttendantAvailability data) {
        if (data != null) {
            instance = data;
            Logger.d("Refreshed !");
            EventBus.getDefault().postSticky(instance);
        }
    }
}
