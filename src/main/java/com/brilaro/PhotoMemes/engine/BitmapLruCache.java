/*
 * Least-recently-used cache of bitmaps keyed by string, whose capacity is counted in the units
 * MemeUtils.getBitmapSize returns rather than in entries.
 */
package com.brilaro.PhotoMemes.engine;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.brilaro.PhotoMemes.util.MemeUtils;

final class BitmapLruCache extends LruCache<String, Bitmap>
{
    BitmapLruCache(int maxSize)
    {
        super(maxSize);
    }

    @Override
    protected Bitmap create(String key)
    {
        return createBitmap(key);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue)
    {
        onEvicted(evicted, key, oldValue, newValue);
    }

    @Override
    protected int sizeOf(String key, Bitmap value)
    {
        return bitmapSize(key, value);
    }

    protected int bitmapSize(String key, Bitmap value)
    {
        if (value != null)
            return MemeUtils.getBitmapSize(value);
        return 1;
    }

    protected Bitmap createBitmap(String key)
    {
        // Returning null makes get on a missing key return null without inserting anything.
        return null;
    }

    /**
     * Removals and evictions trigger no extra work.
     */
    protected void onEvicted(boolean evicted, String key, Bitmap oldValue, Bitmap newValue)
    {
    }
}
