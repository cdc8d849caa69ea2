/*
 * Subclass of ByteArrayHolder that stores a supplied byte array and supplies its own default
 * bytes.
 */
package com.google.android.gms.common;

import codec.ByteArrayHolder;
import codec.StringBytesCodec;

final class ec extends ByteArrayHolder {
    ec(byte[] bytes) {
        super(bytes);
    }

    @Override // codec.ByteArrayHolder
    protected byte[] defaultValue() {
        return StringBytesCodec.toBytes("");
    }
}
