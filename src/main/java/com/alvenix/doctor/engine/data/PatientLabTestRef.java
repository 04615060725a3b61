/*
 * Describes lab tests for one patient and passes them between Android components as a Parcelable.
 * It holds identifiers for patient, lab, doctor, hospital and bill, plus patient details, a test
 * name, category and cost, remarks, and a list of per-parameter results. The Parcel constructor
 * reads fields in the same fixed order writeToParcel writes them, and the nested PatientLabTest
 * keeps the same write/read pairing for each result row. Dates travel as epoch milliseconds with
 * -1 for null, but only patDOB turns -1 back into null; lastUpdated and created come back as the
 * current time. testSeqNumber and isNew stay out of the parcel.
 */
package com.alvenix.doctor.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PatientLabTestRef implements Parcelable {
    /**
     * Used by Android to rebuild instances from a Parcel and to allocate typed arrays whose slots
     * start null.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public PatientLabTestRef createFromParcel(Parcel in) {
            return new PatientLabTestRef(in);
        }

        @Override
        public PatientLabTestRef[] newArray(int size) {
            return new PatientLabTestRef[size];
        }
    };
    /**
     * Gson maps id to the JSON key _id. refId and uniqueId are separate fields, parceled right
     * after cost.
     */
    @Expose
    @SerializedName("_id")
    private String id;
    //IDs
    private String refId;
    /**
     * These package-private fields, unlike id, refId and uniqueId, can be read and written by
     * other classes in this package without the accessors.
     */
    String patId;
    String labId;
    String docId;
    String labAdminId;
    String hospId;
    String billId;
    private String uniqueId;
    //patient details
    String patName;
    String patPhone;
    String patGender;
    String patAddress;
    Date patDOB;
    //test details
    String testName;
    String category;
    /**
     * Stored and parceled as a double, with no rounding applied.
     */
    double cost;
    Date lastUpdated;
    Date created;
    /**
     * Starts empty, but the Parcel constructor replaces it with readArrayList's result, which is
     * null if a null list was written.
     */
    List<PatientLabTest> tests = new ArrayList<>();
    /**
     * testSeqNumber and isNew are not parceled, so a rebuilt instance always has 0 and false.
     */
    int testSeqNumber;
    String labRemarks;
    String docRemarks;
    boolean isNew = false;

    public PatientLabTestRef() {
    }

    /**
     * Reads in writeToParcel's order: three dates, the patient fields, test name, category, cost,
     * the identifiers, remarks, the test list and finally billId.
     */
    public PatientLabTestRef(Parcel in) {
        long last;
        last = in.readLong();
        // Unlike patDOB below, a missing lastUpdated or created is replaced with the time of
        // unparceling. Example: an object with created == null is written as -1 and comes back
        // with created set to the moment this constructor runs, so null never survives a round
        // trip for these two fields.
        if (last == -1)
            lastUpdated = new Date();
        else
            lastUpdated = new Date(last);
        last = in.readLong();
        if (last == -1)
            created = new Date();
        else
            created = new Date(last);
        last = in.readLong();
        if (last == -1)
            patDOB = null;
        else
            patDOB = new Date(last);
        patId = in.readString();
        patName = in.readString();
        patPhone = in.readString();
        patGender = in.readString();
        patAddress = in.readString();
        testName = in.readString();
        category = in.readString();
        cost = in.readDouble();
        refId = in.readString();
        uniqueId = in.readString();
        id = in.readString();
        labId = in.readString();
        labAdminId = in.readString();
        docId = in.readString();
        hospId = in.readString();
        labRemarks = in.readString();
        docRemarks = in.readString();
        // Passing PatientLabTest's class loader lets Parcel locate the class named for each
        // element and use its CREATOR.
        tests = in.readArrayList(PatientLabTest.class.getClassLoader());
        billId = in.readString();
    }

    public int getTestSeqNumber() {
        return testSeqNumber;
    }

    public void setTestSeqNumber(int testSeqNumber) {
        this.testSeqNumber = testSeqNumber;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    /**
     * Returns the live list, so changes made through it affect this object directly.
     */
    public List<PatientLabTest> getTests() {
        return tests;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getLabId() {
        return labId;
    }

    public void setLabId(String labId) {
        this.labId = labId;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public double getCost() {
        return cost;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public String getPatId() {
        return patId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getTestName() {
        return testName;
    }

    public void setTests(List<PatientLabTest> tests) {
        this.tests = tests;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getRefId() {
        return refId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDocRemarks() {
        return docRemarks;
    }

    public void setDocRemarks(String docRemarks) {
        this.docRemarks = docRemarks;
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

    public String getLabAdminId() {
        return labAdminId;
    }

    public void setLabAdminId(String labAdminId) {
        this.labAdminId = labAdminId;
    }

    public String getLabRemarks() {
        return labRemarks;
    }

    public void setLabRemarks(String labRemarks) {
        this.labRemarks = labRemarks;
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

    public String getPatAddress() {
        return patAddress;
    }

    public void setPatAddress(String patAddress) {
        this.patAddress = patAddress;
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

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }


    /**
     * Returns 0 because nothing in the parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in exactly the order the Parcel constructor reads them, and flags is ignored.
     * Any new field must be inserted at the same position on both sides, or every later read will
     * shift.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null date is written as -1, and a present date as its getTime() value.
        if (lastUpdated == null)
            dest.writeLong(-1);
        else
            dest.writeLong(lastUpdated.getTime());
        if (created == null)
            dest.writeLong(-1);
        else
            dest.writeLong(created.getTime());
        if (patDOB == null)
            dest.writeLong(-1);
        else
            dest.writeLong(patDOB.getTime());
        dest.writeString(patId);
        dest.writeString(patName);
        dest.writeString(patPhone);
        dest.writeString(patGender);
        dest.writeString(patAddress);
        dest.writeString(testName);
        dest.writeString(category);
        dest.writeDouble(cost);
        dest.writeString(refId);
        dest.writeString(uniqueId);
        dest.writeString(id);
        dest.writeString(labId);
        dest.writeString(labAdminId);
        dest.writeString(docId);
        dest.writeString(hospId);
        dest.writeString(labRemarks);
        dest.writeString(docRemarks);
        // writeList writes each PatientLabTest through its own writeToParcel together with its
        // class name. The reader resolves that name with the class loader passed to readArrayList.
        dest.writeList(tests);
        dest.writeString(billId);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * One result row: parameter name, unit, measured value, reference range bounds, extra range
     * text, remarks and a subheader. All are kept as strings, so no numeric parsing happens here.
     * It is static, so its CREATOR can build instances without an enclosing PatientLabTestRef.
     */
    public static class PatientLabTest implements Parcelable {
        public static final Creator CREATOR = new Creator() {
            @Override
            public PatientLabTest createFromParcel(Parcel in) {
                return new PatientLabTest(in);
            }

            @Override
            public PatientLabTest[] newArray(int size) {
                return new PatientLabTest[size];
            }
        };
        String param;
        String unit;
        String value;
        String labRemarks;
        String docRemarks;
        String rangeMin;
        String rangeMax;
        String additionalRangeInfo;
        /**
         * Not written to the parcel, so subHeader comes back null after a round trip.
         */
        String subHeader;

        public String getAdditionalRangeInfo() {
            return additionalRangeInfo;
        }

        public void setAdditionalRangeInfo(String additionalRangeInfo) {
            this.additionalRangeInfo = additionalRangeInfo;
        }

        public String getSubHeader() {
            return subHeader;
        }

        public void setSubHeader(String subHeader) {
            this.subHeader = subHeader;
        }

        public String getParam() {
            return param;
        }

        public void setParam(String param) {
            this.param = param;
        }

        public String getRangeMax() {
            return rangeMax;
        }

        public void setRangeMax(String rangeMax) {
            this.rangeMax = rangeMax;
        }

        public String getRangeMin() {
            return rangeMin;
        }

        public void setRangeMin(String rangeMin) {
            this.rangeMin = rangeMin;
        }

        public String getLabRemarks() {
            return labRemarks;
        }

        public void setLabRemarks(String labRemarks) {
            this.labRemarks = labRemarks;
        }

        public String getDocRemarks() {
            return docRemarks;
        }

        public void setDocRemarks(String docRemarks) {
            this.docRemarks = docRemarks;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes eight strings in the order the Parcel constructor reads them, leaving out
         * subHeader.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(param);
            dest.writeString(unit);
            dest.writeString(value);
            dest.writeString(rangeMin);
            dest.writeString(rangeMax);
            dest.writeString(labRemarks);
            dest.writeString(docRemarks);
            dest.writeString(additionalRangeInfo);
        }

        /**
         * Reads the same eight strings in writeToParcel's order.
         */
        public PatientLabTest(Parcel in) {
            param = in.readString();
            unit = in.readString();
            value = in.readString();
            rangeMin = in.readString();
            rangeMax = in.readString();
            labRemarks = in.readString();
            docRemarks = in.readString();
            additionalRangeInfo = in.readString();
        }

        /**
         * Leaves every field null.
         */
        public PatientLabTest() {
        }
    }
}
