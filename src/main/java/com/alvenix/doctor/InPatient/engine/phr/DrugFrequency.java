/*
 * Parcelable so a frequency can be carried in a Bundle or an intent; Gson fills id from the JSON
 * key _id. The Parcel constructor reads strings then floats in exactly the order writeToParcel
 * writes them, so any new field must be added at the same position in both.
 */
package com.alvenix.doctor.InPatient.engine.phr;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * In-patient drug frequency: daily and total counts, parcelled in the order id, name,
 * drugType, dailyCount, totalCount.
 */
public class DrugFrequency implements Parcelable {

    /**
     * id has no setter; it is set only by Gson or from a parcel.
     */
    @SerializedName("_id")
    private String id;
    private String name;
    private String drugType;
    /**
     * Counts are floats, so fractional amounts such as 1.5 a day are kept; nothing here ties
     * totalCount to dailyCount.
     */
    private float dailyCount;
    private float totalCount;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDrugType() {
        return drugType;
    }

    public void setDrugType(String drugType) {
        this.drugType = drugType;
    }

    public float getDailyCount() {
        return dailyCount;
    }

    public void setDailyCount(float dailyCount) {
        this.dailyCount = dailyCount;
    }

    public float getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(float totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Android finds the creator through this public static field named CREATOR when it rebuilds a
     * DrugFrequency from a parcel.
     */
    public static final Parcelable.Creator<DrugFrequency> CREATOR = new Parcelable.Creator<DrugFrequency>() {
        public DrugFrequency createFromParcel(Parcel in) {
            return new DrugFrequency(in);
        }

        public DrugFrequency[] newArray(int size) {
            return new DrugFrequency[size];
        }
    };

    /**
     * Leaves the strings null and both counts 0 until setters or Gson fill them.
     */
    public DrugFrequency() {
    }

    /**
     * Reads in the order writeToParcel writes: id, name, drugType, dailyCount, totalCount.
     */
    public DrugFrequency(Parcel in) {
        id = in.readString();
        name = in.readString();
        drugType = in.readString();
        // The counts are read with readFloat to match writeFloat; reading them in another order or
        // type would misread both.
        dailyCount = in.readFloat();
        totalCount = in.readFloat();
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
        dest.writeString(drugType);
        dest.writeFloat(dailyCount);
        dest.writeFloat(totalCount);
    }
}
