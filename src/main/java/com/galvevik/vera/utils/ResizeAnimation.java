/*
 * Animates a view's layout width and height from their size at construction to target values,
 * writing layout params each frame.
 */
package com.galvevik.vera.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
    final int startWidth;
    final int targetWidth;
    final int targetHeight;
    final int startHeight;
    View view;

    public ResizeAnimation(View v, int targetWidth, int targetHeight ) {
        view = v;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        // Start size is read now, so a view not yet laid out starts from 0 by 0.
        this.startWidth = v.getWidth();
        this.startHeight = v.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        Logger.d("interpolatedTime: "+ interpolatedTime);

        // Linear blend truncated to int: start 100, target 300, interpolatedTime 0.5 gives 200.
        int newWidth = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
        int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.getLayoutParams().width = newWidth;
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

    }

    /**
     * Tells the framework the animation alters the view's bounds.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
