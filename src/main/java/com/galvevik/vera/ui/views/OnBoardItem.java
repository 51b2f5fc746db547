package com.galvevik.vera.ui.views;

import android.content.Context;

/**
 * One onboarding page: an image resource with its title and description.
 */
public class OnBoardItem {

    public int image;
    public String title;
    public String description;

    public OnBoardItem(int image, String title, String description) {
        this.image = image;
        this.title = title;
        this.description = description;
    }

    public OnBoardItem(Context context, int image, int title, int description) {
        this(image, context.getString(title), context.getString(description));
    }
}
