package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldanix.amsip.AmsipFarEnd;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.calls.CallLocal;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 38 and 45 (receive a softphone call woken by push, answer it): the platform has a call for
 * the account (AmsipFarEnd.incomingCall, on the amsip stand-in), the softphone registers as
 * CallMaker.receiveNotificationIncomingCall makes it, the call rings with the caller's number and
 * name, is answered through SoftphoneWrapper, and ends when the caller hangs up, which also
 * unregisters. Same configuration as every test that reaches the softphone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job038SoftphoneIncomingCallTest {

    public static class CallUpdates {
        CallLocal last;

        @Subscribe
        public void on(CallLocal call) {
            last = call;
        }
    }

    private final CallUpdates updates = new CallUpdates();

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(updates);
        SoftphoneWrapper.stopPhone();
    }

    @Test
    public void aCallerRingsIsAnsweredAndHangsUp() throws Exception {
        new Credentials().saveSoftphoneCredentials(App.getAppContext(),
                "{\"serverAddress\":\"127.0.0.1\",\"community\":\"acme\",\"registerId\":\"100\","
                        + "\"devicePassword\":\"secret\"}");
        EventBus.getDefault().register(updates);

        // The push came because the platform has a call: its INVITE follows the registration.
        assertEquals(0, AmsipFarEnd.incomingCall("0612345678", "Alice Martin"));
        assertTrue(SoftphoneWrapper.startPhone());
        assertTrue(SoftphoneWrapper.startRegister(false));

        waitFor("ringing", () -> updates.last != null && updates.last.getCallState() == Call.CALL_STATE_RINGING);
        CallLocal call = updates.last;
        assertTrue(call.isIncoming);
        assertEquals("0612345678", call.displayedNumber);
        assertEquals("Alice Martin", call.displayedLabel);
        int farCall = AmsipFarEnd.calls()[0];
        assertEquals("ringing", AmsipFarEnd.state(farCall));

        SoftphoneWrapper.answerCall(call.getCallId());
        waitFor("answered", () -> call.getCallState() == Call.CALL_STATE_ESTABLISHED);
        assertEquals("answered", AmsipFarEnd.state(farCall));

        assertEquals(1, AmsipFarEnd.hangUp(farCall));
        waitFor("ended and unregistered",
                () -> call.getCallState() == Call.CALL_STATE_DROPPED && !SoftphoneWrapper.isRegistered(false));
        assertFalse(SoftphoneWrapper.hasCalls());
        assertEquals(0, AmsipFarEnd.registrations());
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting: " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
