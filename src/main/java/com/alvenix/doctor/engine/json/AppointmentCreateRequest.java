/*
 * A request body that is filled in through setters before it is sent. It carries the hospital and
 * doctor details, a time window and a day range, the slot count, fees, starting token, visibility,
 * type, cutoff and week days. Only the four Date fields can be read back. This class does not
 * check that the ranges run forward or that the counts are positive.
 */
package com.alvenix.doctor.engine.json;

import java.util.ArrayList;
import java.util.Date;

/**
 * Body of doctorMakeSlots/: the sessions to create for a doctor at a hospital.
 */
public class AppointmentCreateRequest {

    private String hospId;
    private String hospName;
    private String hospLoc;
    private String docId;
    private String docName;
    private String docSpeciality;
    /**
     * timeFrom and timeTo bound a time window, while dayFrom and dayTo bound the run of days it
     * covers. Ranges are not checked here.
     */
    private Date timeFrom;
    private Date timeTo;
    private Date dayFrom;
    private Date dayTo;
    /**
     * Ints with no range check; this class accepts zero or negative values.
     */
    private int slots;
    private float consFees;
    private int startToken;
    /**
     * A primitive boolean, so it is false unless set.
     */
    private boolean visibleToPatients;
    private String appoType;
    /**
     * A long count of minutes, 0 unless set.
     */
    private long cutoffMin;
    /**
     * Week days are plain Integers; this class does not check their range or remove duplicates.
     */
    private ArrayList<Integer> weekDays;

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public void setHospName(String hospName) {
        this.hospName = hospName;
    }

    public void setHospLoc(String hospLoc) {
        this.hospLoc = hospLoc;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public void setDocSpeciality(String docSpeciality) {
        this.docSpeciality = docSpeciality;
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

    public Date getDayFrom() {
        return dayFrom;
    }

    public void setDayFrom(Date dayFrom) {
        this.dayFrom = dayFrom;
    }

    public Date getDayTo() {
        return dayTo;
    }

    public void setDayTo(Date dayTo) {
        this.dayTo = dayTo;
    }

    public void setSlots(int slots) {
        this.slots = slots;
    }

    public void setConsFees(float consFees) {
        this.consFees = consFees;
    }

    public void setStartToken(int startToken) {
        this.startToken = startToken;
    }

    public void setVisibleToPatients(boolean visibleToPatients) {
        this.visibleToPatients = visibleToPatients;
    }

    public void setAppoType(String appoType) {
        this.appoType = appoType;
    }

    public void setCutoffMin(long cutoffMin) {
        this.cutoffMin = cutoffMin;
    }

    public void setWeekDays(ArrayList<Integer> weekDays) {
        this.weekDays = weekDays;
    }
}
