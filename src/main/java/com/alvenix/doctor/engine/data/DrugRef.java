/*
 * Groups a reference id and name with its list of DrugDetails, read from JSON through Gson and
 * parcelled as id, name, then the whole drug list. Each drug in that list is rebuilt through
 * DrugDetails.CREATOR, which in turn rebuilds its schedules, so one parcel carries the full nested
 * tree.
 */
package com.alvenix.doctor.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DrugRef implements Parcelable {

    @Expose
    @SerializedName("drugRefId")
    private String drugRefId;

    @Expose
    @SerializedName("drugs")
    private List<DrugDetails> drugs = new ArrayList<>();

    @Expose
    @SerializedName("refName")
    private String refName;

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDrugRefId() {
        return drugRefId;
    }

    public void setDrugRefId(String drugRefId) {
        this.drugRefId = drugRefId;
    }

    public String getRefName() {
        return refName;
    }

    public void setRefName(String refName) {
        this.refName = refName;
    }

    public List<DrugDetails> getDrugs() {
        return drugs;
    }

    public void setDrugs(List<DrugDetails> drugs) {
        this.drugs = drugs;
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public DrugRef createFromParcel(Parcel in) {
            return new DrugRef(in);
        }

        public DrugRef[] newArray(int size) {
            return new DrugRef[size];
        }
    };

    public DrugRef(){
    }

    public DrugRef(Parcel in) {
        drugRefId = in.readString();
        refName = in.readString();
        // Passing DrugDetails' class loader lets Android resolve the class name written for each
        // element; a null list written by writeList comes back as null.
        drugs = in.readArrayList(DrugDetails.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(drugRefId);
        dest.writeString(refName);
        dest.writeList(drugs);
    }
}
