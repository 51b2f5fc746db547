package com.galvevik.vera.core.mtrx;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Unsent message text per room, kept in private preferences between visits to the room.
 */
public class MtrxDraft {

    private static final String DRAFT_FILE_NAME = "mtrx-drafts";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(DRAFT_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveDraft(Context context, String roomId, String text) {
        prefs(context).edit().putString(roomId, text).apply();
    }

    public static boolean hasDraftMessage(Context context, String roomId) {
        return prefs(context).contains(roomId);
    }

    /**
     * Returns the draft and removes it, so a message sent after the draft was restored does not
     * come back on the next visit. Null when the room has none.
     */
    public static String loadDraft(Context context, String roomId) {
        SharedPreferences pm = prefs(context);
        String text = pm.getString(roomId, null);
        pm.edit().remove(roomId).apply();
        return text;
    }

    /**
     * Drops every room's draft (logout).
     */
    public static void reset(Context context) {
        if (context == null) {
            return;
        }
        prefs(context).edit().clear().apply();
    }
}
