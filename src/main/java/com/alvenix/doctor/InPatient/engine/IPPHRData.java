/*
 * Holds a patient record bundle as plain data: a master record id, a list of IPPHR entries, and a
 * list of IPVitals readings. Each reading is a time plus a list of IPVital name/value pairs.
 * Nothing here computes or checks anything. Every setter stores the object it is given, so a list
 * passed in stays shared with the caller, and later changes to that list show through the getters.
 */
package com.alvenix.doctor.InPatient.engine;

import com.alvenix.doctor.engine.data.DrugDetails;

import java.util.Date;
import java.util.List;

public class IPPHRData {



    public String getMasterRecordId() {
        return masterRecordId;
    }

    public void setMasterRecordId(String masterRecordId) {
        this.masterRecordId = masterRecordId;
    }

    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly
     * without the getter.
     */
    String masterRecordId;

    /**
     * Null until setPhrs is called, because no list is created here; callers must check before
     * iterating.
     */
    private List<IPPHR> phrs;

    public List<IPPHR> getPhrs() {
        return phrs;
    }

    public void setPhrs(List<IPPHR> phrs) {
        this.phrs = phrs;
    }

    public List<IPVitals> getVitals() {
        return vitals;
    }

    public void setVitals(List<IPVitals> vitals) {
        this.vitals = vitals;
    }

    /**
     * Null until setVitals is called, for the same reason as phrs.
     */
    private List<IPVitals> vitals;

    /**
     * One timed entry: who wrote it (staffID), when (etime), free-text observations, the drugs
     * attached, and a flag marking whether it is a discharge summary.
     */
    public final  static class IPPHR {
        private boolean dischargeSummary;

        public boolean isDischargeSummary() {
            return dischargeSummary;
        }

        public void setDischargeSummary(boolean dischargeSummary) {
            this.dischargeSummary = dischargeSummary;
        }

        public List<DrugDetails> getDrugs() {
            return drugs;
        }

        public void setDrugs(List<DrugDetails> drugs) {
            this.drugs = drugs;
        }

        private List<DrugDetails> drugs;

        public Date getEtime() {
            return etime;
        }

        public void setEtime(Date etime) {
            this.etime = etime;
        }

        public String getStaffID() {
            return staffID;
        }

        public void setStaffID(String staffID) {
            this.staffID = staffID;
        }

        private Date etime;

        public String getObservations() {
            return observations;
        }

        public void setObservations(String observations) {
            this.observations = observations;
        }

        private String staffID;
        private String observations;

    }


    /**
     * Groups the readings taken at one time; each element of vital is a separate name/value pair.
     */
    public final static  class IPVitals {

        public Date getEtime() {
            return etime;
        }

        public void setEtime(Date etime) {
            this.etime = etime;
        }

        public List<IPVital> getVital() {
            return vital;
        }

        public void setVital(List<IPVital> vital) {
            this.vital = vital;
        }

        private Date etime;
        private List<IPVital> vital;
    }

    /**
     * The value is kept as a String, so numbers and units are stored as text and any parsing is
     * left to the caller.
     */
    public final static class IPVital {
        String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        String value;
    }


}
