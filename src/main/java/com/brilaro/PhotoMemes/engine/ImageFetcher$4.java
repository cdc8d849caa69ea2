/*
 * Frees the native bitmap held by the single argument, then clears the slot so the job keeps no
 * reference to it.
 */
package com.brilaro.PhotoMemes.engine;

import com.brilaro.PhotoMemes.sync.MyJob;
import com.jni.bitmap_operations.JniBitmapHolder;

final class ImageFetcher$4 extends MyJob<JniBitmapHolder>
{
    ImageFetcher$4(JniBitmapHolder... holders)
    {
        super(holders);
    }

    @Override
    public void run()
    {
        args[0].freeBitmap();
        args[0] = null;
    }
}
