/*
 * Final ByteArrayHolder subclass; its constructor passes the given array straight to the
 * superclass.
 */
package com.google.android.gms.common;

import bytes.ByteArrayHolder;
import bytes.StringBytesCodec;

final class EmptyStringBytesU extends ByteArrayHolder {
    EmptyStringBytesU(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] getBytes() {
        // Each call builds its result anew by decoding the literal through StringBytesCodec.
        return StringBytesCodec.decode("");
    }
}
