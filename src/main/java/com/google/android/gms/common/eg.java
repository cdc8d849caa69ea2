/*
 * Forwards the given bytes to ByteArrayHolder and overrides buildBytes with codec-decoded output.
 */
package com.google.android.gms.common;

import codec.ByteArrayHolder;
import codec.StringBytesCodec;

final class eg extends ByteArrayHolder {
    eg(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] buildBytes() {
        // Output comes from StringBytesCodec.decode on a literal.
        return StringBytesCodec.decode("");
    }
}
