/* Stand-in for a part of Google Play services (not served by Maven Central): only the members
 * that com.google.android.gms.common calls. */
package g;

public abstract class bc {
    protected final byte[] bytes;

    protected bc(byte[] bytes) {
        this.bytes = bytes;
    }

    protected byte[] b() {
        return bytes;
    }
}
