/*
 * A plain settings holder that carries display, tracker and sync options as mutable fields, each
 * with a default set at construction. It has no logic of its own: each getter returns its field
 * unchanged, and each setter overwrites it without range, null or consistency checks. Callers must
 * supply sensible values themselves, and two instances share nothing.
 */
package com.alvenix.doctor.settings;

public class AdvanceSettings  {

    /**
     * Defaults to 55. The setter accepts any int, including zero or a negative number.
     */
    private int dentalTableWidth=55;
    /**
     * Defaults to false. Like every boolean here without an initializer elsewhere, it stays at its
     * declared default until a setter runs.
     */
    private boolean standAloneVersion=false;
    /**
     * Defaults to 9. The accessors keep the underscore in their names, so getDental_radius and
     * setDental_radius must be called with that exact spelling.
     */
    private int dental_radius=9;
    private boolean consultListHiden=false;
    private boolean cleanupFeatureEnabled=false;
    /**
     * The accessors repeat this spelling (isAdvanseSettingDisabled, setAdvanseSettingDisabled), so
     * renaming the field alone leaves the method names as they are.
     */
    private boolean advanseSettingDisabled =false;
    private boolean markedDeleteListHidden=false;
    private boolean linkwithPharmaDB=false;
    private boolean showMedicineContent=false;
    private int templateSyncFrequnecy=1;
    private boolean generalActivityTracker=false;
    /**
     * Four of the trackers start enabled: this one, prescriptionTracker, patNotesTracker and
     * patHistoryTracker. Every other tracker starts disabled.
     */
    private boolean csTracker=true;
    private boolean prescriptionTracker=true;
    private boolean patNotesTracker =true;
    private boolean patHistoryTracker =true;
    private boolean labTracker =false;
    private boolean vitalTracker =false;
    private boolean sendSmsEnabled =false;
    /**
     * Has no initializer, so it is null until setDefaultSMSText runs. Readers must allow for null,
     * not just for an empty string.
     */
    private String defaultSMSText;
    private boolean diagnosisTracker =false;
    private boolean vaccinationTracker =false;
    private boolean dentalTracker =false;
    /**
     * Both booking window fields have no initializer, so they read 0 until set. Nothing here
     * enforces a sign or an upper bound.
     */
    private int bookingStatusWindowPriorDays;
    private int bookingStatusWindowFutureDays;

    /**
     * Null until set. The setter stores whatever string it is given.
     */
    private String viewOptions;


    /**
     * A hex literal whose top byte is zero, so the value fits in 24 bits: 0XCCD8FF is 13,424,895.
     * The two other background fields below follow the same form. The setter stores any int as
     * given, including values that use the top byte.
     */
    private int patientHistoryBg =0XCCD8FF;
    /**
     * Paired with the int above. It defaults to true, as its two siblings do.
     */
    private boolean patientHistoryIsBlack =true;

    private int patientNoteBg =0XD9F2E6;
    private boolean patientNoteIsBlack =true;

    private int patientObsBg =0XE0E0EB;
    private boolean patientObsIsBlack =true;

    /**
     * Defaults to false and is read and written only through its own getter and setter.
     */
    private boolean downloadPatVitalsAutomatically=false;


    /**
     * Starts as the string "HISTORY". The setter accepts any string, null included, with no check
     * against a known set of values.
     */
    private String defaultTab="HISTORY";
    /**
     * Reached through getDefaultScheduleSetting and setDefaultScheduleSetting, whose names differ
     * from the field's name. Searching for the field name alone will not find its callers.
     */
    private int defaultScheduleMedicineGuideSetting=0;

    public int getDentalTableWidth() {
        return dentalTableWidth;
    }

    public void setDentalTableWidth(int dentalTableWidth) {
        this.dentalTableWidth = dentalTableWidth;
    }

    public int getDental_radius() {
        return dental_radius;
    }

    public void setDental_radius(int dental_radius) {
        this.dental_radius = dental_radius;
    }

    public boolean isGeneralActivityTracker() {
        return generalActivityTracker;
    }

    public void setGeneralActivityTracker(boolean generalActivityTracker) {
        this.generalActivityTracker = generalActivityTracker;
    }

    public int getPatientHistoryBg() {
        return patientHistoryBg;
    }

    public void setPatientHistoryBg(int patientHistoryBg) {
        this.patientHistoryBg = patientHistoryBg;
    }

    public boolean isPatientHistoryIsBlack() {
        return patientHistoryIsBlack;
    }

    public void setPatientHistoryIsBlack(boolean patientHistoryIsBlack) {
        this.patientHistoryIsBlack = patientHistoryIsBlack;
    }

    public int getPatientNoteBg() {
        return patientNoteBg;
    }

    public void setPatientNoteBg(int patientNoteBg) {
        this.patientNoteBg = patientNoteBg;
    }

    public boolean isPatientNoteIsBlack() {
        return patientNoteIsBlack;
    }

    public void setPatientNoteIsBlack(boolean patientNoteIsBlack) {
        this.patientNoteIsBlack = patientNoteIsBlack;
    }

    public int getPatientObsBg() {
        return patientObsBg;
    }

    public void setPatientObsBg(int patientObsBg) {
        this.patientObsBg = patientObsBg;
    }

    public boolean isPatientObsIsBlack() {
        return patientObsIsBlack;
    }

    public void setPatientObsIsBlack(boolean patientObsIsBlack) {
        this.patientObsIsBlack = patientObsIsBlack;
    }

    public boolean isVitalTracker() {
        return vitalTracker;
    }

    public void setVitalTracker(boolean vitalTracker) {
        this.vitalTracker = vitalTracker;
    }

    public boolean isCsTracker() {
        return csTracker;
    }

    public void setCsTracker(boolean csTracker) {
        this.csTracker = csTracker;
    }

    public boolean isPrescriptionTracker() {
        return prescriptionTracker;
    }

    public void setPrescriptionTracker(boolean prescriptionTracker) {
        this.prescriptionTracker = prescriptionTracker;
    }

    public boolean isPatNotesTracker() {
        return patNotesTracker;
    }

    public void setPatNotesTracker(boolean patNotesTracker) {
        this.patNotesTracker = patNotesTracker;
    }

    public boolean isPatHistoryTracker() {
        return patHistoryTracker;
    }

    public void setPatHistoryTracker(boolean patHistoryTracker) {
        this.patHistoryTracker = patHistoryTracker;
    }

    public boolean isLabTracker() {
        return labTracker;
    }

    public void setLabTracker(boolean labTracker) {
        this.labTracker = labTracker;
    }

    public boolean isDiagnosisTracker() {
        return diagnosisTracker;
    }

    public void setDiagnosisTracker(boolean diagnosisTracker) {
        this.diagnosisTracker = diagnosisTracker;
    }

    public boolean isVaccinationTracker() {
        return vaccinationTracker;
    }

    public void setVaccinationTracker(boolean vaccinationTracker) {
        this.vaccinationTracker = vaccinationTracker;
    }

    public boolean isDentalTracker() {
        return dentalTracker;
    }

    public void setDentalTracker(boolean dentalTracker) {
        this.dentalTracker = dentalTracker;
    }
    public String getDefaultTab() {
        return defaultTab;
    }

    public void setDefaultTab(String defaultTab) {
        this.defaultTab = defaultTab;
    }
    public boolean isLinkwithPharmaDB() {
        return linkwithPharmaDB;
    }

    public void setLinkwithPharmaDB(boolean linkwithPharmaDB) {
        this.linkwithPharmaDB = linkwithPharmaDB;
    }

    /**
     * Returns defaultScheduleMedicineGuideSetting, which starts at 0.
     */
    public int getDefaultScheduleSetting() {
        return defaultScheduleMedicineGuideSetting;
    }

    public void setDefaultScheduleSetting(int defaultSchedule) {
        this.defaultScheduleMedicineGuideSetting = defaultSchedule;
    }

    public boolean isStandAloneVersion() {
        return standAloneVersion;
    }

    public void setStandAloneVersion(boolean standAloneVersion) {
        this.standAloneVersion = standAloneVersion;
    }

    public boolean isDownloadPatVitalsAutomatically() {
        return downloadPatVitalsAutomatically;
    }

    public void setDownloadPatVitalsAutomatically(boolean downloadPatVitalsAutomatically) {
        this.downloadPatVitalsAutomatically = downloadPatVitalsAutomatically;
    }

    /**
     * The name has a lowercase letter after "is", and its setter does the same after "set".
     * Callers must use these exact spellings.
     */
    public boolean issendSmsEnabled() {
        return sendSmsEnabled;
    }

    public void setsendSmsEnabled(boolean sendSmsEnabled) {
        this.sendSmsEnabled = sendSmsEnabled;
    }

    /**
     * Returns null if no text has been set yet.
     */
    public String getDefaultSMSText() {
        return defaultSMSText;
    }

    public void setDefaultSMSText(String defaultSMSText) {
        this.defaultSMSText = defaultSMSText;
    }

    public boolean isMarkedDeleteListHidden() {
        return markedDeleteListHidden;
    }

    public void setMarkedDeleteListHidden(boolean markedDeleteListHidden) {
        this.markedDeleteListHidden = markedDeleteListHidden;
    }

    public boolean isAdvanseSettingDisabled() {
        return advanseSettingDisabled;
    }

    public void setAdvanseSettingDisabled(boolean advanseSettingDisabled) {
        this.advanseSettingDisabled = advanseSettingDisabled;
    }

    public boolean isCleanupFeatureEnabled() {
        return cleanupFeatureEnabled;
    }

    public void setCleanupFeatureEnabled(boolean cleanupFeatureEnabled) {
        this.cleanupFeatureEnabled = cleanupFeatureEnabled;
    }

    public boolean isConsultListHiden() {
        return consultListHiden;
    }

    public void setConsultListHiden(boolean consultListHiden) {
        this.consultListHiden = consultListHiden;
    }

    public String getViewOptions() {
        return viewOptions;
    }

    public void setViewOptions(String viewOptions) {
        this.viewOptions = viewOptions;
    }

    public int getBookingStatusWindowPriorDays() {
        return bookingStatusWindowPriorDays;
    }

    public void setBookingStatusWindowPriorDays(int bookingStatusWindowPriorDays) {
        this.bookingStatusWindowPriorDays = bookingStatusWindowPriorDays;
    }

    public int getBookingStatusWindowFutureDays() {
        return bookingStatusWindowFutureDays;
    }

    public void setBookingStatusWindowFutureDays(int bookingStatusWindowFutureDays) {
        this.bookingStatusWindowFutureDays = bookingStatusWindowFutureDays;
    }
}
