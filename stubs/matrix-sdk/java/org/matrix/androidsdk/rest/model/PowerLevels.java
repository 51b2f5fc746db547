// Stand-in for org.matrix.androidsdk.rest.model.PowerLevels (Matrix Android SDK, not served here):
// the content of a room's m.room.power_levels state event and the checks it answers.
package org.matrix.androidsdk.rest.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class PowerLevels {
    private static final Gson GSON = new Gson();

    public Map<String, Integer> users = new HashMap<>();
    @SerializedName("users_default")
    public int usersDefault = 0;
    public Map<String, Integer> events = new HashMap<>();
    @SerializedName("events_default")
    public int eventsDefault = 0;
    @SerializedName("state_default")
    public int stateDefault = 50;
    public int ban = 50;
    public int kick = 50;
    public int redact = 50;
    public int invite = 0;

    public static PowerLevels fromJson(JsonObject content) {
        PowerLevels pl = GSON.fromJson(content, PowerLevels.class);
        if (pl.users == null) pl.users = new HashMap<>();
        if (pl.events == null) pl.events = new HashMap<>();
        return pl;
    }

    /**
     * Gson writes only this class's declared fields, so the notifications block that Matrix
     * power-levels content can carry does not survive fromJson then toJson.
     */
    public JsonObject toJson() {
        return GSON.toJsonTree(this).getAsJsonObject();
    }

    public int getUserPowerLevel(String userId) {
        Integer level = userId == null ? null : users.get(userId);
        return level != null ? level : usersDefault;
    }

    /** Whether the user may send a (non-state) event of that type. */
    public boolean maySendEventOfType(String type, String userId) {
        Integer need = events.get(type);
        return getUserPowerLevel(userId) >= (need != null ? need : eventsDefault);
    }

    public boolean maySendMessage(String userId) {
        return maySendEventOfType(Event.EVENT_TYPE_MESSAGE, userId);
    }
}
