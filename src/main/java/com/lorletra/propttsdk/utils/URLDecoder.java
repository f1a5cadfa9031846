/*
 * Null-tolerant wrapper around java.net.URLDecoder with the charset fixed to UTF-8.
 */
package com.lorletra.propttsdk.utils;

import java.io.UnsupportedEncodingException;

/**
 * URL decoding with UTF-8 that never throws.
 */
public class URLDecoder {

    /**
     * Decodes %xx escapes and '+' as UTF-8. Malformed input is returned unchanged.
     */
    public static String decode(String s) {
        // Null input gives null output, never an exception.
        if (s == null) {
            return null;
        }
        try {
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A bad escape such as "%zz" raises IllegalArgumentException, and the raw string is
            // the fallback.
            return s;
        }
    }
}
