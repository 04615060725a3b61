/*
 * Patient data plus two nested types, PatHospital for each hospital record and VaccinationChart
 * for each vaccine. Parcelling goes entirely through one shared Gson instance. writeToParcel
 * writes the whole object as a single JSON string, and CREATOR reads that string back with the
 * same date format. Because of this, a field reaches the other side only if Gson can serialise it,
 * and dates keep only the precision the pattern holds.
 */
package com.alvenix.doctor.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * A patient as the server sends it and as PatientDb stores it (Gson JSON in p_pat_json).
 * Parcelled as that JSON.
 */
public class Patient implements Parcelable {

    /**
     * In JSON the key is "_id" while the Java field is id.
     */
    @SerializedName("_id")
    private String id;
    private String accountId;
    private String name;
    private String phone;
    /**
     * Dates go through the GSON pattern when parcelled, so they survive only down to milliseconds.
     */
    private Date dob;
    private String gender;
    private String address;
    private String place;
    private String location;
    private String state;
    private String pincode;
    private boolean hasLogin;
    private Date lastUpdated;
    private List<PatHospital> hospitals;
    /**
     * Holds the full Doctor type, so each favourite carries that doctor's whole nested data
     * through the JSON.
     */
    private List<Doctor> favoriteDoctors;
    private String docNotes;
    private List<String> diagnostics;
    private String otherDoctorsNote;
    private String otherDoctorsDiagnostics;
    private List<VaccinationChart> vaccinationChart;
    /**
     * A string, not a Date, so the GSON date pattern does not apply to it.
     */
    private String vitalLastSyncTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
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

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public boolean isHasLogin() {
        return hasLogin;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public List<PatHospital> getHospitals() {
        return hospitals;
    }

    public List<Doctor> getFavoriteDoctors() {
        return favoriteDoctors;
    }

    public String getDocNotes() {
        return docNotes;
    }

    public void setDocNotes(String docNotes) {
        this.docNotes = docNotes;
    }

    public List<String> getDiagnostics() {
        return diagnostics;
    }

    public void setDiagnostics(List<String> diagnostics) {
        this.diagnostics = diagnostics;
    }

    public String getOtherDoctorsNote() {
        return otherDoctorsNote;
    }

    public String getOtherDoctorsDiagnostics() {
        return otherDoctorsDiagnostics;
    }

    public List<VaccinationChart> getVaccinationChart() {
        return vaccinationChart;
    }

    public void setVaccinationChart(List<VaccinationChart> vaccinationChart) {
        this.vaccinationChart = vaccinationChart;
    }

    public String getVitalLastSyncTime() {
        return vitalLastSyncTime;
    }

    public void setVitalLastSyncTime(String vitalLastSyncTime) {
        this.vitalLastSyncTime = vitalLastSyncTime;
    }

    /**
     * Called before the patient is stored. docNotes already holds only this doctor's notes (the
     * server puts other doctors' notes in otherDoctorsNote), so there is nothing to change.
     */
    public void checkSetDocNotes(String docId) {
    }

    /**
     * The same instance both writes and reads parcels, so dates are parsed with exactly the
     * pattern they were written with. Gson leaves static fields out, so GSON and CREATOR are not
     * written into the JSON.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

    public static final Parcelable.Creator<Patient> CREATOR = new Parcelable.Creator<Patient>() {
        public Patient createFromParcel(Parcel in) {
            // Reads the single string that writeToParcel wrote and rebuilds the whole object,
            // nested lists included, from it.
            return GSON.fromJson(in.readString(), Patient.class);
        }

        public Patient[] newArray(int size) {
            return new Patient[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, just one string.
        return 0;
    }

    /**
     * The whole object goes into the parcel as its Gson JSON.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson leaves out null fields by default, so a field that was null comes back null after
        // the round trip.
        dest.writeString(GSON.toJson(this));
    }

    /**
     * The patient's record at one hospital. hospId is declared before hospPatId so Gson writes
     * them in that order; PatientDb searches the stored JSON for "hospId" followed by "hospPatId".
     */
    public static class PatHospital {

        /**
         * hospId must stay declared above hospPatId; moving it changes the key order in the stored
         * JSON.
         */
        private String hospId;
        private String hospPatId;
        private String name;
        private String place;
        /**
         * Both counts are strings with getters only and are never turned into numbers here.
         */
        private String bookedCount;
        private String consultedCount;

        public String getHospId() {
            return hospId;
        }

        public void setHospId(String hospId) {
            this.hospId = hospId;
        }

        public String getHospPatId() {
            return hospPatId;
        }

        public void setHospPatId(String hospPatId) {
            this.hospPatId = hospPatId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPlace(String place) {
            this.place = place;
        }

        public String getBookedCount() {
            return bookedCount;
        }

        public String getConsultedCount() {
            return consultedCount;
        }
    }

    /**
     * One vaccine on the patient's chart: proposed and completed dates, milestone and status.
     */
    public static class VaccinationChart {

        private String name;
        private String mileStone;
        /**
         * Both dates are written with the outer GSON pattern when the patient is parcelled; either
         * can be null.
         */
        private Date proposed;
        private Date completed;
        private String status;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMileStone() {
            return mileStone;
        }

        public void setMileStone(String mileStone) {
            this.mileStone = mileStone;
        }

        public Date getProposed() {
            return proposed;
        }

        public void setProposed(Date proposed) {
            this.proposed = proposed;
        }

        public Date getCompleted() {
            return completed;
        }

        public void setCompleted(Date completed) {
            this.completed = completed;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
