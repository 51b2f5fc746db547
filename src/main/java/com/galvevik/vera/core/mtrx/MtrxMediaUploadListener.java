package com.galvevik.vera.core.mtrx;

import com.galvevik.vera.utils.Logger;

import org.matrix.androidsdk.listeners.MXMediaUploadListener;

/**
 * Upload listener that logs a failed media upload under the tag naming the send. Subclasses
 * override onUploadError to report it and call super to keep the log line.
 *
 * The tag stays private so it never shadows the fields anonymous subclasses use.
 */
public class MtrxMediaUploadListener extends MXMediaUploadListener {

    private final String tag;

    public MtrxMediaUploadListener(String tag) {
        this.tag = tag;
    }

    @Override
    public void onUploadError(String uploadId, int serverResponseCode, String serverErrorMessage) {
        Logger.w(tag + " upload error " + uploadId + " code " + serverResponseCode + " " + serverErrorMessage);
    }
}
