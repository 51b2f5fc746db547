// Stand-in for org.matrix.androidsdk.rest.model.message.ImageMessage (Matrix Android SDK, not
// served here): the content of an m.image message with its image and thumbnail info.
package org.matrix.androidsdk.rest.model.message;

import com.google.gson.annotations.SerializedName;

import org.matrix.androidsdk.crypto.model.crypto.EncryptedFileInfo;

public class ImageMessage extends MediaMessage {
    public ImageInfo info = new ImageInfo();
    @SerializedName("thumbnail_file")
    public EncryptedFileInfo thumbnailFile;

    public static class ImageInfo {
        public String mimetype;
        public int w;
        public int h;
        public Long size;
        public Integer orientation;
        public Integer rotation;
        @SerializedName("thumbnail_url")
        public String thumbnailUrl;
        @SerializedName("thumbnail_info")
        public ThumbnailInfo thumbnailInfo;
    }

    public static class ThumbnailInfo {
        public Integer w;
        public Integer h;
        public String mimetype;
        public Long size;
    }

    public ImageMessage() {
        msgtype = MSGTYPE_IMAGE;
    }

    @Override
    public String getMimeType() {
        return info == null ? null : info.mimetype;
    }

    public String getThumbnailUrl() {
        if (info != null && info.thumbnailUrl != null) return info.thumbnailUrl;
        return thumbnailFile != null ? thumbnailFile.url : null;
    }

    /** The thumbnail is still a local file (its size is then known). */
    public boolean isThumbnailLocalContent() {
        String u = getThumbnailUrl();
        return u != null && (u.startsWith("file:") || u.startsWith("content:")) && info.thumbnailInfo != null
                && info.thumbnailInfo.w != null && info.thumbnailInfo.h != null;
    }

    public int getRotation() {
        return info == null || info.rotation == null ? 0 : info.rotation;
    }

    public int getOrientation() {
        return info == null || info.orientation == null ? 0 : info.orientation;
    }
}
