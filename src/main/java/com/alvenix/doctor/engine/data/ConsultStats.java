/*
 * Holds one consult-statistics record that Gson fills from JSON and writes back to JSON: booking,
 * cancel, consult, slot and patient counters, two averages, a date with a day label, a
 * last-updated time, and a list of per-patient ConsultData entries. The class only stores values
 * through getters and setters. It computes nothing and does not check that the counters agree with
 * the list. Boxed Integer fields stay null when their key is missing, while the nested primitive
 * floats fall back to zero.
 */
package com.alvenix.doctor.engine.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConsultStats {
    @SerializedName("bookingCount")
    @Expose
    private Integer bookingCount;
    @SerializedName("cancelCount")
    @Expose
    private Integer cancelCount;
    @SerializedName("consultCount")
    @Expose
    private Integer consultCount;
    /**
     * Gson turns this value to and from a Date using the date settings of whichever Gson instance
     * is used. A key that is absent leaves it null.
     */
    @SerializedName("consultDate")
    @Expose
    private Date consultDate;
    @SerializedName("consultDay")
    @Expose
    private String consultDay;
    @SerializedName("avgConsultTimeLen")
    @Expose
    private Integer avgConsultTimeLen;
    @SerializedName("avgConsultTimeDelay")
    @Expose
    private Integer avgConsultTimeDelay;
    /**
     * The JSON key is spelled nonBookingClount, the same as the field. Keep the annotation string
     * as it is when renaming, or the value will stop mapping.
     */
    @SerializedName("nonBookingClount")
    @Expose
    private Integer nonBookingClount;
    @SerializedName("slotsCount")
    @Expose
    private Integer slotsCount;
    @SerializedName("lastUpdated")
    @Expose
    private Date lastUpdated;
    @SerializedName("newPatientsCount")
    @Expose
    private Integer newPatientsCount;
    @SerializedName("repeatPatientsCount")
    @Expose
    private Integer repeatPatientsCount;
    /**
     * Starts as an empty list, so getConsultData returns an empty list rather than null when the
     * JSON has no consultData key. An explicit JSON null, or a null passed to the setter, still
     * leaves the field null.
     */
    @SerializedName("consultData")
    @Expose
    private List<ConsultData> consultData=new ArrayList<>();

    /**
     * @return The consultDate
     */
    public Date getConsultDate() {
        return consultDate;
    }
    public void setAvgConsultTimeLen(Integer avgConsultTimeLen) {
        this.avgConsultTimeLen = avgConsultTimeLen;
    }

    /**
     *
     * @return
     * List<ConsultData>
     */
    public List<ConsultData> getConsultData() {
        return consultData;
    }

    public void setConsultData(List<ConsultData> consultData) {
        this.consultData = consultData;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    /**
     * @param bookingCount The bookingCount
     */
    public void setBookingCount(Integer bookingCount) {
        this.bookingCount = bookingCount;
    }

    /**
     * Like the other Integer getters, this returns null when the value was never set or was
     * missing from the JSON. Unboxing it into an int would then throw a NullPointerException.
     */
    public Integer getAvgConsultTimeLen() {
        return avgConsultTimeLen;
    }

    /**
     * @param cancelCount The cancelCount
     */
    public void setCancelCount(Integer cancelCount) {
        this.cancelCount = cancelCount;
    }

    public Integer getBookingCount() {
        return bookingCount;
    }

    /**
     * @param consultCount The consultCount
     */
    public void setConsultCount(Integer consultCount) {
        this.consultCount = consultCount;
    }

    public Integer getCancelCount() {
        return cancelCount;
    }

    /**
     * @param consultDate The consultDate
     */
    public void setConsultDate(Date consultDate) {
        this.consultDate = consultDate;
    }

    public Integer getConsultCount() {
        return consultCount;
    }

    /**
     * @param consultDay The consultDay
     */
    public void setConsultDay(String consultDay) {
        this.consultDay = consultDay;
    }

    public Integer getAvgConsultTimeDelay() {
        return avgConsultTimeDelay;
    }

    /**
     * @param avgConsultTimeDelay The avgConsultTimeDelay
     */
    public void setAvgConsultTimeDelay(Integer avgConsultTimeDelay) {
        this.avgConsultTimeDelay = avgConsultTimeDelay;
    }

    public Integer getNonBookingClount() {
        return nonBookingClount;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Integer getSlotsCount() {
        return slotsCount;
    }

    /**
     * @param nonBookingClount The nonBookingClount
     */
    public void setNonBookingClount(Integer nonBookingClount) {
        this.nonBookingClount = nonBookingClount;
    }

    public String getConsultDay() {
        return consultDay;
    }

    /**
     * @param slotsCount The slotsCount
     */
    public void setSlotsCount(Integer slotsCount) {
        this.slotsCount = slotsCount;
    }

    /**
     * @return The newPatientsCount
     */
    public Integer getNewPatientsCount() {
        return newPatientsCount;
    }

    /**
     * @param newPatientsCount The newPatientsCount
     */
    public void setNewPatientsCount(Integer newPatientsCount) {
        this.newPatientsCount = newPatientsCount;
    }


    /**
     * @return The repeatPatientsCount
     */
    public Integer getRepeatPatientsCount() {
        return repeatPatientsCount;
    }

    /**
     * @param repeatPatientsCount The repeatPatientsCount
     */
    public void setRepeatPatientsCount(Integer repeatPatientsCount) {
        this.repeatPatientsCount = repeatPatientsCount;
    }

    /**
     * One per-patient entry inside consultData. It is static, so Gson can build it without an
     * enclosing ConsultStats instance.
     */
    public static class ConsultData{
        @SerializedName("patId")
        @Expose
        String patId;
        /**
         * These are primitive floats, so a missing key leaves 0.0f. A consult with no recorded
         * time therefore looks the same as one recorded as zero.
         */
        @SerializedName("consultTime")
        @Expose
        float consultTime;
        @SerializedName("consultDelay")
        @Expose
        float consultDelay;

        /**
         * @return The consultDelay
         */
        public float getConsultDelay() {
            return consultDelay;
        }

        /**
         * @param consultDelay The consultDelay
         */
        public void setConsultDelay(float consultDelay) {
            this.consultDelay = consultDelay;
        }

        /**
         * @return The consultTime
         */
        public float getConsultTime() {
            return consultTime;
        }

        /**
         * @param consultTime The consultTime
         */
        public void setConsultTime(float consultTime) {
            this.consultTime = consultTime;
        }

        /**
         * @return The patId
         */
        public String getPatId() {
            return patId;
        }

        /**
         * @param patId The patId
         */
        public void setPatId(String patId) {
            this.patId = patId;
        }
    }
}
