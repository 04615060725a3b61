/*
 * A plain data holder for the doctor with three nested types. Hospital holds the doctor's fees and
 * availability at each hospital. NurseAccess lists nurses, each with AccessTo entries naming a
 * hospital and the roles held there. PatHistory is a dated text entry, used both for history and
 * for generalActivities. Only the profile text fields and the hospitals list can be changed here.
 * The ids, user, location, lastUpdated, nurses and both history lists have getters only. Any list
 * field is null until something sets it.
 */
package com.alvenix.doctor.engine.data;

import java.util.Date;
import java.util.List;

/**
 * The signed-in doctor: the hospitals the doctor works at, the nurses and the history entries.
 */
public class Doctor {

    /**
     * Getter only; nothing in this class assigns docId.
     */
    private String docId;
    private String user;
    private String name;
    private String phone;
    private String regnNo;
    private String speciality;
    private String academic;
    private String description;
    private String location;
    private Date lastUpdated;
    /**
     * The only list that can be replaced through a setter; getHospitals returns the stored list
     * itself, not a copy.
     */
    private List<Hospital> hospitals;
    private List<NurseAccess> nurses;
    /**
     * history and generalActivities share the PatHistory type but are kept as separate lists.
     */
    private List<PatHistory> history;
    private List<PatHistory> generalActivities;

    public String getDocId() {
        return docId;
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRegnNo() {
        return regnNo;
    }

    public void setRegnNo(String regnNo) {
        this.regnNo = regnNo;
    }

    public String getSpeciality() {
        return speciality;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    public String getAcademic() {
        return academic;
    }

    public void setAcademic(String academic) {
        this.academic = academic;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public List<Hospital> getHospitals() {
        return hospitals;
    }

    public void setHospitals(List<Hospital> hospitals) {
        this.hospitals = hospitals;
    }

    public List<NurseAccess> getNurses() {
        return nurses;
    }

    public List<PatHistory> getHistory() {
        return history;
    }

    public List<PatHistory> getGeneralActivities() {
        return generalActivities;
    }

    /**
     * A hospital the doctor works at, with the doctor's fees and availability there.
     */
    public static class Hospital {

        /**
         * A separate type from engine.data.Hospital; it holds this doctor's fees and availability
         * at the hospital rather than the hospital's own record.
         */
        private String hospId;
        private String name;
        private String place;
        private String availability;
        /**
         * A float, so fee amounts keep their fractional part.
         */
        private float fees;
        /**
         * Getter only; nothing in this class sets or checks it.
         */
        private Date licenceValidity;

        public String getHospId() {
            return hospId;
        }

        public String getName() {
            return name;
        }

        public String getPlace() {
            return place;
        }

        public String getAvailability() {
            return availability;
        }

        public void setAvailability(String availability) {
            this.availability = availability;
        }

        public float getFees() {
            return fees;
        }

        public void setFees(float fees) {
            this.fees = fees;
        }

        public Date getLicenceValidity() {
            return licenceValidity;
        }
    }

    /**
     * The roles a nurse has at one hospital.
     */
    public static class AccessTo {

        private String hospId;
        private String hospName;
        private String hospPlace;
        /**
         * Role names are plain strings; nothing in this class limits which values may appear.
         */
        private List<String> roles;

        public String getHospId() {
            return hospId;
        }

        public void setHospId(String hospId) {
            this.hospId = hospId;
        }

        public void setHospName(String hospName) {
            this.hospName = hospName;
        }

        public void setHospPlace(String hospPlace) {
            this.hospPlace = hospPlace;
        }

        public void setRoles(List<String> roles) {
            this.roles = roles;
        }
    }

    /**
     * A nurse and the hospitals the nurse may act for.
     */
    public static class NurseAccess {

        private String nurId;
        private String name;
        private String phone;
        /**
         * A nurse has one AccessTo entry per hospital, each with that hospital's roles.
         */
        private List<AccessTo> accessTo;

        public String getNurId() {
            return nurId;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public List<AccessTo> getAccessTo() {
            return accessTo;
        }
    }

    /**
     * A dated history entry.
     */
    public static class PatHistory {

        /**
         * PatHistory has getters only, so entries can be read here but not built or edited.
         */
        private String _id;
        private Date date;
        private String info;

        public String get_id() {
            return _id;
        }

        public Date getDate() {
            return date;
        }

        public String getInfo() {
            return info;
        }
    }
}
