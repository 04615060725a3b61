/*
 * A read-only report row. Every field has a getter and none has a setter. The numeric values are
 * all floats and default to 0 when a row does not set them. Each row is tied to a date and to a
 * docId.
 */
package com.alvenix.doctor.engine.data;

import java.util.Date;

/**
 * One line of the pharmacy medicine summary report.
 */
public class PharmaStockAvailSummary {

    /**
     * The medicine's name, used as the row's label.
     */
    private String med;
    private float mrp;
    private float rp;
    private float sr;
    private float amt;
    private float payment;
    private float aqty;
    private float pqty;
    /**
     * Stored as a Date, so any formatting for display happens outside this class.
     */
    private Date date;
    private String docId;

    public String getMed() {
        return med;
    }

    public float getMrp() {
        return mrp;
    }

    public float getRp() {
        return rp;
    }

    public float getSr() {
        return sr;
    }

    public float getAmt() {
        return amt;
    }

    public float getPayment() {
        return payment;
    }

    public float getAqty() {
        return aqty;
    }

    public float getPqty() {
        return pqty;
    }

    public Date getDate() {
        return date;
    }

    public String getDocId() {
        return docId;
    }
}
