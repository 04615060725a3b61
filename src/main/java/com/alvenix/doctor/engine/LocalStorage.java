/*
 * Keeps the app's persisted state in the default SharedPreferences of the context given to init.
 * This covers login identity, sync timestamps, display and billing settings and server addresses,
 * plus whole objects such as the doctor, patient, appointments and print or advanced settings,
 * which are turned into JSON with Gson. init creates one process-wide instance and getInstance
 * hands it out, so init must run before any caller uses getInstance, which otherwise returns null.
 * Every write goes through an editor that is committed at once. A few values (token, user id,
 * print options, prescription config and several sync times) are also cached in fields that their
 * getters fill on first read, and clearAll wipes the store and those fields together.
 */
package com.alvenix.doctor.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.Hospital;
import com.alvenix.doctor.engine.data.Nurse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.data.PrescriptionConfig;
import com.alvenix.doctor.engine.data.SyncTimer;
import com.alvenix.doctor.engine.print.PrintLocalOptions;
import com.alvenix.doctor.engine.print.PrintOptions;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.settings.AdvanceSettings;
import com.alvenix.doctor.vitals.patVitals;

import java.util.List;
import java.util.Map;

public class LocalStorage {

    private static final String TAG = "LocalStorage";
    /**
     * Preference key names. The stored text, not the constant's name, identifies a value on disk,
     * so changing one of these strings leaves values saved under the old key unreachable.
     */
    private static final String PRINT_OPTIONS = "printOptions";
    private static final String USER_TOKEN = "token";
    private static final String USER_ID = "userId";
    private static final String UPDATE_REQUIRED = "updateRequired";
    private static final String APPO_SYNC_TIME = "appoSyncZTime";
    private static final String OBS_SYNC_TIME = "obsSyncZTime";
    private static final String NOTES_SYNC_TIME = "notesSyncZTime";
    private static final String DIAGNOSTIC_TEMPLATE_SYNC_TIME = "appoSyncdiagnostic";
    private static final String VITAL_SYNC_TIME = "vitalSyncZTime";
    private static final String CREDIT = "cr";
    private static final String NO_CREDIT = "noCr";
    private static final String VITAL_SIGNS = "vitalSigns";
    private static final String STATS_SYNC_TIME = "statsSyncZTime";
    private static final String STATS_DRUG_SYNC_TIME = "statsDrugSyncZTime";
    private static final String DRUG_SYNC_TIME = "drugSyncZTime";


    /**
     * Package-visible key names for the serialized doctor and the prescription configuration.
     */
    static final String DOCTOR = "doctor";
    static final String DRUG_CONFIG = "drugInfo";
    /**
     * Backing store for every value here, set once in the constructor.
     */
    SharedPreferences mPrefernce;

    /**
     * Cached prescription configuration. getPrescriptionConfig fills it lazily and clearAll drops
     * it.
     */
    private PrescriptionConfig mPresConfig;

    /**
     * The single instance, null until init has run.
     */
    static LocalStorage mInstance;
    /**
     * In-memory copies of stored values. Their getters treat null or empty as not yet loaded and
     * read the preference then, so a value stored as empty is looked up again on every call.
     */
    private String token;
    private String userId;
    private PrintOptions printOptions;
    private String lastAppointmentsSyncTime;
    /**
     * Starts true, matching the default used when the preference is read.
     */
    private boolean updateRequired = true;
    private String lastNotesSyncTime;
    private String lastDrugSyncTime;
    private String lastObsSyncTime;
    private String mVSigns;
    private List<patVitals> vitalSigns;
    private String lastDrugStatsSyncTime;
    private boolean noCredit;
    private String lastStatsSyncTime;

    /**
     * Kept so PrescriptionConfig.init can be given a context when the configuration is loaded.
     */
    Context mContext;

    /**
     * Creates the instance on the first call only. Later calls are ignored even with another
     * context, so the first context decides which preferences are used. Being synchronized, two
     * threads calling at once cannot build two instances.
     */
    public static synchronized void init(Context context){
        if (mInstance == null){
            mInstance = new LocalStorage(context);
        }
    }

    /**
     * Not synchronized and never creates the instance. It returns whatever init stored, which is
     * null before init.
     */
    public static LocalStorage getInstance(){
        return mInstance;
    }

    /**
     * Private, so instances come only from init. The default shared preferences of the given
     * context become the store.
     */
    private LocalStorage(Context context){
        mContext = context;
        mPrefernce = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setLocation(String location){
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("Location", location);
        // commit writes synchronously before returning. Its boolean result is ignored here and in
        // every other write in this class.
        ed.commit();
    }

    public String getLocation(){
        // Empty string when no location has been saved.
        String location = mPrefernce.getString("Location", "");
        return location;
    }

    public void setLastMRReportSyncTime(String appoIds, String syncTime) {
        SharedPreferences.Editor ed = mPrefernce.edit();
        // The key is the prefix followed by the given ids. For example, ids "A7" gives the key
        // PAT_MR_REPORTA7, so each distinct ids string keeps its own time.
        ed.putString("PAT_MR_REPORT" + appoIds, syncTime);
        ed.commit();
    }

    public String getLastMRReportSyncTime(String appoIds) {
        // Null when nothing was saved under these ids.
        String lastMRReportSyncTime = mPrefernce.getString("PAT_MR_REPORT" + appoIds, null);
        return lastMRReportSyncTime;
    }

    public String getLastLabSyncTime(String hospIdOrPatId) {
        // Same prefix-plus-id key scheme as setLastLabSyncTime. Null when no time is stored for
        // that id.
        String lastLabSyncTime = mPrefernce.getString("LAB_HOSP_OR_PAT" + hospIdOrPatId, null);
        return lastLabSyncTime;
    }

    /**
     * Scans every stored key and removes those that begin with the lab prefix, so the times for
     * all hospitals and patients go in one commit. The match is on the prefix text alone, so any
     * other key starting with the same text would be removed too.
     */
    public void clearAllLastLabSyncTime(){
        SharedPreferences.Editor ed = mPrefernce.edit();
        Map<String,?> keys = mPrefernce.getAll();
        for(Map.Entry<String,?> entry : keys.entrySet()){
                if (entry.getKey().startsWith("LAB_HOSP_OR_PAT")){
                    // Removals are queued in the editor and only applied at commit, so the map
                    // being iterated is not changed inside the loop.
                    ed.remove(entry.getKey());
                }
        }
        ed.commit();
    }

    public void setLastLabSyncTime(String hospIdOrPatId, String syncTime) {
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("LAB_HOSP_OR_PAT" + hospIdOrPatId, syncTime);
        ed.commit();
    }

    public String getLastChatSyncTime() {
        // A single global key, not split by id like the lab and report times. Null when never set.
        String lastChatSyncTime = mPrefernce.getString("DOCTOR_CHAT", null);
        return lastChatSyncTime;
    }

    public void setLastChatSyncTime( String syncTime) {
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("DOCTOR_CHAT", syncTime);
        ed.commit();
    }

    /**
     * Reads the JSON list written by setAppointments. When the key is missing or was emptied by
     * clearAppointments, the text is empty and Gson returns null, so callers get null rather than
     * an empty list.
     */
    public List<PatientAppointment> getAppointments(){
        // The date pattern must match the one used when writing, or stored date fields would not
        // parse back.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String appoStr = mPrefernce.getString("appo", "");
        return gson.fromJson(appoStr, new TypeToken<List<PatientAppointment>>(){}.getType());
    }

    public void clearAppointments(){
        SharedPreferences.Editor ed = mPrefernce.edit();
        // Stores an empty string rather than removing the key, and getAppointments turns that into
        // null.
        ed.putString("appo", "");
        ed.commit();
    }

    public void setAppointments(List<PatientAppointment> saveAppo){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        // The whole list replaces any list saved before. A null list is written as the text null,
        // which also reads back as null.
        String appoArrStr = gson.toJson(saveAppo);
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("appo", appoArrStr);
        ed.commit();
    }

    public int getTokenDisplayPatName(){
        // Each of the three token display settings has its own default when never set: 1 here, 2
        // rows and text size 20 below.
        return mPrefernce.getInt("TOKEN_DISPLAY_PAT_NAME", 1);
    }

    public void setTokenDisplayPatName(int patName){
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putInt("TOKEN_DISPLAY_PAT_NAME", patName);
        ed.commit();
    }

    public int getTokenDisplayRows(){
        return mPrefernce.getInt("TOKEN_DISPLAY_ROW_CNT", 2);
    }

    public void setTokenDisplayRows(int tokenDisplayRows){
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putInt("TOKEN_DISPLAY_ROW_CNT", tokenDisplayRows);
        ed.commit();
    }

    public int getTokenDisplayTextSize(){
        return mPrefernce.getInt("TOKEN_DISPLAY_TXT_SIZE", 20);
    }

    public void setTokenDisplayTextSize(int tokenDisplayRows){
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putInt("TOKEN_DISPLAY_TXT_SIZE", tokenDisplayRows);
        ed.commit();
    }

    /**
     * Each filter string gets its own key. For example, filters "active" is stored under
     * PATIENT_SYNC_TIME_active, so different patient-list filters keep separate sync times.
     */
    public void setPatientsSyncTime(String filters, String syncTime) {
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("PATIENT_SYNC_TIME_" + filters, syncTime);
        ed.commit();
    }

    public String getPatientsSyncTime(String filters){
        // Returns the empty string, not null, when nothing is stored for that filter.
        String syncTime = mPrefernce.getString("PATIENT_SYNC_TIME_" + filters, "");
        return syncTime;
    }

    /**
     * A separate key family from setPatientsSyncTime, keyed by the filter text in the same way.
     */
    public void setPatientsSkipSyncTime(String filters, String syncTime) {
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("PATIENT_SKIP_SYNC_TIME_" + filters, syncTime);
        ed.commit();
    }

    public String getPatientsSkipSyncTime(String filters){
        String syncTime = mPrefernce.getString("PATIENT_SKIP_SYNC_TIME_" + filters, "");
        return syncTime;
    }

    /**
     * getLastPatientsSkip returns -1 when nothing is stored, which stays distinct from a saved
     * skip of 0.
     */
    public void setLastPatientSkip(String filters, int skip) {
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putInt("PATIENT_SKIP_SYNC_" + filters, skip);
        ed.commit();
    }

    public int getLastPatientsSkip(String filters){
        int skip = mPrefernce.getInt("PATIENT_SKIP_SYNC_" + filters, -1);
        return skip;
    }

    public void setNurse(Nurse nurse){
        // Serialized through getJsonStr, so its dates use the same pattern that getNurse reads
        // with.
        String nurseStr = getJsonStr(nurse);
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("nurse", nurseStr);
        ed.commit();
    }

    /**
     * Builds a fresh Gson with the shared date pattern on each call. This is the same
     * configuration that getGson produces.
     */
    private String getJsonStr(Object obj) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        return gson.toJson(obj);
    }

    public Nurse getNurse(){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        // Empty when never saved, and Gson then returns null.
        String nurseStr = mPrefernce.getString("nurse", "");
        return gson.fromJson(nurseStr, Nurse.class);
    }

    public void setDoctor(Doctor doc){
        // Uses a plain Gson without the date pattern, and getDoctor reads with a plain one too.
        // Writer and reader must keep the same configuration for date fields to round-trip.
        String docStr = new Gson().toJson(doc);
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString(DOCTOR, docStr);
        ed.commit();
    }

    /**
     * Returns null when no doctor was saved. savePrintOptionsTemp, setAdvanceSettings and
     * getDefaultWhatsAppmessge dereference getDoctor() directly, so they need a stored doctor.
     */
    public Doctor getDoctor(){
        Gson gson = new Gson();
        String docStr = mPrefernce.getString(DOCTOR, null);
        if (docStr == null){
            return null;
        }
        return gson.fromJson(docStr, Doctor.class);
    }

    public int getConsulationDelay(){
        // The setter names the value mins. Defaults to 0 when never set.
        return mPrefernce.getInt("CONSULATION_DELAY", 0);
    }

    public void setConsulationDelay(int mins){
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putInt("CONSULATION_DELAY", mins);
        ed.commit();
    }

    public void setPatient(Patient pat){
        // Written through getJsonStr so the date pattern matches getPatient's reader. getPatient
        // returns null when nothing is stored.
        String patientStr = getJsonStr(pat);
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("patient", patientStr);
        ed.commit();
    }

    public Patient getPatient(){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String patientStr = mPrefernce.getString("patient", "");
        return gson.fromJson(patientStr, Patient.class);
    }

    public void clearAll(){
        // The update flag and the server addresses (a setting of this device) are read before the
        // wipe and written back after it, so they survive clearing. Reading them after clear() would
        // only ever see the defaults.
        updateRequired = this.mPrefernce.getBoolean(UPDATE_REQUIRED, true);
        String baseUrl = mPrefernce.getString("GET_IP_ADDRESS_BASE", null);
        String chatUrl = mPrefernce.getString("GET_IP_ADDRESS_CHAT", null);
        SharedPreferences.Editor editor = mPrefernce.edit();
        editor.clear();
        editor.commit();
        // The cached copies are dropped so that the lazy getters read the now-emptied store
        // instead of returning values from before the wipe.
        printOptions = null;
        mPresConfig = null;
        token = null;
        userId = null;
        lastStatsSyncTime = null;
        lastDrugStatsSyncTime = null;
        lastDrugSyncTime = null;
        lastNotesSyncTime = null;
        lastObsSyncTime = null;
        lastAppointmentsSyncTime = null;
        // The same editor is reused for a second commit that only writes the preserved values
        // back. Putting a null string acts as a remove, so an address that was never set stays
        // absent and getIPAddress keeps its defaults.
        editor.putBoolean(UPDATE_REQUIRED, updateRequired);
        editor.putString("GET_IP_ADDRESS_BASE", baseUrl);
        editor.putString("GET_IP_ADDRESS_CHAT", chatUrl);
        editor.commit();
        LogUtils.d(TAG, "Clearing all preference values");
    }

    /**
     * Lazily loads and caches the configuration. Being synchronized, concurrent first calls build
     * a single instance. Saved JSON is parsed, and otherwise a new config is made. init(mContext)
     * runs on both paths before the object is returned. Once cached, the stored JSON is not read
     * again until clearAll drops the cache.
     */
    public synchronized PrescriptionConfig getPrescriptionConfig(){
        if (mPresConfig == null){
            Gson gson = new Gson();
            String jsonStr = mPrefernce.getString(DRUG_CONFIG, "");
            if (jsonStr != ""){
                LogUtils.d(TAG, "Reading PrescriptionConfig from JSON");
                mPresConfig = gson.fromJson(jsonStr, PrescriptionConfig.class);
                mPresConfig.init(mContext);
            }else {
                mPresConfig = new PrescriptionConfig();
                mPresConfig.init(mContext);
            }
        }
        return mPresConfig;
    }

    /**
     * Writes only the JSON. The parameter shadows the field, so the cached mPresConfig is not
     * replaced, and getPrescriptionConfig keeps returning the object it already holds until the
     * cache is cleared.
     */
    public void setPresConfig(PrescriptionConfig mPresConfig) {
        Gson gson = new Gson();
        String preConfigStr = gson.toJson(mPresConfig);
        SharedPreferences.Editor editor = mPrefernce.edit();
        editor.putString(DRUG_CONFIG, preConfigStr);
        editor.commit();
        LogUtils.d(TAG, "Saved PrescriptionConfig as JSON");
    }

    public String getToken() {
        // The first non-empty read is kept in the field. Null if no token was ever stored.
        if (token == null || token.isEmpty()){
            token = mPrefernce.getString(USER_TOKEN, null);
        }
        return token;
    }

    public void setToken(String token) {
        // Updates the cache and the store together, so getToken sees the new value at once.
        this.token = token;
        SharedPreferences.Editor editor = mPrefernce.edit();
        editor.putString(USER_TOKEN, token);
        editor.commit();
    }

    public String getUserId() {
        // Same lazy caching as getToken.
        if (userId == null || userId.isEmpty()){
            userId = mPrefernce.getString(USER_ID, null);
        }
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        SharedPreferences.Editor editor = mPrefernce.edit();
        editor.putString(USER_ID, userId);
        editor.commit();
    }

    public void setPrintOptions(PrintOptions printOptions) {
        // The cache is set before writing, so getPrintOptions returns this object without reading
        // the store again.
        this.printOptions = printOptions;
        Gson gson = new Gson();
        String printOption = gson.toJson(printOptions);
        SharedPreferences.Editor editor = mPrefernce.edit();
        editor.putString(PRINT_OPTIONS, printOption);
        editor.commit();
    }

    /**
     * Builds default prescription print options (A4, empty header and footer texts) for the stored
     * doctor, saves and caches them through setPrintOptions, and returns them. It needs a stored
     * doctor because getDoctor() is dereferenced.
     */
    PrintOptions savePrintOptionsTemp(){
        PrintOptions po = new PrintOptions();
        po.setDocId(getDoctor().getDocId());
        po.setPaperSize("A4");
        po.setOptionFor(PrintOptions.PRESC_OPTION);
        po.setFooter("");
        po.setHeaderCenter("");
        po.setHeaderLeft("");
        po.setHeaderRight("");
        setPrintOptions(po);
        return po;
    }

    /**
     * Reads the stored options without creating defaults. When none are saved it returns null and
     * leaves the cache as it was. When options are found, the parsed object also replaces the
     * cached one.
     */
    public PrintOptions getPrintOptionsWithoutDefault(){
        Gson gson = new Gson();
        String printOptionStr = mPrefernce.getString(PRINT_OPTIONS, "");
        PrintOptions printOptions;
        if (printOptionStr != ""){
            LogUtils.d(TAG, "Reading PrintOPtions from JSON");
            printOptions = gson.fromJson(printOptionStr, PrintOptions.class);
        }else {
            return null;
        }
        this.printOptions = printOptions;
        return printOptions;
    }

    /**
     * Returns the cached options if present. On the first call it returns the stored ones instead,
     * or, when none are stored, the defaults from savePrintOptionsTemp, which are persisted as
     * well. After that the store is not read again until setPrintOptions,
     * getPrintOptionsWithoutDefault or clearAll change the cache.
     */
    public PrintOptions getPrintOptions() {
        if (printOptions == null){
            Gson gson = new Gson();
            String printOptionStr = mPrefernce.getString(PRINT_OPTIONS, "");
            PrintOptions printOptions;
            if (printOptionStr != ""){
                LogUtils.d(TAG, "Reading PrintOPtions from JSON");
                printOptions = gson.fromJson(printOptionStr, PrintOptions.class);
            }else {
                printOptions = savePrintOptionsTemp();
            }
            // The local variable shadows the field, so the result is copied into the field here,
            // and the return below reads the field.
            this.printOptions = printOptions;
        }
        return printOptions;
    }

    public void setPrintLocalOptions(PrintLocalOptions printOptions) {
        // Uses the date-pattern Gson, the same configuration getPrintLocalOptions reads with.
        Gson gson = getGson();
        String printOptionStr = gson.toJson(printOptions);
        SharedPreferences.Editor editor = mPrefernce.edit();
        editor.putString("PRINT_LOCAL_SETTINGS", printOptionStr);
        editor.commit();
    }

    /**
     * When nothing is stored, returns a newly built default object on each call without saving it.
     * Changes made to that object last only if it is passed to setPrintLocalOptions.
     */
    public PrintLocalOptions getPrintLocalOptions(){

        Gson gson = getGson();
        String printOptionStr = mPrefernce.getString("PRINT_LOCAL_SETTINGS", "");
        if (printOptionStr.isEmpty()){
            //Default Print Options
            PrintLocalOptions printOptions = new PrintLocalOptions();
            printOptions.setDoctorPrintPos(2);
            printOptions.setCaseSheetNeeded(0);
            printOptions.setWaterMark("CLINIFLOW SOLOUTIONS");
            printOptions.setLayoutMargin("0mm 0mm 0mm 0mm");
            printOptions.setWrapperWidth("100%");
            printOptions.setFooterStatus(true);
            printOptions.setHeaderStatus(true);
            printOptions.setTitleStatus(false);
            printOptions.setLogoStatus(true);
            printOptions.setLeftHeaderColor("black");
            printOptions.setCenterHeaderColor("black");
            printOptions.setRightHeaderColor("black");
            printOptions.setPatientProfileColor("black");
            printOptions.setFooterColor("black");
            printOptions.setBorderType("Plain");
            printOptions.setPurchaseQtyNeeded(true);
            return printOptions;
        }else {
            // A stored value is parsed as is. Fields missing from older JSON keep the defaults
            // that Gson gives them, not the defaults set above.
            return gson.fromJson(printOptionStr, PrintLocalOptions.class);
        }
    }

    public void setLastStatsSyncTime(String lastStatsSyncTime) {
        // Cache and store are updated together. The getter below reloads from the store only while
        // the cached value is null or empty.
        this.lastStatsSyncTime = lastStatsSyncTime;
        SharedPreferences.Editor editor = mPrefernce.edit();
        editor.putString(STATS_SYNC_TIME, this.lastStatsSyncTime);
        editor.commit();
    }

    public String getLastStatsSyncTime() {
        if (lastStatsSyncTime == null || lastStatsSyncTime.isEmpty()){
            lastStatsSyncTime = mPrefernce.getString(STATS_SYNC_TIME, null);
        }
        return lastStatsSyncTime;
    }

    public void setLastDrugStatsSyncTime(String syncTime) {
        // Same cache-and-store pattern as the stats sync time, under its own key.
        this.lastDrugStatsSyncTime = syncTime;
        SharedPreferences.Editor editor = mPrefernce.edit();
        editor.putString(STATS_DRUG_SYNC_TIME, this.lastDrugStatsSyncTime);
        editor.commit();
    }

    public String getLastDrugStatsSyncTime() {
        if (lastDrugStatsSyncTime == null || lastDrugStatsSyncTime.isEmpty()){
            lastDrugStatsSyncTime = mPrefernce.getString(STATS_DRUG_SYNC_TIME, null);
        }
        return lastDrugStatsSyncTime;
    }

    public void setBillingOption(int mins){
        // The parameter is named mins but is stored as the billing option. getBillingOption
        // returns 1 when it was never set.
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putInt("BillingOption", mins);
        ed.commit();
    }

    public int getBillingOption(){
        int billingOption = mPrefernce.getInt("BillingOption", 1);
        return billingOption;
    }

    public void setMyPatientSearchByDefault(int searchBy){
        SharedPreferences.Editor ed = mPrefernce.edit();
        // getMyPatientSearchByDefault returns 0 when nothing was saved.
        ed.putInt("MY_PATIENT_SEARCHBY", searchBy);
        ed.commit();
    }

    public int getMyPatientSearchByDefault(){
        int myPatientSearchBy = mPrefernce.getInt("MY_PATIENT_SEARCHBY", 0);
        return myPatientSearchBy;
    }

    public void setDoctorsHospital(Doctor.Hospital hospital){
        // Written with the date pattern that getDoctorsHospital reads with. That getter returns
        // null when nothing is stored.
        String hospStr = getJsonStr(hospital);
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("doctorshospital", hospStr);
        ed.commit();
    }

    public Doctor.Hospital getDoctorsHospital(){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String docHosStr = mPrefernce.getString("doctorshospital", "");
        if (docHosStr.isEmpty()){
            return null;
        }
        return gson.fromJson(docHosStr, Doctor.Hospital.class);
    }

    public void setLastDrugSyncTime(String lastDrugSyncTime) {
        // Cached and stored together. getLastDrugSyncTime reloads only when the cache is null or
        // empty.
        this.lastDrugSyncTime = lastDrugSyncTime;

        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString(DRUG_SYNC_TIME, lastDrugSyncTime);
        ed.commit();
    }

    public String getLastDrugSyncTime() {
        if (lastDrugSyncTime == null || lastDrugSyncTime.isEmpty()){
            lastDrugSyncTime = mPrefernce.getString(DRUG_SYNC_TIME, null);
        }
        return lastDrugSyncTime;
    }


    public void setLastObsSyncTime(String lastObsSyncTime) {
        // Same cache-and-store pattern as the other sync times, under OBS_SYNC_TIME.
        this.lastObsSyncTime = lastObsSyncTime;

        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString(OBS_SYNC_TIME, this.lastObsSyncTime);
        ed.commit();
    }

    public String getLastObsSyncTime() {
        if (lastObsSyncTime == null || lastObsSyncTime.isEmpty()){
            lastObsSyncTime = mPrefernce.getString(OBS_SYNC_TIME, null);
        }
        return lastObsSyncTime;
    }

    public void setLastNotesSyncTime(String lastNotesSyncTime) {
        // Same cache-and-store pattern, under NOTES_SYNC_TIME.
        this.lastNotesSyncTime = lastNotesSyncTime;
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString(NOTES_SYNC_TIME, this.lastNotesSyncTime);
        ed.commit();
    }

    public String getLastNotesSyncTime() {
        if (lastNotesSyncTime == null || lastNotesSyncTime.isEmpty()){
            lastNotesSyncTime = mPrefernce.getString(NOTES_SYNC_TIME, null);
        }
        return lastNotesSyncTime;
    }

    /**
     * Unlike most sync times here, this one is not cached in a field, so each read goes straight
     * to the store and clearAll needs no field reset for it.
     */
    public void setLastDiagnosticTemplateSyncTime(String syncTime) {
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString(DIAGNOSTIC_TEMPLATE_SYNC_TIME, syncTime);
        ed.commit();
    }

    public String getLastDiagnosticTemplateSyncTime() {
        return mPrefernce.getString(DIAGNOSTIC_TEMPLATE_SYNC_TIME, null);
    }

    /**
     * The key is the patient id followed by the suffix. For example, id 17 is stored under
     * 17vitalSyncZTime. Because the id comes first, the prefix scan in clearAllLastLabSyncTime
     * never touches these keys.
     */
    public void setLastVitalsSyncTime(String patId, String syncTime) {
        SharedPreferences.Editor ed = mPrefernce.edit();

        ed.putString(patId + VITAL_SYNC_TIME, syncTime);
        ed.commit();
    }

    public String getLastVitalsSyncTime(String patId) {
        return mPrefernce.getString(patId + VITAL_SYNC_TIME, null);
    }

    public void setLastAppointmentsSyncTime(String lastAppointmentsSyncTime) {
        // Cache and store are updated together. getLastAppointmentsSyncTime reloads only when the
        // cache is null or empty.
        this.lastAppointmentsSyncTime = lastAppointmentsSyncTime;
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString(APPO_SYNC_TIME, lastAppointmentsSyncTime);
        ed.commit();
    }

    public String getLastAppointmentsSyncTime() {
        if (lastAppointmentsSyncTime == null || lastAppointmentsSyncTime.isEmpty()){
            lastAppointmentsSyncTime = mPrefernce.getString(APPO_SYNC_TIME, null);
        }

        return lastAppointmentsSyncTime;
    }

    public boolean isUpdateRequired() {
        // Rereads the store on every call and refreshes the field. It returns true when the flag
        // was never set.
        updateRequired = mPrefernce.getBoolean(UPDATE_REQUIRED, true);
        return updateRequired;
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
        SharedPreferences.Editor editor = mPrefernce.edit();
        editor.putBoolean(UPDATE_REQUIRED, this.updateRequired);
        editor.commit();
    }

    public void setNoCredit(boolean b) {
        // Read back by isMoCredit, which returns false when nothing was stored.
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putBoolean(NO_CREDIT, b);
        ed.commit();
    }

    public boolean isMoCredit(){
        boolean isNoCredit = mPrefernce.getBoolean(NO_CREDIT, false);
        return isNoCredit;
    }

    public void setCredit(int credit){
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putInt(CREDIT, credit);
        ed.commit();
    }

    public int getCredit(){
        // Returns -1 when no credit was stored, which keeps never set apart from a stored 0.
        int credit = mPrefernce.getInt(CREDIT, -1);
        return credit;
    }

    public void setAutoUpdateContactDBStatus(boolean autoUpdateContactDBStatus){
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putBoolean("CONTACTDB_UPDATE", autoUpdateContactDBStatus);
        ed.commit();
    }

    public boolean getAutoUpdateContactDBStatus(){
        // False until a value is saved.
        boolean status = mPrefernce.getBoolean("CONTACTDB_UPDATE", false);
        return status;
    }

    /**
     * The default text is built before the stored value is looked up, so a stored doctor is needed
     * even when a custom message exists. A stored message, if any, is returned in place of the
     * built one.
     */
    public String getDefaultWhatsAppmessge(){
        String message = "For easy Appointments, Install CLINIFLOW App. (\u0d2c\u0d41\u0d15\u0d4d\u0d15\u0d3f\u0d02\u0d17\u0d4d \u0d1a\u0d46\u0d2f\u0d4d\u0d2f\u0d3e\u0d7b CLINIFLOW \u0d06\u0d2a\u0d4d \u0d21\u0d57\u0d7a\u0d32\u0d4b\u0d21\u0d4d \u0d1a\u0d46\u0d2f\u0d4d\u0d2f\u0d41\u0d15.)\n\n" +
                "https://play.google.com/store/apps/details?id=com.example.patient\n\n" +
                "From " + LocalStorage.getInstance().getDoctor().getName() + "'s Clinic\n";

        return mPrefernce.getString("DEFAULT_WHATSAPP", message);

    }

    public void setDefaultWhatsAppmessge(String message){
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("DEFAULT_WHATSAPP", message);
        ed.commit();
    }

    public String getTokenPriorityOrder(){
        // Defaults to "Arrival Time" when no order was saved.
        String tokenPriorityOrder = mPrefernce.getString("TOKEN_PRIORITY_ORDER", "Arrival Time");
        return tokenPriorityOrder;
    }

    public void setTokenPriorityOrder(String message){
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("TOKEN_PRIORITY_ORDER", message);
        ed.commit();
    }

    /**
     * Saves the settings locally, then passes the same JSON to Utils.saveAdvanceSettingInServer
     * inside a PrintOptions. The settings text goes in headerLeft, optionFor marks it as
     * ADVANCED_SETTINGS, and the doc id comes from the stored doctor, which must exist.
     */
    public void setAdvanceSettings(AdvanceSettings advanceSettings){
        String advanceSettingsStr = getJsonStr(advanceSettings);
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("ADVANCE_SETTINGS", advanceSettingsStr);
        ed.commit();
        PrintOptions po = new PrintOptions();
        po.setDocId(getInstance().getDoctor().getDocId());
        po.setHeaderLeft(advanceSettingsStr);
        po.setOptionFor("ADVANCED_SETTINGS");
        Utils.saveAdvanceSettingInServer(po);
    }

    /**
     * Writes the same key as setAdvanceSettings but without building the PrintOptions or calling
     * the server.
     */
    public void setAdvanceSettingsLocalAlone(AdvanceSettings advanceSettings){
        String advanceSettingsStr = getJsonStr(advanceSettings);
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("ADVANCE_SETTINGS", advanceSettingsStr);
        ed.commit();
    }

    /**
     * Returns defaults when the stored text is empty or the literal null, which is what Gson
     * writes for a null object. These defaults are not saved. For example, after
     * setAdvanceSettingsLocalAlone(null) this method returns defaults, while
     * getAdvanceSettingsWithoutDefault parses "null" and returns null.
     */
    public AdvanceSettings getAdvanceSettings(){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String printOptionsStr = mPrefernce.getString("ADVANCE_SETTINGS", "");
        LogUtils.d("ADVSET9999", "Advance setting.." + printOptionsStr);
        if (printOptionsStr == null || (printOptionsStr != null && printOptionsStr.isEmpty()) ||
                (printOptionsStr != null && printOptionsStr.equals("null"))){

            LogUtils.d("ADVSET9999", "Creating default Advance setting..");
            AdvanceSettings po = new AdvanceSettings();
            po.setAdvanseSettingDisabled(false);
            po.setCleanupFeatureEnabled(false);
            po.setViewOptions("STATUS_WISE");
            po.setBookingStatusWindowPriorDays(0);
            po.setBookingStatusWindowFutureDays(0);
            po.setConsultListHiden(false);
            po.setMarkedDeleteListHidden(true);

            LogUtils.d("ADVSET9999", "Creating default Advance setting.." + po.toString());
            return po;
        }else {
            return gson.fromJson(printOptionsStr, AdvanceSettings.class);
        }
    }

    /**
     * Returns null only when the key is absent or empty. No default object is built.
     */
    public AdvanceSettings getAdvanceSettingsWithoutDefault(){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String printOptionsStr = mPrefernce.getString("ADVANCE_SETTINGS", "");
        if (printOptionsStr.isEmpty()){
            return null;
        }else {
            return gson.fromJson(printOptionsStr, AdvanceSettings.class);
        }
    }

    public void setFcmToken(String token){
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("FCM_TOK", token);
        ed.commit();
    }

    public String getFcmToken(){
        // Empty string when no token was saved.
        String token = mPrefernce.getString("FCM_TOK", "");
        return token;
    }

    public void setPharmaSyncTime(SyncTimer syncTimer){
        // Written with the date pattern that getPharmaSyncTime reads with.
        String syncTimerStr = getJsonStr(syncTimer);
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("PHARMA_TIMER", syncTimerStr);
        ed.commit();
    }

    /**
     * The key is read with a null default, and Gson returns null for null input. In that case a
     * new SyncTimer is returned instead, without being saved, so this method does not return null.
     */
    public SyncTimer getPharmaSyncTime(){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String printOptionsStr = mPrefernce.getString("PHARMA_TIMER", null);
        SyncTimer syncTimerPharma = gson.fromJson(printOptionsStr, SyncTimer.class);
        if (syncTimerPharma == null){
            syncTimerPharma = new SyncTimer();
        }

        return syncTimerPharma;
    }

    public void setHospitalInfo(Hospital hosp){
        // Uses the same date-pattern configuration as getHospital, so date fields round-trip.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String strHost = gson.toJson(hosp);
        SharedPreferences.Editor editor = mPrefernce.edit();
        editor.putString("hospitalInfo", strHost);
        editor.commit();
    }

    public Hospital getHospital() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        String  hospitalStr = mPrefernce.getString("hospitalInfo", "");
        // Returns null when nothing was saved.
        if (hospitalStr.isEmpty())
            return null;

        Hospital hospital = gson.fromJson(hospitalStr, Hospital.class);
        return hospital;
    }

    public void setWhatsAppURI(String whatsAppURI){
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("WHAT_APP_URI", whatsAppURI);
        ed.commit();
    }

    public String getWhatsAppURI(){
        SharedPreferences.Editor ed = mPrefernce.edit();
        // Falls back to a fixed package name when none was saved.
        String whatsappURI = mPrefernce.getString("WHAT_APP_URI", "com.whatsapp");
        return whatsappURI;
    }

    public String getLastIPSyncTime(String id) {
        // Keyed as IP_APPO_ followed by the id. Null when never set.
        String lastIPSyncTime = mPrefernce.getString("IP_APPO_" + id, null);
        return lastIPSyncTime;
    }

    public void setLastIPSyncTime(String id, String syncTime) {
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("IP_APPO_" + id, syncTime);
        ed.commit();
    }

    /**
     * Any argument other than "BASE" selects the chat address, and a null argument throws because
     * equals is called on it. Each address falls back to a built-in default when unset. This also
     * covers an empty setIPAddress call, since that stores null and so removes both keys.
     */
    public String getIPAddress(String url) {
        SharedPreferences.Editor ed = mPrefernce.edit();
        String ipAddress = null;
        if (url.equals("BASE")){
            ipAddress = mPrefernce.getString("GET_IP_ADDRESS_BASE", "https://203.0.113.5/api/v2.0/");
        }else {
            ipAddress = mPrefernce.getString("GET_IP_ADDRESS_CHAT", "http://203.0.113.5:6666/");
        }
        return ipAddress;
    }

    public void setIPAddress(String ipAddress) {
        SharedPreferences.Editor ed = mPrefernce.edit();
        String baseUrl = null;
        String chatUrl = null;
        if (!Utils.IsEmpty(ipAddress)){
            baseUrl = "http://" + ipAddress + "/api/v2.0/";
            chatUrl = "http://" + ipAddress + ":6666/";
        }

        ed.putString("GET_IP_ADDRESS_BASE", baseUrl);
        ed.putString("GET_IP_ADDRESS_CHAT", chatUrl);
        // Both keys are committed before the process exits, so the new values are on disk for the
        // next start.
        ed.commit();
        // Restart is required for the new server addresses to take effect
        System.exit(0);
    }

    private Gson getGson() {
        // A new Gson with the shared date pattern, the same configuration that getJsonStr builds.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    }

    public void setLoginName(String loginName){
        SharedPreferences.Editor ed = mPrefernce.edit();
        ed.putString("LASTLOGIN", loginName);
        ed.commit();
    }

    public String getLoginName(){
        // Null when no login name was saved.
        String loginName = mPrefernce.getString("LASTLOGIN", null);
        return loginName;
    }


}
