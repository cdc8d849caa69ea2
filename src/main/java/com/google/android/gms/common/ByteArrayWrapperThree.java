/*
 * Subclass of ByteArrayHolder whose getBytes override returns StringBytesCodec's encoding of a
 * string literal instead of the constructor's bytes.
 */
package com.google.android.gms.common;

import bytes.ByteArrayHolder;
import bytes.StringBytesCodec;

final class ByteArrayWrapperThree extends ByteArrayHolder {
    ByteArrayWrapperThree(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] getBytes() {
        return StringBytesCodec.encode("");
    }
}
