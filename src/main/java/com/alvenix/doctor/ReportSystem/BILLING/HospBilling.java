/*
 * Holds one hospital bill as returned by the billing report service: who logged it and when, the
 * patient, the module, an ACTIVE or DELETED status, bill-level totals and a list of line items.
 * The report fragment fills a list of these with Gson from the server's JSON array, so each field
 * is set by matching its name to a JSON key, not through the setters. The totals are stored as
 * received and are never computed from the items here. The fragment reads both the totals and the
 * items to build its report table.
 */
package com.alvenix.doctor.ReportSystem.BILLING;

import java.util.Date;
import java.util.List;

public class HospBilling {

    /**
     * Gson fills this by field name, so the underscore spelling is what ties it to the incoming
     * key; renaming any field here changes which JSON value lands in it.
     */
    private String _id;
    private  String billId;
    /**
     * Stays 0 when the JSON has no such key, since Gson leaves unmatched primitive fields at their
     * defaults.
     */
    private  int billCounter;
    private  String logUserId;
    /**
     * The fragment parses this with the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z', so a server
     * timestamp in another shape makes the whole list fail to parse.
     */
    private  Date logTime;
    private  String patId;
    private  String recordId;
    private  String  patName;
    private String patPhone;


    private String module;
    /**
     * The fragment compares this with equals against its ACTIVE or DELETED filter, so the match is
     * exact and case-sensitive, and each bill it walks needs a non-null status.
     */
    String  reportStatus; //ACTIVE , DELETED
    String remarks;


    /**
     * Totals have getters but no setters, so only deserialization gives them values; the fragment
     * derives a subtotal from them as cost minus discount plus GST, for example 100 - 10 + 18 =
     * 108.
     */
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



    /**
     * Float amounts default to 0 when absent, so a bill with no total fields still adds zero to
     * the fragment's sums.
     */
    private float  totalCost;
    private float  totalDiscount;
    private float  totalGST;
    private float  totalOnlinePaymentReceived;
    private float  netTotalPaymentReceived;


    /**
     * Carries a doctor id; the fragment shows the logged-in doctor's uppercased name when this
     * equals that doctor's id and shows the raw id otherwise.
     */
    private String billingBeneficiary;

    public HospBilling() {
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

    public void set_id(String _id) { this._id = _id;  }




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



    /**
     * The fragment loops over this list for every bill it shows, building a nested item table from
     * it.
     */
    List<HospBillItem> items;

    public List<HospBillItem> getItems() {
        return items;
    }

    public void setItems(List<HospBillItem> items) {
        this.items = items;
    }



    /**
     * One line of a bill; the fragment shows each item's payment as cost + gst - (discount +
     * roundOff), so cost 500, gst 90, discount 50 and roundOff 0.5 give a discount cell of 50.5
     * and a payment of 539.5.
     */
    public static final class HospBillItem {
        private String billType;
        /**
         * Integer category code kept as received.
         */
        private int category;


        private float cost ;
        private float roundOff;
        private float gst;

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

        /**
         * Online part of this item's payment, kept as received and not used in the fragment's item
         * arithmetic.
         */
        private float amountOnline;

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




        /**
         * Payment mode text as received; the fragment does not display it.
         */
        private String  paymentMode;
        private float discount ;
        private String staffID;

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


        private String remarks;

        /**
         * Filled by Gson from a key spelled exactly mapping_id.
         */
        private String mapping_id;

        public String getMapping_id() {
            return mapping_id;
        }

        public void setMapping_id(String mapping_id) {
            this.mapping_id = mapping_id;
        }
    }
}
