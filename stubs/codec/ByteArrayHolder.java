/* Stand-in for a part of Google Play services (not served by Maven Central): only the members
 * that com.google.android.gms.common calls. */
package codec;

public abstract class ByteArrayHolder {
    protected final byte[] bytes;

    protected ByteArrayHolder(byte[] bytes) {
        this.bytes = bytes;
    }

    protected byte[] defaultValue() {
        return bytes;
    }

    protected byte[] buildBytes() {
        return bytes;
    }

    protected byte[] getBytes() {
        return bytes;
    }
}
