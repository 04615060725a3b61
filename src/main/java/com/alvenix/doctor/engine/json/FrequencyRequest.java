package com.alvenix.doctor.engine.json;

import com.alvenix.doctor.engine.data.DrugFrequency;

/**
 * Body of drugFrequencyAddData/ and drugFrequencyRemoveData/.
 */
public class FrequencyRequest {

    private String docId;
    private DrugFrequency freq;

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setFreq(DrugFrequency freq) {
        this.freq = freq;
    }
}
