package com.alvenix.doctor.engine.data;

/**
 * Available quantity of a medicine in one pharmacy stock record.
 */
public class PharmaAvailableStock {

    private String _id;
    private String medicineName;
    private float aqty;

    public String get_id() {
        return _id;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public float getAqty() {
        return aqty;
    }
}
