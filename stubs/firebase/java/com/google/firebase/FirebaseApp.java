// Stand-in for com.google.firebase.FirebaseApp (Firebase core, not served here): the process's
// default app, bound to the Application, with the project options read from the app's resources.
package com.google.firebase;

import android.app.Application;
import android.content.Context;

public final class FirebaseApp {

    private static final Object LOCK = new Object();
    private static FirebaseApp defaultApp;

    private final Context applicationContext;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
    }

    /** Binds the default app to the given context's application (again if that changed). */
    public static FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (LOCK) {
            if (defaultApp == null || defaultApp.applicationContext != app) {
                defaultApp = new FirebaseApp(app, FirebaseOptions.fromResources(app));
            }
            return defaultApp;
        }
    }

    /**
     * The default app. Nothing in the app initialises it, so it binds itself to the process's
     * Application; it throws IllegalStateException when there is none yet.
     */
    public static FirebaseApp getInstance() {
        Application current = currentApplication();
        synchronized (LOCK) {
            if (current != null && (defaultApp == null || defaultApp.applicationContext != current)) {
                return initializeApp(current);
            }
            if (defaultApp == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
            }
            return defaultApp;
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    private static Application currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Application) app;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
