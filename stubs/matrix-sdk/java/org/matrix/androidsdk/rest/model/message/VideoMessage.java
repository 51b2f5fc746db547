// Stand-in for org.matrix.androidsdk.rest.model.message.VideoMessage (Matrix Android SDK, not
// served here): the content of an m.video message.
package org.matrix.androidsdk.rest.model.message;

import com.google.gson.annotations.SerializedName;

public class VideoMessage extends MediaMessage {
    public VideoInfo info = new VideoInfo();

    public static class VideoInfo {
        public String mimetype;
        public Integer w;
        public Integer h;
        public Long size;
        /** In milliseconds. */
        public Long duration;
        @SerializedName("thumbnail_url")
        public String thumbnailUrl;
        @SerializedName("thumbnail_info")
        public ImageMessage.ThumbnailInfo thumbnailInfo;
    }

    public VideoMessage() {
        msgtype = MSGTYPE_VIDEO;
    }

    @Override
    public String getMimeType() {
        return info == null ? null : info.mimetype;
    }
}
