/*
 * Holds one row of the lab patient-wise report as read-only values. There are no setters, so the
 * fields are filled by Gson reflection in the fragment's response handler, which matches JSON keys
 * to these field names.
 */
package com.alvenix.doctor.ReportSystem.LAB;

import java.util.Date;
import java.util.List;

public class LabStatResponse {

    private Date date;
    private List<String> test;
    private float cost;
    private float discount;
    private float gst;
    private String patId;
    private String patName;
    private String docId;
    /**
     * With no naming policy set on the Gson builder, this is read from a JSON key spelled exactly
     * AmountReceived, capital A included.
     */
    private float AmountReceived;

    public Date getDate() {
        return date;
    }

    public List<String> getTest() {
        return test;
    }

    public float getCost() {
        return cost;
    }

    public float getDiscount() {
        return discount;
    }

    public float getGst() {
        return gst;
    }

    public String getPatId() {
        return patId;
    }

    public String getPatName() {
        return patName;
    }

    public String getDocId() {
        return docId;
    }

    public float getAmountReceived() {
        return AmountReceived;
    }
}
