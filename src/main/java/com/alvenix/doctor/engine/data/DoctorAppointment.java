/*
 * Holds one doctor's appointment session, filled from JSON by Gson and passed between Android
 * components as a Parcelable. Gson maps the annotated fields from the JSON keys named in
 * @SerializedName, while the parcel constructor and writeToParcel copy a subset of fields in one
 * fixed order, so the two must always change together. The session's slots list holds Slot objects
 * carrying patient, timing and billing details, and each Slot may hold PreviousVisitInfo entries.
 * Both nested types parcel themselves the same way: null Dates travel as the long -1 and booleans
 * as the int 1 or 0.
 */
package com.alvenix.doctor.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DoctorAppointment implements Parcelable {
    /**
     * Server-side id, taken from the JSON key "_id" and written first into a parcel.
     */
    @Expose
    @SerializedName("_id")
    private String appoId;

    public long getCutoffMin() {
        return cutoffMin;
    }

    public void setCutoffMin(long cutoffMin) {
        this.cutoffMin = cutoffMin;
    }

    /**
     * Not written to or read from a parcel, so a copy rebuilt from a Parcel has 0 here.
     */
    long cutoffMin;

    /**
     * The parcel holds day, month and year as three ints in that order, straight after appoId.
     */
    @Expose
    @SerializedName("day")
    private int day;

    @Expose
    @SerializedName("month")
    private int month;

    @Expose
    @SerializedName("year")
    private int year;

    @Expose
    @SerializedName("docId")
    private String docId;

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Not parcelled, so a copy rebuilt from a Parcel has null remarks.
     */
    String remarks;

    @Expose
    @SerializedName("docName")
    private String docName;
    @Expose
    @SerializedName("docSpeciality")
    private String docSpeciality;

    @Expose
    @SerializedName("hospId")
    private String hospId;
    @Expose
    @SerializedName("hospName")
    private String hospName;
    @Expose
    @SerializedName("hospPlace")
    private String hospPlace;

    public boolean isVisibleToPatients() {
        return isVisibleToPatients;
    }

    public void setVisibleToPatients(boolean visibleToPatients) {
        isVisibleToPatients = visibleToPatients;
    }

    /**
     * Not parcelled, so it comes back false after a parcel round trip.
     */
    boolean isVisibleToPatients;

    /**
     * Read from JSON but left out of the parcel, so a parcelled copy reports 0 total slots.
     */
    @Expose
    @SerializedName("totalSlots")
    private int totalSlots;
    /**
     * Has no Gson annotation, but it is parcelled as a float right after isDeleted.
     */
    private float consFees;

    public boolean isHasFullSlots() {
        return hasFullSlots;
    }

    public void setHasFullSlots(boolean hasFullSlots) {
        this.hasFullSlots = hasFullSlots;
    }

    /**
     * Not parcelled, so it is null on a copy rebuilt from a Parcel.
     */
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The parcel constructor never sets this, so a rebuilt copy keeps this initial false.
     */
    boolean hasFullSlots = false;



    @Expose
    @SerializedName("timeRangeId")
    private String timeRangeId;

    /**
     * In a parcel this goes as epoch milliseconds, with -1 standing for null. timeFrom and timeTo
     * below follow the same rule.
     */
    @Expose
    @SerializedName("appoDate")
    private Date appoDate;
    @Expose
    @SerializedName("timeFrom")
    private Date timeFrom;
    @Expose
    @SerializedName("timeTo")
    private Date timeTo;

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * In the parcel this is the first of the four Dates, ahead of appoDate, timeFrom and timeTo.
     */
    @Expose
     @SerializedName("lastUpdated")
    private Date lastUpdated;



    /**
     * Parcelled as an int, 1 for true and 0 for false, right after isNonSlot.
     */
    @Expose
    @SerializedName("isDeleted")
    private boolean isDeleted;



    @Expose
    @SerializedName("isNonSlot")
    private boolean isNonSlot;


    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public float getConsFees() {
        return consFees;
    }

    public void setConsFees(float consFees) {
        this.consFees = consFees;
    }

    /**
     * Starts as an empty list, so a default-constructed object returns an empty list from
     * getSlots. setSlots or the parcel constructor can still replace it with null.
     */
    @Expose
    @SerializedName("slots")
    private List<Slot> slots = new ArrayList<>();
    /**
     * Has no Gson annotation. It is parcelled as a string straight after consFees.
     */
    String appoType;

    public int getTotalSlots() {
        return totalSlots;
    }

    public void setTotalSlots(int totalSlots) {
        this.totalSlots = totalSlots;
    }


    public String getAppoType() {
        return appoType;
    }

    public void setAppoType(String appoType) {
        this.appoType = appoType;
    }


    public String getHospId() {
        return hospId;
    }
    public void setHospId(String hospId) {
        this.hospId = hospId;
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


    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }




    public Date getAppoDate() {
        return appoDate;
    }

    public void setAppoDate(Date appoDate) {
        this.appoDate = appoDate;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public Date getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(Date timeFrom) {
        this.timeFrom = timeFrom;
    }

    public Date getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(Date timeTo) {
        this.timeTo = timeTo;
    }



    public DoctorAppointment() {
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





    public boolean isNonSlot() {
        return isNonSlot;
    }

    public void setNonSlot(boolean nonSlot) {
        isNonSlot = nonSlot;
    }




    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }
    /**
     * Returns the stored list itself, so adding or removing through it changes this appointment's
     * slots.
     */
    public List<Slot> getSlots() {
        return slots;
    }

    /**
     * Stores the given reference as is; null is accepted and is later written to a parcel as a
     * null list.
     */
    public void setSlots(List<Slot> slots) {
        this.slots = slots;
    }

    public String getAppoId() {
        return appoId;
    }

    public void setAppoId(String appoId) {
        this.appoId = appoId;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side only shifts every later read onto the wrong value.
     */
    public DoctorAppointment(Parcel in) {
        appoId = in.readString();
        day = in.readInt();
        month = in.readInt();
        year = in.readInt();

        docId = in.readString();
        docName = in.readString();
        docSpeciality = in.readString();
        hospId = in.readString();
        hospName = in.readString();
        hospPlace = in.readString();

        timeRangeId = in.readString();

        // Any int other than 1 reads as false. For example, true written as 1 reads back true, and
        // 0 reads back false.
        isNonSlot = in.readInt()==1?true:false;
        isDeleted =  in.readInt()==1?true:false;
        consFees = in.readFloat();
        appoType = in.readString();
        // -1 marks a null Date and any other value is epoch milliseconds. For example, 1000
        // becomes new Date(1000), while -1 leaves lastUpdated null.
        long lastUpdated = in.readLong();
        if (lastUpdated != -1) {
            this.lastUpdated = new Date(lastUpdated);
        } else {
            this.lastUpdated = null;
        }
        long appoDtLong = in.readLong();
        if (appoDtLong != -1) {
            this.appoDate = new Date(appoDtLong);
        } else {
            this.appoDate = null;
        }
        long timeFromLong = in.readLong();
        if (timeFromLong != -1) {
            this.timeFrom = new Date(timeFromLong);
        } else {
            this.timeFrom = null;
        }
        long timeToLong = in.readLong();
        if (timeToLong != -1) {
            this.timeTo = new Date(timeToLong);
        } else {
            this.timeTo = null;
        }
        // Passing Slot's class loader lets each element be rebuilt through Slot.CREATOR. A null
        // list written by writeList comes back as null, not as an empty list.
        slots = in.readArrayList(Slot.class.getClassLoader());

    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same fields the parcel constructor reads, in the same order. cutoffMin, remarks,
     * isVisibleToPatients, totalSlots, message and hasFullSlots are left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appoId);
        dest.writeInt(day);
        dest.writeInt(month);
        dest.writeInt(year);
        dest.writeString(docId);
        dest.writeString(docName);
        dest.writeString(docSpeciality);
        dest.writeString(hospId);
        dest.writeString(hospName);
        dest.writeString(hospPlace);

        dest.writeString(timeRangeId);
        // Booleans go as ints: isNonSlot true is written as 1, false as 0.
        dest.writeInt(isNonSlot?1:0);
        dest.writeInt(isDeleted?1:0);
        dest.writeFloat(consFees);
        dest.writeString(appoType);

        // Each Date is written as getTime(), or -1 when null, so the reader can tell null apart
        // from a real time.
        if (lastUpdated != null) {
            dest.writeLong(lastUpdated.getTime());
        } else {
            dest.writeLong(-1);
        }
        if (appoDate != null) {
            dest.writeLong(appoDate.getTime());
        } else {
            dest.writeLong(-1);
        }
        if (timeFrom != null) {
            dest.writeLong(timeFrom.getTime());
        } else {
            dest.writeLong(-1);
        }
        if (timeTo != null) {
            dest.writeLong(timeTo.getTime());
        } else {
            dest.writeLong(-1);
        }
        // writeList writes each Slot with its class name and its own writeToParcel, which is why
        // the reader needs Slot's class loader.
        dest.writeList(slots);
    }

    /**
     * Android finds this static CREATOR field to rebuild instances, both single objects and
     * arrays, from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public DoctorAppointment createFromParcel(Parcel in) {
            return new DoctorAppointment(in);
        }

        @Override
        public DoctorAppointment[] newArray(int size) {
            return new DoctorAppointment[size];
        }
    };
    /**
     * One slot in the session, holding booking, patient, timing and billing data. It parcels
     * itself with the same -1-for-null Date and 1/0 boolean scheme as the outer class.
     */
    public static class Slot implements Parcelable {
        @Expose
        @SerializedName("_id")
        private String id;
        @Expose
        @SerializedName("slotNum")
        private int slotNum;
        @Expose
        @SerializedName("scheduledTime")
        private Date scheduledTime;
        @Expose
        @SerializedName("consultedTime")
        private Date consultedTime;
        @Expose
        @SerializedName("patDOB")
        private Date patDOB;
        @Expose
        @SerializedName("arrivalTime")
        private Date arrivalTime;

        /**
         * Has no Gson annotation. It is parcelled as the fifth of the six leading Dates.
         */
        Date billLogTime;

        public List<PreviousVisitInfo> getPreviousVisitInfo() {
            return previousVisitInfo;
        }

        public void setPreviousVisitInfo(List<PreviousVisitInfo> previousVisitInfo) {
            this.previousVisitInfo = previousVisitInfo;
        }

        /**
         * Has no initializer, so it is null on a default-constructed Slot until set. In the parcel
         * it is the last value.
         */
        private List<PreviousVisitInfo> previousVisitInfo;

        public Date getBookedOn() {
            return bookedOn;
        }

        public void setBookedOn(Date bookedOn) {
            this.bookedOn = bookedOn;
        }

        private Date bookedOn;

        public boolean isPriorityBooking() {
            return isPriorityBooking;
        }

        public void setPriorityBooking(boolean priorityBooking) {
            isPriorityBooking = priorityBooking;
        }

        /**
         * Not parcelled, so a Slot rebuilt from a Parcel always has false here.
         */
        boolean isPriorityBooking;

        /**
         * Parcelled as the sixth Date, directly before status.
         */
        private Date lastConsulted;

        public Date getLastConsulted() {
            return lastConsulted;
        }

        public void setLastConsulted(Date lastConsultedDate) {
            this.lastConsulted = lastConsultedDate;
        }

        public Date getBillLogTime() {
            return billLogTime;
        }

        public void setBillLogTime(Date billLogTime) {
            this.billLogTime = billLogTime;
        }

        public float getBillConsFees() {
            return billConsFees;
        }

        public void setBillConsFees(float billConsFees) {
            this.billConsFees = billConsFees;
        }

        public float getBillRegFees() {
            return billRegFees;
        }

        public void setBillRegFees(float billRegFees) {
            this.billRegFees = billRegFees;
        }

        public String getBillId() {
            return billId;
        }

        public void setBillId(String billId) {
            this.billId = billId;
        }

        public String getBillLogUserId() {
            return billLogUserId;
        }

        public void setBillLogUserId(String billLogUserId) {
            this.billLogUserId = billLogUserId;
        }

        public String getBillLogUserName() {
            return billLogUserName;
        }

        public void setBillLogUserName(String billLogUserName) {
            this.billLogUserName = billLogUserName;
        }

        /**
         * None of these billing fields carry Gson annotations. They are parcelled after billId in
         * the order billConsFees, billRegFees, billLogUserId, billLogUserName.
         */
        float billConsFees;
        float billRegFees;
        String billId;
        String billLogUserId;
        String billLogUserName;

        public float getBookFeesApp() {
            return bookFeesApp;
        }

        public void setBookFeesApp(float bookFeesApp) {
            this.bookFeesApp = bookFeesApp;
        }

        public float getConsFeesApp() {
            return consFeesApp;
        }

        public void setConsFeesApp(float consFeesApp) {
            this.consFeesApp = consFeesApp;
        }

        /**
         * Both fees are parcelled as floats after billLogUserName.
         */
        float bookFeesApp;
        float consFeesApp;
        /**
         * Parcelled as 1 or 0, straight after consFeesApp.
         */
        boolean isPatientBooked;
        public boolean isPatientBooked() {
            return isPatientBooked;
        }

        public void setPatientBooked(boolean patientBooked) {
            isPatientBooked = patientBooked;
        }



        public int getSlotNum() {
            return slotNum;
        }

        public void setSlotNum(int slotNum) {
            this.slotNum = slotNum;
        }

        public Date getScheduledTime() {
            return scheduledTime;
        }

        public void setScheduledTime(Date scheduledTime) {
            this.scheduledTime = scheduledTime;
        }

        public Date getConsultedTime() {
            return consultedTime;
        }

        public void setConsultedTime(Date consultedTime) {
            this.consultedTime = consultedTime;
        }

        public Date getArrivalTime() {
            return arrivalTime;
        }

        public void setArrivalTime(Date arrivalTime) {
            this.arrivalTime = arrivalTime;
        }






        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
        /**
         * Read from the JSON key "status". In the parcel it is the first string after the six
         * Dates.
         */
        @Expose
        @SerializedName("status")
        private String status;


        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Date getPatDOB() {
            return patDOB;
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

        public String getPatPhone() {
            return patPhone;
        }

        public void setPatPhone(String patPhone) {
            this.patPhone = patPhone;
        }

        public String getPatAddress() {
            return patAddress;
        }

        public void setPatAddress(String patAddress) {
            this.patAddress = patAddress;
        }

        public String getPatNotes() {
            return patNotes;
        }

        public void setPatNotes(String patNotes) {
            this.patNotes = patNotes;
        }

        public String getPatName() {
            return patName;
        }

        public void setPatName(String patName) {
            this.patName = patName;
        }

        public String getPatId() {
            return patId;
        }

        public void setPatId(String patId) {
            this.patId = patId;
        }

        @Expose
        @SerializedName("patGender")
        private String patGender;
        @Expose
        @SerializedName("patPhone")
        private String patPhone;

        @Expose
        @SerializedName("patAddress")
        private String patAddress;
        @Expose
        @SerializedName("patNotes")
        private String patNotes;
        @Expose
        @SerializedName("patName")
        private String patName;

        @Expose
        @SerializedName("patId")
        private String patId;

        /**
         * Has no Gson annotation. It is parcelled after patId and before hospPatId.
         */
        private String consultType;

        public String getConsultType() {
            return consultType;
        }

        public void setConsultType(String consultType) {
            this.consultType = consultType;
        }

        public String getHospPatId() {
            return hospPatId;
        }

        public void setHospPatId(String hospPatId) {
            this.hospPatId = hospPatId;
        }

        private String hospPatId;


        public void setMarkDelete(boolean markDelete) {
            this.markDelete = markDelete;
        }

        public boolean isMarkDelete() {
            return markDelete;
        }

        /**
         * Parcelled as 1 or 0 after isPatientBooked and before bookedOn.
         */
        boolean markDelete;
        /**
         * Reads in writeToParcel's order: id and slotNum, then six Dates, then the status and
         * patient strings, then the billing values, then two flags, bookedOn and the visit list.
         */
        public Slot(Parcel in) {

            id = in.readString();
            slotNum = in.readInt();
            // A stored -1 leaves scheduledTime null. Any other value, such as 60000, becomes new
            // Date(60000).
            long scheduledTime = in.readLong();
            if (scheduledTime != -1) {
                this.scheduledTime = new Date(scheduledTime);
            } else {
                this.scheduledTime = null;
            }
            long consultedTime = in.readLong();
            if (consultedTime != -1) {
                this.consultedTime = new Date(consultedTime);
            } else {
                this.consultedTime = null;
            }
            long patDOBLong = in.readLong();
            if (patDOBLong != -1) {
                this.patDOB = new Date(patDOBLong);
            } else {
                this.patDOB = null;
            }

            long arrivalTimeLong = in.readLong();
            if (arrivalTimeLong != -1) {
                this.arrivalTime = new Date(arrivalTimeLong);
            } else {
                this.arrivalTime = null;
            }

            long billLogTimeLong = in.readLong();
            if (billLogTimeLong != -1) {
                this.billLogTime = new Date(billLogTimeLong);
            } else {
                this.billLogTime = null;
            }

            long lastConsultedLong = in.readLong();
            if (lastConsultedLong != -1) {
                this.lastConsulted = new Date(lastConsultedLong);
            } else {
                this.lastConsulted = null;
            }
            status = in.readString();

            patGender = in.readString();
            patPhone = in.readString();
            patAddress = in.readString();
            patNotes = in.readString();
            patName = in.readString();
            patId = in.readString();
            consultType = in.readString();
            hospPatId = in.readString();
            billId = in.readString();

            billConsFees = in.readFloat();
            billRegFees = in.readFloat();
            billLogUserId = in.readString();
            billLogUserName = in.readString();
            bookFeesApp = in.readFloat();
            consFeesApp = in.readFloat();
            // Only an int of exactly 1 makes the flag true.
            isPatientBooked = in.readInt()==1?true:false;
            markDelete = in.readInt()==1?true:false;

            // bookedOn is read after the two flags, not with the other six Dates, matching where
            // writeToParcel puts it.
            long bookedOnLong = in.readLong();
            if (bookedOnLong != -1) {
                this.bookedOn = new Date(bookedOnLong);
            } else {
                this.bookedOn = null;
            }

            // Uses PreviousVisitInfo's class loader so each entry is rebuilt through its CREATOR.
            // A null list comes back null.
            previousVisitInfo = in.readArrayList(PreviousVisitInfo.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeString(id);
            dest.writeInt(slotNum);
            // A null Date is written as -1, and Slot(Parcel) turns -1 back into null.
            if (scheduledTime != null) {
                dest.writeLong(scheduledTime.getTime());
            } else {
                dest.writeLong(-1);
            }
            if (consultedTime != null) {
                dest.writeLong(consultedTime.getTime());
            } else {
                dest.writeLong(-1);
            }
            if (patDOB != null) {
                dest.writeLong(patDOB.getTime());
            } else {
                dest.writeLong(-1);
            }
            if (arrivalTime != null) {
                dest.writeLong(arrivalTime.getTime());
            } else {
                dest.writeLong(-1);
            }
            if (billLogTime != null) {
                dest.writeLong(billLogTime.getTime());
            } else {
                dest.writeLong(-1);
            }
            if (lastConsulted != null) {
                dest.writeLong(lastConsulted.getTime());
            } else {
                dest.writeLong(-1);
            }


            dest.writeString(status);
            dest.writeString(patGender);
            dest.writeString(patPhone);
            dest.writeString(patAddress);
            dest.writeString(patNotes);

            dest.writeString(patName);
            dest.writeString(patId);
            dest.writeString(consultType);
            dest.writeString(hospPatId);

            dest.writeString(billId);
            dest.writeFloat(billConsFees);
            dest.writeFloat(billRegFees);
            dest.writeString(billLogUserId);
            dest.writeString(billLogUserName);
            dest.writeFloat(bookFeesApp);
            dest.writeFloat(consFeesApp);
            // Booleans are written as 1 or 0 so that the reader's check against 1 restores them.
            dest.writeInt(isPatientBooked?1:0);
            dest.writeInt(markDelete?1:0);
            if (bookedOn != null) {
                dest.writeLong(bookedOn.getTime());
            } else {
                dest.writeLong(-1);
            }
            // Writes each PreviousVisitInfo through its own writeToParcel, or a null marker when
            // the list is null.
            dest.writeList(previousVisitInfo);
        }


        /**
         * Leaves every field at its default: previousVisitInfo and all Dates are null and the
         * flags are false.
         */
        public Slot() {
        }

        /**
         * Android looks up this field to rebuild Slots, and arrays of Slots, from a Parcel.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public Slot createFromParcel(Parcel in) {
                return new Slot(in);
            }

            @Override
            public Slot[] newArray(int size) {
                return new Slot[size];
            }
        };
    }
    /**
     * A summary of an earlier visit attached to a Slot. None of its fields carry Gson annotations,
     * and its parcel holds appoDate, consultType, docName and billConsFees in that order.
     */
    public static class PreviousVisitInfo implements Parcelable {
        public Date getAppoDate() {
            return appoDate;
        }

        public void setAppoDate(Date appoDate) {
            this.appoDate = appoDate;
        }

        public String getConsultType() {
            return consultType;
        }

        public void setConsultType(String consultType) {
            this.consultType = consultType;
        }

        public String getDocName() {
            return docName;
        }

        public void setDocName(String docName) {
            this.docName = docName;
        }

        Date appoDate;
        String consultType;

        public float getBillConsFees() {
            return billConsFees;
        }

        public void setBillConsFees(float billConsFees) {
            this.billConsFees = billConsFees;
        }

        float billConsFees;

        /**
         * Reads the four fields in the same order writeToParcel writes them. appoDate uses -1 for
         * null.
         */
        public PreviousVisitInfo(Parcel in) {
            long appoDate = in.readLong();
            if (appoDate != -1) {
                this.appoDate = new Date(appoDate);
            } else {
                this.appoDate = null;
            }

            consultType = in.readString();
            docName = in.readString();
            billConsFees = in.readFloat();
        }



        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // A null appoDate is written as -1. For example, a visit with no date round-trips with
            // appoDate still null.
            if (appoDate != null) {
                dest.writeLong(appoDate.getTime());
            } else {
                dest.writeLong(-1);
            }
            dest.writeString(consultType);
            dest.writeString(docName);
            dest.writeFloat(billConsFees);
        }




        /**
         * Leaves appoDate, consultType and docName null and billConsFees at 0.
         */
        public PreviousVisitInfo() {
        }

        /**
         * Used by Android and by Slot's readArrayList to rebuild entries from a Parcel.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public PreviousVisitInfo createFromParcel(Parcel in) {
                return new PreviousVisitInfo(in);
            }

            @Override
            public PreviousVisitInfo[] newArray(int size) {
                return new PreviousVisitInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }


        /**
         * Declared last but parcelled third, between consultType and billConsFees.
         */
        String docName;
    }

}
