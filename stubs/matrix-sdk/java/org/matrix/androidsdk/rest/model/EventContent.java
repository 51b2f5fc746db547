// Stand-in for org.matrix.androidsdk.rest.model.EventContent (Matrix Android SDK, not served here):
// the member content of a state event (what getPrevContent gives).
package org.matrix.androidsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class EventContent {
    public String membership;
    public String displayname;
    @SerializedName("avatar_url")
    public String avatarUrl;
}
