// Stand-in for org.matrix.androidsdk.rest.model.message.Message (Matrix Android SDK, not served
// here): the content of an m.room.message event (msgtype, body, optional formatted body).
package org.matrix.androidsdk.rest.model.message;

public class Message {
    public static final String MSGTYPE_TEXT = "m.text";
    public static final String MSGTYPE_EMOTE = "m.emote";
    public static final String MSGTYPE_NOTICE = "m.notice";
    public static final String MSGTYPE_IMAGE = "m.image";
    public static final String MSGTYPE_AUDIO = "m.audio";
    public static final String MSGTYPE_VIDEO = "m.video";
    public static final String MSGTYPE_FILE = "m.file";

    public String msgtype;
    public String body;
    public String format;
    public String formatted_body;
}
