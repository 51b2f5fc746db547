/*
 * Logging helpers that tag each message with the calling class and method. The level methods find
 * the caller through getClassAndMethodName and pass the message to one of the two log methods. The
 * three-argument form writes to logcat and adds a Crashlytics breadcrumb for any level other than
 * debug. The four-argument form reports only to Crashlytics, and also records and sends the
 * throwable when one is given.
 */
package com.galvevik.vera.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

@SuppressWarnings("unused")
public class Logger {

    public static boolean isFabricEnabled() {
        return true;
    }

    public static void d(String msg) {
    }
    public static void i(String msg) {
        log(Log.INFO, getClassAndMethodName(), msg);
    }
    public static void w(String msg) {
        log(Log.WARN, getClassAndMethodName(), msg);
    }
    public static void w(String msg, Throwable tr) {
        log(Log.WARN, getClassAndMethodName(), msg, tr);
    }
    public static void e(String msg) {
        log(Log.ERROR, getClassAndMethodName(), msg);
    }
    public static void e(String msg, Throwable tr) {
        log(Log.ERROR, getClassAndMethodName(), msg, tr);
    }
    public static void in() {
        log(Log.INFO, getClassAndMethodName(), ">>>");
    }
    public static void in(String msg) {
        log(Log.INFO, getClassAndMethodName(), ">>> : " + msg);
    }
    public static void out() {
    }
    public static void out(String msg) {
    }

    public static void log(int priority, String className, String msg) {
        // Replaces a null tag or message with placeholder text before either is written out.
        className = (className == null) ? "null tag" : className;
        msg = (msg == null) ? "null msg" : msg;

        if (priority != Log.DEBUG) {
            FirebaseCrashlytics.getInstance().log(className + " " + msg);
        }

        Log.println(priority, className, msg);
    }

    public static void log(int priority, String className, String msg, Throwable th) {
        className = (className == null) ? "null tag" : className;
        msg = (msg == null) ? "null msg" : msg;

        if (isFabricEnabled()) {
            if (priority != Log.DEBUG) {
                FirebaseCrashlytics.getInstance().log(className + " " + msg);
            }
            if (th != null) {
                // Records the throwable as a non-fatal and flushes queued Crashlytics reports
                // right away.
                FirebaseCrashlytics.getInstance().recordException(th);
                FirebaseCrashlytics.getInstance().sendUnsentReports();
            }
        }
    }

    public static String getClassAndMethodName() {
        // Index 4 skips the two stack-capture frames, this method and one Logger wrapper such as i
        // or w. It therefore names the right caller only when exactly one wrapper sits between
        // this method and the calling code.
        StackTraceElement e = Thread.currentThread().getStackTrace()[4];
        return "[" + e.getClassName() + "]." + e.getMethodName();
    }
}
