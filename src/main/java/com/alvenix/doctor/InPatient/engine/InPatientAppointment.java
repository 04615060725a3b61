/*
 * Models one in-patient admission as a data object read and written through getters and setters.
 * It covers patient details, admission and discharge dates, status, the primary doctor, rooms,
 * services with their payments, insurance requests and attending staff. Nested static classes
 * describe the entries of those lists, and IPStaff and Room also implement Parcelable so Android
 * can pass them between components. Each Parcelable writes and reads its fields in one fixed
 * order. Several fields have two accessor pairs under different names that share one field, so a
 * value set through either name is seen through both. Stored totals are kept as given and are
 * never recomputed here from the lists they relate to.
 */
package com.alvenix.doctor.InPatient.engine;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvenix.doctor.InPatient.engine.manage.IPPatientRoom;
import com.alvenix.doctor.engine.data.Doctor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InPatientAppointment {
    /**
     * One line item of an insurance request: what is asked for, and its estimated cost as a float.
     */
    public final static  class IPInsTask {

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public float getEstimatedCost() {
            return estimatedCost;
        }

        public void setEstimatedCost(float estimatedCost) {
            this.estimatedCost = estimatedCost;
        }

        private  String description;
        private float estimatedCost;
    }
    /**
     * An insurance request with its own _id, date, doctor, remarks, approval status and approved
     * amount, plus the tasks it covers. approvedAmount is set on its own and is not derived from
     * the tasks' estimated costs.
     */
    public final  static class IPInsuranceTasks {


        public String getAprovalStatus() {
            return aprovalStatus;
        }

        public void setAprovalStatus(String aprovalStatus) {
            this.aprovalStatus = aprovalStatus;
        }

        public float getApprovedAmount() {
            return approvedAmount;
        }

        public void setApprovedAmount(float approvedAmount) {
            this.approvedAmount = approvedAmount;
        }

        private String aprovalStatus;
        private float approvedAmount;

        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

        private String _id;
        private Date date;
        private String doctor;
        private String remarks;
        private List<IPInsTask> task;

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getDoctor() {
            return doctor;
        }

        public void setDoctor(String doctor) {
            this.doctor = doctor;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        public List<IPInsTask> getTask() {
            return task;
        }

        public void setTask(List<IPInsTask> task) {
            this.task = task;
        }



    }


    /**
     * One payment recorded against an IPService, listed in its payment field.
     */
    public final  static class IPPayment {
        private String billId;
        private int billCounter;
        private Date date;

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        private String mode;
        private String remarks;

        private float discount;
        private float gst;
        private float amt_received;
        private float cost;


    }


    /**
     * A billable service given during the stay: date, type, category, cost, who is billed,
     * remarks, and the payments made for it.
     */
    public final static  class IPService {

        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

        private String _id;

        public Date getSdate() {
            return sdate;
        }

        public void setSdate(Date sdate) {
            this.sdate = sdate;
        }

        private Date sdate;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getServiceType() {
            return serviceType;
        }

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }

        public float getCost() {
            return cost;
        }

        public void setCost(float cost) {
            this.cost = cost;
        }

        public String getBillingBeneficiary() {
            return billingBeneficiary;
        }

        public void setBillingBeneficiary(String billingBeneficiary) {
            this.billingBeneficiary = billingBeneficiary;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        private String description;
        private String serviceType;
        private float cost;
        private String billingBeneficiary;
        private String remarks;

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        private String category;

        /**
         * These three totals are plain stored values; nothing here sums them from payment, so
         * whoever changes payment must also keep them in step.
         */
        public float getTotalAmountReceived() {
            return totalAmountReceived;
        }

        public void setTotalAmountReceived(float totalAmountReceived) {
            this.totalAmountReceived = totalAmountReceived;
        }

        public float getTotalDiscount() {
            return totalDiscount;
        }

        public void setTotalDiscount(float totalDiscount) {
            this.totalDiscount = totalDiscount;
        }

        public float getTotalGST() {
            return totalGST;
        }

        public void setTotalGST(float totalGST) {
            this.totalGST = totalGST;
        }

        private float totalAmountReceived;
        private float totalDiscount;
        private float totalGST;

        public List<IPPayment> getPayment() {
            return payment;
        }

        public void setPayment(List<IPPayment> payment) {
            this.payment = payment;
        }

        /**
         * Null unless set; unlike the outer class's lists, this one is not initialised to an empty
         * list.
         */
        private List<IPPayment> payment;

    }

    /**
     * Pairs a service type name with its charge.
     */
    public final static class IPServiceType {
        public float getServiceCharge() {
            return serviceCharge;
        }

        public void setServiceCharge(float serviceCharge) {
            this.serviceCharge = serviceCharge;
        }

        public String getServiceType() {
            return serviceType;
        }

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }

        private float serviceCharge;
        private String serviceType;
    }

    /**
     * A staff member attending the patient. Only staffID, staffName, speciality and staffType
     * travel through a Parcel, so GID and _id are null on the copy built by createFromParcel.
     */
    public final static  class IPStaff implements Parcelable {
        private String GID;

        public String getGID() {
            return GID;
        }

        public void setGID(String GID) {
            this.GID = GID;
        }

        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

        private String _id;
        public String getStaffType() {
            return staffType;
        }

        public void setStaffType(String staffType) {
            this.staffType = staffType;
        }

        private String staffType;

        public String getStaffID() {
            return staffID;
        }

        public void setStaffID(String staffID) {
            this.staffID = staffID;
        }

        public String getStaffName() {
            return staffName;
        }

        public void setStaffName(String staffName) {
            this.staffName = staffName;
        }

        public String getSpeciality() {
            return speciality;
        }

        public void setSpeciality(String speciality) {
            this.speciality = speciality;
        }

        private String speciality;

        private String staffID;
        private String staffName;

        public IPStaff() {
        }

        /**
         * Reads the four strings in the same order writeToParcel writes them. A new field must be
         * added at the same position in both methods, or every later string lands in the wrong
         * field.
         */
        public IPStaff(Parcel input) {
            staffID = input.readString();
            staffName = input.readString();
            speciality = input.readString();
            staffType = input.readString();
        }

        /**
         * Android looks up this static CREATOR field to rebuild IPStaff objects and arrays from a
         * Parcel.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public IPStaff createFromParcel(Parcel in) {
                return new IPStaff(in);
            }

            @Override
            public IPStaff[] newArray(int size) {
                return new IPStaff[size];
            }
        };

        /**
         * Returns 0 because no file descriptors are written into the Parcel.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(staffID);
            dest.writeString(staffName);
            dest.writeString(speciality);
            dest.writeString(staffType);
        }
    }


    /**
     * A room stay entry with number, rate, date and remarks; its only constructor takes a Parcel.
     */
    public final static class Room implements  Parcelable {
        private String roomNum;
        private float roomRate;
        private Date rdate;

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        private String remarks;
        public String getroomNum() {
            return roomNum;
        }

        public void setroomNum(String roomNum) {
            this.roomNum = roomNum;
        }

        public float getroomRate() {
            return roomRate;
        }

        public void setroomRate(float rate) {
            this.roomRate = rate;
        }

        public Date getdate() {
            return rdate;
        }

        public void setdate(Date rdate) {
            this.rdate = rdate;
        }

        /**
         * Reads fields in the order writeToParcel writes them: roomNum, roomRate, the date as a
         * long, then remarks.
         */
        public Room(Parcel input) {
            roomNum = input.readString();
            roomRate = input.readFloat();
            // -1 marks a missing date
            long myCalTime = input.readLong();
            if (myCalTime != -1)
                rdate = new Date(myCalTime);
            else
                rdate = null;
            remarks = input.readString();

        }

        public static final Creator CREATOR = new Creator() {
            @Override
            public Room createFromParcel(Parcel in) {
                return new Room(in);
            }

            @Override
            public Room[] newArray(int size) {
                return new Room[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(roomNum);
            dest.writeFloat(roomRate);

            // A null date is written as -1, so the Parcel always holds a long here and the remarks
            // read after it stay aligned. For example, a date 1000 ms past the epoch is written as
            // 1000 and read back as new Date(1000), while null goes out as -1 and comes back null.
            // A date exactly 1 ms before the epoch also writes -1, so it too comes back as null.
            if(rdate != null) {
                Long myCalTime = rdate.getTime();
                dest.writeLong(myCalTime);
            }
            else {
                Long myCalTime = -1L;
                dest.writeLong(myCalTime);
            }
            dest.writeString(remarks);
        }


    }

    /**
     * Gson reads and writes this field under the JSON key _id instead of its Java name.
     */
    @Expose
    @SerializedName("_id")
    private String Id;

    private String hospId;
    private String patName;
    private String patGender;
    private String patAddress;
    private Date patDOB;
    private String patPhone;
    private Doctor primaryDoctor;

    private String patId;
   /**
    * Shared by getAdmissionNumber and getIPAdmissionNum, which are two names for the same value.
    */
   private String admissionNumber;

    private Date admissionDate;

    public Date getDischargedDate() {
        return dischargedDate;
    }

    public void setDischargedDate(Date dischargedDate) {
        this.dischargedDate = dischargedDate;
    }

    private Date dischargedDate;

    public float getTotalIPDAmountReceived() {
        return totalIPDAmountReceived;
    }

    public void setTotalIPDAmountReceived(float totalIPDAmountReceived) {
        this.totalIPDAmountReceived = totalIPDAmountReceived;
    }

    /**
     * Stored as given, like totalIPDGST and totalIPDDiscount; these admission-wide totals are not
     * summed from services here.
     */
    private float totalIPDAmountReceived;

    public List<IPInsuranceTasks> getInsurance_requests() {
        return insurance_requests;
    }

    public void setInsurance_requests(List<IPInsuranceTasks> insurance_requests) {
        this.insurance_requests = insurance_requests;
    }

    /**
     * This list and the others below start empty rather than null, so getters return an empty list
     * until a setter replaces it. Passing null to a setter makes the getter return null.
     */
    private List<IPInsuranceTasks> insurance_requests = new ArrayList<>();

    public float getTotalIPDGST() {
        return totalIPDGST;
    }

    public void setTotalIPDGST(float totalIPDGST) {
        this.totalIPDGST = totalIPDGST;
    }

    public float getTotalIPDDiscount() {
        return totalIPDDiscount;
    }

    public void setTotalIPDDiscount(float totalIPDDiscount) {
        this.totalIPDDiscount = totalIPDDiscount;
    }

    private float totalIPDGST;
    private float totalIPDDiscount;
    private String currentRoomNumber;

    public String getCurrentRoomNumber() {
        return currentRoomNumber;
    }

    public void setCurrentRoomNumber(String currentRoomNumber) {
        this.currentRoomNumber = currentRoomNumber;
    }

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public Date getAdmissionDate() {
        return admissionDate;
    }

    public void setAdmissionDate(Date admissionDate) {
        this.admissionDate = admissionDate;
    }



    public String getAdmissionReason() {
        return admissionReason;
    }

    public void setAdmissionReason(String admissionReason) {
        this.admissionReason = admissionReason;
    }

    private String admissionReason ;
    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }


    public String getAdmissionNumber() {
        return admissionNumber;
    }

    public void setAdmissionNumber(String admissionNumber) {
        this.admissionNumber = admissionNumber;
    }

    public List<IPPatientRoom> getRooms() {
        return rooms;
    }

    public void setRooms(List<IPPatientRoom> rooms) {
        this.rooms = rooms;
    }

    public List<IPService> getServices() {
        return services;
    }

    public void setServices(List<IPService> services) {
        this.services = services;
    }

    /**
     * getRooms/getRoomInfo and getServices/getServiceList each share one of these two fields, so
     * setting either name replaces the list seen by both.
     */
    private List<IPPatientRoom> rooms = new ArrayList<>();
    private List<IPService> services = new ArrayList<>();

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

    public Date getPatDOB() {
        return patDOB;
    }

    public void setPatDOB(Date patDOB) {
        this.patDOB = patDOB;
    }

    public String getPatName() {
        return patName;
    }

    public void setPatName(String patname) {
        this.patName = patname;
    }

    public String getPatGender() {
        return patGender;
    }

    public void setPatGender(String patGender) {
        this.patGender = patGender;
    }





    public Doctor getPrimaryDoctor() {
        return primaryDoctor;
    }

    public void setPrimaryDoctor(Doctor primaryDoctor) {
        this.primaryDoctor = primaryDoctor;
    }

    /**
     * Read and written only through getIPstatus and setIPstatus.
     */
    private String status;

    public String getIPAdmissionNum() {
        return admissionNumber;
    }

    public void setIPAdmissionNum(String id) {
        this.admissionNumber = id;
    }
    /**
     * Same field as getHospId/setHospId, so both names always return the same hospId.
     */
    public String getHospID() {
        return hospId;
    }

    public void setHospID(String hosID) {
        this.hospId = hosID;
    }






    public String getIPstatus() {
        return status;
    }

    public void setIPstatus(String status) {
        this.status = status;
    }

    public List<IPPatientRoom> getRoomInfo() {
        return rooms;
    }

    public void setRoomInfo(List<IPPatientRoom> rooms) {
        this.rooms = rooms;
    }

    public List<IPStaff> getAttendingStaffs() {
        return attendingStaffs;
    }

    public void setAttendingStaffs(List<IPStaff> attendingStaffs) {
        this.attendingStaffs = attendingStaffs;
    }

    public List<IPService> getServiceList() {
        return services;
    }

    public void setServiceList(List<IPService> services) {
        this.services = services;
    }

    /**
     * Starts as an empty list, like rooms and services; each IPStaff in it can also be sent on its
     * own through a Parcel.
     */
    private List<IPStaff> attendingStaffs = new ArrayList<>();
    private String remarks;

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }




}
