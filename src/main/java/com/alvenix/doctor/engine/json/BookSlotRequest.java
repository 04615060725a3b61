package com.alvenix.doctor.engine.json;

import java.util.Date;

/**
 * Body of patientRegisterSlotQuick/ (the earliest free slot of the day from dayTime on) and of
 * patientRegisterSlot/ (the slot named by appoId and slotId): books a slot for a patient.
 */
public class BookSlotRequest {

    private String docId;
    private String docName;
    private String docSpeciality;
    private String hospId;
    private String patId;
    private String patName;
    private String patPhone;
    private String patAddress;
    private String patGender;
    private Date patDOB;
    private Date day;
    private Date dayTime;
    private String appoId;
    private String slotId;

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public void setDocSpeciality(String docSpeciality) {
        this.docSpeciality = docSpeciality;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public void setPatName(String patName) {
        this.patName = patName;
    }

    public void setPatPhone(String patPhone) {
        this.patPhone = patPhone;
    }

    public void setPatAddress(String patAddress) {
        this.patAddress = patAddress;
    }

    public void setPatGender(String patGender) {
        this.patGender = patGender;
    }

    public void setPatDOB(Date patDOB) {
        this.patDOB = patDOB;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public void setDayTime(Date dayTime) {
        this.dayTime = dayTime;
    }

    public void setAppoId(String appoId) {
        this.appoId = appoId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }
}
