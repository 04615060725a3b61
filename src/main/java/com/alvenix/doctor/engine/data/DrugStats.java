/*
 * Records a drug name with a count for a single consultation day. The day is stored both as a
 * string and as a Date. Only the name and count can be read back here.
 */
package com.alvenix.doctor.engine.data;

import java.util.Date;

/**
 * How often a drug was prescribed on one consultation day.
 */
public class DrugStats {

    private String name;
    /**
     * A float, so counts can be fractional.
     */
    private float count;
    private String consultDay;
    private Date consultDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getCount() {
        return count;
    }

    public void setCount(float count) {
        this.count = count;
    }

    public void setConsultDay(String consultDay) {
        this.consultDay = consultDay;
    }

    public void setConsultDate(Date consultDate) {
        this.consultDate = consultDate;
    }
}
