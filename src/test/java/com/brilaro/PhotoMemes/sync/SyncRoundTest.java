/*
 * Robolectric tests of the bound sync service's backup rounds, run against server.AppServer, which
 * a JDK HttpServer serves in-process on a free loopback port that the app's server_url setting
 * points to. Each test first calls signUp, which starts the server, binds PhotoCalendarServer,
 * signs up an account through CalendarModel and keeps its sid. The test then adds rows through the
 * content provider, starts sync with setSyncEnabled and polls with await until the server's
 * store.json or the provider shows the result. The server's handler threads share the gate latch
 * and the checks counter with the test thread, so a test can hold get_upload_url calls at a chosen
 * point in a round. post and postPhoto act as a second device of the same account, udid2, and make
 * items on the server for this device to pull down.
 */
package com.brilaro.PhotoMemes.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.gui.CalendarViewsTest;
import com.brilaro.PhotoMemes.gui.PhotoCalendarMain;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.SingleMonthModel;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.service.IPhotoCalendarService;
import com.brilaro.PhotoMemes.service.PhotoCalendarServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The backup rounds of the bound service against the replacement server started in-process: a sync
 * asked for while a round runs follows that round.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRoundTest {

    /**
     * Polls the condition up to 800 times, 25 ms of real time apart, so it gives up after about 20
     * s of sleeping. It returns quietly on timeout, so each caller asserts the outcome itself.
     * Each pass also moves the main looper's clock on by 300 ms, so that handler messages posted
     * or delayed by the service run between checks; without that, replies posted to the main
     * looper would never arrive.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        }
    }

    private File data;
    private HttpServer httpServer;
    private String base;
    private IPhotoCalendarService binder;
    private String user;
    /**
     * Set by the test thread and read on the server's handler threads, so it is volatile. While it
     * is null, no request is held.
     */
    private volatile CountDownLatch gate;
    /**
     * Counts get_upload_url requests, but only while a gate is set; the first one counted passes
     * and every later one waits on the gate.
     */
    private final AtomicInteger checks = new AtomicInteger();

    /** The server, the bound service and a signed-up account, as BackupTest has them. */
    private void signUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        data = Files.createTempDirectory("server").toFile();
        // The replacement server, on threads of its own, holds back file checks while a gate is set.
        final server.AppServer appServer = new server.AppServer(data);
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpServer.createContext("/", exchange -> {
            // Reads the field once, so the null check and the await use the same latch even if the
            // test changes it meanwhile.
            CountDownLatch held = gate;
            // The && chain stops early, so checks only grows for get_upload_url paths while a gate
            // is set. With four photos, the first photo's check passes and the second photo's
            // check blocks until countDown.
            if (held != null && exchange.getRequestURI().getPath().contains("get_upload_url")
                    && checks.incrementAndGet() > 1) {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            appServer.handle(exchange);
        });
        // A cached pool gives each exchange its own thread. With HttpServer's default executor, a
        // held request would stall the single dispatch thread and every other call with it.
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.start();
        // Port 0 at creation let the system pick a free port, so the real one is read back here.
        base = "http://127.0.0.1:" + httpServer.getAddress().getPort();
        PhotoDatabase.saveSetting(app, "server_url", base);
        PhotoCalendarServer service = Robolectric.buildService(PhotoCalendarServer.class).create().get();
        // Binding in the same process hands back the service's own object, which is cast directly
        // to IPhotoCalendarService.
        binder = (IPhotoCalendarService) service.onBind(null);
        CalendarModel model = CalendarModel.getInstance();
        HashMap<String, String> account = new HashMap<String, String>();
        account.put("username", "ann");
        account.put("email", "ann@example.com");
        account.put("password", "secret");
        account.put("tmp_password", "abc123");
        List<Object> replies = new ArrayList<Object>();
        // The reply comes through a main-looper Handler, so it only arrives while await idles the
        // looper; the sid read next comes from the account state that this fetch leaves behind.
        model.requestCalendarFetch(new Handler(Looper.getMainLooper(), msg -> replies.add(msg.obj)), account);
        await(() -> !replies.isEmpty());
        // Kept for post, which sends it as the account parameter when acting as the second device.
        user = model.getAccountState().getSid();
        assertNotNull(user);
        // The device's battery, as Android keeps it in a sticky broadcast.
        app.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 80).putExtra("scale", 100));
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        httpServer.stop(0);
    }

    /** The calendar "Trip" on the device, not yet backed up; returns its row id. */
    static long addCalendar(Context app) {
        // The columns are set by hand; the insert URI's last segment is the new row id that
        // parseId returns.
        ContentValues calendar = new ContentValues();
        calendar.put("name", "Trip");
        calendar.put("type", 0);
        calendar.put("ctime", 5);
        calendar.put("post_id", -1);
        return ContentUris.parseId(app.getContentResolver().insert(PhotoCalendarContract.CalendarsTable.contentUri,
                calendar));
    }

    /** Photo n of a calendar: a small JPEG on the day 2026-12-n; returns its row id. */
    public static long addPhoto(Context app, long calendarId, int n) throws Exception {
        // The file is named after n, so adding the same n twice overwrites the earlier JPEG.
        File file = new File(app.getFilesDir(), "p" + n + ".jpg");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Gives each photo a different pixel, so their files differ: n = 1 gives 0x3300ff and n =
        // 2 gives 0x6601fe.
        image.setRGB(1, 1, 0x3300ff * n);
        javax.imageio.ImageIO.write(image, "jpg", file);
        ContentValues photo = new ContentValues();
        photo.put("calendar", calendarId);
        photo.put("type", 0);
        // The month is fixed at 202612, so n must be a day of that month; n = 7 gives day
        // 20261207.
        photo.put("day", 20261200 + n);
        photo.put("month", 202612);
        photo.put("time", 600);
        photo.put("path", file.getAbsolutePath());
        photo.put("label", "lab" + n);
        photo.put("ctime", 100 + n);
        photo.put("mtime", 100 + n);
        photo.put("status", 0);
        photo.put("attr", "jpg");
        return ContentUris.parseId(app.getContentResolver().insert(PhotoCalendarContract.PhotosTable.contentUri, photo));
    }

    /**
     * Counts the keys of the "media" object in the server's store.json.
     */
    private int mediaOnServer() {
        try {
            JSONObject store = new JSONObject(new String(Files.readAllBytes(new File(data, "store.json").toPath()), "UTF-8"));
            return store.getJSONObject("media").length();
        } catch (Exception e) {
            // Any failure gives -1, including a missing or half-written file, so await conditions
            // such as == 2 just keep polling.
            return -1; // the file is being replaced
        }
    }

    /**
     * A photo taken once the round's photo is up, with a sync asked for at once, goes up in a
     * round that follows by itself.
     */
    @Test
    public void aSyncAskedForDuringARoundFollowsIt() throws Exception {
        signUp();
        final Context app = RuntimeEnvironment.getApplication();
        final long calendarId = addCalendar(app);
        addPhoto(app, calendarId, 1);
        final SyncManager2 sync = binder.getSyncManager();
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CalendarModel model = CalendarModel.getInstance();
        sync.addListener(new SyncManager2.SyncListener() {
            public void onCountChanged(int type, int count, String calendar) { }
            public void onBundleReady(int type, Bundle bundle, String calendar) { }
            public void onArrayReady(int type, JSONArray array, boolean force) { }
            public void onFlagChanged(int status, boolean isAuto) { events.add("status " + status); }
            public void onUploadStarted(String type, String id) { }
            public void onUploadProgress(String type, String id, int percent) {
                // The events check lets the second photo and the sync request happen only once, on
                // the first upload to reach 100 percent.
                if (percent == 100 && !events.contains("taken")) {
                    // The round's photo is up; the round has not yet reported its end.
                    events.add("taken");
                    try {
                        addPhoto(app, calendarId, 2);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    // Requests a sync while the first round is still running; the test expects
                    // this request to start a second round after the first one ends.
                    model.setFlag(true, null);
                }
            }
            public void onProgressFloat(String type, String id, String text, float progress) { }
            public void onUploadDone(String id, String result) { events.add("done " + id); }
            public void onError(String id) { }
            public void onRemoved(String id) { }
        });
        binder.setSyncEnabled(true, true);
        // Waits until the server holds two media items, the first photo and the one added
        // mid-round.
        await(() -> mediaOnServer() == 2);
        // The event list is the assertion message, so a failure shows what the listener saw.
        assertTrue(events.toString(), events.contains("taken"));
        assertEquals(2, mediaOnServer());
    }

    /**
     * The sync status page's Stop, through the bound service, ends the running round: once the
     * first photo is up, the server holds the other photos' file checks until the stop is made,
     * and those photos are not sent.
     */
    @Test
    public void stoppingTheSyncEndsTheRunningRound() throws Exception {
        signUp();
        // The gate is set after signUp, so only this test's own get_upload_url calls are counted
        // and held.
        gate = new CountDownLatch(1);
        final Context app = RuntimeEnvironment.getApplication();
        final long calendarId = addCalendar(app);
        for (int n = 1; n <= 4; n++) {
            addPhoto(app, calendarId, n);
        }
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        binder.getSyncManager().addListener(new SyncManager2.SyncListener() {
            public void onCountChanged(int type, int count, String calendar) { }
            public void onBundleReady(int type, Bundle bundle, String calendar) { }
            public void onArrayReady(int type, JSONArray array, boolean force) { }
            public void onFlagChanged(int status, boolean isAuto) { events.add("status " + status); }
            public void onUploadStarted(String type, String id) { }
            public void onUploadProgress(String type, String id, int percent) { events.add("progress " + percent); }
            public void onProgressFloat(String type, String id, String text, float progress) { }
            public void onUploadDone(String id, String result) { events.add("done " + id); }
            public void onError(String id) { }
            public void onRemoved(String id) { }
        });
        binder.setSyncEnabled(true, true);
        // Waits for the first progress report of 25 percent. From here on, the next photo's file
        // check is held at the server, so the round cannot move past it before the stop.
        await(() -> events.contains("progress 25"));
        binder.setSyncEnabled(false, true);
        // Runs the stop's posted work on the main looper before the gate opens, so the held
        // request resumes after the round has been told to end.
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        // An upload-done event with a null id is the round's end; only the first photo may then be
        // on the server.
        await(() -> events.contains("done null"));
        assertTrue(events.toString(), events.contains("done null"));
        assertEquals(1, mediaOnServer());
    }

    /**
     * A calendar with a photo that another device of the account made on the server comes down
     * into the device's provider through the calendar list (14) and the calendar's item sync (12);
     * a photo added to it later shows in its month that the home screen has open meanwhile.
     */
    @Test
    public void aCalendarMadeOnTheServerComesDownWithItsPhoto() throws Exception {
        signUp();
        // Makes the calendar on the server as device udid2 with action 0; the value returned is
        // the server's id for the new calendar.
        String calendarSid = post("backup_new_calendars", 0, new JSONObject().put("data", new JSONArray().put(
                new JSONObject().put("local", "android/udid2/calendar/5/5").put("title", "Web trip")
                        .put("calendar_type", 0).put("mtime", 500))));
        // month * 100 + day gives the yyyymmdd form used by addPhoto; for example, month 202612
        // and day 7 give 20261207.
        final int month = CalendarViewsTest.thisMonth(0);
        String photoSid = postPhoto(calendarSid, month * 100 + 7, 8);
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        binder.setSyncEnabled(true, true);
        // The photo row appears in the provider only after the round has pulled down both the
        // calendar and its media.
        await(() -> column(resolver, PhotoCalendarContract.PhotosTable.contentUri, "_id",
                "sid='" + photoSid + "'") != null);
        // column returns text, so calendarId is the row id as a string; it is compared with the
        // photo's calendar column in that form.
        String calendarId = column(resolver, PhotoCalendarContract.CalendarsTable.contentUri, "_id",
                "sid='" + calendarSid + "'");
        assertEquals("Web trip", column(resolver, PhotoCalendarContract.CalendarsTable.contentUri, "name",
                "_id=" + calendarId));
        assertEquals(calendarId, column(resolver, PhotoCalendarContract.PhotosTable.contentUri, "calendar",
                "sid='" + photoSid + "'"));
        assertEquals("web photo", column(resolver, PhotoCalendarContract.PhotosTable.contentUri, "label",
                "sid='" + photoSid + "'"));

        // the home screen's page of the calendar opens this month, which shows the photo
        Robolectric.buildActivity(PhotoCalendarMain.class).setup();
        // The registry holds a model for the calendar only after the activity has loaded it, so
        // the test waits before reading it.
        await(() -> ModelRegistry.getInstance().getModel(Long.parseLong(calendarId)) != null);
        // This month object is held across the next round, so the checks below show that an open
        // month is updated in place.
        final SingleMonthModel shown = ModelRegistry.getInstance().getModel(Long.parseLong(calendarId)).getMonth(month);
        await(() -> photoSid.equals(shown.getDay(month * 100 + 7).getPostSid()));
        assertEquals(photoSid, shown.getDay(month * 100 + 7).getPostSid());
        // the month stays open while the next round brings down a photo added later
        String laterSid = postPhoto(calendarSid, month * 100 + 9, 9);
        // Starts another round, which pulls down the photo posted just before it.
        binder.setSyncEnabled(true, true);
        await(() -> laterSid.equals(shown.getDay(month * 100 + 9).getPostSid()));
        assertEquals(laterSid, shown.getDay(month * 100 + 9).getPostSid());
    }

    /** Another device of the account adds photo n, labelled "web photo", on the day. */
    private String postPhoto(String calendarSid, int day, int n) throws Exception {
        // Action 21 adds media to the calendar with the given sid; the month is derived from the
        // day, so 20261209 gives 202612.
        return post("backup_new_media", 21, new JSONObject().put("calendar_sid", calendarSid)
                .put("data", new JSONArray().put(new JSONObject().put("local", "android/udid2/media/5/" + n)
                        .put("mimetype", 0).put("day", day).put("month", day / 100).put("time", 600).put("manual", 0)
                        .put("label", "web photo"))));
    }

    /**
     * Returns the named column of the first matching row as a string, or null when nothing
     * matches; the where text is used as given, with no selection arguments.
     */
    private static String column(ContentResolver resolver, android.net.Uri uri, String column, String where) {
        Cursor cursor = resolver.query(uri, new String[] { column }, where, null, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /** Another device of the account sends a backup call; returns the server id of what it made. */
    private String post(String call, int action, JSONObject json) throws Exception {
        // The request goes to the /n/media/ path plus the call name; for example, backup_new_media
        // becomes /n/media/backup_new_media.json.
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(
                base + "/n/media/" + call + ".json").openConnection();
        // Turning on output makes HttpURLConnection send a POST, with the form body written below.
        post.setDoOutput(true);
        // device_id udid2 marks the request as coming from another device of the same account.
        post.getOutputStream().write(("account=" + user + "&device_id=udid2&action=" + action + "&json="
                + java.net.URLEncoder.encode(json.toString(), "UTF-8")).getBytes("UTF-8"));
        // Reading the response sends the request; the first entry of results.data.remote_ids is
        // the server id of the item just made.
        return new JSONObject(new String(post.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("results")
                .getJSONObject("data").getJSONArray("remote_ids").getString(0);
    }
}
