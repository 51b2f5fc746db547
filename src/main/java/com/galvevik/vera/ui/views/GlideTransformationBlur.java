/*
 * Glide's transform step draws the source image scaled down into a pooled bitmap. It then runs
 * blurRows twice over its pixels, and each pass blurs one direction while transposing. The same
 * radius and sampling pair feeds the disk cache key, equals and hashCode, so Glide caches each
 * setting separately.
 */
package com.galvevik.vera.ui.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide blur: the image is scaled down by sampling, then box-blurred with radius across and down.
 */
public class GlideTransformationBlur extends BitmapTransformation {

    /**
     * Prefix of both the disk cache key and the hash code.
     */
    private static final String ID = "com.galvevik.vera.ui.views.GlideTransformationBlur";

    private final int radius;
    private final int sampling;

    public GlideTransformationBlur(int radius, int sampling) {
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Integer division with a floor of 1; for example 100x50 with sampling 4 gives 25x12, and
        // 3x3 with sampling 4 gives 1x1.
        int width = Math.max(1, toTransform.getWidth() / sampling);
        int height = Math.max(1, toTransform.getHeight() / sampling);
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas lets the full source, drawn at the origin, land in the smaller
        // bitmap; the filter flag smooths the downscaled pixels.
        canvas.scale(1f / sampling, 1f / sampling);
        canvas.drawBitmap(toTransform, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.setBitmap(null);

        // Two buffers are needed because blurRows reads one array and writes the transposed result
        // into the other.
        int[] pixels = new int[width * height];
        int[] transposed = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        blurRows(pixels, transposed, width, height);
        // The first pass leaves rows of length height holding the original columns; the second
        // pass blurs those and transposes them back into the original layout.
        blurRows(transposed, pixels, height, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel of every row with radius neighbours on each side (edges repeated) and
     * writes the result transposed, so a second call on the output blurs the columns.
     */
    private void blurRows(int[] in, int[] out, int width, int height) {
        // Window size; radius 2 averages 5 pixels.
        int div = 2 * radius + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the window for x = 0, with indices clamped so the first pixel counts once for
            // each negative offset. With radius 1 the window holds in[0], in[0] and in[1].
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + Math.min(Math.max(i, 0), width - 1)];
                // The unsigned shift keeps alpha in 0 to 255 even though the sign bit is set.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // The average is written before the window slides to x + 1.
                out[x * height + y] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | (b / div);
                // The window slides by adding the pixel entering at x + radius + 1 and removing
                // the one leaving at x - radius, both clamped. Each row therefore costs the same
                // whatever the radius. With radius 1, the window (0, 0, 1) becomes (0, 1, 2).
                int pIn = in[row + Math.min(x + radius + 1, width - 1)];
                int pOut = in[row + Math.max(x - radius, 0)];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Both settings go into the key, so different blurs of one image are stored apart.
        messageDigest.update((ID + radius + "," + sampling).getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideTransformationBlur
                && ((GlideTransformationBlur) o).radius == radius
                && ((GlideTransformationBlur) o).sampling == sampling;
    }

    @Override
    public int hashCode() {
        // Equal instances have equal radius and sampling, so they always get the same hash.
        return ID.hashCode() + radius * 1000 + sampling * 10;
    }
}
