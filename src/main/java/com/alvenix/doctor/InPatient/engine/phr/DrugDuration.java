/*
 * Parcelable so a duration can be carried in a Bundle or an intent; Gson fills id from the JSON
 * key _id through the annotation. The parcel constructor must read fields in the same order and
 * types as writeToParcel writes them, so a new field has to be added at the same position in both.
 */
package com.alvenix.doctor.InPatient.engine.phr;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * In-patient drug duration in days, parcelled in the order id, name, days.
 */
public class DrugDuration implements Parcelable {

    /**
     * id has no setter; it is set only by Gson or from a parcel.
     */
    @SerializedName("_id")
    private String id;
    private String name;
    private int days;

    public String getId() {
        return id;
    }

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

    /**
     * Android finds the creator through this public static field named CREATOR when it rebuilds a
     * DrugDuration from a parcel.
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
     * Leaves id and name null and days 0 until setters or Gson fill them.
     */
    public DrugDuration() {
    }

    /**
     * Reads in the order writeToParcel writes: id, name, days.
     */
    public DrugDuration(Parcel in) {
        id = in.readString();
        name = in.readString();
        days = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 says the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(days);
    }
}
