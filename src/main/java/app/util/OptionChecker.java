/*
 * One static lookup that answers whether a comma-separated option list names a given option
 * number.
 */
package app.util;

/**
 * Tells whether the server offers an option. The server's options are a list of option numbers
 * separated by commas (e.g. "900100,900200").
 */
public class OptionChecker {

    /**
     * True when the list holds the option; when the server sent no list (null or blank) the
     * answer is defaultValue.
     */
    public static boolean hasOption(String options, int option, boolean defaultValue) {
        if (options == null || options.trim().isEmpty()) {
            return defaultValue;
        }
        for (String item : options.split(",")) {
            // Items are trimmed before the compare, so "900100, 900200" matches 900200. The option
            // is compared as its decimal text, so an item "0900200" does not match.
            if (item.trim().equals(String.valueOf(option))) {
                return true;
            }
        }
        return false;
    }
}
