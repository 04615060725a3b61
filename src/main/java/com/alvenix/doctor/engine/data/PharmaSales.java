/*
 * Holds one pharmacy sale: patient and doctor identity, purchase date, bill id and total, and a
 * list of sold drug lines with batch, dates, prices, taxes, quantity, discount and line total.
 * Only getters are present and no shown method assigns a field. Each value therefore stays at its
 * default (null or 0) unless it is filled from outside these methods.
 */
package com.alvenix.doctor.engine.data;

import java.util.Date;
import java.util.List;

public class PharmaSales {
    private String PatId;
    private String PatName;
    private String PatPhone;
    private String docName;
    private String docId;
    private Date purchaseDate;
    private float totalBillAmount;
    private String billId;
    /**
     * Null until filled. getDrugList returns the stored list itself, not a copy.
     */
    private List<PharmaSaleDrugs> drugList;

    public String getBillId() {
        return billId;
    }

    public String getPatId() {
        return PatId;
    }

    public String getPatName() {
        return PatName;
    }

    public String getPatPhone() {
        return PatPhone;
    }

    public String getDocName() {
        return docName;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public float getTotalBillAmount() {
        return totalBillAmount;
    }

    public String getDocId() {
        return docId;
    }

    public List<PharmaSaleDrugs> getDrugList() {
        return drugList;
    }

    /**
     * A non-static inner class, so each instance holds a reference to an enclosing PharmaSales and
     * cannot be created without one.
     */
    public class PharmaSaleDrugs {
        private String medicineName;
        private String manuf;
        private String batchId;
        private Date manufactureredDate;
        private Date expiryDate;
        /**
         * All price, tax, quantity and amount figures are float, so they hold binary
         * approximations rather than exact decimals.
         */
        private float MRP;
        private float RP;
        private float gst;
        private float cgst;
        private float igst;
        private float sgst;
        private float purchasedQty;
        private float discount;
        private float totalAmount;

        public String getMedicineName() {
            return medicineName;
        }

        public String getManuf() {
            return manuf;
        }

        public String getBatchId() {
            return batchId;
        }

        public Date getManufactureredDate() {
            return manufactureredDate;
        }

        public Date getExpiryDate() {
            return expiryDate;
        }

        public float getMRP() {
            return MRP;
        }

        public float getRP() {
            return RP;
        }

        public float getGst() {
            return gst;
        }

        public float getCgst() {
            return cgst;
        }

        public float getIgst() {
            return igst;
        }

        public float getSgst() {
            return sgst;
        }

        public float getPurchasedQty() {
            return purchasedQty;
        }

        public float getDiscount() {
            return discount;
        }

        public float getTotalAmount() {
            return totalAmount;
        }
    }
}
