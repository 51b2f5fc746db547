package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldanix.amsip.AmsipFarEnd;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.calls.CallLocal;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
 * Jobs 33 and 44 over the softphone (call a number, hang up): through SoftphoneWrapper, the
 * account registers, the number is called, rings, is answered by the far end, and the local
 * hang-up ends the call and unregisters. The SIP side is the amsip stand-in (stubs/amsip), whose
 * far end is driven through AmsipFarEnd. Same configuration as every test that reaches the
 * softphone: its native library loads in one Robolectric sandbox only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job033SoftphoneCallAnsweredAndHungUpTest {

    /** Every CallLocal update PhoneControls publishes, as "callId:state". */
    public static class CallUpdates {
        final List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
        CallLocal last;

        @Subscribe
        public void on(CallLocal call) {
            seen.add(call.getCallId() + ":" + call.getCallState());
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
    public void aDialledNumberRingsIsAnsweredAndHangsUp() throws Exception {
        // The softphone account, as RestLogin saves it from the login answer.
        new Credentials().saveSoftphoneCredentials(App.getAppContext(),
                "{\"serverAddress\":\"127.0.0.1\",\"community\":\"acme\",\"registerId\":\"100\","
                        + "\"devicePassword\":\"secret\"}");
        EventBus.getDefault().register(updates);
        AmsipFarEnd.setAnswer(200, 1000);

        assertTrue(SoftphoneWrapper.startPhone());
        assertTrue(SoftphoneWrapper.startRegister(false));
        waitFor("registered", () -> SoftphoneWrapper.isRegistered(false));
        assertEquals(1, AmsipFarEnd.registrations());

        CallLocal dialled = CallLocal.createOutgoingCall("200", Call.TYPE_DESTINATION_INTERNAL, null, false);
        assertTrue(SoftphoneWrapper.makeCall(dialled));

        waitFor("ringing", () -> updates.seen.stream().anyMatch(s -> s.endsWith(":" + Call.CALL_STATE_RINGING)));
        CallLocal call = updates.last;
        String id = call.getCallId();
        assertEquals("200", call.dialedNumber);
        assertEquals(1, AmsipFarEnd.calls().length);
        int farCall = AmsipFarEnd.calls()[0];

        waitFor("answered", () -> call.getCallState() == Call.CALL_STATE_ESTABLISHED);
        assertEquals("answered", AmsipFarEnd.state(farCall));
        assertNotNull(PhoneControls.getInstance().getCallLocal(id));
        assertTrue(SoftphoneWrapper.hasCalls());

        SoftphoneWrapper.disconnect(id);
        waitFor("hung up and unregistered",
                () -> call.getCallState() == Call.CALL_STATE_DROPPED && !SoftphoneWrapper.isRegistered(false));
        assertEquals("ended", AmsipFarEnd.state(farCall));
        assertFalse(SoftphoneWrapper.hasCalls());
        assertEquals(0, AmsipFarEnd.registrations());

        // dialling (5), ringing (2), talking (1), ended (3), in that order
        List<String> states = new ArrayList<>();
        for (String s : updates.seen) {
            if (s.startsWith(id + ":") && (states.isEmpty() || !states.get(states.size() - 1).equals(s))) {
                states.add(s);
            }
        }
        assertEquals(List.of(id + ":5", id + ":2", id + ":1", id + ":3"), states);
    }

    /** Runs the main looper (and its clock) while the engine's event thread delivers. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting: " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
