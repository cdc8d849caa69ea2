package com.google.android.gms.common;

import util.ByteArrayHolder;
import util.StringBytesCodec;

final class gg extends ByteArrayHolder {

    gg(final byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] computeValue() {
        return StringBytesCodec.encode("");
    }
}
