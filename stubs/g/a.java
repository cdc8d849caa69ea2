/* Stand-in for a part of Google Play services (not served by Maven Central): only the members
 * that com.google.android.gms.common calls. */
package g;

import java.nio.charset.StandardCharsets;

public final class a {
    private a() {
    }

    public static byte[] a(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
