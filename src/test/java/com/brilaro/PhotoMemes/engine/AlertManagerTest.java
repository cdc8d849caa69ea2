/*
 * Schedules one reminder through AlertManager, then reads back what the shadowed AlarmManager
 * received: the trigger time, the broadcast intent, and the alert row that the intent's data URI
 * points to. The bundle carries the media id, the day as an eight-digit year-month-day int, the
 * time as an hour-minute int, a type and the reminder text. scheduleAlert answers with the media
 * id.
 */
package com.brilaro.PhotoMemes.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.brilaro.PhotoMemes.service.AlertReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** A reminder on an audio note scheduled by AlertManager, as AudioDialog's alarm bundle asks. */
@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {

    @Test
    public void aReminderReachesAlarmManagerAsABroadcastToAlertReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        AlertManager alerts = new AlertManager(app);
        Bundle reminder = new Bundle();
        reminder.putLong("media", 42);
        reminder.putInt("day", 20301224);
        reminder.putInt("time", 1830);
        reminder.putInt("type", 1);
        reminder.putString("data", "Call home");

        // The returned key is the media id that was passed in.
        assertEquals(42L, alerts.scheduleAlert(reminder));

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The expected moment is built in the default time zone from the same day and time values.
        // Comparing whole seconds ignores any milliseconds in the trigger time.
        Calendar at = new GregorianCalendar(2030, Calendar.DECEMBER, 24, 18, 30, 0);
        assertEquals(at.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.brilaro.PhotoMemes.service.ALARM_RECEIVER", intent.getAction());
        assertEquals(AlertReceiver.class.getName(), intent.getComponent().getClassName());
        // The broadcast names the stored alert row, which keeps the reminder's text.
        Cursor row = app.getContentResolver().query(intent.getData(), new String[] {"data", "alert_key"}, null, null, null);
        row.moveToFirst();
        assertEquals("Call home", row.getString(0));
        // alert_key holds the media id as text.
        assertEquals("42", row.getString(1));
        row.close();
    }
}
