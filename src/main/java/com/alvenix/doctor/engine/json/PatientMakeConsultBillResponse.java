/*
 * Reads the reply to a bill request: the slot arrives under "data" and a flag under "isNew".
 * setNew and isNew follow bean naming for the boolean.
 */
package com.alvenix.doctor.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvenix.doctor.engine.data.DoctorAppointment;

public class PatientMakeConsultBillResponse {
    @Expose
    @SerializedName("data")
    private DoctorAppointment.Slot slot;
    /**
     * False unless the JSON or a setter sets it.
     */
    @Expose
    @SerializedName("isNew")
    private boolean isNew;

    public DoctorAppointment.Slot getSlot() {
        return slot;
    }

    public void setSlot(DoctorAppointment.Slot slot) {
        this.slot = slot;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public boolean isNew() {
        return isNew;
    }
}
