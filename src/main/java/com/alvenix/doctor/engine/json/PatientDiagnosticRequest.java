/*
 * Pairs a diagnostics text with a doctor id; with no Gson annotations, both are keyed by field
 * name and are dropped when @Expose is required.
 */
package com.alvenix.doctor.engine.json;

public class PatientDiagnosticRequest {


    private String diagnostics;
    private String docId;

    public String getDiagnostics() {
        return diagnostics;
    }

    public void setDiagnostics(String diagnostics) {
        this.diagnostics = diagnostics;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }
}
