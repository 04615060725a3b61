package com.alvenix.doctor.engine.json;

import com.alvenix.doctor.engine.data.DrugDuration;

/**
 * Body of drugDurationAddData/.
 */
public class DurationRequest {

    private String docId;
    private DrugDuration dur;

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setDur(DrugDuration dur) {
        this.dur = dur;
    }
}
