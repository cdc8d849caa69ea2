/*
 * Stores a byte array via ByteArrayHolder and replaces getBytes.
 */
package com.google.android.gms.common;

import codec.ByteArrayHolder;
import codec.StringBytesCodec;

final class eo extends ByteArrayHolder {

    eo(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] getBytes() {
        // Does not use the bytes passed to the constructor; decodes a constant literal.
        return StringBytesCodec.decode("");
    }
}
