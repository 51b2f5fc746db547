/*
 * Holds one compile-time flag for theme switching, set to false.
 */
package com.galvevik.vera.config;

public class Theming {
    public static final boolean ALLOW_SWITCH_THEME = false;
}
