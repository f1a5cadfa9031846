/*
 * create returns a one-element array ready for a text field's setFilters; the context argument is
 * not used.
 */
package app.util2;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Filters for password fields: only visible ASCII characters (letters, digits and symbols) can be
 * typed or pasted; spaces and other scripts are dropped.
 */
public abstract class PasswordInputFilters {

    public static InputFilter[] create(Context context) {
        return new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Stays null while every character passes, so input with nothing to drop is never
                // copied.
                StringBuilder kept = null;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    // Accepts 0x21 '!' through 0x7E '~'; space, control characters and everything
                    // above 0x7E are rejected.
                    boolean allowed = c > 0x20 && c < 0x7F;
                    if (!allowed && kept == null) {
                        // At the first rejected character the accepted prefix is copied, and later
                        // accepted characters are appended, so pasting "ab c" gives "abc".
                        kept = new StringBuilder(source.subSequence(start, i));
                    } else if (allowed && kept != null) {
                        kept.append(c);
                    }
                }
                // null keeps the input as typed
                return kept;
            }
        }};
    }
}
