package com.alvenix.doctor.vitals;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/*
This class holds the vital signs collected for a given day and thus holds the vital signs data pertaining to a day.
 */
public class patVitals {
    // Patient ID of the patient for whom vital signs have been collected for that particular day.

    @SerializedName("patId")
    @Expose
    private String patId;

    // vital signs of the patient collected for that particular day.
    @SerializedName("vitals")
    @Expose
    private List<vitalTemplate> vitals;

    //Date on which the vital signs were collected.
    @Expose
    @SerializedName("measureDate")
    private String measureDate;
    /**
     *
     * @return
     * The patId
     */
    public String getPatId() {
        return patId;
    }

    /**
     *
     * @param patId
     * The patId
     */
    public void setPatId(String patId) {
        this.patId = patId;
    }

    /**
     *
     * @return
     * The vitals
     */
    public List<vitalTemplate> getVitals() {
        // This is null when the JSON has no "vitals". VitalSignListAdapter.setData iterates it
        // without a null check.
        return vitals;
    }

    /**
     *
     * @param vitals
     * The vitals
     */
    public void setVitals(List<vitalTemplate> vitals) {
        // Keeps the given list itself.
        this.vitals = vitals;
    }

    /**
     *
     * @return
     * The measureDate
     */
    public String getMeasuredDate() {
        // Gson maps by the field name measureDate, not by this getter's name. The date stays an
        // unparsed string.
        return measureDate;
    }

    /**
     *
     * @param measureDate
     * The measureDate
     */
    public void setMeasuredDate(String  measureDate) {
        this.measureDate = measureDate;
    }
}
