// Stand-in for the company telephony platform (its mobile REST API); see Server.java.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import stubs.server.Http.ApiError;
import stubs.server.Http.Reply;
import stubs.server.Http.Req;

/** Login (user, two-step, white), logout, realtime listeners, the profile (config/Info) and the user's own settings. */
final class AccountApi {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Server server;
    private final Store st;

    AccountApi(Server server) {
        this.server = server;
        this.st = server.store;
    }

    void routes() {
        String m = Store.M;
        server.open("POST", m + "auth/MobileLogin", this::login);
        server.on("GET", m + "auth/MobileLogout", this::logout);
        server.on("POST", m + "realtime/EventListener", r -> {
            String name = J.s(r.obj(), "name");
            if (name == null || name.isEmpty()) throw new ApiError(400, "ROUTER_ERR_400", "name is required");
            r.session.listeners.add(name);
            return null;
        });
        server.on("DELETE", m + "realtime/EventListener/{name}", r -> {
            if (!r.session.listeners.remove(r.p("name"))) throw Http.notFound("Listener " + r.p("name"));
            return null;
        });
        server.on("GET", m + "directory", r -> new JsonObject());          // keep-alive probe

        server.on("GET", m + "config/Info", r -> info());
        server.on("PUT", m + "config/IUser/{userId}", this::putUser);
        server.on("GET", m + "config/Extension/{iaid}", this::getExtension);
        server.on("PUT", m + "config/Extension/{iaid}", this::putExtension);
        server.on("GET", m + "config/UserRestrictions", r -> J.o("AbstractIUser", J.out(J.ob(st.account, "restrictions"))));
        server.on("GET", m + "service/PasswordPolicy/1", r -> J.out(J.ob(st.account, "passwordPolicy")));
        server.on("GET", m + "service/IVRLanguage", this::ivrLanguages);
        server.on("GET", m + "service/AvailableServices", r -> st.availableServices.deepCopy());
        server.on("GET", m + "service/WebappUri", this::webApps);
        server.on("GET", m + "service/E164", this::e164);
        server.on("POST", m + "service/IncomingCallPreference", r -> {
            JsonObject b = r.obj();
            if (!java.util.Arrays.asList("S", "G", "NONE").contains(J.s(b, "preference", "?"))) throw new ApiError(400, "ROUTER_ERR_400", "preference must be S, G or NONE");
            r.session.incomingCallPreference = b;
            return null;
        });

        server.on("GET", m + "config/Presence", r -> presence());
        server.on("PUT", m + "config/Presence", this::putPresence);
        server.on("DELETE", m + "config/Presence", r -> {
            if (st.manualPresence == null) throw Http.notFound("Presence state");
            st.manualPresence = null;
            st.push("myselfL");
            return null;
        });
        server.on("POST", m + "service/syncExternalCalendar", r -> {
            st.calendars = J.ar(r.obj(), "calendars");
            st.push("myselfL");
            return null;
        });
        server.on("GET", m + "service/AvailabilityAttendant", r -> attendant(false));
        server.on("POST", m + "service/AvailabilityAttendant", r -> attendant(true));
        server.on("PUT", m + "service/AvailabilityAttendant", this::putAttendant);

        server.on("GET", m + "config/Forwarding", r -> {
            List<JsonObject> all = new ArrayList<>(st.forwardings.values());
            all.sort((a, b) -> Long.compare(J.l(a, "priorityOrder", 0), J.l(b, "priorityOrder", 0)));
            return J.o("count", all.size(), "results", J.page(all, 0, all.size()));
        });
        server.on("POST", m + "config/Forwarding", this::createForwarding);
        server.on("PUT", m + "config/Forwarding/{id}", this::putForwarding);
        server.on("DELETE", m + "config/Forwarding/{id}", r -> {
            forwarding(r.p("id"));
            st.forwardings.remove(r.p("id"));
            st.push("myselfL");
            return null;
        });

        server.on("GET", m + "config/IUser/{userId}/CallerID", r -> callerId(me(r)));
        server.on("PUT", m + "config/IUser/{userId}/CallerID", this::putCallerId);
        server.on("GET", m + "config/IUser/{userId}/CallerIDsAllowed", r -> {
            me(r);
            JsonArray items = new JsonArray();
            for (JsonObject c : J.objects(J.ar(st.callerIds, "allowed"))) items.add(allowedOut(c));
            return J.o("count", items.size(), "items", items);
        });
    }

    // ---- login ----

    private Object login(Req r) {
        JsonElement body = r.json();
        JsonObject device = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        String auth = r.header("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String dec = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            if (!dec.startsWith("ENDUSER:") || dec.indexOf(':', 8) < 0) return failed(null);
            String rest = dec.substring(8);
            return userLogin(rest.substring(0, rest.indexOf(':')), rest.substring(rest.indexOf(':') + 1), r.header("Cookie"), device);
        }
        Store.Session s = st.sessions.get(r.header("X-application"));
        if (s == null) throw new ApiError(401, "ROUTER_ERR_1_LOGIN_FAILED", "Unknown session");
        return session(s, device);                                          // white login: a new token for the same session
    }

    private Object userLogin(String login, String password, String cookie, JsonObject device) {
        JsonObject entry = null;
        for (JsonObject l : st.logins) if (login.equals(J.s(l, "login"))) entry = l;
        if (entry == null) return failed(null);
        if (J.b(entry, "_locked")) throw new ApiError(401, "ROUTER_ERR_1_ACCOUNT_LOCKED", "Account locked");
        Store.Pending p = st.pending.get(cookie(cookie, "TWOSTEP"));
        if (p != null && p.login.equals(login)) {                           // second step: the code is sent as the password
            if (!password.equals("sms".equals(p.mechanism) ? p.code : p.token)) return failed(entry);
            st.pending.remove(p.id);
            return success(entry, device);
        }
        if (!password.equals(J.s(entry, "password"))) return failed(entry);
        st.failedLogins.remove(login);
        String mechanism = J.s(entry, "twoStep");
        if (mechanism == null) return success(entry, device);
        p = new Store.Pending();
        p.id = hex(12);
        p.login = login;
        p.mechanism = mechanism;
        p.token = String.valueOf(100000 + RANDOM.nextInt(900000));
        p.code = String.valueOf(100000 + RANDOM.nextInt(900000));
        st.pending.put(p.id, p);
        if ("sms".equals(mechanism)) {
            // Nothing is sent by SMS here, unlike a real two-step SMS login, which delivers the
            // code to the user's phone: the code is only kept in st.smsLastCode and printed to
            // stderr with the profile's current PLMN number.
            st.smsLastCode = p.code;
            System.err.println("[stub-server] SMS to " + J.s(st.profile, "currentPlmnNumber") + ": your login code is " + p.code);
        }
        return Reply.json(412, J.o("mechanism2stepAuth", mechanism, "ussdPattern", J.s(entry, "ussdPattern", "*100*[token]#"), "token", p.token))
                .header("Set-Cookie", "TWOSTEP=" + p.id + "; Path=/; HttpOnly");
    }

    private Object failed(JsonObject entry) {
        if (entry != null) {
            String login = J.s(entry, "login");
            int n = st.failedLogins.merge(login, 1, Integer::sum);
            if (n >= J.l(st.platform, "maxFailedLogins", 5)) {
                entry.addProperty("_locked", true);
                throw new ApiError(401, "ROUTER_ERR_1_ACCOUNT_LOCKED", "Account locked after " + n + " failures");
            }
        }
        throw new ApiError(401, "ROUTER_ERR_1_LOGIN_FAILED", "Bad login or password");
    }

    private Object success(JsonObject entry, JsonObject device) {
        Store.Session s = new Store.Session();
        s.login = J.s(entry, "login");
        s.cookie = hex(16);
        return session(s, device);
    }

    private Reply session(Store.Session s, JsonObject device) {
        s.token = hex(24);
        s.refreshToken = hex(24);
        if (J.s(device, "firebaseToken") != null) s.firebaseToken = J.s(device, "firebaseToken");
        if (J.s(device, "deviceID") != null) s.deviceId = J.s(device, "deviceID");
        st.sessions.put(s.token, s);
        JsonObject body = J.outObj(J.ob(st.platform, "softphone") != null ? J.ob(st.platform, "softphone") : new JsonObject());
        JsonArray caps = new JsonArray();
        for (Map.Entry<String, JsonElement> c : J.ob(st.platform, "capabilities").entrySet())
            caps.add(J.o("name", c.getKey(), "isSupported", c.getValue().getAsBoolean(), "isObsolete", false));
        body.addProperty("serverVersion", J.s(st.platform, "serverVersion"));
        body.add("capabilities", caps);
        body.add("mobilePreferences", J.o("notifyForUpdate", J.b(st.platform, "notifyForUpdate")));
        return Reply.json(200, body).header("X-application", s.token).header("X-Refresh-Token", s.refreshToken)
                .header("Set-Cookie", "JSESSIONID=" + s.cookie + "; Path=/restletrouter; HttpOnly");
    }

    private Object logout(Req r) {
        st.sessions.values().removeIf(s -> s == r.session);
        return null;
    }

    private static String cookie(String header, String name) {
        if (header == null) return null;
        for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- profile ----

    JsonObject info() {
        JsonObject o = J.outObj(st.profile);
        JsonObject u = J.outObj(st.user);
        u.addProperty("presenceState", st.presenceState());
        JsonObject next = st.nextPresence();
        u.addProperty("nextCalendarPresenceState", J.s(next, "presenceState"));
        u.addProperty("timeNextCalendarPresenceState", J.s(next, "startTimestamp"));
        o.add("user", u);
        JsonObject ext = J.outObj(st.extension);
        ext.addProperty("telephonicState", !server.calls.activeIds().isEmpty() ? "busy" : unconditionalForward() ? "forwarded" : "available");
        o.add("extension", ext);
        o.add("ent", J.outObj(st.ent));
        JsonArray fwd = new JsonArray();
        for (JsonObject f : st.forwardings.values()) {
            JsonObject s = new JsonObject();
            for (String k : new String[]{"filtersOnTargetNumber", "filter", "filterOnCallCategory", "forwardType", "destination", "activated", "specificCaller",
                    "presenceStateFilter", "restUri"})
                s.add(k, f.has(k) ? f.get(k).deepCopy() : null);
            fwd.add(s);
        }
        o.add("forwardings", fwd);
        JsonArray groups = new JsonArray();
        boolean acdMember = false;
        for (JsonObject g : st.groups) {
            if (!J.b(g, "_member")) continue;
            groups.add(J.out(g));
            acdMember |= "ACDGroup".equals(J.s(g, "groupType"));
        }
        o.add("groups", groups);
        o.addProperty("isAcdGroupMember", acdMember);
        o.add("customCallerIDs", callerId(st.userId()));
        JsonObject ext2 = J.outObj(st.externalServices);
        JsonObject mx = J.ob(ext2, "Matrix");
        if (mx != null) mx.addProperty("urlHomeServer", server.homeServerUrl());
        o.add("externalServices", ext2);
        return o;
    }

    private boolean unconditionalForward() {
        for (JsonObject f : st.forwardings.values())
            if (J.b(f, "activated") && "AL".equals(J.s(f, "forwardType")) && "A".equals(J.s(f, "filter")) && J.s(f, "specificCaller", "").isEmpty()
                    && J.ar(f, "presenceStateFilter").size() == 0)
                return true;
        return false;
    }

    private Object putUser(Req r) {
        if (!st.userId().equals(r.p("userId"))) throw Http.notFound("IUser " + r.p("userId"));
        JsonObject b = r.obj();
        if (b.has("password")) {
            checkPassword(J.s(b, "password"));
            for (JsonObject l : st.logins) if (J.s(l, "login").equals(r.session.login)) l.addProperty("password", J.s(b, "password"));
            b.remove("password");
        }
        String choice = J.s(b, "customCallerIDChoice");
        if (choice != null && !choice.equals("FromPresenceState") && !choice.equals("ManualSetting"))
            throw new ApiError(400, "ROUTER_ERR_400", "customCallerIDChoice " + choice);
        String lang = J.s(b, "specificLanguage");
        if (lang != null && !J.strings(codes()).contains(lang)) throw new ApiError(400, "ROUTER_ERR_400", "Unknown IVR language " + lang);
        b.remove("restUri");
        b.remove("alias");
        J.merge(st.user, b);
        st.push("myselfL");
        return null;
    }

    private JsonArray codes() {
        JsonArray a = new JsonArray();
        for (JsonObject l : J.objects(st.ivrLanguages)) a.add(J.s(l, "code"));
        return a;
    }

    /** The platform's password rules, with the error codes the app turns into messages. */
    private void checkPassword(String pwd) {
        JsonObject p = J.ob(st.account, "passwordPolicy");
        if (pwd == null || pwd.isEmpty()) throw new ApiError(412, "LAL_130_131_IUser_password", "Empty password");
        if (!J.b(p, "active")) return;
        if (pwd.length() < J.l(p, "minLength", 1)) throw new ApiError(412, "LAL_130_131_IUser_password", "Too short");
        if (atLeastOne(p, "forceDigit") && !pwd.matches(".*[0-9].*")) throw new ApiError(412, "LAL_130_132_IUser_password", "A digit is required");
        if (atLeastOne(p, "forceUpperCase") && !pwd.matches(".*[A-Z].*")) throw new ApiError(412, "LAL_130_133_IUser_password", "An upper-case letter is required");
        if (atLeastOne(p, "forceLowerCase") && !pwd.matches(".*[a-z].*")) throw new ApiError(412, "LAL_130_134_IUser_password", "A lower-case letter is required");
        if (atLeastOne(p, "forceSpecialChar") && pwd.matches("[A-Za-z0-9]*")) throw new ApiError(412, "LAL_130_136_IUser_password", "A special character is required");
        if (J.b(p, "complexity")) {
            for (int i = 0; i + 3 <= pwd.length(); i++) {
                String s3 = pwd.substring(i, i + 3);
                if ("0123456789".contains(s3) || "9876543210".contains(s3)) throw new ApiError(412, "LAL_130_135_IUser_password", "No sequences");
                if (s3.charAt(0) == s3.charAt(1) && s3.charAt(1) == s3.charAt(2)) throw new ApiError(412, "LAL_130_139_IUser_password", "No repetitions");
            }
        }
    }

    private static boolean atLeastOne(JsonObject p, String k) {
        return "AtLeastOne".equals(J.s(p, k));
    }

    private Object getExtension(Req r) {
        if (!st.iaid().equals(r.p("iaid"))) throw Http.notFound("Extension " + r.p("iaid"));
        JsonObject o = J.outObj(st.extension);
        JsonArray rules = J.ar(st.account, "restrictedCallRules");
        JsonArray active = new JsonArray();
        for (JsonObject rule : J.objects(rules)) if (J.b(rule, "activated")) active.add(J.out(rule));
        o.add("restrictedCallRules", active);
        o.add("loadAssignableRestrictedCallRules", J.out(rules));
        return o;
    }

    private Object putExtension(Req r) {
        if (!st.iaid().equals(r.p("iaid"))) throw Http.notFound("Extension " + r.p("iaid"));
        JsonObject b = r.obj();
        if (b.has("useSoftphoneOverGSM")) st.profile.add("useSoftphoneOverGSM", b.remove("useSoftphoneOverGSM"));
        for (String k : new String[]{"restUri", "internalAddressID", "addressNumber"}) b.remove(k);
        J.merge(st.extension, b);
        st.push("myselfL");
        return null;
    }

    private Object ivrLanguages(Req r) {
        String current = r.q("current") != null ? r.q("current") : "en";
        JsonArray out = new JsonArray();
        for (JsonObject l : J.objects(st.ivrLanguages)) {
            JsonObject labels = J.ob(l, "labels");
            String code = J.s(l, "code");
            out.add(J.o("code", code, "label", J.s(labels, code, code), "labelCurrent", J.s(labels, current, J.s(labels, "en", code))));
        }
        return out;
    }

    private Object webApps(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject w : J.objects(st.webApps)) {                        // one portal, under whatever name the app asks for
            JsonObject o = J.o("applicationName", r.q("appName"));
            for (Map.Entry<String, JsonElement> e : w.entrySet()) {
                String v = e.getValue().getAsString();
                o.addProperty(e.getKey(), v.startsWith("/") ? server.baseUrl() + v : v);
            }
            out.add(o);
        }
        return out;
    }

    /** Number analysis with the enterprise dial plan: extensions are internal, others go to E.164. */
    private Object e164(Req r) {
        String numbers = r.q("numbers");
        if (numbers == null) throw new ApiError(400, "ROUTER_ERR_400", "numbers is required");
        String cc = J.s(st.ent, "countryCode", "47"), trunk = J.s(st.ent, "trunkPrefix", "0"), out = J.s(st.ent, "dialPrefix", "");
        JsonArray res = new JsonArray();
        for (String n : numbers.split(",")) {
            String raw = n.trim(), d = raw.replaceAll("[\\s\\-().]", "");
            JsonObject c = null;
            for (JsonObject ct : st.contacts.values()) if (d.equals(J.s(J.ob(ct, "publicInfo"), "addressNumber"))) c = ct;
            String e164 = null, valid = "N", internal = null;
            if (c != null) {
                valid = "I";
                internal = d;
            } else {
                if (!out.isEmpty() && d.startsWith(out) && d.length() > out.length() + 4) d = d.substring(out.length());
                if (d.matches("\\+[0-9]{6,15}")) e164 = d;
                else if (d.matches("00[0-9]{6,15}")) e164 = "+" + d.substring(2);
                else if (!trunk.isEmpty() && d.matches(trunk + "[0-9]{6,14}")) e164 = "+" + cc + d.substring(trunk.length());
                else if (d.matches("[0-9]{8,14}")) e164 = "+" + cc + d;
                if (e164 != null) valid = "Y";
            }
            res.add(J.o("number", raw, "dsNumberAnalyzed", d, "e164", e164, "isDSValidNumber", valid, "isDialplanMatching", c != null, "internalNumber", internal));
        }
        return res;
    }

    // ---- presence and availability attendant ----

    private JsonObject presence() {
        return J.o("current", st.currentPresence(), "next", st.nextPresence());
    }

    private Object putPresence(Req r) {
        JsonObject b = r.obj();
        String state = J.s(b, "presenceState");
        if (state == null || !state.startsWith("$")) throw new ApiError(400, "ROUTER_ERR_400", "presenceState " + state);
        String end = J.s(b, "endDateTime", "0");
        if (J.l(b, "endDateTime", 0) < 0) throw new ApiError(400, "ROUTER_ERR_400", "endDateTime " + end);
        st.manualPresence = J.o("presenceState", state, "startTimestamp", String.valueOf(st.now()), "endTimestamp", end, "isWeekSlot", false,
                "isBankHoliday", false);
        st.push("myselfL");
        return presence();
    }

    private JsonObject attendantRule() {
        for (JsonObject f : st.forwardings.values()) if ("~AvailabilityAttendant".equals(J.s(f, "destination"))) return f;
        return null;
    }

    private Object attendant(boolean create) {
        if (st.attendant == null && !create) throw Http.notFound("AvailabilityAttendant");
        if (st.attendant == null) {
            st.attendant = J.o("ivrProperties", J.o("UseEnglishLanguage", false, "ActivateReceptionist", false, "ExitAfterReason", true,
                    "ActivateSubstitute", false, "ActivateMobile", false, "ActivateVM", true));
        }
        if (attendantRule() == null) {
            st.putForwarding(J.o("label", "Availability attendant", "destination", "~AvailabilityAttendant", "activated", false,
                    "presenceStateFilter", J.a("$professionalActivity$notAtDesk$lunch", "$professionalActivity$notAtDesk$meeting$courseTraining",
                            "$professionalActivity$notAtDesk$meeting$customerMeeting", "$professionalActivity$notAtDesk$travelling",
                            "$personalActivity$holidays", "$personalActivity$sick", "$personalActivity$away")));
            st.push("myselfL");
        }
        JsonObject rule = attendantRule();
        return J.o("serviceFwd", J.o("activated", J.b(rule, "activated"), "restUri", J.s(rule, "restUri"),
                "filterBusinessCallsOnly", "PRO".equals(J.s(rule, "filterOnCallCategory"))), "ivrProperties", J.out(J.ob(st.attendant, "ivrProperties")));
    }

    private Object putAttendant(Req r) {
        if (st.attendant == null) throw Http.notFound("AvailabilityAttendant");
        JsonObject b = r.obj();
        JsonObject ivr = J.ob(b, "ivrProperties");
        if (ivr != null) J.merge(J.ob(st.attendant, "ivrProperties"), ivr);
        JsonObject fwd = J.ob(b, "serviceFwd");
        JsonObject rule = attendantRule();
        if (fwd != null && rule != null) {
            if (fwd.has("activated")) rule.addProperty("activated", J.b(fwd, "activated"));
            if (fwd.has("filterBusinessCallsOnly")) rule.addProperty("filterOnCallCategory", J.b(fwd, "filterBusinessCallsOnly") ? "PRO" : "ALL");
        }
        st.push("myselfL");
        return attendant(false);
    }

    // ---- forwarding rules ----

    private static final List<String> FILTERS = Arrays.asList("A", "X", "E", "I"), TYPES = Arrays.asList("AL", "UR", "NA", "OB");
    private static final List<String> RULE_FIELDS = Arrays.asList("activated", "label", "filter", "forwardType", "noAnswerForwardingDelay", "destination",
            "specificCaller", "filterOnCallCategory", "presenceStateFilter", "filtersOnTargetNumber");

    private JsonObject forwarding(String id) {
        JsonObject f = st.forwardings.get(id);
        if (f == null) throw Http.notFound("Forwarding " + id);
        return f;
    }

    /** Keeps the rule fields of a request body and checks their values. */
    private static JsonObject ruleFields(JsonObject b) {
        JsonObject f = new JsonObject();
        for (String k : RULE_FIELDS) if (b.has(k)) f.add(k, b.get(k).deepCopy());
        if (f.has("filter") && !FILTERS.contains(J.s(f, "filter"))) throw new ApiError(400, "ROUTER_ERR_400", "filter " + J.s(f, "filter"));
        if (f.has("forwardType") && !TYPES.contains(J.s(f, "forwardType"))) throw new ApiError(400, "ROUTER_ERR_400", "forwardType " + J.s(f, "forwardType"));
        if (f.has("destination") && J.s(f, "destination", "").trim().isEmpty()) throw new ApiError(400, "ROUTER_ERR_400", "destination is required");
        return f;
    }

    /** Two active rules catching the same calls at the same moment overlap (the platform's LAL_60_15). */
    private void checkOverlap(JsonObject rule) {
        if (!J.b(rule, "activated")) return;
        for (JsonObject o : st.forwardings.values()) {
            if (o == rule || !J.b(o, "activated")) continue;
            boolean same = true;
            for (String k : new String[]{"filter", "forwardType", "filterOnCallCategory", "specificCaller"}) same &= J.s(o, k, "").equals(J.s(rule, k, ""));
            same &= new java.util.HashSet<>(J.strings(J.ar(o, "presenceStateFilter"))).equals(new java.util.HashSet<>(J.strings(J.ar(rule, "presenceStateFilter"))));
            if (same) throw new ApiError(412, "LAL_60_15", "Overlaps with rule " + J.s(o, "label"));
        }
    }

    private Object createForwarding(Req r) {
        JsonObject b = r.obj();
        String owner = J.s(b, "contactId");
        if (owner != null && !owner.equals(st.myContactId())) throw new ApiError(403, "ROUTER_ERR_403", "Not your rule: " + owner);
        JsonObject f = ruleFields(b);
        if (!f.has("destination")) throw new ApiError(400, "ROUTER_ERR_400", "destination is required");
        f.addProperty("forwardingID", st.nextId("FWD"));
        checkOverlap(f);
        st.putForwarding(f);
        st.push("myselfL");
        return J.out(f);
    }

    private Object putForwarding(Req r) {
        JsonObject f = forwarding(r.p("id"));
        JsonObject b = ruleFields(r.obj());
        if (b.has("activated") && J.b(b, "activated") != J.b(f, "activated") && !J.b(f, "allowDisableOnChildren"))
            throw new ApiError(403, "ROUTER_ERR_403", "This rule cannot be switched");
        if (b.size() > (b.has("activated") ? 1 : 0) && !"internalAddressForwarding".equals(J.s(f, "parentScope")))
            throw new ApiError(403, "ROUTER_ERR_403", "This rule is set by the administrator");
        JsonObject next = f.deepCopy();
        for (String k : b.keySet()) next.add(k, b.get(k));
        checkOverlap(next);
        for (String k : b.keySet()) f.add(k, b.get(k));
        st.push("myselfL");
        return null;
    }

    // ---- caller id ----

    private String me(Req r) {
        if (!st.userId().equals(r.p("userId"))) throw Http.notFound("IUser " + r.p("userId"));
        return r.p("userId");
    }

    private JsonObject allowedOut(JsonObject c) {
        JsonObject o = J.outObj(c);
        o.addProperty("restUri", Store.M + "config/IUser/" + st.userId() + "/CallerIDsAllowed/" + J.s(c, "_id"));
        return o;
    }

    JsonObject callerId(String userId) {
        JsonObject call = J.ob(st.callerIds, "call");
        JsonObject sel = null;
        for (JsonObject c : J.objects(J.ar(st.callerIds, "allowed"))) if (J.s(c, "_id").equals(J.s(call, "_selected"))) sel = c;
        JsonObject out = new JsonObject();
        if (sel != null) {
            JsonObject a = allowedOut(sel);
            out.add("call", J.o("isPilotNumber", J.b(sel, "isPilotNumber"), "isTechnical", J.b(sel, "isTechnical"), "callerID", J.s(sel, "displayNumber"),
                    "hideCallerID", J.b(call, "hideCallerID"), "pstnNumber", J.s(sel, "pstnNumber"), "addressNumber", J.s(sel, "addressNumber"),
                    "label", J.s(sel, "label"), "restUri", J.s(a, "restUri"), "alias", J.s(sel, "alias"), "callerIDpolicy", J.s(call, "callerIDpolicy")));
        }
        out.add("sms", J.out(J.ob(st.callerIds, "sms")));
        return out;
    }

    private Object putCallerId(Req r) {
        me(r);
        JsonObject call = J.ob(r.obj(), "call");
        if (call == null) throw new ApiError(400, "ROUTER_ERR_400", "call is required");
        JsonObject state = J.ob(st.callerIds, "call");
        if (call.has("hideCallerID")) state.addProperty("hideCallerID", J.b(call, "hideCallerID"));
        String uri = J.s(call, "numberRestUri");
        if (uri != null) {
            String id = uri.substring(uri.lastIndexOf('/') + 1);
            boolean ok = false;
            for (JsonObject c : J.objects(J.ar(st.callerIds, "allowed"))) ok |= id.equals(J.s(c, "_id"));
            if (!ok) throw new ApiError(412, "ERR_12_CALLERID_NOT_ALLOWED", "Not an allowed caller id: " + uri);
            state.addProperty("_selected", id);
        }
        st.push("myselfL");
        return callerId(st.userId());
    }
}
