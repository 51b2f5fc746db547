/*
 * Glide's transform step center-crops the source to the fixed width and height given at
 * construction. It then fills a rounded rectangle path with that crop through a shader, drawing
 * into a transparent pooled bitmap. The cache key, equals and hashCode all use the same five
 * settings.
 */
package com.galvevik.vera.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * Glide chat image bubble: the image is center-cropped to width x height, inset by margin, and
 * every corner but the one the corner type names is rounded with radius.
 */
public class GlideTransformationRoundedCorners extends BitmapTransformation {

    private static final String ID = "com.galvevik.vera.ui.views.GlideTransformationRoundedCorners";

    /**
     * OTHER_X: all corners rounded except X.
     */
    public enum CornerType {
        /**
         * OTHER_TOP_LEFT keeps the top left corner square, and OTHER_BOTTOM_RIGHT keeps the bottom
         * right one square.
         */
        OTHER_TOP_LEFT, OTHER_BOTTOM_RIGHT
    }

    private final int radius;
    private final int margin;
    private final CornerType cornerType;
    private final int width;
    private final int height;

    public GlideTransformationRoundedCorners(Context context, int radius, int margin, CornerType cornerType, int width, int height) {
        this.radius = radius;
        this.margin = margin;
        this.cornerType = cornerType;
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The crop may be toTransform itself when no cropping is needed, which the check at the
        // end allows for.
        Bitmap source = TransformationUtils.centerCrop(pool, toTransform, width, height);
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // Alpha is needed so the margin and the cut-away corners stay see-through.
        bitmap.setHasAlpha(true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader maps the crop at the same coordinates as the path, so the margin trims the
        // image's edges instead of shrinking it.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // Pairs of x and y radii: top left, top right, bottom right, bottom left.
        float r = radius;
        // OTHER_BOTTOM_RIGHT falls to the second array, which zeroes entries 4 and 5, the bottom
        // right pair.
        float[] radii = cornerType == CornerType.OTHER_TOP_LEFT
                ? new float[]{0, 0, r, r, r, r, r, r}
                : new float[]{r, r, r, r, 0, 0, r, r};
        Path path = new Path();
        // For example, width 200, height 150 and margin 4 give the rectangle (4, 4, 196, 146).
        path.addRoundRect(new RectF(margin, margin, width - margin, height - margin), radii, Path.Direction.CW);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawPath(path, paint);
        canvas.setBitmap(null);

        // Only a crop created here goes back to the pool; toTransform is left to Glide, and the
        // result bitmap is returned.
        if (source != toTransform) {
            pool.put(source);
        }
        return bitmap;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + radius + "," + margin + "," + cornerType + "," + width + "," + height).getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GlideTransformationRoundedCorners)) {
            return false;
        }
        GlideTransformationRoundedCorners other = (GlideTransformationRoundedCorners) o;
        return other.radius == radius && other.margin == margin && other.cornerType == cornerType
                && other.width == width && other.height == height;
    }

    @Override
    public int hashCode() {
        // Built from the same string as the disk cache key, so instances that are equal always
        // hash alike.
        return (ID + radius + "," + margin + "," + cornerType + "," + width + "," + height).hashCode();
    }
}
