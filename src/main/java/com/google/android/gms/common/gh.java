/*
 * Wraps the bytes given to its constructor in ByteArrayHolder and supplies its own fixed bytes
 * through b.
 */
package com.google.android.gms.common;

import bytes.ByteArrayHolder;
import bytes.StringBytesCodec;

final class gh extends ByteArrayHolder {
    gh(byte[] keyBytes) {
        super(keyBytes);
    }

    @Override
    protected byte[] b() {
        return StringBytesCodec.encode("");
    }
}
