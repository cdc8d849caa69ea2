package com.google.android.gms.common;

import util.ByteArrayHolder;
import util.StringBytesCodec;

final class ga extends ByteArrayHolder {

    ga(final byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] computeValue() {
        return StringBytesCodec.encode("");
    }
}
