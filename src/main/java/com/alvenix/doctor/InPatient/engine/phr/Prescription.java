/*
 * Carries one prescribed drug, its unit, a day count and a daily Schedule, and implements
 * Parcelable so it can travel between Android components in a Parcel. Prescription writes its
 * Schedule as a nested Parcelable, so both classes must keep their write and read order matched.
 */
package com.alvenix.doctor.InPatient.engine.phr;

import android.os.Parcel;
import android.os.Parcelable;

public class Prescription implements Parcelable {
    String mDrug;
    String mUnit;

    public String getDrug() {
        return mDrug;
    }

    public void setDrug(String drug) {
        mDrug = drug;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    public int getDays() {
        return mDays;
    }

    public void setDays(int days) {
        mDays = days;
    }

    public Schedule getSchedule() {
        return mSchdule;
    }

    public void setSchdule(Schedule schdule) {
        mSchdule = schdule;
    }

    /**
     * Declared after the accessors but still part of the parcel, where they are written third and
     * fourth.
     */
    int mDays;
    Schedule mSchdule;

    public Prescription() {

    }

    /**
     * Android finds this public static field by name to rebuild Prescription objects from a
     * Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Prescription createFromParcel(Parcel source) {
            return new Prescription(source);
        }

        @Override
        public Prescription[] newArray(int size) {
            return new Prescription[size];
        }
    };

    /**
     * Reads drug, unit, days, then schedule, the exact order writeToParcel writes them; reordering
     * either side shifts every later field.
     */
    public Prescription(Parcel in) {
        mDrug = in.readString();
        mUnit = in.readString();
        mDays = in.readInt();
        // Schedule's class loader lets readParcelable find Schedule.CREATOR, and a null schedule
        // written by writeParcelable comes back as null.
        mSchdule = in.readParcelable(Schedule.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mDrug);
        dest.writeString(mUnit);
        dest.writeInt(mDays);
        dest.writeParcelable(mSchdule, flags);
    }

    public static class Schedule implements Parcelable {

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Schedule createFromParcel(Parcel source) {
                return new Schedule(source);
            }

            @Override
            public Schedule[] newArray(int size) {
                return new Schedule[size];
            }
        };

        String morning;
        String afternoon;
        String evening;
        String night;

        public Schedule(String morning, String afternoon, String evening, String night) {
            this.morning = morning;
            this.afternoon = afternoon;
            this.evening = evening;
            this.night = night;
        }

        @Override
        public String toString() {
            // Joins the four slots, writing "0" for each empty one: morning "1", afternoon "",
            // evening "1", night "" gives "1010". Every slot must be non-null, or length() throws.
            String plan = "";
            plan += (morning.length() > 0) ? morning : "0";
            plan += (afternoon.length() > 0) ? afternoon : "0";
            plan += (evening.length() > 0) ? evening : "0";
            plan += (night.length() > 0) ? night : "0";
            return plan;
        }

        /**
         * Leaves all four slots null, so toString throws until they are set.
         */
        public Schedule() {

        }

        /**
         * Reads in the same morning, afternoon, evening, night order that writeToParcel writes.
         */
        public Schedule(Parcel in) {

            morning = in.readString();
            afternoon = in.readString();
            evening = in.readString();
            night = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeString(morning);
            dest.writeString(afternoon);
            dest.writeString(evening);
            dest.writeString(night);
        }

    }

}
