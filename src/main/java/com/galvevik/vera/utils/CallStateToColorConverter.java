/*
 * Maps a numeric call state, plus the call's direction for state 2, to a display color.
 */
package com.galvevik.vera.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;

public class CallStateToColorConverter {

    /**
     * Returns a resolved color value from ContextCompat.getColor, not a resource id. States 4 and
     * 5 share yellow. State 2 is green when incoming and yellow when outgoing. Any unlisted code
     * falls back to gray, like state 0.
     */
    public static int getColorResource(Context context, int callState, boolean isCallIncoming) {
        if (callState == 0) {
            return ContextCompat.getColor(context, R.color.gray);
        } else if (callState == 1) {
            return ContextCompat.getColor(context, R.color.green);
        } else if (callState == 3) {
            return ContextCompat.getColor(context, R.color.red);
        } else if (callState == 4) {
            return ContextCompat.getColor(context, R.color.yellow);
        } else if (callState == 5) {
            return ContextCompat.getColor(context, R.color.yellow);
        } else if (callState == 2) {
            if (isCallIncoming) {
                return ContextCompat.getColor(context, R.color.green);
            } else {
                return ContextCompat.getColor(context, R.color.yellow);
            }
        } else {
            return ContextCompat.getColor(context, R.color.gray);
        }
    }

}
