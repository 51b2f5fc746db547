package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beldanix.amsip.AmsipFarEnd;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 47, 48, 49 and 46 on an established softphone call, from the call screen's controls:
 * mute and unmute the microphone, switch to the loudspeaker, send DTMF digits from the in-call
 * keypad, hold and resume the call (the far end is the amsip stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job047InCallMuteHoldSpeakerAndDtmfTest {

    private AppHost host;

    @After
    public void stop() {
        SoftphoneWrapper.stopPhone();
        host.stop();
    }

    @Test
    public void theInCallControlsActOnTheCall() throws Exception {
        host = AppHost.start();
        GroupCallControlActivity screen = CallHost.softphoneCall(host, "4117");
        int far = AmsipFarEnd.calls()[0];

        CheckBox mic = screen.findViewById(R.id.microphone_button);
        mic.performClick();
        AppHost.waitFor("muted", SoftphoneWrapper::isMuted);
        mic.performClick();
        AppHost.waitFor("unmuted", () -> !SoftphoneWrapper.isMuted());

        AudioManager audio = screen.getSystemService(AudioManager.class);
        boolean before = audio.isSpeakerphoneOn();
        CallHost.tap(screen, R.id.audioOutput_layout);
        AppHost.waitFor("the loudspeaker switched", () -> audio.isSpeakerphoneOn() != before);

        CallHost.tap(screen, R.id.dial_layout);
        ((TextView) screen.findViewById(R.id.toolbar_dial_value)).append("1");
        ((TextView) screen.findViewById(R.id.toolbar_dial_value)).append("#");
        AppHost.waitFor("the digits at the far end", () -> "1#".equals(AmsipFarEnd.digits(far)));

        CallHost.option(screen, R.id.button_hold);
        AppHost.waitFor("held", () -> "held".equals(AmsipFarEnd.state(far)) && screen.getCurrentCall().getCallState() == 4);
        assertEquals(screen.getString(R.string.label_on_hold), CallHost.text(screen, R.id.caller_status));
        CallHost.option(screen, R.id.button_unhold);
        AppHost.waitFor("resumed", () -> "answered".equals(AmsipFarEnd.state(far)) && screen.getCurrentCall().getCallState() == 1);
        assertTrue(SoftphoneWrapper.hasCalls());
    }
}
