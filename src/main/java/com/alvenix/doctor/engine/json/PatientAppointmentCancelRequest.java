package com.alvenix.doctor.engine.json;

/**
 * Body of patientCancelSlot/: cancels one patient's booking.
 */
public class PatientAppointmentCancelRequest {

    private String docId;
    private String appoId;
    private String slotId;
    private String patId;

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setAppoId(String appoId) {
        this.appoId = appoId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }
}
