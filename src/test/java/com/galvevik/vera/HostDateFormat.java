package com.galvevik.vera;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.text.format.DateFormat;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * DateFormat as Android has it. getBestDateTimePattern gives ICU's stand-alone weekday letter 'c'
 * (as in "ccc" and "cccc"), which Android's java.text.SimpleDateFormat takes and the host JVM's does
 * not; this gives the same pattern with the JVM's letter for that field, 'E', leaving quoted text
 * alone. robolectric.properties names this class among the shadows.
 */
@Implements(DateFormat.class)
public class HostDateFormat {

    @Implementation
    protected static String getBestDateTimePattern(Locale locale, String skeleton) {
        char[] pattern = reflector(Android.class).getBestDateTimePattern(locale, skeleton).toCharArray();
        boolean quoted = false;
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i] == '\'') quoted = !quoted;
            else if (!quoted && pattern[i] == 'c') pattern[i] = 'E';
        }
        return new String(pattern);
    }

    @ForType(DateFormat.class)
    interface Android {
        @Static
        @Direct
        String getBestDateTimePattern(Locale locale, String skeleton);
    }
}
