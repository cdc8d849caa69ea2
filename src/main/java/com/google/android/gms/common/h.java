/*
 * Passes the given bytes to ByteArrayHolder, and b yields a constant string that StringBytesCodec
 * converts to bytes.
 */
package com.google.android.gms.common;

import bytes.ByteArrayHolder;
import bytes.StringBytesCodec;

final class h extends ByteArrayHolder {
    h(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return StringBytesCodec.encode("");
    }
}
