/*
 * Encodes and decodes Base64 through java.util.Base64, using bit flags to choose the URL-safe
 * alphabet and unpadded output; the decoders accept input with or without padding.
 */
package com.meldebex.nextron;

class Base64 { static final int NO_WRAP = 2, NO_PADDING = 1, URL_SAFE = 8;
    static String encodeToString(byte[] data, int flags) {
        java.util.Base64.Encoder e = (flags & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
        if ((flags & NO_PADDING) != 0) e = e.withoutPadding(); return e.encodeToString(data);
    }
    static byte[] decode(String data, int flags) {
        return (flags & URL_SAFE) != 0 ? java.util.Base64.getUrlDecoder().decode(data) : java.util.Base64.getDecoder().decode(data);
    } }
