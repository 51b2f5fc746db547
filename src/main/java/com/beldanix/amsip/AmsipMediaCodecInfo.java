/*
 * Pairs a platform MediaCodecInfo with a MIME type and two color format values, all set once in
 * the package-private constructor; getName forwards to the wrapped codec's own name.
 */
package com.beldanix.amsip;

import android.media.MediaCodecInfo;

public class AmsipMediaCodecInfo {
    public final MediaCodecInfo info;
    public final int mColorFormat;
    final int mMSColorFormat;
    final String mMimeType;

    AmsipMediaCodecInfo(MediaCodecInfo info, String mimeType, int colorFormat, int msColorFormat) {
        this.info = info;
        mMimeType = mimeType;
        mColorFormat = colorFormat;
        mMSColorFormat = msColorFormat;
    }

    public final String getName() {
        return info.getName();
    }
}
