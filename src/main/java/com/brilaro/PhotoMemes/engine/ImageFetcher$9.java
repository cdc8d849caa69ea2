/*
 * Clears the image of every live view registered under the integer key in ImageFetcher.viewsByKey,
 * then removes that key. Weak references whose view was already collected are skipped, and an
 * unknown key does nothing.
 */
package com.brilaro.PhotoMemes.engine;

import android.widget.ImageView;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.lang.ref.WeakReference;
import java.util.HashSet;

final class ImageFetcher$9 extends MyJob<Integer>
{
    ImageFetcher$9(Integer... keys)
    {
        super(keys);
    }

    @Override
    public void run()
    {
        int key = args[0];
        HashSet views = (HashSet) ImageFetcher.viewsByKey.get(key);
        if (views != null)
        {
            for (Object item : views)
            {
                ImageView imageView = (ImageView) ((WeakReference) item).get();
                if (imageView != null)
                    imageView.setImageDrawable(null);
            }
            ImageFetcher.viewsByKey.remove(key);
        }
    }
}
