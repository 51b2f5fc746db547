// Stand-in for org.matrix.androidsdk.rest.model.message.AudioMessage (Matrix Android SDK, not
// served here): the content of an m.audio message.
package org.matrix.androidsdk.rest.model.message;

public class AudioMessage extends MediaMessage {
    public AudioInfo info = new AudioInfo();

    public static class AudioInfo {
        public String mimetype;
        /** In bytes; 0 when the sender gave none. */
        public long size;
        /** In milliseconds. */
        public Long duration;
    }

    public AudioMessage() {
        msgtype = MSGTYPE_AUDIO;
    }

    @Override
    public String getMimeType() {
        return info == null ? null : info.mimetype;
    }
}
