/*
 * Carries one appointment record (patient, doctor, hospital, scheduling dates, clinical notes and
 * prescriptions) as a mutable bean that Android can pass between components as a Parcelable.
 * writeToParcel and the Parcel constructor form a pair that must write and read the same fields in
 * the same order. There are no field tags, so inserting, removing or reordering a field on one
 * side without the other shifts every later value. Nullable dates travel as epoch milliseconds,
 * with -1 standing for null. Gson annotations tie the id to the JSON key _id and expose the sync
 * flag, and the nested DentalHistory is a plain holder that never enters the parcel.
 */
package com.alvenix.doctor.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PatientAppointment implements Parcelable {
    /**
     * Android calls createFromParcel to rebuild an instance through the Parcel constructor, and
     * newArray to allocate a typed array of the given size whose slots all start null. The field
     * must be public, static and named CREATOR for Parcel to find it.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public PatientAppointment createFromParcel(Parcel in) {
            return new PatientAppointment(in);
        }

        @Override
        public PatientAppointment[] newArray(int size) {
            return new PatientAppointment[size];
        }
    };
    /**
     * Left out of the parcel, so an instance rebuilt from a Parcel always starts with needsSync
     * false.
     */
    @Expose
    @SerializedName("needsSync")
    boolean needsSync = false;
    /**
     * Gson maps this field to and from the JSON key _id. It is also the first value written to and
     * read from the parcel.
     */
    @Expose
    @SerializedName("_id")
    private String Id;
    private String patId;
    /**
     * patName and patPhone are not written to the parcel, so copies made through it carry them as
     * null.
     */
    private String patName;
    private String patPhone;
    private int day;
    private int month;
    private int year;
    private String location;
    /**
     * Starts as an empty list so the Parcel constructor can fill it in place with readStringList.
     * The setter can still replace it with any list, including null.
     */
    private List<String> docObservations = new ArrayList<>();
    /**
     * The initial empty list is replaced during unparceling by whatever readArrayList returns.
     */
    private List<DrugDetails> drugPrescriptions = new ArrayList<>();
    private String timeRangeId;
    private String consultType;
    private String patAddress;
    private String patGender;
    private Date patDOB;
    private String docAcademic;
    private String docRegnNo;
    private Date appointmentTime;
    private Date consultedTime;
    private Date consultDay;
    private Date consultStartTime;
    private Date lastUpdated;
    /**
     * Not part of the parcel, so getEdited returns null on an instance rebuilt from one.
     */
    private Date edited;
    private Date bookedOn;
    private String appointmentId;
    private boolean isDeleted;
    private String docId;
    private String docName;
    private String docSpeciality;
    private String hospId;
    private String hospName;
    private String hospPlace;
    private String status;
    private String docNotes;
    private int appointmentSlotNum = 0;

    private String hospPatId;
    /**
     * imageList and dentalHistory have no initializer and are left out of the parcel, so their
     * getters return null until a setter runs.
     */
    private List<String> imageList;
    private List<DentalHistory> dentalHistory;


    public Date getBookedOn() {
        return bookedOn;
    }

    public void setBookedOn(Date bookedOn) {
        this.bookedOn = bookedOn;
    }

    /**
     * Leaves docObservations and drugPrescriptions as empty lists, imageList and dentalHistory
     * null, numbers at zero, booleans false and every other reference null.
     */
    public PatientAppointment() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each long read here pairs with
     * one date written there. Field initializers have already run, so docObservations exists for
     * readStringList to fill.
     */
    public PatientAppointment(Parcel in) {
        Id = in.readString();
        location = in.readString();
        patId = in.readString();
        // Read as year, month, day, the same order writeToParcel uses. Swapping any two reads
        // would silently exchange their values.
        year = in.readInt();
        month = in.readInt();
        day = in.readInt();
        long dateLong;
        dateLong = in.readLong();
        // -1 marks a null date. Example: a date of 1000 ms is written as 1000 and read back as new
        // Date(1000), while a null date is written as -1 and read back as null.
        if (dateLong != -1)
            appointmentTime = new Date(dateLong);
        else
            appointmentTime = null;
        dateLong = in.readLong();
        if (dateLong != -1)
            consultedTime = new Date(dateLong);
        else
            consultedTime = null;
        dateLong = in.readLong();
        if (dateLong != -1)
            consultDay = new Date(dateLong);
        else
            consultDay = null;
        dateLong = in.readLong();
        if (dateLong != -1)
            consultStartTime = new Date(dateLong);
        else
            consultStartTime = null;
        dateLong = in.readLong();
        if (dateLong != -1)
            lastUpdated = new Date(dateLong);
        else
            lastUpdated = null;
        dateLong = in.readLong();
        if (dateLong != -1)
            patDOB = new Date(dateLong);
        else
            patDOB = null;
        patGender = in.readString();
        patAddress = in.readString();
        docAcademic = in.readString();
        docRegnNo = in.readString();
        // The boolean travels as an int, where 1 means true and any other value means false.
        isDeleted = in.readInt() == 1;
        timeRangeId = in.readString();
        appointmentId = in.readString();
        docId = in.readString();
        docName = in.readString();
        docSpeciality = in.readString();
        hospId = in.readString();
        hospName = in.readString();
        hospPlace = in.readString();
        status = in.readString();
        docNotes = in.readString();
        appointmentSlotNum = in.readInt();
        hospPatId = in.readString();
        // Appends into the list created by the field initializer rather than allocating a new one.
        in.readStringList(docObservations);
        // The class loader lets Parcel resolve the class of each stored DrugDetails element. The
        // returned list replaces the initial empty one and is null if a null list was written.
        drugPrescriptions = in.readArrayList(DrugDetails.class.getClassLoader());
        consultType = in.readString();
        // bookedOn comes last because writeToParcel writes it last, after consultType.
        dateLong = in.readLong();
        if (dateLong != -1)
            bookedOn = new Date(dateLong);
        else
            bookedOn = null;

    }

    public Date getEdited() {
        return edited;
    }

    public List<String> getImageList() {
        return imageList;
    }

    public void setImageList(List<String> imageList) {
        this.imageList = imageList;
    }

    public List<DentalHistory> getDentalHistory() {
        return dentalHistory;
    }

    public void setDentalHistory(List<DentalHistory> dentalHistory) {
        this.dentalHistory = dentalHistory;
    }

    public String getHospPatId() {
        return hospPatId;
    }

    public void setHospPatId(String hospPatId) {
        this.hospPatId = hospPatId;
    }

    public String getDocRegnNo() {
        return docRegnNo;
    }

    public void setDocRegnNo(String docRegnNo) {
        this.docRegnNo = docRegnNo;
    }

    public String getDocAcademic() {
        return docAcademic;
    }

    public void setDocAcademic(String docAcademic) {
        this.docAcademic = docAcademic;
    }

    public Date getPatDOB() {
        return patDOB;
    }

    public void setPatDOB(Date patDOB) {
        this.patDOB = patDOB;
    }

    public String getPatAddress() {
        return patAddress;
    }

    public void setPatAddress(String patAddress) {
        this.patAddress = patAddress;
    }

    public String getPatGender() {
        return patGender;
    }

    public void setPatGender(String patGender) {
        this.patGender = patGender;
    }

    public boolean isNeedsSync() {
        return needsSync;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    public String getConsultType() {
        return consultType;
    }

    public void setConsultType(String consultType) {
        this.consultType = consultType;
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

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    /**
     * Boxes the primitive year into an Integer. setYear unboxes its argument, so passing null
     * throws NullPointerException.
     */
    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Date getConsultDay() {
        return consultDay;
    }

    public void setConsultDay(Date consultDay) {
        this.consultDay = consultDay;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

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

    public String getTimeRangeId() {
        return timeRangeId;
    }

    public void setTimeRangeId(String timeRangeId) {
        this.timeRangeId = timeRangeId;
    }

    public Date getConsultStartTime() {
        return consultStartTime;
    }

    public void setConsultStartTime(Date consultStartTime) {
        this.consultStartTime = consultStartTime;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the fixed order the Parcel constructor reads them back, and flags is
     * ignored. A new field must be added at the same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Id);
        dest.writeString(location);
        dest.writeString(patId);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        // Each nullable date becomes its getTime() value, or -1 when absent.
        if (appointmentTime != null)
            dest.writeLong(appointmentTime.getTime());
        else
            dest.writeLong(-1);
        if (consultedTime != null)
            dest.writeLong(consultedTime.getTime());
        else
            dest.writeLong(-1);
        if (consultDay != null)
            dest.writeLong(consultDay.getTime());
        else
            dest.writeLong(-1);
        if (consultStartTime != null)
            dest.writeLong(consultStartTime.getTime());
        else
            dest.writeLong(-1);
        if (lastUpdated != null)
            dest.writeLong(lastUpdated.getTime());
        else
            dest.writeLong(-1);
        if (patDOB != null)
            dest.writeLong(patDOB.getTime());
        else
            dest.writeLong(-1);
        dest.writeString(patGender);
        dest.writeString(patAddress);
        dest.writeString(docAcademic);
        dest.writeString(docRegnNo);
        dest.writeInt(isDeleted ? 1 : 0);
        dest.writeString(timeRangeId);
        dest.writeString(appointmentId);
        dest.writeString(docId);
        dest.writeString(docName);
        dest.writeString(docSpeciality);
        dest.writeString(hospId);
        dest.writeString(hospName);
        dest.writeString(hospPlace);
        dest.writeString(status);
        // A null docNotes is written as an empty string, so after a round trip getDocNotes returns
        // "" rather than null.
        if (docNotes == null)
            dest.writeString("");
        else
            dest.writeString(docNotes);
        dest.writeInt(appointmentSlotNum);
        dest.writeString(hospPatId);
        // docObservations and drugPrescriptions are written as lists, in the order the constructor
        // reads them.
        dest.writeStringList(docObservations);
        dest.writeList(drugPrescriptions);
        dest.writeString(consultType);
        if (bookedOn != null)
            dest.writeLong(bookedOn.getTime());
        else
            dest.writeLong(-1);
    }

    public Date getAppointmentTime() {
        return appointmentTime;
    }

    public void setAppointmentTime(Date appointmentTime) {
        this.appointmentTime = appointmentTime;
    }

    public Date getConsultedTime() {
        return consultedTime;
    }

    public void setConsultedTime(Date consultedTime) {
        this.consultedTime = consultedTime;
    }

    public String getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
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

    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDocNotes() {
        return docNotes;
    }

    public void setDocNotes(String docNotes) {
        this.docNotes = docNotes;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up in this appointment
     * and in its next parcel.
     */
    public List<String> getDocObservations() {
        return docObservations;
    }

    public void setDocObservations(List<String> docObservations) {
        this.docObservations = docObservations;
    }

    /**
     * Returns the live list, which is null after unparceling if a null list was written, because
     * readArrayList then returns null.
     */
    public List<DrugDetails> getDrugPrescriptions() {
        return drugPrescriptions;
    }

    public void setDrugPrescriptions(List<DrugDetails> drugPrescriptions) {
        this.drugPrescriptions = drugPrescriptions;
    }

    public int getAppointmentSlotNum() {
        return appointmentSlotNum;
    }

    public void setAppointmentSlotNum(int appointmentSlotNum) {
        this.appointmentSlotNum = appointmentSlotNum;
    }

    /**
     * Plain holder of a dental id with its procedure and complaint. It is not Parcelable and
     * dentalHistory is left out of the enclosing parcel. Being static, it can be created without a
     * PatientAppointment.
     */
    public static class DentalHistory {
        private int dentalId;
        private String procedure;
        private String complaint;

        public int getDentalId() {
            return dentalId;
        }

        public void setDentalId(int dentalId) {
            this.dentalId = dentalId;
        }

        public String getComplaint() {
            return complaint;
        }

        public void setComplaint(String complaint) {
            this.complaint = complaint;
        }

        public String getProcedure() {
            return procedure;
        }

        public void setProcedure(String procedure) {
            this.procedure = procedure;
        }
    }


}
