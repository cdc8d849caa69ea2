/*
 * Stores the given bytes through the ByteArrayHolder constructor and overrides defaultValue to
 * encode a fixed string literal.
 */
package com.google.android.gms.common;

import codec.ByteArrayHolder;
import codec.StringBytesCodec;

final class ee extends ByteArrayHolder {
    ee(byte[] bytes) {
        super(bytes);
    }

    @Override // codec.ByteArrayHolder
    protected byte[] defaultValue() {
        return StringBytesCodec.toBytes("");
    }
}
