/*
 * Parcelable.Creator that rebuilds ServiceParams through its Parcel constructor and allocates
 * typed arrays for Parcel.
 */
package com.brilaro.PhotoMemes.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link ServiceParams} from a Parcel for its CREATOR.
 */
class ServiceParamsCreator implements Parcelable.Creator<ServiceParams> {
  @Override
  public ServiceParams createFromParcel(Parcel parcel) {
    return new ServiceParams(parcel);
  }

  @Override
  public ServiceParams[] newArray(int size) {
    return new ServiceParams[size];
  }
}
