/*
 * Keeps the rows of the alert table in memory and arms or cancels their wake-up alarms.
 * consumeCursor rebuilds a map of every row by alert_key and a list of the active rows, then hands
 * the list to the listener. scheduleAlert saves a row through PhotoDatabase, sets an RTC_WAKEUP
 * broadcast to AlertReceiver and adds the row to the map; unscheduleAlert deletes a row and
 * cancels its alarm and notification. popDueAlert returns a row only while it is still pending.
 * Until the first cursor arrives the map is null, so popDueAlert returns null and new alerts stay
 * out of memory.
 */
package com.brilaro.PhotoMemes.engine;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.service.AlertReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class AlertManager extends CursorModel
{
    /**
     * Receives the active alerts after each load that finds at least one; the list passed is the
     * manager's own field, not a copy.
     */
    public static interface AlertListener
    {
        public abstract void onAlertsLoaded(ArrayList<ContentValues> alerts);
    }


    final Context context2;
    private Calendar calendar;
    /**
     * Rows whose active column is 1, as the same ContentValues objects held in alertsByKey, so a
     * row can be removed from both by equality.
     */
    private final ArrayList<ContentValues> alerts = new ArrayList<>();
    /**
     * Every loaded row, active or not, keyed by alert_key; null until consumeCursor first runs.
     */
    private HashMap<String, ContentValues> alertsByKey;
    private AlertListener listener2;

    public AlertManager(Context context)
    {
        super(null, context);
        alertsByKey = null;
        calendar = null;
        listener2 = null;
        context2 = context;
        // Shared scratch calendar; popDueAlert and scheduleAlert set every field from year to
        // seconds before reading its time.
        calendar = GregorianCalendar.getInstance();
        configureQuery(PhotoCalendarContract.AlertTable.contentUri, null, null, null, "day ASC, time ASC");
        load2(false);
    }

    /**
     * Cancels the pending alarm broadcast and the shown notification of one alert. An alertId of
     * -1 skips the alarm part and a negative notificationId skips the notification.
     */
    public static void cancelAlert(Context context, long alertId, int notificationId)
    {
        if (alertId != -1L)
        {
            Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.AlertTable.contentUri, alertId);
            Intent intent = new Intent(context, AlertReceiver.class);
            intent.setPackage("com.brilaro.PhotoMemes");
            intent.setAction("com.brilaro.PhotoMemes.service.ALARM_RECEIVER");
            intent.setData(uri);
            // The broadcast must match the one used when the alarm was set, in action, data,
            // package and request code, or nothing is cancelled. scheduleAlert uses the alert id
            // as the request code, SyncService and PushManager the notification id.
            AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(PendingIntent.getBroadcast(context, (int)alertId, intent, 0));
            if (notificationId != (int)alertId)
                alarms.cancel(PendingIntent.getBroadcast(context, notificationId, intent, 0));
        }
        if (notificationId >= 0)
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    /**
     * Keys are alert ids and values notification ids; each pair goes through cancelAlert.
     */
    public static void cancelAlerts(Context context, LongSparseArray<Integer> alertIds)
    {
        int size = alertIds.size();
        for (int i = 0; i < size; i++)
        {
            long alertId = alertIds.keyAt(i);
            cancelAlert(context, alertId, alertIds.get(alertId).intValue());
        }

    }

    /**
     * Each row must hold _id and no_id, since getAsLong and getAsInteger return null for a missing
     * key and the unboxing then throws. With delete set, the row leaves the database before its
     * alarm is cancelled.
     */
    public static void cancelAlertList(Context context, ArrayList<ContentValues> alertList, boolean delete)
    {
        for (ContentValues values : alertList)
        {
            long alertId = values.getAsLong("_id");
            if (delete)
                PhotoDatabase.deleteAlert(context, alertId, null, -1);
            cancelAlert(context, alertId, values.getAsInteger("no_id").intValue());
        }

    }

    public ArrayList<ContentValues> getAlerts()
    {
        return alerts;
    }

    public boolean load2(boolean force)
    {
        if (!isLoading())
            load(true);
        return true;
    }

    @Override
    public void onReady(Object obj)
    {
    }

    /**
     * Returns the row stored under key while its time is still ahead and it is not deactivated
     * (active -1), otherwise null. A passed or deactivated row is also dropped from both in-memory
     * views and deleted in the background.
     */
    public ContentValues popDueAlert(String key)
    {
        ContentValues values;
        if (alertsByKey != null)
        {
            if (alertsByKey.containsKey(key))
            {
                values = alertsByKey.get(key);
                int day = values.getAsInteger("day").intValue();
                int time = values.getAsInteger("time").intValue();
                int notificationId = values.getAsInteger("no_id").intValue();
                int active = values.getAsInteger("active").intValue();
                // Unpacks yyyymmdd and hhmm: time 1745 gives hour 17 and minute 45, and the month
                // digits drop by one because Calendar counts months from zero.
                calendar.set(day / 10000, (day / 100) % 100 - 1, day % 100, time / 100, time % 100, 0);
                long alertTime = calendar.getTimeInMillis();
                long now = System.currentTimeMillis();
                if (alertTime < now || active == -1)
                {
                    alertsByKey.remove(key);
                    alerts.remove(values);
                    // deactivated alerts and alerts overdue by a day or more are marked as expired
                    boolean expired = active == -1 || (now - alertTime) / 1000L >= 86400L;
                    long alertId = values.getAsLong("_id");
                    // The task always deletes the row but cancels the alarm and notification only
                    // when expired: an alert 3600 seconds overdue is under 86400, so its
                    // notification stays shown.
                    new AlertRemovalTask(this)
                        .execute(Long.valueOf(alertId), Integer.valueOf(notificationId), Boolean.valueOf(expired));
                    values = null;
                }
            } else
            {
                values = null;
            }
        } else
        {
            values = null;
        }
        return values;
    }

    /**
     * Reads media, day, time, type, data and calendar from the bundle, saves an alert row and arms
     * its alarm. Returns the media id on success and -1 when the save returns -1.
     */
    public long scheduleAlert(Bundle bundle)
    {
        long mediaId = bundle.getLong("media");
        bundle.getString("thumb");
        int day = bundle.getInt("day");
        int time = bundle.getInt("time");
        int type = bundle.getInt("type");
        String data = bundle.getString("data");
        long calendarId = bundle.getLong("calendar");
        if (data == null || data.length() == 0)
            data = context2.getString(R.string.alert);
        // The notification id is the media id cut to int; the same value is stored as no_id, so
        // cancelAlert can clear the notification later.
        int notificationId = (int)mediaId;
        // The alert key is the media id as text, so one media item maps to one key in alertsByKey.
        long alertId = PhotoDatabase.saveAlert(context2, mediaId, type, day, time, 0, 0, data, calendarId, 0, null, String.valueOf(mediaId), notificationId);
        // After a successful save, any notification already shown for this media is cleared before
        // the new alarm is set.
        if (alertId != -1L)
        {
            ((NotificationManager)context2.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
            // day is encoded as yyyymmdd and time as hhmm
            calendar.set(day / 10000, (day / 100) % 100 - 1, day % 100, time / 100, time % 100, 0);
            Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.AlertTable.contentUri, alertId);
            Intent intent = new Intent(context2, AlertReceiver.class);
            intent.setAction("com.brilaro.PhotoMemes.service.ALARM_RECEIVER");
            intent.setPackage("com.brilaro.PhotoMemes");
            intent.setData(uri);
            // The request code is the alert id, the one cancelAlert tries first.
            // FLAG_UPDATE_CURRENT makes a pending broadcast with the same code take this intent's
            // extras, and FLAG_ONE_SHOT lets it fire once.
            PendingIntent broadcast = PendingIntent.getBroadcast(context2, (int)alertId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager)context2.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast);
            // While the map exists the new row is added to it only, not to the active list.
            if (alertsByKey != null)
            {
                ContentValues values = new ContentValues();
                values.put("_id", Long.valueOf(alertId));
                values.put("day", Integer.valueOf(day));
                values.put("time", Integer.valueOf(time));
                values.put("type", Integer.valueOf(type));
                values.put("data", data);
                values.put("calendar", Long.valueOf(calendarId));
                values.put("active", Integer.valueOf(0));
                values.putNull("extra");
                values.put("atter", Integer.valueOf(0));
                values.put("target", Integer.valueOf(0));
                values.put("media", Long.valueOf(mediaId));
                values.put("alert_key", String.valueOf(mediaId));
                values.put("no_id", Integer.valueOf(notificationId));
                alertsByKey.put(String.valueOf(mediaId), values);
            }
        } else
        {
            mediaId = -1L;
        }
        return mediaId;
    }

    @Override
    public boolean consumeCursor(Cursor cursor)
    {
        // The first load creates the map; later loads empty both views before refilling them.
        if (alertsByKey == null)
        {
            alertsByKey = new HashMap<>();
        } else
        {
            alertsByKey.clear();
            alerts.clear();
        }
        try
        {
            if (cursor != null && cursor.moveToFirst())
                do
                {
                    cursor.getInt(cursor.getColumnIndex("type"));
                    String key = cursor.getString(cursor.getColumnIndex("alert_key"));
                    ContentValues values = PhotoDatabase.cursorToPhotoValues(cursor);
                    // On a repeated alert_key the later row in day and time order replaces the
                    // earlier one in the map, while both can stay in the active list.
                    alertsByKey.put(key, values);
                    if (cursor.getInt(cursor.getColumnIndex("active")) == 1)
                        alerts.add(values);
                } while (cursor.moveToNext());
        }
        catch (Exception exception)
        {
            // A failure partway through the cursor keeps the rows read so far.
            exception.printStackTrace();
        }
        // The listener hears nothing when no active row was found.
        if (alerts.size() > 0 && listener2 != null)
            listener2.onAlertsLoaded(alerts);
        return true;
    }

    @Override
    public void clearData()
    {
    }

    /**
     * Deletes one alert row and cancels its alarm and notification. Reads media, key, mimetype and
     * an optional _id from the bundle; returns the media id whether or not a row was deleted.
     */
    public long unscheduleAlert(Bundle bundle)
    {
        long mediaId = bundle.getLong("media");
        String key = bundle.getString("key");
        int mimeType = bundle.getInt("mimetype");
        long id = -1L;
        if (bundle.containsKey("_id"))
            id = bundle.getLong("_id");
        // Maps mimetype to alert type: 3 gives 2, 1 gives 3, any other value gives 1.
        int alertType = 3;
        if (mimeType == 3)
            alertType = 2;
        else
        if (mimeType != 1)
            alertType = 1;
        long alertId = PhotoDatabase.deleteAlert(context2, id, key, alertType);
        // When the delete returns -1, nothing is cancelled or dropped from memory.
        if (alertId != -1L)
        {
            // The media id cut to int matches the no_id that scheduleAlert stores for the same
            // media.
            cancelAlert(context2, alertId, (int)mediaId);
            if (alertsByKey != null)
            {
                ContentValues values = alertsByKey.get(key);
                if (values != null)
                {
                    alertsByKey.remove(key);
                    alerts.remove(values);
                }
            }
        }
        return mediaId;
    }

    @Override
    public void onError(Object obj)
    {
    }

    @Override
    public void onUpdate(Object obj)
    {
    }

    public void setListener(AlertListener alertListener)
    {
        listener2 = alertListener;
    }

    // Only clears the listener that is still the given one, so a screen that has since taken its
    // place keeps its alerts.
    public void removeListener(AlertListener alertListener)
    {
        if (listener2 == alertListener)
            listener2 = null;
    }

    /**
     * Background step of popDueAlert; params are the alert id (Long), the notification id
     * (Integer) and the expired flag (Boolean), in that order.
     */
    static class AlertRemovalTask extends AsyncTask<Object, Void, Void>
    {
        final AlertManager alertManager;

        AlertRemovalTask(AlertManager alertManager)
        {
            this.alertManager = alertManager;
        }

        protected Void saveAlert(Object... params)
        {
            long timeMarker = (Long)params[0];
            int unitSec = (Integer)params[1];
            boolean deletePreset = (Boolean)params[2];

            PhotoDatabase.deleteAlert(alertManager.context2, 
                timeMarker, null, -1);

            // The alarm and notification are cancelled only when the third parameter is true.
            if (deletePreset)
            {
                AlertManager.cancelAlert(alertManager.context2, 
                    timeMarker, unitSec);
            }

            return null;
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            return saveAlert(params);
        }
    }
}
