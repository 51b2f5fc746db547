// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, not
// served here; no push service can be reached). A plain android.app.Service: the push service
// host starts it with a MESSAGING_EVENT intent whose String extras are the data payload (or whose
// EXTRA_NEW_TOKEN extra is a new token); each is handed, in order, to onMessageReceived /
// onNewToken on a worker thread, then the service stops itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /** Extra of a MESSAGING_EVENT intent that carries a new token instead of a message. */
    public static final String EXTRA_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private static final String TAG = "FirebaseMessaging";

    private ExecutorService worker;

    /** Called for each data message; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when the installation gets a new token; does nothing unless overridden. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        final String token = extras == null ? null : extras.getString(EXTRA_NEW_TOKEN);
        final RemoteMessage message = token == null ? new RemoteMessage(extras) : null;
        synchronized (this) {
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "FirebaseMessagingService"));
            }
            worker.execute(() -> {
                try {
                    if (token != null) {
                        onNewToken(token);
                    } else {
                        onMessageReceived(message);
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Push message handler failed", e);
                } finally {
                    stopSelf(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (worker != null) {
                worker.shutdown();
                worker = null;
            }
        }
        super.onDestroy();
    }
}
