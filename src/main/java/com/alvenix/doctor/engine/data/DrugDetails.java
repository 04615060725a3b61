/*
 * Holds a drug entry (id, name, type and a list of schedules) as an object that Gson maps from
 * JSON and that can also travel in an Android Parcel. Gson matches the @SerializedName keys to
 * fields. writeToParcel and the Parcel constructor copy the id, name, type and schedule list in
 * one fixed order that both must keep. Each nested Schedule carries its own text fields and counts
 * and parcels itself the same way, so the outer list is rebuilt element by element through
 * Schedule.CREATOR.
 */
package com.alvenix.doctor.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DrugDetails implements Parcelable {

    @Expose
    @SerializedName("drugId")
    private String drugId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("drugType")
    private String drugType;

    /**
     * Starts as an empty list, so a new object built with the no-argument constructor returns a
     * non-null list from getSchedule; setSchedule(null) can still replace it with null.
     */
    @Expose
    @SerializedName("schedule")
    private List<Schedule> schedule = new ArrayList<>();

    //remarks or additional details for dose or dose schedule
    private String remarks;

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getDrugId() {
        return drugId;
    }

    public void setDrugId(String drugId) {
        this.drugId = drugId;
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

    public List<Schedule> getSchedule() {
        return schedule;
    }

    public void setSchedule(List<Schedule> schedule) {
        this.schedule = schedule;
    }

    /**
     * Parcel.readArrayList in DrugRef uses this to rebuild each DrugDetails; Android finds it by
     * reflection, so it must stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public DrugDetails createFromParcel(Parcel in) {
            return new DrugDetails(in);
        }

        public DrugDetails[] newArray(int size) {
            return new DrugDetails[size];
        }
    };

    public DrugDetails(){

    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them: drugId, name, drugType, then the
     * schedule list; reordering either side shifts every later value.
     */
    public DrugDetails(Parcel in) {
        drugId = in.readString();
        name = in.readString();
        drugType = in.readString();
        // readArrayList loads each element's class with Schedule's loader and rebuilds it through
        // Schedule.CREATOR; a list written as null comes back as null rather than empty.
        schedule = in.readArrayList(Schedule.class.getClassLoader());
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(drugId);
        dest.writeString(name);
        dest.writeString(drugType);
        // writeList tags each element with its class name before its fields, which is what lets
        // readArrayList pick Schedule.CREATOR on the way back.
        dest.writeList(schedule);
    }

    /**
     * One schedule entry: free-text frequency, guide and duration, a whole number of days, and
     * daily and total counts kept as floats so values such as 0.5 or 1.5 survive.
     */
    public static class Schedule implements Parcelable{

        @Expose
        @SerializedName("frequency")
        private String frequency;

        @Expose
        @SerializedName("guide")
        private String guide;

        @Expose
        @SerializedName("duration")
        private String duration;

        @Expose
        @SerializedName("days")
        private int days;

        @Expose
        @SerializedName("totalCount")
        private float totalCount;

        @Expose
        @SerializedName("dailyCount")
        private float dailyCount;

        public String getFrequency() {
            return frequency;
        }

        public void setFrequency(String frequency) {
            this.frequency = frequency;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public String getGuide() {
            return guide;
        }

        public void setGuide(String guide) {
            this.guide = guide;
        }

        public Schedule(){

        }

        /**
         * Order here is frequency, duration, guide, days, dailyCount, totalCount, which differs
         * from the field declaration order and must mirror writeToParcel exactly.
         */
        public Schedule(Parcel in){
            frequency = in.readString();
            duration = in.readString();
            guide = in.readString();
            days = in.readInt();
            // dailyCount is read before totalCount; swapping these two lines would silently swap
            // the values, since both are floats and nothing checks them.
            dailyCount = in.readFloat();
            totalCount = in.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(frequency);
            dest.writeString(duration);
            dest.writeString(guide);
            dest.writeInt(days);
            dest.writeFloat(dailyCount);
            dest.writeFloat(totalCount);
        }

        /**
         * DrugDetails' readArrayList needs this to turn each parcelled element back into a
         * Schedule.
         */
        public static final Parcelable.Creator CREATOR
                = new Parcelable.Creator() {
            public Schedule createFromParcel(Parcel in) {
                return new Schedule(in);
            }

            public Schedule[] newArray(int size) {
                return new Schedule[size];
            }
        };

        public void setDays(int days) {
            this.days = days;
        }

        public int getDays() {
            return days;
        }

        public float getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(float totalCount) {
            this.totalCount = totalCount;
        }

        public float getDailyCount() {
            return dailyCount;
        }

        public void setDailyCount(float dailyCount) {
            this.dailyCount = dailyCount;
        }
    }
}
