// Stand-in for the company telephony platform (its mobile REST API); see Server.java.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.Http.ApiError;
import stubs.server.Http.Req;

/**
 * Call control of the user's mobile call lines (placeCall, disconnect, transfer, merge, conference
 * parties, recording, toggle between mobile and softphone), openNumber, and the ACD groups.
 * A placed call (placeCall, or openNumber's CallThisNumber / CallAsGroup, whose returned number the
 * mobile dials) rings and is answered by the remote side after platform.remoteAnswerMs (-1: never,
 * use Server.answer); a finished call lands in the call history.
 */
final class CallsApi {
    static final class Party {
        String id, number, label, photo, contactUri, state = "talking";
    }

    static final class Line {
        String id, state = "ringing", stateCause, terminal = "MOBILE";
        boolean incoming, recording, conference;
        long created, answered, answerAt = -1;
        final List<Party> parties = new ArrayList<>();
    }

    private final Server server;
    private final Store st;
    private final Map<String, Line> lines = new LinkedHashMap<>();
    private final Map<String, Line> ended = new LinkedHashMap<>();

    CallsApi(Server server) {
        this.server = server;
        this.st = server.store;
    }

    void routes() {
        String cc = Store.M + "callcontrol/";
        server.on("GET", cc + "CallLine", r -> {
            JsonArray items = new JsonArray();
            for (String id : activeIds()) items.add(json(lines.get(id)));
            return J.o("count", items.size(), "items", items);
        });
        server.on("GET", cc + "CallLine/{id}", r -> json(line(r.p("id"), true)));
        server.on("GET", cc + "CallLine/{id}/party/{pid}/disconnect", this::dropParty);
        server.on("GET", cc + "CallLine/{id}/{action}", this::simpleAction);
        server.on("POST", cc + "CallLine/{id}/{action}", this::actionWithBody);
        server.on("POST", cc + "placeCall", r -> {
            String dest = J.s(r.obj(), "destination");
            if (dest == null || dest.trim().isEmpty()) throw new ApiError(400, "ROUTER_ERR_400", "destination is required");
            return json(outgoing(dest.trim()));
        });
        server.on("POST", Store.M + "service/openNumber", this::openNumber);

        String g = Store.M + "config/Group";
        server.on("GET", g, r -> {
            JsonArray res = new JsonArray();
            for (JsonObject grp : st.groups) if (J.b(grp, "_member")) res.add(groupOut(grp));
            return J.o("count", res.size(), "results", res);
        });
        server.on("POST", g + "/{id}/loginUser", r -> groupMember(r.p("id"), true));
        server.on("POST", g + "/{id}/logoutUser", r -> groupMember(r.p("id"), false));
        server.on("POST", Store.M + "config/Extension/{iaid}/{op}", this::operator);
        server.on("GET", Store.M + "service/AcdPauseReasons", r -> {
            if (st.pauseReasons.size() == 0) throw Http.notFound("AcdPauseReasons");
            return J.o("count", st.pauseReasons.size(), "items", J.out(st.pauseReasons));
        });
    }

    // ---- lines ----

    /** Ids of the lines still up, after the remote side answered what it was due to answer. */
    List<String> activeIds() {
        long now = st.now();
        for (Line l : new ArrayList<>(lines.values()))
            if ("ringing".equals(l.state) && !l.incoming && l.answerAt >= 0 && now >= l.answerAt) answer(l.id);
        return new ArrayList<>(lines.keySet());
    }

    private Line line(String id, boolean includeEnded) {
        activeIds();
        Line l = lines.get(id);
        if (l == null && includeEnded) l = ended.get(id);
        if (l == null) throw Http.notFound("CallLine " + id);
        return l;
    }

    private Party party(String number) {
        Party p = new Party();
        p.id = st.nextId("P");
        p.number = number;
        JsonObject c = st.contactByNumber(number);
        p.label = c != null ? J.s(c, "displayName") : number;
        p.photo = c != null ? J.s(J.ob(c, "publicInfo"), "urlPhoto") : null;
        p.contactUri = c != null ? J.s(c, "restUri") : null;
        return p;
    }

    private Line newLine(String number, boolean incoming) {
        Line l = new Line();
        l.id = st.nextId("L");
        l.incoming = incoming;
        l.created = st.now();
        l.parties.add(party(number));
        lines.put(l.id, l);
        st.push("CallLines", "callID", l.id, "isAboutParties", "false");
        return l;
    }

    /** A call from the user's mobile to that number: it rings, then the remote side answers after remoteAnswerMs. */
    private Line outgoing(String number) {
        Line l = newLine(number, false);
        long delay = J.l(st.platform, "remoteAnswerMs", 1500);
        l.answerAt = delay < 0 ? -1 : l.created + delay;
        st.pushAll(Store.data("type", "G", "callID", l.id, "direction", "O"));
        return l;
    }

    String incoming(String from) {
        Line l = newLine(from, true);
        st.pushAll(Store.data("type", "G", "callID", l.id, "direction", "I"));
        return l.id;
    }

    void answer(String id) {
        Line l = lines.get(id);
        if (l == null) throw new IllegalArgumentException("No call line " + id);
        if (!"ringing".equals(l.state)) return;
        for (Line other : lines.values()) if (other != l && "talking".equals(other.state)) setState(other, "held");
        l.answered = st.now();
        setState(l, "talking");
    }

    private void setState(Line l, String state) {
        l.state = state;
        st.push("CallLines", "callID", l.id, "isAboutParties", "false");
    }

    /** Ends a line, writes the call history entry, and takes a held call back. */
    void end(String id, String cause) {
        Line l = lines.remove(id);
        if (l == null) return;
        boolean wasRinging = "ringing".equals(l.state);
        l.state = "dropped";
        l.recording = false;
        ended.put(l.id, l);
        long now = st.now();
        l.stateCause = cause;
        Party p = l.parties.isEmpty() ? party("") : l.parties.get(0);
        JsonObject log = server.history.remote(p.number);
        boolean missed = l.incoming && wasRinging && !"REDIRECTED".equals(cause) && !"CALL_DECLINED".equals(cause);
        if (missed) cause = "CALLER_CANCEL";
        J.merge(log, J.o("timestamp", String.valueOf(l.created), "calledLabel", l.incoming ? J.s(st.profile, "userName") : p.label,
                "calledNumber", l.incoming ? J.s(st.extension, "addressNumber") : p.number, "isIncoming", l.incoming, "isMissed", missed,
                "isRejected", l.incoming && "CALL_DECLINED".equals(cause), "isWritten", false, "userEntName", J.s(st.ent, "fullName"),
                "userNumber", J.s(st.extension, "addressNumber"), "ringDurationSecond", (int) (((l.answered > 0 ? l.answered : now) - l.created) / 1000),
                "talkDurationSecond", l.answered > 0 ? (int) ((now - l.answered) / 1000) : 0,
                "disconnectCause", wasRinging && l.incoming ? cause : null, "fwdAppliedType", null, "redirectedToLabel", null));
        if (missed) log.addProperty("_unseen", true);
        server.history.addCall(log);
        st.push("CallLines", "callID", l.id, "isAboutParties", "false");
        boolean talking = false;
        for (Line o : lines.values()) talking |= "talking".equals(o.state);
        if (!talking) for (Line o : lines.values()) if ("held".equals(o.state)) {
            setState(o, "talking");
            break;
        }
        st.push("myselfL");
    }

    private List<String> actions(Line l) {
        List<String> a = new ArrayList<>();
        boolean others = lines.size() > 1;
        switch (l.state) {
            case "ringing":
                a.addAll(l.incoming ? Arrays.asList("redirect", "disconnect") : Arrays.asList("disconnect"));
                break;
            case "talking":
                a.addAll(Arrays.asList("disconnect", "toggleEstablished", "toggleTerminalMobile", "addParty", l.recording ? "stopRecord" : "startRecord"));
                if (others) a.addAll(Arrays.asList("transfer", "merge"));
                if (l.conference) a.add("leave");
                break;
            case "held":
                a.add("disconnect");
                if (others) a.addAll(Arrays.asList("transfer", "merge"));
                break;
            default:
        }
        return a;
    }

    JsonObject json(Line l) {
        String uri = Store.M + "callcontrol/CallLine/" + l.id;
        JsonArray parties = new JsonArray();
        parties.add(J.o("restUri", uri + "/party/P0", "alias", "IUser", "label", J.s(st.profile, "userName"), "number", J.s(st.extension, "addressNumber"),
                "partyId", "P0", "state", l.state, "urlPhoto", J.s(st.extension, "urlPhoto")));
        for (Party p : l.parties)
            parties.add(J.o("restUri", uri + "/party/" + p.id, "alias", p.contactUri != null ? "IUser" : "ExternalParty", "label", p.label, "number", p.number,
                    "partyId", p.id, "state", "dropped".equals(l.state) ? "dropped" : p.state, "urlPhoto", p.photo));
        Party first = l.parties.isEmpty() ? new Party() : l.parties.get(0);
        StringBuilder label = new StringBuilder();
        for (Party p : l.parties) label.append(label.length() > 0 ? ", " : "").append(p.label);
        return J.o("lineId", l.id, "restUri", uri, "state", l.state, "stateCause", l.stateCause, "party", uri + "/party/P0", "terminal", l.terminal,
                "actions", J.a(actions(l)), "loadCallType", "GSM", "conference", l.conference, "conferenceMaster", l.conference, "callParties", parties,
                "isIncoming", l.incoming, "isRecording", l.recording, "isSecuredCall", false, "talkingTime", l.answered > 0 ? String.valueOf(l.answered) : null,
                "displayedNumber", l.conference ? null : first.number, "displayedLabel", label.toString(), "displayedPhoto", l.conference ? null : first.photo,
                "displayedVia", null, "displayedExternalNumber", first.contactUri == null ? first.number : null);
    }

    private void require(Line l, String action) {
        if (!actions(l).contains(action))
            throw new ApiError(412, "ERR_CALLCONTROL_ACTION_NOT_ALLOWED", action + " is not possible on a " + l.state + " line");
    }

    private Object simpleAction(Req r) {
        Line l = line(r.p("id"), false);
        String action = r.p("action");
        switch (action) {
            case "disconnect":
            case "leave":
                require(l, action);
                end(l.id, l.incoming && "ringing".equals(l.state) ? "CALL_DECLINED" : "NORMAL_CLEARING");
                return null;
            case "toggleEstablished": {
                require(l, action);
                String to = "MOBILE".equals(l.terminal) ? "SIP" : "GSM";
                l.terminal = "MOBILE".equals(l.terminal) ? "SOFTPHONE" : "MOBILE";
                st.push("CallLines", "callID", l.id, "isAboutParties", "false");
                return J.o("numberToBeDialed", J.s(st.platform, "toggleNumber"), "deflectTo", to);
            }
            case "toggleTerminalMobile":
                require(l, action);
                l.terminal = "MOBILE".equals(l.terminal) ? "SOFTPHONE" : "MOBILE";
                st.push("CallLines", "callID", l.id, "isAboutParties", "false");
                return new JsonObject();
            case "startRecord":
            case "stopRecord":
                require(l, action);
                l.recording = action.equals("startRecord");
                st.push("CallLines", "callID", l.id, "isAboutParties", "false");
                return new JsonObject();
            default:
                throw Http.notFound("Action " + action);
        }
    }

    private Line otherLine(JsonObject body) {
        String uri = J.s(body, "line");
        if (uri == null) throw new ApiError(400, "ROUTER_ERR_400", "line is required");
        Line o = lines.get(uri.substring(uri.lastIndexOf('/') + 1));
        if (o == null) throw Http.notFound("CallLine " + uri);
        return o;
    }

    private Object actionWithBody(Req r) {
        Line l = line(r.p("id"), false);
        String action = r.p("action");
        JsonObject b = r.obj();
        switch (action) {
            case "redirect": {
                require(l, action);
                String dest = J.s(b, "destination");
                if (dest == null) throw new ApiError(400, "ROUTER_ERR_400", "destination is required");
                end(l.id, "REDIRECTED");
                JsonObject log = st.callHistory.get(0);
                log.addProperty("redirectedToLabel", party(dest).label);
                log.addProperty("fwdAppliedType", "REDIRECTION");
                return null;
            }
            case "addParty": {
                require(l, action);
                String dest = J.s(b, "destination");
                if (dest == null) throw new ApiError(400, "ROUTER_ERR_400", "destination is required");
                l.parties.add(party(dest));
                l.conference = true;
                st.push("CallLines", "callID", l.id, "isAboutParties", "true");
                return null;
            }
            case "transfer": {                                            // connects the two remote sides; the user leaves both
                require(l, action);
                Line o = otherLine(b);
                if (o == l) throw new ApiError(412, "ERR_CALLCONTROL_SAME_LINE", "Cannot transfer a line to itself");
                end(o.id, "TRANSFERRED");
                end(l.id, "TRANSFERRED");
                return null;
            }
            case "merge": {
                require(l, action);
                Line o = otherLine(b);
                if (o == l) throw new ApiError(412, "ERR_CALLCONTROL_SAME_LINE", "Cannot merge a line with itself");
                lines.remove(o.id);
                o.state = "dropped";
                o.stateCause = "MERGED";
                ended.put(o.id, o);
                l.parties.addAll(o.parties);
                l.conference = true;
                if (!"talking".equals(l.state)) l.state = "talking";
                st.push("CallLines", "callID", o.id, "isAboutParties", "false");
                st.push("CallLines", "callID", l.id, "isAboutParties", "true");
                return null;
            }
            default:
                throw Http.notFound("Action " + action);
        }
    }

    private Object dropParty(Req r) {
        Line l = line(r.p("id"), false);
        if ("P0".equals(r.p("pid"))) {
            end(l.id, "NORMAL_CLEARING");
            return null;
        }
        if (!l.parties.removeIf(p -> p.id.equals(r.p("pid")))) throw Http.notFound("Party " + r.p("pid"));
        if (l.parties.isEmpty()) end(l.id, "NORMAL_CLEARING");
        else {
            l.conference = l.parties.size() > 1;
            st.push("CallLines", "callID", l.id, "isAboutParties", "true");
        }
        return null;
    }

    private Object openNumber(Req r) {
        JsonObject b = r.obj();
        String service = J.s(b, "service", ""), dest = J.s(b, "destination"), pilot = J.s(st.platform, "openNumberPilot");
        switch (service) {
            case "Voicemail":
                if (dest == null || dest.isEmpty()) return J.o("numberToCall", J.s(st.ent, "enterpriseVM"));
                outgoing(J.s(st.ent, "enterpriseVM") + ";lra=" + dest);   // the mobile's call to the pilot reaches dest's mailbox
                return J.o("numberToCall", pilot);
            case "CallThisNumber":
                if (dest == null || dest.isEmpty()) throw new ApiError(400, "ROUTER_ERR_400", "destination is required");
                outgoing(dest);                                           // the line the mobile's call to the pilot becomes
                return J.o("numberToCall", pilot);
            case "CallAsGroup": {
                String group = J.s(b, "callingGroupAddress");
                boolean member = false;
                for (JsonObject g : st.groups) member |= J.b(g, "_member") && J.s(g, "addressNumber", "").equals(group);
                if (dest == null || !member) throw new ApiError(403, "ROUTER_ERR_403", "Not a member of group " + group);
                outgoing(dest);
                return J.o("numberToCall", pilot);
            }
            case "ZoomDialInNumber":
                if (J.s(b, "dialInNumber") == null) throw new ApiError(400, "ROUTER_ERR_400", "dialInNumber is required");
                return J.o("numberToCall", J.s(b, "dialInNumber") + ",," + J.s(b, "conferenceId", "") + "#");
            default:
                throw new ApiError(400, "ROUTER_ERR_400", "Unknown service " + service);
        }
    }

    // ---- ACD groups and the operator ----

    private boolean operatorActive() {
        return !"LOGOUT".equals(J.s(st.extension, "operatorStatus")) && !"UNREACHABLE".equals(J.s(st.extension, "operatorStatus"));
    }

    private JsonObject groupOut(JsonObject g) {
        JsonObject o = J.outObj(g);
        boolean me = J.b(g, "activeMember") && operatorActive();
        o.addProperty("nbLoggedOperators", J.l(g, "nbLoggedOperators", 0) + (me ? 1 : 0));
        o.addProperty("nbInPauseOperators", J.l(g, "nbInPauseOperators", 0) + (me && J.b(st.extension, "operatorPaused") ? 1 : 0));
        o.addProperty("nbOperators", J.l(g, "nbOperators", 0) + 1);
        return o;
    }

    private Object groupMember(String id, boolean login) {
        for (JsonObject g : st.groups)
            if (id.equals(J.s(g, "_id")) && J.b(g, "_member")) {
                g.addProperty("activeMember", login);
                st.push("GroupsL");
                st.push("myselfL");
                return null;
            }
        throw Http.notFound("Group " + id);
    }

    private Object operator(Req r) {
        if (!st.iaid().equals(r.p("iaid"))) throw Http.notFound("Extension " + r.p("iaid"));
        if (!J.b(st.extension, "isACDAgent")) throw new ApiError(403, "ROUTER_ERR_403", "Not an ACD agent");
        JsonObject e = st.extension;
        switch (r.p("op")) {
            case "operatorLogin":                                        // logs the agent in to all its ACD groups
            case "operatorLogout":                                       // and out of all of them
                boolean in = "operatorLogin".equals(r.p("op"));
                e.addProperty("operatorStatus", in ? "IDLE" : "LOGOUT");
                e.addProperty("operatorPaused", false);
                for (JsonObject g : st.groups) if (J.b(g, "_member") && "ACDGroup".equals(J.s(g, "groupType"))) g.addProperty("activeMember", in);
                break;
            case "operatorStartPause": {
                if (!operatorActive()) throw new ApiError(412, "ERR_ACD_NOT_LOGGED", "The operator is logged out");
                String reason = J.s(r.obj(), "acdPauseReasonID");
                boolean known = reason == null;
                for (JsonObject p : J.objects(st.pauseReasons)) known |= J.s(p, "acdPauseReasonID").equals(reason);
                if (!known) throw Http.notFound("Pause reason " + reason);
                e.addProperty("operatorPaused", true);
                e.addProperty("_pauseReason", reason);
                break;
            }
            case "operatorStopPause":
                e.addProperty("operatorPaused", false);
                e.remove("_pauseReason");
                break;
            default:
                throw Http.notFound("Operation " + r.p("op"));
        }
        st.push("myselfL");
        st.push("GroupsL");
        return J.o("operatorStatus", J.s(e, "operatorStatus"), "operatorPaused", J.b(e, "operatorPaused"));
    }
}
