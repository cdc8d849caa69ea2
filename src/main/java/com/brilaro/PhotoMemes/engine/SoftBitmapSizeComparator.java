/*
 * Orders soft references to bitmaps: cleared references sort first, live bitmaps sort by the byte
 * size MemeUtils.getBitmapSize reports, and equal sizes sort by hashCode.
 */
package com.brilaro.PhotoMemes.engine;

import android.graphics.Bitmap;

import com.brilaro.PhotoMemes.util.MemeUtils;

import java.lang.ref.SoftReference;
import java.util.Comparator;

final class SoftBitmapSizeComparator implements Comparator
{
    /**
     * For example, sizes 4000 and 1000 return 1, and a cleared first reference against a live one
     * returns -1.
     */
    public int compareBySize(SoftReference<Bitmap> p1, SoftReference<Bitmap> p2)
    {
        Bitmap b1 = p1.get();
        Bitmap b2 = p2.get();

        if (b1 == null && b2 == null)
            return 0;
        else if (b1 != null && b2 == null)
            return 1;
        else if (b1 == null && b2 != null)
            return -1;

        int sz1 = MemeUtils.getBitmapSize(b1);
        int sz2 = MemeUtils.getBitmapSize(b2);
        if (sz1 > sz2)
            return 1;
        else if (sz1 < sz2)
            return -1;
        else if (b1.hashCode() < b2.hashCode())
            return -1;
        else if (b1.hashCode() > b2.hashCode())
            return 1;
        else
            return 0;
    }

    @Override
    public int compare(Object o, Object t1) {
        // Both arguments must be SoftReference instances, or the casts throw ClassCastException.
        return compareBySize((SoftReference)o, (SoftReference)t1);
    }
}
