// Stand-in for the company telephony platform (its mobile REST API); see Server.java.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The platform stand-in's state, in memory, seeded from one JSON file (stubs/server/data/seed.json).
 * Handlers change it under the store's lock; every GET is built from it, so what the app writes
 * is what it reads back.
 */
final class Store {
    static final String M = "v2/mobile/";
    static final String CONTACTS = M + "directory/all/contacts/";

    static final class Session {
        String token, refreshToken, cookie, login, firebaseToken, deviceId;
        final Set<String> listeners = new LinkedHashSet<>();
        JsonObject incomingCallPreference;
    }

    /** A two-step login waiting for its code (SMS) or token (USSD). */
    static final class Pending {
        String id, login, mechanism, code, token;
    }

    final Server server;
    final JsonObject platform, account, profile, user, extension, ent, externalServices;
    final List<JsonObject> logins;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Pending> pending = new HashMap<>();
    final Map<String, Integer> failedLogins = new HashMap<>();

    final LinkedHashMap<String, JsonObject> contacts = new LinkedHashMap<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    final List<JsonObject> callHistory, voicemails, groups, groupCalls;
    final LinkedHashMap<String, JsonObject> forwardings = new LinkedHashMap<>();
    final LinkedHashMap<String, JsonObject> threads = new LinkedHashMap<>();
    final LinkedHashMap<String, JsonObject> rooms = new LinkedHashMap<>();
    final JsonObject vmSettings, callerIds;
    final Map<String, byte[]> greetings = new HashMap<>();
    final JsonArray pauseReasons, ivrLanguages, availableServices, webApps, matrixDirectory;
    JsonObject attendant;                 // null until created (GET answers 404 first, as the app expects)
    JsonObject manualPresence;            // null: the weekly schedule applies
    JsonArray calendars = new JsonArray();
    String smsLastCode;
    private int seq = 1000;

    Store(JsonObject seed, Server server) {
        this.server = server;
        platform = obj(seed, "platform");
        account = obj(seed, "account");
        profile = obj(account, "profile");
        user = obj(account, "user");
        extension = obj(account, "extension");
        ent = obj(account, "ent");
        externalServices = obj(account, "externalServices");
        logins = J.objects(J.ar(account, "logins"));
        user.addProperty("restUri", M + "config/IUser/" + userId());
        extension.addProperty("restUri", M + "config/Extension/" + iaid());
        profile.addProperty("restUriContact", CONTACTS + myContactId());
        profile.addProperty("placeCallUri", M + "callcontrol/placeCall");

        for (JsonObject c : J.objects(J.ar(seed, "contacts"))) addContact(c);
        for (String line : J.strings(J.ar(seed, "moreColleagues"))) {
            String[] p = line.split("\\|");
            String[] name = p[0].trim().split(" ", 2);
            String id = "IUser-" + (p.length > 2 ? p[2].trim() : p[1].trim());
            addContact(J.o("contactId", id, "publicInfo", J.o("firstName", name[0], "lastName", name.length > 1 ? name[1] : "",
                    "addressNumber", p[1].trim(), "emails", J.a((name[0] + "." + (name.length > 1 ? name[1] : "")).toLowerCase(Locale.ROOT) + "@example.com"))));
        }
        if (!contacts.containsKey(myContactId())) throw new IllegalStateException("seed: no contact " + myContactId());

        callHistory = J.objects(J.ar(seed, "callHistory"));
        for (JsonObject c : callHistory) c.addProperty("restUri", M + "history/CallHistory/" + J.s(c, "callHistoryId"));
        voicemails = J.objects(J.ar(seed, "voicemails"));
        for (JsonObject v : voicemails) {
            v.addProperty("restUri", M + "history/Voicemail/" + J.s(v, "id"));
            if (!v.has("msgid")) v.addProperty("msgid", "msg-" + J.s(v, "id"));
        }
        groups = J.objects(J.ar(seed, "groups"));
        for (JsonObject g : groups) g.addProperty("restUri_GroupInfo", M + "config/Group/" + J.s(g, "_id"));
        groupCalls = J.objects(J.ar(seed, "groupCallHistory"));
        for (JsonObject g : groupCalls) g.addProperty("restUri", M + "history/GroupCallHistory/" + J.s(g, "threadID"));
        for (JsonObject f : J.objects(J.ar(seed, "forwardings"))) putForwarding(f);
        for (JsonObject t : J.objects(J.ar(seed, "threads"))) threads.put(J.s(t, "threadID"), t);
        for (JsonObject r : J.objects(J.ar(seed, "communityRooms"))) rooms.put(J.s(r, "communityChatRoomID"), r);
        vmSettings = obj(seed, "voicemailSettings");
        callerIds = obj(seed, "callerIds");
        pauseReasons = J.ar(seed, "pauseReasons");
        ivrLanguages = J.ar(seed, "ivrLanguages");
        availableServices = J.ar(seed, "availableServices");
        webApps = J.ar(seed, "webApps");
        matrixDirectory = J.ar(seed, "matrixDirectory");
        attendant = J.ob(seed, "attendant");
    }

    private static JsonObject obj(JsonObject o, String k) {
        JsonObject v = J.ob(o, k);
        return v != null ? v : new JsonObject();
    }

    // ---- seed file ----

    /** -Dstubs.server.seed=FILE, else stubs/server/data/seed.json under the working directory or one of its parents. */
    static JsonObject loadSeed(Path file) throws IOException {
        if (file == null) {
            String prop = System.getProperty("stubs.server.seed");
            if (prop != null) file = Paths.get(prop);
        }
        if (file == null) {
            for (Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath(); dir != null; dir = dir.getParent()) {
                Path p = dir.resolve("stubs/server/data/seed.json");
                if (Files.isRegularFile(p)) {
                    file = p;
                    break;
                }
            }
        }
        if (file != null) return J.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        try (InputStream in = Store.class.getResourceAsStream("/stubs/server/data/seed.json")) {
            if (in == null) throw new IOException("seed.json not found (set -Dstubs.server.seed or run from the project dir)");
            return J.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    // ---- ids, time, push ----

    String userId() {
        return J.s(profile, "userId");
    }

    String iaid() {
        return J.s(extension, "internalAddressID");
    }

    String myContactId() {
        return J.s(user, "alias", "IUser") + "-" + userId();
    }

    JsonObject myContact() {
        return contacts.get(myContactId());
    }

    synchronized String nextId(String prefix) {
        return prefix + (++seq);
    }

    /** Wall-clock time read inside the JDK, so Robolectric's frozen test clock does not stop the platform's time. */
    long now() {
        return java.time.Clock.systemUTC().millis();
    }

    /** Tells every session that registered the listener, as the platform's push would. */
    void push(String listener, String... extra) {
        for (Session s : sessions.values()) {
            if (!s.listeners.contains(listener)) continue;
            Map<String, String> data = new LinkedHashMap<>();
            data.put("type", "L");
            data.put("name", listener);
            for (int i = 0; i < extra.length; i += 2) data.put(extra[i], extra[i + 1]);
            server.firePush(s.firebaseToken, data);
        }
    }

    static Map<String, String> data(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** A push that is not tied to a listener (call events "G"), sent to every session. */
    void pushAll(Map<String, String> data) {
        for (Session s : sessions.values()) server.firePush(s.firebaseToken, data);
    }

    // ---- contacts ----

    JsonObject addContact(JsonObject c) {
        String id = J.s(c, "contactId");
        if (id == null) c.addProperty("contactId", id = nextId("UC-"));
        if (!c.has("alias")) c.addProperty("alias", id.startsWith("IUser-") ? "IUser" : "UserContact");
        c.addProperty("restUri", CONTACTS + id);
        if (!c.has("visibility")) c.addProperty("visibility", "public");
        JsonObject pub = J.ob(c, "publicInfo");
        if (pub == null) c.add("publicInfo", pub = new JsonObject());
        for (String k : new String[]{"emails", "homeNumbers", "plmnNumbers", "pstnNumbers", "mobileNumbers", "duties", "protectedFields", "secondaryPlmns", "professionalPostalAddresses"})
            if (!pub.has(k)) pub.add(k, new JsonArray());
        if (!pub.has("isHidden")) pub.addProperty("isHidden", false);
        if (!pub.has("hasTerminalsConnectedOnDemand")) pub.addProperty("hasTerminalsConnectedOnDemand", false);
        if (!pub.has("telephonicState")) pub.addProperty("telephonicState", "available");
        if ("IUser".equals(J.s(c, "alias")) && !pub.has("presenceState")) pub.addProperty("presenceState", "$professionalActivity$atDesk$available");
        JsonObject priv = J.ob(c, "privateInfo");
        if (priv == null) c.add("privateInfo", priv = new JsonObject());
        for (String k : new String[]{"websites", "fax", "mobileNumbers", "homeNumbers", "workNumbers", "emails"})
            if (!priv.has(k)) priv.add(k, new JsonArray());
        for (String k : new String[]{"starred", "applyVipService"}) if (!priv.has(k)) priv.addProperty(k, false);
        if (!c.has("displayName") || "UserContact".equals(J.s(c, "alias"))) c.addProperty("displayName", displayName(c));
        contacts.put(id, c);
        return c;
    }

    static String displayName(JsonObject c) {
        for (JsonObject info : new JsonObject[]{J.ob(c, "privateInfo"), J.ob(c, "publicInfo")}) {
            String n = (J.s(info, "firstName", "") + " " + J.s(info, "lastName", "")).trim();
            if (!n.isEmpty()) return n;
        }
        List<String> nums = numbers(c);
        return nums.isEmpty() ? J.s(c, "contactId") : nums.get(0);
    }

    /** Every phone number of a contact, public and private. */
    static List<String> numbers(JsonObject c) {
        List<String> out = new ArrayList<>();
        JsonObject pub = J.ob(c, "publicInfo"), priv = J.ob(c, "privateInfo");
        if (J.s(pub, "addressNumber") != null) out.add(J.s(pub, "addressNumber"));
        for (String k : new String[]{"pstnNumbers", "plmnNumbers", "mobileNumbers", "homeNumbers"}) out.addAll(J.strings(J.ar(pub, k)));
        for (String k : new String[]{"mobileNumbers", "homeNumbers", "workNumbers"}) out.addAll(J.strings(J.ar(priv, k)));
        if (J.s(priv, "defaultNumber") != null) out.add(J.s(priv, "defaultNumber"));
        return out;
    }

    static String digits(String n) {
        return n == null ? "" : n.replaceAll("[^0-9]", "");
    }

    /** The contact owning a number (same digits, or same national significant part), or null. */
    JsonObject contactByNumber(String number) {
        String d = digits(number);
        if (d.isEmpty()) return null;
        for (JsonObject c : contacts.values())
            for (String n : numbers(c)) {
                String nd = digits(n);
                if (nd.equals(d) || (d.length() >= 8 && nd.length() >= 8 && nd.endsWith(d.substring(d.length() - 8)))) return c;
            }
        return null;
    }

    /** A contact as the app reads it: internal keys dropped, relations expanded to small contacts. */
    JsonObject contactOut(JsonObject c) {
        JsonObject out = J.outObj(c);
        JsonObject pub = out.getAsJsonObject("publicInfo");
        String id = J.s(c, "contactId");
        if (id.equals(myContactId())) {
            pub.addProperty("presenceState", presenceState());
            pub.addProperty("customPresenceState", J.s(user, "customPresenceState"));
            pub.addProperty("urlPhoto", J.s(extension, "urlPhoto"));
        }
        if ("IUser".equals(J.s(c, "alias"))) {
            JsonArray subOf = new JsonArray();
            for (JsonObject other : contacts.values())
                if (J.strings(J.ar(J.ob(other, "_relations"), "substitutes")).contains(J.s(c, "restUri"))) subOf.add(small(other));
            JsonArray subs = new JsonArray();
            for (String uri : J.strings(J.ar(J.ob(c, "_relations"), "substitutes"))) {
                JsonObject s = contacts.get(uri.substring(uri.lastIndexOf('/') + 1));
                if (s != null) subs.add(small(s));
            }
            pub.add("relations", J.o("substitutes", subs, "substituteOf", subOf, "superiors", new JsonArray(), "superiorOf", new JsonArray(),
                    "assistants", new JsonArray(), "assistantOf", new JsonArray()));
        }
        return out;
    }

    private JsonObject small(JsonObject c) {
        JsonObject pub = J.ob(c, "publicInfo");
        return J.o("contactId", J.s(c, "contactId"), "restUri", J.s(c, "restUri"), "displayName", J.s(c, "displayName"), "alias", J.s(c, "alias"),
                "publicInfo", J.o("firstName", J.s(pub, "firstName"), "lastName", J.s(pub, "lastName"), "urlPhoto", J.s(pub, "urlPhoto"),
                        "addressNumber", J.s(pub, "addressNumber")));
    }

    // ---- presence (weekly schedule = available; a manual state or a calendar event overrides it) ----

    String presenceState() {
        JsonObject cur = currentPresence();
        return J.s(cur, "presenceState");
    }

    JsonObject currentPresence() {
        long now = now();
        if (manualPresence != null) {
            long end = J.l(manualPresence, "endTimestamp", 0);
            if (end > 0 && end <= now) manualPresence = null;
        }
        if (manualPresence != null) return manualPresence.deepCopy();
        JsonObject event = calendarEvent(now, true);
        if (event != null)
            return J.o("presenceState", J.s(event, "presenceState"), "startTimestamp", J.s(event, "startDateTime"), "endTimestamp", J.s(event, "endDateTime"),
                    "isWeekSlot", false, "isBankHoliday", false);
        return J.o("presenceState", "$professionalActivity$atDesk$available", "startTimestamp", "0", "endTimestamp", "0", "isWeekSlot", true, "isBankHoliday", false);
    }

    JsonObject nextPresence() {
        long now = now();
        if (manualPresence != null && J.l(manualPresence, "endTimestamp", 0) > now)
            return J.o("presenceState", "$professionalActivity$atDesk$available", "startTimestamp", J.s(manualPresence, "endTimestamp"), "endTimestamp", "0",
                    "isWeekSlot", true, "isBankHoliday", false);
        JsonObject event = calendarEvent(now, false);
        return event == null ? null : J.o("presenceState", J.s(event, "presenceState"), "startTimestamp", J.s(event, "startDateTime"),
                "endTimestamp", J.s(event, "endDateTime"), "isWeekSlot", false, "isBankHoliday", false);
    }

    /** The calendar event running now (current=true) or the next one to start. */
    JsonObject calendarEvent(long now, boolean current) {
        JsonObject best = null;
        for (JsonElement slot : calendars)
            for (JsonObject ev : J.objects(J.ar(slot.getAsJsonObject(), "events"))) {
                long start = J.l(ev, "startDateTime", 0), end = J.l(ev, "endDateTime", 0);
                boolean match = current ? start <= now && now < end : start > now;
                if (match && (best == null || start < J.l(best, "startDateTime", 0))) best = ev;
            }
        return best;
    }

    // ---- forwarding rules ----

    JsonObject putForwarding(JsonObject f) {
        String id = J.s(f, "forwardingID");
        if (id == null) f.addProperty("forwardingID", id = nextId("FWD"));
        f.addProperty("restUri", M + "config/Forwarding/" + id);
        String[][] defaults = {{"alias", "InternalAddressForwarding"}, {"filter", "A"}, {"forwardType", "AL"}, {"filterOnCallCategory", "ALL"},
                {"specificCaller", ""}, {"parentScope", "internalAddressForwarding"}};
        for (String[] d : defaults) if (!f.has(d[0])) f.addProperty(d[0], d[1]);
        if (!f.has("presenceStateFilter") || f.get("presenceStateFilter").isJsonNull()) f.add("presenceStateFilter", new JsonArray());
        if (!f.has("matchings")) f.add("matchings", new JsonArray());
        if (!f.has("filtersOnTargetNumber")) f.add("filtersOnTargetNumber", null);
        for (String k : new String[]{"allowDisableOnChildren"}) if (!f.has(k)) f.addProperty(k, true);
        for (String k : new String[]{"activated", "forwardOnService"}) if (!f.has(k)) f.addProperty(k, false);
        if (!f.has("noAnswerForwardingDelay")) f.addProperty("noAnswerForwardingDelay", 15000);
        if (!f.has("priorityOrder")) f.addProperty("priorityOrder", forwardings.size() + 1);
        forwardings.put(id, f);
        return f;
    }

    // ---- media ----

    /** A valid MPEG-1 Layer III stream of silence (mono, 32 kbit/s, 44.1 kHz), about the given length. */
    static byte[] silenceMp3(int seconds) {
        int frames = Math.max(1, (int) Math.ceil(Math.max(1, seconds) * 44100.0 / 1152));
        byte[] out = new byte[frames * 104];
        for (int f = 0; f < frames; f++) {
            out[f * 104] = (byte) 0xFF;
            out[f * 104 + 1] = (byte) 0xFB;       // MPEG-1, Layer III, no CRC
            out[f * 104 + 2] = (byte) 0x10;       // 32 kbit/s, 44100 Hz, no padding
            out[f * 104 + 3] = (byte) 0xC4;       // mono, original; side info and main data stay zero (silence)
        }
        return out;
    }
}
