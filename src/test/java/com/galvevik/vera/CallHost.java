package com.galvevik.vera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowDialog;

/** What the call tests share: the platform's pushes reach the app, the call screen, its popups. */
public final class CallHost {

    private CallHost() {
    }

    /** Hands every push the platform sends to the app's messaging service, as the push service does. */
    public static void deliverPushes(AppHost host) {
        Pushes.connect(host.server);
    }

    /** The screen's window gets the focus, as the system gives it to the screen on top. */
    public static <T extends Activity> T focus(T screen) {
        screen.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        AppHost.idle();
        return screen;
    }

    /** The calls the app holds now (CallState, what the call screen shows). */
    public static int calls() {
        CallState state = EventBus.getDefault().getStickyEvent(CallState.class);
        return state == null ? 0 : state.getCalls().size();
    }

    /** Opens the call screen the app started from that screen (or the application). */
    public static GroupCallControlActivity openCallScreen(Activity from) {
        Intent[] next = new Intent[1];
        AppHost.waitFor("the call screen", () -> (next[0] = from == null
                ? shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity()
                : AppHost.nextScreen(from)) != null
                && GroupCallControlActivity.class.getName().equals(next[0].getComponent().getClassName()));
        return focus(AppHost.open(GroupCallControlActivity.class, next[0]));
    }

    /** The user taps the ongoing-call banner of that screen's bottom bar: the call screen opens. */
    public static GroupCallControlActivity fromBanner(Activity screen) {
        android.view.View banner = screen.findViewById(R.id.onOngoingCallStatus);
        AppHost.waitFor("the ongoing call banner", () -> banner.getVisibility() == android.view.View.VISIBLE);
        banner.performClick();
        return openCallScreen(screen);
    }

    /**
     * Alice is signed in, a caller rings her mobile and she takes the call there (the platform's
     * line is talking): she opens the call screen from the banner.
     */
    public static GroupCallControlActivity talkingLine(AppHost host, String from) {
        Pushes.connect(host.server);
        Activity main = focus(host.signIn("alice", "2468"));
        String line = host.server.incomingCall(from);
        host.server.answer(line);
        GroupCallControlActivity screen = fromBanner(main);
        AppHost.waitFor("the talking call", () -> screen.getCurrentCall() != null && screen.getCurrentCall().getCallState() == 1);
        settle(host);
        return screen;
    }

    /** Two callers, both taken on the mobile (the first one is held): the call screen shows both. */
    public static GroupCallControlActivity twoLines(AppHost host, String first, String second) {
        GroupCallControlActivity screen = talkingLine(host, first);
        String line = host.server.incomingCall(second);
        host.server.answer(line);
        AppHost.waitFor("the two calls", () -> screen.getInactiveCall() != null && screen.getInactiveCall().getCallState() == 4
                && screen.getCurrentCall().getCallState() == 1);
        settle(host);
        AppHost.waitFor("the two calls", () -> screen.getInactiveCall() != null && screen.getInactiveCall().getCallState() == 4
                && screen.getCurrentCall().getCallState() == 1);
        return screen;
    }

    /** Lets the app finish the fetches the platform's pushes started: a second passes with no new request. */
    public static void settle(AppHost host) {
        for (int seen = -1; seen != host.server.requests().size(); ) {
            seen = host.server.requests().size();
            long quiet = System.currentTimeMillis() + 1000;
            AppHost.waitFor("a quiet second", () -> System.currentTimeMillis() > quiet);
        }
    }

    /** Taps the button of one of the call screen's controls (the first view of its layout). */
    public static void tap(Activity screen, int layout) {
        ((android.view.ViewGroup) screen.findViewById(layout)).getChildAt(0).performClick();
        AppHost.idle();
    }

    /** Opens the call options and taps one of them, which must be on offer. */
    public static void option(GroupCallControlActivity screen, int button) {
        tap(screen, R.id.options_layout);
        AppHost.waitFor("option offered: " + screen.getResources().getResourceEntryName(button), () -> {
            android.view.View option = screen.findViewById(button);
            return option != null && option.getVisibility() == android.view.View.VISIBLE;
        });
        screen.findViewById(button).performClick();
        AppHost.idle();
    }

    /** The device's phone app, which takes the app's native calls (ACTION_CALL tel: to the telecom package). */
    public static void phoneApp() {
        android.content.ComponentName telecom = new android.content.ComponentName("com.android.server.telecom", "com.android.server.telecom.CallActivity");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(ApplicationProvider.getApplicationContext().getPackageManager());
        pm.addActivityIfNotPresent(telecom);
        pm.addIntentFilterForActivity(telecom, filter);
    }

    /** Waits for the native call the app hands to the phone app, and gives the number it dials. */
    public static String nativeCall() {
        android.app.Application app = ApplicationProvider.getApplicationContext();
        String[] dialled = new String[1];
        AppHost.waitFor("a native call", () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CALL.equals(i.getAction())) dialled[0] = i.getData().getSchemeSpecificPart();
            }
            return dialled[0] != null;
        });
        return dialled[0];
    }

    /** The device is on Wi-Fi. */
    public static void wifi() {
        shadowOf(ApplicationProvider.getApplicationContext().getSystemService(android.net.ConnectivityManager.class))
                .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** From a screen with the bottom bar, the keypad: types the number and taps call. */
    public static void dial(Activity from, String number) {
        from.findViewById(R.id.layout_keypad).performClick();
        Activity dial = ScreenHost.follow(from, com.galvevik.vera.ui.activities.DialActivity.class);
        ((TextView) dial.findViewById(R.id.dial_field)).setText(number);
        dial.findViewById(R.id.item_call).performClick();
        AppHost.idle();
    }

    /** The contact picker the call screen opened: the user goes to its keypad and dials the number. */
    public static void pickNumber(Activity callScreen, String number) {
        dial(focus(ScreenHost.follow(callScreen, com.galvevik.vera.ui.activities.ContactsActivity.class)), number);
    }

    /**
     * Alice, on Wi-Fi with the softphone preferred there, calls that number from the keypad; the
     * far end answers: the call screen shows the established softphone call.
     */
    public static GroupCallControlActivity softphoneCall(AppHost host, String number) {
        Activity main = focus(host.signIn("alice", "2468"));
        wifi();
        com.galvevik.vera.core.models.Settings.setPreferedSoftphoneOnWifi(main, true);
        com.beldanix.amsip.AmsipFarEnd.setAnswer(200, 300);
        dial(main, number);
        GroupCallControlActivity screen = openCallScreen(null);
        AppHost.waitFor("the established call", () -> screen.getCurrentCall() != null && screen.getCurrentCall().getCallState() == 1);
        return screen;
    }

    /**
     * A softphone call to the first number, then "new call" from the call options to the second
     * one: the second call is up, the first waits on hold in the other pane.
     */
    public static GroupCallControlActivity twoSoftphoneCalls(AppHost host, String first, String second) {
        GroupCallControlActivity screen = softphoneCall(host, first);
        option(screen, R.id.button_new_call);
        pickNumber(screen, second);
        AppHost.waitFor("the second call", () -> com.beldanix.amsip.AmsipFarEnd.calls().length == 2 && calls() == 2
                && screen.getInactiveCall() != null && screen.getInactiveCall().getCallState() == 4
                && screen.getCurrentCall().getCallState() == 1);
        return screen;
    }

    /** Alice signs in, then leaves the app for the home screen: the app is in the background. */
    public static void signInAndLeave(AppHost host) {
        host.signIn("alice", "2468");
        AppHost.leave();
        AppHost.waitFor("the app in the background", com.galvevik.vera.utils.LifeCycleFactory::isAppBackground);
    }

    /** Waits for a popup on screen and gives its text. */
    public static String popup() {
        AppHost.waitFor("a popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
