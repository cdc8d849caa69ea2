/*
 * Posts and dismisses the local alert notifications that AlertReceiver hands over while holding a
 * wake lock. For a local alert, onHandleIntent reads the alert row behind the intent's data URI,
 * looks up the linked Photos row for message types 1 to 3, and passes the gathered text, preview
 * and row values to showAlert; other types go to PushManager. showAlert posts under the row's
 * no_id and marks the alert active. Swiping the notification away sends a dismiss intent back
 * here, which deletes the row and cancels that id.
 */
package com.brilaro.PhotoMemes.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.gui.MessageActivity;
import com.brilaro.PhotoMemes.model.MediaEntry;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlertService extends IntentService {

  public AlertService() {
    super("AlertService");
  }

  @SuppressWarnings("unused")
  public AlertService(String name) {
    super(name);
  }

  /**
   * Builds and posts one notification with id no_id; the title falls back to the alert string when
   * path is null or empty, and the large icon is left out when the preview cannot be loaded.
   */
  private void showAlert(long _id, int no_id, int day, int time, String path, String label, String preview, String video, int msg_type, ContentValues values) {
    String title = path;
    if (path == null || path.length() == 0)
      title = getString(R.string.alert);
    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.app);
    builder.setContentText(label);
    builder.setContentTitle(title);
    // A 63 by 63 pixel box bounds the decoded preview that becomes the large icon.
    Rect dstRect = new Rect();
    dstRect.left = 0;
    dstRect.top = 0;
    dstRect.bottom = 63;
    dstRect.right = 63;
    Bitmap bk = ImageFetcher.loadBitmap(this, preview, dstRect);
    if (bk != null)
      builder.setLargeIcon(bk);
    // Plays the raw resource named s from this package, while vibration and lights still use the
    // defaults set below.
    Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/raw/s");
    builder.setSound(alarmSound);

    /*date info*/
    final Calendar c = GregorianCalendar.getInstance();
    // day is packed as year*10000 + month*100 + dayOfMonth, and time as hours*100 + minutes; time
    // 1745 gives hour 17 and minute 45, and month 12 becomes Calendar index 11 because Calendar
    // months start at 0.
    c.set(day / 10000, (day / 100) % 100 - 1, day % 100, time / 100, time % 100, 0);
    long alert_time = c.getTimeInMillis();
    builder.setWhen(alert_time);
    builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
    bigTextStyle.bigText(label);
    builder.setStyle(bigTextStyle);
    builder.setAutoCancel(true);

    // Tapping opens MessageActivity above its declared parent stack, with the alert's row values
    // passed as a one-item list.
    Intent notifyIntent = new Intent(this, MessageActivity.class);
    ArrayList<ContentValues> items = new ArrayList<>();
    items.add(values);
    notifyIntent.putParcelableArrayListExtra("com.brilaro.PhotoMemes.push.alert", items);
    notifyIntent.putExtra("center", 0);
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    stackBuilder.addParentStack(MessageActivity.class);
    stackBuilder.addNextIntent(notifyIntent);

    // Request code no_id together with FLAG_UPDATE_CURRENT gives each notification its own PendingIntent,
    // and a later alert with the same no_id replaces the extras of the earlier one.
    PendingIntent contentIntent = stackBuilder.getPendingIntent(no_id, PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(contentIntent);
    // Swiping the notification away dismisses the alert.
    Intent dismissIntent = new Intent(this, AlertService.class);
    dismissIntent.setAction("com.brilaro.PhotoMemes.action.DISMISS_ALERT");
    dismissIntent.putExtra("alert", _id);
    dismissIntent.putExtra("no_id", no_id);
    builder.setDeleteIntent(PendingIntent.getService(this, no_id, dismissIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    Notification notification = builder.build();
    // Posting again under the same no_id updates the notification without sounding, vibrating or
    // lighting again.
    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
    mNotificationManager.notify(no_id, notification);
    PhotoDatabase.setAlertActive(this, _id, 1);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action = intent.getAction();
    if (action.equalsIgnoreCase("com.brilaro.Photomemes.local_alert")) {
      Uri data = intent.getData();
      if (data != null) {
        try {
          // The alert row id is the last path segment of the data URI; parseId throws on a
          // non-numeric segment, and the catch below absorbs it.
          long _id = ContentUris.parseId(data);
          long media = -1;
          int day = 0, time = 0;
          int type = 0;
          String path = null;
          String preview = null;
          String video = null;
          String label = null;
          int msg_type = -1;
          Cursor cursor = this.getContentResolver().query(data, null, null, null, null);
          ContentValues values = null;
          // no_id stays -1 when the query returns no cursor or no row, and that value skips all
          // further work.
          int no_id = -1;

          if (cursor != null) {
            if (cursor.moveToFirst()) {
              day = cursor.getInt(cursor.getColumnIndex("day"));
              time = cursor.getInt(cursor.getColumnIndex("time"));
              type = cursor.getInt(cursor.getColumnIndex("type"));
              media = cursor.getLong(cursor.getColumnIndex("media"));
              path = cursor.getString(cursor.getColumnIndex("data"));
              no_id = cursor.getInt(cursor.getColumnIndex("no_id"));
              // values holds the whole alert row; it becomes the tap payload and later gains the
              // media entry's JSON under extra.
              values = PhotoDatabase.cursorToPhotoValues(cursor);
            }
            cursor.close();
          }
          if (no_id != -1) {
            msg_type = values.getAsInteger("type");
            if (msg_type == 3 || msg_type == 2 || msg_type == 1) {
              Uri media_uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, media);
              Cursor media_cursor = this.getContentResolver().query(media_uri, null, null, null, null);
              if (media_cursor != null) {
                if (media_cursor.moveToFirst()) {
                  preview = media_cursor.getString(media_cursor.getColumnIndex("preview"));
                  video = media_cursor.getString(media_cursor.getColumnIndex("content"));
                  int media_type = media_cursor.getInt(media_cursor.getColumnIndex("type"));
                  // type 2 takes the Photos label column as the notification text; any other type
                  // takes desc.
                  if (type == 2)
                    label = media_cursor.getString(media_cursor.getColumnIndex("label"));
                  else
                    label = media_cursor.getString(media_cursor.getColumnIndex("desc"));
                  // For media type 3, the preview becomes a resource URI and a trailing _10_thumb
                  // is swapped for _10_thumb_bk; media type 1 uses the fixed audio cell image in
                  // place of its own preview.
                  if (media_type == 3) {
                    String preview_hd = ScreenLayout.toResourceUri(preview);
                    if (preview_hd.endsWith("_10_thumb"))
                      preview_hd = preview_hd.replaceFirst("_10_thumb", "_10_thumb_bk");
                    preview = preview_hd;
                  } else if (media_type == 1) {
                    preview = ScreenLayout.audioCellResourceUri();
                  }

                } else {
                  // A missing Photos row sets media to -1, so extra is still filled but no
                  // notification is shown.
                  media = -1;
                }
                MediaEntry media_entry = new MediaEntry();
                media_entry.fromCursor(media_cursor);
                media_cursor.close();
                values.put("extra", media_entry.toJson().toString());
                if (media != -1)
                  showAlert(_id, no_id, day, time, path, label, preview, video, type, values);
              }
            } else { // other message types go to the push handler
              // Other types show something only when the intent carries a data bundle, which
              // PushManager renders.
              if (intent.hasExtra("data")) {
                final Bundle extras = intent.getExtras();
                final Bundle data_bundle = extras.getBundle("data");
                PushManager.showPushNotification(AlertService.this, data_bundle);
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else if (action.equalsIgnoreCase("com.brilaro.PhotoMemes.action.DISMISS_ALERT")) {
      // These extras come from the delete intent built in showAlert; a missing no_id reads as 0.
      final Bundle extras = intent.getExtras();
      long _id = extras.getLong("alert", -1);
      int no_id = extras.getInt("no_id");
      // The row is deleted only when an alert id was sent, but the notification is cancelled
      // either way.
      if (_id != -1) {
        PhotoDatabase.deleteAlert(this, _id, null, -1);
      }
      NotificationManager notificationManager;
      notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(no_id);
    }
    // Reached after either action or an unknown one, and it releases the wake lock that
    // startWakefulService took for alarm intents.
    AlertReceiver.completeWakefulIntent(intent);
  }
}
