/*
 * Hands its byte array to g.bc and overrides b() to return g.a.a("").
 */
package com.google.android.gms.common;

final class as extends g.bc {

    as(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
