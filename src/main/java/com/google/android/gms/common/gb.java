package com.google.android.gms.common;

import util.ByteArrayHolder;
import util.StringBytesCodec;

final class gb extends ByteArrayHolder {

    gb(final byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] computeValue() {
        return StringBytesCodec.encode("");
    }
}
