/*
 * Bean grouping lab test templates under a template name; listOrder is only stored, and nothing
 * here sorts by it.
 */
package com.alvenix.doctor.LabTest;

import com.alvenix.doctor.engine.data.LabTestTemplate;

import java.util.List;

/**
 * A named group of lab test templates, in its list order.
 */
public class LabCustomTemplate {

    private String templateName;
    private int listOrder;
    private List<LabTestTemplate> list;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public int getListOrder() {
        return listOrder;
    }

    public void setListOrder(int listOrder) {
        this.listOrder = listOrder;
    }

    /**
     * Returns the stored list itself, null until set, so a caller's changes to it change this
     * template.
     */
    public List<LabTestTemplate> getList() {
        return list;
    }

    public void setList(List<LabTestTemplate> list) {
        this.list = list;
    }
}
