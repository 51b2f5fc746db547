// Stand-in for org.matrix.androidsdk.rest.model.message.FileMessage (Matrix Android SDK, not
// served here): the content of an m.file message.
package org.matrix.androidsdk.rest.model.message;

public class FileMessage extends MediaMessage {
    public FileInfo info = new FileInfo();

    public static class FileInfo {
        public String mimetype;
        /** In bytes; 0 when the sender gave none. */
        public long size;
    }

    public FileMessage() {
        msgtype = MSGTYPE_FILE;
    }

    @Override
    public String getMimeType() {
        return info == null ? null : info.mimetype;
    }
}
