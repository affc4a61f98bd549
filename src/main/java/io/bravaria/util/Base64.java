package io.bravaria.util;

// Hands the work on to Android's decoder, which skips characters outside the alphabet: web safe input is checked first.
public class Base64 {
    /**
     * Uses the standard alphabet.
     */
    public static byte[] decode(String s) throws Base64DecoderException {
        return decode(s.getBytes(), android.util.Base64.DEFAULT);
    }

    public static byte[] decodeWebSafe(byte[] source) throws Base64DecoderException {
        // Only URL-safe letters, then trailing padding, pass; a '+', '/' or space anywhere fails.
        if (!new String(source).matches("[A-Za-z0-9_-]*=*"))
            throw new Base64DecoderException("Bad web safe Base64 input");
        return decode(source, android.util.Base64.URL_SAFE);
    }

    static byte[] decode(byte[] source, int flags) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(source, flags);
        } catch (IllegalArgumentException e) {
            // Bad input reaches callers as the checked exception.
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
