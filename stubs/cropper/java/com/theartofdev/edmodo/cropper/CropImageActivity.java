// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (android-image-cropper, not served
// here), with no cropping UI: it reads the source image (turned upright from its EXIF
// orientation), crops the largest centred rectangle of the asked aspect ratio (the whole image
// when none is asked), writes it into the app's cache dir (PNG when it has alpha, JPEG otherwise)
// and finishes with RESULT_OK and the file's Uri, or with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and
// the error. The work runs off the main thread.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    /** Longest side the source is decoded at; larger images are subsampled. */
    private static final int MAX_DECODE_SIZE = 4096;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        CharSequence title = intent.getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        final Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        int x = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int y = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        if ((x <= 0 || y <= 0) && intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)) {
            x = 1;
            y = 1;
        }
        final int aspectX = x;
        final int aspectY = y;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Intent result = new Intent();
            int code;
            try {
                Rect rect = new Rect();
                // The rectangle returned here always comes from crop() on its own. The real
                // activity returns the rectangle the user drew in its crop window, so here a
                // caller gets the centred crop, or the whole image, and never one the user picked.
                Uri out = crop(source, aspectX, aspectY, rect);
                result.putExtra(CropImage.EXTRA_RESULT_URI, out);
                result.putExtra(CropImage.EXTRA_RESULT_RECT, rect);
                code = RESULT_OK;
            } catch (Exception | OutOfMemoryError e) {
                result.putExtra(CropImage.EXTRA_RESULT_ERROR,
                        e instanceof Exception ? (Exception) e : new IOException("Image too large to crop", e));
                code = CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE;
            }
            final int resultCode = code;
            main.post(() -> {
                if (!isDestroyed()) {
                    setResult(resultCode, result);
                    finish();
                }
            });
        }, "CropImage").start();
    }

    private Uri crop(Uri source, int aspectX, int aspectY, Rect outRect) throws IOException {
        if (source == null) {
            throw new IOException("No image to crop");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + source);
        }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_DECODE_SIZE) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = open(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        }
        if (bitmap == null) {
            throw new IOException("Unable to decode image: " + source);
        }
        int rotation = readRotation(source);
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cw = w;
        int ch = h;
        if (aspectX > 0 && aspectY > 0) {
            // largest rectangle of ratio aspectX:aspectY that fits in w x h
            if ((long) w * aspectY > (long) h * aspectX) {
                cw = Math.max(1, (int) ((long) h * aspectX / aspectY));
            } else {
                ch = Math.max(1, (int) ((long) w * aspectY / aspectX));
            }
        }
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, cw, ch);
        outRect.set(left * sample, top * sample, (left + cw) * sample, (top + ch) * sample);

        boolean png = cropped.hasAlpha();
        File file = File.createTempFile("cropped-", png ? ".png" : ".jpg", getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            if (!cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Unable to write the cropped image");
            }
        }
        return Uri.fromFile(file);
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Unable to open " + uri);
        }
        return in;
    }

    private int readRotation(Uri uri) {
        try (InputStream in = open(uri)) {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
