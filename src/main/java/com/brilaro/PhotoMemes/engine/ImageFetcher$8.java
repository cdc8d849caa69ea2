/*
 * Frees the native bitmap of the single argument when it is not null; a non-null argument must be
 * a JniBitmapHolder, or the cast throws.
 */
package com.brilaro.PhotoMemes.engine;

import com.brilaro.PhotoMemes.sync.MyJob;
import com.jni.bitmap_operations.JniBitmapHolder;

final class ImageFetcher$8 extends MyJob<Object>
{
    ImageFetcher$8(Object... objects)
    {
        super(objects);
    }

    @Override
    public void run()
    {
        JniBitmapHolder holder;
        if (args[0] != null)
            holder = (JniBitmapHolder) args[0];
        else
            holder = null;
        if (holder != null)
            holder.freeBitmap();
        args[0] = null;
    }
}
