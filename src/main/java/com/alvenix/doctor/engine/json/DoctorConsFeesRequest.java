package com.alvenix.doctor.engine.json;

import java.util.Date;

/**
 * Body of doctorConsFees/: new consultation fees from a date.
 */
public class DoctorConsFeesRequest {

    private String docId;
    private String hospId;
    private float consFees;
    private Date fromDate;
    private String remarks;
    private String appoType;

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public void setConsFees(float consFees) {
        this.consFees = consFees;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setAppoType(String appoType) {
        this.appoType = appoType;
    }
}
