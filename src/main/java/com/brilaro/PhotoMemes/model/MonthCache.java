/*
 * Keeps up to five month models of one calendar in an LRU cache keyed by yyyymm month numbers,
 * creates them on demand and passes their load results to registered MonthListeners. applyChanges
 * merges sync feedback into per-month sets of new and updated days. flushPending then hands those
 * sets to the sync handler together with the pending delete and update sets, and onFinished tags
 * each loaded day with its pending state. The cachedMonths set mirrors the cache's keys so months
 * can be walked, and MonthLruCache keeps it in step through releaseMonth when entries drop out.
 * Removals clear days from cached months and from every pending structure before listeners are
 * told.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.LruCache;

import com.brilaro.PhotoMemes.engine.DataHolder;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.util.MemeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthCache implements CursorModel.CursorModelListener {
	
	/**
	 * Capacity 5, with LruCache's default size of 1 per entry, so creating a sixth month evicts
	 * the least recently used one.
	 */
	private final LruCache<Integer, SingleMonthModel> cache;
	private Context context = null;
	/**
	 * Month keys currently cached: getMonth adds them, and releaseMonth and evictExcept remove
	 * them.
	 */
	private final HashSet<Integer> cachedMonths = new HashSet<Integer>();
	private final long calendarId;
	
	/**
	 * Day numbers, as read by DayInfo.getDay, that onFinished tags as 1 and 2 respectively. A day
	 * in both sets is tagged 1.
	 */
	private final HashSet<Long> pendingDeletes = new HashSet<Long>();
	private final HashSet<Long> pendingUpdates = new HashSet<Long>();
	/**
	 * Keyed by the month name strings from feedback JSON, each holding positive day numbers. A
	 * month whose set becomes empty through a removal is dropped.
	 */
	private final HashMap<String, HashSet<Long>> newDays = new HashMap<String, HashSet<Long>>();
	private final HashMap<String, HashSet<Long>> updatedDays = new HashMap<String, HashSet<Long>>();
	
	private boolean autoRefresh = true;
	
	public static interface MonthListener {
		public void onMonthLoaded(long calendarId, int year);
		public void onMonthChanged(long calendarId, int year);
	}
	
	private final HashSet<MonthListener> listeners;
	
	public MonthCache(Context context, long calendarId, boolean autoRefresh) {
		this.calendarId = calendarId;
		this.autoRefresh = autoRefresh;
		// Keeps the application context, so the cached models never hold the caller's context.
		this.context = context.getApplicationContext();
		cache = new MonthLruCache(this, 5);
		listeners = new HashSet<MonthCache.MonthListener>();
	}

	/**
	 * Called from MonthLruCache when an entry leaves or is replaced. month is null when the
	 * replacement covers the same month, so that key stays listed.
	 */
	void releaseMonth(SingleMonthModel model, Integer month) {
		
		if (model != null) {
			model.reload();
		}
		
		if (month != null) {
			cachedMonths.remove(month);
		}
		
	}
	
	private void refreshMonth(int month) {
		markMonthDirty(month, false);
	}
	
	private SingleMonthModel loadMonth(int month) {
		SingleMonthModel model = getMonth(month);
		model.refreshIfNeeded(false);
		return model;
	}
	
	/**
	 * Example: 202403 sets March 2024, rolls to February and returns 202402, while 202401 takes
	 * the else branch and returns 202312. roll never changes the year, which is why January is
	 * handled separately.
	 */
	private int previousMonth(int month) {
		
		int yearPrev = month / 100;
		month %= 100;

		Calendar calendar = GregorianCalendar.getInstance();
		
		calendar.set(yearPrev, month - 1, 1);
		
		if(calendar.get(Calendar.MONTH) != 0) {
			calendar.roll(Calendar.MONTH, -1);
		} else {
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
			calendar.set(Calendar.MONTH, Calendar.DECEMBER);
		}
		month = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
		
		return month;
				
	}
	
	private int nextMonth(int month) {
		
		int yearPrev = month / 100;
		month %= 100;

		Calendar calendar = GregorianCalendar.getInstance();
		
		calendar.set(yearPrev, month - 1, 1);
		
		// Example: 202412 is December, so the year becomes 2025 and the month January, giving
		// 202501.
		if(calendar.get(Calendar.MONTH) !=  Calendar.DECEMBER) {
			calendar.roll(Calendar.MONTH, 1);
		} else {
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
			calendar.set(Calendar.MONTH, Calendar.JANUARY);
		}
		
		month = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
		
		return month;
				
	}
	
	/**
	 * Never returns null: a miss creates the model, which may evict another month.
	 */
	public SingleMonthModel getMonth(int month) {
		SingleMonthModel model = cache.get(month);
		if (model == null) {
			model = new SingleMonthModel(context, calendarId, month, this, autoRefresh);
			Integer indexKey = month;
			cache.put(indexKey, model);
			cachedMonths.add(indexKey);
		}
		return model;
	}
	
	public void evictExcept(int i1, int i2) {
		// Iterates a copy because cache.remove fires entryRemoved, which removes keys from
		// cachedMonths during the loop.
		Object[] arr = cachedMonths.toArray();
		Integer key = null;
		for (int i = 0, alias = arr.length; i < alias; i ++) {
			key = (Integer)arr[i];
			int cur = key;
			// An i1 of -1 evicts every month; otherwise i1 and i2 are kept, and an i2 of -1 keeps
			// only i1. Example: evictExcept(202403, -1) with 202402 and 202403 cached evicts only
			// 202402.
			if (i1 == -1 || (cur != i1 && (i2 == -1 || i2 != cur))) {
				SingleMonthModel model = cache.get(key);
				model.addListener(null);
				model.onStop();
				cache.remove(key);
				cachedMonths.remove(key);
			}
		}
		arr = null;
		if (i1 == -1) {
			cachedMonths.clear();
		}
	}

	public void setMonthBundle(int day, Bundle bundle) {
		// day is yyyymmdd, so dividing by 100 gives the month key. The month is created if it is
		// absent.
		SingleMonthModel model = getMonth(day / 100);
		if (model != null) {
			DayInfo entry = model.getDay(day);
			entry.copyFromBundle(bundle);
		}
		
	}
	
	public void addListener(MonthListener listener) {
		listeners.add(listener);
	}
	
	@Override
	public void onFinished(BaseModel model, DataHolder extra) {

		SingleMonthModel month = (SingleMonthModel)model;
		// Tagging runs only while something is pending: a day in pendingDeletes gets 1, otherwise
		// one in pendingUpdates gets 2, otherwise 0.
		if (pendingDeletes.size() > 0 || pendingUpdates.size() > 0) {
			DayInfo[] days = month.getDays();
			for (DayInfo day : days) {
				int time = day.getDay();
				long id = day.getId();
				Long key = Long.valueOf(time);
				if (id != -1l) {
					if (pendingDeletes.contains(key)) {
						day.setIsNew(1);
					} else {
						if (pendingUpdates.contains(key)) {
							day.setIsNew(2);
						} else {
							day.setIsNew(0);
						}
					}
				} else {
					// Entries with id -1 are not tagged; instead their day is taken out of both
					// pending sets.
					pendingDeletes.remove(key);
					pendingUpdates.remove(key);
				}
			}
		}
		
		int month_ = month.getYearMonth();
		for (MonthListener listener : listeners) {
			listener.onMonthLoaded(calendarId, month_);
		}
		
	}

	@Override
	public void onNotify(BaseModel model, boolean immediate, Object extra) {
		
	}
	
	/**
	 * Null days clears all pending state and every cached month. Otherwise only the given day
	 * numbers are cleared, either in the given month when it is positive or in every cached month.
	 */
	public void removeDays(HashSet<Long> days, int month) {
		if (days != null) {
			pendingDeletes.removeAll(days);
			pendingUpdates.removeAll(days);
			// Keys are copied so that empty month sets can be removed from the map while looping.
			HashSet<String> keys = new HashSet<String>();
			keys.addAll(newDays.keySet());
			for (String k:keys) {
				HashSet<Long> arr = newDays.get(k);
				arr.removeAll(days);
				if (arr.size() == 0) {
					newDays.remove(k);
				}
			}
			keys.clear();
			keys.addAll(updatedDays.keySet());
			for (String k:keys) {
				HashSet<Long> arr = updatedDays.get(k);
				arr.removeAll(days);
				if (arr.size() == 0) {
					updatedDays.remove(k);
				}
			}
			if (month > 0) {
				SingleMonthModel model = cache.get(month);
				if (model != null) {
					for (Long dayLong:days) {
						model.clearDays((int)dayLong.longValue());
					}
				}
			} else {
				for (Integer i:cachedMonths) {
					SingleMonthModel model = cache.get(i);
					if (model != null) {
						for (Long dayLong:days) {
							model.clearDays((int)dayLong.longValue());
						}
					}
				}
			}
		} else {
			pendingDeletes.clear();
			pendingUpdates.clear();
			newDays.clear();
			updatedDays.clear();
			for (Integer i: cachedMonths) {
				
				SingleMonthModel model = cache.get(i);
				if (model != null) {
					model.clearDays(-1);
				}
			}
		}
		// Listeners receive the month argument as given, which may be -1.
		for (MonthListener listener : listeners) {
			listener.onMonthLoaded(calendarId, month);
		}
	}
	
	public void applyChanges(JSONObject feedback) {
		
		// Feedback for another calendar is ignored. Feedback without a calendar, or with -1,
		// refreshes every cached month instead.
		String result = feedback != null ? MemeUtils.optStringOrNull(feedback, "calendar") : null;
		
		long feedbackCalendar = result != null ? Long.valueOf(result) : -1;
		
		if (result != null && feedbackCalendar != -1 && feedbackCalendar != calendarId) {
			return;
		}
		
		boolean changed = false;
		if (result != null && feedbackCalendar != -1) {
			
			// With a total of 0 or less nothing is merged, but listeners still get onMonthLoaded
			// with -1.
			int total = feedback.optInt("total", 0);
			
			if (total > 0) {
				JSONArray removals = feedback.optJSONArray("removed_days");
				JSONObject additions = feedback.optJSONObject("new_days");
				if (additions != null) {
					Iterator<String> monthKeys = additions.keys();
					while(monthKeys.hasNext()) {
						final String monthName = monthKeys.next();
						JSONArray days = additions.optJSONArray(monthName);
						if (days != null && days.length() > 0) {
							HashSet<Long> list = newDays.get(monthName);
							if (list == null) {
								list = new HashSet<Long>();
								newDays.put(monthName,list);
							}
							for (int i = 0, alias = days.length(); i < alias; i ++) {
								// optInt yields 0 for missing or non-numeric items, and
								// non-positive days are skipped.
								int day = days.optInt(i, 0);
								if (day > 0) {
									list.add((long)day);
								}
							}
						}
					}
				}
				JSONObject updates = feedback.optJSONObject("update_days");
				if (updates != null) {
					Iterator<String> monthKeys = updates.keys();
					while(monthKeys.hasNext()) {
						final String monthName = monthKeys.next();
						JSONArray days = updates.optJSONArray(monthName);
						if (days != null && days.length() > 0) {
							HashSet<Long> list = updatedDays.get(monthName);
							if (list == null) {
								list = new HashSet<Long>();
								updatedDays.put(monthName,list);
							}
							for (int i = 0, alias = days.length(); i < alias; i ++) {
								int day = days.optInt(i, 0);
								if (day > 0) {
									list.add((long)day);
								}
							}
						}
					}
				}
				// newDays and updatedDays accumulate across calls, so entries left from earlier
				// feedback also trigger flushPending here.
				if (newDays.size() > 0 || updatedDays.size() > 0 || (removals != null && removals.length() > 0)) {
					if (newDays.size() > 0 || updatedDays.size() > 0) {
						flushPending();
					}
					if (removals != null && removals.length() > 0) {
						HashSet<Long> days = new HashSet<Long>();
						for (int i = 0, alias = removals.length(); i < alias; i++) {
							int day = removals.optInt(i, 0);
							if (day > 0) {
								days.add((long)day);
							}
						}
						removeDays(days, -1);
					}
				}
				// Listed months are reset and refreshed only if cached. When none is cached,
				// changed stays false and listeners get -1. Example:
				// {"calendar":"7","total":1,"new_days":{"202403":[20240305]},"month":[202403]} for
				// calendar 7 adds 20240305 under "202403", flushes, and reloads 202403 if cached.
				JSONArray reload = feedback.optJSONArray("month");
				if (reload != null && reload.length() > 0) {
					for (int i = 0, alias = reload.length(); i < alias; i++) {
						int month = reload.optInt(i, 0);
						if (month > 0) {
							SingleMonthModel model = cache.get(month);
							if (model != null) {
								model.reset(true);
								model.refreshIfNeeded(false);
								changed = true;
							}
						}
					}
				}
			}
			
			if (!changed) {
				for (MonthListener listener : listeners) {
					listener.onMonthLoaded(calendarId, -1);
				}
			}
			
		} else {
			
			refreshMonth(-1);
			
		}
		
	}
	
	public boolean isAutoRefresh() {
		return autoRefresh;
	}
	
	/**
	 * -1 resets and refreshes every cached month and returns true even when none is cached. Any
	 * other key returns true only when that month is cached, and never creates it.
	 */
	public boolean markMonthDirty(int month, boolean majorChange) {
		boolean res = false;
		if (month == -1) {
			res = true;
			for (Integer i: cachedMonths) {
				
				SingleMonthModel model = cache.get(i);
				if (model != null) {
					model.reset(majorChange);
					model.refreshIfNeeded(false);
				}
				
			}
		} else {
			SingleMonthModel model = cache.get(month);
			if (model != null) {
				res = true;
				model.reset(majorChange);
				model.refreshIfNeeded(false);
			}
		}
		return res;
	}
	
	public long getCalendarId() {
		return calendarId;
	}

	/**
	 * The argument is used as a month key. With preload, the neighbouring months are also created
	 * and refreshed, which can evict older months from the five-entry cache.
	 */
	public SingleMonthModel openMonth(int day, boolean preload) {
		SingleMonthModel model = loadMonth(day);
		if (preload) {
			loadMonth(previousMonth(day));
			loadMonth(nextMonth(day));
		}
		return model;
	}
	
	/**
	 * A positive yyyymmdd day is cleared from its month if cached and from every pending
	 * structure. Zero or below clears everything, and listeners are then told month -1.
	 */
	public void removeDay(int day) {
		int month = -1;
		if (day > 0) {
			month = day / 100;
			SingleMonthModel model = cache.get(month);
			Long l = Long.valueOf(day);
			pendingDeletes.remove(l);
			pendingUpdates.remove(l);
			if (model != null) {
				model.clearDays(day);
			}
			HashSet<String> keys = new HashSet<String>();
			keys.addAll(newDays.keySet());
			for (String k:keys) {
				HashSet<Long> arr = newDays.get(k);
				arr.remove(l);
				if (arr.size() == 0) {
					newDays.remove(k);
				}
			}
			keys.clear();
			keys.addAll(updatedDays.keySet());
			for (String k:keys) {
				HashSet<Long> arr = updatedDays.get(k);
				arr.remove(l);
				if (arr.size() == 0) {
					updatedDays.remove(k);
				}
			}
		} else {
			pendingDeletes.clear();
			pendingUpdates.clear();
			newDays.clear();
			updatedDays.clear();
			for (Integer i: cachedMonths) {
				SingleMonthModel model = cache.get(i);
				if (model != null) {
					model.clearDays(-1);
				}
			}
		}
		for (MonthListener listener : listeners) {
			listener.onMonthLoaded(calendarId, month);
		}
	}

	public void removeListener(MonthListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns the live set that onFinished and flushPending work on.
	 */
	public HashSet<Long> getPendingDeletes() {
		return pendingDeletes;
	}

	public HashSet<Long> getPendingUpdates() {
		return pendingUpdates;
	}
	
	@Override
	public void onResult(int month) {
		for (MonthListener listener : listeners) {
			listener.onMonthChanged(calendarId, month);
		}
	}
	
	public boolean hasPending() {
		return pendingDeletes.size() + pendingUpdates.size() > 0;
	}

	/**
	 * evictAll fires entryRemoved for each month, so each model is reloaded through releaseMonth.
	 * Listeners are dropped as well and must be added again.
	 */
	public void clearCache() {
		cache.evictAll();
		cachedMonths.clear();
		if (listeners != null) {
			listeners.clear();
		}
	}

	public void refreshAll() {
		for (Integer i : cachedMonths) {
			SingleMonthModel model = cache.get(i);
			if (model != null) {
				model.reloadMonth();
			}
			
		}
		
	}
	
	/**
	 * New days go to filterSids with pendingDeletes, and updated days with pendingUpdates.
	 * Afterwards any day in both pending sets is dropped from pendingUpdates, so it is tagged only
	 * as a delete.
	 */
	public void flushPending() {
		
		if (newDays.size() > 0) {
			ModelRegistry.getInstance().getSyncHandler().filterSids(newDays, pendingDeletes);
		}
		
		if (updatedDays.size() > 0) {
			ModelRegistry.getInstance().getSyncHandler().filterSids(updatedDays, pendingUpdates);
		}
		
		if (pendingDeletes.size() > 0 || pendingUpdates.size() > 0) {
			pendingUpdates.removeAll(pendingDeletes);
		}
		
		
	}

	
	
}
