/*
 * Hands its byte array to g.bc and overrides b() to return g.a.a("").
 */
package com.google.android.gms.common;

final class ah extends g.bc {

    ah(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
