/*
 * Rebuilds ApusUser objects from a Parcel through ApusUser's Parcel constructor, and allocates
 * typed arrays for Parcelable unmarshalling.
 */
package com.brilaro.PhotoMemes.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ApusUserCreator implements Parcelable.Creator<ApusUser>
{
    @Override
    public ApusUser createFromParcel(final Parcel parcel) {
        return new ApusUser(parcel);
    }
    
    @Override
    public ApusUser[] newArray(final int n) {
        return new ApusUser[n];
    }
}
