/*
 * Orders photo bundles newest first by their DayInfo day and then their time; compare casts both
 * arguments to Bundle.
 */
package com.brilaro.PhotoMemes.model;

import android.os.Bundle;

import com.brilaro.PhotoMemes.engine.DayInfo;

import java.util.Comparator;

class DayComparator implements Comparator
{
    final PhotoPickerAdapter owner;
    
    DayComparator(final PhotoPickerAdapter owner) {
        this.owner = owner;
    }
    
    // newest first: by day, then by time of day
    public int compareDays(final Bundle bundle, final Bundle bundle2) {
        // n starts at -1, so a larger day returns -1 without checking times and sorts first.
        // Example: on the same day, time 1430 against 905 gives -1.
        int n = -1;
        final int day = DayInfo.getDay(bundle);
        final int time = DayInfo.getTime(bundle);
        final int day2 = DayInfo.getDay(bundle2);
        final int time2 = DayInfo.getTime(bundle2);
        if (day <= day2) {
            if (day < day2) {
                n = 1;
            }
            else if (time > time2) {
                n = -1;
            }
            else if (time < time2) {
                n = 1;
            }
            else {
                n = 0;
            }
        }
        return n;
    }
    
    @Override
    public int compare(final Object o, final Object o2) {
        return this.compareDays((Bundle)o, (Bundle)o2);
    }
}
