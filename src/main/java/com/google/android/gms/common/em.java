/*
 * Passes its byte array to ByteArrayHolder and overrides getBytes.
 */
package com.google.android.gms.common;

import codec.ByteArrayHolder;
import codec.StringBytesCodec;

final class em extends ByteArrayHolder {

    em(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] getBytes() {
        // The result ignores the constructor's bytes and comes from decoding a fixed literal.
        return StringBytesCodec.decode("");
    }
}
