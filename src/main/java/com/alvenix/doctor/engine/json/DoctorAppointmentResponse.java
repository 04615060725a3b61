package com.alvenix.doctor.engine.json;

import com.alvenix.doctor.engine.data.DoctorAppointment;

import java.util.List;

/**
 * Server answer holding a list of doctor appointments.
 */
public class DoctorAppointmentResponse {

    private List<DoctorAppointment> data;

    public List<DoctorAppointment> getData() {
        return data;
    }
}
