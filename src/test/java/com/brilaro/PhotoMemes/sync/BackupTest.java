/*
 * Runs the app's backup end to end against a real HTTP server started in-process on a temporary
 * directory. It drives the bound service's SyncManager2 and checks both the local content provider
 * and the server's store.json. Tests run in name order. The first device's test backs up and
 * stores the server's data directory in a static field. The second device's test, running in a new
 * application, starts a server on that same directory and checks that the data comes down, shows
 * on the month screen, and that edits made there go back up. A further test opens the Backup page
 * with no account and checks that no background thread throws.
 */
package com.brilaro.PhotoMemes.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.gui.CalendarPhotoController;
import com.brilaro.PhotoMemes.gui.CalendarViewsTest;
import com.brilaro.PhotoMemes.gui.NoteTest;
import com.brilaro.PhotoMemes.gui.SettingDetailActivity;
import com.brilaro.PhotoMemes.gui.SingleCalendarActivity;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.SingleMonthModel;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.service.IPhotoCalendarService;
import com.brilaro.PhotoMemes.service.PhotoCalendarServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's backup as the bound service runs it against the replacement server started in-process:
 * a calendar with two photos and a note made on the device go up, a change made on the server comes
 * down, and the status and progress reach a SyncManager2 listener; a second device of the account,
 * with app data of its own, gets the calendar from the same server data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackupTest {

    /** The server's data the first device backed up to, which the second device's test reads. */
    private static File backedUp;

    /** A calendar screen; its helper edits the calendar's items as the screen's menus do. */
    public static class Screen extends NoteTest.Home {
        /**
         * Exposes the screen's helper so a test can move or remove items the way the menus do.
         */
        CalendarPhotoController activityHelper() {
            return activityHelper;
        }
    }

    /**
     * Listener callbacks may add entries from the engine's threads while the test reads the list,
     * so access is synchronized.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Tries at most 800 times, sleeping 25 ms each time: about 20 s of real time and up to 240
        // s on the looper clock. It returns without failing on timeout.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // The engine's retries and steps are posted with delays on the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        }
    }

    private static String column(ContentResolver resolver, android.net.Uri uri, String column, String where) {
        Cursor cursor = resolver.query(uri, new String[] { column }, where, null, null);
        // The first matching row's value, or null when nothing matches.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    @Test
    public void calendarAndPhotosGoUpAndAServerChangeComesDown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File data = Files.createTempDirectory("server").toFile();
        // Port 0 picks a free port; the server keeps its store.json in data.
        HttpServer httpServer = server.AppServer.start(0, data);
        String base = "http://127.0.0.1:" + httpServer.getAddress().getPort();
        PhotoDatabase.saveSetting(app, "server_url", base);
        PhotoCalendarServer service = Robolectric.buildService(PhotoCalendarServer.class).create().get();
        IPhotoCalendarService binder = (IPhotoCalendarService) service.onBind(null);
        CalendarModel model = CalendarModel.getInstance();

        HashMap<String, String> account = new HashMap<String, String>();
        account.put("username", "ann");
        account.put("email", "ann@example.com");
        account.put("password", "secret");
        account.put("tmp_password", "abc123");
        List<Object> replies = new ArrayList<Object>();
        // The handler adds each reply's payload. The wait below only needs the first reply, after
        // which the account state should hold the new sid.
        model.requestCalendarFetch(new Handler(Looper.getMainLooper(), msg -> replies.add(msg.obj)), account);
        await(() -> !replies.isEmpty());
        String user = model.getAccountState().getSid();
        assertNotNull(user);

        ContentResolver resolver = app.getContentResolver();
        long calendarId = SyncRoundTest.addCalendar(app);
        for (int i = 1; i <= 2; i++) {
            SyncRoundTest.addPhoto(app, calendarId, i);
        }
        // The note is on 3 December 2026 at 9:30, packed as 20261203 and 930.
        CalendarViewsTest.note(calendarId, 20261203, 930, "Picnic by the lake");

        SyncManager2 sync = binder.getSyncManager();
        // Records only status changes, upload percentages, completions and errors, as short
        // strings the assertions search for.
        sync.addListener(new SyncManager2.SyncListener() {
            public void onCountChanged(int type, int count, String calendar) { }
            public void onBundleReady(int type, Bundle bundle, String calendar) { }
            public void onArrayReady(int type, JSONArray array, boolean force) { }
            public void onFlagChanged(int status, boolean isAuto) { events.add("status " + status); }
            public void onUploadStarted(String type, String id) { }
            public void onUploadProgress(String type, String id, int percent) { events.add("progress " + percent); }
            public void onProgressFloat(String type, String id, String text, float progress) { }
            public void onUploadDone(String id, String result) { events.add("done " + id); }
            public void onError(String id) { events.add("error " + id); }
            public void onRemoved(String id) { }
        });
        // The device's battery, as Android keeps it in a sticky broadcast.
        app.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 80).putExtra("scale", 100));
        // Starts a round. The awaited condition needs a completion with a null id that comes after
        // the first 100 % progress.
        binder.setSyncEnabled(true, true);
        // A round the sign-up started may still end first; the asked-for round follows it.
        await(() -> events.contains("progress 100")
                && events.lastIndexOf("done null") > events.indexOf("progress 100"));
        // A run of rounds must have reported both status 3 and status 2, in some order.
        assertTrue(events.toString(), events.contains("status 3"));
        assertTrue(events.toString(), events.contains("progress 100"));
        assertTrue(events.toString(), events.contains("status 2"));

        String calendarSid = column(resolver, PhotoCalendarContract.CalendarsTable.contentUri, "sid", "_id=" + calendarId);
        JSONObject store = new JSONObject(new String(Files.readAllBytes(new File(data, "store.json").toPath()), "UTF-8"));
        assertEquals("Trip", store.getJSONObject("calendars").getJSONObject(calendarSid).getString("title"));
        JSONObject media = store.getJSONObject("media");
        // Three media items: the two photos and the note. Each must belong to the uploaded
        // calendar and have a local photo row holding its sid.
        assertEquals(3, media.length());
        for (java.util.Iterator<String> sids = media.keys(); sids.hasNext();) {
            String sid = sids.next();
            assertEquals(calendarSid, media.getJSONObject(sid).getString("calendar"));
            assertNotNull(column(resolver, PhotoCalendarContract.PhotosTable.contentUri, "_id", "sid='" + sid + "'"));
        }

        // Another device of the same account adds a note to the calendar on the server.
        JSONObject note = new JSONObject().put("calendar_sid", calendarSid).put("data", new JSONArray().put(
                new JSONObject().put("local", "android/udid2/media/1/77").put("mimetype", 3).put("day", 20261205)
                        .put("description", "from web").put("label", "n1")));
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(
                base + "/n/media/backup_new_media.json").openConnection();
        post.setDoOutput(true);
        // The account is the sid from sign-in; action and json are the form fields the server's
        // backup endpoint reads.
        post.getOutputStream().write(("account=" + user + "&device_id=udid2&action=21&json="
                + java.net.URLEncoder.encode(note.toString(), "UTF-8")).getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());

        // Clearing means only events from the next round satisfy the wait.
        events.clear();
        binder.setSyncEnabled(true, true);
        await(() -> events.contains("done null"));
        // The server's note arrives as a local photo row with label n1 and the description set on
        // the server.
        assertEquals("from web", column(resolver, PhotoCalendarContract.PhotosTable.contentUri, "desc", "label='n1'"));
        httpServer.stop(0);
        // Set only after every check passes. This lets the second device's test find the data, and
        // an earlier failure shows as the null check there.
        backedUp = data;
    }

    /**
     * The second device signs in to the account the first one backed up (the test above): the
     * calendar comes down, its month shows the photos from the server and the note, and a note
     * written on this device goes up, as do the note moved to another day and a photo removed on
     * its screens.
     */
    @Test
    @Config(application = NoteTest.App.class)
    public void secondDeviceShowsTheBackedUpCalendarAndSendsItsNote() throws Exception {
        // Name order runs this test after calendarAndPhotos…, which sets backedUp.
        assertNotNull("runs after the first device's backup", backedUp);
        Context app = RuntimeEnvironment.getApplication();
        // A new server over the same directory serves the first device's data to this device.
        HttpServer httpServer = server.AppServer.start(0, backedUp);
        PhotoDatabase.saveSetting(app, "server_url", "http://127.0.0.1:" + httpServer.getAddress().getPort());
        IPhotoCalendarService binder = (IPhotoCalendarService) Robolectric.buildService(PhotoCalendarServer.class)
                .create().get().onBind(null);
        CalendarModel model = CalendarModel.getInstance();
        // The same username and password the first device signed up with.
        model.requestWithTriple(new Handler(Looper.getMainLooper()), "ann", "secret", "xyz789");
        await(() -> model.getAccountState().getSid() != null);
        ContentResolver resolver = app.getContentResolver();
        app.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 80).putExtra("scale", 100));
        binder.setSyncEnabled(true, true);
        // the two photos and the two notes of the calendar
        await(() -> count(resolver, "sid IS NOT NULL") == 4);
        long trip = Long.parseLong(column(resolver, PhotoCalendarContract.CalendarsTable.contentUri, "_id", "name='Trip'"));

        // 202612 is December 2026. Index 0 is 1 December, so days[0] and days[1] are the photo
        // days, and days[2], 3 December, holds the note.
        SingleMonthModel month = ModelRegistry.getInstance().getModel(trip).getMonth(202612);
        month.refreshIfNeeded(false);
        // the month loads each photo's picture from the server for its day
        await(() -> ImageFetcher.isCached(month.getDays()[0].getPreview(), true)
                && ImageFetcher.isCached(month.getDays()[1].getPreview(), true));
        for (int day = 1; day <= 2; day++) {
            assertTrue(month.getDays()[day - 1].getPreview(), ImageFetcher.isCached(month.getDays()[day - 1].getPreview(), true));
        }
        // the calendar's month screen draws those days
        Intent open = new Intent("com.brilaro.PhotoMemes.action.SHOW_CALENDAR").putExtra("current_calendar", trip)
                .putExtra("current_calendar_type", 1).putExtra("current_month", 202612)
                .putExtra("current_calendar_name", "Trip").putExtra("calendar_skin", "default");
        View screen = Robolectric.buildActivity(SingleCalendarActivity.class, open).setup().get().getWindow().getDecorView();
        // Graphics run in native mode, so drawing the decor view onto a full-size bitmap actually
        // runs the month screen's drawing code.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        DayInfo note = month.getDays()[2];
        assertEquals("Picnic by the lake", note.getNote());
        assertTrue(note.getPreview(), note.getPreview().endsWith("_text_note_3_thumb.png"));

        // The new note goes on 6 December 2026 at 9:30.
        CalendarViewsTest.note(trip, 20261206, 930, "Written on the second device");
        binder.setSyncEnabled(true, true);
        await(() -> new String(readStore(backedUp), java.nio.charset.StandardCharsets.UTF_8).contains("Written on the second device"));
        JSONObject store = new JSONObject(new String(readStore(backedUp), "UTF-8"));
        // Five media items: the first device's three, the note added through the server and the
        // note written here.
        assertEquals(5, store.getJSONObject("media").length());

        String noteSid = note.getPostSid();
        String photoSid = month.getDays()[0].getPostSid();
        CalendarPhotoController helper = Robolectric.buildActivity(Screen.class).setup().get().activityHelper();
        // Moves the note to 9 December and removes the first-day photo. Both edits must reach the
        // server's store.
        helper.changeMediaDate(trip, "Trip", "default", 20261209, note, new Bundle());
        helper.removeMedia(trip, "Trip", "default", month.getDays()[0], new Bundle());
        // stored returns an empty object until the item can be read, so optInt gives 0 and the
        // wait keeps polling.
        await(() -> stored(noteSid).optInt("day") == 20261209 && stored(photoSid).optInt("deleted") == 1);
        assertEquals(20261209, stored(noteSid).optInt("day"));
        assertEquals(1, stored(photoSid).optInt("deleted"));
        httpServer.stop(0);
    }

    /** An item of the server's data as it now stands (empty while it has none). */
    private static JSONObject stored(String sid) {
        try {
            return new JSONObject(new String(readStore(backedUp), "UTF-8")).getJSONObject("media").getJSONObject(sid);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Without an account the Backup page opens; the engine's account check it starts hands on no
     * request for the missing account (it was built with a null account and threw).
     */
    @Test
    @Config(application = NoteTest.App.class)
    public void theBackupPageOpensWithoutAnAccount() throws Exception {
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<Throwable>());
        // Failures on other threads are collected here instead of ending the run. The list must
        // stay empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        Intent page = new Intent("com.brilaro.PhotoMemes.action.SETTING_DETAIL").putExtra("title", "Backup")
                .putExtra("index", 2);
        Robolectric.buildActivity(SettingDetailActivity.class, page).setup();
        // the check runs on the engine's queue; a job queued after it runs once it has ended
        CountDownLatch checked = new CountDownLatch(1);
        // The queue runs its jobs in order, so this job counting down means the account check
        // queued before it has finished.
        CalendarModel.getInstance().getSyncManager().backgroundQueue.execute(checked::countDown);
        await(() -> checked.getCount() == 0);
        assertEquals(Collections.emptyList(), thrown);
    }

    private static int count(ContentResolver resolver, String where) {
        Cursor cursor = resolver.query(PhotoCalendarContract.PhotosTable.contentUri, new String[] { "_id" }, where, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static byte[] readStore(File data) {
        try {
            return Files.readAllBytes(new File(data, "store.json").toPath());
        } catch (java.io.IOException e) {
            // An empty result while the file cannot be read. The callers' parsing then fails and
            // they treat the item as not there yet.
            return new byte[0];
        }
    }
}
