/*
 * Runs as an Android Service, both started and bound, that holds one SyncService for as long as it
 * lives: onCreate builds it and schedules its alarms, onStartCommand starts or resumes syncing
 * when asked, and onDestroy tears it down. Clients reach it through ServerBinder. Requests, the
 * server URL, the sync switch and calendar syncs are posted to the main-looper handler. Deletes
 * and state queries run directly on the calling binder thread. Replies and events go back through
 * the list of registered callbacks, which several threads share under its own lock.
 */
package com.brilaro.PhotoMemes.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.model.MediaEntry;
import com.brilaro.PhotoMemes.sync.SyncManager2;

import java.util.ArrayList;

/**
 * The app's background service. It owns the {@link SyncService} that polls the server and backs
 * up calendars, runs the media requests the application queues, and reports every event and
 * reply to the bound application through its callbacks.
 */
public class PhotoCalendarServer extends Service {
  /**
   * Bound to the main looper, so every job the binder posts runs one at a time on the main thread,
   * in the order it was posted, after onCreate has set syncService.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Read and written from binder threads and from whatever thread calls postResult, so every
   * access locks on the list itself.
   */
  private final ArrayList<IPhotoCalendarServiceCallback> callbacks = new ArrayList<IPhotoCalendarServiceCallback>();
  /**
   * Built with the instance, and the same binder object is returned to every client that binds.
   */
  private final ServerBinder binder = new ServerBinder(this);
  /**
   * Set in onCreate and cleared in onDestroy; the binder reads it again through server.syncService
   * on each call instead of keeping its own copy.
   */
  SyncService syncService;

  @Override
  public void onCreate() {
    super.onCreate();
    // Alarms are scheduled on every create, including when the system recreates the service after
    // a kill.
    syncService = new SyncService(this);
    syncService.scheduleAlarms();
  }

  /**
   * A start with the extra sync=1 from the application turning sync on starts polling; from the
   * scheduled job (from_gui=0) it runs a round in the background instead.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // With START_STICKY the system may restart the service with a null intent; that case and any
    // intent without sync=1 change nothing.
    if (intent != null && intent.getIntExtra("sync", 0) == 1) {
      // A missing from_gui extra defaults to 1, so a start without it counts as coming from the
      // application and calls start().
      if (intent.getIntExtra("from_gui", 1) == 0) {
        syncService.suspend(false);
      } else {
        syncService.start();
      }
    }
    // Asks the system to recreate the service after it is killed; the null intent that follows is
    // handled above.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    if (syncService != null) {
      // Destroyed once, then set to null so a second onDestroy skips it.
      syncService.destroy();
      syncService = null;
    }
    super.onDestroy();
  }

  public Handler getHandler() {
    return handler;
  }

  /**
   * Sends an event or reply to every registered callback.
   */
  public void postResult(int code, int arg1, int arg2, ServiceResult result) {
    ArrayList<IPhotoCalendarServiceCallback> targets;
    synchronized (callbacks) {
      // The list is copied under the lock and the remote calls are made outside it, so a callback
      // that registers or unregisters during delivery cannot deadlock or change the list being
      // iterated.
      targets = new ArrayList<IPhotoCalendarServiceCallback>(callbacks);
    }
    for (IPhotoCalendarServiceCallback callback : targets) {
      try {
        callback.onResult(code, arg1, arg2, result);
      } catch (RemoteException e) {
        // A failing client is only logged: delivery goes on to the other callbacks, and the
        // failing one stays registered until it is unregistered.
        e.printStackTrace();
      }
    }
  }

  /**
   * The reply to added media: 300008, with the number of entries added as arg2.
   */
  public void deliverResult(ServiceResult result) {
    // arg1 is always 1 and arg2 is taken from resultCode; for example, a result with resultCode 3
    // is posted as (300008, 1, 3).
    postResult(300008, 1, result.resultCode, result);
  }

  void registerCallback(IPhotoCalendarServiceCallback callback) {
    synchronized (callbacks) {
      // Equality decides duplicates, so registering the same callback twice stores it once but
      // still sends it the ready event below.
      if (!callbacks.contains(callback)) {
        callbacks.add(callback);
      }
    }
    // Sent outside the lock and only to the new callback, not to the whole list.
    try {
      // The ready event tells the application the service can take requests.
      callback.onResult(200002, 0, 0, null);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  void unregisterCallback(IPhotoCalendarServiceCallback callback) {
    synchronized (callbacks) {
      // Removing a callback that is not registered does nothing.
      callbacks.remove(callback);
    }
  }

  /**
   * Runs a media request queued by the application: 300008 adds photos, 300009 imports an
   * album (a MediaStore bucket) and 300010 imports the listed photos.
   */
  void request(int code, ServiceParams params) {
    Bundle b = params.bundle;
    String sid = b.getString("sid");
    // The calendar is -1 when the bundle has no "calendar" key.
    long calendar = b.getLong("calendar", -1L);
    // Codes other than these three are ignored and produce no reply.
    if (code == 300008) {
      // Bundle getters return 0, false or 0.0 for missing keys, so an absent day, time, lat or lng
      // reaches addMedia as zero.
      syncService.addMedia(sid, calendar, b.getInt("day"), b.getInt("time"),
          b.getStringArrayList("paths"), b.getBoolean("in_files"), b.getDouble("lat"), b.getDouble("lng"), 0,
          b.getBoolean("move_files"), b.getString("tag"), null, null, -1, -1, 0, null);
    } else if (code == 300009) {
      // The bucket is -1 when the bundle has no "bucket" key.
      syncService.syncMedia(sid, calendar, b.getLong("bucket", -1L), b.getBoolean("move_files"), 0);
    } else if (code == 300010) {
      syncService.importFiles(sid, calendar, b.getStringArrayList("paths"), b.getBoolean("move_files"), 0);
    }
  }

  /**
   * Deletes the listed entries (row ids) of a calendar; resultCode is the number deleted.
   */
  ServiceResult applyPaths(ArrayList<String> items, long calendarId, String sid) {
    ServiceResult result = new ServiceResult();
    int deleted = 0;
    for (String item : items) {
      // The entry is read before deletePhoto, so the logged change carries the entry as it was
      // before removal.
      MediaEntry entry = PhotoDatabase.findPhoto(this, Long.parseLong(item), null);
      // Each item must parse as a long; a non-numeric one throws and ends the loop, and the
      // deletions already made stay in place.
      if (PhotoDatabase.deletePhoto(this, Long.parseLong(item), calendarId, sid)) {
        syncService.syncClient.logItemChange(entry, sid, true);
        deleted++;
      }
    }
    result.resultCode = deleted;
    // timestamp carries the calendar id back to the caller, not a time.
    result.timestamp = calendarId;
    // One calendar sync is requested after the whole list, and only if something was deleted; an
    // empty list returns resultCode 0 with no sync.
    if (deleted > 0) {
      syncService.requestCalendarSync(sid, -1, false);
    }
    return result;
  }

  /**
   * Removes one entry; the reply's extras carry the removed entry's day, or id -1 on failure.
   */
  ServiceResult applyPhotoChange(long mediaId, long calendarId, String sid, Bundle day, Bundle replaced) {
    ServiceResult result = new ServiceResult();
    // Looked up before deletion for the same reason as in applyPaths.
    MediaEntry item = PhotoDatabase.findPhoto(this, mediaId, null);
    if (PhotoDatabase.deletePhoto(this, mediaId, calendarId, sid)) {
      syncService.syncClient.logItemChange(item, sid, true);
      // The caller's day bundle is copied back into the reply so the caller can tell which day the
      // removal touched.
      result.extrasBundle.putAll(day);
      result.timestamp = calendarId;
      if (replaced != null) {
        result.dataBundle.putAll(replaced);
      }
      syncService.requestCalendarSync(sid, -1, false);
    } else {
      // On failure only the id -1 is written; timestamp and dataBundle keep their defaults.
      DayInfo.setId(result.extrasBundle, -1L);
    }
    return result;
  }

  /**
   * The local binder the application gets from bindService.
   */
  static class ServerBinder extends IPhotoCalendarService.Stub {
    /**
     * Holds the service strongly for as long as the binder lives.
     */
    final PhotoCalendarServer server;

    ServerBinder(PhotoCalendarServer server) {
      this.server = server;
    }

    @Override
    public void registerCallback(IPhotoCalendarServiceCallback callback) {
      server.registerCallback(callback);
    }

    @Override
    public void unregisterCallback(IPhotoCalendarServiceCallback callback) {
      server.unregisterCallback(callback);
    }

    @Override
    public void request(int code, ServiceParams params) {
      // Returns at once; the request runs later on the main thread, queued after any jobs posted
      // before it.
      server.handler.post(() -> server.request(code, params));
    }

    @Override
    public ServiceResult applyPaths(ArrayList<String> items, long calendarId, String sid) {
      // Runs synchronously on the binder thread, not through the handler, so the caller gets the
      // ServiceResult directly.
      return server.applyPaths(items, calendarId, sid);
    }

    @Override
    public ServiceResult applyPhotoChange(long mediaId, long calendarId, String sid, Bundle day, Bundle replaced) {
      return server.applyPhotoChange(mediaId, calendarId, sid, day, replaced);
    }

    @Override
    public void setServerUrl(String url) {
      server.handler.post(() -> server.syncService.syncClient.setServerUrl(url));
    }

    @Override
    public boolean setSyncEnabled(boolean enabled, boolean manual) {
      // Compared on the binder thread before the posted change runs, so the return value reflects
      // the state at call time; two quick calls with the same value can both return true.
      boolean changed = server.syncService.isEnabled() != enabled;
      server.handler.post(() -> {
        // Enabling happens before the refresh, token check and manual sync, which all run in the
        // same posted job in this order.
        server.syncService.setEnabled(enabled);
        if (enabled) {
          Bundle args = new Bundle();
          args.putBoolean("manual", manual);
          // The account signed in or registered since is read again, registers for push, and the
          // backup round starts.
          server.syncService.refreshSync(null, args);
          server.syncService.checkNotificationToken(false);
          server.syncService.manualSync(null, args);
        } else {
          server.syncService.pause();
        }
      });
      return changed;
    }

    @Override
    public boolean isSyncing(String calendarSid) {
      // Answered on the binder thread from syncService's current state.
      return server.syncService.isSyncing(calendarSid);
    }

    @Override
    public SyncManager2 getSyncManager() {
      return server.syncService.syncManager;
    }

    @Override
    public void requestCalendarSync(String calendarSid) {
      // Posted with true as the third argument, whereas the delete paths above call it directly
      // with false.
      server.handler.post(() -> server.syncService.requestCalendarSync(calendarSid, -1, true));
    }
  }
}
