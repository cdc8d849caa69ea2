/* Stand-in for the Play licensing library (not served by a registry): turns stored values into text that only this
 * app on this device reads back. */
package com.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original);

    String unobfuscate(String obfuscated);
}
