/* Stand-in for a part of Google Play services (not served by Maven Central): only the members
 * that com.google.android.gms.common calls. */
package core;

import java.nio.charset.StandardCharsets;

public final class StringBytesCodec {
    private StringBytesCodec() {
    }

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
