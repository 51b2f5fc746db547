/*
 * Three fragment classes nested here differ only in how they get a @Subscribe method: declared,
 * inherited, or none. The test adds all three to one FragmentActivity in a single transaction and
 * checks the default EventBus registrations, then pauses and stops the activity and checks again.
 * The plain Application class is configured, so the app's own startup does not run.
 */
package com.galvevik.vera.ui.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The fragments' EventBus registration: only with @Subscribe methods (own or inherited), and only
 * while started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class EventBusSubscriberFragmentTest {

    public static class Listening extends EventBusSubscriberFragment {
        @Subscribe
        public void onMessageEvent(String message) {
        }
    }

    /**
     * Declares nothing, so its subscriber comes only from Listening.
     */
    public static class InheritsListening extends Listening {
    }

    public static class Silent extends EventBusSubscriberFragment {
    }

    @Test
    public void aFragmentListensWhileStartedOnlyIfItHasSubscribeMethods() {
        // setup brings the activity to resumed, so fragments added to it start at once.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        Listening listening = new Listening();
        InheritsListening inherits = new InheritsListening();
        Silent silent = new Silent();
        // commitNow runs the transaction synchronously, so registration is settled before the
        // assertions.
        host.get().getSupportFragmentManager().beginTransaction()
                .add(listening, "listening").add(inherits, "inherits").add(silent, "silent").commitNow();

        assertTrue(EventBus.getDefault().isRegistered(listening));
        assertTrue(EventBus.getDefault().isRegistered(inherits));
        assertFalse(EventBus.getDefault().isRegistered(silent));

        // After stop, both subscribers are unregistered. Silent was never registered.
        host.pause().stop();
        assertFalse(EventBus.getDefault().isRegistered(listening));
        assertFalse(EventBus.getDefault().isRegistered(inherits));
        // The activity is destroyed only after the checks.
        host.destroy();
    }
}
