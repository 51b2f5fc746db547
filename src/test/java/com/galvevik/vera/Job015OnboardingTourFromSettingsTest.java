/*
 * Opens Settings after sign-in and starts the tour from it. The start intent carries the page ids,
 * and the pager holds three pages. Two taps on Next reach the last page, where the button reads
 * exit, and a third tap ends the tour.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.galvevik.vera.ui.activities.OnBoardingActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 15: Settings replays the tour: welcome, group history (smart group history and groups),
 * chat (Matrix); Next pages through, and on the last page it reads Start and closes the tour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job015OnboardingTourFromSettingsTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theTourPagesThroughAndCloses() throws Exception {
        host = AppHost.start();
        SettingsActivity settings = ScreenHost.openSettings(host.signIn("alice", "2468"));
        ScreenHost.tap(settings, R.id.settings_onboarding);
        android.content.Intent intent = ScreenHost.next(settings);
        assertArrayEquals(new int[]{1, 2, 3, 4}, intent.getIntArrayExtra("onBoardingPages"));
        OnBoardingActivity tour = AppHost.open(OnBoardingActivity.class, intent);

        androidx.viewpager.widget.ViewPager pager = tour.findViewById(R.id.on_boarding_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The button is held before the taps so its text can be read after them.
        Button next = tour.findViewById(R.id.on_boarding_next_button);
        // Starting from item 0, two taps on Next land on item 2. This is the last of the three
        // pages, where the button text changes.
        ScreenHost.tap(tour, R.id.on_boarding_next_button);
        ScreenHost.tap(tour, R.id.on_boarding_next_button);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(tour.getString(R.string.onboarding_button_exit), next.getText().toString());
        ScreenHost.tap(tour, R.id.on_boarding_next_button);
        // Either way the last tap can end the tour is accepted: the tour finishing, or another
        // screen being started.
        assertTrue(tour.isFinishing() || AppHost.nextScreen(tour) != null);
    }
}
