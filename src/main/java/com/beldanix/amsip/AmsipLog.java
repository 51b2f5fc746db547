/*
 * Routes log calls through a numeric level gate and then to android.util.Log, or to an installed
 * AmsipLog instance whose underscore methods a subclass can override. The static methods read two
 * shared statics: key_debug_level, set by setKey_debug_level, and mAL, set by setPrivate_instance,
 * where passing null sends output back to the platform log. Each method returns the chosen sink's
 * result, or 0 when the level filters the message out.
 */
package com.beldanix.amsip;

import android.util.Log;

public class AmsipLog {
    static AmsipLog mAL;
    /**
     * The default of 3 lets only warnings and errors through; verbose needs at least 6, debug 5,
     * info 4 and warn 3.
     */
    private static int key_debug_level = 3;

    public static void setKey_debug_level(int key_debug_level) {
        AmsipLog.key_debug_level = key_debug_level;
    }

    public static void setPrivate_instance(AmsipLog mAL) {
        AmsipLog.mAL = mAL;
    }

    public static int v(String tag, String msg) {
        if (key_debug_level < 6)
            return 0;

        // Reading mAL once into a local means a concurrent setPrivate_instance cannot swap it
        // between the null check and the call.
        AmsipLog logger = mAL;
        if (logger == null) {
            return Log.v(tag, msg);
        }
        return logger._v(tag, msg);
    }

    public static int d(String tag, String msg) {
        if (key_debug_level < 5)
            return 0;

        AmsipLog logger = mAL;
        if (logger == null) {
            return Log.d(tag, msg);
        }
        return logger._d(tag, msg);
    }

    public static int i(String tag, String msg) {
        if (key_debug_level < 4)
            return 0;

        AmsipLog logger = mAL;
        if (logger == null) {
            return Log.i(tag, msg);
        }
        return logger._i(tag, msg);
    }

    public static int w(String tag, String msg) {
        if (key_debug_level < 3)
            return 0;

        AmsipLog logger = mAL;
        if (logger == null) {
            return Log.w(tag, msg);
        }
        return logger._w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (key_debug_level < 3)
            return 0;

        AmsipLog logger = mAL;
        if (logger == null) {
            return Log.w(tag, msg, tr);
        }
        return logger._w(tag, msg, tr);
    }

    /**
     * Errors have no level check, so they are logged at any level, even 0 or below.
     */
    public static int e(String tag, String msg) {
        AmsipLog logger = mAL;
        if (logger == null) {
            return Log.e(tag, msg);
        }
        return logger._e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        AmsipLog logger = mAL;
        if (logger == null) {
            return Log.e(tag, msg, tr);
        }
        return logger._e(tag, msg, tr);
    }

    /**
     * The base instance discards every message and returns 0, so installing a plain AmsipLog
     * silences messages that pass the gate.
     */
    public int _v(String tag, String msg) {
        return 0;
    }

    public int _d(String tag, String msg) {
        return 0;
    }

    public int _i(String tag, String msg) {
        return 0;
    }

    public int _w(String tag, String msg) {
        return 0;
    }

    public int _w(String tag, String msg, Throwable tr) {
        return 0;
    }

    public int _e(String tag, String msg) {
        return 0;
    }

    public int _e(String tag, String msg, Throwable tr) {
        return 0;
    }
}
