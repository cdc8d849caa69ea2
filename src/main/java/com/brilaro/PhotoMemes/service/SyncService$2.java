/*
 * Background task that walks the stored alert rows and, for each row, schedules its alarm, deletes
 * the row, or deletes the row and cancels its alert. The packed day and time columns become a time
 * in the default time zone. Rows with active -1 are purged, and so are type 4 and 5 rows whose key
 * is missing or names a user or album that passes the tests below. Types 6 and 7 are always
 * deleted, and other types are deleted once due. Rows that survive get a one-shot wake-up
 * broadcast to AlertReceiver carrying their row URI.
 */
package com.brilaro.PhotoMemes.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.brilaro.PhotoMemes.engine.AlertManager;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.model.Album;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

class SyncService$2 extends AsyncTask {
    final SyncService service;

    SyncService$2(SyncService service) {
        super();
        this.service = service;
    }

    protected Void updateAlarms(Void[] params) {
        // Each element is cast to ContentValues; every integer column read below must be present,
        // or unboxing its null value throws.
        ArrayList alertList = PhotoDatabase.listPhotos(service.serverRef
                .get(), false);
        long now = System.currentTimeMillis();
        // One Calendar instance is reused for every row, and set() below overwrites its date and
        // time fields each time.
        Calendar today = GregorianCalendar.getInstance();
        Context context = service.serverRef.get();
        for (Object item : alertList){
            ContentValues thisEvent = (ContentValues) item;
            long rowId = thisEvent
                    .getAsLong("_id");
            int alertDate = thisEvent.getAsInteger("day");
            int alertTime = thisEvent
                    .getAsInteger("time");
            int alertType = thisEvent
                    .getAsInteger("type");
            int alertAtter = thisEvent
                    .getAsInteger("atter");
            int alertActive = thisEvent
                    .getAsInteger("active");
            // day is packed as YYYYMMDD and split with /10000, /100 %100 and %100. The month is
            // reduced by one because Calendar months start at zero. time is packed as HHMM, so 930
            // gives hour 9 and minute 30.
            int year = alertDate / 10000;
            int month = (alertDate / 100) % 100 - 1;
            int day = alertDate % 100;
            int hour = alertTime / 100;
            int minute = alertTime % 100;
            today.set(year, month, day, hour, minute, 0);
            long alarmTime = today.getTimeInMillis();
            int notificationId = thisEvent
                    .getAsInteger("no_id");
            // -1 schedules the alarm, 0 deletes the row only, and 1 deletes the row and cancels
            // the alert. The first matching branch below sets it.
            int doPurge = -1;
            // active -1 is checked before any type, so such a row is purged whatever its type.
            if (alertActive == -1) {
                doPurge = 1;
            } else if (alertType == 4) {
                String friendId = thisEvent
                        .getAsString("alert_key");
                if (null == friendId) {
                    doPurge = 1;
                } else {
                    ApusUser friend = PhotoDatabase.findUserBySid(context,
                            friendId);
                    // When the user's friendship is 1 or -2, the row is deleted and cancelled
                    // here, and doPurge 1 repeats both steps below. If the user is not found, or
                    // has another friendship value, the alarm stays scheduled.
                    if (null != friend
                            && (friend.friendship == 1 || friend.friendship == -2)) {
                        PhotoDatabase.deleteAlert(context, rowId, null,
                                alertType);
                        AlertManager.cancelAlert(context, rowId,
                                notificationId);
                        doPurge = 1;
                    }
                }
            } else if (alertType == 5) {
                String calendarId = thisEvent
                        .getAsString("alert_key");
                if (null == calendarId) {
                    doPurge = 1;
                } else {
                    Album local = PhotoDatabase.findAlbum(context,
                            -1L, calendarId);
                    // The alert is purged once a local album with this key exists; otherwise it
                    // stays scheduled.
                    if (local != null && local.rowId != -1L) {
                        doPurge = 1;
                    }
                }
            } else if (alertType == 6) {
                doPurge = 0;
            } else if (alertType == 7) {
                doPurge = 0;
            } else if (alarmTime < now) {
                // If alarm is past, delete
                doPurge = 0;
                long timeSince = now - alarmTime;
                long secsSince = timeSince / 1000;
                // 86400 seconds is one day. An alert two hours overdue is only deleted, while one
                // 25 hours overdue is also cancelled.
                if (secsSince >= 86400L) {
                    doPurge = 1;
                }
            }
            if (doPurge == -1) {
                // Start alert alarm
                final Uri uri = ContentUris.withAppendedId(
                        PhotoCalendarContract.AlertTable.contentUri,
                        rowId);
                Intent receiver = new Intent(service.serverRef.get(),
                        AlertReceiver.class);
                // The package, action and row URI make the intent specific to this row. With the
                // notification id as request code and FLAG_UPDATE_CURRENT, rescheduling the same
                // row reuses its PendingIntent, so AlarmManager.set replaces the earlier alarm
                // instead of adding one. A time already past fires at once.
                receiver.setPackage("com.brilaro.PhotoMemes");
                receiver.setAction("com.brilaro.PhotoMemes.service.ALARM_RECEIVER");
                receiver.setData(uri);
                PendingIntent alarmPIntent = PendingIntent.getBroadcast(
                        context, notificationId, receiver,
                        PendingIntent.FLAG_ONE_SHOT
                                | PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmMgr = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                // Schedule the alarm!
                alarmMgr.set(AlarmManager.RTC_WAKEUP,
                        alarmTime, alarmPIntent);
            } else if (doPurge == 0) {
                // Remove alert from database
                PhotoDatabase.deleteAlert(context, rowId, null,
                        alertType);
            } else {
                // Remove alert from database
                PhotoDatabase.deleteAlert(context, rowId, null,
                        alertType);
                // Cancel alert alarm
                AlertManager.cancelAlert(context, rowId,
                        notificationId);
            }
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.updateAlarms(((Void[]) params));
    }
}
