/*
 * A mutable holder for a print template. The docId, hospId and tempType fields pick out which
 * template applies, and the template field holds its HTML text as one string.
 */
package com.alvenix.doctor.engine.data;

/**
 * A print template (HTML) of some type for a doctor at a hospital; docId "ANY" means shared.
 */
public class PrintTemplate {

    /**
     * Holds either one doctor's id or the literal "ANY" for a shared template; code that compares
     * it must match "ANY" exactly.
     */
    private String docId;
    private String hospId;
    private String tempType;
    private String description;
    /**
     * The whole HTML is kept in one string, and this class does no parsing or checking of it.
     */
    private String template;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public String getTempType() {
        return tempType;
    }

    public void setTempType(String tempType) {
        this.tempType = tempType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
