package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

// What a checkout books: a name and a start time, parcelled the same way for each kind
public abstract class BookingItem implements Parcelable {

    private final String name;
    private final long startTime;

    protected BookingItem(String name, long startTime) {
        this.name = name;
        this.startTime = startTime;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(startTime);
    }
}
