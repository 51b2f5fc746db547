/*
 * Maps a presence state to a display colour: green for available, red for busy, yellow for away,
 * and transparent otherwise.
 */
package com.galvevik.vera.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;

public class PresenceStateToColorConverter {

    /**
     * Returns the resolved colour value from ContextCompat.getColor, not a resource id. Null,
     * UNKNOWN and any other state all give transparent.
     */
    public static int getColorResource(Context context, Strings.PresenceState presenceState) {
        int colorResource;

        if (presenceState == null || presenceState == Strings.PresenceState.UNKNOWN) {
            colorResource = ContextCompat.getColor(context, R.color.transparent);
        } else if (presenceState == Strings.PresenceState.AVAILABLE) {
            colorResource = ContextCompat.getColor(context, R.color.green);
        } else if (presenceState == Strings.PresenceState.BUSY) {
            colorResource = ContextCompat.getColor(context, R.color.red);
        } else if (presenceState == Strings.PresenceState.AWAY) {
            colorResource = ContextCompat.getColor(context, R.color.yellow);
        } else {
            colorResource = ContextCompat.getColor(context, R.color.transparent);
        }

        return colorResource;
    }
}
