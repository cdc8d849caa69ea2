/*
 * End-to-end Robolectric tests of the calendar screens: calendars and entries are inserted through
 * the content provider or PhotoDatabase, then the home, month, day, timeline, months and map
 * screens are opened by replaying the intents each screen starts. Months are coded as yyyymm and
 * days as yyyymmdd, both derived from the current date through thisMonth, so the data always lands
 * in the month a calendar opens on. Month models load off the main thread, so settle and await
 * alternate idling the main looper with real sleeps until a condition holds. Touch helpers
 * synthesize MotionEvents at computed points, and the results are checked through views, month
 * models and direct queries of the stored rows.
 */
package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.gui.widget.CalendarGridView;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.SingleMonthModel;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import android.app.Activity;
import android.net.Uri;
import android.graphics.Bitmap;
import android.support.v4.view.CalendarHolder;
import android.view.View;
import com.brilaro.PhotoMemes.engine.DayInfo;
import org.robolectric.fakes.RoboMenuItem;
import java.util.function.BooleanSupplier;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import java.text.DateFormatSymbols;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.emilsjolander.flipview.FlipView;

/** One calendar month by month, a day of it and a photo copied from there to another calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewsTest {

    /**
     * Inserts a calendar row of type 1 with owner "SELF_OWNER" and returns the new row id, parsed
     * from the uri the provider returns.
     */
    private static long calendar(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", 1);
        values.put("owner", "SELF_OWNER");
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PhotoCalendarContract.CalendarsTable.contentUri, values));
    }

    /** An entry as the app stores it, at a place and time of the day. */
    static long item(long calendar, int day, int type, String label, int time, double lat) {
        // path, content and preview all name the same file built from the day, so day yyyymmdd
        // gives /sdcard/DCIM/yyyymmdd.jpg; the map test expects this path inside its marker
        // script.
        ContentValues values = new ContentValues();
        values.put("calendar", calendar);
        values.put("day", day);
        values.put("time", time);
        values.put("type", type);
        values.put("path", "/sdcard/DCIM/" + day + ".jpg");
        values.put("content", "/sdcard/DCIM/" + day + ".jpg");
        values.put("preview", "/sdcard/DCIM/" + day + ".jpg");
        values.put("label", label);
        values.put("lat", lat);
        values.put("lng", 2.5);
        // The returned id is the row id that the tests compare with DayInfo ids and that storedAt
        // queries.
        return PhotoDatabase.insertPhoto(RuntimeEnvironment.getApplication(), values);
    }

    /** A note as the note editor stores it. */
    public static long note(long calendar, int day, int time, String text) {
        ContentValues values = new ContentValues();
        values.put("calendar", calendar);
        values.put("day", day);
        values.put("time", time);
        // Type 3 together with this attr/path form marks the row as a note; its label holds the
        // text the day screen shows in day_note.
        values.put("type", 3);
        values.put("attr", "note_3:-16777216:default:txt");
        values.put("path", "note_3:-16777216:default:txt");
        values.put("preview", "1_2_text_note_3_thumb.png");
        values.put("content", "1_2_text_note_3.png");
        values.put("label", text);
        return PhotoDatabase.insertPhoto(RuntimeEnvironment.getApplication(), values);
    }

    private static long item(long calendar, int day, int type, String label) {
        // Defaults to a time of 1200 and a latitude of 0.0; the longitude is always 2.5.
        return item(calendar, day, type, label, 1200, 0.0);
    }

    /** The month shown when a calendar opens, or one ahead of it. */
    public static int thisMonth(int ahead) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MONTH, ahead);
        // Calendar.MONTH is zero-based, hence the + 1; for year Y with MONTH 2 (March) this gives
        // Y * 100 + 3, and ahead = -14 always lands in an earlier year.
        return now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1;
    }

    private static void settle() throws InterruptedException {
        // Fifteen rounds of idling and a 40 ms sleep, about 600 ms in all, give background loaders
        // time to post their results; the last idle runs whatever was posted during the final
        // sleep.
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(40);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Settles until done holds, for at most about 30 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Stops at the first check where done holds, or after 50 settles of about 600 ms each; it
        // never fails by itself, so callers assert the condition again afterwards.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            settle();
        }
    }

    /** The entry a month model shows on a day, once the model has loaded. */
    private static long shown(long calendar, int day) throws InterruptedException {
        // The model is keyed by month, day / 100, and its days array starts at the 1st, so the 3rd
        // is found at index 2.
        SingleMonthModel model = ModelRegistry.getInstance().getModel(calendar).getMonth(day / 100);
        model.refreshIfNeeded(false);
        await(() -> !model.isLoading());
        // An id of -1 means the day has no entry, which is how the tests check for empty days.
        return model.getDays()[day % 100 - 1].getId();
    }

    private static int count(long calendar) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                PhotoCalendarContract.PhotosTable.contentUri, new String[] {"_id"}, "calendar = ?",
                new String[] {String.valueOf(calendar)}, null);
        // Counts every row of the calendar, whatever its type: photos, audio and notes alike.
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Touches the cell of day on the month page shown, for a tap or, held, a long press. */
    private static void touchDay(FlipView pages, int day, boolean hold) {
        CalendarGridView grid = (CalendarGridView) pages.getCurrentPageView();
        // Scans the grid in 4-pixel steps and touches the first point whose day matches; the test
        // fails if the day has no cell on the page shown.
        for (int y = 0; y < grid.getHeight(); y += 4) {
            for (int x = 0; x < grid.getWidth(); x += 4) {
                if (grid.getDayAt(x, y) == day) {
                    long now = SystemClock.uptimeMillis();
                    pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    if (hold) {
                        // Idling past the long-press timeout with the finger still down lets the
                        // long press fire before the up event; without hold, the up follows 50 ms
                        // after the down, which is a tap.
                        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
                    }
                    long up = SystemClock.uptimeMillis() + 50;
                    pages.dispatchTouchEvent(MotionEvent.obtain(now, up, MotionEvent.ACTION_UP, x, y, 0));
                    return;
                }
            }
        }
        fail("no cell for " + day);
    }

    private static FlipView pages(Activity month) {
        // The month FlipView is the first child of calendar_cell.
        return (FlipView) ((ViewGroup) month.findViewById(R.id.calendar_cell)).getChildAt(0);
    }

    private static FlipView dayPages(SingleDayActivity day) {
        // The day FlipView is the second child of the view that holds the bar.
        return (FlipView) ((ViewGroup) day.findViewById(R.id.actionbar_compat).getParent()).getChildAt(1);
    }

    private static SingleCalendarActivity open(long calendar, String name) throws InterruptedException {
        // These are the extras the month screen reads, here set to open on the current month.
        Intent open = new Intent("com.brilaro.PhotoMemes.action.SHOW_CALENDAR");
        open.putExtra("current_calendar", calendar);
        open.putExtra("current_calendar_type", 1);
        open.putExtra("current_month", thisMonth(0));
        open.putExtra("current_calendar_name", name);
        open.putExtra("calendar_skin", "default");
        SingleCalendarActivity month = Robolectric.buildActivity(SingleCalendarActivity.class, open).setup().get();
        settle();
        return month;
    }

    /** Answers yes on the confirmation the screen shows. */
    private static void confirm(BaseActivity screen) throws InterruptedException {
        settle();
        DialogFragment question = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("confirm");
        assertNotNull(question);
        // Clicking yes on the fragment's own view triggers the confirmed action; the settle that
        // follows lets the background work start.
        question.getView().findViewById(R.id.btn_yes).performClick();
        settle();
    }

    /** The day's screen, opened from its calendar's month page on a window shown as a device shows it. */
    private static SingleDayActivity openDay(long calendar, int day) throws InterruptedException {
        SingleCalendarActivity month = open(calendar, "Trips");
        shown(calendar, day);
        touchDay(pages(month), day, false);
        // Taps the day on the month page and builds the day screen from the intent the month page
        // started, so it gets exactly the extras a real tap would send.
        SingleDayActivity screen =
                Robolectric.buildActivity(SingleDayActivity.class, shadowOf(month).getNextStartedActivity()).setup().get();
        // Robolectric keeps the window hidden; shown, a view that leaves it is asked whether it is shown.
        Object root = ReflectionHelpers.callInstanceMethod(screen.getWindow().getDecorView(), "getViewRootImpl");
        ReflectionHelpers.callInstanceMethod(root, "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        settle();
        return screen;
    }

    /** Drags the day pages up to the next day, or down to the previous one. */
    private static void drag(FlipView days, boolean next) throws InterruptedException {
        // For the next day, the drag starts at 80% of the height and moves up by half of it; for
        // height 1000 that is from 800 to 300. For the previous day, it starts at 20% and moves
        // down.
        float x = days.getWidth() / 2f;
        float from = days.getHeight() * (next ? 0.8f : 0.2f);
        float by = days.getHeight() * (next ? -0.5f : 0.5f);
        long now = SystemClock.uptimeMillis();
        days.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves 20 ms apart, then the up at 120 ms, give the FlipView a steady drag
            // rather than a single jump.
            days.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, x, from + by * i / 5, 0));
        }
        days.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, x, from + by, 0));
        settle();
    }

    private static DayInfo shownItem(SingleDayActivity day) {
        return ((SingleDayView) dayPages(day).getCurrentPageView()).getCoverItem();
    }

    /**
     * Sets the picker the day screen shows to a day (0 leaves it) and a time (a negative hour
     * leaves it), and saves; returns the time it showed, as hhmm.
     */
    private static int pick(SingleDayActivity day, int date, int hour, int minute) throws InterruptedException {
        settle();
        PickerFragment picker = (PickerFragment) day.getSupportFragmentManager().findFragmentByTag("alarm dialog");
        View panel = picker.getDialog().getWindow().getDecorView();
        if (date > 0) {
            ((DatePicker) panel.findViewById(R.id.date_picker)).updateDate(date / 10000, date / 100 % 100 - 1, date % 100);
        }
        TimePicker time = (TimePicker) panel.findViewById(R.id.time_picker);
        // Read before any change, so callers learn the time the picker opened with; 18:45 reads as
        // 1845.
        int shown = time.getHour() * 100 + time.getMinute();
        if (hour >= 0) {
            time.setHour(hour);
            time.setMinute(minute);
        }
        // Save is pressed even when nothing was changed, so a date-only change is still applied.
        panel.findViewById(R.id.save_btn).performClick();
        return shown;
    }

    /** The day and time the item is stored at, as yyyymmdd hhmm. */
    private static String storedAt(long id) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                PhotoCalendarContract.PhotosTable.contentUri, new String[] {"day", "time"}, "_id = ?",
                new String[] {String.valueOf(id)}, null);
        c.moveToFirst();
        // The ints are joined without padding, so 8:05 reads back as "805", as the move test
        // expects.
        String at = c.getInt(0) + " " + c.getInt(1);
        c.close();
        return at;
    }

    /** The web view's shadow, keeping each script handed to the page. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Keeps every URL in order; getLastLoadedUrl returns only the latest, so the marker check
         * needs this full list.
         */
        final ArrayList<String> scripts = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            scripts.add(url);
            // Calling super keeps ShadowWebView's own record, which getLastLoadedUrl reads.
            super.loadUrl(url);
        }
    }

    @Test
    public void aCalendarOpenedFromHomeIsPagedItsDayShownAndAPhotoCopied() throws Exception {
        int month = thisMonth(0);
        long trips = calendar("Trips");
        long family = calendar("Family");
        // Day 3 holds a photo at 9:00 and a note at 13:00; day 10 holds a photo at the default
        // 12:00.
        item(trips, month * 100 + 3, 0, null, 900, 0.0);
        note(trips, month * 100 + 3, 1300, "Lunch by the sea");
        long photo = item(trips, month * 100 + 10, 0, null);

        PhotoCalendarMain home = Robolectric.buildActivity(PhotoCalendarMain.class).setup().get();
        settle();
        CalendarHolder pager = (CalendarHolder) home.findViewById(R.id.calendar_scroll);
        await(() -> pager.getAdapter().getCount() == 3);
        MonthCalendarFragment page = null;
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // instantiateItem returns the fragment for each page; the loop finds the page named
            // Trips and makes it the current one.
            MonthCalendarFragment candidate = (MonthCalendarFragment) pager.getAdapter().instantiateItem(pager, i);
            if ("Trips".equals(candidate.getCalendarName())) {
                pager.setCurrentItem(i);
                page = candidate;
            }
        }
        settle();
        // A click on calendar_root starts SHOW_CALENDAR, and that intent is replayed to build the
        // month screen.
        page.getView().findViewById(R.id.calendar_root).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("com.brilaro.PhotoMemes.action.SHOW_CALENDAR", open.getAction());
        SingleCalendarActivity calendar = Robolectric.buildActivity(SingleCalendarActivity.class, open).setup().get();
        settle();
        TextView title = (TextView) calendar.findViewById(R.id.month_button);
        // month_button's tag holds the yyyymm of the month shown.
        assertEquals(month, title.getTag());

        // The next month holds nothing, so none of its days is marked.
        calendar.findViewById(R.id.next_button).performClick();
        settle();
        assertEquals(thisMonth(1), title.getTag());
        // The registry holds the same model the screen uses, so its days show what the next
        // month's page marks.
        SingleMonthModel next = ModelRegistry.getInstance().getModel(trips).getMonth(thisMonth(1));
        await(() -> !next.isLoading());
        for (DayInfo day : next.getDays()) {
            assertEquals(-1L, day.getId());
        }
        calendar.findViewById(R.id.prev_button).performClick();
        settle();
        assertEquals(month, title.getTag());

        assertTrue(shown(trips, month * 100 + 3) != -1L);
        touchDay(pages(calendar), month * 100 + 3, false);
        Intent dayIntent = shadowOf(calendar).getNextStartedActivity();
        assertEquals("com.brilaro.PhotoMemes.action.SHOW_SINGLE_DAY", dayIntent.getAction());
        SingleDayActivity day = Robolectric.buildActivity(SingleDayActivity.class, dayIntent).setup().get();
        settle();
        FlipView days = dayPages(day);
        SingleDayView shownDay = (SingleDayView) days.getCurrentPageView();
        assertEquals("Lunch by the sea", ((TextView) shownDay.findViewById(R.id.day_note)).getText().toString());

        // Page indices start at day 1, so index 9 shows day 10, which holds the photo.
        days.flipTo(9);
        settle();
        shownDay = (SingleDayView) days.getCurrentPageView();
        assertEquals(photo, shownDay.getCoverItem().getId());
        // onCopy offers the calendars in an AlertDialog; Family is picked and the positive button
        // confirms.
        day.onCopy();
        AlertDialog targets = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] names = shadowOf(targets).getItems();
        for (int i = 0; i < names.length; i++) {
            if ("Family".contentEquals(names[i])) {
                shadowOf(targets).clickOnItem(i);
            }
        }
        targets.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The copy finishes off the main thread, hence the wait; Trips still holds its 3 rows, so
        // the photo was copied, not moved.
        await(() -> count(family) == 1);
        assertEquals(3, count(trips));
        assertTrue(shown(family, month * 100 + 10) != -1L);
    }

    /** Records the texts drawn on it. */
    private static class TextCanvas extends Canvas {
        final StringBuilder texts = new StringBuilder();

        TextCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.append(text).append('|');
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            texts.append(text, start, end).append('|');
        }
    }

    /** The grid's cell at a row and column, as laid out. */
    private static Rect cell(CalendarGridView grid, int index) {
        // Reads the grid's private cellRects array; indices run row by row, seven to a row, so 7
        // is the first column of the second row and 41 is the last cell of the sixth row.
        return ((Rect[]) ReflectionHelpers.getField(grid, "cellRects"))[index];
    }

    /** The weekday of the date in the grid's first column, second row. */
    private static int firstColumnWeekday(CalendarGridView grid) {
        // The date under the cell's center comes back as yyyymmdd, which Calendar turns into a
        // weekday.
        int day = grid.getDayAt(cell(grid, 7).centerX(), cell(grid, 7).centerY());
        Calendar date = Calendar.getInstance();
        date.set(day / 10000, day / 100 % 100 - 1, day % 100);
        return date.get(Calendar.DAY_OF_WEEK);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMonthWithPhotosANoteAndAudioIsDrawnWithAllItsWeeks() throws Exception {
        int month = thisMonth(0);
        long trips = calendar("Trips");
        item(trips, month * 100 + 3, 0, null);
        note(trips, month * 100 + 7, 1300, "Lunch by the sea");
        item(trips, month * 100 + 9, 1, null);
        SingleCalendarActivity calendar = open(trips, "Trips");
        shown(trips, month * 100 + 7);
        settle();

        CalendarGridView grid = (CalendarGridView) pages(calendar).getCurrentPageView();
        // Under native graphics the bitmap is real; the canvas is sized to the grid so every cell
        // falls inside it.
        TextCanvas canvas = new TextCanvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888));
        grid.draw(canvas);
        // the note's cell shows its text, cut to the cell
        assertTrue(canvas.texts.toString(), canvas.texts.toString().contains("|Lunch"));
        // all six weeks lie inside the page, and the page inside the screen's content
        assertTrue(cell(grid, 41).bottom < grid.getHeight());
        View holder = calendar.findViewById(R.id.calendar_holder);
        assertTrue(holder.getBottom() <= calendar.findViewById(R.id.calendar_content).getHeight());
    }

    @Test
    public void mondayFirstMovesTheDatesUnderTheirWeekdaysAtOnce() throws Exception {
        long trips = calendar("Trips");
        item(trips, thisMonth(0) * 100 + 3, 0, null);
        ActivityController<PhotoCalendarMain> home = Robolectric.buildActivity(PhotoCalendarMain.class).setup();
        settle();
        open(trips, "Trips");
        // the settings page stores the choice; the home page is returned to
        PreferenceManager.getDefaultSharedPreferences(home.get()).edit().putString("sunday_option", "1").commit();
        // A pause and resume makes the home page read the preference again, as it would on
        // returning from the settings page.
        home.pause().resume();
        settle();
        // Monday's short name in the default locale, which the header labelled sunday must now
        // show.
        String monday = new DateFormatSymbols().getShortWeekdays()[Calendar.MONDAY];
        View page = home.get().findViewById(R.id.calendar_scroll);
        assertEquals(monday, ((TextView) page.findViewById(R.id.sunday)).getText().toString());
        assertEquals(Calendar.MONDAY, firstColumnWeekday((CalendarGridView) page.findViewById(R.id.calendar_grid)));

        // A calendar opened after the change also starts its weeks on Monday.
        SingleCalendarActivity calendar = open(trips, "Trips");
        assertEquals(monday, ((TextView) calendar.findViewById(R.id.sunday)).getText().toString());
        assertEquals(Calendar.MONDAY, firstColumnWeekday((CalendarGridView) pages(calendar).getCurrentPageView()));
    }

    @Test
    public void aDayIsDraggedToItsNeighboursAndBackAndLeftThroughItsBar() throws Exception {
        int month = thisMonth(0);
        long trips = calendar("Trips");
        // Day 2 holds a photo at 9:00 and day 3 a note at 13:00.
        long breakfast = item(trips, month * 100 + 2, 0, null, 900, 0.0);
        long lunch = note(trips, month * 100 + 3, 1300, "Lunch by the sea");
        SingleDayActivity day = openDay(trips, month * 100 + 3);
        FlipView days = dayPages(day);
        drag(days, false);
        assertEquals(breakfast, shownItem(day).getId());
        drag(days, true);
        // Two drags forward go from day 2 to day 3 and then to day 4, which has no entry; the page
        // still carries day 4.
        drag(days, true);
        assertEquals(month * 100 + 4, shownItem(day).getDay());
        ViewGroup bar = (ViewGroup) day.findViewById(R.id.actionbar_compat);
        Calendar fourth = Calendar.getInstance();
        // The month code is split as / 100 for the year and % 100 - 1 for the zero-based month;
        // the bar's title then shows the fourth formatted as MemeUtils does.
        fourth.set(month / 100, month % 100 - 1, 4);
        assertEquals(com.brilaro.PhotoMemes.util.MemeUtils.formatTimestamp(day, fourth.getTimeInMillis()),
                ((TextView) bar.findViewById(R.id.actionbar_compat_text)).getText().toString());
        drag(days, false);
        assertEquals(lunch, shownItem(day).getId());

        // Back on the opened day, the title shows the day_str extra the day screen was given.
        assertEquals(day.getIntent().getStringExtra("day_str"),
                ((TextView) bar.findViewById(R.id.actionbar_compat_text)).getText().toString());
        bar.findViewWithTag("home_button").performClick();
        assertTrue(day.isFinishing());
        // The home button finishes the screen with a result naming the month, so the calendar
        // returns to it.
        assertEquals(month, shadowOf(day).getResultIntent().getIntExtra("current_month", 0));
    }

    @Test
    public void aNoteEditedOnItsDayShowsItsNewText() throws Exception {
        int month = thisMonth(0);
        long trips = calendar("Trips");
        note(trips, month * 100 + 3, 1300, "Lunch by the sea");
        SingleDayActivity day = openDay(trips, month * 100 + 3);
        // onEditNote starts the editor for a result; its intent is copied to build a NoteActivity
        // with the same extras.
        day.onEditNote();
        Intent edit = shadowOf(day).getNextStartedActivityForResult().intent;
        NoteActivity editor = Robolectric.buildActivity(NoteActivity.class, new Intent(edit)).setup().get();
        shadowOf(editor).setCurrentFocus(editor.editor);
        editor.editor.setText("Dinner by the sea");
        // The done item sets the editor's result, and receiveResult hands it to the day screen as
        // a real return would.
        shadowOf(editor).clickMenuItem(R.id.menu_layout_done);
        shadowOf(day).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
        // The day shows it, and still does once left and come back to.
        drag(dayPages(day), true);
        drag(dayPages(day), false);
        View shown = dayPages(day).getCurrentPageView();
        assertEquals("Dinner by the sea", ((TextView) shown.findViewById(R.id.day_note)).getText().toString());
    }

    @Test
    public void anItemOfADayIsMovedToTheTimeAndDatePicked() throws Exception {
        int month = thisMonth(0);
        long trips = calendar("Trips");
        long lunch = note(trips, month * 100 + 3, 1300, "Lunch by the sea");
        SingleDayActivity day = openDay(trips, month * 100 + 3);
        // the day menu's buttons show their icons in the calendar's skin
        ImageView cut = (ImageView) day.findViewById(R.id.button_2).findViewById(R.id.button_icon);
        assertEquals(R.drawable.default_day_cut, shadowOf(cut.getDrawable()).getCreatedFromResId());
        // onTime opens the picker under the "alarm dialog" tag; a date of 0 leaves the day as it
        // is.
        day.onTime();
        pick(day, 0, 18, 45);
        await(() -> shownItem(day).getTime() == 1845);
        // The day stays the same and only the time changes to 1845.
        assertEquals((month * 100 + 3) + " 1845", storedAt(lunch));
        assertEquals(1845, shownItem(day).getTime());

        // a date change shows the item's time and keeps it
        day.onDate();
        // A negative hour keeps the time; the 1845 returned shows the picker opened at the item's
        // current time.
        assertEquals(1845, pick(day, month * 100 + 10, -1, 0));
        await(() -> shownItem(day).getDay() == month * 100 + 10);
        assertEquals((month * 100 + 10) + " 1845", storedAt(lunch));

        day.onDate();
        pick(day, month * 100 + 12, 8, 5);
        await(() -> shownItem(day).getDay() == month * 100 + 12);
        // 8:05 is stored as 805, and the day moves to the 12th.
        assertEquals((month * 100 + 12) + " 805", storedAt(lunch));
        assertEquals(month * 100 + 12, shownItem(day).getDay());
        // The month model now shows the note on the 12th.
        assertEquals(lunch, shown(trips, month * 100 + 12));
    }

    @Test
    public void aHeldDayOpensItsTimelineWhoseItemOpensTheDay() throws Exception {
        int month = thisMonth(0);
        long trips = calendar("Trips");
        long morning = item(trips, month * 100 + 3, 0, null, 900, 0.0);
        long lunch = note(trips, month * 100 + 3, 1300, "Lunch by the sea");
        item(trips, month * 100 + 10, 0, null);
        SingleCalendarActivity calendar = open(trips, "Trips");
        shown(trips, month * 100 + 3);

        // Holding the day starts the timeline for a result instead of opening the day.
        touchDay(pages(calendar), month * 100 + 3, true);
        Intent timelineIntent = shadowOf(calendar).getNextStartedActivityForResult().intent;
        CalendarDayTimelineActivity timeline =
                Robolectric.buildActivity(CalendarDayTimelineActivity.class, timelineIntent).setup().get();
        RecyclerView list = (RecyclerView) timeline.findViewById(R.id.zoom_timeline_holder).findViewWithTag("table");
        RecyclerView.Adapter<?> rows = list.getAdapter();
        // The day's start cell is followed by its items, the latest first.
        BooleanSupplier listed = () -> {
            for (int i = 0; i + 2 < rows.getItemCount(); i++) {
                // A day's start row has as its id the negative of its yyyymmdd; the rows after it
                // come latest first, so lunch at 13:00 comes before morning at 9:00.
                if (rows.getItemId(i) == -(month * 100 + 3)) {
                    return rows.getItemId(i + 1) == lunch && rows.getItemId(i + 2) == morning;
                }
            }
            return false;
        };
        await(listed);
        assertTrue(listed.getAsBoolean());

        // Scrolled to the morning photo, a tap brings it back to the calendar, which opens its day on it.
        View[] shownRow = new View[1];
        // Each try scrolls to the morning row, idles so the list lays it out, and then looks for
        // it among the attached children by adapter position.
        await(() -> {
            for (int i = 0; i < rows.getItemCount(); i++) {
                if (rows.getItemId(i) == morning) {
                    list.scrollToPosition(i);
                }
            }
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (rows.getItemId(list.getChildAdapterPosition(list.getChildAt(i))) == morning) {
                    shownRow[0] = list.getChildAt(i);
                }
            }
            return shownRow[0] != null;
        });
        View row = shownRow[0];
        // The row holds its item's cell, which shows within it.
        assertTrue(row.findViewWithTag("cell").getRight() <= row.getWidth());
        long now = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling past the double-tap timeout lets handling held back for a possible second tap run
        // before the finish check.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
        assertTrue(timeline.isFinishing());
        // The timeline's result is replayed to the calendar as the request it started; the
        // calendar then opens the day of the tapped item.
        calendar.onActivityResult(15, Activity.RESULT_OK, shadowOf(timeline).getResultIntent());
        Intent dayIntent = shadowOf(calendar).getNextStartedActivity();
        assertEquals("com.brilaro.PhotoMemes.action.SHOW_SINGLE_DAY", dayIntent.getAction());
        SingleDayActivity day = Robolectric.buildActivity(SingleDayActivity.class, dayIntent).setup().get();
        settle();
        // The day opens on the tapped morning photo, not on the day's latest entry.
        assertEquals(morning, ((SingleDayView) dayPages(day).getCurrentPageView()).getCoverItem().getId());
    }

    @Test
    public void aMonthPickedAmongTheYearsIsShown() throws Exception {
        int earlier = thisMonth(-14);
        long trips = calendar("Trips");
        item(trips, earlier * 100 + 5, 0, null);
        SingleCalendarActivity calendar = open(trips, "Trips");
        // onSyncFinished starts SHOW_MONTHS for a result here, as the next line checks.
        calendar.onSyncFinished();
        Intent monthsIntent = shadowOf(calendar).getNextStartedActivityForResult().intent;
        assertEquals("com.brilaro.PhotoMemes.action.SHOW_MONTHS", monthsIntent.getAction());
        CalendarMonthActivity months = Robolectric.buildActivity(CalendarMonthActivity.class, monthsIntent).setup().get();
        // The months gallery is the second child of zoom_timeline_holder.
        ViewGroup gallery = (ViewGroup) ((ViewGroup) months.findViewById(R.id.zoom_timeline_holder)).getChildAt(1);
        await(() -> gallery.getChildCount() > 0);
        // The year legend brings the earlier year's row into view.
        months.onLegendValuePicked(String.valueOf(earlier / 100));
        View[] found = new View[2];
        await(() -> {
            for (int i = 0; i < gallery.getChildCount(); i++) {
                // Month cells are tagged with their Integer yyyymm; a width above 0 means the cell
                // is laid out, and its parent is the view whose position the tap uses.
                View cell = gallery.getChildAt(i).findViewWithTag(Integer.valueOf(earlier));
                if (cell != null && cell.getWidth() > 0) {
                    found[0] = gallery.getChildAt(i);
                    found[1] = (View) cell.getParent();
                }
            }
            return found[0] != null;
        });
        assertNotNull(found[0]);
        // The tap lands 2 px inside that cell's top-left corner, within the row found.
        assertTrue(months.onItemTap(found[0], 0, found[1].getLeft() + 2, found[1].getTop() + 2));
        // Handing the months screen's result back to the calendar moves it to the picked month.
        calendar.onActivityResult(14, Activity.RESULT_OK, shadowOf(months).getResultIntent());
        settle();
        assertEquals(earlier, ((TextView) calendar.findViewById(R.id.month_button)).getTag());
    }

    @Test
    @Config(shadows = ScriptLog.class)
    public void theMapShowsThePlacesOfTheMonthShown() throws Exception {
        long trips = calendar("Trips");
        item(trips, thisMonth(0) * 100 + 3, 0, "Harbour", 1200, 48.5);
        item(trips, thisMonth(1) * 100 + 3, 0, null, 1200, -33.5);
        SingleCalendarActivity calendar = open(trips, "Trips");
        // The device's networks carry their type names, as a device's do.
        ConnectivityManager networks = (ConnectivityManager) calendar.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : networks.getAllNetworkInfo()) {
            // Sets the private mTypeName of each NetworkInfo to WIFI or MOBILE by its type.
            ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        // The map item places a WebView tagged month_map in calendar_content, loading the month
        // page from the assets.
        calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_month_map));
        settle();
        WebView map = (WebView) calendar.findViewById(R.id.calendar_content).findViewWithTag("month_map");
        assertEquals("file:///android_asset/month.html", shadowOf(map).getLastLoadedUrl());
        // Robolectric loads no page, so onPageFinished is called by hand to start the scripts the
        // screen sends.
        shadowOf(map).getWebViewClient().onPageFinished(map, "file:///android_asset/month.html");
        // 48.5 is the latitude of this month's only entry; the next month's entry at -33.5 is not
        // used here.
        await(() -> shadowOf(map).getLastLoadedUrl().startsWith("javascript:centerAt(48.5,"));
        assertTrue(shadowOf(map).getLastLoadedUrl().startsWith("javascript:centerAt(48.5,"));
        // The photo's marker carries its label.
        assertTrue(((ScriptLog) Shadow.extract(map)).scripts.contains(
                "javascript:addMarker(48.5,2.5, 'Harbour','file:////sdcard/DCIM/" + (thisMonth(0) * 100 + 3) + ".jpg',"
                + shown(trips, thisMonth(0) * 100 + 3) + ")"));

        // The map item is chosen again, the month moves on and the item is chosen once more; the
        // map found then is loaded for the next month.
        calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_month_map));
        settle();
        calendar.findViewById(R.id.next_button).performClick();
        settle();
        calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_month_map));
        settle();
        WebView next = (WebView) calendar.findViewById(R.id.calendar_content).findViewWithTag("month_map");
        shadowOf(next).getWebViewClient().onPageFinished(next, "file:///android_asset/month.html");
        // The next month centers on its only entry, at -33.5.
        await(() -> shadowOf(next).getLastLoadedUrl().startsWith("javascript:centerAt(-33.5,"));
        assertTrue(shadowOf(next).getLastLoadedUrl().startsWith("javascript:centerAt(-33.5,"));
    }

    @Test
    public void aCalendarIsDeletedOrCleanedOnConfirmation() throws Exception {
        long garden = calendar("Garden");
        long trips = calendar("Trips");
        item(garden, thisMonth(0) * 100 + 3, 0, null);
        note(trips, thisMonth(0) * 100 + 4, 900, "Pack the tent");
        item(trips, thisMonth(0) * 100 + 5, 0, null);
        // Reloading the calendar store makes the registry see the calendars inserted above before
        // any screen opens.
        ModelRegistry.getInstance().getCalendarStore(null).reload(true);
        settle();

        SingleCalendarActivity calendar = open(garden, "Garden");
        // deleteSelected only asks; the deletion happens after confirm answers yes.
        calendar.deleteSelected();
        confirm(calendar);
        // Deleting removes both the calendar row and its entries, and the screen finishes.
        await(() -> calendarCount("Garden") == 0);
        assertEquals(0, calendarCount("Garden"));
        assertEquals(0, count(garden));
        assertTrue(calendar.isFinishing());

        SingleCalendarActivity other = open(trips, "Trips");
        int photoDay = thisMonth(0) * 100 + 5;
        assertTrue(shown(trips, photoDay) != -1L);
        // After the yes, Trips keeps one row, the note, and loses the photo, while the calendar
        // itself stays.
        other.cleanPhotos(true);
        confirm(other);
        await(() -> count(trips) == 1);
        assertEquals(1, count(trips));
        assertEquals(1, calendarCount("Trips"));
        // the open month no longer marks the photo
        SingleMonthModel open = ModelRegistry.getInstance().getModel(trips).getMonth(thisMonth(0));
        // The open month's model stops marking the photo's day, so it reads -1 there.
        await(() -> open.getDay(photoDay).getId() == -1L);
        assertEquals(-1L, open.getDay(photoDay).getId());
    }

    private static int calendarCount(String name) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                PhotoCalendarContract.CalendarsTable.contentUri, new String[] {"_id"}, "name = ?",
                new String[] {name}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aMonthIsSharedAsAnImage() throws Exception {
        long trips = calendar("Trips");
        item(trips, thisMonth(0) * 100 + 3, 0, null);
        SingleCalendarActivity calendar = open(trips, "Trips");
        calendar.shareItems();
        Intent[] shared = new Intent[1];
        // shareItems works in the background; the started intent carries the actual send intent in
        // EXTRA_INTENT.
        await(() -> (shared[0] = shadowOf(calendar).getNextStartedActivity()) != null);
        Intent send = shared[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, send.getAction());
        Uri image = send.getData();
        Bitmap cover = android.graphics.BitmapFactory.decodeFile(image.getPath());
        assertNotNull(cover);
        // Decoding the file and checking its width shows that a real image of the month was
        // written.
        assertTrue(cover.getWidth() > 100);
    }

    @Test
    public void aSharedCalendarIsBlocked() throws Exception {
        ContentValues values = new ContentValues();
        values.put("name", "Neighbours");
        // Type 2, an owner other than SELF_OWNER and a sid make this a calendar from someone else.
        values.put("type", 2);
        values.put("owner", "friend-7");
        values.put("sid", "cal-77");
        long shared = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PhotoCalendarContract.CalendarsTable.contentUri, values));
        ModelRegistry.getInstance().getCalendarStore(null).reload(true);
        settle();
        SingleCalendarActivity calendar = open(shared, "Neighbours");
        calendar.blockCalendar();
        confirm(calendar);
        // Blocking raises the stored type to 0x10000 or more; the row is polled until it does.
        await(() -> calendarType(shared) >= 0x10000);
        assertTrue(calendarType(shared) >= 0x10000);
        assertTrue(calendar.isFinishing());
    }

    private static int calendarType(long id) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                PhotoCalendarContract.CalendarsTable.contentUri, new String[] {"type"}, "_id = ?",
                new String[] {String.valueOf(id)}, null);
        c.moveToFirst();
        int type = c.getInt(0);
        c.close();
        return type;
    }
}
