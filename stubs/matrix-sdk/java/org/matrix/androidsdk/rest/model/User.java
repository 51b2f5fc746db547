// Stand-in for org.matrix.androidsdk.rest.model.User (Matrix Android SDK, not served here): a
// Matrix user as this client knows them (id, display name, avatar), from member events and the
// profile API.
package org.matrix.androidsdk.rest.model;

public class User {
    public String user_id;
    public String displayname;
    public String avatar_url;

    public User(String userId) {
        this.user_id = userId;
    }
}
