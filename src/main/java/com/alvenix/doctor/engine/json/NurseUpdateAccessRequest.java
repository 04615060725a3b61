package com.alvenix.doctor.engine.json;

import com.alvenix.doctor.engine.data.Doctor;

import java.util.List;

/**
 * Body of doctorUpdateNurseAccess/: a nurse's access per hospital.
 */
public class NurseUpdateAccessRequest {

    private String docId;
    private String nurId;
    private List<Doctor.AccessTo> access;

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setNurId(String nurId) {
        this.nurId = nurId;
    }

    public void setAccess(List<Doctor.AccessTo> access) {
        this.access = access;
    }
}
