/*
 * A BookingItem for class schedules. Its CREATOR reads the name and then the start time, matching
 * the order BookingItem.writeToParcel writes them.
 */
package com.weldaza.fma.model;

import android.os.Parcel;

public class ClassSchedule extends BookingItem {

    public ClassSchedule(String name, long startTime) {
        super(name, startTime);
    }

    public static final Creator<ClassSchedule> CREATOR = new Creator<ClassSchedule>() {
        @Override
        public ClassSchedule createFromParcel(Parcel in) {
            return new ClassSchedule(in.readString(), in.readLong());
        }

        @Override
        public ClassSchedule[] newArray(int size) {
            return new ClassSchedule[size];
        }
    };
}
