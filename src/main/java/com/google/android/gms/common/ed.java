/*
 * Holds a byte array via ByteArrayHolder, with default bytes produced by StringBytesCodec from a
 * string literal.
 */
package com.google.android.gms.common;

import codec.ByteArrayHolder;
import codec.StringBytesCodec;

final class ed extends ByteArrayHolder {
    ed(byte[] bytes) {
        super(bytes);
    }

    @Override // codec.ByteArrayHolder
    protected byte[] defaultValue() {
        return StringBytesCodec.toBytes("");
    }
}
