/*
 * Holds a list of patients read from JSON under "data", with a sync marker and a count; only the
 * list is exposed.
 */
package com.alvenix.doctor.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvenix.doctor.engine.data.Patient;

import java.util.ArrayList;
import java.util.List;

public class PatientResponse {

    /**
     * Begins empty, so a reply lacking "data" gives an empty list, not null.
     */
    @Expose
    @SerializedName("data")
    private List<Patient> data = new ArrayList<>();
    private String lastSyncTime;

    public List<Patient> getData() {
        return data;
    }

    public void setData(List<Patient> data) {
        this.data = data;
    }

    public String getLastSyncTime() {
        return lastSyncTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Package-private and unannotated; it stays 0 unless set.
     */
    int count;

    public void setLastSyncTime(String lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
}
