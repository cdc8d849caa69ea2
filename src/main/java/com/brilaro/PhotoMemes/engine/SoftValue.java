/*
 * Holds a value softly, so the collector may clear it under memory pressure.
 */
package com.brilaro.PhotoMemes.engine;

import java.lang.ref.SoftReference;

class SoftValue<T> extends SoftReference<T> {

    public SoftValue(final T value) {
        super(value);
    }
}
