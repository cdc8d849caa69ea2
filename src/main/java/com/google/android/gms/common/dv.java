/*
 * Passes a byte array to the g.bc superclass and overrides b() to return the result of g.a.a.
 */
package com.google.android.gms.common;

final class dv extends g.bc {
    dv(byte[] data) {
        super(data);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
