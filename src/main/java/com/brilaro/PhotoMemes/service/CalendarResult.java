/*
 * Carries a calendar operation's outcome across a Parcel: its code, type, message, and the alert
 * and media ids.
 */
package com.brilaro.PhotoMemes.service;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;

/**
 * Parcelable result of a calendar service operation.
 */
public class CalendarResult implements Parcelable {

  public static final Parcelable.Creator<CalendarResult> CREATOR = new CalendarResultCreator();
  public ContentValues values = null;
  public JSONArray items = null;
  private int resultCode = -1;
  /**
   * Until set, resultType is 1 and the code and both ids are -1.
   */
  private int resultType = 1;
  private String resultMessage = null;
  private long alertId = -1;
  private long mediaId = -1;

  public CalendarResult() {
  }

  CalendarResult(Parcel parcel) {
    readFields(parcel);
  }

  /**
   * Only these five fields are written, while values and items stay in the local object;
   * readFields must read them in this same order: int, int, long, long, string.
   */
  private void writeFields(Parcel parcel) {
    parcel.writeInt(resultCode);
    parcel.writeInt(resultType);
    parcel.writeLong(mediaId);
    parcel.writeLong(alertId);
    parcel.writeString(resultMessage);
  }

  private void readFields(Parcel parcel) {
    resultCode = parcel.readInt();
    resultType = parcel.readInt();
    mediaId = parcel.readLong();
    alertId = parcel.readLong();
    resultMessage = parcel.readString();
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
