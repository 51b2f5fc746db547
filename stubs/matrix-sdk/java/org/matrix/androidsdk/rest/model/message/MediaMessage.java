// Part of the stand-in for the Matrix Android SDK (not served here): what the media messages
// (image, video, audio, file) share: the content URL, or an encrypted file's, and whether it
// still points at a local file (before upload).
package org.matrix.androidsdk.rest.model.message;

import org.matrix.androidsdk.crypto.model.crypto.EncryptedFileInfo;

public abstract class MediaMessage extends Message {
    public String url;
    public EncryptedFileInfo file;

    public String getUrl() {
        return url != null ? url : file != null ? file.url : null;
    }

    public boolean isLocalContent() {
        String u = getUrl();
        return u != null && (u.startsWith("file:") || u.startsWith("content:"));
    }

    public abstract String getMimeType();
}
