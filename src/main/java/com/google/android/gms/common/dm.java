package com.google.android.gms.common;

final class dm extends g.bc {

    dm(byte[] bytes)
    {
        super(bytes);
    }

    @Override
    protected byte[] b()
    {
        return g.a.a("");
    }
}
