package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.service.PhotoCalendarServer;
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
 * Finding people on the replacement server, as the friend search screen does it for a signed-in
 * user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FriendsTest.App.class)
public class FriendsTest {

    /** The application pointed at an in-process server holding two accounts, with its service bound. */
    public static class App extends PhotoCalendarApplication {
        HttpServer httpServer;

        @Override
        public void onCreate() {
            try {
                File data = Files.createTempDirectory("server").toFile();
                JSONObject users = new JSONObject()
                        .put("u1", new JSONObject().put("id", "u1").put("username", "ann").put("password", "pw1")
                                .put("nickname", "Ann").put("type", 1))
                        .put("u2", new JSONObject().put("id", "u2").put("username", "bob").put("password", "pw2")
                                .put("nickname", "Bob").put("type", 1));
                Files.write(new File(data, "store.json").toPath(), new JSONObject().put("users", users)
                        .put("rel", new JSONObject()).toString().getBytes("UTF-8"));
                httpServer = server.AppServer.start(0, data);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            PhotoDatabase.saveSetting(this, "server_url", "http://127.0.0.1:" + httpServer.getAddress().getPort());
            ServiceController<PhotoCalendarServer> server = Robolectric.buildService(PhotoCalendarServer.class);
            shadowOf(this).setComponentNameAndServiceForBindService(
                    new ComponentName(this, PhotoCalendarServer.class), server.get().onBind(null));
            super.onCreate();
            // The service uses the application's model, made in super.onCreate.
            server.create();
        }
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void signIn() throws Exception {
        CalendarModel.getInstance().requestWithTriple(new Handler(Looper.getMainLooper()), "ann", "pw1", "xyz789");
        await(() -> "u1".equals(CalendarModel.getInstance().getAccountState().getSid()));
        assertEquals("u1", CalendarModel.getInstance().getAccountState().getSid());
    }

    @After
    public void stopServer() {
        ((App) RuntimeEnvironment.getApplication()).httpServer.stop(0);
    }

    /** Types a name into the search screen and presses enter. */
    private static SearchFriendActivity search(String name) throws Exception {
        Intent intent = new Intent("com.brilaro.PhotoMemes.action.SEARCH_FRIEND");
        intent.putExtra("title", "Search friends");
        final SearchFriendActivity screen = Robolectric.buildActivity(SearchFriendActivity.class, intent).setup().get();
        screen.searchField.setText(name);
        screen.searchField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        await(() -> screen.pendingRequests.isEmpty());
        return screen;
    }

    @Test
    public void aFriendIsFoundByName() throws Exception {
        final SearchFriendActivity screen = search("Bob");
        // the search request may be registered after the key press, so the reply is waited for too
        await(() -> !screen.friends.isEmpty());
        assertEquals(1, screen.friends.size());
        assertEquals("u2", screen.friends.get(0).serverId);
        assertEquals("Bob", screen.friends.get(0).nickname);
    }
}
