/*
 * Plain data holder for one patient report: an id, the patient's id, a title and the report text,
 * each read through a getter; every field but the id can be set.
 */
package com.alvenix.doctor.medicalreport;

/**
 * A medical report of a patient; report holds its HTML.
 */
public class PatMedicalReport {

    /**
     * Only a getter exists for this field, so none of this class's methods ever sets it.
     */
    private String _id;
    private String patId;
    private String title;
    private String report;

    public String get_id() {
        return _id;
    }

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }
}
