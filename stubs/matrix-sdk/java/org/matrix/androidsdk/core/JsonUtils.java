// Stand-in for org.matrix.androidsdk.core.JsonUtils (Matrix Android SDK, not served here): reads
// message contents and error bodies from JSON.
package org.matrix.androidsdk.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.rest.model.message.AudioMessage;
import org.matrix.androidsdk.rest.model.message.FileMessage;
import org.matrix.androidsdk.rest.model.message.ImageMessage;
import org.matrix.androidsdk.rest.model.message.VideoMessage;

/**
 * Reads message contents with Gson, filling a missing info with an empty one, and turns error
 * objects into MatrixError.
 */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static ImageMessage toImageMessage(JsonElement json) {
        ImageMessage m = GSON.fromJson(json, ImageMessage.class);
        if (m.info == null) m.info = new ImageMessage.ImageInfo();
        return m;
    }

    public static VideoMessage toVideoMessage(JsonElement json) {
        VideoMessage m = GSON.fromJson(json, VideoMessage.class);
        if (m.info == null) m.info = new VideoMessage.VideoInfo();
        return m;
    }

    public static AudioMessage toAudioMessage(JsonElement json) {
        AudioMessage m = GSON.fromJson(json, AudioMessage.class);
        if (m.info == null) m.info = new AudioMessage.AudioInfo();
        return m;
    }

    public static FileMessage toFileMessage(JsonElement json) {
        FileMessage m = GSON.fromJson(json, FileMessage.class);
        if (m.info == null) m.info = new FileMessage.FileInfo();
        return m;
    }

    /** An error body ({errcode, error}) as a MatrixError; null when json is not one. */
    public static MatrixError toMatrixError(JsonElement json) {
        if (json == null || !json.isJsonObject()) return null;
        JsonObject o = json.getAsJsonObject();
        if (!o.has("errcode") && !o.has("error")) return null;
        // An object with only error, such as {"error":"Forbidden"}, gets errcode M_UNKNOWN.
        MatrixError e = new MatrixError(o.has("errcode") ? o.get("errcode").getAsString() : MatrixError.UNKNOWN,
                o.has("error") ? o.get("error").getAsString() : null);
        e.mErrorBodyAsString = o.toString();
        return e;
    }
}
