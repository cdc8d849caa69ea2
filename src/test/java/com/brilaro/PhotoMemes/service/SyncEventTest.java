/*
 * Checks that one event from the bound service's sync service reaches every open screen. Two
 * screens of different classes are built and resumed, the service is bound, and an upload-start
 * event is raised on its sync service. Then the messages each screen's handler recorded are
 * searched for that event's result. Both screens must see the same result object, carrying the
 * calendar id passed in. Connection is also used by other tests to get the service's binder.
 */
package com.brilaro.PhotoMemes.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.brilaro.PhotoMemes.gui.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Events of the bound service's SyncService reach every open screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncEventTest {

    /** A screen that records the messages its handler receives. */
    public static class Screen extends BaseActivity {
        final ArrayList<Message> received = new ArrayList<Message>();

        @Override
        protected boolean handleMessage(Message msg) {
            // The looper recycles a message after dispatching it, so a copy keeps what and obj
            // readable after handling ends.
            received.add(Message.obtain(msg));
            return super.handleMessage(msg);
        }
    }

    public static class OtherScreen extends Screen {
    }

    /** Holds the binder of the running service. */
    static class Connection implements ServiceConnection {
        PhotoCalendarServer.ServerBinder binder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binding is in-process under Robolectric, so the IBinder is the service's own
            // ServerBinder and the cast holds.
            binder = (PhotoCalendarServer.ServerBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    @Test
    public void anUploadEventReachesEveryOpenScreen() {
        Screen first = Robolectric.buildActivity(Screen.class).setup().get();
        OtherScreen second = Robolectric.buildActivity(OtherScreen.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        Connection connection = new Connection();
        app.bindService(new Intent(app, PhotoCalendarServer.class), connection, Context.BIND_AUTO_CREATE);
        // Idling runs the activities' pending work and the bind callback, so connection.binder is
        // set after this.
        shadowOf(Looper.getMainLooper()).idle();

        connection.binder.server.syncService.onUploadStarted("12", "photos");
        shadowOf(Looper.getMainLooper()).idle();

        ServiceResult[] events = new ServiceResult[2];
        Screen[] screens = {first, second};
        for (int i = 0; i < 2; i++) {
            for (Message message : screens[i].received) {
                // If several messages carry this what, the last one wins. A screen that never got
                // one leaves a null that fails on the next line.
                if (message.what == 200022) {
                    events[i] = (ServiceResult) message.obj;
                }
            }
            assertEquals("12", events[i].actionBundle.getString("calendar"));
        }
        // assertSame requires one result object handed to both screens, not two equal copies.
        assertSame(events[0], events[1]);
    }
}
