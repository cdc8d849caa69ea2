/*
 * Same shape as dv: hands its bytes to g.bc, and b() returns g.a.a's result.
 */
package com.google.android.gms.common;

final class dw extends g.bc {
    dw(byte[] data) {
        super(data);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
