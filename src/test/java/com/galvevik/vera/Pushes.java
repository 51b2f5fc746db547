package com.galvevik.vera;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;

import org.robolectric.Robolectric;

import stubs.server.Server;

/**
 * The push service's part: a data message the platform sends reaches the device as a
 * MESSAGING_EVENT intent for the manifest's VeraFirebaseMessagingService, its data as String extras.
 */
public final class Pushes {

    private Pushes() {
    }

    /** What the platform stand-in pushes is handed to the app on the main thread, as the system would. */
    public static void connect(Server server) {
        Handler main = new Handler(Looper.getMainLooper());
        server.onPush((token, data) -> main.post(() -> deliver(data)));
    }

    /** Starts the push service with one message. */
    public static void deliver(Map<String, String> data) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .setClass(ApplicationProvider.getApplicationContext(), VeraFirebaseMessagingService.class);
        data.forEach(intent::putExtra);
        Robolectric.buildService(VeraFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }
}
