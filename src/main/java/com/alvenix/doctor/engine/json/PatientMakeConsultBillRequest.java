/*
 * Asks for a consultation bill for one slot. Slot, day, doctor and patient are exposed under their
 * own JSON keys, while the consultation fee, registration fee and remarks are plain fields. Those
 * three are skipped by a Gson instance that requires @Expose.
 */
package com.alvenix.doctor.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PatientMakeConsultBillRequest {
    @Expose
    @SerializedName("slotId")
    private String slotId;

    /**
     * Its written form follows the date format set on the Gson instance.
     */
    @Expose
    @SerializedName("dayTime")
    private Date dayTime;
    @Expose
    @SerializedName("docId")
    private String docId;
    @Expose
    @SerializedName("patId")
    private String patId;
    /**
     * Fees are doubles and stay 0.0 when unset, so an unset fee can't be told apart from a fee of
     * zero.
     */
    private double consFees;
    private double regFees;
    private String remarks;

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public Date getDayTime() {
        return dayTime;
    }

    public void setDayTime(Date dayTime) {
        this.dayTime = dayTime;
    }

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

    public double getConsFees() {
        return consFees;
    }

    public void setConsFees(double consFees) {
        this.consFees = consFees;
    }

    public void setRegFees(double regFees) {
        this.regFees = regFees;
    }

    public double getRegFees() {
        return regFees;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getRemarks() {
        return remarks;
    }

}
