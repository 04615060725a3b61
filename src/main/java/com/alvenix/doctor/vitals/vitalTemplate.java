/*
 * Data holder for one vital sign: its name, unit, description and measured value. Every field, the
 * value included, is stored as a String and can be read and set, so this class does no unit
 * conversion or number checks.
 */
package com.alvenix.doctor.vitals;

/**
 * One vital sign: name, unit, description and the measured value.
 */
public class vitalTemplate {

    private String vitalName;
    private String vitalUnit;
    private String vitalDescription;
    private String vitalValue;

    public String getVitalName() {
        return vitalName;
    }

    public void setVitalName(String vitalName) {
        this.vitalName = vitalName;
    }

    public String getVitalUnit() {
        return vitalUnit;
    }

    public void setVitalUnit(String vitalUnit) {
        this.vitalUnit = vitalUnit;
    }

    public String getVitalDescription() {
        return vitalDescription;
    }

    public void setVitalDescription(String vitalDescription) {
        this.vitalDescription = vitalDescription;
    }

    public String getVitalValue() {
        return vitalValue;
    }

    public void setVitalValue(String vitalValue) {
        this.vitalValue = vitalValue;
    }
}
