package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 1 (resume my session / log in): the push token made on the device reaches the device JSON
 * that Authentication sends as the MobileLogin body (rest.md 2.1).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job001FirebaseTokenInLoginBodyTest {

    @Test
    public void theInstallationTokenIsInTheLoginBody() throws Exception {
        // The token cache is process-wide: drop one left by an earlier test's Application.
        Field cache = VeraFirebaseMessagingService.class.getDeclaredField("firebaseToken");
        cache.setAccessible(true);
        cache.set(null, null);
        VeraFirebaseMessagingService.initializeToken();

        // Built as Authentication.loginByUser / whiteLogin build it.
        String body = new DeviceProperties().getAsJson(App.getAppContext());
        JsonObject json = new Gson().fromJson(body, JsonObject.class);

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> token = new AtomicReference<>();
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(Runnable::run, task -> {
            token.set(task.getResult().getToken());
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertNotNull(token.get());
        assertEquals(token.get(), json.get("firebaseToken").getAsString());
        assertEquals("vera-android", json.get("applicationName").getAsString());
    }
}
