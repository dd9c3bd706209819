/*
 * A BookingItem for appointments. Its CREATOR rebuilds one by reading the name and then the start
 * time, the same order BookingItem.writeToParcel writes them.
 */
package com.weldaza.fma.model;

import android.os.Parcel;

public class Appointment extends BookingItem {

    public Appointment(String name, long startTime) {
        super(name, startTime);
    }

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in.readString(), in.readLong());
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };
}
