/*
 * Orders calendar infos by owner, ignoring case. Infos whose owner strings are equal are ordered
 * by ascending rowId, compared without subtraction so that large ids cannot overflow.
 */
package com.brilaro.PhotoMemes.model;

import java.util.Comparator;

class LabelOrderComparator implements Comparator<CalendarInfo> {
    public int compare(CalendarInfo object1, CalendarInfo object2) {
        if (object1.owner.equals(object2.owner)) {
            if (object1.rowId < object2.rowId) {
                return -1;
            } else if (object1.rowId > object2.rowId) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return object1.owner.compareToIgnoreCase(object2.owner);
        }
    }
}
