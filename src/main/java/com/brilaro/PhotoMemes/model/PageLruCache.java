/*
 * LRU of DayModel pages sized by entry count; a miss creates nothing, and each page evicted for
 * space or by evictAll goes to the owner's releasePage.
 */
package com.brilaro.PhotoMemes.model;

import android.support.v4.util.LruCache;

class PageLruCache extends LruCache<String, DayModel> {
    final PageCache owner;

    PageLruCache(PageCache owner, int maxSize) {
        super(maxSize);
        this.owner = owner;
    }

    @Override protected int sizeOf(String k, DayModel v) {
        return 1;
    }

    protected DayModel createPage(String date) {
        return null;
    }

    @Override protected void entryRemoved(boolean evicted, String k, DayModel evicd, DayModel newValue) {
        // Removals and replacements report evicted as false and skip release.
        if (evicted && evicd != newValue) {
            owner.releasePage(evicd);
        }

    }

    @Override protected DayModel create(String key) {
        return createPage(key);
    }

}
