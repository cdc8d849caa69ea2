package com.google.android.gms.common;

final class dh extends g.bc {

    dh(byte[] hash) {
        super(hash);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
