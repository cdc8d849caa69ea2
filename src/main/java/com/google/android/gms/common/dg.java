/*
 * Subclass of g.bc that passes its byte array to the superclass and overrides b() to return
 * g.a.a's result.
 */
package com.google.android.gms.common;

final class dg extends g.bc {
    dg(final byte[] arr) {
        super(arr);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
