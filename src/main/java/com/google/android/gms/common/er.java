/*
 * Matches ep and eq: bytes are passed to g.bc's constructor, and b() returns g.a.a's output.
 */
package com.google.android.gms.common;

final class er extends g.bc {
    er(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
