/*
 * Runs CalendarModel against server.AppServer, started on a free port over a temporary store
 * seeded with two users, ann and bob, who are friends in both directions. Setup saves the server's
 * URL as the server_url setting and idles the main looper. It then builds and starts a separate
 * model and attaches a Recorder as its SyncListener. Replies arrive as Messages on main-looper
 * Handlers, and listener calls arrive as rows in events. Both are collected by loops that sleep
 * and then idle the main looper, because the answers come from work that continues while the test
 * thread sleeps. Each test stops the server in tearDown.
 */
package com.brilaro.PhotoMemes.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

/**
 * CalendarModel as the screens drive it, against the replacement server started in-process:
 * register, log in, a refused login, and the friend list reaching the SyncListener.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarModelTest {

    private HttpServer httpServer;
    private CalendarModel model;
    /**
     * Copies of every Message the handlers received, in arrival order; awaitReply indexes into
     * this list by count.
     */
    private final ArrayList<Message> replies = new ArrayList<Message>();
    /**
     * One row per listener call: the method name and up to two arguments, with null where the
     * callback has fewer.
     */
    private final ArrayList<Object[]> events = new ArrayList<Object[]>();

    @Before
    public void setUp() throws Exception {
        // rel keys are "from to" pairs of user ids, stored in both directions with status 1, so
        // each user has the other as a friend.
        File data = Files.createTempDirectory("server").toFile();
        // Two stored users who are friends; the test registers a third.
        JSONObject users = new JSONObject()
                .put("u1", new JSONObject().put("id", "u1").put("username", "ann").put("password", "pw1")
                        .put("nickname", "Ann").put("type", 1))
                .put("u2", new JSONObject().put("id", "u2").put("username", "bob").put("password", "pw2")
                        .put("nickname", "Bob").put("type", 1));
        JSONObject rel = new JSONObject().put("u1 u2", new JSONObject().put("status", 1))
                .put("u2 u1", new JSONObject().put("status", 1));
        Files.write(new File(data, "store.json").toPath(),
                new JSONObject().put("users", users).put("rel", rel).toString().getBytes("UTF-8"));
        // Port 0 lets the system pick a free port; the real port is read back from the server's
        // address on the next lines.
        httpServer = server.AppServer.start(0, data);
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("server_url", "http://127.0.0.1:" + httpServer.getAddress().getPort());
        PhotoDatabase.saveSetting(app, "server_url", settings.get("server_url"));
        // The application's service binds first, to the application's own model.
        shadowOf(Looper.getMainLooper()).idle();
        model = new CalendarModel(app, app.getCacheDir().getAbsolutePath(), false);
        model.start();
        // The listener is attached before any request, so a callback fired during register or
        // login would also land in events; the friend-list test expects exactly one row.
        model.setSyncListener(new Recorder());
    }

    @After
    public void tearDown() {
        httpServer.stop(0);
    }

    /**
     * Each request gets a new main-looper Handler, which copies each message because Android may
     * recycle the original after handleMessage returns.
     */
    private Handler handler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        };
    }

    /**
     * Polls up to 200 times at 25 ms intervals, about 5 s, idling the main looper each round so
     * queued messages are delivered. It then requires exactly count replies, so an extra reply
     * fails the test as well as a missing one, and it returns the newest reply.
     */
    private Message awaitReply(int count) throws InterruptedException {
        for (int i = 0; i < 200 && replies.size() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, replies.size());
        return replies.get(count - 1);
    }

    @Test
    public void registerLoginAndFriendsReachTheAccountAndTheListener() throws Exception {
        HashMap<String, String> account = new HashMap<String, String>();
        account.put("username", "cat");
        account.put("email", "cat@example.com");
        account.put("password", "secret");
        account.put("tmp_password", "abc123");
        // The account map carries a username, email, password and tmp_password; this call
        // registers the new user cat.
        assertNotNull(model.requestCalendarFetch(handler(), account));
        Message reply = awaitReply(1);
        JSONObject result = (JSONObject) reply.obj;
        // what and arg2 are checked as fixed values; arg2 is 6 for this call and 1 for the logins
        // below.
        assertEquals(101, reply.what);
        assertEquals(6, reply.arg2);
        // Success is judged by the absence of an ApusErrorKey object, the key under which the
        // refused login below carries its error.
        assertNull(result.optJSONObject("ApusErrorKey"));
        assertEquals("cat", model.getAccountState().getUsername());
        // Registering also signs the user in: the model now holds cat's username and a session id.
        String catSid = model.getAccountState().getSid();
        assertNotNull(catSid);

        // Logging in as ann replaces cat's account state: the sid becomes ann's stored id u1, and
        // the nickname comes from the stored user.
        assertNotNull(model.requestWithTriple(handler(), "ann", "pw1", "xyz789"));
        reply = awaitReply(2);
        assertEquals(1, reply.arg2);
        assertTrue(((JSONObject) reply.obj).has("data"));
        assertEquals("u1", model.getAccountState().getSid());
        assertEquals("Ann", model.getAccountState().getNickname());

        // The call returns a request id, and the answer comes through the SyncListener rather than
        // a Handler, so the loop watches events instead of replies, with the same 200 rounds of 25
        // ms.
        String rid = model.requestFriendList(null, null, 0);
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, events.size());
        assertEquals("onRequestData", events.get(0)[0]);
        // Only bob appears, because the only rel entries link u1 and u2. The request id passed
        // along with the data must equal the one returned above, which ties the event to its
        // request.
        JSONArray friends = ((JSONObject) events.get(0)[1]).getJSONArray("friends");
        assertEquals(1, friends.length());
        assertEquals("u2", friends.getJSONObject(0).getString("id"));
        assertEquals(rid, events.get(0)[2]);
    }

    @Test
    public void refusedLoginReachesTheErrorPathAndKeepsTheAccount() throws Exception {
        // With a wrong password the reply still arrives on the handler, but it carries
        // ApusErrorKey with code 407.
        model.requestWithTriple(handler(), "ann", "wrong", "xyz789");
        Message reply = awaitReply(1);
        JSONObject error = ((JSONObject) reply.obj).optJSONObject("ApusErrorKey");
        assertNotNull(error);
        assertEquals(407, error.getInt("code"));
        assertEquals(1, reply.arg2);
        // A refused login on a fresh model leaves no session id behind.
        assertNull(model.getAccountState().getSid());
    }

    /**
     * Records every callback the same way, so the test can check both which callback fired and
     * that no other one did.
     */
    private class Recorder implements CalendarModel.SyncListener {
        private void add(String name, Object a, Object b) { events.add(new Object[] { name, a, b }); }
        public void onChangesReceived(Bundle data) { add("onChangesReceived", data, null); }
        public void onMessage(String sid) { add("onMessage", sid, null); }
        public void onIdsChanged(HashSet<String> ids) { add("onIdsChanged", ids, null); }
        public void onEntryAdded(JSONObject d) { add("onEntryAdded", d, null); }
        public void onEntryDeleted(JSONObject d) { add("onEntryDeleted", d, null); }
        public void onRequestData(JSONObject d, String r) { add("onRequestData", d, r); }
        public void onEntryUpdated(JSONObject d, String r) { add("onEntryUpdated", d, r); }
        public void onEntryRemoved(JSONObject d, String r) { add("onEntryRemoved", d, r); }
        public void onCalendarChanged(JSONObject d) { add("onCalendarChanged", d, null); }
        public void onPhotostreamUpdated(JSONObject d) { add("onPhotostreamUpdated", d, null); }
        public void notifyCalendarList(JSONObject d) { add("notifyCalendarList", d, null); }
        public void notifyMetaDone(JSONObject d) { add("notifyMetaDone", d, null); }
        public void onShareChanged(JSONObject d) { add("onShareChanged", d, null); }
        public void onShareChanged2(JSONObject d) { add("onShareChanged2", d, null); }
        public void onSkinChanged(JSONObject d) { add("onSkinChanged", d, null); }
        public void notifyPoll(JSONObject d) { add("notifyPoll", d, null); }
        public void notifyFailed(JSONObject d) { add("notifyFailed", d, null); }
        public void notifyAck(JSONObject d) { add("notifyAck", d, null); }
        public void notifyAcceptChanged(JSONObject d) { add("notifyAcceptChanged", d, null); }
        public void notifySyncDone(JSONObject d) { add("notifySyncDone", d, null); }
        public void notifyNewCalendar(JSONObject d) { add("notifyNewCalendar", d, null); }
        public void notifyListChanged(JSONObject d) { add("notifyListChanged", d, null); }
        public void notifyHup(JSONObject d) { add("notifyHup", d, null); }
    }
}
