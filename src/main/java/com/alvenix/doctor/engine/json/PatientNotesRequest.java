package com.alvenix.doctor.engine.json;

/**
 * Body of patientNotesAddData/ and patientNotesRemoveData/.
 */
public class PatientNotesRequest {

    private String docId;
    private String notes;

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
