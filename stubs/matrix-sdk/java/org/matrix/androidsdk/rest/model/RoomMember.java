// Stand-in for org.matrix.androidsdk.rest.model.RoomMember (Matrix Android SDK, not served here):
// one member of a room, from its m.room.member state event.
package org.matrix.androidsdk.rest.model;

import com.google.gson.JsonObject;

public class RoomMember {
    public static final String MEMBERSHIP_JOIN = "join";
    public static final String MEMBERSHIP_INVITE = "invite";
    public static final String MEMBERSHIP_LEAVE = "leave";
    public static final String MEMBERSHIP_KICK = "kick";
    public static final String MEMBERSHIP_BAN = "ban";

    public String membership;
    public String displayname;
    public String avatarUrl;
    private final String userId;

    public RoomMember(String userId, JsonObject content) {
        this.userId = userId;
        this.membership = str(content, "membership");
        this.displayname = str(content, "displayname");
        this.avatarUrl = str(content, "avatar_url");
    }

    private static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || !o.get(k).isJsonPrimitive() ? null : o.get(k).getAsString();
    }

    public String getUserId() {
        return userId;
    }

    /** The display name, or the user id without one. */
    public String getName() {
        return displayname != null && !displayname.isEmpty() ? displayname : userId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
