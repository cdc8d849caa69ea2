/*
 * Sorts shared JSON items by ascending share_time, with a missing time counting as 0. Ties are
 * broken by title using String.compareTo, so case matters and items without a title come first.
 */
package com.brilaro.PhotoMemes.model;

import java.util.Comparator;

import org.json.JSONObject;

import com.brilaro.PhotoMemes.util.MemeUtils;

class ShareTitleComparator implements Comparator<JSONObject> {
    public int compare(JSONObject object1, JSONObject object2) {
        int order1 = object1.optInt("share_time", 0);
        int order2 = object2.optInt("share_time", 0);
        String title1 = MemeUtils.optStringOrNull(object1, "title");
        String title2 = MemeUtils.optStringOrNull(object2, "title");

        if (order1 < order2) {
            return -1;
        } else if (order1 > order2) {
            return 1;
        } else {
            // A missing title sorts before any title when the times tie.
            if (title1 == null) {
                return title2 == null ? 0 : -1;
            }
            // Reaching this line means title1 is present, so a null title2 puts object2 first.
            if (title2 == null) {
                return 1;
            }
            return title1.compareTo(title2);
        }
    }
}
