/*
 * An LRU cache of month models that reports every removed or replaced entry to its MonthCache,
 * passing the key only when the replacement covers a different month.
 */
package com.brilaro.PhotoMemes.model;

import android.support.v4.util.LruCache;

class MonthLruCache extends LruCache<Integer, SingleMonthModel>  {
  final MonthCache owner;

  MonthLruCache(MonthCache cache, int capacity) {
    super(capacity);
    owner = cache;
  }
  
  @Override protected void entryRemoved(boolean evicted, Integer key, SingleMonthModel oldValue, SingleMonthModel newValue) {
	  int newMonth = newValue != null ? newValue.getYearMonth() : 0;
	  int oldMonth = oldValue != null ? oldValue.getYearMonth() : 0;
	  owner.releaseMonth(oldValue, newMonth != oldMonth ? key : null);
  }

}
