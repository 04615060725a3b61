/*
 * Holds one drug reference: an id, a name and a list of DrugDetails. Gson fills it from the JSON
 * keys "_id", "refName" and "drugs", and Android passes it between components as a Parcelable.
 * writeToParcel writes the id, the name and then the list, and the Parcel constructor reads them
 * back in that same order, so the two must always change together.
 */
package com.alvenix.doctor.InPatient.engine.phr;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvenix.doctor.engine.data.DrugDetails;

import java.util.ArrayList;
import java.util.List;

public class DrugRef implements Parcelable {

    @SerializedName("_id")
    @Expose
    private String drugRefId;
    @SerializedName("refName")
    @Expose
    private String refName;
    @SerializedName("drugs")
    @Expose
    private List<DrugDetails> drugs = new ArrayList<>();

    public DrugRef() {
    }

    public DrugRef(Parcel in) {
        this.drugRefId = in.readString();
        this.refName = in.readString();
        // The DrugDetails class loader lets the Parcel recreate each element of the list. The
        // three reads must keep the order used in writeToParcel, or fields get swapped or the read
        // fails.
        this.drugs = in.readArrayList(DrugDetails.class.getClassLoader());
    }

    /**
     * 
     * @return
     *     The drugRefId
     */
    public String getDrugRefId() {
        return drugRefId;
    }

    /**
     * 
     * @param drugRefId
     *     The _id
     */
    public void setDrugRefId(String drugRefId) {
        this.drugRefId = drugRefId;
    }

    /**
     * 
     * @return
     *     The refName
     */
    public String getRefName() {
        return refName;
    }

    /**
     * 
     * @param refName
     *     The refName
     */
    public void setRefName(String refName) {
        this.refName = refName;
    }

    /**
     * 
     * @return
     *     The drugs
     */
    public List<DrugDetails> getDrugs() {
        return drugs;
    }

    /**
     * 
     * @param drugs
     *     The drugs
     */
    public void setDrugs(List<DrugDetails> drugs) {
        this.drugs = drugs;
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written by writeToParcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.drugRefId);
        parcel.writeString(this.refName);
        // writeList writes each element according to its runtime type, so every DrugDetails in the
        // list must be a type Parcel can write.
        parcel.writeList(this.drugs);
    }

    /**
     * Android looks up this public static field to rebuild a DrugRef from a Parcel, for example
     * when DrugSyncService calls getParcelableExtra.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public DrugRef createFromParcel(Parcel parcel) {
            return new DrugRef(parcel);
        }

        @Override
        public DrugRef[] newArray(int i) {
            return new DrugRef[i];
        }
    };
}
