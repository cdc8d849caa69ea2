/*
 * Same shape as dv and dw: hands its bytes to g.bc, and b() returns g.a.a's result.
 */
package com.google.android.gms.common;

final class dx extends g.bc {
    dx(byte[] data) {
        super(data);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
