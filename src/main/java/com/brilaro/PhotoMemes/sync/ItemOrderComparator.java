/*
 * Sorts JSON change items by "mtime" ascending, then by "sid" string order, then by "action"
 * ascending, with a missing mtime or action read as 0. The raw compare method casts both arguments
 * to JSONObject and hands them to compareItems.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.Comparator;

import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

class ItemOrderComparator implements Comparator
{
    final ShareSyncManager owner;
    ItemOrderComparator(ShareSyncManager owner)
    {
        super();
        this.owner = owner;
    }

    public int compareItems(JSONObject arg0, JSONObject arg1)
    {
        int mtime0 = MemeUtils.optIntOrDefault(arg0, "mtime", 0);
        int action0 = MemeUtils.optIntOrDefault(arg0, "action", 0);
        String sid0 = MemeUtils.optStringOrNull(arg0, "sid");
        int mtime1 = MemeUtils.optIntOrDefault(arg1, "mtime", 0);
        int action1 = MemeUtils.optIntOrDefault(arg1, "action", 0);
        String sid1 = MemeUtils.optStringOrNull(arg1,"sid");

        if (mtime0 > mtime1)
            return 1;
        if (mtime0 < mtime1)
            return -1;

        // Reached only when the mtimes tie; String.compareTo then orders the sids, so both items
        // need a sid at this point.
        int result = sid0.compareTo(sid1);
        if (result != 0)
            return result;
        if (action0 > action1)
            return 1;
        if (action0 < action1)
            return -1;
        return 0;
    }

    @Override
    public int compare(Object arg0, Object arg1) {

        return compareItems((JSONObject) arg0, (JSONObject) arg1);
    }
}
