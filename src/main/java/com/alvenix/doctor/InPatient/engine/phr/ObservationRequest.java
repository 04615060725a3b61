/*
 * Mutable holder for three strings, a record id, a hospital id and observation text, each with a
 * getter and setter and no checks on the values.
 */
package com.alvenix.doctor.InPatient.engine.phr;

public class ObservationRequest {

    private String _id;
    private String hospId;
    private String obs;

    public String getHospId() {
        return hospId;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }
}
