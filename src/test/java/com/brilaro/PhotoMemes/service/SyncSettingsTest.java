/*
 * Tests the sync settings page and a calendar's sync status page against a real HTTP server
 * started in-process on a temporary data directory. The custom application seeds that server with
 * one user and points the app's server_url at it. It registers the PhotoCalendarServer binder for
 * bindService and keeps the sync engine for direct checks. Before each test the account signs in
 * and the phone is put on mobile data; after each test the server is stopped. Tests click the
 * page's switches and buttons, then poll with await until the engine, the list rows or the
 * server's store.json show the expected state.
 */
package com.brilaro.PhotoMemes.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.gui.CalendarViewsTest;
import com.brilaro.PhotoMemes.gui.SettingDetailActivity;
import com.brilaro.PhotoMemes.gui.SyncStatusDetailActivity;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.sync.SyncManager2;
import com.brilaro.PhotoMemes.sync.SyncRoundTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The sync settings page and a calendar's status page, with the app's service bound and the
 * replacement server holding the signed-in account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncSettingsTest.App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class SyncSettingsTest {

    /** The application pointed at an in-process server holding one account, with its service bound. */
    public static class App extends PhotoCalendarApplication {
        HttpServer httpServer;
        File data;
        ServiceController<PhotoCalendarServer> service;
        SyncManager2 engine;

        @Override
        public void onCreate() {
            try {
                // store.json seeds the server with one user whose credentials match the sign-in in
                // signIn. It also holds an empty rel object.
                data = Files.createTempDirectory("server").toFile();
                JSONObject users = new JSONObject().put("u1", new JSONObject().put("id", "u1")
                        .put("username", "ann").put("password", "pw1").put("nickname", "Ann").put("type", 1));
                Files.write(new File(data, "store.json").toPath(), new JSONObject().put("users", users)
                        .put("rel", new JSONObject()).toString().getBytes("UTF-8"));
                // Port 0 lets the system pick a free port, which is then read back to build
                // server_url.
                httpServer = server.AppServer.start(0, data);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The setting is written before super.onCreate, so the app already has it when it
            // starts.
            PhotoDatabase.saveSetting(this, "server_url", "http://127.0.0.1:" + httpServer.getAddress().getPort());
            // The binder is registered for bindService before super.onCreate, so a bind made while
            // the application starts receives this service's binder.
            service = Robolectric.buildService(PhotoCalendarServer.class);
            IPhotoCalendarService binder = (IPhotoCalendarService) service.get().onBind(null);
            shadowOf(this).setComponentNameAndServiceForBindService(
                    new ComponentName(this, PhotoCalendarServer.class), binder.asBinder());
            super.onCreate();
            // The service uses the application's model, made in super.onCreate.
            service.create();
            engine = binder.getSyncManager();
        }
    }

    private static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /**
     * Tries at most 800 times, sleeping 75 ms each time: about 60 s of real time and up to 240 s
     * on the looper clock. It returns quietly on timeout, which leaves the caller's assertion to
     * fail.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(75);
            // The engine's steps are posted with delays on the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        }
    }

    /** The phone's network: Wi-Fi or mobile data, named as a device names them. */
    private static void connect(int type) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of the given type with subtype 0, marked available.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // The shadow leaves the type name unset, so it is written by reflection; the app may read
        // the name rather than the type.
        ReflectionHelpers.setField(network, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        // Clearing first leaves exactly one network, which is then made the active one.
        shadowOf(manager).clearAllNetworks();
        shadowOf(manager).setNetworkInfo(type, network);
        shadowOf(manager).setActiveNetworkInfo(network);
        // Other networks the manager still reports also get names matching their type.
        for (NetworkInfo known : manager.getAllNetworkInfo()) {
            ReflectionHelpers.setField(known, "mTypeName", known.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** The calendars as the home screen has them loaded. */
    private static void showCalendars() throws InterruptedException {
        ModelRegistry.getInstance().getCalendarStore(null).reload(false);
        // Reloading is asynchronous, so the wait ends once the store holds at least one calendar.
        await(() -> ModelRegistry.getInstance().getCalendarStore(null).count() > 0);
    }

    @Before
    public void signIn() throws Exception {
        // The credentials are the user seeded in App.onCreate. The wait ends when the account
        // state carries that user's sid, u1.
        CalendarModel.getInstance().requestWithTriple(new Handler(Looper.getMainLooper()), "ann", "pw1", "xyz789");
        await(() -> "u1".equals(CalendarModel.getInstance().getAccountState().getSid()));
        assertEquals("u1", CalendarModel.getInstance().getAccountState().getSid());
        // Mobile data by default, so tests that need Wi-Fi must switch to it themselves.
        connect(ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void stopServer() throws InterruptedException {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        app().httpServer.stop(0);
        com.brilaro.PhotoMemes.gui.AccountTest.finishReplies();
    }

    /** The sync page as the side menu's Backup row opens it. */
    private static SettingDetailActivity openSyncPage() {
        Intent page = new Intent("com.brilaro.PhotoMemes.action.SETTING_DETAIL");
        page.putExtra("title", "Backup");
        // Index 2 selects the Backup settings, as the side menu passes it.
        page.putExtra("index", 2);
        SettingDetailActivity sync = Robolectric.buildActivity(SettingDetailActivity.class, page).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return sync;
    }

    private static View row(SettingDetailActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.setting_detail_list);
        // ListView children exist only for visible rows, so an adapter position is turned into a
        // child index. A row that is not laid out gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void automaticSyncTurnedOffShowsOnTheSyncPages() throws Exception {
        showCalendars();
        connect(ConnectivityManager.TYPE_WIFI);

        SettingDetailActivity sync = openSyncPage();
        // The phone is on Wi-Fi here, so switching automatic sync on must allow syncing. canSync
        // is called with null and -1 for both other arguments.
        row(sync, 0).findViewById(R.id.switch_on).performClick();
        assertTrue(app().engine.canSync(null, -1, -1));
        // Switching it off must then block syncing even though Wi-Fi is still connected.
        row(sync, 0).findViewById(R.id.switch_off).performClick();

        assertFalse(app().engine.canSync(null, -1, -1));
        assertEquals(sync.getString(R.string.guide_auto_sync_off), text(row(sync, 1), R.id.section_guide));

        // the calendar's row, after the header, the guide and the empty group of shared calendars
        ((ListView) sync.findViewById(R.id.setting_detail_list)).performItemClick(row(sync, 3), 3, 3);
        Intent detail = shadowOf(sync).getNextStartedActivity();
        SyncStatusDetailActivity status = Robolectric.buildActivity(SyncStatusDetailActivity.class, detail).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View header = ((ListView) status.findViewById(R.id.sync_detail_list)).getChildAt(0);
        // The first child of the status list is the header. A calendar that is not backed up shows
        // the not-synced text there.
        assertEquals(status.getString(R.string.not_synced), text(header, R.id.sync_status));
    }

    @Test
    public void syncOnlyOnWifiWaitsForWifi() {
        SettingDetailActivity sync = openSyncPage();
        // Wi-Fi-only sync while signIn left the phone on mobile data, so canSync stays false until
        // Wi-Fi connects.
        row(sync, 0).findViewById(R.id.switch_wifi).performClick();

        assertEquals(sync.getString(R.string.guide_auto_sync_wifi), text(row(sync, 1), R.id.section_guide));
        assertFalse(app().engine.canSync(null, -1, -1));
        connect(ConnectivityManager.TYPE_WIFI);
        assertTrue(app().engine.canSync(null, -1, -1));
    }

    @Test
    public void aStartedBackupEndsWithItsTime() throws Exception {
        // The device's battery, as Android keeps it in a sticky broadcast: on the charger, so the
        // service puts no time limit on the backup (on battery it resets sync after 180 s, which the
        // looper's clock, run ahead by await, can reach while a slow machine still backs up).
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC));
        showCalendars();
        // automatic backup on Wi-Fi, as signing in leaves it
        CalendarModel.getInstance().syncCalendar(1);
        SettingDetailActivity sync = openSyncPage();
        View start = sync.findViewById(R.id.start_btn);
        View stop = sync.findViewById(R.id.stop_btn);
        // Before any backup the status row shows the never-backed-up text and the start button is
        // visible.
        assertEquals(sync.getString(R.string.never_backup), text(row(sync, 0), R.id.setting_sync_status));
        assertEquals(View.VISIBLE, start.getVisibility());

        // The date is captured before the click and again at the end, so a backup that crosses
        // midnight still matches one of the two.
        String before = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        start.performClick();
        // Formatting with an empty argument gives the fixed prefix of the finished text, whatever
        // time it later shows.
        String done = sync.getString(R.string.last_sync_at, "");
        String notYet = sync.getString(R.string.not_synced);
        // Both the page status and the calendar's row must have changed; the row must no longer
        // show the not-synced text.
        await(() -> text(row(sync, 0), R.id.setting_sync_status).startsWith(done)
                && !text(row(sync, 3), R.id.setting_item_value).equals(notYet));

        String status = text(row(sync, 0), R.id.setting_sync_status);
        assertTrue(status, status.startsWith(done));
        // When the backup ends, start is shown again and stop is hidden.
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.GONE, stop.getVisibility());
        // the calendar's row tells the day of its backup
        String day = text(row(sync, 3), R.id.setting_item_value);
        assertTrue(day, day.equals(before) || day.equals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date())));
    }

    /** The device on the charger, as Android keeps it in a sticky broadcast. */
    private static void charge() {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC));
    }

    private String serverStore() {
        try {
            // The test polls this file while the server may be rewriting it.
            return new String(Files.readAllBytes(new File(app().data, "store.json").toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return ""; // the file is being replaced
        }
    }

    /**
     * Once a backup of a calendar with two photos and a note has ended, its status page says it is
     * backed up, with nothing left and the changes left to back up counted.
     */
    @Test
    public void theCalendarsStatusPageSaysBackedUpOnceItsBackupHasEnded() throws Exception {
        // On the charger, so the backup runs without the battery time limit.
        charge();
        SyncRoundTest.addPhoto(app(), 1L, 1);
        SyncRoundTest.addPhoto(app(), 1L, 2);
        // Two photos and a note in calendar 1, so that the backup has items of more than one kind
        // to send.
        CalendarViewsTest.note(1L, 20261203, 930, "Picnic by the lake");
        showCalendars();
        SettingDetailActivity sync = openSyncPage();
        sync.findViewById(R.id.start_btn).performClick();
        String done = sync.getString(R.string.last_sync_at, "");
        // Waits until the page reports a finished backup before opening the calendar's status
        // page.
        await(() -> text(row(sync, 0), R.id.setting_sync_status).startsWith(done));

        ((ListView) sync.findViewById(R.id.setting_detail_list)).performItemClick(row(sync, 3), 3, 3);
        SyncStatusDetailActivity status = Robolectric.buildActivity(SyncStatusDetailActivity.class,
                shadowOf(sync).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) status.findViewById(R.id.sync_detail_list);
        String completed = status.getString(R.string.backup_completed);
        // the header, then the photos' section, the photos left and the photos' changes left
        await(() -> completed.equals(text(rows.getChildAt(0), R.id.sync_status))
                && "0".equals(text(rows.getChildAt(3), R.id.sync_status_item_count)));
        assertEquals(completed, text(rows.getChildAt(0), R.id.sync_status));
        assertEquals("0", text(rows.getChildAt(2), R.id.sync_status_item_count));
        assertEquals("0", text(rows.getChildAt(3), R.id.sync_status_item_count));
    }

    /** The system's scheduled job starts the service, whose round sends the note waiting on the device. */
    @Test
    public void theScheduledJobSendsAPendingNote() throws Exception {
        charge();
        connect(ConnectivityManager.TYPE_WIFI);
        CalendarModel.getInstance().syncCalendar(1);
        CalendarViewsTest.note(1L, 20261203, 930, "Picnic by the lake");
        // Clearing makes the next started service the one the job starts, not the bind from
        // startup.
        shadowOf(app()).clearStartedServices();
        Robolectric.buildService(MyTaskService.class).create().get().onStartJob(null);
        // The job's intent is delivered to the same service instance the application bound, with
        // flags 0 and start id 1.
        app().service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);
        // Success is read from the server's side: its store.json must contain the note's text.
        await(() -> serverStore().contains("Picnic by the lake"));
        assertTrue(serverStore().contains("Picnic by the lake"));
    }
}
