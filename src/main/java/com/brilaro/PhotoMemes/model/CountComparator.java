/*
 * Orders album bundles by their "count" value, largest first. A missing count is treated as 0 and
 * equal counts compare as equal; compare casts both arguments to Bundle.
 */
package com.brilaro.PhotoMemes.model;

import android.os.Bundle;

import java.util.Comparator;

final class CountComparator implements Comparator
{
    public int compareCounts(final Bundle bundle, final Bundle bundle2) {
        int n = 0;
        final int int1 = bundle.getInt("count", 0);
        final int int2 = bundle2.getInt("count", 0);
        if (int1 > int2) {
            n = -1;
        }
        else if (int1 < int2) {
            n = 1;
        }
        return n;
    }
    
    @Override
    public int compare(final Object o, final Object o2) {
        return this.compareCounts((Bundle)o, (Bundle)o2);
    }
}
