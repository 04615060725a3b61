/*
 * Parcelable model of one prescribed drug: its name, unit, number of days and a nested Schedule
 * holding four dose slots. Both classes flatten themselves into an Android Parcel in a fixed field
 * order and are rebuilt through their Parcel constructors via the CREATOR fields. The read order
 * in each constructor must therefore match the write order in writeToParcel. Schedule also renders
 * its slots as one concatenated string.
 */
package com.alvenix.doctor.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Prescription implements Parcelable{
    String mDrug;
    String mUnit;
    int mDays;

    public String getDrug() {
        return mDrug;
    }

    public void setDrug(String mDrug) {
        this.mDrug = mDrug;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String mUnit) {
        this.mUnit = mUnit;
    }

    public int getDays() {
        return mDays;
    }

    public void setDays(int mDays) {
        this.mDays = mDays;
    }

    public Schedule getSchedule() {
        return mSchdule;
    }

    public void setSchdule(Schedule mSchdule) {
        this.mSchdule = mSchdule;
    }

    Schedule mSchdule;

    public static class Schedule implements Parcelable {
        String morning;
        String afternoon;
        String evening;
        String night;
        public Schedule(String morning,String afternoon,String evening,String night){
            this.morning =morning;
            this.afternoon =afternoon;
            this.evening =evening;
            this.night =night;
        }
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append((morning != null && morning.length() > 0) ? morning :"0");
            result.append((afternoon != null && afternoon.length() > 0) ? afternoon :"0");
            result.append((evening != null && evening.length() > 0) ? evening :"0");
            result.append((night != null && night.length() > 0) ? night :"0");
            return result.toString();
        }
        public Schedule() {}

        /**
         * Reads the four slots in the same order that writeToParcel wrote them; swapping either
         * side would shift values into the wrong slot.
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
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(morning);
            out.writeString(afternoon);
            out.writeString(evening);
            out.writeString(night);
        }
        /**
         * Parcel.readParcelable finds this field to build a Schedule, which Prescription's Parcel
         * constructor relies on.
         */
        public static final Parcelable.Creator CREATOR = new Creator() {
            @Override
            public Schedule createFromParcel(Parcel parcel) {
                return new Schedule(parcel);
            }

            @Override
            public Schedule[] newArray(int size) {
                return new Schedule[size];
            }
        };
    }

    public Prescription() {
    }

    /**
     * Mirrors writeToParcel: two strings, then an int, then the nested Schedule, read with
     * Schedule's class loader so its CREATOR can be located.
     */
    public Prescription(Parcel in) {
        mDrug = in.readString();
        mUnit = in.readString();
        mDays = in.readInt();
        mSchdule = (Schedule) in.readParcelable(Schedule.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mDrug);
        out.writeString(mUnit);
        out.writeInt(mDays);
        // Writes the schedule as a nested Parcelable; a null schedule is written as null and comes
        // back as null.
        out.writeParcelable(mSchdule, flags);
    }
    public static final Parcelable.Creator CREATOR = new Creator() {
        @Override
        public Prescription createFromParcel(Parcel parcel) {
            return new Prescription(parcel);
        }

        @Override
        public Prescription[] newArray(int size) {
            return new Prescription[size];
        }
    };
}
