/*
 * Builds one month of a photo calendar: a fixed array of 31 day records, the grid offset of the
 * month's first weekday, today's grid index, and the day counts of this month and the previous
 * one. The constructor computes the layout, resets the days and configures a query of the month's
 * cover rows. Each cursor the base class delivers goes through consumeCursor into loadDays, which
 * fills the day records and starts image fetches. When a fetched bitmap arrives, onBitmapReady
 * looks up the days waiting for that image key and reports each one to the listener as a day
 * value.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.ImageView;

import com.brilaro.PhotoMemes.AppConstants;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.LunarCalendar;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class SingleMonthModel extends CursorModel implements ImageFetcher.ImageLoadListener {

    /**
     * Held as yyyymm, for example 202403. Day keys are built as yearMonth * 100 + day, which gives
     * 20240315.
     */
    private final int yearMonth;

    private final int daysInMonth;

    private final long monthStart;

    /**
     * Always 31 entries at index day - 1, whatever the month's length. Unused trailing days stay
     * at their defaults.
     */
    private final DayInfo[] days;

    /**
     * Grid index of today's cell, or -1 when this is not the current month.
     */
    private int todayIndex = -1;

    private final int daysInPrevMonth;

    private int firstDayOffset;

    private final int firstWeekday;

    private final long calendarId;

    private boolean filtered = true;

    private Rect bounds = new Rect();

    /**
     * Maps an image key to the set of locations waiting for it. It is rebuilt on every loadDays,
     * so callbacks for keys from an earlier load find nothing.
     */
    private final HashMap<String, HashSet<Integer>> fetchTargets = new HashMap<String, HashSet<Integer>>();

    private boolean applyBitmap(Bitmap bitmap, String imageKey) {
        // Returns false for a null bitmap, when there is no listener, or for a key not registered
        // by the current load.
        if (bitmap == null || listener == null || !fetchTargets.containsKey(imageKey)) {
            return false;
        }
        HashSet<Integer> locations = fetchTargets.get(imageKey);
        for (Integer location : locations) {
            // Each stored location is combined with yearMonth into a day value for the listener.
            int day = yearMonth * 100 + location;
            listener.onResult(day);
        }
        return true;
    }

    private synchronized void loadDays(Cursor cursor) {
        // Every slot is first reset to an empty day of this month, so days without rows in the new
        // cursor lose their old content.
        for (int i = 0; i < 31; i++) {
            days[i].resetToDefaults();
            days[i].setDay(yearMonth * 100 + i + 1);
            days[i].setType(0);
            days[i].setCalendar(calendarId);
        }

        fetchTargets.clear();

        // Load data from cursor
        final int dayCount = cursor.getCount();
        // The cursor must not be null here, since consumeCursor passes it straight through.
        if (dayCount > 0) {
            // The account sid is read once per load to tell the user's own posts from others'.
            UserStore store = CalendarModel.getInstance().getAccountState();
            String mySid = (store != null) ? store.getSid() : null;
            if (cursor.moveToFirst()) {
                int prevDay = -1;
                ScreenLayout.getMaxCellSize();
                do {
                    final int day = cursor.getInt(cursor.getColumnIndex("day"));

                    // Don't reload the same day
                    if (day == prevDay) {
                        // Rows come sorted by day, then by manual, time, ctime and _id, all
                        // descending, so the first row of each day is the one kept. Inside a
                        // do-while, continue still runs moveToNext.
                        continue;
                    }

                    prevDay = day;
                    final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    final String note = cursor.getString(cursor.getColumnIndex("preview"));
                    final String path = cursor.getString(cursor.getColumnIndex("path"));
                    // The query limits rows to this month, so the last two digits give the slot;
                    // 20240315 maps to index 14.
                    final int dayIndex = day % 100 - 1;
                    final DayInfo dayInfo = days[dayIndex];
                    int type = cursor.getInt(cursor.getColumnIndex("type"));

                    dayInfo.setPreview(note);
                    dayInfo.setLabel(String.valueOf(day));
                    dayInfo.setId(id);
                    dayInfo.setDay(day);
                    dayInfo.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
                    dayInfo.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
                    dayInfo.setType(type);
                    dayInfo.setNote(cursor.getString(cursor.getColumnIndex("label")));
                    dayInfo.setPath(path);
                    dayInfo.setManual(cursor.getInt(cursor.getColumnIndex("manual")));
                    dayInfo.setTime(cursor.getInt(cursor.getColumnIndex("time")));
                    dayInfo.setUrl(cursor.getString(cursor.getColumnIndex("content")));
                    dayInfo.setMedia(cursor.getString(cursor.getColumnIndex("media")));
                    dayInfo.setCtime(cursor.getInt(cursor.getColumnIndex("ctime")));
                    dayInfo.setWeather(cursor.getString(cursor.getColumnIndex("weather")));
                    dayInfo.setHTemp(cursor.getInt(cursor.getColumnIndex("h_temp")));
                    dayInfo.setLTemp(cursor.getInt(cursor.getColumnIndex("l_temp")));
                    dayInfo.setCalendar(calendarId);
                    dayInfo.setTagsFromCsv(cursor.getString(cursor.getColumnIndex("tags")));
                    dayInfo.setPos(dayIndex);

                    String attr = cursor.getString(cursor.getColumnIndex("attr"));

                    if (type == 3 &&
                            (attr == null || attr.length() == 0)) {
                        attr = path;
                    }

                    dayInfo.setAttr(attr);

                    String owner = cursor.getString(cursor.getColumnIndex("owner"));

                    // Owner is set only for posts by someone else. The SELF_OWNER marker and the
                    // account's own sid, compared ignoring case, leave it at the reset default.
                    if (owner != null && !owner.equalsIgnoreCase("SELF_OWNER")) {
                        if (mySid == null || !mySid.equalsIgnoreCase(owner)) {
                            dayInfo.setOwner(owner);
                        }
                    }

                    String postId = cursor.getString(cursor.getColumnIndex("sid"));

                    dayInfo.setPostSid(postId);

                    // Type 0 keeps the preview as its image key, and type 1 gets a fixed audio
                    // resource. Any other type gets a resource uri plus a color read from the
                    // second colon-separated field of attr.
                    String placeHolder = note;
                    if (type != 0) {
                        if (type == 1) {
                            placeHolder = "resource:audio";
                        } else {
                            placeHolder = ScreenLayout.toResourceUri(note);
                            if (attr != null) {
                                String split[] = attr.split(":");
                                if (split.length >= 2) {
                                    // The field must be a decimal int or parseInt throws. A color
                                    // of 0 or -16777216 is replaced by -570425344.
                                    int color = Integer.parseInt(split[1]);
                                    if (color == 0 || color == -16777216) {
                                        color = -570425344;
                                    }
                                    dayInfo.setColor(color);
                                }
                            }
                            dayInfo.setNotePrev(placeHolder);
                        }
                    }

                    // Remember which days wait for this image and fetch it if not cached
                    if (placeHolder != null && type == 0) {
                        HashSet<Integer> pos = fetchTargets.get(placeHolder);
                        if (pos == null) {
                            pos = new HashSet<>();
                            fetchTargets.put(placeHolder, pos);
                        }
                        pos.add(DAYS_OF_MONTH[day % 100 - 1]);
                        boolean hasBitmap = ImageFetcher.isCached(placeHolder, true);
                        if (!hasBitmap) {
                            // getMedia must hold a decimal number here, or Long.valueOf throws.
                            // The fetch reports back to this model through its ImageLoadListener
                            // callbacks.
                            long modifiedDate = Long.valueOf(dayInfo.getMedia());
                            ImageFetcher.loadImage(placeHolder, modifiedDate, 0, true, this, null,
                                    ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * Does the same reset as the start of loadDays, without touching fetchTargets.
     */
    private synchronized void resetDays(int yearMonth) {
        int dateKey = yearMonth * 100;
        for (int i = 0; i < 31; i++) {
            days[i].resetToDefaults();
            days[i].setDay(dateKey + i + 1);
            days[i].setType(0);
            days[i].setCalendar(calendarId);
        }
    }

    private void refreshDayInfo() {
        boolean sundayFirst = MemeUtils.isSundayFirst(appContext);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. A month starting on Wednesday (4)
        // has offset 3 with Sunday first and 2 with Monday first, and a Sunday start gives 6 with
        // Monday first.
        firstDayOffset = sundayFirst ? firstWeekday - 1 : (firstWeekday == 1 ? 6 : firstWeekday - 2);
        Calendar current = GregorianCalendar.getInstance();
        long now = System.currentTimeMillis();
        current.setTimeInMillis(now);
        // Calendar months start at 0, hence the + 1; March 2024 gives 202403.
        int currentYearMonth = current.get(Calendar.YEAR) * 100 + current.get(Calendar.MONTH) + 1;
        if (currentYearMonth == yearMonth) {
            final int currentDay = current.get(Calendar.DAY_OF_MONTH);
            // With offset 3, the 15th sits at grid index 15 + 3 - 1 = 17.
            todayIndex = currentDay + firstDayOffset - 1;
        } else {
            todayIndex = -1;
        }
        // The key passed is the month's last day, for example 20240229 for a 29-day February.
        LunarCalendar.loadYearCache(yearMonth * 100 + daysInMonth, firstWeekday);
    }

    public SingleMonthModel(Context context, long calendarId, int yearMonth,
                            CursorModelListener listener, boolean filtered) {
        super(listener, context);
        this.calendarId = calendarId;
        this.yearMonth = yearMonth;
        this.filtered = filtered;
        days = new DayInfo[31];

        for (int i = 1; i < 32; i++) {
            days[i - 1] = new DayInfo();
        }

        final int year = yearMonth / 100;
        final int month = yearMonth % 100;

        Calendar cal = GregorianCalendar.getInstance();
        cal.set(year, month - 1, 1);

        monthStart = cal.getTimeInMillis();
        firstWeekday = cal.get(Calendar.DAY_OF_WEEK);

        loading = false;

        daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        // roll changes only the month field, so January moves to December of the same year. Every
        // December has 31 days, so the count is unaffected.
        cal.roll(Calendar.MONTH, false);

        daysInPrevMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        // The days hold empty records for the whole month before any cursor arrives.
        refreshDayInfo();
        resetDays(this.yearMonth);
        configureMonthQuery();
    }

    private void configureMonthQuery() {
        // Matches rows of this calendar and month whose time is not 2400, whose status is null or
        // below 65536, and whose type is 0, 1 or 3. Locale.US keeps the numbers in ASCII digits.
        String selection = String
                .format(Locale.US,
                        "calendar = %d AND time != 2400 AND month = %d AND (status < %d OR status IS NULL)"
                                + " AND (type = %d OR type = %d OR type = %d )",
                        calendarId, this.yearMonth, 65536,
                        0, 1,
                        3);

        // When filtered is false, the sync handler's owner filter is appended with AND.
        if (!this.filtered) {
            selection += " AND " + ModelRegistry.getInstance()
                    .getSyncHandler().buildOwnerFilter();
        }
        configureQuery(PhotoCalendarContract.PhotosTable.coverUri, AppConstants.MONTH_PROJECTION,
                selection, null, "day DESC,manual DESC,time DESC, ctime DESC, _id DESC");
    }

    /**
     * A major change reads the month again with the owner filter of the friends known now.
     */
    @Override
    public void reset(boolean clearData) {
        super.reset(clearData);
        // The query is rebuilt only on a clearing reset, and only once a query is already
        // configured.
        if (clearData && isQueryReady()) {
            configureMonthQuery();
        }
    }

    @Override
    public boolean onBitmapReady(String path, Bitmap bitmap) {
        return applyBitmap(bitmap, path);
    }

    @Override
    public boolean onBitmapRecovered(String path, Bitmap bitmap) {
        return false;
    }

    @Override
    public void onError(String path, int cause) {
    }

    public void reloadMonth() {
        refreshDayInfo();
        // Layout and today's index are updated at once. The load itself is posted to the handler
        // and runs later on its thread.
        handler.post(() -> {
                load(true);
        });
    }

    public void clearDays(int day) {
        // A day of zero or less clears the new mark on all 31 slots. Otherwise day % 100 - 1 picks
        // one slot, so both 15 and 20240315 clear index 14.
        if (day <= 0) {
            for (int i = 0; i < 31; i++) {
                days[i].setIsNew(0);
            }
        } else {
            int index = day % 100 - 1;
            DayInfo info = days[index];
            info.setIsNew(0);
        }
        // The listeners redraw the days without their new marks.
        handler.post(new FinishNotifier(this));
    }

    public boolean refreshIfNeeded(boolean enableTickerUpdate) {
        // Returns false while loading or once the model is no longer valid. Otherwise it loads
        // with the negated ticker flag.
        if (isLoading() || !valid) {
            return false;
        }

        load(!enableTickerUpdate);
        return true;
    }

    /**
     * Lays the month out with its weeks starting on Sunday, or on Monday.
     */
    public void setSundayFirst(boolean sundayFirst) {
        int offset = sundayFirst ? firstWeekday - 1 : (firstWeekday == 1 ? 6 : firstWeekday - 2);
        // Today's grid index moves with the offset.
        if (todayIndex >= 0) {
            // For a Wednesday start, switching from Sunday-first to Monday-first drops the offset
            // from 3 to 2, so index 17 becomes 16.
            todayIndex += offset - firstDayOffset;
        }
        firstDayOffset = offset;
    }

    public int getYearMonth() {
        return yearMonth;
    }

    public void reload() {
        onStart();
        release();
    }

    public String getMonthTitle() {
        return MemeUtils.formatDateTime(appContext, monthStart);
    }

    public int getFirstDayOffset(boolean inverted) {
        // This also changes the stored offset and today's index, not only the returned value.
        setSundayFirst(inverted);
        return firstDayOffset;
    }

    public int getDaysInMonth() {
        return daysInMonth;
    }

    public int getTodayIndex() {
        return todayIndex;
    }

    public int getDaysInPrevMonth() {
        return daysInPrevMonth;
    }

    public DayInfo[] getDays() {
        return days;
    }

    @Override
    public void onPathReady(String path, String oldPath) {
    }

    @Override
    public void clearData() {
    }

    public DayInfo getDay(int day) {
        // The day's last two digits must be 1 to 31; 0 or anything above 31 throws.
        return days[day % 100 - 1];
    }

    @Override
    public void onReady(Object result) {
    }

    @Override
    public void onError(Object result) {
    }

    @Override
    public void onUpdate(Object update) {
    }

    @Override
    public void onStart() {
        stopLoad();
    }

    public void restoreDay(Bundle bundle, int day) {
        getDay(day).copyFromBundle(bundle);
    }

    @Override
    public boolean consumeCursor(Cursor cursor) {
        loadDays(cursor);
        return true;
    }

    /**
     * Posted to the handler so that finish(true) runs on the handler's thread rather than the
     * caller's.
     */
    static class FinishNotifier implements Runnable {
        final SingleMonthModel model;

        FinishNotifier(SingleMonthModel model) {
            this.model = model;
        }

        @Override
        public void run() {
            model.finish(true);
        }
    }
}
