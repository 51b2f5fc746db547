// Stand-in for org.matrix.androidsdk.data.RoomMediaMessage (Matrix Android SDK, not served here):
// a file (a content:// or file:// Uri) to send as a media message, with the listeners of its
// upload and send, and the event made for it. It reads the file, picks the message type from
// the mime type, and for an image reads its size and makes a JPEG thumbnail.
package org.matrix.androidsdk.data;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonObject;

import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.listeners.MXMediaUploadListener;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class RoomMediaMessage {

    public interface EventCreationListener {
        /** The event exists (getEvent()), still with the local file's URL. */
        void onEventCreated(RoomMediaMessage roomMediaMessage);

        /** The file could not be read. */
        void onEventCreationFailed(RoomMediaMessage roomMediaMessage, String errorMessage);

        /** Encrypting the file failed (the stand-in sends files in the clear, so never). */
        void onEncryptionFailed(RoomMediaMessage roomMediaMessage);
    }

    private final Uri uri;
    private final String fileName;
    private volatile MXMediaUploadListener uploadListener;
    private volatile ApiCallback<Void> sendingCallback;
    private volatile Event event;

    public RoomMediaMessage(Uri uri, String fileName) {
        this.uri = uri;
        this.fileName = fileName;
    }

    public Uri getUri() {
        return uri;
    }

    public String getFileName() {
        return fileName;
    }

    public void setMediaUploadListener(MXMediaUploadListener listener) {
        uploadListener = listener;
    }

    public MXMediaUploadListener getMediaUploadListener() {
        return uploadListener;
    }

    public void setEventSendingCallback(ApiCallback<Void> callback) {
        sendingCallback = callback;
    }

    public ApiCallback<Void> getEventSendingCallback() {
        return sendingCallback;
    }

    public Event getEvent() {
        return event;
    }

    void setEvent(Event event) {
        this.event = event;
    }

    /** The file read and its message content made. */
    static final class Prepared {
        byte[] data;
        String mimeType, fileName;
        JsonObject content;
        byte[] thumbnail;
    }

    Prepared prepare(Context context, int maxThumbW, int maxThumbH) throws IOException {
        ContentResolver cr = context.getContentResolver();
        Prepared p = new Prepared();
        try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : cr.openInputStream(uri)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            p.data = out.toByteArray();
        }
        p.fileName = fileName != null ? fileName : uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "file";
        String mime = "content".equals(uri.getScheme()) ? cr.getType(uri) : null;
        if (mime == null) mime = mimeFromName(p.fileName);
        p.mimeType = mime;

        JsonObject info = new JsonObject();
        info.addProperty("mimetype", mime);
        info.addProperty("size", p.data.length);
        JsonObject c = new JsonObject();
        c.addProperty("body", p.fileName);
        c.addProperty("url", uri.toString());
        String type = mime.startsWith("image/") ? Message.MSGTYPE_IMAGE : mime.startsWith("video/") ? Message.MSGTYPE_VIDEO
                : mime.startsWith("audio/") ? Message.MSGTYPE_AUDIO : Message.MSGTYPE_FILE;
        c.addProperty("msgtype", type);
        if (Message.MSGTYPE_IMAGE.equals(type)) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(p.data, 0, p.data.length, bounds);
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                info.addProperty("w", bounds.outWidth);
                info.addProperty("h", bounds.outHeight);
                if (maxThumbW > 0 && maxThumbH > 0) thumbnail(p, info, bounds.outWidth, bounds.outHeight, maxThumbW, maxThumbH);
            }
        }
        c.add("info", info);
        p.content = c;
        return p;
    }

    private static void thumbnail(Prepared p, JsonObject info, int w, int h, int maxW, int maxH) {
        Bitmap full = BitmapFactory.decodeByteArray(p.data, 0, p.data.length);
        if (full == null) return;
        double scale = Math.min(1.0, Math.min((double) maxW / w, (double) maxH / h));
        int tw = Math.max(1, (int) Math.round(w * scale)), th = Math.max(1, (int) Math.round(h * scale));
        Bitmap small = scale < 1.0 ? Bitmap.createScaledBitmap(full, tw, th, true) : full;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!small.compress(Bitmap.CompressFormat.JPEG, 80, out)) return;
        p.thumbnail = out.toByteArray();
        JsonObject ti = new JsonObject();
        ti.addProperty("w", tw);
        ti.addProperty("h", th);
        ti.addProperty("mimetype", "image/jpeg");
        ti.addProperty("size", p.thumbnail.length);
        info.add("thumbnail_info", ti);
    }

    private static String mimeFromName(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String m = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (m != null) return m;
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "mp4":
                return "video/mp4";
            case "3gp":
                return "video/3gpp";
            case "mp3":
                return "audio/mpeg";
            case "m4a":
            case "aac":
                return "audio/mp4";
            case "ogg":
            case "oga":
                return "audio/ogg";
            case "wav":
                return "audio/wav";
            case "pdf":
                return "application/pdf";
            case "txt":
                return "text/plain";
            default:
                return "application/octet-stream";
        }
    }
}
