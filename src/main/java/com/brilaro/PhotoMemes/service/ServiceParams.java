/*
 * Wraps a single Bundle so that it can travel as a Parcelable; writeToParcel writes the bundle,
 * and the parcel constructor replaces it with the bundle read back.
 */
package com.brilaro.PhotoMemes.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable parameters held in a bundle.
 */
public class ServiceParams implements Parcelable {

  public static final Parcelable.Creator<ServiceParams> CREATOR = new ServiceParamsCreator();
  public Bundle bundle = new Bundle();

  public ServiceParams() {
  }

  ServiceParams(Parcel parcel) {
    readFields(parcel);
  }

  private void writeFields(Parcel parcel) {
    parcel.writeBundle(bundle);
  }

  private void readFields(Parcel parcel) {
    bundle = parcel.readBundle();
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
