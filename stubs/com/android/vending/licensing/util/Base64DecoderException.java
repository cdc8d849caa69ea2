/* Stand-in for the Play licensing library's util classes (not served by a registry): thrown for text that is not
 * Base64. */
package com.android.vending.licensing.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
