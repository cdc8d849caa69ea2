/*
 * Hands its constructor bytes to ByteArrayHolder and overrides createBytes with a string-derived
 * value.
 */
package com.google.android.gms.common;

import bytes.ByteArrayHolder;
import bytes.StringBytesCodec;

final class fw extends ByteArrayHolder {
    fw(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] createBytes() {
        // Bytes come from StringBytesCodec encoding a fixed literal.
        return StringBytesCodec.toBytes("");
    }
}
