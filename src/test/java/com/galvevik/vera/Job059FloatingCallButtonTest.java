package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;
import com.galvevik.vera.ui.activities.SettingsFeatureActivity;
import com.galvevik.vera.utils.MovableFloatingActionMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Job 59: with the floating call button turned on in Settings (and the overlay permission given),
 * leaving the app during two calls puts the button over the other apps; a tap opens its menu, and
 * its merge joins the two calls into a conference.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job059FloatingCallButtonTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theFloatingButtonMergesTheCalls() throws Exception {
        host = AppHost.start();
        GroupCallControlActivity screen = CallHost.twoLines(host, "+4790000059", "+4790000058");
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = AppHost.open(MainActivity.class, new Intent(screen, MainActivity.class));
        SettingsActivity settings = ScreenHost.openSettings(main);
        ScreenHost.tap(settings, R.id.settings_feature);
        ScreenHost.tap(ScreenHost.follow(settings, SettingsFeatureActivity.class), R.id.switchOveralyCallButton);

        // the user goes to the home screen: every screen of the app is paused and stopped
        AppHost.leave();
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(
                (WindowManager) ApplicationProvider.getApplicationContext().getSystemService(WindowManager.class));
        View[] fab = new View[1];
        AppHost.waitFor("the floating call button", () -> {
            windows.getViews().stream().filter(v -> v instanceof MovableFloatingActionMenu).forEach(v -> fab[0] = v);
            return fab[0] != null;
        });
        assertEquals(View.GONE, fab[0].findViewById(R.id.popup_buttons).getVisibility());
        fab[0].dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        fab[0].dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, fab[0].findViewById(R.id.popup_buttons).getVisibility());
        assertEquals(View.GONE, fab[0].findViewById(R.id.button_newCall).getVisibility());

        fab[0].findViewById(R.id.button_merge).performClick();
        TextView label = fab[0].findViewById(R.id.display_label);
        String conference = screen.getString(R.string.callcontrol_text_conference);
        AppHost.waitFor("the conference", () -> host.server.callLines().size() == 1 && conference.contentEquals(label.getText()));
    }
}
