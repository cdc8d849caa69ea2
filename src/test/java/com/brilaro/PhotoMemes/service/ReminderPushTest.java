/*
 * Exercises the app's background paths as the system triggers them under Robolectric: a note's
 * reminder alarm with its notification and dismissal through AlertService, pushes from the push
 * library's receiver as filtered by the notification_delivery and notification_sound settings, the
 * scheduled sync job, and the low-battery stop of the server's sync. Each test makes the system
 * event happen by hand, by sending a PendingIntent, broadcasting an intent or building a service,
 * then idles the main looper and reads the shadowed alarm, notification, job or service state.
 * Intents for AlertService are run directly through onHandleIntent on the test thread.
 */
package com.brilaro.PhotoMemes.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.gui.MessageActivity;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.tencent.android.tpush.XGPushBaseReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Reminders, push messages and the background sync, as the system hands them to the app. */
@RunWith(RobolectricTestRunner.class)
public class ReminderPushTest {

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Runs the service intent the app last started on AlertService, as its worker thread would. */
    private static void runAlertService(Application app) {
        // getNextStartedService takes the oldest started intent off the queue, so each call
        // consumes one start, and the assert fails if anything other than AlertService was started
        // first.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(AlertService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called directly after create, so its work is finished when this
        // returns.
        Robolectric.buildService(AlertService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void aNoteReminderFiresOpensItsAlertAndIsDismissed() throws Exception {
        PhotoCalendarApplication app = (PhotoCalendarApplication) RuntimeEnvironment.getApplication();
        Calendar at = Calendar.getInstance();
        // One minute ahead keeps the alarm in the future; the seconds are dropped later when the
        // times are compared.
        at.add(Calendar.MINUTE, 1);
        // day packs the date as yyyymmdd and time packs hours and minutes as hhmm, so 9:05 gives
        // 905.
        int day = at.get(Calendar.YEAR) * 10000 + (at.get(Calendar.MONTH) + 1) * 100 + at.get(Calendar.DAY_OF_MONTH);
        int time = at.get(Calendar.HOUR_OF_DAY) * 100 + at.get(Calendar.MINUTE);
        // A note with a reminder, as the calendar screen adds it.
        ContentValues note = new ContentValues();
        note.put("preview", "7_1700000000_text_note_3_thumb.png");
        note.put("content", "7_1700000000_text_note_3.png");
        note.put("label", "Buy milk");
        note.put("attr", "note_3:-65536:default:txt");
        note.put("day", day);
        note.put("time", time);
        note.put("calendar", 1L);
        note.put("type", 3);
        Bundle alarm = new Bundle();
        alarm.putInt("day", day);
        alarm.putInt("time", time);
        alarm.putString("data", "Shopping");
        // Adding the entry with an alarm bundle is expected to schedule the reminder on
        // AlarmManager. The loop below polls for it, so scheduling need not happen before this
        // call returns.
        app.buildAddEntryRequest("test", note, alarm);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Polls up to 600 times at 50 ms, about 30 seconds, until an alarm appears.
        for (int i = 0; i < 600 && shadowOf(alarms).peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarms).getNextScheduledAlarm();
        at.set(Calendar.SECOND, 0);
        // The reminder fires at the start of its minute, so the seconds are zeroed before
        // comparing, and both sides are cut to whole seconds.
        assertEquals(at.getTimeInMillis() / 1000, scheduled.getTriggerAtMs() / 1000);
        // The alarm's intent carries the alert row's URI. Its trailing id is used below to match
        // the notification and to check that the row is deleted.
        long alertId = ContentUris.parseId(shadowOf(scheduled.operation).getSavedIntent().getData());

        // The service binding at start is the only start so far.
        shadowOf(app).clearStartedServices();
        // Sending the PendingIntent by hand delivers what the system would at trigger time; after
        // idling, the next started service must be AlertService.
        scheduled.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runAlertService(app);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Exactly one notification is expected, with its title taken from the alarm bundle's data
        // and its text from the note's label.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Shopping", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Buy milk", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The last of the saved intents is the activity the tap ends on, MessageActivity.
        Intent[] tap = shadowOf(shown.contentIntent).getSavedIntents();
        Intent open = tap[tap.length - 1];
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        ArrayList<ContentValues> opened = open.getParcelableArrayListExtra("com.brilaro.PhotoMemes.push.alert");
        // The alert travels as ContentValues under the push.alert extra and carries the same _id
        // as the alarm's URI.
        assertEquals(alertId, (long) opened.get(0).getAsLong("_id"));

        // Swiping the notification away.
        shown.deleteIntent.send();
        // Like the alarm, the delete intent leads to another AlertService start, which must cancel
        // the notification and delete the alert row.
        shadowOf(Looper.getMainLooper()).idle();
        runAlertService(app);
        assertEquals(0, notifications.size());
        Cursor row = app.getContentResolver().query(
                ContentUris.withAppendedId(PhotoCalendarContract.AlertTable.contentUri, alertId), null, null, null, null);
        // Zero rows at the alert's URI shows that dismissal removes it from AlertTable.
        assertEquals(0, row.getCount());
        row.close();
    }

    /** Bob's friend request, as the push service hands it to the app. */
    private static Intent friendRequest(Application app) throws Exception {
        // Setting the package keeps the broadcast inside the app. custom_content is the JSON
        // payload: type "0", a user id, a nickname and a timestamp in seconds.
        return new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                .putExtra("custom_content", new JSONObject().put("type", "0").put("id", "u9")
                        .put("nickname", "Bob").put("timestamp", "1700000000").toString());
    }

    @Test
    public void aFriendRequestPushIsShownUnlessFriendNotificationsAreOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = friendRequest(app);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Every kind but friends (bit 1) on, as the notification settings save it.
        PhotoDatabase.saveSetting(app, "notification_delivery", "14");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // With friend notifications off, the push is dropped and nothing is shown.
        assertEquals(0, notifications.size());

        // 15 turns bit 1 back on, so the same push is now shown.
        PhotoDatabase.saveSetting(app, "notification_delivery", "15");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // The friend request is looked up by the fixed id the app posts it under.
        Notification shown = notifications.getNotification(1073741824);
        assertNotNull(shown);
        assertEquals(app.getString(R.string.new_friend_request),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text formats the nickname into s8.
        assertEquals(app.getString(R.string.s8, "Bob"), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aChangedAudioPushIsShownWithItsTitleAndText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Category 3 (an item of a shared calendar changed), sub-type 1 (an audio).
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                .putExtra("custom_content", new JSONObject().put("type", String.valueOf(0x0301)).put("id", "m7")
                        .put("nickname", "Bob").put("title", "Song").put("time", "1700000000").toString()));
        shadowOf(Looper.getMainLooper()).idle();
        // This change notice is posted under a different id than the friend request.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1073741826);
        assertEquals(app.getString(R.string.update_audio_added),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // s10 takes the nickname first and then the item's title.
        assertEquals(app.getString(R.string.s10, "Bob", "Song"),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPushAtNoonSoundsAlwaysAndFromEightToTenButNeverWithNever() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The device's clock reads noon; Robolectric's alarm manager, made first, puts the zone back after the test.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The offset is noon minus the current UTC time of day, so local time reads 12:00. At
        // 03:30 UTC the offset is 12 h − 3.5 h = 8.5 h, and at 20:00 UTC it is −8 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - System.currentTimeMillis() % 86400000L), "noon"));
        // The sound choices Always, From 8 AM to 10 PM and Never, as the notification settings store them.
        String[] choices = {"2400", "22000800", "0"};
        for (int i = 0; i < choices.length; i++) {
            PhotoDatabase.saveSetting(app, "notification_sound", choices[i]);
            app.sendBroadcast(friendRequest(app));
            shadowOf(Looper.getMainLooper()).idle();
            // Noon lies inside both Always and 8 to 22, so the first two choices must give a sound
            // and the third none. The choice string is the failure message, and each push is
            // posted again under the same id, so the latest one is read.
            assertEquals(choices[i], i < 2, notifications.getNotification(1073741824).sound != null);
        }
    }

    @Test
    public void theSyncJobIsScheduledAndStartsTheServiceSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idling lets the application's start-up work run, which the test expects to have
        // scheduled the job.
        shadowOf(Looper.getMainLooper()).idle();
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // Exactly one pending job is expected, and MyTaskService must run it.
        assertEquals(1, jobs.size());
        assertEquals(MyTaskService.class.getName(), jobs.get(0).getService().getClassName());

        shadowOf(app).clearStartedServices();
        // onStartJob is called with null parameters, and the only expected effect is a start of
        // PhotoCalendarServer with sync set to 1.
        Robolectric.buildService(MyTaskService.class).create().get().onStartJob(null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PhotoCalendarServer.class.getName(), start.getComponent().getClassName());
        // The default of 0 makes a missing extra fail.
        assertEquals(1, start.getIntExtra("sync", 0));
    }

    @Test
    public void onLowBatteryTheSyncStopsAfterAMinuteUnlessPluggedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues account = new ContentValues();
        account.put("sid", "s1");
        account.put("type", 1);
        // An account row with a sid is stored before syncing is requested.
        app.getContentResolver().insert(PhotoCalendarContract.AccountTable.contentUri, account);
        CalendarModel.getInstance().syncCalendar(2);
        // A sticky broadcast at level 20 of scale 100 with no plugged extra reads as 20% on
        // battery power. Because it is sticky, it is the state the service reads when it
        // registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("scale", 100));
        SyncEventTest.Connection connection = new SyncEventTest.Connection();
        // connection.binder gives the test the server's binder once the looper has delivered the
        // connection callback.
        app.bindService(new Intent(app, PhotoCalendarServer.class), connection, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();

        connection.binder.setSyncEnabled(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Sync starts even at 20%; the stop comes only later.
        assertTrue(connection.binder.isSyncing(null));
        // idleFor advances the looper clock by 61 seconds, past the one-minute limit, so the
        // pending stop has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(connection.binder.isSyncing(null));

        // started on battery again, then plugged in while it runs
        connection.binder.setSyncEnabled(true, false);
        // Half of the minute passes on battery before charging starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The new sticky state reports AC charging at the same level.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("scale", 100)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC));
        // Another 61 seconds passes the minute from the restart, yet sync keeps running because
        // the device is now plugged in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(connection.binder.isSyncing(null));
    }
}
