/*
 * Recycles the bitmaps of an array of drawables: each non-null drawable loses its callback before
 * its bitmap is recycled, and every slot and then the argument are cleared. run expects args[0] to
 * hold the array.
 */
package com.brilaro.PhotoMemes.engine;

import android.graphics.drawable.BitmapDrawable;

import com.brilaro.PhotoMemes.sync.MyJob;

final class ImageFetcher$5 extends MyJob<BitmapDrawable[]>
{

    protected ImageFetcher$5()
    {
        super(null);
    }

    @Override
    public void run()
    {
        BitmapDrawable[] drawables = args[0];
        int length = drawables.length;
        for (int i = 0; i < length; i++)
        {
            BitmapDrawable drawable = drawables[i];
            if (drawable != null)
            {
                drawable.setCallback(null);
                drawable.getBitmap().recycle();
            }
            drawables[i] = null;
        }

        args[0] = null;
    }
}
