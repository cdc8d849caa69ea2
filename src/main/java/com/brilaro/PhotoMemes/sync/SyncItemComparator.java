/*
 * Orders sync item JSON objects by "day", then "mtime", then "sid", then "action", so items sort
 * chronologically with stable tie-breaks. The raw compare casts both arguments to JSONObject and
 * delegates to compareItems. A missing numeric field counts as 0.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.Comparator;

import org.json.JSONObject;

import com.brilaro.PhotoMemes.util.MemeUtils;

class SyncItemComparator implements Comparator {

    final SyncManager2 controller;

    SyncItemComparator(SyncManager2 controller) {
        this.controller = controller;
    }

    public int compareItems(JSONObject c1, JSONObject c2) {

        int r = 1;

        int t1_user = MemeUtils.optIntOrDefault(c1, "day", 0);
        int t1 = MemeUtils.optIntOrDefault(c1, "mtime", 0);
        int actionType = MemeUtils.optIntOrDefault(c1, "action", 0);
        String sid1 = MemeUtils.optStringOrNull(c1, "sid");
        int t2_user = MemeUtils.optIntOrDefault(c2, "day", 0);
        int t2 = MemeUtils.optIntOrDefault(c2, "mtime", 0);
        int actionType2 = MemeUtils.optIntOrDefault(c2, "action", 0);
        String sid2 = MemeUtils.optStringOrNull(c2, "sid");

        // Day outranks every other field: day 3 against day 5 returns -1 even when the first
        // item's mtime is larger.
        if (t1_user != t2_user) {
            // compare the day
            return t1_user > t2_user ? 1 : -1;
        }

        else if (t1 == t2) {

            // compare the sid
            int cmp = sid1 == null ? (sid2 == null ? 0 : -1) : (sid2 == null ? 1 : sid1.compareTo(sid2));
            // A null sid sorts before any non-null sid. cmp keeps String.compareTo's full value,
            // so the result here may be any int, not just -1 or 1.
            if (cmp == 0) {

                if (actionType == actionType2) {
                    return 0;
                } else {
                    // compare the action
                    return actionType > actionType2 ? 1 : -1;
                }

            } else {
                r = cmp;
            }


        } else {
            // compare the mtime
            r = t1 > t2 ? 1 : -1;
        }

        return r;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Either argument that is not a JSONObject throws ClassCastException.
        return compareItems((JSONObject)o1, (JSONObject)o2);
    }
}
