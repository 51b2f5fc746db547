// Stand-in for org.matrix.androidsdk.listeners.MXMediaDownloadListener (Matrix Android SDK, not
// served here): an IMXMediaDownloadListener whose methods do nothing, for subclasses.
package org.matrix.androidsdk.listeners;

import com.google.gson.JsonElement;

public class MXMediaDownloadListener implements IMXMediaDownloadListener {
    public MXMediaDownloadListener() {
    }

    @Override
    public void onDownloadProgress(String downloadId, DownloadStats stats) {
    }

    @Override
    public void onDownloadComplete(String downloadId) {
    }

    @Override
    public void onDownloadError(String downloadId, JsonElement error) {
    }
}
