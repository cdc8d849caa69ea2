/*
 * Caches media counts at three levels, whole calendar, month (yyyymm) and day (yyyymmdd), each in
 * a ConcurrentHashMap keyed by the calendar id as text. A get returns the cached Bundle or null;
 * on a miss it starts an AsyncTask that counts media with PhotoDatabase.countMediaByType under a
 * partial wake lock, stores the result and sends event 300101, 300102 or 300103 with the Bundle
 * through the application set by setApplication. Callers therefore show nothing on a miss and
 * update when the event arrives. invalidate drops entries so the next get reloads them.
 */
package com.brilaro.PhotoMemes.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.model.ModelRegistry;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class CalendarCache
{
    class CalendarStatCache
    {

        final ConcurrentHashMap<String, Bundle> bundles = new ConcurrentHashMap<>();
        final CalendarCache owner = CalendarCache.this;

        /**
         * The count runs on a background task; a false flag adds an owner filter to the query.
         */
        void loadStats(long calendarId, boolean flag)
        {
            (new CalendarStatsTask(this)).execute(Long.valueOf(calendarId), Boolean.valueOf(flag));
        }

        // returns the cached stats, or null while they are being loaded
        public Bundle getStats(long calendarId, boolean flag)
        {
            Bundle bundle = bundles.get(String.valueOf(calendarId));
            // Every call that finds no entry starts another task, so repeated misses before a load
            // finishes each run the query.
            if (bundle == null)
                loadStats(calendarId, flag);
            return bundle;
        }

        /**
         * -1 empties the whole calendar-level cache; any other id drops just that calendar.
         */
        public void invalidate(long calendarId)
        {
            if (calendarId != -1L)
                bundles.remove(String.valueOf(calendarId));
            else
                bundles.clear();
        }
    }

    class EntryCache
    {

        final ConcurrentHashMap<String, ConcurrentHashMap<String, Bundle>> entries = new ConcurrentHashMap<>();
        final CalendarCache owner = CalendarCache.this;

        /**
         * Returns the cached stats of one day, or null while they are being loaded. The loader
         * stores results only for calendars that have a day map, so the map is made here.
         */
        public Bundle getStats(long calendarId, int day)
        {
            entries.putIfAbsent(String.valueOf(calendarId), new ConcurrentHashMap<String, Bundle>());
            Bundle bundle = entries.get(String.valueOf(calendarId)).get(String.valueOf(day));
            if (bundle == null)
            {
                // As with calendar stats, each miss starts its own task.
                DayStatsTask task = new DayStatsTask();
                task.dayCache = this;
                task.execute(Long.valueOf(calendarId), Integer.valueOf(day));
            }
            return bundle;
        }

        /**
         * day -1 removes the calendar's whole day map, so loads still running for it discard their
         * results until getStats makes the map again; any other day drops only that day.
         */
        public void invalidate(long calendarId, int day)
        {
            if (day != -1)
            {
                ConcurrentHashMap<String, Bundle> dayEntries = entries.get(String.valueOf(calendarId));
                if (dayEntries != null)
                    dayEntries.remove(String.valueOf(day));
            } else
            {
                entries.remove(String.valueOf(calendarId));
            }
        }
    }

    class MonthCache
    {

        final ConcurrentHashMap<String, ConcurrentHashMap<String, Bundle>> months = new ConcurrentHashMap<>();
        final CalendarCache owner = CalendarCache.this;

        /**
         * Returns the cached stats of one month (yyyymm), or null while they are being loaded.
         */
        public Bundle getStats(long calendarId, int month)
        {
            months.putIfAbsent(String.valueOf(calendarId), new ConcurrentHashMap<String, Bundle>());
            Bundle bundle = months.get(String.valueOf(calendarId)).get(String.valueOf(month));
            if (bundle == null)
            {
                MonthStatsTask task = new MonthStatsTask();
                task.monthCache = this;
                task.execute(Long.valueOf(calendarId), Integer.valueOf(month));
            }
            return bundle;
        }

        /**
         * Same rule as the day cache: month -1 removes the calendar's whole month map and makes
         * running loads discard their results.
         */
        public void invalidate(long calendarId, int month)
        {
            if (month != -1)
            {
                ConcurrentHashMap<String, Bundle> monthEntries = months.get(String.valueOf(calendarId));
                if (monthEntries != null)
                    monthEntries.remove(String.valueOf(month));
            } else
            {
                months.remove(String.valueOf(calendarId));
            }
        }
    }


    final Context appContext;
    private final CalendarStatCache calendarCache;
    /**
     * Must be set through setApplication before any load finishes, since each task's delivery step
     * sends its event through it.
     */
    PhotoCalendarApplication calendarManager;
    private final EntryCache dayCache;
    private final MonthCache monthCache;

    public CalendarCache(Context context)
    {
        appContext = context.getApplicationContext();
        monthCache = new MonthCache();
        dayCache = new EntryCache();
        calendarCache = new CalendarStatCache();
    }

    public Bundle getStats(long calendarId, boolean flag)
    {
        return calendarCache.getStats(calendarId, flag);
    }

    public Bundle getDayStats(long calendarId, int day)
    {
        return dayCache.getStats(calendarId, day);
    }

    public Bundle getMonthStats(long calendarId, int month)
    {
        return monthCache.getStats(calendarId, month);
    }

    public PhotoCalendarApplication getApplication()
    {
        return calendarManager;
    }

    /**
     * Drops the calendar-level stats, the month that holds day and the day itself; day -1 drops
     * every cached month and day of the calendar.
     */
    public void invalidate(long calendarId, int day)
    {
        calendarCache.invalidate(calendarId);
        // months are keyed by yyyymm, days by yyyymmdd
        monthCache.invalidate(calendarId, day != -1 ? day / 100 : -1);
        dayCache.invalidate(calendarId, day);
    }

    public void setApplication(PhotoCalendarApplication application)
    {
        calendarManager = application;
    }

    /**
     * Counts calendar-level stats on a worker thread and delivers them on the main thread as event
     * 300101.
     */
    static class CalendarStatsTask extends AsyncTask<Object, Void, Bundle> {
        final CalendarCache.CalendarStatCache statCache;

        CalendarStatsTask(CalendarCache.CalendarStatCache statCache) {
            this.statCache = statCache;
        }

        protected Bundle loadCalendarStats(Object... params) {
            long calendarId = (Long)params[0];
            boolean includeDeleted = (Boolean)params[1];

            // The partial wake lock keeps the CPU running for the query if the screen turns off;
            // finally releases it on every path.
            PowerManager manager = (PowerManager)statCache.owner.appContext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock2 = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoMemes lock ");
            Bundle bundle = null;
            try {
                wakeLock2.acquire();

                // Leaves out rows with time 2400 and rows whose status is 65536 or more, keeping
                // rows with null status.
                String selection = String.format(Locale.US,
                    "calendar = %d AND time != 2400 AND (status < %d OR status IS NULL) ",
                    calendarId, 65536);
                if (!includeDeleted) {
                    // Only a false flag adds the sync handler's owner filter.
                    selection += " AND "+ModelRegistry.getInstance().getSyncHandler().buildOwnerFilter();
                }
                bundle = PhotoDatabase.countMediaByType(statCache.owner.appContext, selection);

                if (bundle != null) {
                    // Stored even if the calendar was invalidated while the query ran; the id is
                    // put into the same Bundle object that is cached, so the cached copy carries
                    // it too.
                    statCache.bundles.put(String.valueOf(calendarId), bundle);
                    bundle.putLong("calendar", calendarId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                bundle = null;
            } finally {
                wakeLock2.release();
            }

            return bundle;
        }

        /**
         * A null result sends no event.
         */
        protected void deliverCalendarStats(Bundle bundle) {
            if (bundle != null) {
                statCache.owner.calendarManager.sendEvent(300101, bundle);
            }
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Bundle doInBackground(Object... params) {
            return loadCalendarStats(params);
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            deliverCalendarStats(bundle);
        }
    }

    /**
     * Same flow for one day, delivering event 300103; dayCache must be set before execute, as
     * getStats does.
     */
    static class DayStatsTask extends AsyncTask<Object, Void, Bundle> {
        CalendarCache.EntryCache dayCache;

        protected Bundle loadDayStats(Object... params) {
            long calendarId = (Long)params[0];
            int day = (Integer)params[1];

            PowerManager manager = (PowerManager)dayCache.owner.appContext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock2 = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoMemes lock ");
            Bundle bundle = null;
            try {
                wakeLock2.acquire();

                // Same filters as the calendar query plus the day; no owner filter is applied.
                String selection = "calendar = "+calendarId+" AND day = "+day+" AND time != 2400 AND ( status <65536 OR status IS NULL)";
                bundle = PhotoDatabase.countMediaByType(dayCache.owner.appContext, selection);

                if (bundle != null) {
                    ConcurrentHashMap<String, Bundle> entries = dayCache.entries.get(String.valueOf(calendarId));
                    if (entries != null) {
                        entries.put(String.valueOf(day), bundle);
                        bundle.putLong("calendar", calendarId);
                        bundle.putInt("day", day);
                    } else {
                        bundle = null; // calendar is not cached
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                bundle = null;
            } finally {
                wakeLock2.release();
            }

            return bundle;
        }

        protected void deliverDayStats(Bundle bundle) {
            if (bundle != null) {
                dayCache.owner.calendarManager.sendEvent(
                    300103, bundle);
            }
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Bundle doInBackground(Object... params) {
            return loadDayStats(params);
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            deliverDayStats(bundle);
        }
    }

    /**
     * Month version of DayStatsTask, delivering event 300102.
     */
    static class MonthStatsTask extends AsyncTask<Object, Void, Bundle> {
        CalendarCache.MonthCache monthCache;

        protected Bundle loadMonthStats(Object... params) {
            long calendarId = (Long)params[0];
            int month = (Integer)params[1];

            PowerManager manager = (PowerManager)monthCache.owner.appContext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock2 = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoMemes lock ");
            Bundle bundle = null;
            try {
                wakeLock2.acquire();

                // Same as the day query but matching the month column against the yyyymm value.
                String selection = "calendar = "+calendarId+" AND month = "+month+" AND time != 2400 AND ( status <65536 OR status IS NULL)";
                bundle = PhotoDatabase.countMediaByType(monthCache.owner.appContext, selection);

                if (bundle != null) {
                    ConcurrentHashMap<String, Bundle> entries = monthCache.months.get(String.valueOf(calendarId));
                    if (entries != null) {
                        entries.put(String.valueOf(month), bundle);
                        bundle.putLong("calendar", calendarId);
                        bundle.putInt("month", month);
                    } else {
                        bundle = null; // calendar is not cached
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                bundle = null;
            } finally {
                wakeLock2.release();
            }

            return bundle;
        }

        protected void deliverMonthStats(Bundle bundle) {
            if (bundle != null) {
                monthCache.owner.calendarManager.sendEvent(
                    300102, bundle);
            }
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Bundle doInBackground(Object... params) {
            return loadMonthStats(params);
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            deliverMonthStats(bundle);
        }
    }
}
