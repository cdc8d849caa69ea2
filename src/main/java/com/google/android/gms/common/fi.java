/*
 * Holds the given bytes through ByteArrayHolder and overrides its getBytes method.
 */
package com.google.android.gms.common;

import util.ByteArrayHolder;
import util.StringBytesCodec;

final class fi extends ByteArrayHolder {
    fi(byte[] byts) {
        super(byts);
    }

    @Override
    protected byte[] getBytes() {
        // Ignores the constructor's bytes and depends only on this literal.
        return StringBytesCodec.decode("");
    }
}
