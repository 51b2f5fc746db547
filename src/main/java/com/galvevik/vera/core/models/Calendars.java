/*
 * Reads events from the primary local calendars over a time window, builds a JSON body from string
 * templates, and POSTs it to syncExternalCalendar. The outcome is reported as a non-sticky
 * SyncExternalCalendarStatusEvent. Calendar read permission is required: without it,
 * ERROR_NO_PERMISSION is posted and nothing is sent.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.device.LocalCalendars;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class Calendars {

    private static String SYNC_EXTERNAL_URL = ConstsRest.V2_BASE_SERVICE.concat("syncExternalCalendar");
    /**
     * The templates use positional %n$s slots. Text placed inside quotes must pass through
     * jsonEscape. Event and slot lists are inserted raw, because ArrayList.toString gives "[a,
     * b]", which is a valid JSON array when each element is a JSON object.
     */
    private static final String jsonTemplateCalendarObject = "{\"calendars\": %1$s}";
    private static final String jsonTemplateCalendarSlot = "{\"slotSourceName\":\"%1$s\", \"events\": %2$s}";
    private static final String jsonTemplateCalendarEvent = "{ \"externalSlotId\": \"%1$s\", \"startDateTime\": \"%2$s\", \"endDateTime\": \"%3$s\", \"presenceState\": \"%4$s\", \"description\": \"%5$s\"}";

    public static class SyncExternalCalendarStatusEvent {
        public static final int ERROR_NO_PERMISSION = 1;
        public static final int ERROR_UNEXPECTED = 3;

        /**
         * On success, error is -1. On failure it holds ERROR_NO_PERMISSION (1) or ERROR_UNEXPECTED
         * (3).
         */
        public final boolean isSucessfull;
        public final int error;

        SyncExternalCalendarStatusEvent(boolean isSucessfull) {
            this.isSucessfull = isSucessfull;
            this.error = -1;
        }

        SyncExternalCalendarStatusEvent(boolean isSucessfull, int error) {
            this.isSucessfull = isSucessfull;
            this.error = error;
        }
    }

    public static void syncExternalCalendar(final Context context) {
        Logger.in();
        if (!Permission.checkCalendarReadPermission(context)) {
            Logger.w("Read local calendar permission not granted!");
            EventBus.getDefault().post(new SyncExternalCalendarStatusEvent(false, SyncExternalCalendarStatusEvent.ERROR_NO_PERMISSION));
            return;
        }

        // Events are synchronized from now until the end of today,
        // extended by the sync period when it is longer than one day.
        long beginTime = System.currentTimeMillis();
        int periodInDays = SettingsCalendar.getSyncPeriodInDays(context);
        // Example: a period of 3 days ends the window at the end of today plus three days, while a
        // period of 0 or 1 ends it at the end of today.
        long endTime = Date.getEndOfDayInMillis() + ((periodInDays > 1) ? (periodInDays * Date.getADayInMillis()) : 0L);
        // A null title means each event keeps its own title. Otherwise every event is sent under
        // the custom title.
        String replacingEventTitle = SettingsCalendar.isNativeEvent(context) ? null : SettingsCalendar.getCustomEventTitle(context);
        String presenceState = SettingsCalendar.getPresenceState(context);

        ArrayList<LocalCalendars.LocalCalendar> arrayCalendars = LocalCalendars.getPrimariesCalendarEvents(context, beginTime, endTime);
        ArrayList<String> slots = new ArrayList<>(0);
        for (LocalCalendars.LocalCalendar calendar : arrayCalendars) {
            ArrayList<String> events = new ArrayList<>(0);
            for (LocalCalendars.LocalEvent event : calendar.events) {
                // Not all day
                if (!event.dateStart.equals(event.dateEnd)) {
                    events.add(String.format(jsonTemplateCalendarEvent, event._syncId, event.dateStart, event.dateEnd, presenceState, jsonEscape((replacingEventTitle == null) ? event.title : replacingEventTitle)));
                }
                // All day
                if ("1".equals(event.allday) && event.dateStart.equals(event.dateEnd)) {
                    long evDay = Long.parseLong(event.dateStart);
                    long newDate = evDay + (24*60*60*1000);
                    events.add(String.format(jsonTemplateCalendarEvent, event._syncId, event.dateStart, String.valueOf(newDate), presenceState, jsonEscape((replacingEventTitle == null) ? event.title : replacingEventTitle)));
                }
            }
            // A calendar with no matching events still produces a slot, with "events": [].
            slots.add(String.format(jsonTemplateCalendarSlot, jsonEscape(calendar.calendarDisplayName), events.toString()));
        }
        String bodyRequest = String.format(jsonTemplateCalendarObject, slots.toString());
        RestClient.getInstance().executePost(context, SYNC_EXTERNAL_URL, null, bodyRequest, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                super.onSuccess(reader);
                EventBus.getDefault().post(new SyncExternalCalendarStatusEvent(true));
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Unexpected error sync calendar" + e.getMessage());
                // Any request failure becomes ERROR_UNEXPECTED. The cause appears only in the log.
                EventBus.getDefault().post(new SyncExternalCalendarStatusEvent(false, SyncExternalCalendarStatusEvent.ERROR_UNEXPECTED));
            }
        });
    }

    /** Escapes a text to be placed inside a JSON string literal of the templates. */
    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        String quoted = new Gson().toJson(value);
        return quoted.substring(1, quoted.length() - 1);
    }
}
