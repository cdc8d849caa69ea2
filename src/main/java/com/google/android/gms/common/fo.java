/*
 * Specializes ByteArrayHolder, handing the given array directly to the superclass constructor.
 */
package com.google.android.gms.common;

import bytes.ByteArrayHolder;
import bytes.StringBytesCodec;

final class fo extends ByteArrayHolder
{
    fo(final byte[] array)
    {
        super(array);
    }

    @Override
    protected byte[] loadBytes()
    {
        // Result comes from StringBytesCodec decoding a constant literal.
        return StringBytesCodec.decode("");
    }
}
