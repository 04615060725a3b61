/*
 * Holds one row of outpatient consultation counts for one doctor, hospital, year and month.
 * ReportOPDConsultSummaryFragment fills a list of these from the server's "data" JSON array
 * through Gson, which matches JSON keys to these field names. It then reads the getters to build
 * table rows and adds the six counters into a TOTAL row. Each field is a plain value with a getter
 * and setter and no checks or defaults beyond Java's zero and null.
 */
package com.alvenix.doctor.ReportSystem.OPD;

public class OPDConsultStats {
    int thruBooking;
    int walkin;
    int consult;
    int review;
    int noshow;
    int cancelled;
    String docId;
    int year;
    int month;
    String hospId;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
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

    public int getNoshow() {
        return noshow;
    }

    public void setNoshow(int noshow) {
        this.noshow = noshow;
    }

    public int getCancelled() {
        return cancelled;
    }

    public void setCancelled(int cancelled) {
        this.cancelled = cancelled;
    }

    public int getConsult() {
        return consult;
    }

    public void setConsult(int consult) {
        this.consult = consult;
    }

    public int getReview() {
        return review;
    }

    public void setReview(int review) {
        this.review = review;
    }

    public int getThruBooking() {
        return thruBooking;
    }

    public void setThruBooking(int thruBooking) {
        this.thruBooking = thruBooking;
    }

    public int getWalkin() {
        return walkin;
    }

    public void setWalkin(int walkin) {
        this.walkin = walkin;
    }
}
