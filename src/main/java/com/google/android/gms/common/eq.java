/*
 * Same structure as ep: bytes go to the g.bc constructor, and b() yields whatever g.a.a returns.
 */
package com.google.android.gms.common;

final class eq extends g.bc {
    eq(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
