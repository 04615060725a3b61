/*
 * Getter and setter bean for one case-sheet template element, holding its id, the name of its
 * template, its category and the cs string, with no checks on any of them.
 */
package com.alvenix.doctor.InPatient.engine.phr;

/**
 * A case-sheet template element of a category.
 */
public class CSRef {

    private String _id;
    private String templateName;
    private String category;
    private String cs;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCs() {
        return cs;
    }

    public void setCs(String cs) {
        this.cs = cs;
    }
}
