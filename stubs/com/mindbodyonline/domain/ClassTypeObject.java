// Stand-in for the app library's class model (not available here).
package com.mindbodyonline.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class ClassTypeObject implements Parcelable {
    private final String name;
    private final long startTime;

    public ClassTypeObject(String name, long startTime) {
        this.name = name;
        this.startTime = startTime;
    }

    public String getName() { return name; }
    public long getStartTime() { return startTime; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(startTime);
    }

    public static final Creator<ClassTypeObject> CREATOR = new Creator<ClassTypeObject>() {
        @Override
        public ClassTypeObject createFromParcel(Parcel in) {
            return new ClassTypeObject(in.readString(), in.readLong());
        }

        @Override
        public ClassTypeObject[] newArray(int size) {
            return new ClassTypeObject[size];
        }
    };
}
