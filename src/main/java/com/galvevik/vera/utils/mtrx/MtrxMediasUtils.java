/*
 * Fetches Matrix media that a chat message points to, using the session's media cache, and turns
 * it into one of several results: a drawn image, an EventBus event carrying an audio file path, a
 * copy on disk, a share-or-view chooser, or a content URI handed to a callback. Each public entry
 * point reads the session's MXMediaCache and picks the media URL, preferring the encrypted file's
 * URL over the plain one. It then uses the cached copy at once, or starts a download and waits for
 * that download's completion event. In both routes the local file comes from
 * createTmpDecryptedMediaFile, and most failures end by hiding PopupLoadInProgress and showing the
 * generic error popup. copyMediaFileToDownloadFolder, showMediaShareIntent and getVideoUrl share
 * one on-disk layout (fixed app folder, then subfolder, then the name from getMediaFileName), and
 * the latter two rebuild that path themselves after copying, so all three must stay in step.
 */
package com.galvevik.vera.utils.mtrx;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.MtrxMessage;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.core.JsonUtils;
import org.matrix.androidsdk.core.callback.SimpleApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.crypto.model.crypto.EncryptedFileInfo;
import org.matrix.androidsdk.db.MXMediaCache;
import org.matrix.androidsdk.listeners.MXMediaDownloadListener;

/**
 * The suppressed warning covers the boolean results of mkdirs and delete, which the copy and save
 * code below does not check.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class MtrxMediasUtils {

  /**
   * Subfolder for copies the user asked to keep; copyMediaFileToDownloadFolder puts it under the
   * public Downloads directory.
   */
  private static final String SHARED_PATH = "shared";
  /**
   * Besides naming the subfolder, this value makes copyMediaFileToDownloadFolder switch its root
   * to the app's private files directory. Share intents and video URIs point at files inside that
   * private subfolder.
   */
  private static final String TEMPORARY_PATH = "temporary";
  /**
   * getVideoUrl reports through this interface. onSuccess receives the string form of a URI to the
   * copied video, and every onError call in this class passes the fixed text "Error".
   */
  public interface VideoCallBack {
    void onSuccess(String url);

    void onError(String error);
  }

  /**
   * Entry point for drawing a message image into an ImageView. It fails early, with the generic
   * popup and without touching the view, when the session has no media cache; otherwise the
   * private overload does the work.
   */
  public static void loadImage(final Context context,
                               final MtrxMessage message,
                               final ImageView image,
                               final RelativeLayout progressLoader) {
    Logger.in();
    final MXMediaCache fmediaCache = MtrxControl.getInstance().getMXSession().getMediaCache();
    if (fmediaCache == null) {
      Logger.w("mediaCache is invalid");
      PopupLoadInProgress.hide();
      ErrorManager.showPopup(App.getAppContext(),
              R.string.mtrx_error_generic,
              "",
              ErrorManager.ErrorLevel.ERROR);
      return;
    }

    loadImage(context, fmediaCache, message, image, progressLoader);
  }

  /**
   * Chooses between the thumbnail and the original image, finds or downloads the media, and passes
   * a local file URI to ImageUtils.drawImage along with the size to use. The image and
   * progressLoader views are handed through unchanged, so ImageUtils decides how the loader is
   * hidden once drawing is done.
   */
  private static void loadImage(final Context context,
                                final MXMediaCache mediaCache,
                                final MtrxMessage message,
                                final ImageView image,
                                final RelativeLayout progressLoader) {
    MtrxMessage.ImageDetail imageDetail = message.imageDetail;
    // Whether a thumbnail URL is present decides both which URL is fetched and which width and
    // height are passed to drawImage in every branch below.
    final boolean useThumbnail = imageDetail.thumbnailUrl != null;
    // Only mxc: URLs are turned into HTTP URLs through MtrxControl.resolveURL; any other scheme is
    // used as given. The thumbnail wins whenever it exists, even when the original is also set.
    String url = useThumbnail
            ? imageDetail.thumbnailUrl.startsWith("mxc:")
            ? MtrxControl.getInstance().resolveURL(imageDetail.thumbnailUrl)
            : imageDetail.thumbnailUrl
            : imageDetail.originalurl.startsWith("mxc:")
            ? MtrxControl.getInstance().resolveURL(imageDetail.originalurl)
            : imageDetail.originalurl;
    // For encrypted media the cache key and download URL are the encrypted file's own URL, so the
    // resolved thumbnail or original URL is used only for unencrypted images.
    final String imageUrl = imageDetail.encryptedFileInfo != null && imageDetail.encryptedFileInfo.url != null
            ? imageDetail.encryptedFileInfo.url : url;
    final String mimeType = imageDetail.mimeType;
    if (mediaCache.isMediaCached(imageUrl, mimeType)) {
      mediaCache.createTmpDecryptedMediaFile(imageUrl,
              mimeType,
              imageDetail.encryptedFileInfo,
              new SimpleApiCallback<File>() {
                @Override
                public void onSuccess(File file) {
                  // A null file draws nothing and shows no error, so the view and loader stay as
                  // they were.
                  if (file != null) {
                    String mUri = Uri.fromFile(file).toString();
                    // A thumbnail with unknown size falls back to the original's size per axis.
                    // For example, thumbnailW 0, thumbnailH 120, originalW 800 and originalH 600
                    // give a width of 800 and a height of 120.
                    if (useThumbnail) {
                      ImageUtils.drawImage(context,
                              message.senderId,
                              mUri,
                              imageDetail.thumbnailW == 0 ? imageDetail.originalW : imageDetail.thumbnailW,
                              imageDetail.thumbnailH == 0 ? imageDetail.originalH : imageDetail.thumbnailH,
                              image,
                              progressLoader);
                    } else {
                      ImageUtils.drawImage(context,
                              message.senderId,
                              mUri,
                              imageDetail.originalW,
                              imageDetail.originalH,
                              image,
                              progressLoader);
                    }
                  }
                }
              });

    } else {
      // Not cached: a download is started with the session's homeserver config, and the returned
      // id is what the listener below filters on.
      String downloadId = mediaCache.downloadMedia(context,
              MtrxControl.getInstance().getMXSession().getHomeServerConfig(),
              imageUrl,
              mimeType,
              imageDetail.encryptedFileInfo);

      if (downloadId != null) {
        mediaCache.addDownloadListener(downloadId, new MXMediaDownloadListener() {
          @Override
          public void onDownloadError(String id, JsonElement jsonElement) {
            // Events are acted on only when they carry this download's id.
            if (id.equals(downloadId)) {
              MatrixError matrixError = JsonUtils.toMatrixError(jsonElement);
              // The popup is hidden and the error shown only when the JSON converts to a
              // MatrixError; any other error payload is ignored here.
              if (matrixError != null) {
                Logger.d("onDownloadError " + matrixError.getLocalizedMessage());
                PopupLoadInProgress.hide();
                ErrorManager.showPopup(App.getAppContext(),
                        R.string.mtrx_error_generic,
                        "",
                        ErrorManager.ErrorLevel.ERROR);
              }
            }
          }

          @Override
          public void onDownloadComplete(String id) {
            // The cache is checked again before reading, so a completion event that left nothing
            // cached does nothing.
            if (id.equals(downloadId) && mediaCache.isMediaCached(imageUrl, mimeType)) {
              mediaCache.createTmpDecryptedMediaFile(imageUrl,
                      mimeType,
                      imageDetail.encryptedFileInfo,
                      new SimpleApiCallback<File>() {
                        @Override
                        public void onSuccess(File file) {
                          String mUri = Uri.fromFile(file).toString();
                          if (useThumbnail) {
                            ImageUtils.drawImage(context,
                                    message.senderId,
                                    mUri,
                                    imageDetail.thumbnailW == 0 ? imageDetail.originalW : imageDetail.thumbnailW,
                                    imageDetail.thumbnailH == 0 ? imageDetail.originalH : imageDetail.thumbnailH,
                                    image,
                                    progressLoader);
                          } else {
                            ImageUtils.drawImage(context,
                                    message.senderId,
                                    mUri,
                                    imageDetail.originalW,
                                    imageDetail.originalH,
                                    image,
                                    progressLoader);
                          }
                        }

                        // The three failure callbacks of the post-download read act the same way:
                        // log, hide the progress popup, and show the generic error.
                        @Override
                        public void onNetworkError(Exception e) {
                          Logger.w("get image error " + e.getMessage());
                          PopupLoadInProgress.hide();
                          ErrorManager.showPopup(App.getAppContext(),
                                  R.string.mtrx_error_generic,
                                  "",
                                  ErrorManager.ErrorLevel.ERROR);
                        }

                        @Override
                        public void onMatrixError(MatrixError e) {
                          Logger.w("get image error " + e.mErrorBodyAsString);
                          PopupLoadInProgress.hide();
                          ErrorManager.showPopup(App.getAppContext(),
                                  R.string.mtrx_error_generic,
                                  "",
                                  ErrorManager.ErrorLevel.ERROR);
                        }

                        @Override
                        public void onUnexpectedError(Exception e) {
                          Logger.w("get image error " + e.getMessage());
                          PopupLoadInProgress.hide();
                          ErrorManager.showPopup(App.getAppContext(),
                                  R.string.mtrx_error_generic,
                                  "",
                                  ErrorManager.ErrorLevel.ERROR);
                        }
                      });
            }
          }
        });
      } else {
        // With no download id there is no local file, so the remote or resolved URL itself goes to
        // drawImage, with the same size rules as the cached route.
        if (useThumbnail) {
          ImageUtils.drawImage(context,
                  message.senderId,
                  imageUrl,
                  imageDetail.thumbnailW == 0 ? imageDetail.originalW : imageDetail.thumbnailW,
                  imageDetail.thumbnailH == 0 ? imageDetail.originalH : imageDetail.thumbnailH,
                  image,
                  progressLoader);

        } else {
          ImageUtils.drawImage(context,
                  message.senderId,
                  imageUrl,
                  imageDetail.originalW,
                  imageDetail.originalH,
                  image,
                  progressLoader);

        }
      }
    }
  }

  /**
   * Gets a local file for a message's audio and hands it to the private loadAudio, which announces
   * it on EventBus. It stops with the generic popup when MtrxControl is not ready or the cache is
   * missing, then follows the same cached-or-download pattern as the image code.
   */
  public static void loadAudio(final MtrxMessage message,final Context context) {
    Logger.in();
    if (!MtrxControl.isReady()){
      Logger.w("MtrxControl is not ready. Unexpected");
      PopupLoadInProgress.hide();
      ErrorManager.showPopup(App.getAppContext(),
              R.string.mtrx_error_generic,
              "",
              ErrorManager.ErrorLevel.ERROR);
      return;
    }
    final MXMediaCache mediaCache = MtrxControl.getInstance().getMXSession().getMediaCache();
    if (mediaCache == null) {
      Logger.w("mediaCache is invalid");
      PopupLoadInProgress.hide();
      ErrorManager.showPopup(App.getAppContext(),
              R.string.mtrx_error_generic,
              "",
              ErrorManager.ErrorLevel.ERROR);
      return;
    }

    final MtrxMessage.AudioDetail audioDetail = message.audioDetail;
    // The encrypted file URL takes precedence over the plain audio URL, matching the key used when
    // the media was cached or downloaded.
    final String audioUrl = audioDetail.encryptedFileInfo != null && audioDetail.encryptedFileInfo.url != null
            ? audioDetail.encryptedFileInfo.url : audioDetail.url;
    final String mimeType = audioDetail.mimeType;

    // On the cached route only onSuccess is overridden, and a null file is dropped without any
    // message.
    if (mediaCache.isMediaCached(audioUrl, mimeType)) {
      mediaCache.createTmpDecryptedMediaFile(audioUrl,
                                              mimeType,
                                              audioDetail.encryptedFileInfo,
                                              new SimpleApiCallback<File>() {
                                                @Override
                                                public void onSuccess(File file) {
                                                  if(file != null) {
                                                    Logger.in(Uri.fromFile(file).toString());
                                                    loadAudio(file );
                                                  }
                                                }
                                              });

    } else {
      // The same context, URL, MIME type and encryption info are passed here as in the cache
      // check, so a later isMediaCached call finds the result.
      String downloadId = mediaCache.downloadMedia(context,
                                                    MtrxControl.getInstance().getMXSession().getHomeServerConfig(),
                                                    audioUrl,
                                                    mimeType,
                                                    audioDetail.encryptedFileInfo);

      // Unlike the image code, a null download id is treated as a failure here, handled in the
      // else branch.
      if (downloadId != null) {
        mediaCache.addDownloadListener(downloadId, new MXMediaDownloadListener() {
          @Override
          public void onDownloadError(String id, JsonElement jsonElement) {
            if (id.equals(downloadId)) {
              MatrixError matrixError = JsonUtils.toMatrixError(jsonElement);
              if (matrixError != null) {
                Logger.d("onDownloadError " + matrixError.getLocalizedMessage());
                PopupLoadInProgress.hide();
                ErrorManager.showPopup(App.getAppContext(),
                        R.string.mtrx_error_generic,
                        "",
                        ErrorManager.ErrorLevel.ERROR);
              }
            }
          }
          // Progress is only logged; nothing on screen is updated.
          @Override
          public void onDownloadProgress(String id, DownloadStats stats) {
            if (id.equals(downloadId)) {
              Logger.d("onDownloadProgress " + stats.mProgress);
            }
          }

          @Override
          public void onDownloadComplete(String id) {
            // The audio is read only if this download finished and the cache now holds it.
            if (id.equals(downloadId) && mediaCache.isMediaCached(audioUrl, mimeType)) {
              mediaCache.createTmpDecryptedMediaFile(audioUrl,
                              mimeType,
                              audioDetail.encryptedFileInfo,
                              new SimpleApiCallback<File>() {
                                @Override
                                public void onSuccess(File file) {
                                  if(file != null) {
                                    Logger.in(Uri.fromFile(file).toString());
                                    loadAudio(file);
                                  }
                                }

                                // Each failure while reading the downloaded file hides the popup
                                // and shows the generic error.
                                @Override
                                public void onNetworkError(Exception e) {
                                  Logger.w("get image error " + e.getMessage());
                                  PopupLoadInProgress.hide();
                                  ErrorManager.showPopup(App.getAppContext(),
                                          R.string.mtrx_error_generic,
                                          "",
                                          ErrorManager.ErrorLevel.ERROR);
                                }

                                @Override
                                public void onMatrixError(MatrixError e) {
                                  Logger.w("get image error " + e.mErrorBodyAsString);
                                  PopupLoadInProgress.hide();
                                  ErrorManager.showPopup(App.getAppContext(),
                                          R.string.mtrx_error_generic,
                                          "",
                                          ErrorManager.ErrorLevel.ERROR);
                                }

                                @Override
                                public void onUnexpectedError(Exception e) {
                                  Logger.w("get image error " + e.getMessage());
                                  PopupLoadInProgress.hide();
                                  ErrorManager.showPopup(App.getAppContext(),
                                          R.string.mtrx_error_generic,
                                          "",
                                          ErrorManager.ErrorLevel.ERROR);
                                }
                              });
            }
          }
        });
      } else {
        // With no download there is nothing to wait for, so the popup is closed and the error
        // shown at once.
        Logger.w("downloadId is null");
        PopupLoadInProgress.hide();
        ErrorManager.showPopup(App.getAppContext(),
                R.string.mtrx_error_generic,
                "",
                ErrorManager.ErrorLevel.ERROR);
      }
    }

  }


  /**
   * Posts a MtrxMessage.Download event on the default EventBus with the file's absolute path and
   * the value 12, leaving playback to whoever subscribes. A null file gets the generic error popup
   * instead.
   */
  private static void loadAudio(File audioFile) {
    Logger.in();
    if (audioFile != null) {
      try {
        // Any exception from the file queries or the post is caught and only logged, so a failed
        // post shows nothing to the user.
        Logger.d("audio stored !" + audioFile.getAbsolutePath() + " size " + audioFile.length() + " can read " + audioFile.canRead() + " isFile ? " + audioFile.isFile());
        EventBus.getDefault().post(new MtrxMessage.Download (audioFile.getAbsolutePath(), 12) );

      } catch (Exception e) {
        Logger.d( e.getMessage() );
      }
    } else {
      Logger.w("Audio file download is null!");
      PopupLoadInProgress.hide();
      ErrorManager.showPopup(App.getAppContext(),
              R.string.mtrx_error_generic,
              "",
              ErrorManager.ErrorLevel.ERROR);
    }
  }

  /**
   * Picks the name a copy of the media is saved under. It starts from a default built from the
   * file's extension, replaces it with the detail's fileName for message types 11, 15, 17 and 12
   * when the matching detail is set, and keeps only the last path segment.
   */
  private static String getMediaFileName(File file, MtrxMessage message) {
    // Default name keeps the extension, dot included. For example, /data/cache/abc123.jpg gives
    // shared_media.jpg.
    String fileName = "shared_media" + file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));

    // Types 15 and 17 share fileDetail; other types keep the default. A detail whose fileName is
    // null yields a null result.
    switch (message.type) {
      case 11:{
        if (message.imageDetail != null) {fileName = message.imageDetail.fileName;}
      } break;
      case 15:
      case 17:{
        if (message.fileDetail != null) {fileName = message.fileDetail.fileName;}
      } break;
      case 12: {
        if (message.audioDetail != null) {fileName = message.audioDetail.fileName;}
      } break;
    }
    // The name comes from the sender; keep only its last path segment
    if (fileName != null) {
      // For example, a fileName of docs/sub/report.pdf becomes report.pdf.
      fileName = new File(fileName).getName();
    }
    return fileName;
  }

  /**
   * Copies a file to root/app folder/folderName/name, where name comes from getMediaFileName. The
   * root is the public Downloads directory, or the app's files directory when folderName is
   * TEMPORARY_PATH. The popup is hidden both on success and on IOException, and a toast reports
   * the result only when withMsg is set.
   */
  private static void copyMediaFileToDownloadFolder(Context context, File file, String folderName, boolean withMsg, MtrxMessage message) {
    Logger.in("copy " + file.getAbsolutePath());
    String downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
    if (TEMPORARY_PATH.equals(folderName)) {
      downloadFolder = context.getFilesDir().toString();
    }
    // Both folder levels are created on demand, one mkdirs call each, and any failure there only
    // shows up later as an IOException when the output file is opened.
    String folder = downloadFolder + "/uk.co.genesistelecom.luminaapp";
    File downloadFile = new File(folder);
    if (!downloadFile.exists()) {
      downloadFile.mkdirs();
    }
    folder = folder + "/" + folderName;
    downloadFile = new File(folder);
    if (!downloadFile.exists()) {
      downloadFile.mkdirs();
    }

    // This path must match the one showMediaShareIntent and getVideoUrl rebuild from the same name
    // and folder, or they would point at a missing file.
    String fileName = getMediaFileName(file, message);
    String path = downloadFolder + "/uk.co.genesistelecom.luminaapp/" + folderName + "/" + fileName;
    downloadFile = new File(path);
    // An earlier copy with the same name is removed first, so the new copy replaces it.
    if (downloadFile.exists()) { downloadFile.delete(); }
    // Both streams are opened in try-with-resources, so they are closed on success and when an
    // IOException is thrown.
    try (InputStream in = new FileInputStream(file)) {
      try  (OutputStream out = new FileOutputStream(downloadFile)) {
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte file is
        // written as 1024, 1024 and 452 bytes.
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
        PopupLoadInProgress.hide();
        if (withMsg){
         Toast.makeText(context,  context.getString(R.string.mtrx_message_options_file_saved, path), Toast.LENGTH_LONG).show();
        }
      }
    } catch (IOException e) {
      // Read and write failures are only logged; the caller is not told, so a share that follows
      // would point at a missing or partial file.
      Logger.d("==> " +e.getMessage() );
      PopupLoadInProgress.hide();
      if (withMsg) {
        Toast.makeText(context, context.getString(R.string.mtrx_message_options_file_cannot_saved), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Copies the media into the private temporary folder, then opens a chooser offering to send it
   * (ACTION_SEND), with a direct view action (ACTION_VIEW) listed first. Both intents carry the
   * same URI and MIME type and grant read access to the receiving app.
   */
  private static void showMediaShareIntent(Context context, File mediaFile, String mimetype, MtrxMessage message) {
    Intent shareIntent;
    Intent viewIntent;
    Uri uri;
    // copy file to be shared via intent
    copyMediaFileToDownloadFolder(context, mediaFile, TEMPORARY_PATH, false, message);

    // Rebuilds the same path copyMediaFileToDownloadFolder wrote to for TEMPORARY_PATH, using the
    // same name rules.
    String fileName = getMediaFileName(mediaFile, message);
    String mediaPath = context.getFilesDir().toString();
    File file = new File(mediaPath + "/uk.co.genesistelecom.luminaapp/" + TEMPORARY_PATH + "/" + fileName);
    // From API 22 (LOLLIPOP_MR1) on, the file is exposed as a content URI through the FileProvider
    // with that authority, which must match a provider declared in the manifest. Older versions
    // get a plain file URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      uri = FileProvider.getUriForFile(context, "uk.co.genesistelecom.luminaapp.provider", file);
    } else {
      uri = Uri.fromFile(file);
    }
    Logger.in("intent uri " + uri.toString());
    shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType(mimetype);
    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
    // The read grant is what lets the receiving app open the content URI.
    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    viewIntent = new Intent(Intent.ACTION_VIEW);
    viewIntent.setDataAndType(uri, mimetype);
    viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // The chooser has an empty title; EXTRA_INITIAL_INTENTS puts the view intent at the top of the
    // app list.
    Intent activityIntent = Intent.createChooser(shareIntent, "");
    activityIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { viewIntent });
    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
    // Activity.
    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(activityIntent);
  }

  /**
   * Resolves the audio URL and MIME type and hands them to share, which either opens the share
   * chooser or saves to the public shared folder, depending on saveToDeviceFolder. It stops with
   * the generic popup when MtrxControl is not ready or the cache is missing.
   */
  public static void shareAudio(final Context context,
                                final MtrxMessage message, boolean saveToDeviceFolder) {
    Logger.in();
    if (!MtrxControl.isReady()){
      Logger.w("MtrxControl is not ready. Unexpected");
      PopupLoadInProgress.hide();
      ErrorManager.showPopup(App.getAppContext(),
              R.string.mtrx_error_generic,
              "",
              ErrorManager.ErrorLevel.ERROR);
      return;
    }

    MXMediaCache fmediaCache = MtrxControl.getInstance().getMXSession().getMediaCache();
    if (fmediaCache == null) {
      Logger.w("mediaCache is invalid");
      PopupLoadInProgress.hide();
      ErrorManager.showPopup(App.getAppContext(),
              R.string.mtrx_error_generic,
              "",
              ErrorManager.ErrorLevel.ERROR);
      return;
    }
    final MtrxMessage.AudioDetail audioDetail = message.audioDetail;
    final String audioUrl = audioDetail.encryptedFileInfo != null && audioDetail.encryptedFileInfo.url != null
            ? audioDetail.encryptedFileInfo.url : audioDetail.url;
    final String mimeType = audioDetail.mimeType;

    share(context, fmediaCache, audioDetail.encryptedFileInfo, audioUrl, mimeType , saveToDeviceFolder, message);
  }


  /**
   * Same flow as shareAudio, but reads fileDetail, so it serves any message whose media lives
   * there; the local name videoUrl holds whatever file URL that detail has.
   */
  public static void shareFile(final Context context,
                               final MtrxMessage message,
                               final boolean saveToDeviceFolder) {
    Logger.in();
    if (!MtrxControl.isReady()){
      Logger.w("MtrxControl is not ready. Unexpected");
      PopupLoadInProgress.hide();
      ErrorManager.showPopup(App.getAppContext(),
              R.string.mtrx_error_generic,
              "",
              ErrorManager.ErrorLevel.ERROR);
      return;
    }

    final MXMediaCache fmediaCache = MtrxControl.getInstance().getMXSession().getMediaCache();
    if (fmediaCache == null) {
      Logger.w("mediaCache is invalid");
      PopupLoadInProgress.hide();
      ErrorManager.showPopup(App.getAppContext(),
              R.string.mtrx_error_generic,
              "",
              ErrorManager.ErrorLevel.ERROR);
      return;
    }

    final MtrxMessage.FileDetail fileDetail = message.fileDetail;
    final String videoUrl = fileDetail.encryptedFileInfo != null && fileDetail.encryptedFileInfo.url != null
            ? fileDetail.encryptedFileInfo.url : fileDetail.url;
    final String mimeType = fileDetail.mimeType;

    share(context, fmediaCache, fileDetail.encryptedFileInfo, videoUrl, mimeType , saveToDeviceFolder, message);

  }


  public static void shareImage(final Context context,
                                final MtrxMessage message,
                                final boolean saveToDeviceFolder)  {
    Logger.in();
    final MXMediaCache fmediaCache = MtrxControl.getInstance().getMXSession().getMediaCache();
    if (fmediaCache == null) {
      Logger.w("mediaCache is invalid");
      PopupLoadInProgress.hide();
      ErrorManager.showPopup(App.getAppContext(),
              R.string.mtrx_error_generic,
              "",
              ErrorManager.ErrorLevel.ERROR);
      return;
    }
    final MtrxMessage.ImageDetail imageDetail = message.imageDetail;
    // The thumbnail is never used here; only the encrypted URL or originalurl is shared.
    final String imageUrl = imageDetail.encryptedFileInfo != null && imageDetail.encryptedFileInfo.url != null
            ? imageDetail.encryptedFileInfo.url : imageDetail.originalurl;
    final String mimeType = imageDetail.mimeType;

    // The popup is hidden before the file is checked, so it closes on both success and the null
    // case.
    if (fmediaCache.isMediaCached(imageUrl, mimeType)) {
      fmediaCache.createTmpDecryptedMediaFile(imageUrl,
              mimeType,
              imageDetail.encryptedFileInfo,
              new SimpleApiCallback<File>() {
                @Override
                public void onSuccess(File file) {
                  PopupLoadInProgress.hide();
                  if (file != null) {
                    if (!saveToDeviceFolder) {
                      showMediaShareIntent(context, file, "image/*" , message);
                    } else {
                      copyMediaFileToDownloadFolder (context, file, SHARED_PATH, true, message);
                    }
                  } else { // Shouldn't happen
                    ErrorManager.showPopup(App.getAppContext(),
                            R.string.mtrx_error_generic,
                            "",
                            ErrorManager.ErrorLevel.ERROR);
                  }
                }
              });
    } else {
      //Download the file.
      String downloadId = fmediaCache.downloadMedia(context,
              MtrxControl.getInstance().getMXSession().getHomeServerConfig(),
              imageUrl,
              mimeType,
              imageDetail.encryptedFileInfo);

      if (downloadId != null) {
        fmediaCache.addDownloadListener(downloadId, new MXMediaDownloadListener() {
          @Override
          public void onDownloadError(String id, JsonElement jsonElement) {
            if (id.equals(downloadId)) {
              MatrixError matrixError = JsonUtils.toMatrixError(jsonElement);
              if (matrixError != null) {
                Logger.d("onDownloadError " + matrixError.getLocalizedMessage());
                PopupLoadInProgress.hide();
                ErrorManager.showPopup(App.getAppContext(),
                        R.string.mtrx_error_generic,
                        "",
                        ErrorManager.ErrorLevel.ERROR);
              }
            }
          }
          @Override
          public void onDownloadProgress(String id, DownloadStats stats) {
            if (id.equals(downloadId)) {
              Logger.d("onDownloadProgress "+ stats.mProgress);
            }
          }
          @Override
          public void onDownloadComplete(String id) {
            if (id.equals(downloadId) && fmediaCache.isMediaCached(imageUrl, mimeType)) {
              fmediaCache.createTmpDecryptedMediaFile(imageUrl,
                      mimeType,
                      imageDetail.encryptedFileInfo,
                      new SimpleApiCallback<File>() {
                        @Override
                        public void onSuccess(File file) {
                          // No null check on file here, unlike the cached route above.
                          PopupLoadInProgress.hide();
                          if (!saveToDeviceFolder) {
                            showMediaShareIntent(context, file, "image/*", message);
                          } else {
                            copyMediaFileToDownloadFolder(context, file, SHARED_PATH, true, message);
                          }
                        }

                        // Each failure while reading the downloaded image hides the popup and
                        // shows the generic error.
                        @Override
                        public void onNetworkError(Exception e) {
                          Logger.w("get image error " + e.getMessage());
                          PopupLoadInProgress.hide();
                          ErrorManager.showPopup(App.getAppContext(),
                                  R.string.mtrx_error_generic,
                                  "",
                                  ErrorManager.ErrorLevel.ERROR);
                        }

                        @Override
                        public void onMatrixError(MatrixError e) {
                          Logger.w("get image error " + e.mErrorBodyAsString);
                          PopupLoadInProgress.hide();
                          ErrorManager.showPopup(App.getAppContext(),
                                  R.string.mtrx_error_generic,
                                  "",
                                  ErrorManager.ErrorLevel.ERROR);
                        }

                        @Override
                        public void onUnexpectedError(Exception e) {
                          Logger.w("get image error " + e.getMessage());
                          PopupLoadInProgress.hide();
                          ErrorManager.showPopup(App.getAppContext(),
                                  R.string.mtrx_error_generic,
                                  "",
                                  ErrorManager.ErrorLevel.ERROR);
                        }
                      });
            }
          }
        });
      } else {
        // Download Image for share via Glide
        Glide.with(context).asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>(imageDetail.originalW, imageDetail.originalH) {
          // Glide decodes the image at the original width and height, then the bitmap is written
          // under Downloads/app folder/shared and either shared or reported by a toast. A save
          // from this path keeps the PNG in the public folder even when it was only meant for
          // sharing.
          @Override
          public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            try {
              // File name is the URL's last path segment plus .png; for example, a URL ending in
              // /media/abcXYZ gives abcXYZ.png.
              String file = imageUrl.substring(imageUrl.lastIndexOf("/")+1);
              file = file + ".png";
              String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/uk.co.genesistelecom.luminaapp/" + SHARED_PATH + "/" + file;
              File imageFile = new File(path);
              // Only the parent folders are created; the file itself is created or overwritten by
              // FileOutputStream.
              imageFile.getParentFile().mkdirs();
              FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
              // PNG is lossless, so Android ignores the quality value 90 for it.
              resource.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
              fileOutputStream.close();

              PopupLoadInProgress.hide();
              if (!saveToDeviceFolder) {
                // showMediaShareIntent copies this PNG again into the private temporary folder,
                // named by getMediaFileName, and shares that copy.
                showMediaShareIntent(context, imageFile, "image/*", message);
              } else {
                Toast.makeText(context, context.getString(R.string.mtrx_message_options_file_saved, path), Toast.LENGTH_LONG).show();
              }
            } catch (IOException | IllegalArgumentException e) {
              // IllegalArgumentException is caught together with IOException, so a FileProvider
              // rejection inside showMediaShareIntent also ends in the generic popup.
              PopupLoadInProgress.hide();
              // Shouldn't happen
              ErrorManager.showPopup(App.getAppContext(),
                      R.string.mtrx_error_generic,
                      "",
                      ErrorManager.ErrorLevel.ERROR);
            }
          }

          // The bitmap is used only inside onResourceReady, so nothing has to be released when
          // Glide clears the target.
          @Override
          public void onLoadCleared(Drawable placeholder) {}
        });
      }
    }

  }
  /**
   * Shared worker for shareAudio and shareFile: obtains a local file for mediaUrl from the cache,
   * downloading first if needed, then opens the chooser with the real MIME type or copies the file
   * into the public shared folder with a toast. A null download id ends in the generic error.
   */
  private static void share(final Context context,
                            MXMediaCache mediaCache,
                            EncryptedFileInfo encryptedFileInfo,
                            final String mediaUrl,
                            final String mimeType,
                            boolean saveToDeviceFolder,
                            final MtrxMessage message) {
    // On the cached route the popup is not hidden here; copyMediaFileToDownloadFolder hides it on
    // both of its outcomes, in either branch.
    if (mediaCache.isMediaCached(mediaUrl, mimeType)) {
      mediaCache.createTmpDecryptedMediaFile(mediaUrl,
              mimeType,
              encryptedFileInfo,
              new SimpleApiCallback<File>() {
                @Override
                public void onSuccess(File file) {
                  if (file != null) {
                    // saveToDeviceFolder false means share through the chooser; true means a
                    // visible copy under Downloads.
                    if (!saveToDeviceFolder) {
                      showMediaShareIntent(context, file, mimeType, message);
                    } else {
                      copyMediaFileToDownloadFolder (context, file, SHARED_PATH, true, message);
                    }
                  }
                }
              });

    } else {
      //Download the file
      String downloadId = mediaCache.downloadMedia(context,
              MtrxControl.getInstance().getMXSession().getHomeServerConfig(),
              mediaUrl,
              mimeType,
              encryptedFileInfo);

      // The listener ignores events for other ids and only logs progress.
      if (downloadId != null) {
        mediaCache.addDownloadListener(downloadId, new MXMediaDownloadListener() {
          @Override
          public void onDownloadError(String id, JsonElement jsonElement) {
            if (id.equals(downloadId)) {
              MatrixError matrixError = JsonUtils.toMatrixError(jsonElement);
              if (matrixError != null) {
                Logger.d("onDownloadError " + matrixError.getLocalizedMessage());
                PopupLoadInProgress.hide();
                ErrorManager.showPopup(App.getAppContext(),
                        R.string.mtrx_error_generic,
                        "",
                        ErrorManager.ErrorLevel.ERROR);
              }
            }
          }
          @Override
          public void onDownloadProgress(String id, DownloadStats stats) {
            if (id.equals(downloadId)) {
              Logger.d("onDownloadProgress "+ stats.mProgress);
            }
          }
          @Override
          public void onDownloadComplete(String id) {
            // The cache is checked again on completion, so the file read starts only once the
            // download is really stored.
            if (id.equals(downloadId) && mediaCache.isMediaCached(mediaUrl, mimeType)) {
              mediaCache.createTmpDecryptedMediaFile(mediaUrl,
                      mimeType,
                      encryptedFileInfo,
                      new SimpleApiCallback<File>() {
                        @Override
                        public void onSuccess(File file) {
                          // The popup is hidden before either branch, since sharing leaves the app
                          // through the chooser.
                          PopupLoadInProgress.hide();
                          if (!saveToDeviceFolder) {
                            showMediaShareIntent(context, file, mimeType, message);
                          } else {
                            copyMediaFileToDownloadFolder(context, file, SHARED_PATH, true, message);
                          }
                        }

                        // Each failure of the post-download read hides the popup and shows the
                        // generic error.
                        @Override
                        public void onNetworkError(Exception e) {
                          Logger.w("get file error " + e.getMessage());
                          PopupLoadInProgress.hide();
                          ErrorManager.showPopup(App.getAppContext(),
                                  R.string.mtrx_error_generic,
                                  "",
                                  ErrorManager.ErrorLevel.ERROR);
                        }

                        @Override
                        public void onMatrixError(MatrixError e) {
                          Logger.w("get file error " + e.mErrorBodyAsString);
                          PopupLoadInProgress.hide();
                          ErrorManager.showPopup(App.getAppContext(),
                                  R.string.mtrx_error_generic,
                                  "",
                                  ErrorManager.ErrorLevel.ERROR);
                        }

                        @Override
                        public void onUnexpectedError(Exception e) {
                          Logger.w("get file error " + e.getMessage());
                          PopupLoadInProgress.hide();
                          ErrorManager.showPopup(App.getAppContext(),
                                  R.string.mtrx_error_generic,
                                  "",
                                  ErrorManager.ErrorLevel.ERROR);
                        }
                      });
            }
          }
        });
      } else {
        // No download could be started, so the user is told at once.
        Logger.w("downloadId is null");
        PopupLoadInProgress.hide();
        ErrorManager.showPopup(App.getAppContext(),
                R.string.mtrx_error_generic,
                "",
                ErrorManager.ErrorLevel.ERROR);
      }
    }
  }

  /**
   * Makes a local video playable by URI: gets the decrypted cached or downloaded file, copies it
   * into the private temporary folder, and passes a content or file URI of that copy to
   * callBack.onSuccess. Every error path hides the popup, shows the generic error and then calls
   * callBack.onError("Error"), so callers get a callback as well as the popup.
   */
  public static void getVideoUrl(final Context context,
                                 final MtrxMessage message,
                                 final VideoCallBack callBack)  {
    Logger.in();
    if (!MtrxControl.isReady()){
      Logger.w("MtrxControl is not ready. Unexpected");
      PopupLoadInProgress.hide();
      ErrorManager.showPopup(App.getAppContext(),
              R.string.mtrx_error_generic,
              "",
              ErrorManager.ErrorLevel.ERROR);
      // The callback follows the popup so the caller can reset its own state after the error has
      // been shown.
      callBack.onError("Error");
      return;
    }

    final MXMediaCache fmediaCache = MtrxControl.getInstance().getMXSession().getMediaCache();
    if (fmediaCache == null) {
      Logger.w("mediaCache is invalid");
      PopupLoadInProgress.hide();
      ErrorManager.showPopup(App.getAppContext(),
              R.string.mtrx_error_generic,
              "",
              ErrorManager.ErrorLevel.ERROR);
      callBack.onError("Error");
      return;
    }
    // The video's location is read from fileDetail; the encrypted file URL, when set, is both the
    // cache key and the download URL.
    final MtrxMessage.FileDetail videoDetail = message.fileDetail;
    final String videoUrl = videoDetail.encryptedFileInfo != null && videoDetail.encryptedFileInfo.url != null
            ? videoDetail.encryptedFileInfo.url : videoDetail.url;
    final String mimeType = videoDetail.mimeType;

    // The cached route overrides all four callbacks, so read failures reach callBack.onError here
    // too.
    if (fmediaCache.isMediaCached(videoUrl, videoDetail.mimeType)) {
      fmediaCache.createTmpDecryptedMediaFile(videoUrl,
              mimeType,
              videoDetail.encryptedFileInfo,
              new SimpleApiCallback<File>() {
                @Override
                public void onSuccess(File file) {
                  // A null file gives neither onSuccess nor onError.
                  if (file != null) {
                    Logger.d("==> File: " + file.getAbsolutePath());
                    // The URI below points at this copy rather than at the temporary cache file,
                    // so its name comes from getMediaFileName and the copy replaces any earlier
                    // one with the same name.
                    copyMediaFileToDownloadFolder(context, file, TEMPORARY_PATH, false, message);
                    String fileName = getMediaFileName(file, message);
                    String mediaPath = context.getFilesDir().toString();
                    File refFile = new File(mediaPath + "/uk.co.genesistelecom.luminaapp/" + TEMPORARY_PATH + "/" + fileName);
                    Uri uri;
                    // Same API 22 split and provider authority as showMediaShareIntent, so both
                    // produce the same kind of URI for the same file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                      uri = FileProvider.getUriForFile(context, "uk.co.genesistelecom.luminaapp.provider", refFile);
                    } else {
                      uri = Uri.fromFile(refFile);
                    }
                    // The URI is passed as a string; the caller must parse it again.
                    callBack.onSuccess(uri.toString());
                  }
                }

                // Each failure hides the popup, shows the generic error and then reports "Error"
                // through the callback.
                @Override
                public void onNetworkError(Exception e) {
                  Logger.w("get file error " + e.getMessage());
                  PopupLoadInProgress.hide();
                  ErrorManager.showPopup(App.getAppContext(),
                          R.string.mtrx_error_generic,
                          "",
                          ErrorManager.ErrorLevel.ERROR);
                  callBack.onError("Error");
                }

                @Override
                public void onMatrixError(MatrixError e) {
                  Logger.w("get file error " + e.mErrorBodyAsString);
                  PopupLoadInProgress.hide();
                  ErrorManager.showPopup(App.getAppContext(),
                          R.string.mtrx_error_generic,
                          "",
                          ErrorManager.ErrorLevel.ERROR);
                  callBack.onError("Error");
                }

                @Override
                public void onUnexpectedError(Exception e) {
                  Logger.w("get file error " + e.getMessage());
                  PopupLoadInProgress.hide();
                  ErrorManager.showPopup(App.getAppContext(),
                          R.string.mtrx_error_generic,
                          "",
                          ErrorManager.ErrorLevel.ERROR);
                  callBack.onError("Error");
                }
              });

    } else {
      //Download the file
      final String downloadId = fmediaCache.downloadMedia(context,
              MtrxControl.getInstance().getMXSession().getHomeServerConfig(),
              videoUrl,
              mimeType,
              videoDetail.encryptedFileInfo);

      // Download route: the callback is invoked from the download listener once the file is cached
      // and read, or with "Error" when the download reports a MatrixError.
      if (downloadId != null) {
        fmediaCache.addDownloadListener(downloadId, new MXMediaDownloadListener() {
          @Override
          public void onDownloadError(String id, JsonElement jsonElement) {
            if (id.equals(downloadId)) {
              MatrixError matrixError = JsonUtils.toMatrixError(jsonElement);
              if (matrixError != null) {
                Logger.d("onDownloadError " + matrixError.getLocalizedMessage());
                PopupLoadInProgress.hide();
                ErrorManager.showPopup(App.getAppContext(),
                        R.string.mtrx_error_generic,
                        "",
                        ErrorManager.ErrorLevel.ERROR);
                // The callback fires only when the error converts to a MatrixError, matching the
                // popup condition above.
                callBack.onError("Error");
              }
            }
          }
          @Override
          public void onDownloadProgress(String id, DownloadStats stats) {
            if (id.equals(downloadId)) {
              Logger.d("onDownloadProgress "+ stats.mProgress);
            }
          }
          @Override
          public void onDownloadComplete(String id) {
            // The cached video is read only after this download finished and the cache now holds
            // it.
            if (id.equals(downloadId) && fmediaCache.isMediaCached(videoUrl, mimeType)) {
              fmediaCache.createTmpDecryptedMediaFile(videoUrl,
                      mimeType,
                      videoDetail.encryptedFileInfo,
                      new SimpleApiCallback<File>() {
                        @Override
                        public void onSuccess(File file) {
                          // Unlike the cached route, this success path hides the progress popup
                          // itself before copying.
                          PopupLoadInProgress.hide();
                          Logger.d("==> File: " + file.getAbsolutePath());
                          // The file is copied and its URI built exactly as on the cached route,
                          // so both routes hand out the same kind of URI.
                          copyMediaFileToDownloadFolder(context, file, TEMPORARY_PATH, false, message);
                          String fileName = getMediaFileName(file, message);
                          String mediaPath = context.getFilesDir().toString();
                          File refFile = new File(mediaPath + "/uk.co.genesistelecom.luminaapp/" + TEMPORARY_PATH + "/" + fileName);
                          Uri uri;
                          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            uri = FileProvider.getUriForFile(context, "uk.co.genesistelecom.luminaapp.provider", refFile);
                          } else {
                            uri = Uri.fromFile(refFile);
                          }
                          callBack.onSuccess(uri.toString());
                        }

                        // Each failure of the post-download read ends with the popup and "Error"
                        // through the callback.
                        @Override
                        public void onNetworkError(Exception e) {
                          Logger.w("get file error " + e.getMessage());
                          PopupLoadInProgress.hide();
                          ErrorManager.showPopup(App.getAppContext(),
                                  R.string.mtrx_error_generic,
                                  "",
                                  ErrorManager.ErrorLevel.ERROR);
                          callBack.onError("Error");
                        }

                        @Override
                        public void onMatrixError(MatrixError e) {
                          Logger.w("get file error " + e.mErrorBodyAsString);
                          PopupLoadInProgress.hide();
                          ErrorManager.showPopup(App.getAppContext(),
                                  R.string.mtrx_error_generic,
                                  "",
                                  ErrorManager.ErrorLevel.ERROR);
                          callBack.onError("Error");
                        }

                        @Override
                        public void onUnexpectedError(Exception e) {
                          Logger.w("get file error " + e.getMessage());
                          PopupLoadInProgress.hide();
                          ErrorManager.showPopup(App.getAppContext(),
                                  R.string.mtrx_error_generic,
                                  "",
                                  ErrorManager.ErrorLevel.ERROR);
                          callBack.onError("Error");
                        }
                      });
            }
          }
        });
      } else {
        // With no download id, the caller learns of the failure through both the popup and
        // onError.
        Logger.w("downloadId is null");
        PopupLoadInProgress.hide();
        ErrorManager.showPopup(App.getAppContext(),
                R.string.mtrx_error_generic,
                "",
                ErrorManager.ErrorLevel.ERROR);
        callBack.onError("Error");
      }
    }
  }
}
