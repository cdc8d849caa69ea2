/*
 * Hands the constructor's byte array to superclass g.bc and supplies its own b() override.
 */
package com.google.android.gms.common;

final class hj extends g.bc {
    hj(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
