/*
 * Parcelable creator that rebuilds a CalendarResult through its Parcel constructor and makes empty
 * typed arrays of the requested size.
 */
package com.brilaro.PhotoMemes.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link CalendarResult} from a Parcel for its CREATOR.
 */
class CalendarResultCreator implements Parcelable.Creator<CalendarResult> {
  @Override
  public CalendarResult createFromParcel(Parcel parcel) {
    return new CalendarResult(parcel);
  }

  @Override
  public CalendarResult[] newArray(int size) {
    return new CalendarResult[size];
  }
}
