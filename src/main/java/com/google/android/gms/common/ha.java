/*
 * Extends g.bc, passing the constructor's bytes to the superclass and overriding b() to return
 * what g.a.a gives for its literal argument.
 */
package com.google.android.gms.common;

final class ha extends g.bc {

    ha(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
