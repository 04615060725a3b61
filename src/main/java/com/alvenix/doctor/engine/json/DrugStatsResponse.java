/*
 * Gson model for a drug-statistics response: a list of DrugStats under "drugCount", the
 * consultation day as a string, and the consultation date as a Date. It is a plain holder with
 * getters and setters.
 */
package com.alvenix.doctor.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvenix.doctor.engine.data.DrugStats;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DrugStatsResponse {

    @SerializedName("drugCount")
    @Expose
    private List<DrugStats> drugCount = new ArrayList<>();
    @SerializedName("consultDay")
    @Expose
    private String consultDay;
    @SerializedName("consultDate")
    @Expose
    private Date consultDate;

    /**
     * 
     * @return
     *     The drugCount
     */
    public List<DrugStats> getDrugCount() {
        return drugCount;
    }

    /**
     * 
     * @param drugCount
     *     The drugCount
     */
    public void setDrugCount(List<DrugStats> drugCount) {
        this.drugCount = drugCount;
    }

    /**
     * 
     * @return
     *     The consultDay
     */
    public String getConsultDay() {
        return consultDay;
    }

    /**
     * 
     * @param consultDay
     *     The consultDay
     */
    public void setConsultDay(String consultDay) {
        this.consultDay = consultDay;
    }

    /**
     * 
     * @return
     *     The consultDate
     */
    public Date getConsultDate() {
        return consultDate;
    }

    /**
     * 
     * @param consultDate
     *     The consultDate
     */
    public void setConsultDate(Date consultDate) {
        this.consultDate = consultDate;
    }

}
