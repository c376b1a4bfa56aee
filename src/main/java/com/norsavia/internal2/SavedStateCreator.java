package com.norsavia.internal2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates SafeEditTextSavedState from a Parcel.
 */
class SavedStateCreator implements Parcelable.Creator<SafeEditTextSavedState> {
    @Override
    public SafeEditTextSavedState createFromParcel(Parcel source) {
        return new SafeEditTextSavedState(source);
    }

    @Override
    public SafeEditTextSavedState[] newArray(int size) {
        return new SafeEditTextSavedState[size];
    }
}
