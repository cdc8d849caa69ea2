/*
 * Feeds a horizontal Gallery of calendar months, where each item is one row of month keys
 * (year*100 + month) drawn as small calendar cells. MonthListLoader queries the months outside the
 * current year and fills in the current year around them. When it finishes, onFinished groups the
 * keys into rows, notifies the gallery, scrolls to the selected month and reports to the host
 * activity. getView asks CalendarDayModel for each row's data, and onMonthReady hides the spinner
 * and redraws a cell once its month arrives.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DataHolder;
import com.brilaro.PhotoMemes.gui.widget.CalendarMonthHolder;
import com.brilaro.PhotoMemes.gui.widget.SmallCalendarCellView;
import com.brilaro.PhotoMemes.model.BaseModel;
import com.brilaro.PhotoMemes.model.CalendarDayModel;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.AnalyticsManager;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class MonthTimelineAdapter extends BaseAdapter implements CalendarDayModel.MonthLoadedListener, CursorModel.CursorModelListener {// NO_UCD (use default)
    private final CalendarDayModel dataLoader;
    private final MonthListLoader monthLoader;

    /**
     * Maps every month key in rows to its row index; it is rebuilt together with rows.
     */
    private final SparseArrayCompat<Integer> rowByMonth;

    private Gallery gallery;
    private final long calendarId;

    private final boolean landscape;
    /**
     * One list per gallery item, holding cols consecutive month keys of one year.
     */
    final ArrayList<ArrayList<Integer>> rows;
    private final String title;

    /**
     * -1 until set. Being below every key, it makes scrollToSelection pick the first row.
     */
    private int selectedMonth = -1;
    private String colorKey;
    final WeakReference<Activity> activityRef;
    private final boolean includeShared;


    public MonthTimelineAdapter(Activity a, long id, String title, boolean includeShared) { // NO_UCD (use default)
        this.calendarId = id;
        this.title = title;
        this.includeShared = includeShared;
        this.activityRef = new WeakReference<Activity>(a);

        monthLoader = new MonthListLoader(this, a.getApplicationContext(), calendarId);

        this.landscape = a.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        this.dataLoader = new CalendarDayModel(this, a.getApplicationContext(), calendarId, includeShared);
        rows = new ArrayList<ArrayList<Integer>>();

        rowByMonth = new SparseArrayCompat<Integer>();
    }

    /**
     * Groups the ascending keys into rows of cols slots of one year. With cols 6, key 503 (year 5,
     * month 3) gives rowIdx (3-1)/6 = 0 and row 501..506. A later 505 adds nothing, while 508
     * gives rowIdx 1 and row 507..512. Every slot key, even without data, maps to its row.
     */
    private void buildRows(ArrayList<Integer> monthList) {
        rows.clear();
        rowByMonth.clear();
        // Cells per gallery item, grid columns times grid rows; getView computes it the same way
        // and must agree.
        int c = landscape ? ScreenLayout.portraitColumns : ScreenLayout.landscapeColumns;
        int r = landscape ? ScreenLayout.portraitRows : ScreenLayout.landscapeRows;
        int cols = c * r;
        int rowsPerYear = 12 / cols;

        int prevYear = 0;
        int prevRow = -1;
        int e = 0;
        for (Integer val : monthList) {
            int year = val / 100;
            int mon = val % 100;
            int rowIdx = (mon - 1) / cols;

            // A row starts when the block index or the year changes, so with sorted input each
            // block is built once.
            if (rowIdx != prevRow || prevYear != year) {
                // new row
                int plusMon = (prevRow != -1) ? prevRow + 1 : 0;
                ArrayList<Integer> monthRow = new ArrayList<Integer>();
                for (int i = 0; i < cols; i++) {
                    int k = year * 100 + (rowIdx * cols + i + 1);
                    monthRow.add(k);
                    rowByMonth.put(k, Integer.valueOf(e));
                }
                rows.add(monthRow);
                e++;
                prevRow = rowIdx;
            }
            prevYear = year;
        }
    }

    /**
     * Moves the gallery to the row holding selectedMonth. A key found in no row is replaced first.
     * Keys at or below the first slot become the first slot, and keys at or above the last slot
     * become the last. Keys in between become the next later key. selectedMonth keeps the
     * replacement.
     */
    private void scrollToSelection() {
        if (rowByMonth.indexOfKey(selectedMonth) >= 0) {
            int row = rowByMonth.get(selectedMonth);
            if (gallery != null && row >= 0 && row < getCount()) {
                gallery.setSelection(row);
            }
            return;
        }

        int selMon = selectedMonth / 100;
        // rows must not be empty here.
        int min = rows.get(0).get(0);
        int last = rows.get(rows.size() - 1).size() - 1;
        int max = rows.get(rows.size() - 1).get(last);
        int target = selectedMonth;

        if (selectedMonth <= min) {
            target = min;
        } else if (selectedMonth >= max) {
            target = max;
        } else {
            // must be hole, move to first match
            feed:
            for (ArrayList<Integer> row : rows) {
                // Rows ascend, so the first later key of the same year, or else the first row of a
                // later year, is the nearest month after the gap. With year-4 rows ending at 406
                // and a row starting at 501, selecting 409 picks 501.
                int y = row.get(0) / 100;
                if (y > selMon) {
                    // nothing later in the selected year, take the first month of the next row
                    target = row.get(0);
                    break;
                } else if (y == selMon) {
                    for (int next : row) {
                        if (next > selectedMonth) {
                            target = next;
                            break feed;
                        }
                    }
                }
            }
        }

        selectedMonth = target;

        int row = rowByMonth.get(selectedMonth);
        if (gallery != null && row >= 0 && row < getCount()) {
            gallery.setSelection(row);
        }
    }

    /**
     * Since isLoading() here returns false, refresh(false) always calls load(true); results come
     * back through onFinished.
     */
    public void reload() {
        monthLoader.refresh(false);
    }

    /**
     * Only records the key; the gallery moves on the next onFinished or selectMonth.
     */
    public void setSelectedMonth(int monthKey) { // NO_UCD (use default)
        selectedMonth = monthKey;
    }

    public void setGallery(Gallery g) {
        this.gallery = g;
        if (gallery != null) {
            gallery.setOnItemSelectedListener(new GallerySelectionListener(this));
        }
    }

    @Override
    public void onFinished(BaseModel model, DataHolder dataHolder) {
        Activity a = activityRef.get();
        if(a != null && !a.isFinishing()) {
            ArrayList<Integer> monthList = monthLoader.getMonths();
            buildRows(monthList);
            notifyDataSetChanged();

            scrollToSelection();

            ((CalendarMonthActivity)a).onLegendLoaded(monthLoader.getMonthYears());

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("name", "total");
            String n;
            Bundle b = ModelRegistry.getInstance().fetchBundle(calendarId, includeShared);
            if(b != null) {
                n = String.format(Locale.US, "photos:%d notes:%d", b.getInt("photo"), b.getInt("note"));
            } else {
                n = String.valueOf(rows.size());
            }
            params.put("value", n);
            AnalyticsManager.getInstance(a.getApplicationContext()).logEvent("timeline month", params);
        }
    }

    @Override
    public void onResult(int c) {
        // not used
    }

    @Override
    public void onNotify(BaseModel m, boolean b, Object o) {
        // not used
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    public void setColorKey(String colorKey) {
        this.colorKey = colorKey;
    }

    @Override
    public long getItemId(int position) {
        return rows.get(position).get(0);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // The spinner shows when loadMonths returns false and stays until onMonthReady hides it.
        // New items get cols cells once, and recycled items keep theirs, which fits because every
        // row has cols keys.
        ArrayList<Integer> months = rows.get(position);

        LinearLayout monthsHolder;
        boolean result = dataLoader.loadMonths(months);

        int c = landscape ? ScreenLayout.portraitColumns : ScreenLayout.landscapeColumns;
        int r = landscape ? ScreenLayout.portraitRows : ScreenLayout.landscapeRows;
        int cols = c * r;

        LayoutInflater inf = null;
        CalendarMonthHolder monthHolder = null;

        if(row == null) {
            inf = LayoutInflater.from(activityRef.get().getApplicationContext());
            monthsHolder = (LinearLayout) inf.inflate(R.layout.month_holder, gallery, false);

            FrameLayout holderHolder = (FrameLayout) monthsHolder.findViewById(R.id.month_timeline_holder);

            // With cell 100, space 10, gap 20, c 3 and r 2, the box is 300+20+40 = 360 wide and
            // 200+10+20 = 230 high.
            holderHolder.setLayoutParams(new LinearLayout.LayoutParams(ScreenLayout.gridCellPx * c + (c - 1) * ScreenLayout.gridSpacePx + ScreenLayout.gridGapPx + ScreenLayout.gridGapPx, ScreenLayout.gridCellPx * r + (r - 1) * ScreenLayout.gridSpacePx + ScreenLayout.gridGapPx));

            monthHolder = (CalendarMonthHolder) monthsHolder.findViewById(R.id.month_cell_holder);
            for (int i = 0; i < cols; i++) {
                RelativeLayout monthCell = (RelativeLayout) inf.inflate(R.layout.one_month, monthHolder, false);
                monthHolder.addView(monthCell);
                SmallCalendarCellView v = (SmallCalendarCellView) monthCell.findViewById(R.id.zoom_month_view);
            }
        } else {
            monthsHolder = (LinearLayout) row;
            monthHolder = (CalendarMonthHolder) monthsHolder.findViewById(R.id.month_cell_holder);
        }

        TextView yearLabel = (TextView) monthsHolder.findViewById(R.id.zoom_year_label);
        yearLabel.setTextColor(ThemeResources.getThemeColor(colorKey));

        ProgressBar loader = (ProgressBar) monthsHolder.findViewById(R.id.zoom_loading_progress);
        loader.setIndeterminate(true);
        loader.setVisibility(result ? View.INVISIBLE : View.VISIBLE);

        int N = months.size();
        int m = 0;
        for(int k=0; k < N; k++) {
            RelativeLayout monthHolderLayout = (RelativeLayout) monthHolder.getChildAt(k);

            SmallCalendarCellView zoomMonth = (SmallCalendarCellView) monthHolderLayout.findViewById(R.id.zoom_month_view);
            TextView zoomMonthLabel = (TextView) monthHolderLayout.findViewById(R.id.zoom_month_label);

            m = months.get(k);
            dataLoader.prepareMonth(m);
            zoomMonth.bind(dataLoader, m);
            zoomMonthLabel.setTextColor(ThemeResources.getThemeColor(colorKey));
            zoomMonthLabel.setText(dataLoader.getMonthName(m));

            m /= 100; // the year of the row, shown in the year label

            // The key becomes the cell's tag so onMonthReady can find it with findViewWithTag; the
            // boxed Integer matches by value.
            zoomMonth.setTag(months.get(k));
        }
        // m ends as the year of the last cell; a row with no keys leaves it 0 and the label blank.
        if (m > 0) {
            yearLabel.setText(String.valueOf(m));
        } else {
            yearLabel.setText(null);
        }
        return monthsHolder;
    }

    /**
     * x and y must be in the cell holder's coordinates, since getHitRect reports each cell in its
     * parent's. Returns true whenever a cell with a positive month is hit, even if the activity is
     * gone.
     */
    public boolean selectMonthAt(View view, int x, int y) {
        boolean didSelect = false;
        int mon = 0;
        CalendarMonthHolder holder = (CalendarMonthHolder) view.findViewById(R.id.month_cell_holder);
        int N = holder.getChildCount();
        Rect r = new Rect();

        // find the view who got the request
        for (int k = 0; k < N; k++) {
            RelativeLayout parent = (RelativeLayout) holder.getChildAt(k);

            parent.getHitRect(r);
            if(r.contains(x, y)) {
                mon = ((SmallCalendarCellView) parent.findViewById(R.id.zoom_month_view)).getMonth();
                break;
            }
        }
        if (mon > 0) {
            Activity a = activityRef.get();
            if(a != null && !a.isFinishing()) {
                ((CalendarMonthActivity)a).handleRequestDone(mon);
            }

            didSelect = true;
        }

        return didSelect;
    }

    public void pauseLoading() {
        dataLoader.clearSelections();
    }

    @Override
    public void onMonthReady(int mon) {
        if (rowByMonth.indexOfKey(mon) >= 0) {
            int row = rowByMonth.get(mon);
            int fv = gallery.getFirstVisiblePosition();
            int lv = gallery.getLastVisiblePosition();

            if (row >= fv && row <= lv) {
                int pos = row - fv;
                View v = gallery.getChildAt(pos);
                if (v != null) {
                    ProgressBar loader = (ProgressBar) v.findViewById(R.id.zoom_loading_progress);
                    if (loader != null) {
                        loader.setVisibility(View.INVISIBLE);
                    }

                    View cell = v.findViewWithTag(mon);

                    if(cell != null) {
                        ((SmallCalendarCellView) cell).invalidate();
                    }
                    v.invalidate();
                }
            }
        }
    }

    /**
     * Returns the month actually selected, which differs from mon when mon was not in any loaded
     * row.
     */
    public int selectMonth(int mon) {
        selectedMonth = mon;
        scrollToSelection();
        return selectedMonth;
    }

    // use for quick visual update
    public void invalidateCells() {
        if (gallery != null) {
            int N = gallery.getChildCount();
            for (int k = 0; k < N; k++) {
                View row = gallery.getChildAt(k);
                if (row != null) {
                    CalendarMonthHolder holder = (CalendarMonthHolder) row.findViewById(R.id.month_cell_holder);
                    if (holder != null) {
                        int cellCount = holder.getChildCount();
                        for (int c = 0; c < cellCount; c++) {
                            View cell = holder.getChildAt(c);
                            if (cell != null) {
                                SmallCalendarCellView v = (SmallCalendarCellView) cell.findViewById(R.id.zoom_month_view);
                                if (v != null) {
                                    v.invalidate();
                                }
                            }
                        }
                    }
                    row.invalidate();
                }
            }
        }
    }

    public void close() { //NO_UCD (use default)
        if (gallery != null) {
            gallery.setOnItemSelectedListener(null);
        }

        monthLoader.release();
        dataLoader.release();

        gallery = null;
    }

    /**
     * Loads the month keys that buildRows groups. The current year is left out of the query and
     * always added as all twelve months. Previous December is prepended when nothing earlier
     * exists, and next January is appended when nothing later exists.
     */
    static class MonthListLoader extends CursorModel {
        // we need to get the months between some limits (like first-last and current) even if there are no photos
        private final ArrayList<Integer> months;
        private final int yearStart;
        private final int yearEnd;
        private final int previousYearEnd;
        private final int nextYearStart;
        private final Calendar calendar;

        private final String selection;

        public MonthListLoader(CursorModelListener listener, Context context, long calendarId) {
            super(listener, context);
            this.calendar = GregorianCalendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            int year = calendar.get(Calendar.YEAR);

            int month = 0;
            // For year 5 these are 501 and 512, and below previousYearEnd is 412 and nextYearStart
            // 601.
            yearStart = year * 100 + month + 1;
            yearEnd = year * 100 + 11 + 1;
            selection = "calendar = " + calendarId + " AND (month <" + yearStart + " OR month >" + yearEnd + ")";

            year--;
            previousYearEnd = year * 100 + 11 + 1;
            year += 2;
            nextYearStart = year * 100 + 0 + 1;

            months = new ArrayList<Integer>();
            configureQuery(PhotoCalendarContract.PhotosTable.monthUri, null, selection, null, "month ASC");
        }

        /**
         * Assumes ascending cursor keys. Earlier months are copied as they come, and at the first
         * later month the twelve current-year keys go in before it. For year 5, rows 403 and 702
         * give 403, 501..512, 702, and no rows give 412, 501..512, 601.
         */
        private void fillMonths(Cursor c) {
            months.clear();
            if (c != null && c.getCount() > 0) {

                boolean didFillThisYear = false;
                if (c.moveToFirst()) {

                    do {
                        int month = c.getInt(0);
                        if (month > yearEnd) {
                            if (!didFillThisYear) {
                                int year = (int) (yearEnd / 100);
                                for (int k = 0; k <= 11; k++) {
                                    months.add(year * 100 + k + 1);
                                }
                                didFillThisYear = true;
                            }
                            months.add(month);
                        } else if (month < yearStart) {
                            months.add(month);
                        }
                    } while (c.moveToNext());
                }
            }
            // Taken before the prepend, so an empty list keeps max at -1 and still gets the
            // current year appended.
            int min = months.size() > 0 ? months.get(0) : -1;
            int max = months.size() > 0 ? months.get(months.size() - 1) : -1;

            if ((min > previousYearEnd) || min == -1) {
                months.add(0, previousYearEnd);
            }

            if (max < yearStart) {
                // didFill cannot be true
                int year = (int) (yearEnd / 100);
                for (int k = 0; k <= 11; k++) {
                    months.add(year * 100 + k + 1);
                }
                months.add(nextYearStart);
            }
        }

        public ArrayList<Integer> getMonths() {
            return months;
        }

        @Override
        public void onReady(Object o) {
            // not used
        }

        @Override
        public boolean consumeCursor(Cursor data) {
            fillMonths(data);
            return true;
        }

        @Override
        public void clearData() {
            // not used
        }

        @Override
        public void onError(Object o) {
            // not used
        }

        @Override
        public void onUpdate(Object o) {
            // not used
        }

        public boolean refresh(boolean sync) {
            if (!isLoading()) {
                load(!sync);
            }
            return true;
        }

        @Override
        public boolean isLoading() {
            return false;
        }

        @Override
        public boolean isValid() {
            return false;
        }

        /**
         * Distinct years in list order: for 412, 501..512, 601 this gives 4, 5, 6.
         */
        public ArrayList<String> getMonthYears() {
            ArrayList<String> list = new ArrayList<String>();
            for (Integer val : months) {
                String m = String.valueOf(val / 100);
                if (!list.contains(m)) {
                    list.add(m);
                }
            }
            return list;
        }
    }
}
