package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import se.emilsjolander.flipview.FlipView;

/** One calendar month by month, a day of it and a photo copied from there to another calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewsTest {

    private static long calendar(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", 1);
        values.put("owner", "SELF_OWNER");
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PhotoCalendarContract.CalendarsTable.contentUri, values));
    }

    /** An entry as the app stores it. */
    private static long item(long calendar, int day, int type, String label) {
        ContentValues values = new ContentValues();
        values.put("calendar", calendar);
        values.put("day", day);
        values.put("time", 1200);
        values.put("type", type);
        values.put("path", "/sdcard/DCIM/" + day + ".jpg");
        values.put("content", "/sdcard/DCIM/" + day + ".jpg");
        values.put("preview", "/sdcard/DCIM/" + day + ".jpg");
        values.put("label", label);
        values.put("lat", 0.0);
        values.put("lng", 0.0);
        return PhotoDatabase.insertPhoto(RuntimeEnvironment.getApplication(), values);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(40);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Settles until done holds, for at most a few seconds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            settle();
        }
    }

    /** The entry a month model shows on a day, once the model has loaded. */
    private static long shown(long calendar, int day) throws InterruptedException {
        SingleMonthModel model = ModelRegistry.getInstance().getModel(calendar).getMonth(day / 100);
        model.refreshIfNeeded(false);
        await(() -> !model.isLoading());
        return model.getDays()[day % 100 - 1].getId();
    }

    private static int count(long calendar) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                PhotoCalendarContract.PhotosTable.contentUri, new String[] {"_id"}, "calendar = ?",
                new String[] {String.valueOf(calendar)}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Taps the cell of day on the month page shown. */
    private static void tapDay(FlipView pages, int day) {
        CalendarGridView grid = (CalendarGridView) pages.getCurrentPageView();
        for (int y = 0; y < grid.getHeight(); y += 4) {
            for (int x = 0; x < grid.getWidth(); x += 4) {
                if (grid.getDayAt(x, y) == day) {
                    long now = SystemClock.uptimeMillis();
                    pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                    return;
                }
            }
        }
        fail("no cell for " + day);
    }

    @Test
    public void aDayOfACalendarIsOpenedPagedAndItsPhotoCopied() throws Exception {
        long trips = calendar("Trips");
        long family = calendar("Family");
        long photo = item(trips, 20261203, 0, null);
        item(trips, 20261210, 3, "Lunch by the sea");
        ModelRegistry.getInstance().getCalendarStore(null).reload(true);

        Intent open = new Intent("com.brilaro.PhotoMemes.action.SHOW_CALENDAR");
        open.putExtra("current_calendar", trips);
        open.putExtra("current_calendar_type", 1);
        open.putExtra("current_month", 202612);
        open.putExtra("current_calendar_name", "Trips");
        open.putExtra("calendar_skin", "default");
        SingleCalendarActivity month = Robolectric.buildActivity(SingleCalendarActivity.class, open).setup().get();
        settle();
        TextView title = (TextView) month.findViewById(R.id.month_button);
        assertEquals(202612, title.getTag());

        month.findViewById(R.id.next_button).performClick();
        settle();
        assertEquals(202701, title.getTag());
        assertEquals(-1L, shown(trips, 20270103));
        month.findViewById(R.id.prev_button).performClick();
        settle();
        assertEquals(202612, title.getTag());

        assertEquals(photo, shown(trips, 20261203));
        tapDay((FlipView) ((ViewGroup) month.findViewById(R.id.calendar_cell)).getChildAt(0), 20261203);
        Intent dayIntent = shadowOf(month).getNextStartedActivity();
        assertEquals("com.brilaro.PhotoMemes.action.SHOW_SINGLE_DAY", dayIntent.getAction());
        SingleDayActivity day = Robolectric.buildActivity(SingleDayActivity.class, dayIntent).setup().get();
        settle();
        FlipView pages = (FlipView) ((ViewGroup) day.findViewById(R.id.actionbar_compat).getParent()).getChildAt(1);
        SingleDayView page = (SingleDayView) pages.getCurrentPageView();
        assertEquals(photo, page.getCoverItem().getId());

        pages.flipTo(9);
        settle();
        page = (SingleDayView) pages.getCurrentPageView();
        assertEquals("Lunch by the sea", ((TextView) page.findViewById(R.id.day_note)).getText().toString());

        pages.flipTo(2);
        settle();
        day.onCopy();
        AlertDialog targets = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(targets);
        CharSequence[] names = shadowOf(targets).getItems();
        for (int i = 0; i < names.length; i++) {
            if ("Family".contentEquals(names[i])) {
                shadowOf(targets).clickOnItem(i);
            }
        }
        targets.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> count(family) == 1);
        assertEquals(1, count(family));
        assertEquals(2, count(trips));
        assertTrue(shown(family, 20261203) != -1L);
    }
}
