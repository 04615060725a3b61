/*
 * Describes a patient's arrival at an appointment slot: slot, hospital, doctor and patient ids,
 * plus the slot day and the arrival time, each exposed under a matching JSON key. The status text
 * and the lean flag carry no @Expose, so a Gson instance that requires the annotation leaves them
 * out.
 */
package com.alvenix.doctor.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PatientArrivalStatusRequest {
    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    @Expose
    @SerializedName("slotId")
    private String slotId;
    @Expose
    @SerializedName("hospId")
    private String hospId;
    @Expose
    @SerializedName("docId")
    private String docId;
    @Expose
    @SerializedName("patId")
    private String patId;
    public Date getDayTime() {
        return dayTime;
    }

    public void setDayTime(Date dayTime) {
        this.dayTime = dayTime;
    }

    /**
     * How this Date and arrivalTime are written depends on the date format set on the Gson
     * instance.
     */
    @Expose
    @SerializedName("dayTime")
    private Date dayTime;
    @Expose
    @SerializedName("arrivalTime")
    private Date arrivalTime;
    private String status;

    /**
     * Starts true and has no accessor here, so its value changes only through reflection.
     */
    private boolean lean = true;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {

        this.hospId = hospId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public Date getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Date arrivalTime) {
        this.arrivalTime = arrivalTime;
    }
}
