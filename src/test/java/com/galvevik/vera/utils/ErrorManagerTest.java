/*
 * Drives ErrorManager's popups through real activity lifecycles under Robolectric. Each test opens
 * Screen instances, posts a popup, idles the main looper so posted work runs, then inspects the
 * latest shown dialog. Sticky EventBus events carry a popup to a screen that opens later. For that
 * reason setUp and tearDown clear them and unregister any screen still listening, which keeps one
 * test's popup out of the next.
 */
package com.galvevik.vera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.R;
import com.galvevik.vera.ui.activities.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Popups (jobs.md "popup"): posted from any context, shown by the screen in front through
 * BaseActivity, or by the next screen to start when none listens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class ErrorManagerTest {

    /**
     * Adds nothing to BaseActivity; a concrete public subclass lets Robolectric build it, so every
     * behaviour checked here comes from BaseActivity.
     */
    public static class Screen extends BaseActivity {
    }

    private final Context app = ApplicationProvider.getApplicationContext();
    /**
     * Every screen opened in a test, kept so tearDown can unregister those still on the bus.
     */
    private final List<ActivityController<Screen>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // Granted, so BaseActivity does not ask for its boot permissions.
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO);
        // Drops popups posted before this test so an opening screen does not show a stale one.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        // EventBus and the popup list outlive the test: leave neither a listener nor a popup.
        for (ActivityController<Screen> screen : screens) {
            // Only screens still registered are unregistered; a destroyed screen may already have
            // left the bus.
            if (EventBus.getDefault().isRegistered(screen.get())) {
                EventBus.getDefault().unregister(screen.get());
            }
        }
        // Closes any popup still shown so the next test starts with none.
        ErrorManager.dismiss();
        EventBus.getDefault().removeAllStickyEvents();
    }

    private ActivityController<Screen> open() {
        // setup() takes the activity through create, start and resume, so it is in front when the
        // popup is posted.
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        screens.add(screen);
        return screen;
    }

    @Test
    public void aPopupFromTheApplicationContextShowsOnTheScreenInFront() {
        ActivityController<Screen> screen = open();
        // Posted with the application context, not an activity, so the popup has to reach the
        // screen in front.
        ErrorManager.showPopup(app, R.string.error_dialog_timeout, "detail", ErrorManager.ErrorLevel.WARNING);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message is the resource text, a blank line, then the detail.
        assertEquals(app.getString(R.string.error_dialog_timeout) + "\n\ndetail", shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.error_level_warning), shadowOf(dialog).getTitle().toString());
        // The popup is not left pending once a screen has shown it.
        assertNull(EventBus.getDefault().getStickyEvent(ErrorManager.Message.class));

        // Leaving the screen closes it.
        screen.pause();
        assertFalse(dialog.isShowing());
        screen.stop().destroy();
    }

    @Test
    public void aPopupPostedWhileNoScreenListensShowsOnTheNextScreen() {
        // Opens and fully closes a screen first, so no screen is in front when the popup is
        // posted.
        open().pause().stop().destroy();
        // A null detail adds nothing to the message, as the exact "Gone" check below shows.
        ErrorManager.showPopup(app, "Gone", null, ErrorManager.ErrorLevel.ERROR);

        ActivityController<Screen> next = open();
        // Idling after the new screen opens lets it show the popup that was waiting.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Gone", shadowOf(dialog).getMessage().toString());
        next.pause().stop().destroy();
    }

    @Test
    public void aUniquePopupIsNotStackedOnTheSameOneButOthersAre() {
        open();
        ErrorManager.showPopup(app, R.string.error_dialog_timeout, "", ErrorManager.ErrorLevel.INFO, true);
        // Same text with the unique flag set: only one dialog is shown for the pair.
        ErrorManager.showPopup(app, R.string.error_dialog_timeout, "", ErrorManager.ErrorLevel.INFO, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // With the unique flag off, the same text is stacked as a second dialog.
        ErrorManager.showPopup(app, R.string.error_dialog_timeout, "", ErrorManager.ErrorLevel.INFO, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void okOnAPopupWithACallbackRunsIt() {
        open();
        // A final holder that the anonymous callback can set and the test can read afterwards.
        final AtomicBoolean confirmed = new AtomicBoolean();
        ErrorManager.showPopup(app, R.string.error_dialog_timeout, "", ErrorManager.ErrorLevel.INFO,
                new ErrorManager.Message.CallBack() {
                    @Override
                    public void callBack() {
                        confirmed.set(true);
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A popup with a callback also shows its negative button.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Clicking the positive button, then idling, runs the callback and dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(confirmed.get());
        assertFalse(dialog.isShowing());
    }
}
