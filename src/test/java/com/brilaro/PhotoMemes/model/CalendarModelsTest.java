/*
 * Starts the in-process server with three users who share the password pw: a calendar c1 owned by
 * u1 and shared with u2 and u3, and a friendship between u1 and u2. Setup then wires a started
 * CalendarModel into ModelRegistry, both as its hub and as its SyncListener. One test inserts
 * photos through the content provider and reads them back through the registry's MonthCache and
 * DayModel. The others log in as ann and check what comes from the server: the follower picker's
 * list for c1, and a friend's photo that appears only once the friend list is refreshed. All
 * waiting goes through await.
 */
package com.brilaro.PhotoMemes.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.ThemeResources;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The models as the screens use them: a calendar's photos read back by month and by day, and the
 * follower picker listing the followers the server keeps for a calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarModelsTest {

    private HttpServer httpServer;
    private Application app;
    private CalendarModel client;
    private ModelRegistry registry;

    @Before
    public void setUp() throws Exception {
        File data = Files.createTempDirectory("server").toFile();
        JSONObject users = new JSONObject();
        String[][] people = { { "u1", "ann", "Ann" }, { "u2", "bob", "Bob" }, { "u3", "cat", "Cat" } };
        for (String[] p : people) {
            users.put(p[0], new JSONObject().put("id", p[0]).put("username", p[1]).put("password", "pw")
                    .put("nickname", p[2]).put("type", 1));
        }
        JSONObject calendars = new JSONObject().put("c1",
                new JSONObject().put("id", "c1").put("owner", "u1").put("title", "Trips").put("skin", "default"));
        // The two shares of c1, to u2 and u3, are the entries the follower picker test expects to
        // see.
        JSONObject shares = new JSONObject().put("c1 u2", new JSONObject().put("share_status", 2))
                .put("c1 u3", new JSONObject().put("share_status", 2));
        Files.write(new File(data, "store.json").toPath(), new JSONObject().put("users", users)
                .put("calendars", calendars).put("shares", shares).put("rel", new JSONObject()
                        .put("u1 u2", new JSONObject().put("status", 1)).put("u2 u1", new JSONObject().put("status", 1)))
                .toString().getBytes("UTF-8"));
        httpServer = server.AppServer.start(0, data);
        app = RuntimeEnvironment.getApplication();
        // As the application and the sync service set them up at start.
        ThemeResources.init(app);
        PhotoDatabase.saveSetting(app, "udid", "device-1");
        PhotoDatabase.saveSetting(app, "server_url", "http://127.0.0.1:" + httpServer.getAddress().getPort());
        // The application's service binds first, to the application's own model.
        shadowOf(Looper.getMainLooper()).idle();
        // The registry is initialised with this client as its hub and then set as the client's
        // listener, so server events reach the models the tests read.
        client = new CalendarModel(app, app.getCacheDir().getAbsolutePath(), false);
        client.start();
        registry = ModelRegistry.init(app);
        registry.initHub(client);
        client.setSyncListener(registry);
    }

    @After
    public void tearDown() {
        httpServer.stop(0);
    }

    /**
     * Polls for up to 400 rounds of 10 ms, about 4 s, idling the main looper each round. It then
     * checks the condition one last time, so a timeout fails with the condition still false.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * Inserts one photo row and returns its id; day is an eight-digit number such as 20261203, and
     * month is day / 100, here 202612.
     */
    private long photo(long calendar, int day, int time, String path) {
        ContentValues v = new ContentValues();
        v.put("calendar", calendar);
        v.put("day", day);
        v.put("month", day / 100);
        v.put("time", time);
        v.put("type", 0);
        v.put("manual", 0);
        v.put("path", path);
        return ContentUris.parseId(app.getContentResolver().insert(PhotoCalendarContract.PhotosTable.contentUri, v));
    }

    @Test
    public void calendarPhotosReadBackByMonthAndByDay() throws Exception {
        ContentValues cal = new ContentValues();
        cal.put("name", "Trips");
        cal.put("type", 0);
        final long calendarId = ContentUris.parseId(
                app.getContentResolver().insert(PhotoCalendarContract.CalendarsTable.contentUri, cal));
        // Two photos on the 3rd at times 900 and 1400, one on the 15th and one in January, so each
        // month and day view has known contents.
        long morning = photo(calendarId, 20261203, 900, "/sdcard/a.jpg");
        long afternoon = photo(calendarId, 20261203, 1400, "/sdcard/b.jpg");
        long mid = photo(calendarId, 20261215, 1000, "/sdcard/c.jpg");
        long january = photo(calendarId, 20270105, 800, "/sdcard/d.jpg");

        final MonthCache months = registry.getModel(calendarId);
        final ArrayList<Integer> loaded = new ArrayList<Integer>();
        months.addListener(new MonthCache.MonthListener() {
            public void onMonthLoaded(long id, int month) { loaded.add(month); }
            public void onMonthChanged(long id, int month) {}
        });
        months.openMonth(202612, false);
        // Waiting for the 15th to be filled, not only for isLoading to clear, keeps the test from
        // reading the month before its days are set.
        await(() -> !months.getMonth(202612).isLoading() && months.getMonth(202612).getDay(20261215).getId() != -1);
        // getDays is indexed from 0 by day of month, so index 2 is the 3rd and 14 is the 15th. Of
        // the two photos on the 3rd, the month shows the 1400 one, and a day without photos
        // reports id -1.
        DayInfo[] december = months.getMonth(202612).getDays();
        assertEquals(afternoon, december[2].getId());
        assertEquals("/sdcard/b.jpg", december[2].getPath());
        assertEquals(mid, december[14].getId());
        assertEquals(-1, december[3].getId());

        months.openMonth(202701, false);
        // The second month is loaded on its own and waited on through its own day.
        await(() -> months.getMonth(202701).getDay(20270105).getId() != -1);
        assertEquals(january, months.getMonth(202701).getDay(20270105).getId());

        // Unlike the month, the day model lists every photo of the day, ordered by time, so the
        // 900 photo comes before the 1400 one.
        final DayModel day = registry.getDataStore().getPage(20261203, calendarId);
        day.ensureLoaded(false);
        await(() -> !day.isLoading() && day.getDayInfos().size() == 2);
        assertEquals(morning, day.getDayInfos().get(0).getId());
        assertEquals(afternoon, day.getDayInfos().get(1).getId());
    }

    @Test
    public void followerPickerListsTheCalendarsFollowers() throws Exception {
        final ArrayList<Message> replies = new ArrayList<Message>();
        client.requestWithTriple(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) { replies.add(msg); }
        }, "ann", "pw", "xyz789");
        // The wait needs both the reply and the sid u1, so the picker below runs as a logged-in
        // ann.
        await(() -> replies.size() == 1 && "u1".equals(client.getAccountState().getSid()));

        CalendarInfo info = new CalendarInfo();
        info.calendarId = "c1";
        // The picker is built from a CalendarInfo that carries only the server id c1;
        // refreshIfNeeded(true) then fills it with the server's followers.
        final FollowerPickerModel picker = new FollowerPickerModel(app, info);
        picker.refreshIfNeeded(true);
        await(() -> picker.getItemCount() == 2);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < picker.getItemCount(); i++) {
            names.add(picker.getItem(i).nickname);
            // Each follower has selectionType 1. Their order is not fixed, so the names are
            // checked by membership.
            assertEquals(1, picker.getItem(i).selectionType);
        }
        assertTrue(names.contains("Bob") && names.contains("Cat"));
    }

    /** A friend's photo shows in an open month once the friend list, loaded from the server, holds the friend. */
    @Test
    public void aFriendsPhotoShowsOnceTheFriendListHoldsThem() throws Exception {
        // This Handler ignores its messages; the test waits only for the sid.
        client.requestWithTriple(new Handler(Looper.getMainLooper()), "ann", "pw", "xyz789");
        await(() -> "u1".equals(client.getAccountState().getSid()));
        ContentValues cal = new ContentValues();
        cal.put("name", "Bob's trips");
        cal.put("type", 0);
        final long calendarId = ContentUris.parseId(
                app.getContentResolver().insert(PhotoCalendarContract.CalendarsTable.contentUri, cal));
        long bobs = photo(calendarId, 20261203, 900, "/sdcard/bob.jpg");
        ContentValues owner = new ContentValues();
        // After insertion the photo is given owner u2, so whether it shows depends on u2 being
        // known as ann's friend.
        owner.put("owner", "u2");
        app.getContentResolver().update(ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, bobs),
                owner, null, null);

        final MonthCache months = registry.getModel(calendarId);
        months.openMonth(202612, false);
        await(() -> months.getMonth(202612) != null && !months.getMonth(202612).isLoading());
        // Before the friend list is loaded, u2's photo is hidden and the day reads -1.
        assertEquals(-1, months.getMonth(202612).getDay(20261203).getId());

        // Loading the list that holds u2 makes the already open month show the photo's id without
        // being reopened.
        registry.getSyncHandler().refreshFriends(true);
        await(() -> months.getMonth(202612).getDay(20261203).getId() == bobs);
    }
}
