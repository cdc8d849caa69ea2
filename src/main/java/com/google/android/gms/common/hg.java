/*
 * Hands its bytes to the g.bc constructor and overrides b() to return the array g.a.a produces
 * from a constant string.
 */
package com.google.android.gms.common;

final class hg extends g.bc {

    hg(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
