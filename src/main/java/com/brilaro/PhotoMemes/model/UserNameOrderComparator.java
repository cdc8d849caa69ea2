/*
 * Orders users by nickname with String.compareTo, which is case-sensitive and goes by character
 * code. A null nickname throws.
 */
package com.brilaro.PhotoMemes.model;

import java.util.Comparator;

class UserNameOrderComparator implements Comparator<ApusUser> {

    public int compare(ApusUser object1, ApusUser object2) {
        return object1.nickname.compareTo(object2.nickname);
    }
}
