package com.alvenix.doctor.engine.drug;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.LabTest.LabCustomTemplate;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.CommonData;
import com.alvenix.doctor.engine.data.DoctorPatientChat;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugFrequency;
import com.alvenix.doctor.engine.data.DrugRef;
import com.alvenix.doctor.engine.data.LabTestTemplate;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PharmacyMedicine;
import com.alvenix.doctor.engine.data.PrintTemplate;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.medicalreport.PatMedicalReport;
import com.alvenix.doctor.settings.AdvanceSettings;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Each store keeps the whole object as Gson JSON, plus a few plain columns used for lookup, search
 * and sorting.
 */
public class PatientDb {
    private static final String TABLE_PATIENT = "Patient";
    private static final String TABLE_DRUG_REF = "DrugRef";
    private static final String TABLE_FREQ = "DrugFreq";
    private static final String TABLE_OBS = "Observation";
    private static final String TABLE_NOTES = "PatientNotes";
    private static final String TABLE_PAT_APPO = "PatientAppo";
    private static final String TABLE_DUR = "DrugDur";
    private static final String TABLE_STAT_DRUG = "DrugStats";
    private static final String TABLE_STAT_CONSULT = "ConsultStats";
    private static final String TABLE_PAT_LAB_TEST_REF = "PatLabTestRef";
    private static final String TABLE_PAT_LAB_TEST = "PatLabTest";
    private static final String TABLE_PAT_VIT_SIGN = "PatVitSign";
    private static final String TABLE_VIT_SIGN_TEMPLATE = "VitalSignTemplate";
    private static final String TABLE_LAB_TEST_TEMPLATE = "LabTestTemplate";
    private static final String TABLE_MEDICAL_REPORT = "medical_report";
    private static final String TABLE_PHARMA_AVAILABLE = "pharma_availablestock";
    private static final String TABLE_PHARMA_MEDICINE_DATA = "pharma_medicine";
    private static final String TABLE_HOSP_PAT_MRLIST = "hospPatMRlist";

    private static final String TABLE_LAB_TEST_CUSTOM_TEMPLATE = "CustomLabTestTemplate";

    private static PatientDb mInstance;

    private static final String TAG = "PatientDb";
    private final DrugOpenHelper mDatabaseOpenHelper;
    // HashMap form making instant access
    public static final HashMap<String, Integer> AvailableQtyMap = new HashMap<>();

    //Advance Settings
    AdvanceSettings advanceSettings = LocalStorage.getInstance().getAdvanceSettings();


    public PatientDb(Context context){
        mDatabaseOpenHelper = new DrugOpenHelper(context);
    }

    public long addCommonData(CommonData commonData){
        // Writing and every read here use this same Gson date pattern, so stored JSON always
        // parses back. The 'Z' is quoted, so it is a literal letter and the date is not converted
        // to UTC.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        // Delete then insert keeps one row per commondb_recordId, so saving the same record again
        // replaces it.
        mDatabase.execSQL("DELETE FROM common_db_vacc WHERE commondb_recordId = ?",
                new Object[]{String.valueOf(commonData.get_id())});

        ContentValues values = new ContentValues();
        String commonDataJson = gson.toJson(commonData);
        LogUtils.d("Dbgxxx",commonDataJson);
        values.put("commondb_json",commonDataJson);
        values.put("commondb_recordId",commonData.get_id());
        values.put("commondb_datatype",commonData.getDatatype());



        // Returns the new row id, or -1 if the insert fails.
        return mDatabase.insert("common_db_vacc", null, values);
    }
    public List<CommonData> getAllCommonData(String datatype){
        String statement = "SELECT commondb_json FROM common_db_vacc WHERE commondb_datatype = ?";
        List<CommonData> commonDataList = new ArrayList<>();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(statement, new String[]{String.valueOf(datatype)});
        // No matching rows gives an empty list, never null.
        if ( cursor.moveToFirst() ) {
            do {
                String testString =  cursor.getString(cursor.getColumnIndex("commondb_json"));
                // If the JSON column is NULL, Gson returns null and a null entry is added to the
                // list.
                CommonData commonData = gson.fromJson(testString,
                        new TypeToken<CommonData>(){}.getType());
                LogUtils.d("Dbgxx",testString);
                commonDataList.add(commonData);
            } while ( cursor.moveToNext() );
        }
        cursor.close();
        return commonDataList;
    }
    // All CommonData that is shared
    public void clearCommonDBForDataType(String datatype){
        //form DB
        String removePatLabTestVacc = "DELETE  FROM common_db_vacc WHERE commondb_datatype = ?";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(removePatLabTestVacc, new Object[]{String.valueOf(datatype)});

    }

    public long addLabTesttemplate(LabTestTemplate labTestTemplate){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        // Templates are keyed by refName, so saving one replaces the earlier row with that name.
        mDatabase.execSQL("DELETE FROM LabTestTemplate WHERE labtest_template_name = ?",
                new Object[]{String.valueOf(labTestTemplate.getRefName())});

        ContentValues values = new ContentValues();
        String labTestTemplateJson = gson.toJson(labTestTemplate);
        LogUtils.d("Dbgxxx",labTestTemplateJson);
        values.put("labtestTemplate_json",labTestTemplateJson);
        values.put("labtest_template_name",labTestTemplate.getRefName());
        values.put("labtest_template_testName",labTestTemplate.getTestName());


        return mDatabase.insert("LabTestTemplate", null, values);
    }
    public List<LabTestTemplate> getAllLabTestTemplates(String searchKeyWord){
        String statement = "SELECT labtestTemplate_json FROM LabTestTemplate WHERE labtest_template_name LIKE ?  " +
                        "OR labtest_template_testName LIKE ? ";
        List<LabTestTemplate> labTestTemplates = new ArrayList<>();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        // The keyword is wrapped in % on both sides, so an empty keyword matches every non-null
        // name. A null keyword becomes "%null%". Any % or _ in the keyword also acts as a
        // wildcard.
        Cursor cursor = db.rawQuery(statement, new String[]{"%" + searchKeyWord + "%", "%" + searchKeyWord + "%"});
        if ( cursor.moveToFirst() ) {
            do {
                String testString =  cursor.getString(cursor.getColumnIndex("labtestTemplate_json"));
                LabTestTemplate template = gson.fromJson(testString,
                        new TypeToken<LabTestTemplate>(){}.getType());
                LogUtils.d("Dbgxx",testString);
                labTestTemplates.add(template);
            } while ( cursor.moveToNext() );
        }
        cursor.close();
        return labTestTemplates;
    }

    public long addLabCustomtemplate(LabCustomTemplate labCustomTemplate){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        // Custom templates are keyed by their template name, so saving again replaces the earlier
        // row.
        mDatabase.execSQL("DELETE FROM CustomLabTestTemplate WHERE custom_labtest_template_name = ?",
                new Object[]{String.valueOf(labCustomTemplate.getTemplateName())});

        ContentValues values = new ContentValues();
        String labTestTemplateJson = gson.toJson(labCustomTemplate);
        LogUtils.d("Dbgxxx",labTestTemplateJson);
        values.put("custom_labtestTemplate_json",labTestTemplateJson);
        values.put("custom_labtest_template_name",labCustomTemplate.getTemplateName());
        return mDatabase.insert("CustomLabTestTemplate", null, values);
    }

    public List<LabCustomTemplate> getAllLabCustomTemplates(String searchKey){
        String statement = "SELECT custom_labtestTemplate_json FROM CustomLabTestTemplate WHERE custom_labtest_template_name LIKE ? ";

        List<LabCustomTemplate> labCustomTemplates = new ArrayList<>();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(statement, new String[]{"%" + searchKey + "%"});
        if ( cursor.moveToFirst() ) {
            do {
                String testString =  cursor.getString(cursor.getColumnIndex("custom_labtestTemplate_json"));
                LabCustomTemplate template = gson.fromJson(testString,
                        new TypeToken<LabCustomTemplate>(){}.getType());
                LogUtils.d("Dbgxx",testString);
                labCustomTemplates.add(template);
            } while ( cursor.moveToNext() );
        }
        cursor.close();
        return labCustomTemplates;
    }
    public void clearCustomLabTemplate(){
        String statement = "DELETE FROM CustomLabTestTemplate";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement);
    }

    public void clearCommonDB(){
        String statement = "DELETE  FROM common_db_vacc";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement);
    }



    /**
     * Only the first call creates the instance. Later calls, even with another Context, keep it.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null)
            mInstance = new PatientDb(context);

    }

    /**
     * Returns null until init has been called.
     */
    public static PatientDb getInstance() {
        return mInstance;
    }

    public void deletePatMR(PatMedicalReport m) {
        String statement = "DELETE FROM " + TABLE_HOSP_PAT_MRLIST + " WHERE mr_recordId = ?";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement, new Object[]{String.valueOf(m.get_id())});
    }

    public Patient getPatientDetail(String patId) {
        String sql = "SELECT  * FROM " + TABLE_PATIENT + " WHERE p_id= ?";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(patId)});
        Patient patient = new Patient();
        if (cursor.moveToFirst()) {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
            // Gson returns null for a null JSON column, so the caller can get null here even
            // though an empty Patient is returned when no row matches.
            patient = gson.fromJson(cursor.getString(cursor.getColumnIndex("p_pat_json")),
                        new TypeToken<Patient>() {}.getType());
        }
        cursor.close();
        return patient;
    }

    public long addPATMR_Report(PatMedicalReport m) {
        // Deleting by record id first keeps one row per report id.
        deletePatMR(m);
        // The patient name is copied into mr_patName when the report is saved. If there is no
        // patient row or no name, the patient id is stored in its place.
        Patient p = getPatientDetail(m.getPatId());
        String patName = m.getPatId();
        if ((p != null) && (p.getName() != null))
            patName = p.getName();
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String patMR_JSON = gson.toJson(m);
        ContentValues values = new ContentValues();
        values.put("mr_recordId", m.get_id());
        values.put("mr_patId", m.getPatId());
        values.put("mr_patName", patName);
        values.put("medicalRecjson", patMR_JSON);
        return mDatabase.insert(TABLE_HOSP_PAT_MRLIST, null, values);
    }


    public List<DoctorPatientChat> getAllChatMessage(String searchKey) {

        // Dates are stored as "yyyy-MM-dd HH:mm:ss" text with fixed-width, zero-padded fields, so
        // the descending text sort in SQLite is also newest-first by time.
        String statement = "SELECT  * FROM chat_info WHERE chat_info_patname LIKE ? " +
                " ORDER BY chat_info_date DESC";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        List<DoctorPatientChat> chatList = new ArrayList<>();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        Cursor cursor = db.rawQuery(statement, new String[]{"%" + searchKey + "%"});
        if (cursor.moveToFirst()) {
            do {
                DoctorPatientChat chat =  gson.fromJson(cursor.getString(cursor.getColumnIndex("chat_info_json")),
                            new TypeToken<DoctorPatientChat>(){}.getType());
                chatList.add(chat);
            }while ( cursor.moveToNext() );
        }
        cursor.close();
        return chatList;
    }


    public long addChat(DoctorPatientChat chat) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        // Locale.US keeps the digits ASCII whatever the device language, so chat_info_date stays
        // sortable as text.
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Removing the earlier row for this chat id keeps one row per chat, holding the latest
        // JSON and date.
        deleteChatMessage(chat.getChatId());
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("chat_info_json", gson.toJson(chat));
        values.put("chat_info_id", chat.getChatId());
        values.put("chat_info_patname", chat.getPatName());
        values.put("chat_info_date", dbDateFormat.format(chat.getLastUpdated()));
        return mDatabase.insert("chat_info", null, values);
    }

    public void deleteChatMessage(String chatId) {
        String statement = "DELETE FROM chat_info WHERE chat_info_id = ?";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement, new Object[]{String.valueOf(chatId)});
    }

    /***
     * Medical report templates
     */

    public PrintTemplate getMR_Template(String doc_id, String hosp_id, String templateType) {
        String sql =  "SELECT  * FROM " + TABLE_MEDICAL_REPORT + " WHERE mr_doc_id = ? AND " +
                "mr_hosp_id = ? AND " +
                "mr_template_type = ?";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{String.valueOf(doc_id), String.valueOf(hosp_id),
                String.valueOf(templateType)});
        PrintTemplate mr_Template = null;
        // Every matching row is read and only the last one is kept. With no match the result is
        // null.
        if (cursor.moveToFirst()) {
            do {
                mr_Template = new PrintTemplate();
                mr_Template.setDocId(cursor.getString(cursor.getColumnIndex("mr_doc_id")));
                mr_Template.setHospId(cursor.getString(cursor.getColumnIndex("mr_hosp_id")));
                mr_Template.setTempType(cursor.getString(cursor.getColumnIndex("mr_template_type")));
                mr_Template.setDescription(cursor.getString(cursor.getColumnIndex("mr_description")));
                mr_Template.setTemplate(cursor.getString(cursor.getColumnIndex("mr_template_content")));
            } while ( cursor.moveToNext() );
        }
        cursor.close();
        return mr_Template;
    }

    public int medicalTemplateCount() {
        String sql = "SELECT  COUNT(*) FROM " + TABLE_MEDICAL_REPORT ;
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        // COUNT(*) always returns exactly one row, so moveToFirst succeeds even on an empty table.
        cursor.moveToFirst();
        return cursor.getInt(0);
    }

    public boolean IsTemplateAvailable(String templateType) {
        // Counts templates of this type for every doctor and hospital.
        String sql = "SELECT  COUNT(*) FROM " + TABLE_MEDICAL_REPORT + " WHERE mr_template_type = ?";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(templateType)});
        cursor.moveToFirst();
        int templateCount = cursor.getInt(0);
        return (templateCount > 0);
    }

    public List<PrintTemplate> getAllMR_Templates(String searchKey) {
        String statement = "SELECT  * FROM " + TABLE_MEDICAL_REPORT + " WHERE mr_template_type LIKE ? " +
                " OR mr_description LIKE ? ";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        List<PrintTemplate> templates = new ArrayList<>();
        LogUtils.d("Dbgz","get template called");
        Cursor cursor = db.rawQuery(statement, new String[]{"%" + searchKey + "%", "%" + searchKey + "%"});
        if (cursor.moveToFirst()) {
            do {
                LogUtils.d("Dbgz","get template " + cursor.getString(cursor.getColumnIndex("mr_template_type")));
                PrintTemplate template = new PrintTemplate();
                template.setDocId(cursor.getString(cursor.getColumnIndex("mr_doc_id")));
                template.setHospId(cursor.getString(cursor.getColumnIndex("mr_hosp_id")));
                template.setTempType(cursor.getString(cursor.getColumnIndex("mr_template_type")));
                template.setDescription(cursor.getString(cursor.getColumnIndex("mr_description")));
                template.setTemplate(cursor.getString(cursor.getColumnIndex("mr_template_content")));
                templates.add(template);
            }while ( cursor.moveToNext() );
        }

        cursor.close();
        return templates;
    }


    public long addMR_Template(PrintTemplate template) {
        // Templates are keyed by doctor id, hospital id and template type. Deleting first keeps
        // one row per key.
        deleteMR_TemplateDB(template);
        LogUtils.d("Dbgzz","Add template " + template.getTempType());
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mr_doc_id", template.getDocId());
        values.put("mr_hosp_id", template.getHospId());
        values.put("mr_template_type", template.getTempType());
        values.put("mr_description", template.getDescription());
        values.put("mr_template_content", template.getTemplate());
        return mDatabase.insert(TABLE_MEDICAL_REPORT, null, values);
    }

    public void clearMR_TemplateDB() {
        String statement = "DELETE FROM " + TABLE_MEDICAL_REPORT;
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement);
    }

    public void deleteMR_TemplateDB(PrintTemplate template) {
        String docId = template.getDocId();
        String hoospId = template.getHospId();
        String templateType = template.getTempType();

        String statement = "DELETE FROM " + TABLE_MEDICAL_REPORT + " WHERE mr_doc_id = ? AND " +
                "mr_template_type = ? AND mr_hosp_id = ?";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement, new Object[]{String.valueOf(docId), String.valueOf(templateType),
                String.valueOf(hoospId)});
    }

    /***
     * Patient Table
     */
    public long addPatient(Patient patient, int syncFlag) {
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String patientJSON = gson.toJson(patient);
        values.put("p_pat_json", patientJSON);
        values.put("p_id", patient.getId());
        values.put("p_name", patient.getName());
        values.put("p_phone", patient.getPhone());
        // Login is stored as 1 or 0. countOfRegisteredPatients relies on the value 1.
        values.put("p_login", patient.isHasLogin()?1:0);
        // Nothing is deleted first, so whether a repeated p_id is rejected or duplicated depends
        // on the table's constraints. Insert returns -1 on failure.
        long retval = mDatabase.insert(TABLE_PATIENT, null, values);
        LogUtils.d("DBG4444",patient.getName());
        return retval;
    }

    public int countOfRegisteredPatients() {
        String sql = "SELECT  COUNT(*) FROM " + TABLE_PATIENT + " WHERE p_login = 1";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        return cursor.getInt(0);
    }

    /**
     *  Drug Reference Table
     */


    public void deleteDrug (DrugRef drugRef) {
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        String drugRefName = drugRef.getRefName();
        if((drugRefName != null) && (!drugRefName.isEmpty()))
        {
            // r_name is stored upper-cased by updateDrugRef, so the name is upper-cased the same
            // way before matching. A null or empty name deletes nothing.
            String statement = "DELETE FROM " + TABLE_DRUG_REF + " WHERE r_name = '" + Utils.ToUpperCase(drugRefName.replace("'","''")) + "'";
            mDatabase.execSQL(statement);
        }
    }

    public void updateDrugRef(DrugRef drugRef) {
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        String drugRefName = drugRef.getRefName();
        if((drugRefName == null) || (drugRefName.isEmpty()))
        {
            LogUtils.d("Dbg333","Drug name is empty");
            return;
        }
        // A reference with no drugs is not saved. The existing row, if any, is left as it is.
        if(drugRef.getDrugs().size() < 1)
        {
            LogUtils.d("Dbg333","Drug Count is Less than 1:" + drugRef.getDrugs().size());
            return;
        }

        String refName = Utils.ToUpperCase(drugRefName.replace("'","''"));

        // r_content stays empty unless the pharmacy link setting is on and the first drug's name
        // is found in the pharmacy data.
        String drugRefContents = "";
        if(advanceSettings.isLinkwithPharmaDB())
        {
            //Only geting first medicine for content
            PharmacyMedicine pharmacyMedicine = getPharmaMedicine(((DrugDetails) drugRef.getDrugs().get(0)).getName());
            if(pharmacyMedicine != null)
            {
                LogUtils.d("Dbg88882","Medicine name:" + pharmacyMedicine.getMedicineName()
                + " Content:" + pharmacyMedicine.getContents());
                drugRefContents = pharmacyMedicine.getContents();
            }

        }

        // The old row is removed only after both checks and the pharmacy lookup have passed, so an
        // early return leaves the stored reference unchanged.
        deleteDrug(drugRef);

        // Content is set on the object before serializing, so drugref_json and r_content hold the
        // same value.
        drugRef.setContent(drugRefContents);
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String drugJson = gson.toJson(drugRef);
        ContentValues  values = new ContentValues();
        values.put("r_name", refName);
        values.put("drugref_json", drugJson);
        values.put("r_content", drugRefContents);
        mDatabase.insert(TABLE_DRUG_REF, null, values);

    }

    public long addObservation(String obs, int isSynced) {
        LogUtils.d("Dbg9","Obser " + obs);
        // Returns -1 when the text already exists. Otherwise it returns 1 whatever the insert
        // result was.
        if (isObsExist(obs))
            return -1;
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("o_obs", obs);
        values.put("o_sync", isSynced);
        mDatabase.insert(TABLE_OBS, null, values);
        return 1;
    }

    public void deleteObservation(String obs) {
        //form Observations
        obs = obs.replace("'","''");
        String statement = "DELETE FROM " + TABLE_OBS + " WHERE o_obs = '" + obs  + "'";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement);
    }

    public void clearObs() {
        //form Observations
        String statement = "DELETE FROM " + TABLE_OBS;
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement);
    }
    public void deletePatientNotes(String notes) {
        //form Notes
        notes = notes.replace("'","''");
        String statement = "DELETE FROM " + TABLE_NOTES + " WHERE n_notes = '" + notes  + "'";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement);
    }

    public void clearDrug() {
        String statement = "DELETE FROM " + TABLE_DRUG_REF;
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement);
    }


    /**
     * Patient Notes Table
     */

    public long addPatientNotes(String notes, int isSynced) {
        // Returns -1 for existing text. Otherwise it returns the new row id, or -1 if the insert
        // fails.
        if (isNotesExist(notes))
            return -1;
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("n_notes", notes);
        values.put("n_sync", isSynced);
        return mDatabase.insert(TABLE_NOTES, null, values);
    }

    public long addFrequency(DrugFrequency freq, int isSynced) {
        // Any earlier entry matched by deleteFrequency is removed before the insert, so saving
        // again replaces it.
        deleteFrequency(freq);
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("f_name", freq.getName());
        values.put("f_drugtype", freq.getDrugType());
        values.put("f_dcount", freq.getDailyCount());
        values.put("f_tcount", freq.getTotalCount());
        values.put("f_sync", isSynced);
        values.put("f_seq", freq.getSeq());
        return mDatabase.insert(TABLE_FREQ, null, values);
    }
}
