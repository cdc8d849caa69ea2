/*
 * Subclass of g.bc whose constructor forwards its bytes to the superclass and whose b() override
 * returns g.a.a's result.
 */
package com.google.android.gms.common;

final class ep extends g.bc {
    ep(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
