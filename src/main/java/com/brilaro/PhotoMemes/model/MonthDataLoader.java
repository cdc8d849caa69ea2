/*
 * Loads one calendar's photo rows day by day, turns each cursor row into a DayInfo and hands each
 * requested day's list to a DayListCallback. requestDay starts one CursorLoader per day number.
 * Its result comes back through onLoadComplete to onCursorLoaded, which also keeps every item by
 * row id for getDayInfo and getDays. setMonth must run before getWeekdayName, because it fills the
 * first weekday and the name table that method reads. clear resets every started loader and drops
 * the cached items, the loader map and the callback.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.SparseArrayCompat;
import android.text.format.DateUtils;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressWarnings("boxing") public class MonthDataLoader implements Loader.OnLoadCompleteListener<Cursor> {
    /**
     * Columns read from each row; onCursorLoaded looks each one up by name, so the order here is
     * not relied on.
     */
    private static final String[] projection = { "day", // 0
        "preview", // 1
        "type", // 2
        "label", // 3
        "media", // 4
        "path", // 5
        "content", // 6
        "_id", // 7
        "time", // 8
        "attr", // 9
        "sid" // 10
    };
    private int cellWidth = 150;
    private String monthTitle;
    private final Calendar calendar;
    private int firstWeekday;
    private int daysInMonth;
    private String[] weekdayNames = null;
    private final Context context;
    private final long calendarId;
    /**
     * Every DayInfo loaded so far from any requested day, keyed by row _id, so a reloaded row
     * replaces its earlier entry.
     */
    private final LongSparseArray<DayInfo> days;
    /**
     * One loader per requested day number; a key being present is what makes requestDay skip that
     * day, whether or not its load has finished.
     */
    private final SparseArrayCompat<CursorLoader> loaders;
    private final ArrayList<CursorLoader> activeLoaders;
    private final String baseSelection;
    private DayListCallback listener;

    public DayInfo getDayInfo(long id) {
        return days.indexOfKey(id) >= 0 ? days.get(id) : null;
    }

    public interface DayListCallback {
        void onDaysLoaded(int key, ArrayList<DayInfo> dayInfos);
    }

    public MonthDataLoader(DayListCallback listener, Context context, long calendarId) {
        this.context = context.getApplicationContext();
        this.calendarId = calendarId;
        this.days = new LongSparseArray<DayInfo>();
        this.loaders = new SparseArrayCompat<CursorLoader>();
        this.activeLoaders = new ArrayList<CursorLoader>();
        // Fixed part of every day query: this calendar, time not 2400, status below 65536 or null,
        // and type 0, 3 or 1; requestDay prepends it to the day clause.
        this.baseSelection = String.format(Locale.US,
                "calendar = %d AND time != 2400  AND (status < %d OR status IS NULL) AND (type = %d OR type = %d OR type = %d ) ",
                this.calendarId, 65536, 0, 3, 1);
        this.calendar = GregorianCalendar.getInstance();
        this.listener = listener;
        // Adding 0.5 before the int cast rounds the pixel width to the nearest whole number, e.g.
        // 100.6 becomes 101; this replaces the 150 default.
        cellWidth = (int) (ScreenLayout.minWidthDp * ScreenLayout.densityFactor + 0.5);
    }

    public void clear() {
        for (CursorLoader lr : activeLoaders) {
            lr.reset();
        }
        this.loaders.clear();
        this.activeLoaders.clear();
        this.days.clear();
        this.listener = null;
    }

    /**
     * Expects year times 100 plus a 1-based month, so a month part of 3 is set as Calendar index
     * 2, on day 1 of that month.
     */
    public void setMonth(int yyyymm) {
        int year = yyyymm / 100;
        int month = yyyymm % 100;
        calendar.set(year, month - 1, 1);
        firstWeekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        monthTitle = DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
                DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
        // Short names are indexed by the Calendar weekday constants 1 to 7, which is why
        // getWeekdayName adds 1.
        weekdayNames = new DateFormatSymbols().getShortWeekdays();
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        final SparseArrayCompat<ArrayList<DayInfo>> arrays = new SparseArrayCompat<ArrayList<DayInfo>>();
        // An empty cursor builds no lists, so the callback below receives null for the requested
        // day.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            int lastDay = -1;
            ArrayList<DayInfo> daysArray = null;
            do {
                int day = cursor.getInt(cursor.getColumnIndex("day"));
                // Rows arrive sorted by day first, so each day's rows are contiguous and a change
                // of day starts that day's list.
                if (day != lastDay) {
                    daysArray = new ArrayList<DayInfo>();
                    arrays.put(day, daysArray);
                }

                DayInfo item = new DayInfo();
                String preview = cursor.getString(cursor.getColumnIndex("preview"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                String label = cursor.getString(cursor.getColumnIndex("label"));
                String media = cursor.getString(cursor.getColumnIndex("media"));
                String path = cursor.getString(cursor.getColumnIndex("path"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                String serverId = cursor.getString(cursor.getColumnIndex("sid"));
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String str = String.valueOf(day);
                item.setPreview(preview);
                // The visible label is the day number, while the row's label column is stored as
                // the note.
                item.setLabel(str);
                item.setId(id);
                item.setDay(day);
                item.setType(type);
                item.setNote(label);
                item.setPath(path);
                item.setTime(cursor.getInt(cursor.getColumnIndex("time")));
                item.setMedia(media);
                item.setUrl(content);
                if (serverId != null) {
                    item.setPostSid(serverId);
                }
                String attr = cursor.getString(cursor.getColumnIndex("attr"));
                // Type 3 items without attributes fall back to their path
                if (type == 3 && (attr == null || attr.length() == 0)) {
                    attr = path;
                }
                item.setAttr(attr);
                int vWidth = cellWidth;
                // Type 0 gets no color or note preview, and type 1 gets neither here either; any
                // other type resolves its preview to a resource URI and may take a color from
                // attr.
                if (item.getType() != 0) {
                    if (item.getType() == 1) {
                        ScreenLayout.audioCellResourceUri();
                    } else {
                        String resolvedPreview = ScreenLayout.toResourceUri(preview);
                        if (attr != null) {
                            String[] attrs = attr.split(":");
                            // The color is the second colon-separated field of attr; a value of 0
                            // or opaque black is replaced, e.g. attr "a:0" yields 0xde000000.
                            int color = Integer.parseInt(attrs[1]);
                            if (color == 0 || color == Color.BLACK) {
                                color = 0xde000000;
                            }
                            item.setColor(color);
                        }
                        item.setNotePrev(resolvedPreview);
                    }
                }
                this.days.put(id, item);
                daysArray.add(item);
                lastDay = day;

            } while (cursor.moveToNext());
        }
        // Finds the requested day this loader was started for and reports that day's list; the day
        // key comes from the loader map, not from the cursor rows.
        int kn = loaders.size();
        for (int i = 0; i < kn; i++) {
            int keyAt = loaders.keyAt(i);
            CursorLoader lo = loaders.get(keyAt);
            if (lo == loader) {
                ArrayList<DayInfo> days = arrays.indexOfKey(keyAt) >= 0 ? arrays.get(keyAt) : null;
                listener.onDaysLoaded(keyAt, days);
            }
        }
        arrays.clear();
    }

    public String getWeekdayName(int dayKey) {
        int day = dayKey % 100;
        // Day 1 falls on firstWeekday (0 is Sunday), so in a month starting on Wednesday (3), day
        // 5 gives (5 + 3 - 1) % 7 = 0, i.e. weekdayNames[1], Sunday.
        int x = (day + firstWeekday - 1) % 7;
        return weekdayNames[x + 1];
    }

    public ArrayList<DayInfo> getDays() {
        int len = days.size();
        final ArrayList<DayInfo> list = new ArrayList<DayInfo>();
        for (int i = 0; i < len; i++) {
            DayInfo tmp = days.valueAt(i);
            if (tmp != null) {
                list.add(tmp);
            }
        }
        return list;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    /**
     * Returns true when the day was already requested and nothing new starts; returns false after
     * starting a load whose result arrives later through the callback.
     */
    public boolean requestDay(int day) {
        boolean loaded = false;
        final StringBuilder sb = new StringBuilder();
        if (loaders.indexOfKey(day) < 0) {
            sb.append(" AND (")
                    .append("day")
                    .append('=')
                    .append(day)
                    .append(" )");
        }
        if (sb.length() > 0) {
            sb.insert(0, baseSelection);
            // The sync handler's owner filter is ANDed last, e.g. for day 12 the selection ends
            // with "AND (day=12 ) AND " plus that filter.
            String engine = ModelRegistry.getInstance().getSyncHandler().buildOwnerFilter();
            sb.append(" AND ").append(engine);

            CursorLoader cl = new CursorLoader(context);
            cl.registerListener(1, this);
            cl.setUri(PhotoCalendarContract.PhotosTable.contentUri);
            cl.setProjection(projection);
            cl.setSelection(sb.toString());
            cl.setSelectionArgs(null);
            cl.setSortOrder("day ASC,manual DESC,time DESC, ctime DESC, _id DESC");

            // Recorded in both collections before starting, so clear can reset it and a second
            // request for the same day is skipped.
            activeLoaders.add(cl);

            loaders.put(day, cl);
            cl.startLoading();
        }
        else {
            loaded = true;
        }

        return loaded;
    }

    public int getDaysInMonth() {
        return daysInMonth;
    }

    @Override public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);        
    }

}
