// Stand-in for the company telephony platform (its mobile REST API); see Server.java.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

import stubs.server.Http.ApiError;
import stubs.server.Http.Req;

/**
 * The platform's Matrix overlay: community (public) and announcement rooms listed by the
 * platform, each tied to a homeserver room made through the {@link MatrixBridge}.
 */
final class MtrxApi {
    private final Server server;
    private final Store st;

    MtrxApi(Server server) {
        this.server = server;
        this.st = server.store;
    }

    void routes() {
        for (String type : new String[]{"CommunityChatRoom", "AnnouncementRoom"}) {
            String base = Store.M + "mtrx/" + type;
            server.on("GET", base, r -> list(r, type));
            server.on("POST", base, r -> create(r, type));
            server.on("DELETE", base, r -> delete(r));
            server.on("POST", base + "/{id}/inviteUser", this::invite);
        }
    }

    private Object list(Req r, String type) {
        String term = r.q("search") == null ? "" : r.q("search").replace("*", "").toLowerCase(Locale.ROOT).trim();
        JsonArray res = new JsonArray();
        for (JsonObject room : st.rooms.values()) {
            if (!type.equals(J.s(room, "type"))) continue;
            if (!term.isEmpty() && !J.s(room, "roomName", "").toLowerCase(Locale.ROOT).contains(term)
                    && !J.s(room, "description", "").toLowerCase(Locale.ROOT).contains(term)) continue;
            res.add(J.out(room));
        }
        return J.o("count", res.size(), "results", res);
    }

    private String myMatrixId() {
        return J.s(J.ob(st.externalServices, "Matrix"), "userID");
    }

    private Object create(Req r, String type) {
        JsonObject b = r.obj();
        String name = J.s(b, "roomName");
        if (name == null || name.trim().isEmpty()) throw new ApiError(400, "ROUTER_ERR_400", "roomName is required");
        for (JsonObject room : st.rooms.values())
            if (J.s(room, "roomName", "").equalsIgnoreCase(name.trim()))
                throw new ApiError(412, "LAL_25_26_CommunityChatRoom_roomName", "A room named " + name + " exists");
        String id = st.nextId("CR");
        String slug = name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        String alias = ("AnnouncementRoom".equals(type) ? "#comannouncement_" : "#compublic_") + slug;
        boolean encrypted = J.b(b, "isEncrypted");
        String roomId = server.matrix().createRoom(name.trim(), J.s(b, "description"), alias, encrypted, myMatrixId());
        JsonObject room = J.o("roomName", name.trim(), "description", J.s(b, "description"), "alias", alias, "type", type, "avatarURL", null,
                "creationTime", String.valueOf(st.now()), "matrixRoomID", roomId, "communityChatRoomID", id, "matrixRoomAlias", alias,
                "restUri", Store.M + "mtrx/" + type + "/" + id, "isEncrypted", encrypted);
        st.rooms.put(id, room);
        return J.out(room);
    }

    private Object delete(Req r) {
        String roomId = r.q("matrixRoomID");
        for (JsonObject room : st.rooms.values())
            if (J.s(room, "matrixRoomID").equals(roomId)) {
                st.rooms.remove(J.s(room, "communityChatRoomID"));
                server.matrix().deleteRoom(roomId);
                return null;
            }
        throw Http.notFound("Room " + roomId);
    }

    private Object invite(Req r) {
        JsonObject room = st.rooms.get(r.p("id"));
        if (room == null) throw Http.notFound("Room " + r.p("id"));
        String userId = J.s(r.obj(), "userID");
        if (!st.userId().equals(userId)) throw Http.notFound("IUser " + userId);
        server.matrix().invite(J.s(room, "matrixRoomID"), myMatrixId());
        return J.o("matrixRoomID", J.s(room, "matrixRoomID"), "userID", myMatrixId());
    }
}
