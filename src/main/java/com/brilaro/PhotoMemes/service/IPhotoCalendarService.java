/*
 * Binder interface between the application and the calendar service: callbacks are registered,
 * media requests are queued through request, and edits are applied with direct returns. The Stub
 * attaches itself under DESCRIPTOR and returns itself as its binder, so asInterface can hand a
 * bound binder back as this interface within one process.
 */
package com.brilaro.PhotoMemes.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.brilaro.PhotoMemes.sync.SyncManager2;

import java.util.ArrayList;

/**
 * What {@link PhotoCalendarServer} offers to the application once bound. The service runs in the
 * application's process, so the Stub is a local binder found through queryLocalInterface; the
 * calls the application's tasks make directly throw nothing.
 */
public interface IPhotoCalendarService extends IInterface {
  /**
   * The Stub registers under this key and asInterface looks it up, so both must use the same
   * string.
   */
  String DESCRIPTOR = "com.brilaro.PhotoMemes.service.IPhotoCalendarService";

  void registerCallback(IPhotoCalendarServiceCallback callback) throws RemoteException;

  void unregisterCallback(IPhotoCalendarServiceCallback callback) throws RemoteException;

  /** Runs a queued request (add, sync or import of media); the reply comes back as an event. */
  void request(int code, ServiceParams params) throws RemoteException;

  /** Deletes the listed items of a calendar; resultCode is the number deleted. */
  ServiceResult applyPaths(ArrayList<String> items, long calendarId, String sid);

  /** Removes one media entry; extrasBundle holds its id, or -1 when nothing was removed. */
  ServiceResult applyPhotoChange(long mediaId, long calendarId, String sid, Bundle day, Bundle replaced);

  void setServerUrl(String url);

  /** Turns polling and backup on or off; true when the state changed. */
  boolean setSyncEnabled(boolean enabled, boolean manual) throws RemoteException;

  boolean isSyncing(String calendarSid) throws RemoteException;

  void requestCalendarSync(String calendarSid) throws RemoteException;

  /** The service's backup engine; the service runs in the application's process. */
  SyncManager2 getSyncManager();

  abstract class Stub extends Binder implements IPhotoCalendarService {
    public Stub() {
      // Registering this object under DESCRIPTOR is what lets queryLocalInterface find it later.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. Otherwise the result is whatever local interface was attached
     * under DESCRIPTOR, so a proxy from another process, which has none, also gives null rather
     * than a wrapper.
     */
    public static IPhotoCalendarService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      return (IPhotoCalendarService) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
