/*
 * Callback the service uses to deliver each event's reply to the application. The Stub attaches
 * itself under DESCRIPTOR and serves as its own binder, so a registered callback can be found
 * locally through queryLocalInterface.
 */
package com.brilaro.PhotoMemes.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback through which {@link PhotoCalendarServer} reports its events and replies to the
 * application. The service runs in the application's process, so the Stub is a local binder.
 */
public interface IPhotoCalendarServiceCallback extends IInterface {
  String DESCRIPTOR = "com.brilaro.PhotoMemes.service.IPhotoCalendarServiceCallback";

  void onResult(int serviceId, int eventId, int subEventId, ServiceResult result) throws RemoteException;

  abstract class Stub extends Binder implements IPhotoCalendarServiceCallback {
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
