package com.brilaro.PhotoMemes.engine;

import android.content.Context;
import android.os.Bundle;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;

import java.util.concurrent.ConcurrentHashMap;

public class CalendarCache
{
    class CalendarStatCache
    {

        final ConcurrentHashMap<String, Bundle> bundles = new ConcurrentHashMap<>();
        final CalendarCache owner = CalendarCache.this;

        /**
         * Loading runs as a job and is expected to fill bundles for this calendar when it
         * finishes.
         */
        void loadStats(long calendarId, boolean flag)
        {
            (new CalendarCache$CalendarStatCache$1(this)).execute(Long.valueOf(calendarId), Boolean.valueOf(flag));
        }

        // returns the cached stats, or null while they are being loaded
        public Bundle getStats(long calendarId, boolean flag)
        {
            // Stats are keyed by the calendar id as a string.
            Bundle bundle = bundles.get(String.valueOf(calendarId));
            if (bundle == null)
                loadStats(calendarId, flag);
            return bundle;
        }

        public void invalidate(long calendarId)
        {
            // -1 clears the stats of every calendar.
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
                CalendarCache$DayStatCache$1 task = new CalendarCache$DayStatCache$1();
                task.dayCache = this;
                task.execute(Long.valueOf(calendarId), Integer.valueOf(day));
            }
            return bundle;
        }

        public void invalidate(long calendarId, int day)
        {
            // A day of -1 drops every cached day of the calendar.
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
                CalendarCache$MonthStatCache$1 task = new CalendarCache$MonthStatCache$1();
                task.monthCache = this;
                task.execute(Long.valueOf(calendarId), Integer.valueOf(month));
            }
            return bundle;
        }

        public void invalidate(long calendarId, int month)
        {
            // A month of -1 drops every cached month of the calendar.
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
    PhotoCalendarApplication calendarManager;
    private final EntryCache dayCache;
    private final MonthCache monthCache;

    /**
     * Keeps the application context so the cache does not hold a shorter-lived context.
     */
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

    public void invalidate(long calendarId, int day)
    {
        // Calendar stats are dropped on every change, whatever day it concerns.
        calendarCache.invalidate(calendarId);
        // months are keyed by yyyymm, days by yyyymmdd
        monthCache.invalidate(calendarId, day != -1 ? day / 100 : -1);
        // The day cache is keyed by the full day value, so it takes day unchanged.
        dayCache.invalidate(calendarId, day);
    }

    public void setApplication(PhotoCalendarApplication application)
    {
        calendarManager = application;
    }
}
