package com.alvenix.doctor.engine.json;

/**
 * Body of doctorBookingMessage/: the doctor's message for a session.
 */
public class DoctorAppointmentMessageRequest {

    private String docId;
    private String appoId;
    private String message;

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setAppoId(String appoId) {
        this.appoId = appoId;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
