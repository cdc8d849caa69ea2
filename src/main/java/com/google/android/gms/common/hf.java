/*
 * Subclass of g.bc that forwards its byte array upward and answers b() with the result of g.a.a on
 * a constant string.
 */
package com.google.android.gms.common;

final class hf extends g.bc {

    hf(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
