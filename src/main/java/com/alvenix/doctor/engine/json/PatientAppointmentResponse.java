/*
 * Holds one page of patient appointments read from JSON, with a sync marker and paging values.
 * Only the list is exposed and given an explicit key.
 */
package com.alvenix.doctor.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvenix.doctor.engine.data.PatientAppointment;

import java.util.ArrayList;
import java.util.List;

public class PatientAppointmentResponse {
    /**
     * Starts as an empty list, so a reply without "data" yields no appointments instead of null.
     */
    @Expose
    @SerializedName("data")
    private List<PatientAppointment> data = new ArrayList<>();
    private String syncTime;
    /**
     * skip and limit have no setters, so they get values only through reflection-based
     * deserialization and otherwise stay 0.
     */
    private int skip;
    private int limit;

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }

    public List<PatientAppointment> getData() {
        return data;
    }

    public void setData(List<PatientAppointment> data) {
        this.data = data;
    }

    public String getLastSyncTime() {
        return syncTime;
    }

    public void setLastSyncTime(String syncTime) {
        this.syncTime = syncTime;
    }
}
