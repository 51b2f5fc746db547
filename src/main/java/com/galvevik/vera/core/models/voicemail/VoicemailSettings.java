/*
 * Keeps the voicemail settings as one static snapshot, parsed by Gson from the settings REST
 * endpoint, and changes them with partial JSON PUTs whose responses replace that snapshot. Results
 * reach callers only through EventBus. A fetch or update that succeeds posts the parsed
 * VoicemailSettings, and a failure posts an EventFailed carrying one of the ERROR_ codes. Greeting
 * download, upload and activation read the snapshot's audios block, so a fetch must have succeeded
 * first. When the temporary greeting is current, uploading or switching to another greeting first
 * clears it with a PUT and continues from that call's success callback.
 */
package com.galvevik.vera.core.models.voicemail;

import android.os.Environment;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.core.rest.RestDataCallback;
import com.galvevik.vera.utils.FileUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.File;
import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

/**
 * Gson fills the public instance fields from JSON keys of the same names.
 */
public class VoicemailSettings {
    /**
     * These strings match the Audios field names. They are sent as audios.current.name, used as
     * the upload path segment and used as the base name of downloaded mp3 files.
     */
    public static final String GREETING_TYPE_GREETING = "Greeting";
    public static final String GREETING_TYPE_AUDIONAME = "AudioName";
    public static final String GREETING_TYPE_PHONENUMBER = "PhoneNumber";
    public static final String GREETING_TYPE_TEMPORARY = "TemporaryGreeting";
    /**
     * Possible values of emailNotification. setEmailNotification puts whatever string it is given
     * into the JSON unchanged.
     */
    public static final String NOTIFICATION_BYEMAIL_NONE = "NoNotification";
    public static final String NOTIFICATION_BYEMAIL_WITHOUT_ATTACHMENT = "NotificationByEmail";
    public static final String NOTIFICATION_BYEMAIL_WITH_ATTACHMENT = "NotificationByEmailWithVMAttached";
    public static final String NOTIFICATION_BYEMAIL_WITH_ATTACHMENT_READ = "NotificationByEmailWithVMAttachedMarkedAsRead";
    public static final String NOTIFICATION_BYEMAIL_WITH_ATTACHMENT_NOSTORAGE = "NotificationByEmailWithVMAttachedNotStored";
    /**
     * Reason codes carried by EventFailed.reasonCode.
     */
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_ON_SET_NOTIFICATION_SMS = 2;
    public static final int ERROR_ON_SET_NOTIFICATION_EMAIL = 3;
    public static final int ERROR_ON_SET_VM_NOMESSAGE = 4;
    public static final int ERROR_UPDATE_NOAUDIOFOUND = 5;
    public static final int ERROR_ON_ACTIVATE_GREETING = 6;
    public static final int ERROR_ON_GET_SETTINGS = 7;
    public static final int ERROR_DOWNLOAD_AUDIO_UNKNOWN = 8;
    public static final int ERROR_NOT_READY = 9;
    public static final int ERROR_DOWNLOAD_AUDIO_CORRUPTED = 10;
    public static final int ERROR_ON_AUDIO_UPLOAD = 13;

    /**
     * The success code also travels in an EventFailed, so subscribers must check reasonCode rather
     * than treat every EventFailed as a failure.
     */
    public static final int SUCCESS_ON_AUDIO_UPLOAD = 12;


    /**
     * The same endpoint serves the GET of the whole settings object and every partial PUT below.
     */
    private static String url = ConstsRest.V2_BASE_CONFIG.concat("Voicemail/settings");
    /**
     * Subfolder of the public Downloads directory used for the external path in
     * getAlreadyDownloadedFile.
     */
    static final String FOLDER = "greetings";

    /**
     * Last parsed snapshot. It is null until the first successful parse and is reassigned only
     * inside setInstance.
     */
    private static VoicemailSettings instance = null;

    public String emailNotification = null;
    public boolean isSmsNotification = false;
    public boolean isVoiceMailNoMessage = false;
    /**
     * Holds one detail per greeting type plus current, the active greeting, whose name is compared
     * with the GREETING_TYPE_ constants.
     */
    public Audios audios = null;


    /**
     * With postEvent false and a snapshot cached, the cached instance is reposted without any
     * network call. Otherwise a GET runs. Either path ends in a post of VoicemailSettings or of
     * EventFailed.
     */
    public static void fetch(final boolean postEvent) {
        if (!postEvent && instance != null) {
            EventBus.getDefault().post(instance);
        } else {

            RestClient.getInstance().executeGet(App.getAppContext(), url, null, new RestCallback() {
                @Override
                public void onSuccess(Reader reader) {
                    // doEvent true makes setInstance post the new snapshot, or ERROR_UNKNOWN if
                    // the body cannot be parsed.
                    setInstance(reader, true);
                }

                @Override
                public void onError(Exception e) {
                    Logger.e("Error on Get VoicemailSettings", e);
                    EventBus.getDefault().post(new EventFailed(ERROR_ON_GET_SETTINGS));
                }
            });

        }
    }

    public static class AudioUriMime {
        /**
         * Relative URI. downloadGreetingAudio prefixes it with "/restletrouter/" before requesting
         * it.
         */
        public String restUri = null;
    }


    /**
     * One greeting as the server describes it. The start and end times are milliseconds held as
     * strings, and executeActivateGreeting sends endTimeInMillis back as a string.
     */
    public static class AudioDetail {
        public String restUri = null;
        public boolean active = false;
        public String name = null;
        public Files files = null;
        public String startTimeInMillis = null;
        public String endTimeInMillis = null;

        public static class Files {
            /**
             * The field initializer keeps "0" when the JSON has no such key.
             */
            public String durationInSeconds = "0";
            public AudioUriMime au = null;
            public AudioUriMime mp3 = null;
            public AudioUriMime ogg = null;
        }
    }

    /**
     * The field names must equal the greeting type constants, because Gson maps JSON keys to
     * fields by name.
     */
    public static class Audios {
        public AudioDetail Greeting = null;
        public AudioDetail AudioName = null;
        public AudioDetail PhoneNumber = null;
        public AudioDetail TemporaryGreeting = null;
        public AudioDetail current = null;
    }

    /**
     * Builds "<downloadName>.mp3" either under Downloads/greetings or under the app's local file
     * path, and returns the File only if it exists. For example, "Greeting" with local storage
     * checks <local path>/Greeting.mp3. An empty or null name returns null at once.
     */
    private static File getAlreadyDownloadedFile(String downloadName, boolean isExternalStorage) {
        if (TextUtils.isEmpty(downloadName)) {
            Logger.w("Voicemail settings download audio name is null. This is unexpected id" + downloadName);
            return null;
        }

        String mp3FileName = downloadName.concat(".mp3");
        String strPathExternal = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + FOLDER + "/" + mp3FileName;
        String strPathLocal = FileUtils.getLocalFilePath(App.getAppContext()) + "/" + mp3FileName;
        String filePath = isExternalStorage ? strPathExternal : strPathLocal;

        File f = new File(filePath);
        Logger.d(" is file " + filePath + "exists  ? " + f.exists());

        return f.exists() ? f : null;
    }

    /**
     * Downloads the mp3 of one greeting type and stores it through FileUtils.createFile, which
     * reports to callback. On the two early returns only an EventFailed is posted and callback is
     * never called. Network errors and empty bodies instead call callback with null and also post
     * an EventFailed.
     */
    public static void downloadGreetingAudio(String downloadName, final FileUtils.FileDownloadedCallBack callback) {
        if (instance == null || instance.audios == null) {
            Logger.w("instance vm is null. This is unexpected.");
            EventBus.getDefault().post(new EventFailed(ERROR_NOT_READY));
            return;
        }

        String remoteUri = null;

        // Only AudioName, Greeting and TemporaryGreeting are matched, and each only when its
        // detail, files and mp3 entries are all non-null. Any other name leaves remoteUri null.
        switch (downloadName) {
            case VoicemailSettings.GREETING_TYPE_AUDIONAME: {
                if (instance.audios.AudioName != null && instance.audios.AudioName.files != null && instance.audios.AudioName.files.mp3 != null) {
                    remoteUri = instance.audios.AudioName.files.mp3.restUri;
                }
                break;
            }
            case VoicemailSettings.GREETING_TYPE_GREETING: {
                if (instance.audios.Greeting != null && instance.audios.Greeting.files != null && instance.audios.Greeting.files.mp3 != null) {
                    remoteUri = instance.audios.Greeting.files.mp3.restUri;
                }
                break;
            }
            case VoicemailSettings.GREETING_TYPE_TEMPORARY: {
                if (instance.audios.TemporaryGreeting != null && instance.audios.TemporaryGreeting.files != null && instance.audios.TemporaryGreeting.files.mp3 != null) {
                    remoteUri = instance.audios.TemporaryGreeting.files.mp3.restUri;
                }
                break;
            }
        }

        // A missing mp3 URI is reported as ERROR_NOT_READY, the same code used for a missing
        // snapshot.
        if (remoteUri == null) {
            /** OK - it is still possible TO have  no information from server  **/
            Logger.w("No audio available. Unexpected.");
            EventBus.getDefault().post(new EventFailed(ERROR_NOT_READY));
            return;
        }


        final String mp3FileName = downloadName.concat(".mp3");
        // For example, restUri "a/b" is requested as "/restletrouter/a/b".
        String mp3RemoteUri = "/restletrouter/".concat(remoteUri);
        RestClient.getInstance().executeGetData(App.getAppContext(), mp3RemoteUri, null, "audio/mpeg3", new RestDataCallback(true) {
            @Override
            public void onSuccess(byte[] data) {
                // A successful but empty body counts as a corrupted download.
                if (data.length == 0) {
                    Logger.w("Voicemail Greeting download message OK but lenght empty. Display an error. " + mp3FileName);
                    callback.onFileDownloaded(null);
                    EventBus.getDefault().post(new EventFailed(ERROR_DOWNLOAD_AUDIO_CORRUPTED));
                } else {
                    if (false)
                        FileUtils.createExternalStorageFile(App.getAppContext(), FOLDER, mp3FileName, data, callback);
                    else
                        FileUtils.createFile(App.getAppContext(), downloadName + ".mp3", data, callback);
                }
            }


            @Override
            public void onError(Exception e) {
                // callback gets null first, then ERROR_DOWNLOAD_AUDIO_UNKNOWN is posted.
                Logger.e("Error download ", e);
                callback.onFileDownloaded(null);
                EventBus.getDefault().post(new EventFailed(ERROR_DOWNLOAD_AUDIO_UNKNOWN));
            }
        });
    }


    /**
     * Uploads filePath to V2_BASE_CONFIG + "Voicemail/" + greetingType under the file name
     * greetingType + ".mp4". For example, TemporaryGreeting goes to
     * ".../Voicemail/TemporaryGreeting" as "TemporaryGreeting.mp4".
     */
    private static void executeUploadAudio(final String greetingType, String filePath, final String endTimestamp) {
        String remoteUri = ConstsRest.V2_BASE_CONFIG.concat("Voicemail/").concat(greetingType);
        RestClient.getInstance().uploadAudioFile(App.getAppContext(), remoteUri, greetingType, filePath, greetingType + ".mp4", new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                super.onSuccess(reader);
                Logger.d("Upload success!");
                // Subscribers learn of the upload before the settings are refreshed.
                EventBus.getDefault().post(new EventFailed(SUCCESS_ON_AUDIO_UPLOAD));

                // if greeting is temporary activate it. if not it is not required
                if (GREETING_TYPE_TEMPORARY.equals(greetingType) && endTimestamp != null) {
                    // Activation's own PUT response is posted through setInstance, so returning
                    // here avoids a second reload by fetch.
                    executeActivateGreeting(greetingType, endTimestamp);
                    return;
                }

              // if temporary : this will reload it all !
                fetch(true);
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                Logger.w("Uplaod error " + e.getMessage());
                // Posted after the superclass handler has run.
                EventBus.getDefault().post(new EventFailed(ERROR_ON_AUDIO_UPLOAD));
            }
        });
    }


    /**
     * Dereferences instance.audios.current, so settings must have been fetched first. When the
     * temporary greeting is active, the upload waits for it to be cleared, and a failed clear
     * stops the upload with ERROR_ON_AUDIO_UPLOAD.
     */
    public static void uploaAudio(final String greetingType, final String filePath, final String endTimestamp) {
        // remove temporary
        if (GREETING_TYPE_TEMPORARY.equals(instance.audios.current.name)) {
            removeTemporaryGreeting(new RemoveTemporaryGreetingCallback() {
                @Override
                public void onSuccess() {
                    executeUploadAudio(greetingType, filePath, endTimestamp);
                }

                @Override
                public void onError() {
                    Logger.w("Uplaod error - remove temporary greeting");
                    EventBus.getDefault().post(new EventFailed(ERROR_ON_AUDIO_UPLOAD));
                }
            }); // do it first
            return;
        }
        executeUploadAudio(greetingType, filePath, endTimestamp);
    }


    /**
     * The single event type for both failures and upload success.
     */
    public static class EventFailed {
        public final int reasonCode;

        public EventFailed(int statusCode) {
            this.reasonCode = statusCode;
        }
    }

    /**
     * Always sends the PUT, with no comparison against the cached value. For example, true
     * produces {"isVoiceMailNoMessage": true}.
     */
    public static void setVoiceMailNoMessage(final boolean isVM) {
        String json = String.format("{\"isVoiceMailNoMessage\": %1$b}", isVM);

        RestClient.getInstance().executePut(App.getAppContext(), url, null, json, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                setInstance(reader, true);
            }

            @Override
            public void onError(Exception e) {
                Logger.e("Error on Update VoicemailSettings", e);
                EventBus.getDefault().post(new EventFailed(ERROR_ON_SET_VM_NOMESSAGE));
            }
        });
    }

    public static void setSMSNotification(final boolean isSMSNotification) {

        // An unchanged value returns without posting any event, so a caller waiting for one gets
        // nothing.
        if (instance != null && instance.isSmsNotification == isSMSNotification) {
            Logger.d("no changes to do ");
            return;
        }

        String json = String.format("{\"isSmsNotification\": %1$b}", isSMSNotification);

        RestClient.getInstance().executePut(App.getAppContext(), url, null, json, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                setInstance(reader, true);
            }

            @Override
            public void onError(Exception e) {
                Logger.e("Error on Update VoicemailSettings", e);
                EventBus.getDefault().post(new EventFailed(ERROR_ON_SET_NOTIFICATION_SMS));
            }
        });

    }


    public static void setEmailNotification(final String emailNotification) {
        // TextUtils.equals treats two nulls as equal, so null over a null cached value is also a
        // no-op.
        if (instance != null && TextUtils.equals(instance.emailNotification, emailNotification)) {
            Logger.d("no changes to do ");
            return;
        }

        // A null argument is formatted as the text null inside the quotes.
        String json = String.format("{\"emailNotification\": \"%1$s\"}", emailNotification);

        RestClient.getInstance().executePut(App.getAppContext(), url, null, json, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                setInstance(reader, true);
            }

            @Override
            public void onError(Exception e) {
                Logger.e("Error on Update VoicemailSettings", e);
                EventBus.getDefault().post(new EventFailed(ERROR_ON_SET_NOTIFICATION_EMAIL));
            }
        });

    }


    /**
     * Sends {"audios":{"current":{"name":"TemporaryGreeting", "endTimeInMillis": "0"}}}. The
     * response is stored with doEvent false so that no event is posted, leaving the follow-up call
     * to post one. setInstance swallows parse errors, so callback.onSuccess still runs when the
     * body cannot be parsed.
     */
    private static void removeTemporaryGreeting(final RemoveTemporaryGreetingCallback callback) {
        String json = String.format("{\"audios\":{\"current\":{\"name\":\"%1$s\", \"endTimeInMillis\": \"%2$s\"}}}", VoicemailSettings.GREETING_TYPE_TEMPORARY, 0);

        RestClient.getInstance().executePut(App.getAppContext(), url, null, json, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                setInstance(reader, false);
                callback.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                Logger.e("Error on Update VoicemailSettings", e);
                callback.onError();
            }
        });
    }

    /**
     * Lets uploaAudio and activateGreeting continue only after the temporary greeting has been
     * cleared.
     */
    interface RemoveTemporaryGreetingCallback {
        void onSuccess();

        void onError();
    }

    /**
     * The end time is sent only for a temporary greeting that has one. For example, ("Greeting",
     * null) sends {"audios":{"current":{"name":"Greeting"}}}.
     */
    private static void executeActivateGreeting(String greetingType, String endTimestamp) {
        String json;
        if (greetingType.equals(GREETING_TYPE_TEMPORARY) && endTimestamp != null) {
            json = String.format("{\"audios\":{\"current\":{\"name\":\"%1$s\", \"endTimeInMillis\": \"%2$s\"}}}", greetingType, "" + endTimestamp);
        } else {
            json = String.format("{\"audios\":{\"current\":{\"name\":\"%1$s\"}}}", greetingType);
        }

        RestClient.getInstance().executePut(App.getAppContext(), url, null, json, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                setInstance(reader, true);
            }

            @Override
            public void onError(Exception e) {
                Logger.e("Error on Update VoicemailSettings", e);
                EventBus.getDefault().post(new EventFailed(ERROR_ON_ACTIVATE_GREETING));
            }
        });
    }

    /**
     * Does nothing, posting no event, when the type is already current. Leaving the temporary
     * greeting for another type clears it first. A non-null snapshot must contain audios.current.
     */
    public static void activateGreeting(final String greetingType, final String endTimestamp) {
        if (instance != null && greetingType.equals(instance.audios.current.name)) {
            Logger.d("no changes to do ");
            return;
        }

        if (instance != null && GREETING_TYPE_TEMPORARY.equals(instance.audios.current.name) && !GREETING_TYPE_TEMPORARY.equals(greetingType)) {
            removeTemporaryGreeting(new RemoveTemporaryGreetingCallback() {
                @Override
                public void onSuccess() {
                    Logger.d("Remove has been done. Execute activate greeting");
                    executeActivateGreeting(greetingType, endTimestamp);
                }

                @Override
                public void onError() {
                    Logger.w("Error on Update VoicemailSettings - Unexpected errror on remove");
                    EventBus.getDefault().post(new EventFailed(ERROR_ON_ACTIVATE_GREETING));
                }
            });
            return;
        }

        executeActivateGreeting(greetingType, endTimestamp);
    }

    /**
     * Reads the body and replaces instance with the parsed object. If reading or parsing throws,
     * instance keeps its old value. doEvent controls posting in both outcomes: the snapshot on
     * success, or ERROR_UNKNOWN on failure.
     */
    private static void setInstance(Reader reader, boolean doEvent) {
        String body = null;
        try {
            body = Strings.getStringFromReader(reader);
            instance = new Gson().fromJson(body, VoicemailSettings.class);

            if (doEvent)
                EventBus.getDefault().post(instance);

        } catch (Exception e) {
            Logger.e("Invalid json on Get VoicemailSettings [" + body + "]");
            if (doEvent)
                EventBus.getDefault().post(new EventFailed(ERROR_UNKNOWN));
        }
    }


}
