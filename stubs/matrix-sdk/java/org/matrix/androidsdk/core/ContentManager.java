// Stand-in for org.matrix.androidsdk.core.ContentManager (Matrix Android SDK, not served here):
// turns mxc:// content URIs into the homeserver's media download and thumbnail URLs.
package org.matrix.androidsdk.core;

import android.net.Uri;

import org.matrix.androidsdk.HomeServerConnectionConfig;

public class ContentManager {
    public static final String MATRIX_CONTENT_URI_SCHEME = "mxc://";
    /** The media "server" the homeserver stand-in draws identicons for. */
    private static final String IDENTICON_SERVER = "identicon";

    private final HomeServerConnectionConfig config;

    /** unused: kept for the caller's signature (a store of unsent media in the real SDK). */
    public ContentManager(HomeServerConnectionConfig config, Object unused) {
        this.config = config;
    }

    private String base() {
        String b = config.getHomeserverUri().toString();
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    /** An http URL for an mxc:// URI; other URLs come back unchanged, null stays null. */
    public String getDownloadableUrl(String contentUrl) {
        if (contentUrl == null || !contentUrl.startsWith(MATRIX_CONTENT_URI_SCHEME)) return contentUrl;
        return base() + "/_matrix/media/r0/download/" + contentUrl.substring(MATRIX_CONTENT_URI_SCHEME.length());
    }

    /** A generated picture for a room or user id, as an mxc:// URI. */
    public static String getIdenticonURL(String id) {
        return MATRIX_CONTENT_URI_SCHEME + IDENTICON_SERVER + "/" + Uri.encode(id);
    }

    /** method: "scale" (fit inside w x h) or "crop" (fill it). */
    public String getDownloadableThumbnailUrl(String contentUrl, int width, int height, String method) {
        if (contentUrl == null || !contentUrl.startsWith(MATRIX_CONTENT_URI_SCHEME)) return contentUrl;
        String path = contentUrl.substring(MATRIX_CONTENT_URI_SCHEME.length());
        int hash = path.indexOf('#');
        if (hash >= 0) path = path.substring(0, hash);
        return base() + "/_matrix/media/r0/thumbnail/" + path + "?width=" + width + "&height=" + height + "&method=" + method;
    }
}
