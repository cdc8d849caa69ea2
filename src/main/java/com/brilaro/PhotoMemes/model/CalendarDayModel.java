/*
 * Loads per-day calendar records for requested months through CursorLoaders and keeps them as
 * Bundles keyed by day, next to per-month grid data. Month keys are year*100+month and day keys
 * are monthKey*100+day, so dividing a day key by 100 gives its month. loadMonths starts one loader
 * per batch of months not yet requested. When that loader finishes, onLoadComplete passes the
 * cursor to bindDays, which rebuilds those months' days, queues photo previews with ImageFetcher
 * and tells the MonthLoadedListener each month is ready. Finished previews arrive through
 * onBitmapReady and fire onMonthReady again for their month; prepareMonth must run for a key
 * before its getters are read.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.SparseArrayCompat;
import android.text.format.DateUtils;
import android.widget.ImageView;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Day / month model.
 *
 * <ol>
 * <li>
 * Loads and organises calendar data for given months. Calendar data is just a
 * set of metadata, one record for one day containing preview URL and other
 * info for given date.
 * </li>
 * <li>
 * Prepares month info (name, length, first day offset) and preloads image
 * previews of the loaded days.
 * </li>
 * </ol>
 */

public class CalendarDayModel implements ImageFetcher.ImageLoadListener, Loader.OnLoadCompleteListener {
    /**
     * Called once for each month whose days were bound, and again whenever a preloaded preview
     * bitmap of that month arrives.
     */
    public static interface MonthLoadedListener {
        public void onMonthReady(int month);
    }

    /**
     * The projection for the loader; bindDays reads these columns by name, so a column removed
     * here breaks it.
     */
    private final static String calendarColumns[] = {
            "day", "preview", "type", "label", "media", "path", "attr"
    };

    /**
     * Per-month grid data built by prepareMonth under the keys "month", "max", "offset" and
     * "prev", and cached until the object is discarded.
     */
    private final SparseArrayCompat<Bundle> monthInfos;
    /**
     * Day key to DayInfo Bundle; only the first row of each day in sort order is kept.
     */
    private final SparseArrayCompat<Bundle> dayInfos;
    /**
     * Month key to the loader that serves it; several months share one loader when they were
     * requested in the same loadMonths call.
     */
    private final SparseArrayCompat<CursorLoader> monthLoaders;
    /**
     * Every loader ever started, so release can reset all of them.
     */
    private final ArrayList<CursorLoader> loaders;
    private final Context appContext;
    private final boolean includeOthers;
    private final long calendarId;
    private final boolean sundayFirst;
    /**
     * Preview URL to month key, used to route a finished bitmap to the right month; a URL shared
     * by two days maps to the month bound last.
     */
    private final HashMap<String, Integer> previewToMonth;
    /**
     * Square decode bounds for preloaded previews, from 0 to gridMarginPx - 1 on both axes.
     */
    private final Rect previewBounds = new Rect();
    private MonthLoadedListener listener;
    private final Calendar calendar;
    private final String baseSelection;

    public CalendarDayModel(MonthLoadedListener listener, Context context, long calendarId, boolean includeOthers) {
        this.appContext = context.getApplicationContext();
        this.calendarId = calendarId;
        this.includeOthers = includeOthers;
        this.dayInfos = new SparseArrayCompat<Bundle>();
        this.monthLoaders = new SparseArrayCompat<CursorLoader>();
        this.loaders = new ArrayList<CursorLoader>();
        // Shared filter for every month query: this calendar, time other than 2400, status below
        // the bound or null, and types 0, 3 or 1; loadMonths appends the month clause.
        this.baseSelection = String
                .format(Locale.US,
                        "calendar = %d AND time != 2400 "
                                + " AND (status < %d OR status IS NULL) AND (type = %d OR type = %d OR type = %d ) ",
                        calendarId, 65536, 0,
                        3, 1);
        this.monthInfos = new SparseArrayCompat<Bundle>();
        this.calendar = GregorianCalendar.getInstance();
        this.listener = listener;
        SharedPreferences dprefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String sundayFirst = dprefs.getString("sunday_option", "0");
        // The stored preference is a string; "0", which is also the default, means weeks start on
        // Sunday, and any other integer means Monday.
        this.sundayFirst = Integer.parseInt(sundayFirst) == 0;
        this.previewToMonth = new HashMap<String, Integer>();

        this.previewBounds.top = 0;
        this.previewBounds.left = 0;
        this.previewBounds.bottom = ScreenLayout.gridMarginPx - 1;
        this.previewBounds.right = previewBounds.bottom;

    }

    /**
     * Returns true only when the bitmap is non-null, its URL was registered by bindDays and a
     * listener is still set; otherwise the fetcher is told the bitmap was not used.
     */
    private boolean notifyPreviewLoaded(Bitmap bitmap, String previewUrl) {
        boolean result = false;
        if (bitmap != null && this.previewToMonth.containsKey(previewUrl)) {
            int month = this.previewToMonth.get(previewUrl);
            result = this.listener != null;
            if (result) {
                this.listener.onMonthReady(month);
            }
        }
        return result;
    }

    /**
     * Resets every loader and clears day data and loader maps; with the listener null, later
     * preview callbacks return false. Month grid data in monthInfos and the URL map stay.
     */
    public void release() {
        for (CursorLoader v : loaders) {
            v.reset();
        }
        monthLoaders.clear();
        loaders.clear();
        dayInfos.clear();
        listener = null;
    }

    /**
     * Builds the month's Bundle only on the first call for that key, so repeated calls are cheap
     * and never refresh the localized month name.
     */
    public void prepareMonth(int month) {
        int index = this.monthInfos.indexOfKey(month);
        if (index < 0) {
            Bundle b = new Bundle();
            this.monthInfos.put(month, b);
            // Splits the key into year and 1-based month; Calendar months are 0-based, hence
            // lmonth - 1 below.
            int year = month / 100;
            int lmonth = month % 100;
            this.calendar.set(year, lmonth - 1, 1);
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7 and becomes the number of blank
            // cells before day 1: with Sunday first, Sunday gives 0 and Wednesday (4) gives 3.
            int firstDay = calendar.get(Calendar.DAY_OF_WEEK);
            if (this.sundayFirst) {
                firstDay--;
            }
            else {
                // With Monday first, Monday (2) gives 0, Wednesday (4) gives 2, and Sunday (1)
                // wraps to 6.
                firstDay = firstDay == 1 ? 6 : firstDay - 2;
            }
            int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            b.putString("month", DateUtils.formatDateTime(appContext, calendar.getTimeInMillis(), DateUtils.FORMAT_NO_YEAR
                    | DateUtils.FORMAT_NO_MONTH_DAY));

            // roll moves one month back without changing the year, so January rolls to December of
            // the same year, which has 31 days in any year and gives the right previous length.
            calendar.roll(Calendar.MONTH, false);
            int prevDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            b.putInt("max", maxDay);
            b.putInt("offset", firstDay);
            b.putInt("prev", prevDays);

        }
    }

    /**
     * Replaces all days of the months served by this loader with the rows of the new cursor, then
     * notifies the listener for each of those months, even if the cursor was empty.
     */
    public void bindDays(Loader<Cursor> loader, Cursor cursor) {
        // Days of the months served by this loader are rebuilt from the new cursor.
        for (int i = this.dayInfos.size() - 1; i >= 0; i--) {
            // Walks backwards so removeAt does not shift entries that have not been checked yet.
            if (this.monthLoaders.get(this.dayInfos.keyAt(i) / 100) == loader) {
                this.dayInfos.removeAt(i);
            }
        }
        if (cursor.getCount() > 0) {
            // Day keys found in the shared cache's pending deletes or updates are flagged as new
            // below; without a cache all days get flag 0.
            MonthCache cache = ModelRegistry.getInstance().getModel(calendarId);
            HashSet<Long> pendingDeletes = null;
            HashSet<Long> pendingUpdates = null;
            if (cache != null) {
                pendingDeletes = cache.getPendingDeletes();
                pendingUpdates = cache.getPendingUpdates();
            }

            if (cursor.moveToFirst()) {
                // The sort order puts all rows of one day together, newest first, so only the
                // first row of each day is used and later rows with the same day number are
                // skipped.
                int olddate = -1;
                do {
                    int dayNumber = cursor.getInt(cursor.getColumnIndex("day"));
                    if (dayNumber != olddate) {
                        Bundle b = new Bundle();
                        String preview = cursor.getString(cursor.getColumnIndex("preview"));
                        int contentType = cursor.getInt(cursor.getColumnIndex("type"));
                        String noteLabel = cursor.getString(cursor.getColumnIndex("label"));
                        String media = cursor.getString(cursor.getColumnIndex("media"));
                        String attr = cursor.getString(cursor.getColumnIndex("path"));
                        String musicattr = cursor.getString(cursor.getColumnIndex("attr"));
                        // notes without attr keep their attributes in path
                        if (contentType != 3 || musicattr != null && musicattr.length() != 0) {
                            attr = musicattr;
                        }

                        // Photos (0) keep their preview URL and audio (1) gets a fixed resource
                        // URL. Any other type has its preview turned into a resource URI, and its
                        // colour is taken from the second ":" field of attr.
                        switch (contentType) {
                            case 0:
                                break;
                            case 1:
                                preview = "resource:audio";
                                break;
                            default:
                                preview = ScreenLayout.toResourceUri(preview);
                                if (attr != null) {
                                    String colors[] = attr.split(":");
                                    // For attr "a:255" units becomes 255; 0 and opaque black are
                                    // replaced with the global default below.
                                    int units = (Integer.parseInt(colors[1]));
                                    if (units == 0 || units == 0xFF000000) {
                                        // replace unsuitable default colors with
                                        // applications
                                        // global default
                                        units = -570425344;
                                    }
                                    DayInfo.setColor(b, units);
                                }
                                break;

                        }
                        // Labels are cut to their first two characters, so "Hello" is stored as
                        // "He".
                        if (noteLabel != null && noteLabel.length() > 2) {
                            noteLabel = noteLabel.substring(0, 2);
                        }
                        DayInfo.setAttr(b, attr);
                        DayInfo.setNoteLabel(b, noteLabel);
                        DayInfo.setType(b, contentType);
                        Long dnInt = (long) dayNumber;
                        // A pending delete wins over a pending update: flag 1 for deletes, 2 for
                        // updates, 0 otherwise.
                        boolean newone = pendingDeletes != null && pendingDeletes.contains(dnInt);
                        if (newone) {
                            DayInfo.setIsNew(b, 1);
                        }
                        else {
                            newone = pendingUpdates != null && pendingUpdates.contains(dnInt);
                            if (newone) {
                                DayInfo.setIsNew(b, 2);
                            }
                            else {

                                DayInfo.setIsNew(b, 0);
                            }
                        }
                        this.dayInfos.put(dayNumber, b);
                        DayInfo.setPreview(b, preview);

                        // Registers the preview so onBitmapReady can tell which month to notify
                        // when this image arrives.
                        this.previewToMonth.put(preview, dayNumber / 100);

                        // Only uncached photo previews are preloaded, into the small square
                        // bounds, with this object as the load listener.
                        if (!ImageFetcher.isCached(preview, true)) {
                            if (contentType == 0) {
                                // preload photo previews
                                ImageFetcher.loadImage(preview, Long.valueOf(media), 0, true, this, previewBounds,
                                        ImageView.ScaleType.CENTER_CROP);
                            }
                        }
                        olddate = dayNumber;
                    }

                } while (cursor.moveToNext());
            }

        }
        // Notifies every month mapped to this loader, since one loader may cover several months.
        int mlsize = this.monthLoaders.size();
        for (int i = 0; i < mlsize; i++) {
            int key = monthLoaders.keyAt(i);
            if (this.monthLoaders.get(key) == loader) {
                // notify listener that the month is loaded
                this.listener.onMonthReady(key);
            }
        }
    }

    @Override
    public void onError(String url, int errorCode) {

    }

    @Override
    public void onPathReady(String url, String path) {

    }

    @Override
    public boolean onBitmapReady(String url, Bitmap bitmap) {
        return notifyPreviewLoaded(bitmap, url);
    }

    /**
     * Returns true when every month already has a loader, or the list is empty. Otherwise it
     * starts one new loader for the months not yet requested and returns false; results arrive
     * later through onLoadComplete.
     */
    public boolean loadMonths(ArrayList<Integer> months) {
        StringBuilder sb = new StringBuilder();
        for (Integer v : months) {
            int mindex = this.monthLoaders.indexOfKey(v);
            if (mindex < 0) {
                // For months 7 and 8 not yet requested, the clause becomes " AND (month=7 OR
                // month=8" and is closed after the base selection is put in front.
                if (sb.length() == 0) {
                    sb.append(" AND (");
                }
                else {
                    sb.append(" OR ");
                }
                sb.append("month").append('=').append(v);

            }
        }
        if (sb.length() > 0) {
            sb.insert(0, baseSelection);
            sb.append(" )");
            // When other users' entries are excluded, the sync handler's owner filter is ANDed
            // onto the query.
            if (!includeOthers) {
                ShareModel shareModel = ModelRegistry.getInstance().getSyncHandler();
                String ownerFilter = shareModel.buildOwnerFilter();
                sb.append(" AND ").append(ownerFilter);
            }

            CursorLoader loader = new CursorLoader(this.appContext);
            loader.registerListener(1, this);
            loader.setUri(PhotoCalendarContract.PhotosTable.coverUri);
            loader.setProjection(calendarColumns);
            loader.setSelection(sb.toString());
            loader.setSelectionArgs(null);
            // Day descending first keeps each day's rows together for the deduplication in
            // bindDays; the remaining keys choose which row comes first.
            loader.setSortOrder("day DESC,manual DESC,time DESC, ctime DESC, _id DESC");
            this.loaders.add(loader);
            // Maps each new month to this loader before starting it, so a repeated loadMonths call
            // for the same months does not query again.
            for (Integer v : months) {
                if (this.monthLoaders.indexOfKey(v) < 0) {
                    this.monthLoaders.put(v, loader);
                }
            }

            loader.startLoading();
            return false;
        }
        return true;
    }

    /**
     * Returns null for days without a record, including days of months that are not loaded yet.
     */
    public Bundle getDayInfo(int day) {
        int index = dayInfos.indexOfKey(day);
        return index >= 0 ? dayInfos.get(day) : null;
    }

    /**
     * Resets the new/updated flag on every loaded day, in place in the stored Bundles.
     */
    public void clearSelections() {
        int size = dayInfos.size();
        for (int i = 0; i < size; i++) {

            Bundle b = dayInfos.valueAt(i);
            DayInfo.setIsNew(b, 0);
        }
    }

    @Override
    public boolean onBitmapRecovered(String url, Bitmap bitmap) {
        return false;
    }

    /**
     * prepareMonth must have run for this key; otherwise the lookup is null. The same holds for
     * the three getters below.
     */
    public String getMonthName(int month) {
        Bundle b = monthInfos.get(month);
        return b.getString("month");
    }

    public int getMaxDay(int month) {
        Bundle b = monthInfos.get(month);
        return b.getInt("max");
    }

    public int getFirstOffset(int month) {
        Bundle b = monthInfos.get(month);
        return b.getInt("offset");
    }

    public int getPrevDays(int month) {
        Bundle b = monthInfos.get(month);
        return b.getInt("prev");
    }

    /**
     * Loader callback for every loader started by loadMonths; the loader identity tells bindDays
     * which months to rebuild.
     */
    @Override
    public void onLoadComplete(Loader loader, Object data) {
        this.bindDays(loader, (Cursor) data);
    }

}
