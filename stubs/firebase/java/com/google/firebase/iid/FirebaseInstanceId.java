// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid, not served here; the push
// service can't be reached): the installation's token is made on the device the first time it is
// asked for (random, UUID-based) and kept in SharedPreferences, so it survives restarts. It is
// handed out through the play-services-tasks Task API, completed on a worker thread.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseInstanceId {

    static final String PREFS = "com.google.firebase.iid.standin";
    static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FirebaseInstanceId");
        t.setDaemon(true);
        return t;
    });

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    /** Completes with this installation's token, making and storing it on first use. */
    public Task<InstanceIdResult> getInstanceId() {
        final Context context = app.getApplicationContext();
        return Tasks.call(WORKER, () -> {
            final String token = getOrCreateToken(context);
            return () -> token;
        });
    }

    private static synchronized String getOrCreateToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            String id = UUID.randomUUID().toString().replace("-", "");
            token = id.substring(0, 11) + ":" + UUID.randomUUID().toString().replace("-", "")
                    + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
