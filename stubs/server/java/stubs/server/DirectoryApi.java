// Stand-in for the company telephony platform (its mobile REST API); see Server.java.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.server.Http.ApiError;
import stubs.server.Http.Reply;
import stubs.server.Http.Req;

/** The directory: contact lists with paging and search, one contact, personal contacts, substitutes, avatars, Matrix directory search (by name, id or e-mail). */
final class DirectoryApi {
    private final Server server;
    private final Store st;
    private int photoVersion;

    DirectoryApi(Server server) {
        this.server = server;
        this.st = server.store;
    }

    void routes() {
        String d = Store.M + "directory/";
        for (String kind : new String[]{"all", "favorites", "vip"}) server.on("GET", d + kind + "/contacts", r -> list(r, kind));
        server.on("POST", d + "all/contacts", this::importContact);
        server.on("GET", d + "all/contacts/{id}", r -> st.contactOut(contact(r.p("id"))));
        server.on("PUT", d + "all/contacts/{id}", this::putContact);
        server.on("POST", "FilesService/avatar", r -> avatar(r, st.myContactId()));
        server.on("POST", "FilesService/avatar/{id}", r -> avatar(r, contact(r.p("id")).get("contactId").getAsString()));
        server.on("DELETE", "FilesService/avatar", r -> {
            st.avatars.remove(st.myContactId());
            setPhoto(st.myContactId(), null);
            return null;
        });
        server.open("GET", "FilesService/avatar/{file}", r -> {
            byte[] png = st.avatars.get(r.p("file").replaceAll("\\.png$", ""));
            if (png == null) throw Http.notFound("Avatar " + r.p("file"));
            return Reply.bytes("image/png", png);
        });
        server.on("POST", "proxy/MatrixDirectory", this::matrixSearch);
    }

    private JsonObject contact(String id) {
        JsonObject c = st.contacts.get(id);
        if (c == null) throw Http.notFound("Contact " + id);
        return c;
    }

    private Object list(Req r, String kind) {
        int length = Math.max(1, r.qi("length", 50)), offset = Math.max(0, r.qi("offset", 0));
        String search = r.q("search");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject c : st.contacts.values()) {
            JsonObject priv = J.ob(c, "privateInfo");
            if (kind.equals("favorites") && !J.b(priv, "starred")) continue;
            if (kind.equals("vip") && !J.b(priv, "applyVipService")) continue;
            if (search != null && !search.isEmpty() && !matches(c, search)) continue;
            all.add(c);
        }
        all.sort((a, b) -> J.s(a, "displayName", "").compareToIgnoreCase(J.s(b, "displayName", "")));
        JsonArray items = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + length; i++) items.add(st.contactOut(all.get(i)));
        String base = Store.M + "directory/" + kind + "/contacts?";
        String s = search == null ? "" : "&search=" + URLEncoder.encode(search, StandardCharsets.UTF_8);
        return J.o("next", offset + length < all.size() ? base + "offset=" + (offset + length) + "&length=" + length + s : null,
                "prev", offset > 0 ? base + "offset=" + Math.max(0, offset - length) + "&length=" + length + s : null,
                "count", all.size(), "items", items);
    }

    /** Names, e-mails and company by substring; numbers by digits (either may be the national or international form). */
    private static boolean matches(JsonObject c, String search) {
        String term = search.replace("*", "").trim().toLowerCase(Locale.ROOT);
        if (term.isEmpty()) return true;
        JsonObject pub = J.ob(c, "publicInfo"), priv = J.ob(c, "privateInfo");
        List<String> texts = new ArrayList<>();
        texts.add(J.s(c, "displayName"));
        for (JsonObject info : new JsonObject[]{pub, priv}) {
            for (String k : new String[]{"firstName", "lastName", "nickName", "company", "department", "title"}) texts.add(J.s(info, k));
            texts.addAll(J.strings(J.ar(info, "emails")));
        }
        for (String t : texts) if (t != null && t.toLowerCase(Locale.ROOT).contains(term)) return true;
        String d = Store.digits(term);
        if (d.length() < 3 || !term.matches("[+0-9 ()\\-.]+")) return false;
        for (String n : Store.numbers(c)) {
            String nd = Store.digits(n);
            if (nd.contains(d) || (nd.length() >= 6 && d.endsWith(nd))) return true;
        }
        return false;
    }

    private Object putContact(Req r) {
        JsonObject c = contact(r.p("id"));
        boolean mine = J.s(c, "contactId").equals(st.myContactId());
        JsonObject b = r.obj();
        JsonObject priv = J.ob(b, "privateInfo");
        if (priv != null) {
            priv.remove("photoURILocalContact");
            J.merge(J.ob(c, "privateInfo"), priv);
            if ("UserContact".equals(J.s(c, "alias"))) c.addProperty("displayName", Store.displayName(c));
        }
        JsonObject pub = J.ob(b, "publicInfo");
        if (pub != null) {
            if (!mine || pub.size() != 1 || !pub.has("manualCustomPresenceState"))
                throw new ApiError(403, "ROUTER_ERR_403", "Only the own custom presence state can be changed in publicInfo");
            String v = J.s(pub, "manualCustomPresenceState");
            st.user.addProperty("customPresenceState", v);
            J.ob(c, "publicInfo").addProperty("customPresenceState", v);
            st.push("myselfL");
        }
        JsonObject rel = J.ob(b, "relations");
        if (rel != null) {
            if (!mine) throw new ApiError(403, "ROUTER_ERR_403", "Only the own substitutes can be changed");
            JsonArray subs = new JsonArray();
            for (String uri : J.strings(J.ar(rel, "substitutes"))) {
                String id = uri.substring(uri.lastIndexOf('/') + 1);
                JsonObject s = st.contacts.get(id);
                if (s == null || !"IUser".equals(J.s(s, "alias"))) throw new ApiError(412, "ROUTER_ERR_412", "Not a colleague: " + uri);
                if (!J.strings(subs).contains(J.s(s, "restUri")) && !id.equals(st.myContactId())) subs.add(J.s(s, "restUri"));
            }
            c.add("_relations", J.o("substitutes", subs));
        }
        st.push("ContactsL");
        st.push("ContactL");
        return st.contactOut(c);
    }

    private Object importContact(Req r) {
        JsonObject priv = J.ob(r.obj(), "privateInfo");
        if (priv == null) throw new ApiError(400, "ROUTER_ERR_400", "privateInfo is required");
        priv.remove("photoURILocalContact");
        String ext = J.s(priv, "externalID");
        for (JsonObject c : st.contacts.values())                          // importing the same phone contact again updates it
            if (ext != null && ext.equals(J.s(J.ob(c, "privateInfo"), "externalID")) && J.s(priv, "externalProvider", "").equals(J.s(J.ob(c, "privateInfo"), "externalProvider"))) {
                J.merge(J.ob(c, "privateInfo"), priv);
                c.addProperty("displayName", Store.displayName(c));
                st.push("ContactsL");
                return st.contactOut(c);
            }
        JsonObject c = st.addContact(J.o("alias", "UserContact", "privateInfo", priv));
        st.push("ContactsL");
        return st.contactOut(c);
    }

    private Object avatar(Req r, String contactId) {
        byte[] png = r.part("avatar");
        if (png == null || png.length == 0) throw new ApiError(400, "ROUTER_ERR_400", "multipart part 'avatar' is required");
        st.avatars.put(contactId, png);
        String url = server.baseUrl() + Server.PREFIX + "FilesService/avatar/" + contactId + ".png?v=" + (++photoVersion);
        setPhoto(contactId, url);
        return J.o("urlPhoto", url);
    }

    private void setPhoto(String contactId, String url) {
        J.ob(st.contacts.get(contactId), "publicInfo").addProperty("urlPhoto", url);
        if (contactId.equals(st.myContactId())) {
            st.extension.addProperty("urlPhoto", url);
            st.push("myselfL");
        }
        st.push("ContactsL");
        st.push("ContactL");
    }

    private Object matrixSearch(Req r) {
        String term = J.s(r.obj(), "search_term", "").toLowerCase(Locale.ROOT).trim();
        JsonArray results = new JsonArray();
        for (JsonObject u : J.objects(st.matrixDirectory)) {
            if (term.isEmpty() || !(J.s(u, "display_name", "").toLowerCase(Locale.ROOT).contains(term)
                    || J.s(u, "user_id", "").toLowerCase(Locale.ROOT).contains(term) || term.equalsIgnoreCase(J.s(u, "_email", "")))) continue;
            results.add(J.out(u));
        }
        return J.o("limited", false, "results", results);
    }
}
