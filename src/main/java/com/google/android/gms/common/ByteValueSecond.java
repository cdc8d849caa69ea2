/*
 * Package-private ByteArrayHolder subclass: the constructor passes its array to the holder, and
 * defaultBytes returns StringBytesCodec's encoding of "".
 */
package com.google.android.gms.common;

import bytes.ByteArrayHolder;
import bytes.StringBytesCodec;

final class ByteValueSecond extends ByteArrayHolder {
    ByteValueSecond(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] defaultBytes() {
        return StringBytesCodec.encode("");
    }
}
