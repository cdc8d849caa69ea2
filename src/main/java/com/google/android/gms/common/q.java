/*
 * Byte-array holder whose default bytes are produced by StringBytesCodec encoding a string
 * constant.
 */
package com.google.android.gms.common;

import bytes.ByteArrayHolder;
import bytes.StringBytesCodec;

final class q extends ByteArrayHolder {
    q(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] defaultBytes() {
        return StringBytesCodec.encode("");
    }
}
