/*
 * Drives a RecyclerView timeline for one month of a calendar. Each day of the month becomes a
 * start cell, followed by one row per entry id that arrives for it through onDaysLoaded. A
 * DayCountLoader query counts photo rows per day. When onFinished arrives, those counts prune
 * stale day lists, and bindCell asks the month model to load a day only when the start cell of a
 * counted day is bound. Positions and ids are derived on every call by walking dayLists, in
 * reverse day order when landscape is set and forward otherwise, so getItemId, positionOf and
 * computeItemCount must walk the same way. Thumbnails load through ImageFetcher while the list is
 * idle, and its callbacks redraw the visible rows.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brilaro.PhotoMemes.AppConstants;
import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DataHolder;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.gui.widget.CalendarDayLineItemView;
import com.brilaro.PhotoMemes.gui.widget.CalendarDayStartCellItemView;
import com.brilaro.PhotoMemes.model.BaseModel;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.MonthDataLoader;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.AnalyticsManager;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class CalendarDayTimelineAdapter extends RecyclerView.Adapter<CalendarDayTimelineAdapter.DayCellViewHolder> implements ImageFetcher.ImageLoadListener, MonthDataLoader.DayListCallback, CursorModel.CursorModelListener {

    /**
     * Plain holder. The cell type comes from getItemViewType, and the inner views are found on
     * each bind by their "cell" or "start_cell" tags.
     */
    public static class DayCellViewHolder extends RecyclerView.ViewHolder {
        public DayCellViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Tracks whether the list is moving, so bindCell can skip image requests during a drag or
     * fling. When the list returns to idle, it catches up on the rows that were bound without
     * images.
     */
    private static class VisibleCellScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Set on dragging or settling and cleared when the list goes idle; bindCell reads it
         * directly.
         */
        public boolean isScrolling;
        /**
         * Nulled by clearCallback, so that after release an idle pass no longer starts image
         * loads.
         */
        private ImageFetcher.ImageLoadListener imageCallback;
        /**
         * Same Rect instance as the adapter's bounds, passed as the target size of each load.
         */
        private final Rect bounds;

        public VisibleCellScrollListener(ImageFetcher.ImageLoadListener callback, Rect bounds) {
            this.imageCallback = callback;
            this.bounds = bounds;
        }

        public void clearCallback() {
            imageCallback = null;
        }

        @Override
        public void onScrolled(RecyclerView list, int dx, int dy) {

        }

        @Override
        public void onScrollStateChanged(RecyclerView list, int state) {
            switch (state) {
                case 0: // SCROLL_STATE_IDLE

                    // Only an idle state that ends a drag or fling walks the rows; any other idle
                    // only resets the flag.
                    if (isScrolling) {
                        int i = list.getChildCount() - 1;
                        int j = 0 - 0;
                        int max = j + i;
                        while (j <= max) {
                            // Rows with no view tagged "cell" are start cells and are only
                            // redrawn.
                            View cellView = list.getChildAt(j);
                            View graphicView = cellView.findViewWithTag("cell");
                            if (graphicView != null) {

                                CalendarDayLineItemView cell = (CalendarDayLineItemView)graphicView;
                                String url = cell.getUrl();
                                cell.hasText();
                                Bitmap preview = ImageFetcher.getBitmap(url);
                                // A bitmap already in memory needs only a redraw. Otherwise a load
                                // starts unless the URL is cached, with -1 in the argument where
                                // bindCell passes the media id.
                                if (preview != null) {
                                    cell.invalidate();
                                } else if (imageCallback != null && !ImageFetcher.isCached(url, true)) {
                                    ImageFetcher.loadImage(url, -1, 0, true, imageCallback, bounds, ImageView.ScaleType.CENTER_CROP);
                                }
                            }
                            cellView.invalidate();
                            j++;
                        }
                    }

                    isScrolling = false;
                    break;
                case 1: // SCROLL_STATE_DRAGGING
                    isScrolling = true;
                    break;
                case 2: // SCROLL_STATE_SETTLING
                    isScrolling = true;
                    break;
            }
        }
    }

    /**
     * The single selected column, which DayCountLoader reads as column 0.
     */
    private static final String[] projection = { "day" };

    /**
     * Counts rows of the photos table per day value for one calendar and month. The query is
     * sorted by day, and countDays depends on that: it counts runs of equal adjacent values, so
     * unsorted rows would split a day into several runs and keep only the last run's count.
     */
    static class DayCountLoader extends CursorModel {

        private final String where;
        private final SparseArrayCompat<Integer> countsByDay;

        public DayCountLoader(CursorModelListener listener, Context context, long calendarId, int month) {
            super(listener, context);
            where = "calendar = " + calendarId + " AND month = " + month;
            countsByDay = new SparseArrayCompat<>();
            configureQuery(PhotoCalendarContract.PhotosTable.contentUri, projection, where, null, "day ASC");
        }

        @Override
        public void onReady(Object data) {
        }

        @Override
        public void onError(Object data) {
        }

        @Override
        public void onUpdate(Object data) {
        }

        /**
         * Always false, so refresh never skips the load.
         */
        @Override
        public boolean isLoading() {
            return false;
        }

        @Override
        public boolean isValid() {
            return false;
        }

        /**
         * Replaces the per-day counts with those of each delivered cursor.
         */
        @Override
        public boolean consumeCursor(Cursor result) {
            countDays(result);
            return true;
        }

        @Override
        public void clearData() {
        }

        /**
         * Example: day values 5, 5, 7 give {5: 2, 7: 1}. The final run is stored after the loop
         * because no later value closes it. Day 0 doubles as the no-run-yet marker, so rows with
         * value 0 at the start add to that marker's count and are stored only if every row is 0.
         */
        private void countDays(Cursor cursor) {
            // Cleared first, so a null or empty cursor leaves no counts at all, and applyCounts
            // then clears every day list.
            countsByDay.clear();
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int day = 0;
                    int count = 0;

                    do {
                        int value = cursor.getInt(0);
                        // A new day's run starts at its first row.
                        if (value != day) {
                            if (day != 0) {
                                countsByDay.put(day, count);
                            }
                            day = value;
                            count = 1;
                        } else {
                            ++count;
                        }
                    } while (cursor.moveToNext());

                    countsByDay.put(day, count);
                }
            }
        }

        public SparseArrayCompat<Integer> getCounts() {
            return countsByDay;
        }

        /**
         * force is inverted before it reaches load; refreshCounts passes false, so load receives
         * true.
         */
        public boolean refresh(boolean force) {
            if (!isLoading()) {
                load(!force);
            }
            return true;
        }
    }

    /**
     * Defaults only. Each constructor overwrites these statics from resources, so all adapters
     * share the values of the last one built.
     */
    private static int cellWidth = 48;
    private static int cellHeight = 48;
    private static int clockWidth = 32;
    private static int clockHeight = 32;
    private static int supplementaryWidth;

    private final PhotoCalendarApplication application;
    private final DayCountLoader countLoader;
    /**
     * One id list per day of the month, index 0 for day 1, filled by onDaysLoaded and pruned by
     * applyCounts.
     */
    private final ArrayList<ArrayList<Long>> dayLists;
    /**
     * Weak reference, so get() may return null once the activity is gone; the callbacks check it
     * before touching views.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Month key as given to MonthDataLoader.setMonth, combined as yearMonth * 100 + day to form
     * the per-day keys.
     */
    private final int yearMonth;
    private final boolean landscape;
    private final MonthDataLoader model;
    private final String label;
    /**
     * Square target size, one model cell wide, shared with the scroll listener for every image
     * load.
     */
    private final Rect bounds = new Rect();
    private final long calendarId;

    private VisibleCellScrollListener scrollListener;
    private String sourceName;
    /**
     * Zero means no target. A negative value is a start-cell day key and a positive one is an
     * entry id; positionOf resolves both.
     */
    private long scrollTarget = 0;
    /**
     * Centring offsets in dp: only leftOffset is set when landscape is true, and only topOffset
     * otherwise.
     */
    private int leftOffset = 0;
    private int topOffset = 0;
    private RecyclerView recyclerView = null;
    /**
     * Negative when half the clock width in pixels exceeds 15, in which case createCell enlarges
     * entry cells by its magnitude.
     */
    private int clockOffset = 0;
    /**
     * Cached by computeItemCount, so the border checks in getItemViewType and bindCell can spot
     * the last position; getItemCount must run before them.
     */
    private int itemCount = 0;

    public CalendarDayTimelineAdapter(Activity activity, long calendarId, String label, int month) {
        // The application object must be a PhotoCalendarApplication, or this cast throws.
        application = (PhotoCalendarApplication)activity.getApplication();

        Resources res = activity.getResources();
        cellWidth = res.getInteger(R.integer.timeline_cell_width);
        cellHeight = res.getInteger(R.integer.timeline_cell_height);
        clockWidth = res.getInteger(R.integer.timeline_clock_width);
        clockHeight = res.getInteger(R.integer.timeline_clock_height);
        supplementaryWidth = res.getInteger(R.integer.timeline_supplimentary_width);

        this.calendarId = calendarId;
        this.label = label;
        this.yearMonth = month;

        this.activityRef = new WeakReference<Activity>(activity);
        // Both loaders receive the application context rather than the activity.
        this.countLoader = new DayCountLoader(this, activity.getApplicationContext(), calendarId, month);

        this.landscape = !(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        this.model = new MonthDataLoader(this, activity.getApplicationContext(), calendarId);
        this.model.setMonth(month);

        this.dayLists = new ArrayList<>();
        // One list per day, so dayLists.get(day - 1) is valid for every day the month model
        // reports.
        int daysInMonth = model.getDaysInMonth();
        for (int i = 0; i < daysInMonth; i++) {
            dayLists.add(new ArrayList<Long>());
        }

        if (landscape) {
            // Example: shortSideDp 360, supplementaryWidth 40 and minWidthDp 200 give (360 - 40 -
            // 4 - 208) / 2 = 54 dp.
            this.leftOffset = (ScreenLayout.shortSideDp - supplementaryWidth - 4 - (ScreenLayout.minWidthDp + 8)) / 2;
        }
        else {
            // Example with the same widths and screenHeightDp 640: (640 - 69 - 40 - 3 - 208) / 2 =
            // 160 dp.
            this.topOffset = (ScreenLayout.screenHeightDp - 69 - supplementaryWidth - 3 - (ScreenLayout.minWidthDp + 8)) / 2;
        }

        // Example: timelineClockWidthPx 40 gives 15 - 20 = -5.
        this.clockOffset = 15 - ScreenLayout.timelineClockWidthPx / 2;

        int w = model.getCellWidth();
        this.bounds.left = 0;
        this.bounds.top = 0;
        this.bounds.right = w - 1;
        this.bounds.bottom = w - 1;
        this.scrollListener = new VisibleCellScrollListener(this, this.bounds);
    }

    public void setSourceName(String value) {
        this.sourceName = value;
    }

    /**
     * Walks the day lists against the loaded counts, keyed yearMonth * 100 + day. A day whose
     * count differs from its list size, or that has no count at all, has its list cleared, while
     * matching days keep their ids. Cleared days still exist, so each keeps its start cell.
     * Returns the sum of counts found; for example, counts 3 and 2 on two days give 5.
     */
    private int applyCounts(SparseArrayCompat<Integer> counts) {
        int day = 1; int total = 0;
        for (ArrayList<Long> list : dayLists) {
            int keyCode = yearMonth * 100 + day;
            int index = counts.indexOfKey(keyCode);
            if (index >= 0) {
                int count = counts.get(keyCode);
                if (count != list.size()) {
                    list.clear();
                }
                total += count;
            }
            else {
                list.clear();
            }
            ++day;
        }
        return total;
    }

    /**
     * Returns false when the activity is finishing or gone, or no list is attached; otherwise
     * returns whether any row was redrawn.
     */
    private boolean invalidateVisibleCells(String url) {
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            if (recyclerView != null) {
                int listCount = recyclerView.getChildCount();
                // Every non-null visible row is redrawn for each bitmap callback, whatever the URL.
                boolean found = false;
                for (int i = 0; i < listCount; ++i) {
                    View parent = recyclerView.getChildAt(i);
                    if (parent != null) {
                        View cellView = parent.findViewWithTag("cell");
                        if (cellView != null) {
                            cellView.invalidate();
                        }
                        parent.invalidate();
                        found = true;
                    }
                }
                return found;
            }
        }
        return false;
    }

    /**
     * Maps an id to its adapter position, walking days in the same order as getItemId and counting
     * each earlier day's entries plus its start cell. Example, walking forward with list sizes 2,
     * 0, 3: day 3's start cell sits at (2 + 1) + (0 + 1) = 4, and its second entry at 6. Returns
     * -1 for a positive id found in no list.
     */
    private int positionOf(long id) {
        int daysInLastMonth = model.getDaysInMonth() % 100;
        int rv = 0;
        if (id < 0) {
            // Zero-based day index from the key's last two digits; a key ending in 15 gives 14.
            int index = (int)-id % 100 - 1;
            if (landscape) {
                // Days run from last to first here, so only the days after the target come before
                // it.
                for (int day = daysInLastMonth - 1; day > index; --day) {
                    int size = dayLists.get(day).size();
                    rv += size + 1;
                }
            }
            else {
                for (int day = 0; day < index; day++) {
                    int size = dayLists.get(day).size();
                    rv += size + 1;
                }
            }
        }
        else {
            rv = -1;
            int position = 0;
            if (landscape) {
                for (int day = daysInLastMonth - 1; day >= 0; --day) {
                    ArrayList<Long> list = dayLists.get(day);
                    if (list.size() > 0) {
                        ++position; // start cell
                        for (long val : list) {
                            if (val == id) {
                                rv = position;
                                break;
                            }
                            ++position;
                        }
                    } else {
                        // An empty day still takes one position for its start cell. A non-empty
                        // day counts its start cell before its entries.
                        ++position;
                    }
                    if (rv != -1) {
                        break;
                    }
                }
            }
            else {
                for (int day = 0; day < daysInLastMonth; day++) {
                    ArrayList<Long> list = dayLists.get(day);
                    if (list.size() > 0) {
                        ++position; // start cell
                        for (long val : list) {
                            if (val == id) {
                                rv = position;
                                break;
                            }
                            ++position;
                        }
                    } else {
                        ++position;
                    }
                    if (rv != -1) {
                        break;
                    }
                }
            }
        }
        return rv;
    }

    /**
     * Counts one start cell plus the entries for each day, stopping after daysInLastMonth lists;
     * sizes 2, 0, 3 give 3 + 1 + 4 = 8. The result is also kept in itemCount.
     */
    private int computeItemCount() {
        int rv = 0;
        int day = 1;
        int daysInLastMonth =model.getDaysInMonth() % 100;
        for (ArrayList<Long> list : dayLists) {
            rv += list.size() + 1;
            day++;
            if (day > daysInLastMonth) {
                break;
            }
        }
        this.itemCount = rv;
        return rv;
    }

    @Override
    public int getItemCount() {
        return computeItemCount();
    }

    /**
     * Types 0, 3 and 6 are start cells at a middle, first and last position. Entries are 1, 4 or 7
     * when they follow a start cell or an entry with a different time, and 2, 5 or 8 when they
     * share the previous entry's time; the border picks among the three. Example: two same-time
     * entries right after a middle start cell get 1, then 2.
     */
    @Override
    public int getItemViewType(int position) {
        long id = getItemId(position);
        int rv = 0;
        int border = 0;
        if (position == 0) {
            border = -1;
        } else if (position == itemCount - 1) {
            border = 1;
        }
        if (id < 0) {
            if (border != 0) {
                rv = (border == 1) ? 6 : 3;
            }
        }
        else {
            DayInfo info = model.getDayInfo(id);
            // Only reached for entries, which never sit at position 0 because every walk begins
            // with a start cell.
            long previous = getItemId(position - 1);
            if (previous < 0) {
                rv = (border == 0) ? 1 : ((border == 1) ? 7 : 4);
            } else {
                DayInfo prevInfo = model.getDayInfo(previous);
                if (prevInfo.getTime() == info.getTime()) {
                    rv = (border == 0) ? 2 : ((border == 1) ? 8 : 5);
                }
                else {
                    rv = (border == 0) ? 1 : ((border == 1) ? 7 : 4);
                }
            }
        }
        return rv;
    }

    @Override
    public DayCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return CalendarDayTimelineAdapter.this.createCell(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DayCellViewHolder holder, int position) {
        bindCell(holder, position);
    }

    @Override
    public void onResult(int resultCode) {
        // nothing to do
    }

    /**
     * The parameter model shadows the field, so the month model is reached as this.model. The host
     * must be a CalendarDayTimelineActivity. Publishes one legend label per day, prunes the day
     * lists against the current counts, rebuilds the list and restores the scroll target before
     * logging.
     */
    @Override
    public void onFinished(BaseModel model, DataHolder holder) {
        Activity activity = activityRef.get();
        int total = 0;

        if (activity != null && !activity.isFinishing()) {

            CalendarDayTimelineActivity timelineActivity = (CalendarDayTimelineActivity)activity;
            int daysInMonth = this.model.getDaysInMonth();
            ArrayList<String> labels = new ArrayList<>();
            for (int day = 0; day < daysInMonth; day++) {
                labels.add(AppConstants.dayLabels[day]);
            }
            timelineActivity.onLegendLoaded(labels);
            total = applyCounts(countLoader.getCounts());
            notifyDataSetChanged();
            scrollToTarget();

            HashMap<String, String> map = new HashMap<>();
            map.put("name", "total");
            // Logs the target's day key when the target is a start cell, otherwise the total count
            // from applyCounts.
            map.put("value", String.valueOf(scrollTarget < 0 ? (int) -scrollTarget : total));
            AnalyticsManager.getInstance(activity.getApplicationContext()).logEvent("timeline day", map);
        }

    }

    @Override
    public void onNotify(BaseModel model, boolean deletion, Object object) {
    }

    @Override
    public void onError(String url, int id) {
        // nothing to do
    }

    @Override
    public void onPathReady(String url, String filename) {
        // nothing to do
    }

    /**
     * Every delivered bitmap redraws all visible rows, whatever its URL.
     */
    @Override
    public boolean onBitmapReady(String url, Bitmap bitmap) {
        return invalidateVisibleCells(url);
    }

    @Override
    public boolean onBitmapRecovered(String url, Bitmap bitmap) {
        return false;
    }

    /**
     * Only the last two digits of yearMonth are used, as the day number; a value ending in 07
     * fills dayLists index 6. With landscape set, ids keep their given order; otherwise each is
     * inserted at the front, which reverses them. A null list leaves the day empty.
     */
    @Override
    public void onDaysLoaded(int yearMonth, ArrayList<DayInfo> value) {
        ArrayList<Long> list = dayLists.get(yearMonth % 100 - 1);
        list.clear();
        if (value != null) {
            for (DayInfo info : value) {
                if (landscape) {
                    list.add(info.getId());
                } else {
                    list.add(0, info.getId());
                }
            }
        }
        // Each loaded day triggers a full rebind and a retry of the scroll target, because the
        // target's position shifts as earlier days fill in.
        notifyDataSetChanged();
        scrollToTarget();
    }

    /**
     * Does nothing without a target, an attached list or a resolvable position. The target is
     * never cleared here, so every later data change scrolls to it again.
     */
    private void scrollToTarget() {
        if (scrollTarget != 0) {
            int position = positionOf(scrollTarget);
            if (position >= 0) {
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(position);
                }
            }
        }
    }

    /**
     * Checks whether a coordinate falls in the cell-sized band centred on the offset line. It
     * tests x when landscape is set and y otherwise, ignoring the other axis. Example: cellWidth
     * 48, leftOffset 100 and densityFactor 2 give a band from (100 - 24) * 2 = 152 px to 152 + 96
     * = 248 px, both ends included.
     */
    public boolean isCellVisible(int x, int y, View frame) {
        boolean rv = true;
        if (landscape) {
            int leftOffsetCorrection = -cellWidth / 2;
            int boundsLeft = (int)((leftOffset + leftOffsetCorrection) * ScreenLayout.densityFactor + 0.5);
            int boundsRight = boundsLeft + (int) (cellWidth * ScreenLayout.densityFactor + 0.5);
            if (x < boundsLeft || x > boundsRight) {
                rv = false;
            }
        }
        else {
            int topOffsetCorrection = -cellHeight / 2;
            int boundsTop = (int)((topOffset + topOffsetCorrection) * ScreenLayout.densityFactor + 0.5);
            int boundsBottom = boundsTop + (int)(cellHeight * ScreenLayout.densityFactor + 0.5);
            if (y < boundsTop || y > boundsBottom) {
                rv = false;
            }
        }
        return rv;
    }

    public void setScrollTarget(long hint) {
        this.scrollTarget = hint;
    }

    /**
     * Sets the target and tries it at once; if days are still loading, later onDaysLoaded and
     * onFinished calls retry it.
     */
    public void scrollToDay(long hint) {
        setScrollTarget(hint);
        scrollToTarget();
    }

    /**
     * Reloads the per-day counts, passing force as false.
     */
    public void refreshCounts() {
        countLoader.refresh(false);
    }

    // Start cells are reported as the negated yyyymm*100+day key.
    @Override
    public long getItemId(int index) {
        long rv = 0;
        int day = 1;
        // Example, walking forward with list sizes 2, 0, 3: index 0 is day 1's start cell, 1 and 2
        // are its entries, 3 is day 2's start cell and 4 is day 3's. An index past the last item
        // returns 0.
        int daysInLastMonth =model.getDaysInMonth() % 100;
        if (landscape) {
            int offset = 0;
            // Walks days from last to first. daysInLastMonth is decremented alongside i so that it
            // names the current day; the first start cell of a 30-day month is day 30.
            for (int i = daysInLastMonth - 1; i >= 0; --i) {
                ArrayList<Long> list = dayLists.get(i);
                int size = list.size();
                size++; // start cell
                if (offset + size > index) {
                    int adjusted = (index - offset);
                    if (adjusted == 0) {
                        rv = -(yearMonth * 100 + daysInLastMonth);
                    } else {
                        adjusted--;
                        rv = list.get(adjusted);
                    }
                    break;
                }
                offset += size;
                --daysInLastMonth;
            }
        }
        else {
            int offset = 0;
            for (ArrayList<Long> list : dayLists) {
                int size = list.size();
                size++; // start cell
                if (offset + size > index) {
                    int i = (index - offset);
                    if (i == 0) {
                        rv = -(yearMonth * 100 + day);
                    } else {
                        rv = list.get(i - 1);
                    }
                    break;
                }
                offset += size;
                day++;
                if (day > daysInLastMonth) {
                    break;
                }
            }
        }
        return rv;
    }

    /**
     * Null for start cells and for positions past the end, whose ids are negative or 0.
     */
    public DayInfo getDayInfoAt(int position) {
        long dayId = getItemId(position);
        return dayId > 0 ? model.getDayInfo(dayId) : null;
    }

    public ArrayList<DayInfo> getDays() {
        return model != null ? model.getDays() : null;
    }

    /**
     * Every entry id across all days; an id present on several days appears once.
     */
    public HashSet<Long> collectDayIds() {
        HashSet<Long> set = new HashSet<>();
        for (ArrayList<Long> list : dayLists) {
            set.addAll(list);
        }
        return set;
    }

    /**
     * Start types 0, 3 and 6 get a CalendarDayStartCellItemView tagged "start_cell". Every other
     * type gets a CalendarDayLineItemView tagged "cell", the tag that bindCell and the scroll
     * listener look up. series is -1 for first-position types and 1 for last-position types. Sizes
     * are worked out in dp and converted to pixels as dp * densityFactor, rounded to nearest.
     */
    public DayCellViewHolder createCell(ViewGroup parent, int viewType) {
        View rv;
        // activityRef.get() is used without a null check, so cells can only be created while the
        // activity is alive.
        LayoutInflater inflater = LayoutInflater.from(activityRef.get().getApplicationContext());

        int series = 0;
        if (viewType == 6 || viewType == 7 || viewType == 8) {
            series = 1;
        }
        else if (viewType == 3 || viewType == 4 || viewType == 5) {
            series = -1;
        }

        if (viewType == 0 || viewType == 3 || viewType == 6) {
            int width = cellWidth;
            if (!landscape) {
                width += 6 + 6;
                if (series != 0) {
                    width += ScreenLayout.smallGapPx;
                }
            }
            int height = cellHeight;
            if (landscape) {
                height += 6 + 6;
                if (series != 0) {
                    height += ScreenLayout.smallGapPx;
                }
            }
            else {
                // With landscape false, the start cell's height spans the entry width plus the
                // cell height; minWidthDp 200 and cellHeight 48 give 200 + 11 + 48 + 6 = 265 dp.
                height = ScreenLayout.minWidthDp + 4 + 4 + 3 + cellHeight + 6;
            }
            RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.day_timeline_cell, parent, false);
            int w = (int)(width * ScreenLayout.densityFactor + 0.5);
            int h = (int)(height * ScreenLayout.densityFactor + 0.5);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            // Centres the cell on the offset line by shifting it back half a cell along the axis
            // in use.
            params.leftMargin = (int)(((landscape) ? (leftOffset - cellWidth / 2) : 0) * ScreenLayout.densityFactor + 0.5);
            params.topMargin = (int)(((!landscape) ? (topOffset - cellHeight / 2) : 0) * ScreenLayout.densityFactor + 0.5);
            CalendarDayStartCellItemView startCell = new CalendarDayStartCellItemView(activityRef.get().getApplicationContext());
            startCell.setTag("start_cell");
            startCell.setLayoutParams(params);
            view.addView(startCell);
            view.setTag(Integer.valueOf(viewType));
            rv = view;
        }
        else {
            int width;
            if (landscape) {
                width = supplementaryWidth + 4 + 4 + 4 + ScreenLayout.minWidthDp;
            }
            else {
                // A negative clockOffset widens the cell by its magnitude; a positive one adds
                // nothing.
                width = (clockOffset > 0 ? 0 : -clockOffset) + ScreenLayout.minWidthDp + 4 + 7 + 6;
                // For entry cells only the last position gets the extra gap; the first does not.
                if (series == 1) {
                    width += ScreenLayout.smallGapPx;
                }
            }
            int height;
            if (landscape) {
                height = (clockOffset > 0 ? 0 : -clockOffset) + ScreenLayout.minWidthDp + 4 + 6 + 6;
                if (series == 1) {
                    height += ScreenLayout.smallGapPx;
                }
            }
            else {
                height = ScreenLayout.minWidthDp + 4 + 4 + 3 + supplementaryWidth + 6;
            }
            RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.day_timeline_cell, parent, false);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(width * ScreenLayout.densityFactor + 0.5), (int)(height * ScreenLayout.densityFactor + 0.5));
            params.leftMargin = (int)(((landscape) ? leftOffset - supplementaryWidth / 2 : 0) * ScreenLayout.densityFactor + 0.5);
            params.topMargin = (int)(((!landscape) ? topOffset - supplementaryWidth / 2 : 0) * ScreenLayout.densityFactor + 0.5);
            CalendarDayLineItemView cell = new CalendarDayLineItemView(activityRef.get().getApplicationContext());
            cell.setLayoutParams(params);
            cell.setTag("cell");
            view.addView(cell);
            view.setTag(Integer.valueOf(viewType));
            rv = view;
        }
        return new DayCellViewHolder(rv);
    }

    /**
     * For start cells, the key drawn from the id selects the count; only a day present in the
     * counts asks the model for its entries, and the returned flag shows the spinner while that
     * day is unloaded. For entries, the content source depends on the DayInfo type, and thumbnails
     * are requested only while the list is idle.
     */
    public void bindCell(DayCellViewHolder holder, int position) {

        View rv = holder.itemView;

        long dayId = getItemId(position);
        int viewType = getItemViewType(position);

        boolean loaded = true;
        int border = 0;
        if (position == 0) {
            border = -1;
        } else if (position == itemCount - 1) {
            border = 1;
        }
        if (dayId < 0) {
            SparseArrayCompat<Integer> counts = countLoader.getCounts();
            int day = (int)-dayId;
            // Days absent from the counts leave loaded true, so their spinner stays hidden.
            if (counts.indexOfKey(day) >= 0) {
                loaded = model.requestDay(day);
            }
            CalendarDayStartCellItemView startCell = (CalendarDayStartCellItemView) rv.findViewWithTag("start_cell");
            // The key's last two digits are the day number shown.
            startCell.bind(String.valueOf(day % 100), model.getWeekdayName(day), landscape, border);
            startCell.invalidate();
        }
        else {
            DayInfo info = model.getDayInfo(dayId);
            CalendarDayLineItemView cell = (CalendarDayLineItemView) rv.findViewWithTag("cell");

            String url = null;
            String text = null;
            Rect bounds = null;
            Rect cropFrom = null;
            int frameColour = 0;

            // Type 3 holds an id and a colour in attr, separated by ':'; seq[1] must parse as an
            // int, or parseInt throws.
            if (info.getType() == 3) {
                String[] seq = info.getAttr().split(":");
                String id = seq[0];
                frameColour = Integer.parseInt(seq[1]);
                // Unset or opaque black frames are replaced by a fixed partly transparent black.
                if (frameColour == 0 || frameColour == Color.BLACK) {
                    frameColour = 0xDE000000;
                }
                // getFrameInfo must return a Bundle for this id; its "bounds" and "frame" rects
                // are passed to the cell.
                Bundle media = application.getFrameInfo(id);
                bounds = media.getParcelable("bounds");
                cropFrom = media.getParcelable("frame");
                url = info.getNotePrev();
                text = info.getNote();
            }
            else if (info.getType() == 1) {
                // Type 1 shows a fixed audio image and a minute label picked by the attr index.
                url = ScreenLayout.audioCellResourceUri();
                text = ModelRegistry.getInstance().getMinuteLabels()[info.getAttrIndex()];
            }
            else {
                url = info.getPreview();
            }

            // The flag is true for types 1, 4 and 7, the entries that open a new time group.
            cell.bind(url, text, info.getTime(), landscape, clockOffset, viewType == 1 || viewType == 4 || viewType == 7, border, bounds, cropFrom, frameColour, info.getType());

            if (!scrollListener.isScrolling) {
                if (!cell.hasText()) {
                    model.getCellWidth();
                }
                // Only type 0 entries start a fetch here, and only when their URL is not already
                // cached.
                if (!ImageFetcher.isCached(url, true)) {
                    if (info.getType() == 0) {
                        ImageFetcher.loadImage(url, Long.valueOf(info.getMedia()), 0, true, CalendarDayTimelineAdapter.this, this.bounds, ImageView.ScaleType.CENTER_CROP);
                    }
                }
            }

            cell.invalidate();
        }

        rv.invalidate();

        // The layout must contain cell_loading_progress; it stays hidden for entries and for
        // loaded days.
        ProgressBar bar = (ProgressBar) rv.findViewById(R.id.cell_loading_progress);
        bar.setIndeterminate(true);
        bar.setVisibility(loaded ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Detaches the scroll listener, frees the data of both loaders and drops the image callback.
     * scrollListener is null afterwards, so bindCell must not run again on this adapter.
     */
    public void release() {
        if (recyclerView != null) {
            recyclerView.setOnScrollListener(null);
        }
        recyclerView = null;
        countLoader.release();
        model.clear();
        dayLists.clear();
        scrollListener.clearCallback();
        scrollListener = null;

    }

    /**
     * Must be called before scroll targets or bitmap redraws take effect, since both need
     * recyclerView. Passing null detaches the list but leaves its listener in place.
     */
    public void attachTo(RecyclerView list) {
        recyclerView = list;
        if (list != null) {
            list.setOnScrollListener(scrollListener);
        }
    }

}
