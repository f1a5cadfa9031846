/*
 * One static substring check that lowercases with Locale.ROOT, so the result does not depend on
 * the device language.
 */
package app.util2;

import java.util.Locale;

/**
 * Search match used by the user lists.
 */
public abstract class StringMatcher {

    /**
     * True when value contains query, letter case ignored. A null value never matches.
     */
    public static boolean matches(String value, String query) {
        // A null query also fails, while an empty query matches every non-null value.
        if (value == null || query == null)
            return false;
        return value.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }
}
