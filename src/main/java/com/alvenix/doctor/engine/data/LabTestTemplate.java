/*
 * Describes a lab test template (category, reference name, test name, cost and display order)
 * together with the list of LabTest rows it contains. The template itself exposes mostly getters.
 * Each LabTest row is a mutable bean that can be sent through an Android Parcel by writing seven
 * string fields and reading them back in the same order.
 */
package com.alvenix.doctor.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LabTestTemplate {

    /**
     * Fields are package-private and unannotated; category, refName, testName and cost have no
     * setters, so outside this package they are filled only through reflection such as Gson's
     * field mapping, and otherwise stay null or 0.
     */
    String category;
    String refName;
    String testName;
    float cost;

    public int getListOrder() {
        return listOrder;
    }

    public void setListOrder(int listOrder) {
        this.listOrder = listOrder;
    }

    int listOrder;

    /**
     * Starts empty, and getTests hands out this same list, so callers add rows to it directly
     * rather than through a setter.
     */
    List<LabTest> tests = new ArrayList<>();

    public List<LabTest> getTests() {
        return tests;
    }

    public String getRefName() {
        return refName;
    }

    public String getTestName() {
        return testName;
    }

    public String getCategory() {
        return category;
    }

    public float getCost() {
        return cost;
    }

    public static class LabTest implements Parcelable {

        String param;
        String value;
        String unit;
        String remarks;
        /**
         * Range bounds are kept as strings, so any comparison with value needs the caller to parse
         * them first.
         */
        String rangeMin;
        String rangeMax;
        String additionalRangeInfo;
        String subHeader;

        public String getAdditionalRangeInfo() {
            return additionalRangeInfo;
        }

        public void setAdditionalRangeInfo(String additionalRangeInfo) {
            this.additionalRangeInfo = additionalRangeInfo;
        }

        public String getSubHeader() {
            return subHeader;
        }

        public void setSubHeader(String subHeader) {
            this.subHeader = subHeader;
        }

        public String getParam() {
            return param;
        }

        public void setParam(String param) {
            this.param = param;
        }

        public String getRangeMax() {
            return rangeMax;
        }

        public void setRangeMax(String rangeMax) {
            this.rangeMax = rangeMax;
        }

        public String getRangeMin() {
            return rangeMin;
        }

        public void setRangeMin(String rangeMin) {
            this.rangeMin = rangeMin;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes param, unit, value, rangeMin, rangeMax, remarks, subHeader, an order unlike the
         * field declarations, which the Parcel constructor must follow line for line.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(param);
            dest.writeString(unit);
            dest.writeString(value);
            dest.writeString(rangeMin);
            dest.writeString(rangeMax);
            dest.writeString(remarks);
            dest.writeString(subHeader);
        }

        public static final Parcelable.Creator CREATOR
                = new Parcelable.Creator() {
            public LabTest createFromParcel(Parcel in) {
                return new LabTest(in);
            }

            public LabTest[] newArray(int size) {
                return new LabTest[size];
            }
        };

        /**
         * Each readString takes the next written string, so adding a field means inserting it at
         * the same position here and in writeToParcel.
         */
        public LabTest(Parcel in) {
            param = in.readString();
            unit = in.readString();
            value = in.readString();
            rangeMin = in.readString();
            rangeMax = in.readString();
            remarks = in.readString();
            subHeader = in.readString();
        }

        public LabTest(){
        }
    }
}
