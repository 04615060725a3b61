package com.alvenix.doctor.engine.json;

/**
 * Body of chatCreateSession/: opens a chat with a patient.
 */
public class ChatSessionCreateRequest {

    private String docId;
    private String patId;

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }
}
