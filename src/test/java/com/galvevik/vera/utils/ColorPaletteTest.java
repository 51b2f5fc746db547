/*
 * Checks that ColorPalette picks a colour from the key's hash, with a null key taking the first
 * colour.
 */
package com.galvevik.vera.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ColorPaletteTest {

    @Test
    public void aKeyAlwaysGetsTheColorItsHashPicksAndNullTheFirst() {
        ColorPalette palette = ColorPalette.create(Arrays.asList(10, 20, 30));

        assertEquals(10, palette.getColor(null));
        // -5 hashes to -5, and the expected 30 is index 2, so the sign is dropped before the
        // modulo instead of wrapping round to index 1.
        assertEquals(Integer.valueOf(30), Integer.valueOf(palette.getColor(Integer.valueOf(-5))));
        assertEquals(10, palette.getColor("alice"));     // "alice".hashCode() is 92903040: 0 modulo the 3 colours
    }
}
