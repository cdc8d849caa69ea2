/*
 * Runs friend and sharing flows end to end against a server started inside the test process, with
 * a store file seeded with three accounts. The test application starts that server, points the
 * app's server setting at its port and binds the app's service before the application model
 * exists. Each test signs in through the model and then drives activities. It waits with polling
 * loops that also run the main looper, and checks results both on screen and in the server's store
 * file. The server is stopped after every test, and the next test's application starts a fresh
 * one.
 */
package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.service.PhotoCalendarServer;
import com.brilaro.PhotoMemes.service.PushManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Friends on the replacement server: the search screen finding people by name, a friend request
 * going from one account to the other and accepted there, and a shared calendar reaching the friend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FriendsTest.App.class)
public class FriendsTest {

    /** The application pointed at an in-process server holding three accounts, with its service bound. */
    public static class App extends PhotoCalendarApplication {
        /**
         * Server started on port 0, so the system picks a free port. That port is read back for
         * both the app setting and the direct posts.
         */
        HttpServer httpServer;
        /**
         * Temporary directory holding store.json, which the server reads and rewrites. The tests
         * read the same file to check what the server kept.
         */
        File data;

        @Override
        public void onCreate() {
            try {
                // A new directory for each application instance, so every test starts from the
                // three seeded accounts and no relations.
                data = Files.createTempDirectory("server").toFile();
                // Accounts keyed by id. Only Ann has a thumbnail, which the request-list test
                // later expects in her avatar URL.
                JSONObject users = new JSONObject()
                        .put("u1", new JSONObject().put("id", "u1").put("username", "ann").put("password", "pw1")
                                .put("nickname", "Ann").put("type", 1).put("thumbnail", "ann.jpg"))
                        .put("u2", new JSONObject().put("id", "u2").put("username", "bob").put("password", "pw2")
                                .put("nickname", "Bob").put("type", 1))
                        .put("u3", new JSONObject().put("id", "u3").put("username", "cid").put("password", "pw3")
                                .put("nickname", "Cid").put("type", 1));
                // The initial store holds the users and an empty "rel" object, which
                // serverRelation reads with keys such as "u1 u2".
                Files.write(new File(data, "store.json").toPath(), new JSONObject().put("users", users)
                        .put("rel", new JSONObject()).toString().getBytes("UTF-8"));
                httpServer = server.AppServer.start(0, data);
            } catch (Exception e) {
                // onCreate cannot throw checked exceptions, so any I/O or JSON failure aborts the
                // application's creation instead.
                throw new RuntimeException(e);
            }
            PhotoDatabase.saveSetting(this, "server_url", "http://127.0.0.1:" + httpServer.getAddress().getPort());
            ServiceController<PhotoCalendarServer> server = Robolectric.buildService(PhotoCalendarServer.class);
            // Any bindService to this component now receives this service's binder, so the app
            // talks to the built service without a real bind.
            shadowOf(this).setComponentNameAndServiceForBindService(
                    new ComponentName(this, PhotoCalendarServer.class), server.get().onBind(null));
            super.onCreate();
            // The service uses the application's model, made in super.onCreate.
            server.create();
        }
    }

    /**
     * Polls up to 1200 times, sleeping 25 ms each pass (about 30 s), and idles the main looper so
     * posted replies get handled. It returns silently on timeout, so callers assert afterwards.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void signIn(String name, String password, String sid) throws Exception {
        // The reply is delivered through a handler on the main looper, which await keeps running.
        CalendarModel.getInstance().requestWithTriple(new Handler(Looper.getMainLooper()), name, password, "xyz789");
        // The server here uses the account id as the sid, so signing in as "ann" is complete once
        // the sid reads "u1".
        await(() -> sid.equals(CalendarModel.getInstance().getAccountState().getSid()));
        assertEquals(sid, CalendarModel.getInstance().getAccountState().getSid());
    }

    /**
     * Every test starts signed in as Ann; tests that need Bob sign in again.
     */
    @Before
    public void signIn() throws Exception {
        signIn("ann", "pw1", "u1");
    }

    /** The stance the server keeps of one user toward another, or null when it keeps none. */
    private static Integer serverRelation(String from, String to) {
        try {
            File store = new File(((App) RuntimeEnvironment.getApplication()).data, "store.json");
            JSONObject rel = new JSONObject(new String(Files.readAllBytes(store.toPath()), "UTF-8"))
                    .getJSONObject("rel").optJSONObject(from + " " + to);
            return rel != null ? rel.getInt("status") : null;
        } catch (Exception e) {
            return null; // the file is being replaced
        }
    }

    /**
     * Each test's application starts its own server, so this one is stopped with no delay before
     * the next test.
     */
    @After
    public void stopServer() throws InterruptedException {
        ((App) RuntimeEnvironment.getApplication()).httpServer.stop(0);
        AccountTest.finishReplies();
    }

    /** Types a name into the search screen and presses enter. */
    private static SearchFriendActivity search(String name) throws Exception {
        Intent intent = new Intent("com.brilaro.PhotoMemes.action.SEARCH_FRIEND");
        intent.putExtra("title", "Search friends");
        final SearchFriendActivity screen = Robolectric.buildActivity(SearchFriendActivity.class, intent).setup().get();
        screen.searchField.setText(name);
        // Only the key-down event is sent; the search is expected to start on enter.
        screen.searchField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Returns once no request is pending. A caller that needs the results waits for them as
        // well.
        await(() -> screen.pendingRequests.isEmpty());
        return screen;
    }

    @Test
    public void aFriendIsFoundByName() throws Exception {
        final SearchFriendActivity screen = search("Bob");
        // the search request may be registered after the key press, so the reply is waited for too
        await(() -> !screen.friends.isEmpty());
        // "Bob" matches exactly one seeded account, u2.
        assertEquals(1, screen.friends.size());
        assertEquals("u2", screen.friends.get(0).serverId);
        assertEquals("Bob", screen.friends.get(0).nickname);
    }

    @Test
    public void anUnknownNameFindsNobody() throws Exception {
        final SearchFriendActivity screen = search("Zed");
        final String none = screen.getString(com.brilaro.PhotoMemes.R.string.error_no_matching_friend);
        // getText returns a CharSequence, so contentEquals compares its characters with the string
        // resource.
        await(() -> none.contentEquals(screen.messageView.getText()));
        assertEquals(none, screen.messageView.getText().toString());
        // When nobody matches, the list stays empty while the message shows the no-match text.
        assertEquals(0, screen.friends.size());
    }

    /**
     * Ann asks Bob from his profile; the request reaches the server through the share sync, and
     * Bob, signed in afterwards, accepts it from the alert his push notice opens.
     */
    @Test
    public void aFriendRequestIsSentAndAcceptedFromTheAlert() throws Exception {
        final SearchFriendActivity screen = search("Bob");
        await(() -> !screen.friends.isEmpty());
        ListView results = (ListView) screen.findViewById(com.brilaro.PhotoMemes.R.id.detail_list);
        // Clicking the first result starts the profile screen for a result, and its intent is
        // captured to build that screen.
        results.performItemClick(null, 0, 0);
        Intent profile = shadowOf(screen).getNextStartedActivityForResult().intent;
        FriendProfileActivity bobsProfile = Robolectric.buildActivity(FriendProfileActivity.class, profile).setup().get();
        // This profile button sends the request, so the server sets u1 to u2 to 1, while u2 to u1
        // stays absent until Bob answers.
        bobsProfile.findViewById(com.brilaro.PhotoMemes.R.id.profile_action3).performClick();
        await(() -> Integer.valueOf(1).equals(serverRelation("u1", "u2")));
        assertEquals(Integer.valueOf(1), serverRelation("u1", "u2"));
        assertEquals(null, serverRelation("u2", "u1"));

        // The account switches to Bob; the server keeps Ann's request in the store.
        signIn("bob", "pw2", "u2");
        Application app = RuntimeEnvironment.getApplication();
        Bundle push = new Bundle();
        // A push message from u1 (Ann), handled directly through PushManager instead of through a
        // broadcast.
        push.putString("type", "0");
        push.putString("id", "u1");
        push.putString("nickname", "Ann");
        push.putString("timestamp", "100");
        PushManager.handlePushMessage(app, push);
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted carries the pending intent that opens the alert screen.
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        Intent alert = shadowOf(notice.contentIntent).getSavedIntent();
        // the alert list reloads from the table after the push stored it
        await(() -> ((App) app).getAlertManager().getAlerts().size() == 1);
        final MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, alert).setup().visible().get();
        // The accept button needs Ann's user entry, so the test waits until the screen has loaded
        // u1.
        await(() -> messages.users.containsKey("u1"));
        // Accepting sets Bob's stance toward Ann to 1 on the server.
        messages.findViewById(com.brilaro.PhotoMemes.R.id.btn_yes).performClick();
        await(() -> Integer.valueOf(1).equals(serverRelation("u2", "u1")));
        assertEquals(Integer.valueOf(1), serverRelation("u2", "u1"));
    }

    /**
     * Ann shares a calendar with Bob from the browser of the calendars between them; the share
     * round sends it, the server keeps it, and the browser, told how the sent share went, says so.
     */
    @Test
    public void aCalendarSharedFromTheBrowserIsSentAndReported() throws Exception {
        // Acting as another device of Ann's (device_id "web"), this uploads a calendar.
        // remote_ids[0] is the id the server gave it.
        String calendarSid = post("backup_new_calendars", "u1", 0, new JSONObject().put("data",
                new org.json.JSONArray().put(new JSONObject().put("local", "android/web/calendar/5/5")
                        .put("title", "Ann's garden").put("calendar_type", 0).put("mtime", 500))))
                .getJSONArray("remote_ids").getString(0);
        Intent intent = new Intent("com.brilaro.PhotoMemes.action.SHOW_SHARED_CALENDARS");
        intent.putExtra("title", "Bob");
        intent.putExtra("type", 2);
        // Type 2 with user "u2" opens the calendars shared between the signed-in user and Bob.
        intent.putExtra("user", "u2");
        SharedCalendarBrowser browser = Robolectric.buildActivity(SharedCalendarBrowser.class, intent).setup().get();
        com.brilaro.PhotoMemes.model.CalendarInfo garden = new com.brilaro.PhotoMemes.model.CalendarInfo();
        garden.calendarId = calendarSid;
        garden.title = "Ann's garden";
        garden.skin = "default";
        // Hands the browser this calendar and state 3. The test expects the share to be sent and a
        // "completed" toast to follow.
        browser.setShareState(garden, 3);
        String done = browser.getString(com.brilaro.PhotoMemes.R.string.completed);
        await(() -> done.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(done, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        File store = new File(((App) RuntimeEnvironment.getApplication()).data, "store.json");
        JSONObject shares = new JSONObject(new String(Files.readAllBytes(store.toPath()), "UTF-8"))
                .getJSONObject("shares");
        // Server shares are keyed "calendar user", so the expected key is the calendar id, a
        // space, then "u2".
        assertEquals(true, shares.has(calendarSid + " u2"));
    }

    /** The Friends page of the settings, as the side menu opens it. */
    private static SettingDetailActivity friendsPage() {
        // Index 5 selects the Friends page of the settings screen.
        Intent intent = new Intent().putExtra("index", 5).putExtra("title", "Friends");
        return Robolectric.buildActivity(SettingDetailActivity.class, intent).setup().visible().get();
    }

    /**
     * Linear scan of the page's item titles; true at the first exact match.
     */
    private static boolean lists(SettingDetailActivity page, String name) {
        for (com.brilaro.PhotoMemes.engine.SettingItem item : page.items) {
            if (name.equals(item.title)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bob, asked by Ann and by Cid, finds both waiting on his Friends page with their profiles
     * (list_friends); he accepts Ann from her profile and declines Cid, and each friend list shows
     * the other.
     */
    @Test
    public void theRequestsReachTheFriendsPageAndBothListsShowTheFriend() throws Exception {
        for (String asker : new String[] { "u1", "u3" }) {
            // Acting as Ann and then as Cid, this posts action 104 with svalue "u2" and nvalue 1,
            // leaving two requests for Bob.
            post("update_friend", asker, 104, new JSONObject().put("data", new org.json.JSONArray().put(
                    new JSONObject().put("sid", asker).put("svalue", "u2").put("nvalue", 1))));
        }
        signIn("bob", "pw2", "u2");
        final SettingDetailActivity bobs = friendsPage();
        // The second item's detail is the count of waiting requests, "2" for Ann and Cid.
        await(() -> "2".equals(bobs.items.get(1).detail));
        assertEquals("2", bobs.items.get(1).detail);
        bobs.controller.onItemClick(bobs.items.get(1), 1);
        Intent list = shadowOf(bobs).getNextStartedActivityForResult().intent;
        final FriendRequestListActivity requests = Robolectric.buildActivity(FriendRequestListActivity.class, list)
                .setup().get();
        assertEquals(2, requests.adapter.getCount());
        // The adapter's order is not fixed, so Ann is taken from whichever of the two positions
        // holds her nickname.
        com.brilaro.PhotoMemes.model.ApusUser ann = (com.brilaro.PhotoMemes.model.ApusUser) requests.adapter.getItem(
                "Ann".equals(((com.brilaro.PhotoMemes.model.ApusUser) requests.adapter.getItem(0)).nickname) ? 0 : 1);
        assertEquals("Ann", ann.nickname);
        // Her avatar URL is built from the thumbnail seeded in the store.
        assertEquals(true, ann.avatarUrl.contains("ann.jpg"));
        // her profile, opened from the list, accepts her; the list then holds Cid alone
        Intent profile = new Intent("com.brilaro.PhotoMemes.action.SHOW_PROFILE").putExtra("title", "Profile")
                .putExtra("user", ann.toBundle());
        FriendProfileActivity annsProfile = Robolectric.buildActivity(FriendProfileActivity.class, profile).setup().get();
        annsProfile.findViewById(com.brilaro.PhotoMemes.R.id.profile_action3).performClick();
        await(() -> Integer.valueOf(1).equals(serverRelation("u2", "u1")));
        // The only request left is Cid's, and declining it leaves a negative status for u2 toward
        // u3.
        requests.declineRequests();
        await(() -> serverRelation("u2", "u3") != null);
        assertEquals(Integer.valueOf(1), serverRelation("u2", "u1"));
        assertEquals(true, serverRelation("u2", "u3") < 0);
        // each page opened asks for the list again, so the checks read the page that showed it
        final SettingDetailActivity[] page = new SettingDetailActivity[1];
        // Each poll builds a fresh page and keeps it in the array, so the assertions read the same
        // page that satisfied the wait.
        await(() -> lists(page[0] = friendsPage(), "Ann"));
        assertEquals(true, lists(page[0], "Ann"));
        assertEquals(false, lists(page[0], "Cid"));

        // Ann's own Friends page must now list Bob as well.
        signIn("ann", "pw1", "u1");
        await(() -> lists(page[0] = friendsPage(), "Bob"));
        assertEquals(true, lists(page[0], "Bob"));
    }

    /**
     * Chat messages handed to Bob's push receiver: a card a sender, Ann's second message taking
     * the place of her first, Cid's adding a card, and the screen counting the two.
     */
    @Test
    public void chatMessagesShowACardASenderWithItsNewestTextAndTheCount() throws Exception {
        signIn("bob", "pw2", "u2");
        Application app = RuntimeEnvironment.getApplication();
        // Each row holds sender id, nickname, sig, text and timestamp. Ann sends twice and Cid
        // once.
        String[][] messages = { { "u1", "Ann", "m1", "Hello Bob", "100" }, { "u1", "Ann", "m2", "Lunch?", "101" },
                { "u3", "Cid", "m3", "Hi", "102" } };
        for (String[] message : messages) {
            // The broadcast is limited to the app's package and carries the message as a JSON
            // string under "custom_content".
            app.sendBroadcast(new Intent(com.tencent.android.tpush.XGPushBaseReceiver.ACTION_PUSH_MESSAGE)
                    .setPackage(app.getPackageName()).putExtra("custom_content", new JSONObject().put("type", "1537")
                            .put("id", message[0]).put("nickname", message[1]).put("sig", message[2])
                            .put("msg", message[3]).put("timestamp", message[4]).toString()));
            // Idling after each broadcast makes the receiver handle the messages in order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alert screen's intent is taken from the notification posted under this id.
        Intent alert = shadowOf(shadowOf(notices).getNotification(1073741827).contentIntent).getSavedIntent();
        // Three messages from two senders must leave two alerts, one per sender.
        await(() -> ((App) app).getAlertManager().getAlerts().size() == 2);
        org.robolectric.android.controller.ActivityController<MessageActivity> screen = Robolectric
                .buildActivity(MessageActivity.class, alert).setup().visible();
        final MessageActivity cards = screen.get();
        await(() -> cards.adapter.getItemCount() == 2);
        assertEquals(2, cards.adapter.getItemCount());
        // The count line is the alert_count string formatted with 2.
        assertEquals(app.getString(com.brilaro.PhotoMemes.R.string.alert_count, 2), cards.countText.getText().toString());
        for (android.content.ContentValues card : cards.alerts) {
            String text = new JSONObject(card.getAsString("extra")).getString("msg");
            // Ann's card holds her newer text, "Lunch?", and Cid's card holds "Hi".
            assertEquals("u1".equals(card.getAsString("alert_key")) ? "Lunch?" : "Hi", text);
        }
        // Runs the screen through pause, stop and destroy to end its lifecycle.
        screen.pause().stop().destroy();
    }

    /** A backup call another device of the user makes on the server; returns the reply's data. */
    private static JSONObject post(String call, String user, int action, JSONObject json) throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The call name picks the endpoint: "share_media" becomes "/n/media/share_media.json" on
        // the server's port.
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
                + app.httpServer.getAddress().getPort() + "/n/media/" + call + ".json").openConnection();
        post.setDoOutput(true);
        // The form body names the account, device "web" and the action. Only the JSON value is
        // URL-encoded.
        post.getOutputStream().write(("account=" + user + "&device_id=web&action=" + action + "&json="
                + java.net.URLEncoder.encode(json.toString(), "UTF-8")).getBytes("UTF-8"));
        // Returns the "data" object nested under "results" in the reply.
        return new JSONObject(new String(post.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("results")
                .getJSONObject("data");
    }

    /** The state the server keeps of a share ("calendar user"), or 0. */
    private static int shareStatus(File store, String key) {
        try {
            JSONObject shares = new JSONObject(new String(Files.readAllBytes(store.toPath()), "UTF-8"))
                    .getJSONObject("shares");
            // Gives 0 both when the key is absent and when the file cannot be read.
            return shares.has(key) ? shares.getJSONObject(key).getInt("share_status") : 0;
        } catch (Exception e) {
            return 0; // the file is being replaced
        }
    }

    /**
     * Returns the first matching row's value, or null when no row matches. The where clause is
     * used as the caller built it.
     */
    private static String column(android.net.Uri uri, String column, String where) {
        android.database.Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] { column }, where, null, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /**
     * Ann shares a calendar with a photo with Bob, who accepts it in the browser of the calendars
     * offered to him; his device gets the calendar and its photo through the calendar list and the
     * calendar's item sync; Ann's shared calendars, opened in the browser, list it as the calendar
     * on his device, its page showing the photo on its day. The answer's reply, with the owners,
     * is taken in without a fault on the share model's worker.
     */
    @Test
    public void anAcceptedSharedCalendarComesDownWithItsPhoto() throws Exception {
        java.util.List<Throwable> thrown = java.util.Collections.synchronizedList(new java.util.ArrayList<Throwable>());
        // Collects uncaught throwables from every thread, so the final assertion can require that
        // none occurred.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        int month = CalendarViewsTest.thisMonth(0);
        // A day value is the month value times 100 plus 8, so a month value of 12 would give 1208.
        int day = month * 100 + 8;
        String calendarSid = post("backup_new_calendars", "u1", 0, new JSONObject().put("data",
                new org.json.JSONArray().put(new JSONObject().put("local", "android/web/calendar/7/7")
                        .put("title", "Ann's trip").put("calendar_type", 0).put("mtime", 700))))
                .getJSONArray("remote_ids").getString(0);
        // the item's fields as the app's own upload sends them (SyncManager2.cursorToJson)
        String photoSid = post("backup_new_media", "u1", 21, new JSONObject().put("calendar_sid", calendarSid)
                .put("data", new org.json.JSONArray().put(new JSONObject().put("local", "android/web/media/7/9")
                        .put("mimetype", 0).put("day", day).put("month", month).put("time", 1015).put("manual", 0)
                        .put("label", "beach"))))
                .getJSONArray("remote_ids").getString(0);
        // Action 103 with svalue "u2" and nvalue 1 offers the calendar to Bob.
        post("share_media", "u1", 103, new JSONObject().put("data", new org.json.JSONArray().put(
                new JSONObject().put("sid", calendarSid).put("svalue", "u2").put("nvalue", 1))));

        signIn("bob", "pw2", "u2");
        // Bob accepts it in the browser of the calendars offered to him (a 102 answer, without svalue)
        com.brilaro.PhotoMemes.model.ShareModel share = com.brilaro.PhotoMemes.model.ModelRegistry.getInstance()
                .getSyncHandler();
        // The refresh must cache the offered calendar before the browser of offers is opened.
        share.refreshCalendarModel(true);
        await(() -> share.getCachedCalendar(calendarSid) != null);
        Intent offered = new Intent("com.brilaro.PhotoMemes.action.SHOW_SHARED_CALENDARS").putExtra("title", "New")
                .putExtra("type", 0);
        final SharedCalendarBrowser offers = Robolectric.buildActivity(SharedCalendarBrowser.class, offered).setup()
                .visible().get();
        await(() -> offers.calendars.count() == 1);
        // The accept menu item is routed through SharedMenuListener, as the menu would do.
        new SharedMenuListener(offers).onItemSelected(new org.robolectric.fakes.RoboMenuItem(
                com.brilaro.PhotoMemes.R.id.menu_accept));
        File store = new File(((App) RuntimeEnvironment.getApplication()).data, "store.json");
        // Once the answer reaches the server, the share's status becomes 1.
        await(() -> shareStatus(store, calendarSid + " u2") == 1);
        assertEquals(1, shareStatus(store, calendarSid + " u2"));
        Application app = RuntimeEnvironment.getApplication();
        // The device's battery, as Android keeps it in a sticky broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80)
                .putExtra("scale", 100));
        ((PhotoCalendarApplication) app).startSync(true);
        android.net.Uri photos = com.brilaro.PhotoMemes.provider.PhotoCalendarContract.PhotosTable.contentUri;
        android.net.Uri calendars = com.brilaro.PhotoMemes.provider.PhotoCalendarContract.CalendarsTable.contentUri;
        // The engine's queued tasks and steps are posted with delays on the main looper.
        for (int i = 0; i < 800 && column(photos, "_id", "sid='" + photoSid + "'") == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        }
        String calendarId = column(calendars, "_id", "sid='" + calendarSid + "'");
        assertEquals("Ann's trip", column(calendars, "name", "_id=" + calendarId));
        assertEquals("u1", column(calendars, "owner", "_id=" + calendarId));
        // The photo row must point at the local row of the downloaded calendar.
        assertEquals(calendarId, column(photos, "calendar", "sid='" + photoSid + "'"));
        assertEquals("beach", column(photos, "label", "sid='" + photoSid + "'"));

        // The shared-calendar settings panel, on resume, fetches the calendars friends share; the
        // accepted one no longer waits for an answer there. Bob then opens the ones Ann shares
        // with him, as her profile does.
        share.refreshCalendarModel(true);
        // Waits until no offer is left unanswered in the incoming model.
        await(() -> share.getCachedCalendar(calendarSid) != null && share.getIncomingModel().count() == 0);
        assertEquals(0, share.getIncomingModel().count());
        // The home screen's calendar list, which the browser matches the shared ones with.
        final com.brilaro.PhotoMemes.model.CalendarTemplateModel own = com.brilaro.PhotoMemes.model.ModelRegistry
                .getInstance().getCalendarStore(null);
        // The local calendar list is reloaded until it contains the calendar's row id.
        own.reload(false);
        await(() -> own.findEntry(Long.parseLong(calendarId)) != null);
        Intent intent = new Intent("com.brilaro.PhotoMemes.action.SHOW_SHARED_CALENDARS");
        intent.putExtra("title", "Ann");
        intent.putExtra("type", 2);
        intent.putExtra("user", "u1");
        final SharedCalendarBrowser browser = Robolectric.buildActivity(SharedCalendarBrowser.class, intent).setup()
                .visible().get();
        // the list is first built from the device and then replaced by the server's reply
        await(() -> !browser.calendars.isLoading() && browser.calendars.count() == 1
                && browser.pagerAdapter.getFragmentForPosition(0) != null);
        assertEquals("Ann's trip", browser.calendars.getEntryAt(0).title);
        // The browser's entry must match the local row, not only the title.
        assertEquals(Long.parseLong(calendarId), browser.calendars.getEntryAt(0).rowId);
        // its page shows this month with the photo on its day
        assertEquals(month, ((MonthCalendarFragment) browser.pagerAdapter.getFragmentForPosition(0)).getMonth());
        com.brilaro.PhotoMemes.model.MonthCache months = com.brilaro.PhotoMemes.model.ModelRegistry.getInstance()
                .getModel(Long.parseLong(calendarId));
        // Polls until the month cache holds this month and the photo's sid is on its day, with the
        // same 25 ms and 300 ms steps.
        for (int i = 0; i < 400 && (months.getMonth(month) == null
                || !photoSid.equals(months.getMonth(month).getDay(day).getPostSid())); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        }
        assertEquals(photoSid, months.getMonth(month).getDay(day).getPostSid());
        // The accept reply and the sync must finish without uncaught throwables on any thread.
        assertEquals(java.util.Collections.emptyList(), thrown);
    }
}
