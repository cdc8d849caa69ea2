/*
 * Hands its byte array to ByteArrayHolder and overrides b with a constant string encoded by
 * StringBytesCodec.
 */
package com.google.android.gms.common;

import bytes.ByteArrayHolder;
import bytes.StringBytesCodec;

final class gz extends ByteArrayHolder {
    gz(byte[] keyBytes) {
        super(keyBytes);
    }

    @Override
    protected byte[] b() {
        return StringBytesCodec.encode("");
    }
}
