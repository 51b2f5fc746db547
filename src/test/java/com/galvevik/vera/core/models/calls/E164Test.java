package com.galvevik.vera.core.models.calls;

import static org.junit.Assert.assertEquals;

import com.galvevik.vera.App;
import com.galvevik.vera.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** E164's rule on the platform's answer: the E.164 form, else an internal number, else unresolved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class E164Test {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void numbersResolveToE164OrInternalOrNothing() throws Exception {
        host = AppHost.start();
        host.signIn("alice", "2468");
        // A national number with a leading 0 comes back in E.164 form with +47.
        assertEquals("+4790012345", resolve("090012345"));
        assertEquals("4117", resolve("4117"));
        // A two-digit number and an empty string both end in the unresolved callback.
        assertEquals("unresolved", resolve("12"));
        assertEquals("unresolved", resolve(""));
    }

    private static String resolve(String number) {
        // The callback writes to this list while the test thread polls it, and the first answer is
        // taken.
        List<String> out = new ArrayList<>();
        E164.fetch(App.getAppContext(), number, new E164.Callback() {
            @Override
            public void resolved(String n) {
                out.add(n);
            }

            @Override
            public void unresolved() {
                out.add("unresolved");
            }
        });
        AppHost.waitFor("the lookup", () -> !out.isEmpty());
        return out.get(0);
    }
}
