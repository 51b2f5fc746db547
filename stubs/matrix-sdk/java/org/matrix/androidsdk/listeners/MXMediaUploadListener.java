// Stand-in for org.matrix.androidsdk.listeners.MXMediaUploadListener (Matrix Android SDK, not
// served here): the progress and outcome of a media upload, on the main thread; every method
// does nothing until a subclass overrides it.
package org.matrix.androidsdk.listeners;

public class MXMediaUploadListener {
    public MXMediaUploadListener() {
    }

    public void onUploadStart(String uploadId) {
    }

    /** contentUri: the mxc:// URI the homeserver gave the file. */
    public void onUploadComplete(String uploadId, String contentUri) {
    }

    /** serverResponseCode: the HTTP status (413 when the file is too large), -1 on a network failure. */
    public void onUploadError(String uploadId, int serverResponseCode, String serverErrorMessage) {
    }
}
