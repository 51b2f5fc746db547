// Stand-in for org.matrix.androidsdk.HomeServerConnectionConfig (Matrix Android SDK, not served
// here): the homeserver's URL and, once logged in, the credentials every request carries.
package org.matrix.androidsdk;

import android.net.Uri;

import org.matrix.androidsdk.rest.model.login.Credentials;

/**
 * Keeps the homeserver URI fixed by Builder, which rejects a null or schemeless URI, plus
 * credentials set afterwards.
 */
public class HomeServerConnectionConfig {
    private final Uri homeServerUri;
    private volatile Credentials credentials;

    private HomeServerConnectionConfig(Uri homeServerUri) {
        this.homeServerUri = homeServerUri;
    }

    public Uri getHomeserverUri() {
        return homeServerUri;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public static class Builder {
        private Uri uri;

        public Builder() {
        }

        public Builder withHomeServerUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public HomeServerConnectionConfig build() {
            if (uri == null || uri.getScheme() == null) throw new IllegalArgumentException("Invalid homeserver URI: " + uri);
            return new HomeServerConnectionConfig(uri);
        }
    }
}
