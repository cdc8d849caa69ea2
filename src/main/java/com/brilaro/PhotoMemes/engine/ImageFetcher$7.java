/*
 * Frees the native bitmap of every holder in the argument array and clears the slots; each entry
 * must be non-null, as none is checked.
 */
package com.brilaro.PhotoMemes.engine;

import com.brilaro.PhotoMemes.sync.MyJob;
import com.jni.bitmap_operations.JniBitmapHolder;

final class ImageFetcher$7 extends MyJob<JniBitmapHolder[]>
{
    ImageFetcher$7(JniBitmapHolder[]... holders)
    {
        super(holders);
    }

    @Override
    public void run()
    {
        JniBitmapHolder[] holders = args[0];
        int length = holders.length;
        for (int i = 0; i < length; i++)
        {
            holders[i].freeBitmap();
            holders[i] = null;
        }

        args[0] = null;
    }
}
