package com.alvenix.doctor.engine.json;

/**
 * Body of doctorDeleteBookingCancel/: cancels every booking of a session.
 */
public class AppointmentDeleteRequest {

    private String docId;
    private String appoId;

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setAppoId(String appoId) {
        this.appoId = appoId;
    }
}
