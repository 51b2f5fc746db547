/*
 * Holds one voicemail entry for the history list and handles fetching, caching, playing and
 * marking it read. Audio is cached as <msgid>.mp3, either under the public Downloads/voicemail
 * folder or under the app's local file path. play looks for a cached copy in both places and, when
 * neither exists, calls download to fetch it into local storage first. Progress and playback
 * requests go out as EventBus events (DownloadingVoiceMailMessage, DownloadedVoiceMailMessage,
 * PlayMessage), so a subscriber does the actual audio playback. markAsRead only informs the server
 * through a PUT.
 */
package com.galvevik.vera.core.models.voicemail;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.HistoryItemInterface;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.core.rest.RestDataCallback;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FileUtils;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;

import java.io.File;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailDetail implements HistoryItemInterface {


    /**
     * Subfolder name under the public Downloads directory, also handed to FileUtils when writing
     * to external storage.
     */
    static final String FOLDER = "voicemail";
    public String id = "";
    public boolean read;
    public String remoteNumber;
    public String remoteLabel;
    public String remoteUrlPhoto;
    public String calledNumber;
    public String calledLabel;
    public int durationSecond;
    public String timestamp;


    public String filename;
    public String msgid;
    public String callbackNumber;
    public String playNumber;
    public String priority;
    public String type;
    public String restUri;
    public String restUriContact;
    public String restUriCalledContact;

    /**
     * Sent as the seek position in each PlayMessage; at 0, playback starts from the beginning.
     */
    public int currentTimeMilliseconds = 0;


    /**
     * Marker event with no data, posted before a download that play starts.
     */
    public static class DownloadingVoiceMailMessage {

    }

    /**
     * Marker event posted when a download ends, whether it succeeded, failed or was skipped
     * because the file exists.
     */
    public static class DownloadedVoiceMailMessage {

    }

    @Override
    public String getIdentifier() {
        return id;
    }

    @Override
    public String getTimeStamp() {
        return timestamp;
    }

    @Override
    public boolean getRead() {
        return read;
    }

    /**
     * Playback request event; the context is held weakly so a queued event does not keep an
     * Activity alive.
     */
    public class PlayMessage {

        public WeakReference<Context> context;
        public File file;
        public String id;
        public int seekToMilliseconds;

        PlayMessage(Context c, File file, String id, int seekToMilliseconds) {
            this.file = file;
            this.id = id;
            this.context = new WeakReference<>(c);
            this.seekToMilliseconds = seekToMilliseconds;
        }

    }

    /**
     * Needs msgid, because both the cached file name and the download name come from it. A missing
     * msgid shows an error popup instead of playing.
     */
    public void play(final Context context) {
        if (TextUtils.isEmpty(msgid)) {
            Logger.w("Voicemail play message msgid is null. This is unexpected id " + id);
            ErrorManager.showPopup(context, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }
        File fileExternalStorage = getFile(context, true);
        File fileLocalStorage = getFile(context, false);

        // Only when both copies are missing is the file downloaded, always into local storage
        // (false). The callback posts DownloadedVoiceMailMessage in every case but sends
        // PlayMessage only for a non-null file.
        if (!fileExternalStorage.exists() && !fileLocalStorage.exists()) {
            Logger.d("Play file does not exists -> dowload");
            EventBus.getDefault().post(new DownloadingVoiceMailMessage());
            FirebaseHandler.logAnalytics(context, "voicemail_downloads");
            download(context, false, new FileUtils.FileDownloadedCallBack() {
                @Override
                public void onFileDownloaded(File file) {
                    EventBus.getDefault().post(new DownloadedVoiceMailMessage());
                    if (file != null) {
                        EventBus.getDefault().post(new PlayMessage(context, file, id, currentTimeMilliseconds));
                    }
                }
            });
        } else {
            // Local storage takes precedence over external storage
            File file = fileLocalStorage.exists() ? fileLocalStorage : fileExternalStorage;
            // A file that exists but is unreadable or empty is treated as corrupt rather than
            // played.
            if (file.canRead() && file.length() != 0) {
                Logger.d("Play. File already exists. ok. can Read" + file.canRead() + " length " + file.length() + "file name " + file.getAbsolutePath());
                EventBus.getDefault().post(new PlayMessage(context, file, id, currentTimeMilliseconds));
            } else {
                Logger.w("Play. File already exists. but invalid. Try to delete it. : file can read ? " + file.canRead() + " length " + file.length() + "file name " + file.getAbsolutePath());
                ErrorManager.showPopup(context, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
                // Deleting the bad copy means the next play call finds no file and downloads it
                // again.
                try {
                    file.delete();
                } catch (Throwable e) {
                    Logger.d(e.getMessage());
                }
            }
        }
    }


    /**
     * Builds the path only and does not check existence; msgid must be non-null, since concat is
     * called on it.
     */
    public File getFile(Context context, boolean external) {
        String file_name = msgid.concat(".mp3");
        final String filePath;
        final String filePathExt = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + FOLDER + "/" + file_name;
        final String filePathLoc = FileUtils.getLocalFilePath(context) + "/" + file_name;
        if (external) {
            filePath = filePathExt;
        } else {
            filePath = filePathLoc;
        }
        return new File(filePath);
    }

    /**
     * Same path rule as getFile, but an empty msgid returns false instead of failing.
     */
    public boolean isFileExists(Context context, boolean external) {
        if (TextUtils.isEmpty(msgid)) {
            Logger.w("Voicemail download message msgid is null. This is unexpected id" + id);
            return false;
        }

        String file_name = msgid.concat(".mp3");
        final String filePath;
        final String filePathExt = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + FOLDER + "/" + file_name;
        final String filePathLoc = FileUtils.getLocalFilePath(context) + "/" + file_name;
        if (external) {
            filePath = filePathExt;
        } else {
            filePath = filePathLoc;
        }
        File file = new File(filePath);

        Logger.d(" is file " + filePath + "exists  ? " + file.exists());
        return file.exists();
    }

    /**
     * An empty msgid, an empty body or a request error each call the callback with null, post
     * DownloadedVoiceMailMessage and (except for the request error) show a popup. On success the
     * bytes and callback go to FileUtils for writing.
     */
    public void download(final Context context, final boolean  externalStorage, final FileUtils.FileDownloadedCallBack callback) {

        if (TextUtils.isEmpty(msgid)) {
            Logger.w("Voicemail download message msgid is null. This is unexpected id" + id);
            callback.onFileDownloaded(null);
            EventBus.getDefault().post(new DownloadedVoiceMailMessage());
            ErrorManager.showPopup(context, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }
        final String file_name = msgid.concat(".mp3");
        if (!isFileExists(context, externalStorage)) {
            // The server URL is built from id while the local file name comes from msgid, so both
            // must be set.
            final String url = ConstsRest.V2_BASE_HISTORY.concat("Voicemail/").concat(id).concat(".mp3");

            Map<String, String> params = new HashMap<>();
            params.put("dl", "true");
            RestClient.getInstance().executeGetData(context, url, params, "audio/mpeg3", new RestDataCallback(true) {
                @Override
                public void onSuccess(byte[] body) {
                    if (body.length == 0) {
                        Logger.w("Voicemail download message OK but lenght empty. Display an error. " + file_name);
                        callback.onFileDownloaded(null);
                        EventBus.getDefault().post(new DownloadedVoiceMailMessage());
                        ErrorManager.showPopup(context, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
                        return;
                    }
                    // The externalStorage flag chosen by the caller decides where the bytes are
                    // written; it is the same flag that was used for the existence check above.
                    if (externalStorage) {
                        FileUtils.createExternalStorageFile(context, FOLDER, file_name, body, callback);
                    } else {
                        FileUtils.createFile(context, file_name, body, callback);
                    }

                }

                @Override
                public void onError(Exception error) {
                    Logger.e("Error download ", error);
                    callback.onFileDownloaded(null);
                    EventBus.getDefault().post(new DownloadedVoiceMailMessage());
                }
            });
        } else {
            // When the file already exists, only the event is posted and the callback is never
            // invoked, so callers must not wait on it in this case.
            Logger.d("this file already exists " + file_name);
            EventBus.getDefault().post(new DownloadedVoiceMailMessage());
        }
    }

    /**
     * Sends {"read": true} with rt=read to /restletrouter/ plus restUri. The local read field is
     * left unchanged, and failures are only logged.
     */
    public void markAsRead(final Context context) {
        final String url = "/restletrouter/" + restUri;

        Map<String, String> params = new HashMap<>();
        params.put("rt", "read");

        JSONObject obj = new JSONObject();
        try {
            obj.put("read", true);
        } catch (JSONException e) {
            Logger.e(e.getMessage());
        }

        RestClient.getInstance().executePut(context, url, params, obj.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader body) {
                Logger.d("set voicemail read");
            }

            @Override
            public void onError(Exception error) {
                Logger.d(error.getMessage());
            }
        });

    }

}
