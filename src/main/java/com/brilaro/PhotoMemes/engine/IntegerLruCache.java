/*
 * Least-recently-used cache of integers keyed by string, where each entry's value is also its
 * size, so maxSize bounds the sum of stored values. Entries pushed out by that limit have their
 * key passed to ImageFetcher.removeHolder.
 */
package com.brilaro.PhotoMemes.engine;

import android.support.v4.util.LruCache;

final class IntegerLruCache extends LruCache<String,Integer>
{
    IntegerLruCache(int maxSize)
    {
        super(maxSize);
    }

    @Override
    protected Integer create(String key)
    {
        return createValue(key);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Integer oldValue, Integer newValue)
    {
        onEvicted(evicted, key, oldValue, newValue);
    }

    @Override
    protected int sizeOf(String key, Integer value)
    {
        // With maxSize 100, holding 60 and then adding 50 makes the total 110, so the least
        // recently used entry, the 60, is evicted.
        return sizeOfValue(key, value);
    }

    protected int sizeOfValue(String key, Integer value)
    {
        if (value != null)
            return value;
        return 1;
    }

    protected Integer createValue(String key)
    {
        return null;
    }

    protected void onEvicted(boolean evicted, String key, Integer oldValue, Integer newValue)
    {
        // Only evictions reach ImageFetcher; an explicit remove or replacing a key's value does
        // not.
        if (evicted)
        {
            ImageFetcher.removeHolder(key, true);
        }
    }

}
