// Stand-in for org.matrix.androidsdk.rest.model.login.PasswordLoginParams (Matrix Android SDK, not
// served here): the body of a password login (POST /login).
package org.matrix.androidsdk.rest.model.login;

import com.google.gson.JsonObject;

public class PasswordLoginParams {
    /** The login type; "m.login.password" unless the caller sets another. */
    public String type = "m.login.password";
    private String user;
    private String password;

    /** user: a localpart or a full Matrix id. */
    public void setUserIdentifier(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public JsonObject toJson(String deviceDisplayName) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type != null ? type : "m.login.password");
        JsonObject id = new JsonObject();
        id.addProperty("type", "m.id.user");
        id.addProperty("user", user);
        o.add("identifier", id);
        o.addProperty("user", user);
        o.addProperty("password", password);
        if (deviceDisplayName != null) o.addProperty("initial_device_display_name", deviceDisplayName);
        return o;
    }
}
