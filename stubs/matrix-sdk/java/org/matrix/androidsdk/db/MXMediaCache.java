// Stand-in for org.matrix.androidsdk.db.MXMediaCache (Matrix Android SDK, not served here): media
// downloaded from the homeserver (or just uploaded), kept as files in the app's cache folder
// (cache/mxmedia), keyed by their http URL (mxc:// URIs are resolved first). Downloads run in the
// background and report progress, completion or error to their listeners on the main thread.
// The stand-in sends and keeps media in the clear, so the "decrypted" temporary file is a copy.
package org.matrix.androidsdk.db;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.matrix.androidsdk.HomeServerConnectionConfig;
import org.matrix.androidsdk.core.ContentManager;
import org.matrix.androidsdk.core.MXHttp;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.crypto.model.crypto.EncryptedFileInfo;
import org.matrix.androidsdk.listeners.IMXMediaDownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class MXMediaCache {

    /** One download: its listeners and, once over, its outcome. */
    private static final class Download {
        final List<IMXMediaDownloadListener> listeners = new CopyOnWriteArrayList<>();
        volatile boolean done;
        volatile JsonElement error;
    }

    private final Context context;
    private final ContentManager contentManager;
    private final File dir;
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();

    public MXMediaCache(Context context, ContentManager contentManager) {
        this.context = context;
        this.contentManager = contentManager;
        this.dir = new File(context.getCacheDir(), "mxmedia");
    }

    private String resolve(String url) {
        return url == null ? null : contentManager.getDownloadableUrl(url);
    }

    private static String key(String url) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(url.hashCode());
        }
    }

    private File fileFor(String url) {
        String u = resolve(url);
        return u == null ? null : new File(dir, key(u));
    }

    /** mimeType: unused (the URL alone names the file). */
    public boolean isMediaCached(String url, String mimeType) {
        File f = fileFor(url);
        return f != null && f.isFile();
    }

    /** Keeps bytes under that URL (an upload this client just made). */
    public void saveMedia(String url, byte[] data) throws IOException {
        File f = fileFor(url);
        if (f == null) return;
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /**
     * Starts downloading url (an mxc:// URI or an http URL) unless it is under way already;
     * returns the download id, or null when there is nothing to download.
     */
    public String downloadMedia(Context context, HomeServerConnectionConfig config, String url, String mimeType, EncryptedFileInfo encryptedInfo) {
        // In this stub the encryptedInfo argument is ignored, so an encrypted attachment would be
        // stored exactly as fetched, unlike the SDK, which uses that info to decrypt the
        // downloaded file.
        final String httpUrl = resolve(url);
        if (httpUrl == null || !(httpUrl.startsWith("http://") || httpUrl.startsWith("https://"))) return null;
        final String id = key(httpUrl);
        Download running = downloads.get(id);
        if (running != null && !running.done) return id;
        final Download d = new Download();
        downloads.put(id, d);
        MXHttp.runInBackground(() -> fetch(httpUrl, id, d));
        return id;
    }

    private void fetch(String httpUrl, String id, Download d) {
        File target = new File(dir, id);
        File part = new File(dir, id + ".part");
        try (Response resp = MXHttp.get(httpUrl)) {
            ResponseBody body = resp.body();
            if (!resp.isSuccessful() || body == null) {
                String text = body == null ? "" : body.string();
                JsonElement err;
                try {
                    err = JsonParser.parseString(text);
                    if (!err.isJsonObject()) throw new IllegalStateException();
                } catch (RuntimeException e) {
                    JsonObject o = new JsonObject();
                    o.addProperty("errcode", "M_UNKNOWN");
                    o.addProperty("error", "HTTP " + resp.code() + " " + resp.message());
                    err = o;
                }
                finish(id, d, err);
                return;
            }
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            long total = body.contentLength();
            long read = 0;
            int lastPercent = -2;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    read += n;
                    int percent = total > 0 ? (int) (read * 100 / total) : -1;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        IMXMediaDownloadListener.DownloadStats s = new IMXMediaDownloadListener.DownloadStats();
                        s.mDownloadId = id;
                        s.mProgress = percent;
                        s.mDownloadedSize = (int) read;
                        s.mFileSize = (int) total;
                        MXHttp.runOnMain(() -> {
                            for (IMXMediaDownloadListener l : d.listeners) l.onDownloadProgress(id, s);
                        });
                    }
                }
            }
            if (!part.renameTo(target)) throw new IOException("Cannot store " + target);
            finish(id, d, null);
        } catch (IOException e) {
            part.delete();
            JsonObject o = new JsonObject();
            o.addProperty("errcode", "M_NETWORK");
            o.addProperty("error", String.valueOf(e.getMessage()));
            finish(id, d, o);
        }
    }

    private void finish(String id, Download d, JsonElement error) {
        MXHttp.runOnMain(() -> {
            d.error = error;
            d.done = true;
            for (IMXMediaDownloadListener l : d.listeners) {
                if (error == null) l.onDownloadComplete(id);
                else l.onDownloadError(id, error);
            }
        });
    }

    /** A listener added after the download ended still gets its outcome. */
    public void addDownloadListener(final String downloadId, final IMXMediaDownloadListener listener) {
        final Download d = downloads.get(downloadId);
        if (d == null || listener == null) return;
        MXHttp.runOnMain(() -> {
            if (d.done) {
                if (d.error == null) listener.onDownloadComplete(downloadId);
                else listener.onDownloadError(downloadId, d.error);
            } else {
                d.listeners.add(listener);
            }
        });
    }

    /** A copy of the cached media in a temporary file (cache/mxtmp), named with an extension for its type. */
    public void createTmpDecryptedMediaFile(final String url, final String mimeType, EncryptedFileInfo encryptedInfo, final ApiCallback<File> callback) {
        final File src = fileFor(url);
        MXHttp.runInBackground(() -> {
            if (src == null || !src.isFile()) {
                MXHttp.runOnMain(() -> callback.onUnexpectedError(new FileNotFoundException("Not in the media cache: " + url)));
                return;
            }
            File tmpDir = new File(context.getCacheDir(), "mxtmp");
            File out = new File(tmpDir, src.getName() + extension(mimeType));
            try {
                if (!tmpDir.isDirectory() && !tmpDir.mkdirs()) throw new IOException("Cannot create " + tmpDir);
                try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[16384];
                    for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                }
                MXHttp.runOnMain(() -> callback.onSuccess(out));
            } catch (IOException e) {
                MXHttp.runOnMain(() -> callback.onUnexpectedError(e));
            }
        });
    }

    private static String extension(String mimeType) {
        if (mimeType == null) return "";
        switch (mimeType) {
            case "image/jpeg":
                return ".jpg";
            case "image/png":
                return ".png";
            case "image/gif":
                return ".gif";
            case "video/mp4":
                return ".mp4";
            case "audio/mpeg":
                return ".mp3";
            case "audio/mp4":
                return ".m4a";
            case "audio/ogg":
                return ".ogg";
            case "application/pdf":
                return ".pdf";
            case "text/plain":
                return ".txt";
            default:
                int slash = mimeType.indexOf('/');
                String sub = slash < 0 ? "" : mimeType.substring(slash + 1).replaceAll("[^a-z0-9]", "");
                return sub.isEmpty() || sub.length() > 5 ? "" : "." + sub;
        }
    }
}
