package com.google.android.gms.common;

final class dl extends g.bc {

    dl(byte[] bytes)
    {
        super(bytes);
    }

    @Override
    protected byte[] b()
    {
        return g.a.a("");
    }
}
