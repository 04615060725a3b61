/*
 * Plain data holder for one medicine record, carrying identity, pricing, tax, classification and
 * shelf fields, each behind a getter and setter that only reads or writes its field. Gson fills
 * and writes it by reflection, so field names serve as JSON keys, except the id, which is mapped
 * to "_id". No method validates or derives any value.
 */
package com.alvenix.doctor.engine.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PharmacyMedicine {
	@Expose(serialize = true, deserialize = true)
	@SerializedName("_id")
	private String    medicineId;
    /**
     * Every field without SerializedName is mapped by its exact Java name, so renaming one,
     * including usagePatern or contentqty, changes the JSON key it reads and writes.
     */
    private String    medicineName;
    private String    manufacturer;
    /**
     * Missing keys leave the Java defaults: 0 for mrp and the other numbers, false for the flags
     * and null for the strings.
     */
    private float     mrp;
    private boolean   scheduleH1;
    private String    category;
    private String    subCategory;
    private String    groupName;
    private String    contents;
    private String    contentqty;
    private boolean   nrx;
    private boolean   controlled;
	private String    usagePatern;
	private String    remarks;
	private String    rack;
	private boolean   banned;
	private int       packSize;
	/**
	 * The four tax figures are stored separately and nothing here keeps them consistent, so
	 * setting gst leaves cgst, igst and sgst unchanged.
	 */
	private float     gst;
	private float     cgst;
	private float     igst;
	private float     sgst;
	private String    usedfor;
	private int       minQtyTrigger;
	
	
	/**
	 * Returns the stored trigger as is, which is 0 when it was never set or was absent from the
	 * JSON.
	 */
	public int getMinQtyTrigger() {
		return minQtyTrigger;
	}
	public void setMinQtyTrigger(int minQtyTrigger) {
		this.minQtyTrigger = minQtyTrigger;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public float getMrp() {
		return mrp;
	}
	public void setMrp(float mrp) {
		this.mrp = mrp;
	}

	public String getMedicineId() {
		return medicineId;
	}

	public void setMedicineId(String medicineId) {
		this.medicineId = medicineId;
	}

	public String getMedicineName() {
		return medicineName;
	}

	public void setMedicineName(String medicineName) {
		this.medicineName = medicineName;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public boolean isScheduleH1() {
		return scheduleH1;
	}

	public void setScheduleH1(boolean scheduleH1) {
		this.scheduleH1 = scheduleH1;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getContentqty() {
		return contentqty;
	}

	public void setContentqty(String contentqty) {
		this.contentqty = contentqty;
	}

	public boolean isNrx() {
		return nrx;
	}

	public void setNrx(boolean nrx) {
		this.nrx = nrx;
	}

	public boolean isControlled() {
		return controlled;
	}

	public void setControlled(boolean controlled) {
		this.controlled = controlled;
	}
	
	public String getUsagePatern() {
		return usagePatern;
	}
	
	public void setUsagePatern(String usagePatern) {
		this.usagePatern = usagePatern;
	}

	public String getRack() {
		return rack;
	}

	public void setRack(String rack) {
		this.rack = rack;
	}

	public boolean isBanned() {
		return banned;
	}

	public void setBanned(boolean banned) {
		this.banned = banned;
	}

	public int getPackSize() {
		return packSize;
	}

	public void setPackSize(int packSize) {
		this.packSize = packSize;
	}

	public float getGst() {
		return gst;
	}

	public void setGst(float gst) {
		this.gst = gst;
	}
	
	public float getCgst() {
		return cgst;
	}

	public void setCgst(float cgst) {
		this.cgst = cgst;
	}

	public float getIgst() {
		return igst;
	}

	public void setIgst(float igst) {
		this.igst = igst;
	}

	public float getSgst() {
		return sgst;
	}

	public void setSgst(float sgst) {
		this.sgst = sgst;
	}

	public String getUsedfor() {
		return usedfor;
	}

	public void setUsedfor(String usedfor) {
		this.usedfor = usedfor;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

}
