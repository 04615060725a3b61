/*
 * Carries a drug's name, type, daily and total counts plus an optional sequence number; Gson maps
 * it from JSON, and it passes between Android components as a Parcel. The Parcel constructor reads
 * back exactly what writeToParcel wrote, in the same order.
 */
package com.alvenix.doctor.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DrugFrequency implements Parcelable{

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("drugType")
    private String drugType;

    /**
     * Counts are floats, so fractional amounts such as 0.5 survive both JSON and the Parcel; unset
     * counts stay 0.
     */
    @Expose
    @SerializedName("dailyCount")
    private float dailyCount;

    @Expose
    @SerializedName("totalCount")
    private float totalCount;

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    private Integer seq;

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

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public DrugFrequency createFromParcel(Parcel in) {
            return new DrugFrequency(in);
        }

        public DrugFrequency[] newArray(int size) {
            return new DrugFrequency[size];
        }
    };

    public DrugFrequency(){

    }

    /**
     * Read order must match writeToParcel field for field; seq comes back as a boxed value, null if unset.
     */
    public DrugFrequency(Parcel in) {
        name = in.readString();
        drugType = in.readString();
        dailyCount = in.readFloat();
        totalCount = in.readFloat();
        seq = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(drugType);
        dest.writeFloat(dailyCount);
        dest.writeFloat(totalCount);
        // writeValue prefixes a type tag, so this must pair with readValue and not readInt, which
        // would misread the tag as the number.
        dest.writeValue(seq);
    }
}
