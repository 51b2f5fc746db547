/*
 * Displays chat images and finds where a message's image can be loaded from. drawImage sizes an
 * ImageView to fit a 180dp box while keeping the image's aspect ratio, then loads the URL with
 * Glide through a rounded-corner transformation and hides a loader view when the load ends.
 * loadImageSize looks the message's image up in the Matrix media cache and downloads it when it is
 * not cached. It reports the outcome asynchronously as an MtrxMessage.ImageSize event on the
 * default EventBus. Failures are posted as an empty URL with a 0 by 0 size, not thrown.
 */
package com.galvevik.vera.utils.mtrx;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.MtrxMessage;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.ui.views.GlideTransformationRoundedCorners;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.google.gson.JsonElement;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.core.JsonUtils;
import org.matrix.androidsdk.core.callback.SimpleApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.db.MXMediaCache;
import org.matrix.androidsdk.listeners.IMXMediaDownloadListener;
import org.matrix.androidsdk.listeners.MXMediaDownloadListener;

public class ImageUtils {
    
    /**
     * Only the ratio of w and h is used: the longer side is scaled to the 180dp maximum, up or
     * down, and the other side follows.
     */
    public static void drawImage(final Context activity,
                                 final String userId,
                                 final String url,
                                 final int w,
                                 final int h,
                                 final ImageView imageView,
                                 final RelativeLayout dot_loader) {
        final int D_IMAGE_MAX_WIDTH = 180;
        final int D_IMAGE_MAX_HEIGHT = 180;
        float maxWidth = Ui.dpToPx(activity, D_IMAGE_MAX_WIDTH);
        float maxHeight = Ui.dpToPx(activity, D_IMAGE_MAX_HEIGHT);
        // Corner radius is 8% of the maximum width in pixels; at density 2, 180dp is 360px, giving
        // 28.8, rounded to 29 when passed to the transformation.
        final float borderBottomRightRadius = (maxWidth / (float) 100) * (float) 8;

        // Square images keep the full box. With maxWidth 360px, w=1200 and h=600 give ratio 3.33
        // and height 180, so the view is 360x180. w=90 and h=45 give ratio 0.25 and the same
        // 360x180, so small images are scaled up.
        if (w != h) {
            if (w > h) {
                float ratio = (float) w / maxWidth;
                maxHeight = (float) h / ratio;
            } else {
                float ratio = (float) h / maxHeight;
                maxWidth = (float) w / ratio;
            }
        }

        // The layout params are changed in place and must already exist on the view; requestLayout
        // applies the new size.
        imageView.getLayoutParams().width = Math.round(maxWidth);
        imageView.getLayoutParams().height = Math.round(maxHeight);
        imageView.requestLayout();

        // Only an Activity context is checked. The size above is still applied, but no Glide
        // request starts for an activity that is destroyed or finishing; other contexts go
        // straight to loading.
        if (activity instanceof Activity) {
            if (((Activity) activity).isDestroyed() || ((Activity) activity).isFinishing()) {
                Logger.d("Glide drawImage stop. Activity is destroyed or is finishing!");
                return;
            }
        }

        // Both listener callbacks only hide the dot loader and return false, which leaves Glide to
        // set the image or error on the target as usual.
        RequestBuilder<Drawable> rb = Glide.with(activity).load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        dot_loader.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        dot_loader.setVisibility(View.GONE);
                        return false;
                    }
                });

        // The rounded corner depends on the sender: OTHER_BOTTOM_RIGHT when userId is the current
        // Matrix user, OTHER_TOP_LEFT otherwise, including a null userId; the computed, rounded
        // box size is passed along.
        GlideTransformationRoundedCorners glideTransformationRoundedCorners = new GlideTransformationRoundedCorners(activity,
                Math.round(borderBottomRightRadius),
                0,
                userId != null && userId.equals(MtrxControl.getInstance().getMyMtrxUserId()) ?
                        GlideTransformationRoundedCorners.CornerType.OTHER_BOTTOM_RIGHT : GlideTransformationRoundedCorners.CornerType.OTHER_TOP_LEFT,
                Math.round(maxWidth), Math.round(maxHeight));

        rb.apply(RequestOptions.bitmapTransform(glideTransformationRoundedCorners))
                .into(new DrawableImageViewTarget(imageView));
    }

    /**
     * Load image info (dimension, path)
     *
     * @param message       MtrxMessage
     * @param canUseSmall   can use small image
     */
    public static void loadImageSize(final MtrxMessage message,
                                     final boolean canUseSmall) {
        // The message must carry an imageDetail. Results come back as MtrxMessage.ImageSize events
        // rather than a return value, so callers must subscribe to that event type.
        Logger.in();

        // Without a media cache nothing can be looked up, so an empty result is posted at once.
        final MXMediaCache mediaCache = MtrxControl.getInstance().getMXSession().getMediaCache();
        if (mediaCache == null) {
            Logger.w("mediaCache is invalid");
            EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
            return;
        }

        final MtrxMessage.ImageDetail detail = message.imageDetail;

        // The image counts as encrypted only when it has encryption info with a URL; that URL then
        // overrides the thumbnail or original choice below.
        final boolean isEncrypted = detail.encryptedFileInfo != null &&
                detail.encryptedFileInfo.url != null;
        final boolean hasThumbnail = detail.thumbnailUrl != null;

        /*
         * Image URL: the thumbnail if canUseSmall is true and one exists, otherwise the original.
         * mxc: URLs are resolved.
         */

        String imageUrl = canUseSmall && hasThumbnail
                ? (detail.thumbnailUrl.startsWith("mxc:") ? MtrxControl.getInstance().resolveURL(detail.thumbnailUrl) : detail.thumbnailUrl)
                : (detail.originalurl.startsWith("mxc:") ? MtrxControl.getInstance().resolveURL(detail.originalurl) : detail.originalurl);

        // The same URL and MIME type key the cache check, the download and the temp-file step, so
        // all three refer to one cache entry.
        final String finalImageUrl = isEncrypted ? detail.encryptedFileInfo.url : imageUrl;
        if (mediaCache.isMediaCached(finalImageUrl, detail.mimeType)) {
            // The detail's encryption info, which may be null, is passed along. On success the
            // file's file: URI is posted with the original dimensions; a null file or any error
            // posts the empty result.
            mediaCache.createTmpDecryptedMediaFile(finalImageUrl,
                    detail.mimeType,
                    detail.encryptedFileInfo,
                    new SimpleApiCallback<File>() {
                        @Override
                        public void onSuccess(File file) {
                            if (file != null) {
                                EventBus.getDefault().post(new MtrxMessage.ImageSize(Uri.fromFile(file).toString(),
                                        detail.originalW,
                                        detail.originalH));
                            } else {
                                EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                            }

                        }

                        @Override
                        public void onNetworkError(Exception e) {
                            Logger.w("get image error " + e.getMessage());
                            EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                        }

                        @Override
                        public void onMatrixError(MatrixError e) {
                            Logger.w("get image error " + e.mErrorBodyAsString);
                            EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                        }

                        @Override
                        public void onUnexpectedError(Exception e) {
                            Logger.w("get image error " + e.getMessage());
                            EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                        }
                    });

        } else {
            // On a cache miss a download starts with the session's home server config; a non-null
            // id means it is running and the listener below handles its outcome.
            final String downloadId = mediaCache.downloadMedia(App.getAppContext(),
                    MtrxControl.getInstance().getMXSession().getHomeServerConfig(),
                    finalImageUrl,
                    detail.mimeType,
                    detail.encryptedFileInfo);

            if (downloadId != null) {
                // Each callback compares the id so events for other downloads are ignored.
                mediaCache.addDownloadListener(downloadId, new MXMediaDownloadListener() {
                    @Override
                    public void onDownloadError(String aDownloadId, JsonElement jsonElement) {
                        if (aDownloadId.equals(downloadId)) {
                            MatrixError error = JsonUtils.toMatrixError(jsonElement);
                            // The error is logged only when the error payload parses to a
                            // MatrixError.
                            if (error != null) {
                                String info = "onDownloadError " + error.getMessage();
                                Logger.d(info);
                            }
                            // The empty result is posted whether or not the error payload parsed.
                            EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                        }
                    }

                    @Override
                    public void onDownloadProgress(String aDownloadId, IMXMediaDownloadListener.DownloadStats downloadStats) {
                        if (aDownloadId.equals(downloadId)) {
                            Logger.d("onDownloadProgress " + downloadStats.mProgress);
                        }
                    }

                    @Override
                    public void onDownloadComplete(String aDownloadId) {
                        Logger.d("==> onDownloadComplete");
                        // The file is used only if the cache now holds it; otherwise no ImageSize
                        // event is posted for this request.
                        if (aDownloadId.equals(downloadId) && (mediaCache.isMediaCached(finalImageUrl, detail.mimeType))) {
                            // Same temp-file step as the cached branch: file URI with original
                            // dimensions on success, empty result on a null file or error.
                            mediaCache.createTmpDecryptedMediaFile(finalImageUrl,
                                    detail.mimeType,
                                    detail.encryptedFileInfo,
                                    new SimpleApiCallback<File>() {
                                        @Override
                                        public void onSuccess(File file) {
                                            if (file != null) {
                                                EventBus.getDefault().post(new MtrxMessage.ImageSize(Uri.fromFile(file).toString(),
                                                        detail.originalW,
                                                        detail.originalH));
                                            } else {
                                                EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                                            }
                                        }

                                        @Override
                                        public void onNetworkError(Exception e) {
                                            Logger.w("get image error " + e.getMessage());
                                            EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                                        }

                                        @Override
                                        public void onMatrixError(MatrixError e) {
                                            Logger.w("get image error " + e.mErrorBodyAsString);
                                            EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                                        }

                                        @Override
                                        public void onUnexpectedError(Exception e) {
                                            Logger.w("get image error " + e.getMessage());
                                            EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                                        }

                                    });
                        }
                    }
                });

            } else {
                // With no download id, encrypted content is treated as an error: the progress
                // popup is hidden, a generic error popup is shown on the application context, and
                // the empty result is posted.
                if (isEncrypted) {
                    Logger.w("Cannot find encrypted image");
                    PopupLoadInProgress.hide();
                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "",
                            ErrorManager.ErrorLevel.ERROR);
                    EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                    return;
                }

                // Unencrypted images fall back to the resolved remote URL, with thumbnail
                // dimensions when the thumbnail was chosen and original ones otherwise.
                if (canUseSmall && hasThumbnail) {
                    EventBus.getDefault().post(new MtrxMessage.ImageSize(finalImageUrl,
                            detail.thumbnailW,
                            detail.thumbnailH));
                } else {
                    EventBus.getDefault().post(new MtrxMessage.ImageSize(finalImageUrl,
                            detail.originalW,
                            detail.originalH));
                }

            }
        }
    }
}
