package com.galvevik.vera;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

/** What the main-screen and settings tests share: the controls the user taps and the screens they open. */
public final class ScreenHost {

    private ScreenHost() {
    }

    /** Taps the control the user sees under that description (an icon button without a text). */
    public static void tapDescribed(Activity screen, int description) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(description),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        AppHost.idle();
    }

    /** Waits for the next intent the app starts from that screen. */
    public static Intent next(Activity from) {
        Intent[] next = new Intent[1];
        AppHost.waitFor("the next screen", () -> (next[0] = AppHost.nextScreen(from)) != null);
        return next[0];
    }

    /** Opens the screen the app started from that one, checking it is the expected one. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = next(from);
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + screen.getName() + " but got " + intent);
        }
        return AppHost.open(screen, intent);
    }

    /** From the main screen, the settings icon, then the settings list (its rows follow the cached profile). */
    public static com.galvevik.vera.ui.activities.SettingsActivity openSettings(Activity main) {
        tapDescribed(main, R.string.title_activity_settings);
        return follow(main, com.galvevik.vera.ui.activities.SettingsActivity.class);
    }

    /**
     * The platform stand-in that AppHost.start() starts next is seeded from a copy of the seed
     * with that change (another user profile, other server capabilities).
     */
    public static void seedWith(java.util.function.Consumer<com.google.gson.JsonObject> change) throws java.io.IOException {
        java.nio.file.Path seed = java.nio.file.Paths.get("stubs/server/data/seed.json");
        com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(
                new String(java.nio.file.Files.readAllBytes(seed), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(json);
        java.io.File copy = java.io.File.createTempFile("seed", ".json");
        copy.deleteOnExit();
        java.nio.file.Files.write(copy.toPath(), json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        System.setProperty("stubs.server.seed", copy.getPath());
    }

    /** Signs in and opens Settings > Account, as the user does. */
    public static com.galvevik.vera.ui.activities.SettingsAccountActivity openAccountSettings(AppHost host) {
        com.galvevik.vera.ui.activities.SettingsActivity settings = openSettings(host.signIn("alice", "2468"));
        tap(settings, R.id.settings_account);
        return follow(settings, com.galvevik.vera.ui.activities.SettingsAccountActivity.class);
    }

    /** Waits for a popup on screen, gives its text and closes it as the user does. */
    public static String popup() {
        AppHost.waitFor("a popup", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String text = ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        AppHost.idle();
        return text;
    }

    /** The text of the popup on screen, or null. */
    public static String popupOnScreen() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView message = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Another app on the phone (browser, mail) taking the intents of that filter. */
    public static void installApp(String name, android.content.IntentFilter filter) {
        android.content.ComponentName app = new android.content.ComponentName(name, name + ".Main");
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(
                androidx.test.core.app.ApplicationProvider.getApplicationContext().getPackageManager());
        pm.addActivityIfNotPresent(app);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(app, filter);
    }

    /** Taps a row of a screen, as the user does. */
    public static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AppHost.idle();
    }
}
