/*
 * Holds an appointment slot and its appointment as a pair through plain setters and getters, and
 * keeps no other state.
 */
package com.alvenix.doctor.billing;

import com.alvenix.doctor.engine.data.DoctorAppointment;

public class BillingData {
    private DoctorAppointment.Slot slot;
    private DoctorAppointment appo;



    public void setSlot(DoctorAppointment.Slot slot) {
        this.slot = slot;
    }

    public DoctorAppointment.Slot getSlot() {
        return slot;
    }

    public void setAppo(DoctorAppointment appo) {
        this.appo = appo;
    }

    public DoctorAppointment getAppo() {
        return appo;
    }
}
