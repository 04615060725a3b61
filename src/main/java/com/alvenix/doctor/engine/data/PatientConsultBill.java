/*
 * Holds the fees for one consultation together with the patient and doctor names. It has getters
 * only; the three fee amounts are floats and are 0 unless set.
 */
package com.alvenix.doctor.engine.data;

/**
 * Fees billed for one consultation.
 */
public class PatientConsultBill {

    private String patId;
    private String patName;
    private String docName;
    /**
     * consFees and consFeesApp are kept as two separate amounts; this class never adds them
     * together.
     */
    private float consFees;
    private float consFeesApp;
    private float regFees;

    public String getPatId() {
        return patId;
    }

    public String getPatName() {
        return patName;
    }

    public String getDocName() {
        return docName;
    }

    public float getConsFees() {
        return consFees;
    }

    public float getConsFeesApp() {
        return consFeesApp;
    }

    public float getRegFees() {
        return regFees;
    }
}
