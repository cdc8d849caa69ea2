/*
 * Parcelable.Creator that rebuilds ServiceResult through its Parcel constructor and allocates
 * typed arrays for Parcel.
 */
package com.brilaro.PhotoMemes.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link ServiceResult} from a Parcel for its CREATOR.
 */
class ServiceResultCreator implements Parcelable.Creator<ServiceResult> {
  @Override
  public ServiceResult createFromParcel(Parcel parcel) {
    return new ServiceResult(parcel);
  }

  @Override
  public ServiceResult[] newArray(int size) {
    return new ServiceResult[size];
  }
}
