/*
 * Checks where MtrxTokenizer finds a mention's bounds in composer text and how it finishes a
 * chosen name.
 */
package com.galvevik.vera.utils.mtrx;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The mention tokenizer of the chat composer, on the Android runtime Robolectric hosts.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MtrxTokenizerTest {

    private final MtrxTokenizer tokenizer = new MtrxTokenizer();

    @Test
    public void aTokenRunsBetweenSeparatorsWithoutLeadingSpaces() {
        // From the cursor at 7 the start is 5: past the comma at 3 and the space at 4.
        assertEquals(5, tokenizer.findTokenStart("bob, al", 7));
        assertEquals(3, tokenizer.findTokenEnd("bob, al", 0));
        // With no separator after index 5, the end is the text length, 7.
        assertEquals(7, tokenizer.findTokenEnd("bob, al", 5));
    }

    @Test
    public void aChosenNameBecomesAMention() {
        // The chosen name gets an "@" prefix and a trailing space.
        assertEquals("@al ", tokenizer.terminateToken("al").toString());
    }
}
