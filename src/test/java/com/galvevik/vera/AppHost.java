package com.galvevik.vera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.core.models.Domain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.server.Server;

/**
 * The app's host in the tests and the start: the platform stand-in on 127.0.0.1, its address
 * stored as the app's domain setting, and the screens run by Robolectric as the user would.
 */
public final class AppHost {

    public final Server server;

    private AppHost(Server server) {
        this.server = server;
    }

    /** Starts the platform stand-in and points the app (already created from the manifest) at it. */
    public static AppHost start() throws IOException {
        Server server = Server.start();
        Domain.storeDomain(ApplicationProvider.getApplicationContext(), server.baseUrl());
        return new AppHost(server);
    }

    public void stop() {
        server.stop();
    }

    /** The user grants the permissions the app asks for at start (BaseActivity's boot set). */
    public static void grantBootPermissions() {
        shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).grantPermissions(
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.RECORD_AUDIO);
    }

    /** Opens a screen from an intent, as the system does, and lets it settle. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller.get();
    }

    /** Opens the launcher as the system does at the app's start. */
    public static com.galvevik.vera.ui.activities.LoginActivity openLauncher() {
        return open(com.galvevik.vera.ui.activities.LoginActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(),
                        com.galvevik.vera.ui.activities.LoginActivity.class));
    }

    /** Types the user and password on the login screen and presses the login button. */
    public static void typeLogin(Activity login, String user, String password) {
        ((android.widget.EditText) login.findViewById(R.id.username)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /**
     * Logs in from the launcher as a new user would, grants the start permissions, and opens the
     * main screen the login leads to, once the profile is in.
     */
    public com.galvevik.vera.ui.activities.MainActivity signIn(String user, String password) {
        grantBootPermissions();
        Activity login = openLauncher();
        typeLogin(login, user, password);
        Intent[] next = new Intent[1];
        waitFor("the screen after login", () -> (next[0] = nextScreen(login)) != null);
        com.galvevik.vera.ui.activities.MainActivity main =
                open(com.galvevik.vera.ui.activities.MainActivity.class, next[0]);
        waitFor("the profile", () -> com.galvevik.vera.core.models.UserProfile.getCurrent() != null);
        idle();
        return main;
    }

    /**
     * The screens go through pause and stop, as when the user leaves them; none given: every
     * screen still resumed, as when the user leaves the app.
     */
    public static void leave(Activity... screens) {
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        java.util.List<Activity> left = new java.util.ArrayList<>(screens.length > 0 ? java.util.Arrays.asList(screens)
                : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                        .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED));
        for (Activity a : left) {
            in.callActivityOnPause(a);
            in.callActivityOnStop(a);
        }
        idle();
    }

    /** Runs the main thread's pending work once. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread and the app's background work (REST, bus) run until done is true. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }

    /** The next screen the app started from this one, or null. */
    public static Intent nextScreen(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** Draws the screen into target/screens/NAME.png and gives the file. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
