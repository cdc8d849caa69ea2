package com.brilaro.PhotoMemes.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import com.brilaro.PhotoMemes.engine.DayInfo;

/**
 * Parcelable result with data, extras and action bundles.
 */
public final class ServiceResult implements Parcelable {
  public static final Parcelable.Creator<ServiceResult> CREATOR = new ServiceResultCreator();
  public int resultCode = 0;
  public int resultType = 1;
  public long timestamp = -1;
  public Bundle dataBundle = null;
  public Bundle extrasBundle = null;
  public Bundle actionBundle = null;
  public String message = "";
  /**
   * Days a local request changed, each a bundle with "calendar" and "day", so the application can
   * refresh their cached months; local only, never parcelled.
   */
  public ArrayList<Bundle> updates = null;

  public ServiceResult() {
    this.extrasBundle = new Bundle();
    this.dataBundle = new Bundle();
    this.actionBundle = new Bundle();
    // -2 is the default "action" value placed in every new result.
    actionBundle.putInt("action", -2);
    DayInfo.setId(this.extrasBundle, -1);
    DayInfo.setId(this.dataBundle, -1);
  }

  /**
   * A null bundle is replaced with an empty one whose id is -1; a supplied bundle is used as is,
   * without copying.
   */
  public ServiceResult(Bundle bundle, Bundle extras) {
    if (extras != null)
      this.extrasBundle = extras;
    else {
      this.extrasBundle = new Bundle();
      DayInfo.setId(this.extrasBundle, -1);
    }
    if (bundle != null)
      this.dataBundle = bundle;
    else {
      this.dataBundle = new Bundle();
      DayInfo.setId(this.dataBundle, -1);
    }
    this.actionBundle = new Bundle();
    actionBundle.putInt("action", -2);
  }

  /**
   * A result for one calendar, its id in timestamp, carrying the given extras.
   */
  public ServiceResult(long calendarId, Bundle extras) {
    this(null, extras);
    this.timestamp = calendarId;
  }

  ServiceResult(Parcel parcel) {
    readFields(parcel);
  }

  // writes fields to comm. box.
  private void writeFields(Parcel parcel) {
    // The order here fixes the wire format that readFields reads back.
    parcel.writeInt(resultCode); // int
    parcel.writeInt(resultType); // int
    parcel.writeLong(timestamp); // long
    parcel.writeBundle(dataBundle);
    parcel.writeBundle(extrasBundle); // Bundle
    parcel.writeString(message);
    parcel.writeBundle(actionBundle);
  }

  // reads field values from comm. box.
  private void readFields(Parcel parcel) { // THIS METHOD's LINE ORDER MUST
    // BE ORDERED SAME AS ABOVE
    // METHOD !!!!!!!!!!
    resultCode = parcel.readInt();
    resultType = parcel.readInt();
    timestamp = parcel.readLong();
    dataBundle = parcel.readBundle();
    extrasBundle = parcel.readBundle();
    message = parcel.readString();
    actionBundle = parcel.readBundle();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    writeFields(parcel);

  }

}
