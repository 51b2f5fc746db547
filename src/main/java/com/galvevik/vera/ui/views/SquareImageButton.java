/*
 * Makes the image button square by passing the width measure spec as both width and height, so the
 * height is measured with the same mode and size as the width.
 */
package com.galvevik.vera.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class SquareImageButton extends AppCompatImageButton {
    public SquareImageButton(Context context) {
        super(context);
    }

    public SquareImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows the width to keep the button square
        int squareWidth = widthMeasureSpec;
        super.onMeasure(squareWidth, squareWidth);
    }
}
