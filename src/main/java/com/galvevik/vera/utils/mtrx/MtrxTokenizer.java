package com.galvevik.vera.utils.mtrx;

import android.widget.MultiAutoCompleteTextView;

import java.util.Arrays;
import java.util.List;

public class MtrxTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    /**
     * A token ends at a comma, semicolon, period, space, newline or tab.
     */
    final List<Character> mAllowedTokens = Arrays.asList(',', ';', '.', ' ', '\n', '\t');

    /**
     * Returns the start of the token that ends at offset cursor within text.
     */
    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;

        // Walk back to just after the previous separator, then skip leading spaces without passing
        // the cursor. For example, "bob, al" with cursor 7 gives 5.
        while (i > 0 && !mAllowedTokens.contains(text.charAt(i - 1))) {
            i--;
        }

        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }

        return i;
    }

    /**
     * Returns the end of the token that begins at offset cursor within text.
     */
    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();

        while (i < len) {

            // The end is the first separator at or after the cursor, or the text length if there
            // is none.
            if (mAllowedTokens.contains(text.charAt(i))) {
                return i;

            } else {
                i++;
            }
        }

        return len;
    }

    /**
     * Returns text prefixed with '@' and followed by a space.
     */
    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }

        // The full text is used, so "al" becomes "@al ".
        return "@" + text + " ";
    }
}
