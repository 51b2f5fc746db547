package com.galvevik.vera.ui.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;

/**
 * The presence indicator next to an avatar: a disc in the presence color (green available, red
 * busy, yellow away, none when unknown).
 */
public class ProfileStateImageView extends AppCompatImageView {

    public ProfileStateImageView(Context context) {
        super(context);
    }

    public ProfileStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileStateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setState(Strings.PresenceState state) {
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(PresenceStateToColorConverter.getColorResource(getContext(), state));
        setImageDrawable(disc);
    }

    /**
     * For contacts without presence: nothing is shown.
     */
    public void setIsNone() {
        setImageDrawable(null);
    }
}
