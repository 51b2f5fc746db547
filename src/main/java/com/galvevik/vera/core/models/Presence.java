/*
 * Holds the user's current and next presence state as read from the server's Presence config
 * resource, and changes it through REST calls. Reads go through fetch, which GETs the resource,
 * parses it with Gson into a new Presence and posts it as a sticky EventBus event. Writes go
 * through updatePresenceStateTimestamp, which either deletes the server-side state (for the
 * available state) or PUTs a JSON body, usually after a DELETE. Each path reports its result by
 * posting a Presence on the EventBus rather than returning it, so callers must subscribe. Each
 * write request is first recorded with PresenceStateSaver.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.R;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class Presence {

    /**
     * JSON body for a state that ends at a given time: %1$s is the state string and %2$d the end
     * timestamp, both written as quoted JSON strings, and durationInSeconds is fixed at -1.
     */
    private static final String templateJsonEndDateTime = "{ \"presenceState\": \"%1$s\", \"durationInSeconds\" : \"-1\", \"endDateTime\": \"%2$d\"}";
    /**
     * Same body without endDateTime, used when the caller passes -1 as the end timestamp.
     */
    private static final String templateJsonPermanent = "{ \"presenceState\": \"%1$s\", \"durationInSeconds\" : \"-1\"}";
    /**
     * Filled by Gson from the server response and null on a locally built instance until set. In
     * updatePresenceStateTimestamp it decides whether a DELETE precedes the PUT.
     */
    State current = null;
    State next = null;

    public State getNext() {
        return next;
    }

    /**
     * Never returns null: when no current state was parsed, a fresh State with default values
     * (timestamps "0", presenceState null) is returned, and it is not stored back into current.
     */
    public State getCurrent() {
        if (current == null) return new State();
        else return current;
    }

    public class State {
        public String endTimestamp = "0";
        public boolean isWeekSlot = false;
        public String presenceState = null;
        public String startTimestamp = "0";
        public boolean isBankHoliday = false;
    }

    /**
     * Local fallback that posts a sticky Presence whose current state is the available state
     * without contacting the server, so subscribers still receive a value when a write cannot be
     * confirmed.
     */
    private void postAvailable() {
        Presence p = new Presence();
        State avail = new State();
        avail.presenceState = "$professionalActivity$atDesk$available";
        p.current = avail;
        EventBus.getDefault().postSticky(p);
    }

    /**
     * Available is represented by having no explicit presence on the server, so this deletes it
     * and then re-fetches to post whatever state the server now reports.
     */
    private void setAvailablePresence(final Context context) {
        final String restUri = ConstsRest.V2_BASE_CONFIG.concat("Presence");
        RestClient.getInstance().executeDelete(context, restUri, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                Logger.d("Success delete current calendar presence state");
                Presence.fetch(context);
            }

            @Override
            public void onError(final Exception e) {
                // A 404 means there was nothing to delete, so it is handled like success and the
                // state is re-fetched.
                if (e instanceof GenericException && ((GenericException)e).getReasonCode() == 404) {
                    Presence.fetch(context);
                } else {
                    // Any other failure posts the available state locally and also shows the error
                    // popup.
                    postAvailable();
                    Logger.w("Error " + String.valueOf(e));
                    ErrorManager.showPopup(context, R.string.error_internal_unparsable_json, "", ErrorManager.ErrorLevel.ERROR);
                }
            }
        });
    }

    private void deleteCurrent(Context context, RestCallback callback) {
        final String restUri = ConstsRest.V2_BASE_CONFIG.concat("Presence");
        RestClient.getInstance().executeDelete(context, restUri, null, callback);
    }

    /**
     * PUTs the JSON body and posts the server's reply as a sticky event; a reply that cannot be
     * parsed falls back to posting the local available state.
     */
    private void createCurrent(Context context, String json) {
        final String restUri = ConstsRest.V2_BASE_CONFIG.concat("Presence");
        RestClient.getInstance().executePut(context, restUri, null, json, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Presence fetched = Presence.jsonToObject(reader);
                if (fetched != null) {
                    // post the new object
                    EventBus.getDefault().postSticky(fetched);
                } else {
                    postAvailable();
                }
            }

            @Override
            public void onError(final Exception e) {
                // On failure the unchanged instance is posted non-sticky, so subscribers get back
                // the state held before the request.
                EventBus.getDefault().post(Presence.this);
                Logger.d("Error " + e.toString());

            }
        });
    }

    /**
     * An endTimestamp of -1 selects the permanent template; any other value is written as
     * endDateTime. For example, desiredState "S" with 5000 gives a body containing
     * "presenceState": "S" and "endDateTime": "5000".
     */
    public void updatePresenceStateTimestamp(final Context context, String desiredState, long endTimestamp) {
        // Recorded before any request, so PresenceStateSaver already holds this state when the
        // server later reports it and raises no notification for the user's own change.
        PresenceStateSaver.getInstance().setLastRequest(desiredState);


        if (desiredState.equals("$professionalActivity$atDesk$available")) {
            setAvailablePresence(context);
            return;
        }

        final String json;
        if (endTimestamp == -1) {
            // Locale.ENGLISH keeps the digits produced by %d in ASCII whatever the device locale
            // is.
            json = String.format(Locale.ENGLISH, templateJsonPermanent, desiredState);
        } else {
            json = String.format(Locale.ENGLISH, templateJsonEndDateTime, desiredState, endTimestamp);
        }

        // When the current state is a week slot, the PUT is sent directly. Otherwise the existing
        // state is deleted first, and the PUT follows only once the DELETE succeeds or returns
        // 404.
        if (current != null && current.isWeekSlot) {
            createCurrent(context, json);
        } else {
            deleteCurrent(context, new RestCallback(true) {
                @Override
                public void onSuccess(Reader reader) {
                    createCurrent(context, json);
                }

                @Override
                public void onError(final Exception e) {
                    if (e instanceof GenericException && ((GenericException)e).getReasonCode() == 404) {
                        createCurrent(context, json);
                    } else {
                        // Other DELETE failures stop here: no PUT is sent and only the error popup
                        // is shown.
                        Logger.w("Error " + String.valueOf(e));
                        ErrorManager.showPopup(context, R.string.error_internal_unparsable_json, "", ErrorManager.ErrorLevel.ERROR);
                    }
                }
            });
        }
    }

    public void updatePresenceStatePermanent(final Context context, String desiredState) {
        updatePresenceStateTimestamp(context, desiredState, -1);
    }

    /**
     * Static entry point for reading that needs no instance and reports only via the EventBus;
     * network errors are logged and nothing is posted.
     */
    public static void fetch(final Context context) {
        String restUri = ConstsRest.V2_BASE_CONFIG.concat("Presence");
        RestClient.getInstance().executeGet(context, restUri, null, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Logger.d("Success");
                Presence fetched = jsonToObject(reader);
                if (fetched != null) {
                    // post the new object
                    EventBus.getDefault().postSticky(fetched);
                } else {
                    // Reached when the response body cannot be parsed into a Presence.
                    ErrorManager.showPopup(context, R.string.error_internal_unparsable_json, "", ErrorManager.ErrorLevel.ERROR);

                }
            }

            @Override
            public void onError(final Exception e) {
                Logger.d("Error" + e.toString());
            }
        });
    }

    /**
     * Returns null instead of throwing when Gson fails, so callers branch on null.
     */
    private static Presence jsonToObject(Reader reader) {
        Presence presence = null;
        try {
            presence = new Gson().fromJson(reader, Presence.class);
        } catch (Exception e) {
            Logger.e("Unexpected error parsing Presence json.", e);
        }
        return presence;
    }
}
