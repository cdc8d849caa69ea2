/*
 * Checks the application that the manifest names. It must bind its service and mark it ready. A
 * request from a BaseActivity's helper must also travel through that service to the provider and
 * back to the screen's onActionResult. CalendarScreen keeps the last action code and result it was
 * given. await pumps the main looper until a condition holds, because replies reach the screen
 * through that looper. Two screen classes that send the same request show that each reply returns
 * to the screen that asked.
 */
package com.brilaro.PhotoMemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.brilaro.PhotoMemes.gui.BaseActivity;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.service.ServiceResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** The application named in the manifest, its service and the request chain from a screen. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCalendarApplicationTest {

    /** A screen that records what its controller reports. */
    public static class CalendarScreen extends BaseActivity {
        /**
         * -1 means nothing has been reported yet. The tests wait for 3, the action code the
         * save-calendar reply arrives with.
         */
        int action = -1;
        Object result;

        @Override
        public void onActionResult(int action, Object param) {
            this.action = action;
            this.result = param;
        }

        /** What the calendar editor does with a new calendar's name. */
        void createCalendar(String name) {
            // Only sends the request; the outcome arrives later through onActionResult.
            activityHelper.saveCalendar(1L, name, -1L, 0);
        }
    }

    /**
     * A separate activity class, so the second screen is a different activity type, not a second
     * instance of the first.
     */
    public static class OtherScreen extends CalendarScreen {
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 500 times, sleeping 10 ms each time, which is about five seconds plus looper
        // time. Each pass idles the main looper so posted replies get delivered. The final assert
        // fails the test if the condition never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static int countCalendars(String name) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                PhotoCalendarContract.CalendarsTable.contentUri, null, "name = ?", new String[]{name}, null);
        // A null projection returns every column; only the row count is used.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void startBindsTheServiceAndGetsItsReadyEvent() throws InterruptedException {
        PhotoCalendarApplication app = (PhotoCalendarApplication) RuntimeEnvironment.getApplication();
        // Becomes true only after the service's ready event reaches the application.
        await(() -> app.serviceReady);
        assertNotNull(app.service);
        assertNotNull(app.workerThread);
    }

    @Test
    public void aNewCalendarIsStoredAndTheReplyReachesTheScreen() throws InterruptedException {
        CalendarScreen screen = Robolectric.buildActivity(CalendarScreen.class).setup().get();

        screen.createCalendar("Garden");

        await(() -> screen.action == 3);
        ServiceResult reply = (ServiceResult) screen.result;
        // The reply's data bundle marks the saved calendar as new.
        assertTrue(reply.dataBundle.getBoolean("is_new"));
        assertEquals(1, countCalendars("Garden"));
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                PhotoCalendarContract.CalendarsTable.contentUri, new String[]{"_id"}, "name = ?",
                new String[]{"Garden"}, null);
        cursor.moveToFirst();
        // The id in the reply's extras must equal the _id of the row the provider stored.
        assertEquals(cursor.getLong(0), reply.extrasBundle.getLong("_id"));
        cursor.close();
    }

    @Test
    public void twoRequestsOfOneCodeEachReachTheirScreen() throws InterruptedException {
        CalendarScreen first = Robolectric.buildActivity(CalendarScreen.class).setup().get();
        OtherScreen second = Robolectric.buildActivity(OtherScreen.class).setup().get();

        first.createCalendar("Trips");
        second.createCalendar("Pets");

        // Each screen records only its own replies, so a reply sent to the wrong screen leaves the
        // other at -1 and the await fails.
        await(() -> first.action == 3 && second.action == 3);
        assertEquals(1, countCalendars("Trips"));
        assertEquals(1, countCalendars("Pets"));
    }
}
