package com.galvevik.vera.utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Color palette to get color randomly picked and/or stable according to a key.
 */

public class ColorPalette {


    /**
     * Shared default palette of 49 colors.
     */
    public static final ColorPalette COLORS;

    static {
        List<Integer> colorList = Arrays.asList(
                -12846, -476208, -1982745, -30080, -32597, -1408772, -59580, -720809,
                -2817799, -3029783, -3814679, -4464901, -5011201, -7561473, -8211969,
                -10149889, -12756226, -14059009, -4987396, -5051406, -5054501,
                -16689253, -16752540, -16757440, -16731905, -16718337, -14816842,
                -3610935, -2298424, -985917, -14983648, -13407970, -8227049,
                -16718218, -8978685, -3735808, -1596, -16121, -8014, -688361,
                -24576, -1683200, -13124, -5632, -15360, -28416, -6190977,
                -8825528, -11652050
        );
        COLORS = create(colorList);
    }

    private List<Integer> mColors = new ArrayList<>();
    private final SecureRandom mRandom;

    private ColorPalette(List<Integer> colors) {
        // Copies the list so later changes by the caller don't affect the palette. Null gives an
        // empty palette, which both getters cannot serve.
        mColors = (colors == null) ? new ArrayList<Integer>(0) : new ArrayList<>(colors);
        // Seeded with 20 bytes from getSeed.
        mRandom = new SecureRandom(SecureRandom.getSeed(20));
    }

    public static ColorPalette create(List<Integer> colors) {
        return new ColorPalette(colors);
    }

    /**
     * @return a random color from this palette
     */
    public int getRandomColor() {
        // The palette must not be empty.
        return mColors.get(mRandom.nextInt(mColors.size()));
    }

    /**
     * @param bindedKey an object to stick a color to
     * @return a stable color from this palette attached to bindedKey
     */
    public int getColor(Object bindedKey) {
        if (bindedKey == null)
            return mColors.get(0);

        // The same key hash always maps to the same color. Example: a hashCode of 100 with 49
        // colors gives index 2.
        int index = Math.abs(bindedKey.hashCode() % mColors.size());
        return mColors.get(index);
    }

}
