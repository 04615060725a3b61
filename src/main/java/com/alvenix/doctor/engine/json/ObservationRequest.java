/*
 * Carries a doctor id and an observation text under the JSON keys "docId" and "obs". Both fields
 * bear @Expose, so they are kept even by a Gson instance that requires it.
 */
package com.alvenix.doctor.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ObservationRequest {
    @Expose
    @SerializedName("docId")
    private String docId;
    @Expose
    @SerializedName("obs")
    private String obs;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }
}
