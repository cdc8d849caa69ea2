/*
 * Subclasses ByteArrayHolder, passing the constructor's array unchanged to the superclass
 * constructor.
 */
package com.google.android.gms.common;

import bytes.ByteArrayHolder;
import bytes.StringBytesCodec;

final class fm extends ByteArrayHolder
{
    fm(final byte[] array)
    {
        super(array);
    }

    @Override
    protected byte[] loadBytes()
    {
        // Bytes come from decoding a constant string literal.
        return StringBytesCodec.decode("");
    }
}
