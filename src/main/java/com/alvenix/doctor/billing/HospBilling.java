/*
 * Plain data holders for a hospital bill and its line items, sent as the JSON request body when
 * BillSlotActivity saves a bill. HospBilling carries the header (patient, record, module,
 * beneficiary, remarks, totals) and a list of HospBillItem entries. Each entry holds one charge
 * with its cost, amount received, category and mapping id. Gson maps fields to JSON keys by name,
 * so renaming a field changes the payload.
 */
package com.alvenix.doctor.billing;

import java.util.Date;
import java.util.List;

public class HospBilling {
    /**
     * _id, billId, billCounter, logUserId and logTime are not set by BillSlotActivity, so a new
     * bill goes out with them null or 0; by default Gson leaves the null ones out of the JSON.
     */
    private String _id;
    private String billId;
    private int billCounter;
    private String logUserId;
    private Date logTime;
    private String patId;
    private String patName;
    private String recordId;
    private String module;
    /**
     * remarks and reportStatus are package-private, unlike most fields, but Gson serializes them
     * all the same. BillSlotActivity fills remarks from the notes field and appends a date when
     * resubmitting.
     */
    String remarks;
    String reportStatus;
    private String patPhone;
    /**
     * The totals have getters only, so they stay 0 unless filled reflectively, as Gson does when
     * reading JSON; nothing here computes them from the items.
     */
    private float totalCost;
    private float totalDiscount;
    private float totalGST;
    private float netTotalPaymentReceived;
    private float totalOnlinePaymentReceived;
    private String billingBeneficiary;
    /**
     * Holds whatever list is passed to setItems, by reference. BillSlotActivity passes its
     * billItems, so items added after that call still go out with the bill.
     */
    List<HospBillItem> items;



    public float getTotalCost() {
        return totalCost;
    }

    public float getTotalDiscount() {
        return totalDiscount;
    }

    public float getTotalGST() {
        return totalGST;
    }

    public float getNetTotalPaymentReceived() {
        return netTotalPaymentReceived;
    }

    public float getTotalOnlinePaymentReceived() {
        return totalOnlinePaymentReceived;
    }

    public String getPatPhone() {
        return patPhone;
    }

    public void setPatPhone(String patPhone) {
        this.patPhone = patPhone;
    }

    public String getBillingBeneficiary() {
        return billingBeneficiary;
    }

    public void setBillingBeneficiary(String billingBeneficiary) {
        this.billingBeneficiary = billingBeneficiary;
    }

    public String getPatName() {
        return patName;
    }

    public void setPatName(String patName) {
        this.patName = patName;
    }

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public int getBillCounter() {
        return billCounter;
    }

    public void setBillCounter(int billCounter) {
        this.billCounter = billCounter;
    }

    public String getLogUserId() {
        return logUserId;
    }

    public void setLogUserId(String logUserId) {
        this.logUserId = logUserId;
    }

    public Date getLogTime() {
        return logTime;
    }

    public void setLogTime(Date logTime) {
        this.logTime = logTime;
    }

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public List<HospBillItem> getItems() {
        return items;
    }

    public void setItems(List<HospBillItem> items) {
        this.items = items;
    }

    /**
     * One charge line of a bill. BillSlotActivity sets category to 3, mapping_id to the slot id,
     * billType to the chosen service name, and the same amount into cost and amt_received.
     */
    public static final class HospBillItem {
        private String mapping_id;
        private String billType;
        private float cost;
        /**
         * discount, roundOff, gst, amountOnline, paymentMode, staffID and remarks are not set when
         * BillSlotActivity adds an item, so they are sent as 0, or left out as nulls.
         */
        private float discount;
        private float roundOff;
        private float gst;
        private float amountOnline;
        private int category;
        private String paymentMode;
        private String staffID;
        private String remarks;
        private float amt_received;
        private String billingBeneficiary;

        public float getAmt_received() {
            return amt_received;
        }

        public void setAmt_received(float amt_received) {
            this.amt_received = amt_received;
        }

        public String getBillingBeneficiary() {
            return billingBeneficiary;
        }

        public void setBillingBeneficiary(String billingBeneficiary) {
            this.billingBeneficiary = billingBeneficiary;
        }


        /**
         * Shown as the amount in each row of the bill list.
         */
        public float getCost() {
            return cost;
        }

        public void setCost(float cost) {
            this.cost = cost;
        }

        public float getRoundOff() {
            return roundOff;
        }

        public void setRoundOff(float roundOff) {
            this.roundOff = roundOff;
        }

        public float getGst() {
            return gst;
        }

        public void setGst(float gst) {
            this.gst = gst;
        }

        public float getAmountOnline() {
            return amountOnline;
        }

        public void setAmountOnline(float amountOnline) {
            this.amountOnline = amountOnline;
        }

        public int getCategory() {
            return category;
        }

        public void setCategory(int category) {
            this.category = category;
        }

        public String getBillType() {
            return billType;
        }

        public void setBillType(String billType) {
            this.billType = billType;
        }

        public String getPaymentMode() {
            return paymentMode;
        }

        public void setPaymentMode(String paymentMode) {
            this.paymentMode = paymentMode;
        }

        public float getDiscount() {
            return discount;
        }

        public void setDiscount(float discount) {
            this.discount = discount;
        }

        public String getStaffID() {
            return staffID;
        }

        public void setStaffID(String staffID) {
            this.staffID = staffID;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        public String getMapping_id() {
            return mapping_id;
        }

        public void setMapping_id(String mapping_id) {
            this.mapping_id = mapping_id;
        }
    }
}
