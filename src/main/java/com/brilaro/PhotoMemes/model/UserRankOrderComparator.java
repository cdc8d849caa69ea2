/*
 * Orders users by ascending friendSince. Comparing instead of subtracting cannot overflow, so
 * values far apart still sort correctly.
 */
package com.brilaro.PhotoMemes.model;

import java.util.Comparator;

class UserRankOrderComparator implements Comparator<ApusUser> {

    public int compare(ApusUser object1, ApusUser object2) {
        return object1.friendSince > object2.friendSince ? 1 : object1.friendSince < object2.friendSince ? -1
                : 0;
    }
}
