/*
 * Defines the message model for a room timeline. An MtrxMessage is either a header row carrying
 * only a timestamp, or a message from a sender with at most one payload attached. Each
 * package-private constructor fills one kind of payload (audio, file, image, system, or text with
 * a reply thread) and sets the other detail fields to null, so readers check type and then read
 * the matching field. Only transactionID and state can change after construction. The nested
 * detail classes implement Serializable so that a message can be serialized together with its
 * payload.
 */
package com.galvevik.vera.core.models.mtrx;

import com.galvevik.vera.core.mtrx.MtrxControl;
import com.google.gson.Gson;

import java.io.Serializable;

import org.matrix.androidsdk.crypto.model.crypto.EncryptedFileInfo;
import org.matrix.androidsdk.rest.model.message.ImageMessage;

public class MtrxMessage implements Serializable {

    /**
     * Header rows use a value far from the 10 to 17 message types, so they cannot collide; only
     * the header constructor accepts it.
     */
    public final static int TYPE_HEADER = 90000;
    public final static int TYPE_TEXT = 10;
    public final static int TYPE_IMAGE = 11;
    public final static int TYPE_AUDIO = 12;
    public final static int TYPE_SYSTEM = 13;
    public final static int TYPE_ENCRYPTED = 14;
    public final static int TYPE_FILE = 15;
    public final static int TYPE_TEXT_REPLIED = 16;
    public final static int TYPE_VIDEO = 17;

    public final static String FORMAT_GALVEVIK_REPLY = "com.galvevik.replyThreadV1.json";


    public final String id ;
    public final int type;
    /**
     * The only mutable fields on a message, left at -1 until they are set from outside the
     * constructors.
     */
    public long transactionID = -1 ;
    public short state = -1;

    public final String text;
    public final boolean isNominative;
    public final String senderId;
    public final String senderDisplayName;
    public final String urlAvatar;
    /**
     * At most one of these detail fields is non-null. All of them are null for header and text
     * messages, and one is set for audio, file, image and system messages.
     */
    public final AudioDetail audioDetail;
    public final ImageDetail imageDetail;
    public final SystemDetail systemDetail;
    public final long timestamp;
    public final FileDetail fileDetail;
    public final RepliedThread repliedThread;


    /**
     * isError is derived from filePath: a null path means the download failed. messageType keeps
     * the type of the message the file belongs to.
     */
    public static class Download {
        public final String filePath;
        public final boolean isError;
        public final int messageType;
        public Download(String mfilePath , int mType) {
            filePath = mfilePath;
            isError = mfilePath == null;
            messageType = mType;
        }
    }

    /**
     * Builds a header row. Any headerType other than TYPE_HEADER throws, every sender and detail
     * field is null, and the id is the timestamp as text; for example, 1700000000000 gives the id
     * "1700000000000".
     */
    public MtrxMessage(int headerType , long mTimestamp) {
        if(headerType != TYPE_HEADER) throw new RuntimeException("This is not a type header");
        timestamp = mTimestamp;
        type = TYPE_HEADER;
        text = null;
        isNominative = false;
        senderId = null;
        senderDisplayName = null;
        urlAvatar = null;
        audioDetail = null;
        imageDetail = null;
        systemDetail = null;
        fileDetail = null;
        id = "" + timestamp;
        repliedThread = null;

    }

    /**
     * The caller-supplied msgType is stored as given and is not checked against the payload; the
     * same holds for the file, image and system constructors below.
     */
    MtrxMessage(String mId ,
                int msgType,
                long mTimestamp,
                String mSenderId,
                String mSenderDisplayName,
                String mUrlAvatar,
                AudioDetail audio) {
        id = mId;
        type = msgType;
        timestamp = mTimestamp;
        senderId = mSenderId;
        senderDisplayName = mSenderDisplayName;
        urlAvatar = mUrlAvatar;
        audioDetail = audio;
        imageDetail = null;
        text = null;
        isNominative = false;
        systemDetail = null;
        fileDetail = null;
        repliedThread = null;
    }

    MtrxMessage(String mId ,
                int msgType,
                long mTimestamp,
                String mSenderId,
                String mSenderDisplayName,
                String mUrlAvatar,
                FileDetail file) {
        id = mId;
        type = msgType;
        timestamp = mTimestamp;
        senderId = mSenderId;
        senderDisplayName = mSenderDisplayName;
        urlAvatar = mUrlAvatar;
        audioDetail = null;
        fileDetail = file;
        imageDetail = null;
        text = null;
        isNominative = false;
        systemDetail = null;
        repliedThread = null;
    }

    MtrxMessage(String mId ,
                int msgType,
                long mTimestamp,
                String mSenderId,
                String mSenderDisplayName,
                String mUrlAvatar,
                ImageDetail image) {
        id = mId;
        type = msgType;
        timestamp = mTimestamp;
        senderId = mSenderId;
        senderDisplayName = mSenderDisplayName;
        urlAvatar = mUrlAvatar;
        imageDetail = image;
        text = null;
        isNominative = false;
        audioDetail = null;
        systemDetail = null;
        fileDetail = null;
        repliedThread = null;
    }

    MtrxMessage(String mId ,
                int msgType,
                long mTimestamp,
                String mSenderId,
                String mSenderDisplayName,
                String mUrlAvatar,
                SystemDetail system) {
        id = mId;
        type = msgType;
        timestamp = mTimestamp;
        senderId = mSenderId;
        senderDisplayName = mSenderDisplayName;
        urlAvatar = mUrlAvatar;
        imageDetail = null;
        systemDetail = system;
        audioDetail = null;
        text = null;
        isNominative = false;
        fileDetail = null;
        repliedThread = null;
    }

    /**
     * The only constructor that sets text, isNominative and repliedThread; thread is stored as
     * given.
     */
    MtrxMessage(String mId ,
                int msgType,
                String mText,
                long mTimestamp, String mSenderId, String mSenderDisplayName, String mUrlAvatar, boolean isNominative, RepliedThread thread) {
        id = mId;
        type = msgType;
        text = mText;
        this.isNominative = isNominative;
        timestamp = mTimestamp;
        senderId = mSenderId;
        senderDisplayName = mSenderDisplayName;
        urlAvatar = mUrlAvatar;
        imageDetail = null;
        audioDetail = null;
        systemDetail = null;
        fileDetail = null;
        repliedThread = thread;
    }

    @Override
    public String toString() {
        String superStr =  super.toString()
                .concat("[type : " + type)
                .concat("] [text : " + text)
                .concat("] [sender " + senderId)
                .concat("] [displayName " + senderDisplayName)
                .concat("] [urlAvatarSender " + urlAvatar)
                .concat("] [transactionID " + transactionID);
        // Only image and audio details are appended; file, system and reply data are left out of
        // the string.
        if(type == TYPE_IMAGE) {
            superStr  = superStr.concat("] [Image detail " + imageDetail);
        }
        else if (type == TYPE_AUDIO) {
            superStr  = superStr.concat("] [Audio detail " + audioDetail);
        }

        return superStr;

    }


    public static class ImageDetail implements Serializable {
        public final String thumbnailUrl;
        public final String originalurl;
        public final String mimeType;
        public final String fileName;
        public final EncryptedFileInfo encryptedFileInfo;
        public int thumbnailH = 0;public int thumbnailW = 0; public int originalH = 0; public int originalW = 0;
        public int rotation = 0; public int orientation = 0;
        /**
         * Thumbnail sizes are read only when the thumbnail is local content, and are 0 otherwise.
         * The original url goes through MtrxControl.resolveURL, while thumbnailUrl is kept as the
         * message gives it.
         */
        public ImageDetail(ImageMessage imageMessage) {
            mimeType = imageMessage.getMimeType();
            fileName = imageMessage.body;
            thumbnailUrl = imageMessage.getThumbnailUrl();
            originalurl = MtrxControl.getInstance().resolveURL(imageMessage.getUrl());
            thumbnailH = imageMessage.isThumbnailLocalContent() ? imageMessage.info.thumbnailInfo.h.intValue() : 0 ;
            thumbnailW = imageMessage.isThumbnailLocalContent() ? imageMessage.info.thumbnailInfo.w.intValue() : 0 ;
            originalH = imageMessage.info.h;
            originalW = imageMessage.info.w;
            rotation = imageMessage.getRotation();
            encryptedFileInfo = imageMessage.file;
            orientation = imageMessage.getOrientation();

        }

        @Override
        public String toString() {
            return super.toString()
                    .concat("originalUrl : " + originalurl)
                    .concat(" original H/W : " + originalH + "/" + originalW)
                    .concat(" thumbUrl : " + thumbnailUrl)
                    .concat(" thumb H/W : " + thumbnailH + "/" + thumbnailW);
        }
    }

    /**
     * Kind of membership change shown by a system row; memberEvent holds one of the five constants
     * below.
     */
    public static class SystemDetail implements Serializable {
        public static final int MEMBER_INVITE = 0;
        public static final int MEMBER_JOIN = 1;
        public static final int MEMBER_LEAVE = 2;
        public static final int MEMBER_BAN = 3;
        public static final int MEMBER_NA = 4;
        public final int memberEvent;

        /**
         * Indexed by memberEvent, so the order must match the constants above; for example,
         * MEMBER_JOIN (value 1) prints "join".
         */
        private static final String[] typeAsString = { "invite" , "join" , "leave" ,"ban","n/a" };
        public SystemDetail(int mMemeberEvent) {
            memberEvent = mMemeberEvent;
        }

        @Override
        public String toString() {
            return super.toString()
                    .concat(" Member has  : " +  typeAsString[memberEvent]);
        }
    }

    public static class ImageSize {
        public String url;
        public int width;
        public int height;
        public ImageSize(String mUrl, int mW, int mH) {
            url = mUrl;
            width = mW;
            height = mH;
        }

    }
    /**
     * FileDetail and AudioDetail hold the same fields; encryptedFileInfo is stored as given
     * alongside the url.
     */
    public static class FileDetail implements Serializable {
        public final String url;
        public final String fileName;
        public final String mimeType;
        public final long length;
        public final EncryptedFileInfo encryptedFileInfo;

        public FileDetail(String mMime, String mFileName, String mUrl, long mLength , EncryptedFileInfo encryptedFile) {
            mimeType = mMime;
            fileName = mFileName;
            url = mUrl;
            length = mLength;
            encryptedFileInfo = encryptedFile;
        }

        @Override
        public String toString() {
            return super.toString()
                    .concat(" url : " + url)
                    .concat(" fileName : " + fileName)
                    .concat(" mime : " + mimeType)
                    .concat(" length : " + length);
        }
    }
    public static class AudioDetail  implements  Serializable {
        public final String url;
        public final String fileName;
        public final String mimeType;
        public final long length;
        public final EncryptedFileInfo encryptedFileInfo;

        public AudioDetail(String mMime , String mFileName, String mUrl , long mLength , EncryptedFileInfo encrytpedFile) {
            mimeType = mMime;
            fileName = mFileName;
            url = mUrl;
            length = mLength;
            encryptedFileInfo = encrytpedFile;

        }

        @Override
        public String toString() {
            return super.toString()
                    .concat(" url : " + url)
                    .concat(" fileName : " + fileName)
                    .concat(" mime : " + mimeType)
                    .concat(" length : " + length);
        }
    }

    /**
     * toJson serializes root and reply with a default Gson instance, which leaves out fields that
     * are null.
     */
    public static class RepliedThread implements Serializable {
        public RootMessage root = null ;
        public RepliedMessage reply = null ;

        public String toJson() {
            return new Gson().toJson(this, RepliedThread.class);
        }
    }

    /**
     * Keeps only the event id of the thread root; RepliedMessage carries the quoted message's
     * sender, time and content.
     */
    public static class RootMessage implements Serializable {
        public String eventId = null;
    }

    public static class RepliedMessage implements Serializable {
        public String eventId = null;
        public String memberId = null;
        public String displayName = null;
        /**
         * -1 until a timestamp is set.
         */
        public long timestamp = -1;
        public String content = null;

        @Override
        public String toString() {
            return new StringBuilder( super.toString())
                    .append("[eventId:").append(eventId).append("] ")
                    .append("[displayName: ").append(displayName).append("] ")
                    .append("[timestamp: ").append(timestamp).append("]")
                    .append("[content:").append(content).append("]")
                    .toString();
        }
    }
}
