package com.alvenix.doctor.engine.json;

/**
 * Body of doctorBookingMarkDelete/ (whole session) and doctorBookingMarkDeleteBySlot/ (one slot).
 */
public class AppointmentMarkDeleteRequest {

    private String docId;
    private String appoId;
    private String slotId;

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setAppoId(String appoId) {
        this.appoId = appoId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }
}
