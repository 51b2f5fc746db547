package com.galvevik.vera.core.models.mtrx;

import android.content.Context;
import android.content.SharedPreferences;

//todo : refactor manage values.

/**
 * What are the Matrix settings for the current user
 */
public class MtrxSettings {

    /**
     * All Matrix settings share one private preferences file. Per-room notification keys are the
     * room id appended to the prefix below.
     */
    private static final String MTRX_FILE_NAME = "mtrxSettingsSharedPref";
    private static final String MTRX_SORT_ROOMS_ALPHABETICAL = "mtrxsortAlpha";

    private static final String MTRX_NOTIFICATIONS_TYPE = "mtrxnotiftype";
    private static final String MTRX_NOTIFICATIONS_ROOM_TYPE = "mtrxnotiftype_room_";

    private static final String MTRX_SYSTEM_MESSAGES = "mtrxsm";


    public static boolean isSystemMessagesHidden(Context context){
        SharedPreferences pm = context.getSharedPreferences(MTRX_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so system messages count as hidden until a value is stored.
        return pm.getBoolean(MTRX_SYSTEM_MESSAGES, true); //todo: all these default values should be in a settings file. ie global xml file.
    }

    public static void setSystemMessagesHidden(Context context, boolean show){
        SharedPreferences pm = context.getSharedPreferences(MTRX_FILE_NAME, Context.MODE_PRIVATE);
        // Stored as given under the key that isSystemMessagesHidden reads.
        pm.edit().putBoolean(MTRX_SYSTEM_MESSAGES, show).apply();
    }

    /**
     *
     * @param context
     * @return user default notification type
     */
    public static int getNotificationsType(Context context) {
        SharedPreferences pm = context.getSharedPreferences(MTRX_FILE_NAME, Context.MODE_PRIVATE);
        // 0 is returned when no global type has been stored.
        return pm.getInt(MTRX_NOTIFICATIONS_TYPE, 0);
    }

    /**
     *
     * @param context
     * @param roomId
     * @return true if the room overrides user default notification type
     */
    public static boolean hasRoomNotificationOverride(Context context, String roomId){
        SharedPreferences pm = context.getSharedPreferences(MTRX_FILE_NAME, Context.MODE_PRIVATE);
        // Only the presence of the key matters, so a stored 0 still counts as an override.
        return pm.contains(MTRX_NOTIFICATIONS_ROOM_TYPE+roomId);
    }

    /**
     * will reset the default global Notification setting for this room
     * @param context
     * @param roomId
     */
    public static void resetRoomNotificationOverride(Context context, String roomId){
        SharedPreferences pm = context.getSharedPreferences(MTRX_FILE_NAME, Context.MODE_PRIVATE);
        // apply() updates memory at once and writes to disk asynchronously.
        pm.edit().remove(MTRX_NOTIFICATIONS_ROOM_TYPE + roomId).apply();
    }

    /**
     *
     * @param context
     * @param roomId
     * @return notifications type of the given room
     */
    public static int getNotificationsType(Context context, String roomId) {
        SharedPreferences pm = context.getSharedPreferences(MTRX_FILE_NAME, Context.MODE_PRIVATE);
        // A room override wins over the global type. Presence is checked first, so the 0 default
        // here never applies.
        if(pm.contains(MTRX_NOTIFICATIONS_ROOM_TYPE+roomId)){
            return pm.getInt(MTRX_NOTIFICATIONS_ROOM_TYPE+roomId, 0);
        }
        else{
            return getNotificationsType(context); //take the default
        }

    }

    public static void setNotificationsType(Context context, int type, String roomId) {
        SharedPreferences pm = context.getSharedPreferences(MTRX_FILE_NAME, Context.MODE_PRIVATE);
        pm.edit().putInt(MTRX_NOTIFICATIONS_ROOM_TYPE+roomId, type).apply();

    }

    public static void setNotificationsType(Context context, int type) {
        SharedPreferences pm = context.getSharedPreferences(MTRX_FILE_NAME, Context.MODE_PRIVATE);
        pm.edit().putInt(MTRX_NOTIFICATIONS_TYPE, type).apply();
    }



    public static boolean isRoomsSortedAlphabetically(Context context){
        SharedPreferences pm = context.getSharedPreferences(MTRX_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so rooms use the reversed natural order until alphabetical is chosen.
        return pm.getBoolean(MTRX_SORT_ROOMS_ALPHABETICAL, false);
    }

    public static void setRoomsSortAlphabetical(Context context, boolean alphabetical){
        SharedPreferences pm = context.getSharedPreferences(MTRX_FILE_NAME, Context.MODE_PRIVATE);
        pm.edit().putBoolean(MTRX_SORT_ROOMS_ALPHABETICAL, alphabetical).apply();
    }

}
