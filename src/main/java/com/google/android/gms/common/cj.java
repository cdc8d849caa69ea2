/*
 * Passes the given bytes to the parent and overrides b() with fixed-string bytes.
 */
package com.google.android.gms.common;

final class cj extends g.bc {
    cj(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] b() {
        return g.a.a("");
    }
}
