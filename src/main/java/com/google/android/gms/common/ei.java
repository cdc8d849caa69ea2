/*
 * Wraps a byte array through ByteArrayHolder and defines buildBytes through StringBytesCodec.
 */
package com.google.android.gms.common;

import codec.ByteArrayHolder;
import codec.StringBytesCodec;

final class ei extends ByteArrayHolder {
    ei(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] buildBytes() {
        // Built bytes are the decoding of a literal.
        return StringBytesCodec.decode("");
    }
}
