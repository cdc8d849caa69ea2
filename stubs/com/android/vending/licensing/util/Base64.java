/* Stand-in for the Play licensing library's util classes (not served by a registry): standard Base64 with '='
 * padding and no line breaks, handed on to android.util.Base64. */
package com.android.vending.licensing.util;

public final class Base64 {
    private Base64() {
    }

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("bad Base64 text", e);
        }
    }
}
