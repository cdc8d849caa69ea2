/*
 * Recycles every non-null bitmap in the argument array, clears each slot and then drops the array
 * from the job.
 */
package com.brilaro.PhotoMemes.engine;

import android.graphics.Bitmap;

import com.brilaro.PhotoMemes.sync.MyJob;

final class ImageFetcher$6 extends MyJob<Bitmap[]>
{
    ImageFetcher$6(Bitmap[]... bitmaps)
    {
        super(bitmaps);
    }

    @Override
    public void run()
    {
        Bitmap[] bitmaps = args[0];
        int length = bitmaps.length;
        for (int i = 0; i < length; i++)
        {
            Bitmap bitmap = bitmaps[i];
            if (bitmap != null)
                bitmap.recycle();
            bitmaps[i] = null;
        }

        args[0] = null;
    }
}
