/*
 * Plain mutable holder pairing hospId with a float hospCredit and patUser with a float patCredit;
 * it carries no Gson annotations and does not implement Parcelable, and each setter changes one
 * field with no checks across them.
 */
package com.alvenix.doctor.engine.data;

public class HospPatCredit {

    private float hospCredit;
    private String hospId;
    private float patCredit;
    private String patUser;

    public float getHospCredit() {
        return hospCredit;
    }

    public void setHospCredit(float hospCredit) {
        this.hospCredit = hospCredit;
    }

    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public float getPatCredit() {
        return patCredit;
    }

    public void setPatCredit(float patCredit) {
        this.patCredit = patCredit;
    }

    public String getPatUser() {
        return patUser;
    }

    public void setPatUser(String patUser) {
        this.patUser = patUser;
    }
}
