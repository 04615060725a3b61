/*
 * A Parcelable value with three fields that can be passed between Android components.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, or the
 * values are read into the wrong fields. CREATOR is how Android rebuilds it from a parcel.
 */
package com.alvenix.doctor.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named prescription duration in days with its list position, parcelled in the order
 * name, days, seq.
 */
public class DrugDuration implements Parcelable {

    private String name;
    private int days;
    private int seq;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Parcelable classes need this public static CREATOR; Android finds it to unpack DrugDuration
     * values and arrays.
     */
    public static final Parcelable.Creator<DrugDuration> CREATOR = new Parcelable.Creator<DrugDuration>() {
        public DrugDuration createFromParcel(Parcel in) {
            return new DrugDuration(in);
        }

        public DrugDuration[] newArray(int size) {
            return new DrugDuration[size];
        }
    };

    /**
     * An empty constructor for building a value and then filling it with the setters.
     */
    public DrugDuration() {
    }

    /**
     * Reads in the order writeToParcel writes: name, days, seq.
     */
    public DrugDuration(Parcel in) {
        name = in.readString();
        days = in.readInt();
        seq = in.readInt();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(days);
        dest.writeInt(seq);
    }
}
