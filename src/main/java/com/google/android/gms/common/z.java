package com.google.android.gms.common;

import core.ByteArrayHolder;
import core.StringBytesCodec;

/**
 * Wrapper di un array di byte; i byte predefiniti sono ricavati da una stringa vuota.
 */
final class z extends ByteArrayHolder {
    z(byte[] cert) {
        super(cert);
    }

    @Override
    protected final byte[] defaultBytes() {
        return StringBytesCodec.toBytes("");
    }
}
