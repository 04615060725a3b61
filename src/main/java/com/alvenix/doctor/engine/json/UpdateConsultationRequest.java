/*
 * Gathers what is recorded in one consultation: timing, doctor, patient and hospital details,
 * prescribed drugs, observations, notes, diagnostics, images and dental history, plus an edited
 * flag. Only some fields bear @Expose and @SerializedName. When Gson requires @Expose, the rest
 * are left out of the JSON, among them the patient notes, activity, demographics, day, month and
 * year, diagnostics, images, dental history, time range and the doctor's academic and registration
 * data. List getters hand back the stored list itself, so a caller who adds to it changes this
 * request.
 */
package com.alvenix.doctor.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.PatientAppointment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UpdateConsultationRequest {
    /**
     * A no-arg constructor lets Gson create instances through it, so the list initializers below
     * also run on deserialized objects.
     */
    public UpdateConsultationRequest() {

    }

    /**
     * The Date fields are written in whatever date format the Gson instance is set to.
     */
    @Expose
    @SerializedName("consultStartTime")
    private Date consultStartTime;
    /**
     * dayTime is a Date kept apart from the day, month and year ints below; nothing here keeps
     * them in step.
     */
    @Expose
    @SerializedName("dayTime")
    private Date dayTime;
    @Expose
    @SerializedName("consultedTime")
    private Date consultedTime;
    @Expose
    @SerializedName("docId")
    private String docId;
    @Expose
    @SerializedName("patId")
    private String patId;
    @Expose
    @SerializedName("patName")
    private String patName;
    @Expose
    @SerializedName("docSpeciality")
    private String docSpeciality;
    @Expose
    @SerializedName("patPhone")
    private String patPhone;
    @Expose
    @SerializedName("slotId")
    private String slotId;
    @Expose
    @SerializedName("location")
    private String location;
    @Expose
    @SerializedName("hospId")
    private String hospId;
    @Expose
    @SerializedName("hospName")
    private String hospName;
    @Expose
    @SerializedName("hospPlace")
    private String hospPlace;
    @Expose
    @SerializedName("docName")
    private String docName;
    @Expose
    @SerializedName("docNotes")
    private String docNotes;
    /**
     * The Java field is singular but the JSON key is "drugPrescriptions", so incoming JSON must
     * use the plural key for the drugs to bind.
     */
    @Expose
    @SerializedName("drugPrescriptions")
    private List<DrugDetails> drugPrescription = new ArrayList<>();
    /**
     * Starts empty, like drugPrescription, so the getter returns an empty list when nothing was
     * set or read.
     */
    @Expose
    @SerializedName("docObservations")
    private List<String> docObservations = new ArrayList<>();
    /**
     * False by default, so a request reads as unedited unless setIsEdited(true) is called or the
     * JSON sets it.
     */
    @Expose
    @SerializedName("isEdited")
    private boolean isEdited = false;
    /**
     * Package-private fields such as this one can also be read or set directly by classes in this
     * package, bypassing the accessors.
     */
    String patNotes;
    String generalActivity;
    String hospPatId;
    private String consultType;

    private String patDocNotes;

    public String getGeneralActivity() {
        return generalActivity;
    }

    public void setGeneralActivity(String generalActivity) {
        this.generalActivity = generalActivity;
    }

    /**
     * Unlike the lists that start empty, dentalHistory and imageList stay null until set, so
     * callers must check for null.
     */
    private List<PatientAppointment.DentalHistory> dentalHistory;

    public List<PatientAppointment.DentalHistory> getDentalHistory() {
        return dentalHistory;
    }

    public void setDentalHistory(List<PatientAppointment.DentalHistory> dentalHistory) {
        this.dentalHistory = dentalHistory;
    }

    public List<String> getImageList() {
        return imageList;
    }

    public void setImageList(List<String> imageList) {
        this.imageList = imageList;
    }

    private List<String> imageList;

    public List<String> getDiagnostics() {
        return diagnostics;
    }

    public void setDiagnostics(List<String> diagnostics) {
        this.diagnostics = diagnostics;
    }

    private List<String> diagnostics = new ArrayList<>();

    public String getHospPatId() {
        return hospPatId;
    }

    public void setHospPatId(String hospPatId) {
        this.hospPatId = hospPatId;
    }

    public String getPatDocNotes() {
        return patDocNotes;
    }

    public void setPatDocNotes(String patDocNotes) {
        this.patDocNotes = patDocNotes;
    }

    /**
     * Returns 0 when never set, since day, month and year are plain ints.
     */
    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Three separate ints with no range checks; any value, including 0 or 13 for month, is stored
     * as given.
     */
    int day, month, year;

    public Date getPatDOB() {
        return patDOB;
    }

    public void setPatAddress(String address) {
        this.patAddress = address;
    }

    public String getPatAddress() {
        return patAddress;
    }

    public void setPatDOB(Date patDOB) {
        this.patDOB = patDOB;
    }

    public String getPatGender() {
        return patGender;
    }

    public void setPatGender(String patGender) {
        this.patGender = patGender;
    }

    /**
     * Declared together and package-private; patDOB is a Date, so its JSON form also follows the
     * Gson date format.
     */
    String patGender, patAddress;
    Date patDOB;

    public String getPatNotes() {
        return patNotes;
    }

    public void setPatNotes(String patNotes) {
        this.patNotes = patNotes;
    }

    public String getTimeRangeId() {
        return timeRangeId;
    }

    public void setTimeRangeId(String timeRangeId) {
        this.timeRangeId = timeRangeId;
    }

    /**
     * Unannotated, so under Gson's default naming its JSON key is the field name, timeRangeId.
     */
    private String timeRangeId;

    public String getDocAcademic() {
        return docAcademic;
    }

    public void setDocAcademic(String docAcademic) {
        this.docAcademic = docAcademic;
    }

    public String getDocRegnNo() {
        return docRegnNo;
    }

    public void setDocRegnNo(String docRegnNo) {
        this.docRegnNo = docRegnNo;
    }

    /**
     * Also package-private and unannotated, like the patient demographics above.
     */
    String docAcademic, docRegnNo;

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocSpeciality() {
        return docSpeciality;
    }

    public void setDocSpeciality(String docSpeciality) {
        this.docSpeciality = docSpeciality;
    }

    public String getHospName() {
        return hospName;
    }

    public void setHospName(String hospName) {
        this.hospName = hospName;
    }

    public String getHospPlace() {
        return hospPlace;
    }

    public void setHospPlace(String hospPlace) {
        this.hospPlace = hospPlace;
    }

    public String getPatName() {
        return patName;
    }

    public void setPatName(String patName) {
        this.patName = patName;
    }

    public String getPatPhone() {
        return patPhone;
    }

    public void setPatPhone(String patPhone) {
        this.patPhone = patPhone;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Date getConsultStartTime() {
        return consultStartTime;
    }

    public void setConsultStartTime(Date consultStartTime) {
        this.consultStartTime = consultStartTime;
    }

    public Date getDayTime() {
        return dayTime;
    }

    public void setDayTime(Date dayTime) {
        this.dayTime = dayTime;
    }

    public Date getConsultedTime() {
        return consultedTime;
    }

    public void setConsultedTime(Date consultedTime) {
        this.consultedTime = consultedTime;
    }

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public List<DrugDetails> getDrugPrescription() {
        return drugPrescription;
    }

    public void setDrugPrescription(List<DrugDetails> drugPrescription) {
        this.drugPrescription = drugPrescription;
    }

    public List<String> getDocObservations() {
        return docObservations;
    }

    public void setDocObservations(List<String> docObservations) {
        this.docObservations = docObservations;
    }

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

    public String getDocNotes() {
        return docNotes;
    }

    public void setDocNotes(String docNotes) {
        this.docNotes = docNotes;
    }

    public boolean isEdited() {
        return isEdited;
    }

    public void setIsEdited(boolean edited) {
        isEdited = edited;
    }

    public void setConsultType(String consultType) {
        this.consultType = consultType;
    }

    public String getConsultType() {
        return consultType;
    }
}
