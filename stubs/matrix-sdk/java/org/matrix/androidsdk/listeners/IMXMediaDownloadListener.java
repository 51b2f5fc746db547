// Stand-in for org.matrix.androidsdk.listeners.IMXMediaDownloadListener (Matrix Android SDK, not
// served here): progress and outcome of a media download, on the main thread.
package org.matrix.androidsdk.listeners;

import com.google.gson.JsonElement;

public interface IMXMediaDownloadListener {

    class DownloadStats {
        public String mDownloadId;
        /** In percent; -1 while the size is unknown. */
        public int mProgress;
        public int mDownloadedSize;
        public int mFileSize;

        @Override
        public String toString() {
            return "DownloadStats{" + mDownloadId + " " + mProgress + "% " + mDownloadedSize + "/" + mFileSize + "}";
        }
    }

    void onDownloadProgress(String downloadId, DownloadStats stats);

    void onDownloadComplete(String downloadId);

    /** error: the homeserver's error body ({errcode, error}) or one made for a network failure. */
    void onDownloadError(String downloadId, JsonElement error);
}
