package com.alvenix.doctor.engine.drug;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.PatientLabTestRef;
import com.alvenix.doctor.engine.data.PharmacyMedicine;
import com.alvenix.doctor.engine.data.SyncTimer;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.settings.AdvanceSettings;
import com.alvenix.doctor.vitals.patVitals;
import com.alvenix.doctor.vitals.vitalTemplate;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * PatientDb: patient data backed by an on-device SQLite database.
 */
public class PatientDb {

    AdvanceSettings advanceSettings = LocalStorage.getInstance().getAdvanceSettings();
    private final DrugOpenHelper mDatabaseOpenHelper;

    /**
     * Adds a single lab test parameter row to PatLabTest and returns its row
     * id, or -1 on failure.
     */
    private long addPatlabTest(long refId, PatientLabTestRef.PatientLabTest labTest, int alreadySynced) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("pl_ref_id", refId);
        values.put("pl_param", labTest.getParam());
        values.put("pl_unit", labTest.getUnit());
        values.put("pl_value", labTest.getValue());
        values.put("pl_remarks", labTest.getLabRemarks());
        values.put("pl_pat_doc_rem", labTest.getDocRemarks());
        values.put("pl_min", labTest.getRangeMin());
        values.put("pl_max", labTest.getRangeMax());
        values.put("pl_sync", alreadySynced);

        long rowId = db.insert("PatLabTest", null, values);
        return rowId;
    }

    /**
     * Inserts a lab test request reference into PatLabTestRef,
     * and all of its parameter rows into PatLabTest. Returns the refId, or -1
     * on failure.
     */
    public long addPatLabTestRef(PatientLabTestRef patientLabTestResult, int alreadySyncedData) {

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("plr_pat_id", patientLabTestResult.getPatId());
        // Stored as "yyyy-MM-dd HH:mm:ss" text, whose alphabetical order matches time order. The
        // ORDER BY plr_created clauses and the date comparison in getPatLabTestParamtrend depend
        // on this.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        values.put("plr_created", dateFormat.format(patientLabTestResult.getCreated()));
        values.put("plr_test_name", patientLabTestResult.getTestName());
        values.put("plr_sid", patientLabTestResult.getId());
        values.put("plr_uid", patientLabTestResult.getUniqueId());
        values.put("plr_pat_lab_id", patientLabTestResult.getLabId());
        values.put("plr_pat_lab_adm", patientLabTestResult.getLabAdminId());
        values.put("plr_pat_lab_rem", patientLabTestResult.getLabRemarks());
        values.put("plr_pat_doc_id", patientLabTestResult.getDocId());
        values.put("plr_pat_hosp_id", patientLabTestResult.getHospId());
        values.put("plr_pat_doc_rem", patientLabTestResult.getDocRemarks());
        values.put("plr_cost", patientLabTestResult.getCost());
        values.put("plr_sync", alreadySyncedData);
        values.put("plr_test_category", patientLabTestResult.getCategory());

        long refId;
        refId = db.insert("PatLabTestRef", null, values);
        // If the reference row fails, no parameter rows are written and -1 is returned.
        if( refId == -1 ) {
            return refId;
        }

        List<PatientLabTestRef.PatientLabTest> tests = patientLabTestResult.getTests();
        // tests must not be null. A failed parameter insert is not reported, and refId is still
        // returned.
        for( PatientLabTestRef.PatientLabTest labTest : tests ) {
            addPatlabTest(refId, labTest, alreadySyncedData);
        }

        return refId;
    }

    /**
     * Replaces an existing lab test request (matched by uniqueId) - removing
     * its old parameter rows - and inserts the updated record. Returns the
     * refId of the inserted row.
     */
    public long updatePatLabTestRef(PatientLabTestRef patientLabTestResult, int alreadySyncedData) {

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        //Find if record exists if so update else insert new one
        String selectQuery = "SELECT  plr_id FROM PatLabTestRef WHERE plr_uid = ?";
        long refId = -1;
        // Only the first row with this unique id is replaced. If no row matches, this becomes a
        // plain insert.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(patientLabTestResult.getUniqueId())});
        //If the data already exists remove existing test params and update the test request
        // with new set of test parameters

        if( c.moveToFirst() ) {
            refId = c.getLong(0);
            c.close();
            // Parameter rows go first so no PatLabTest row is left pointing at a plr_id that no
            // longer exists.
            db.execSQL("DELETE FROM PatLabTest WHERE pl_ref_id = " + refId );
            db.execSQL("DELETE FROM PatLabTestRef WHERE plr_id = " + refId );
        } else {
            c.close();
        }

        // The replacement is a fresh insert, so it gets a new plr_id rather than the old one.
        // Callers must use the returned id.
        refId = addPatLabTestRef(patientLabTestResult, alreadySyncedData);
        return refId;
    }

    /**
     * Loads all lab test requests (PatLabTestRef rows joined with their
     * PatLabTest parameters) for the given patient, newest first.
     */
    public List<PatientLabTestRef> getPatLabTests(String patId) {

        // This is an inner join, so a reference row with no PatLabTest rows, such as one saved
        // with an empty tests list, is not returned at all.
        String selectQuery = "SELECT  * FROM PatLabTestRef ltr,PatLabTest lt WHERE ltr.plr_pat_id = ?" +
                " AND ltr.plr_id = lt.pl_ref_id ORDER BY plr_created DESC, plr_id";

        List<PatientLabTestRef.PatientLabTest> labTests = new ArrayList<>();
        List<PatientLabTestRef> patLabTests = new ArrayList<>();

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(patId)});

        if (c.moveToFirst()) {
            long currentRefId = -1;
            do {
                // Rows arrive grouped by plr_id because the query orders by plr_created and then
                // plr_id, so a new PatientLabTestRef starts exactly when plr_id changes. The -1
                // start value makes the first row always open a reference, since insert only hands
                // out positive row ids.
                if( currentRefId != c.getLong(c.getColumnIndex("plr_id")) ) {
                    PatientLabTestRef plr = new PatientLabTestRef();
                    patLabTests.add(plr);
                    currentRefId = c.getLong(c.getColumnIndex("plr_id"));
                    plr.setRefId( "" + c.getLong(c.getColumnIndex("plr_id")) );
                    plr.setId(c.getString(c.getColumnIndex("plr_sid")));
                    plr.setUniqueId(c.getString(c.getColumnIndex("plr_uid")));
                    plr.setPatId(c.getString(c.getColumnIndex("plr_pat_id")));
                    plr.setTestName(c.getString(c.getColumnIndex("plr_test_name")));
                    String category = c.getString(c.getColumnIndex("plr_test_category"));
                    // A null or blank category is reported as "GENERIC". getPatLabTestParamtrend
                    // does not apply this default.
                    if( category == null || category.trim().isEmpty() ) {
                        category = "GENERIC";
                    }
                    plr.setCategory(category);
                    plr.setLabId(c.getString(c.getColumnIndex("plr_pat_lab_id")));
                    plr.setLabAdminId(c.getString(c.getColumnIndex("plr_pat_lab_adm")));
                    plr.setLabRemarks(c.getString(c.getColumnIndex("plr_pat_lab_rem")));
                    plr.setDocId(c.getString(c.getColumnIndex("plr_pat_doc_id")));
                    plr.setHospId(c.getString(c.getColumnIndex("plr_pat_hosp_id")));
                    plr.setDocRemarks(c.getString(c.getColumnIndex("plr_pat_doc_rem")));

                    String isoDateTime = c.getString(c.getColumnIndex("plr_created"));
                    // If parsing fails, the error is logged and created stays unset, but the
                    // reference is still returned.
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        Date date = format.parse(isoDateTime);
                        plr.setCreated(date);
                    } catch (ParseException e) {
                        LogUtils.e("PatientDb", "Parsing ISO8601 datetime failed " + e);
                    }
                    // Each new reference gets its own list, and the parameter rows that follow are
                    // appended to it. The list created before the loop receives rows only if none
                    // arrive, which never happens.
                    labTests = new ArrayList<>();
                    plr.setTests(labTests);
                }
                PatientLabTestRef.PatientLabTest labTest = new PatientLabTestRef.PatientLabTest();

                labTest.setParam(c.getString(c.getColumnIndex("pl_param")));
                labTest.setValue(c.getString(c.getColumnIndex("pl_value")));
                labTest.setUnit(c.getString(c.getColumnIndex("pl_unit")));
                labTest.setLabRemarks(c.getString(c.getColumnIndex("pl_remarks")));
                labTest.setDocRemarks(c.getString(c.getColumnIndex("pl_pat_doc_rem")));
                labTest.setRangeMin(c.getString(c.getColumnIndex("pl_min")));
                labTest.setRangeMax(c.getString(c.getColumnIndex("pl_max")));
                labTests.add(labTest);
            } while (c.moveToNext());
        }
        c.close();
        return patLabTests;
    }

    /**
     * Returns lab test requests of the same test name for a patient over the
     * last three years, newest first - used for trend analysis.
     */
    public List<PatientLabTestRef> getPatLabTestParamtrend(String patId, String testName) {

        Calendar c = Calendar.getInstance();
        // The cutoff is midnight three years back, formatted as "yyyy-MM-dd" and compared as text
        // against "yyyy-MM-dd HH:mm:ss" values. A timestamp on the cutoff day shares that prefix
        // and is longer, so it compares greater and is included. Calendar is lenient, so on 29
        // February the cutoff rolls to 1 March.
        c.set(c.get(Calendar.YEAR) - 3, c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);

        String selectQuery = "SELECT  * FROM PatLabTestRef ltr,PatLabTest lt  WHERE ltr.plr_pat_id = ?" +
                " AND ltr.plr_id = lt.pl_ref_id AND plr_test_name = ? AND plr_created > '" +
                  (new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()))  +
                 "' ORDER BY plr_created DESC, plr_id";

        List<PatientLabTestRef.PatientLabTest> labTests = new ArrayList<PatientLabTestRef.PatientLabTest>();
        List<PatientLabTestRef> patLabTests = new ArrayList<PatientLabTestRef>();

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c1 = db.rawQuery(selectQuery, new String[]{String.valueOf(patId), String.valueOf(testName)});

        if (c1.moveToFirst()) {
            long currentRefId = -1;
            do {
                if( currentRefId != c1.getLong(c1.getColumnIndex("plr_id")) ) {
                    PatientLabTestRef plr = new PatientLabTestRef();
                    patLabTests.add(plr);
                    currentRefId = c1.getLong(c1.getColumnIndex("plr_id"));
                    plr.setRefId( "" + c1.getLong(c1.getColumnIndex("plr_id")) );
                    plr.setId(c1.getString(c1.getColumnIndex("plr_sid")));
                    plr.setUniqueId(c1.getString(c1.getColumnIndex("plr_uid")));
                    plr.setPatId(c1.getString(c1.getColumnIndex("plr_pat_id")));
                    plr.setTestName(c1.getString(c1.getColumnIndex("plr_test_name")));
                    plr.setLabId(c1.getString(c1.getColumnIndex("plr_pat_lab_id")));
                    plr.setLabAdminId(c1.getString(c1.getColumnIndex("plr_pat_lab_adm")));
                    plr.setLabRemarks(c1.getString(c1.getColumnIndex("plr_pat_lab_rem")));
                    plr.setDocId(c1.getString(c1.getColumnIndex("plr_pat_doc_id")));
                    plr.setHospId(c1.getString(c1.getColumnIndex("plr_pat_hosp_id")));
                    plr.setDocRemarks(c1.getString(c1.getColumnIndex("plr_pat_doc_rem")));

                    String isoDateTime = c1.getString(c1.getColumnIndex("plr_created"));
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        Date date = format.parse(isoDateTime);
                        plr.setCreated(date);
                    } catch (ParseException e) {
                        LogUtils.e("PatientDb", "Parsing ISO8601 datetime failed " + e);
                    }
                    labTests = new ArrayList<PatientLabTestRef.PatientLabTest>();
                    plr.setTests(labTests);
                }
                PatientLabTestRef.PatientLabTest labTest = new PatientLabTestRef.PatientLabTest();

                labTest.setParam(c1.getString(c1.getColumnIndex("pl_param")));
                labTest.setValue(c1.getString(c1.getColumnIndex("pl_value")));
                labTest.setUnit(c1.getString(c1.getColumnIndex("pl_unit")));
                labTest.setLabRemarks(c1.getString(c1.getColumnIndex("pl_remarks")));
                labTest.setDocRemarks(c1.getString(c1.getColumnIndex("pl_pat_doc_rem")));
                labTest.setRangeMin(c1.getString(c1.getColumnIndex("pl_min")));
                labTest.setRangeMax(c1.getString(c1.getColumnIndex("pl_max")));
                labTests.add(labTest);
            } while (c1.moveToNext());
        }
        c1.close();
        return patLabTests;
    }

    /**
     * Clears all lab test reference and parameter rows, and resets the
     * download timestamps.
     */
    public void clearPatLabTestRef() {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        // Parameter rows are cleared before their references, matching the order used in
        // updatePatLabTestRef.
        db.execSQL("DELETE FROM PatLabTest");
        db.execSQL("DELETE FROM PatLabTestRef");

        //Reset the Download time to initial values
        LocalStorage.getInstance().clearAllLastLabSyncTime();
    }

    /**
     * Clears all lab test templates.
     */
    public void clearLabTemplates() {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM LabTestTemplate");
    }

    /**
     * Replaces the entire vital sign template list with the given list.
     */
    public long addVitalTemplates(List<vitalTemplate> vitalTemplates ) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        long rowId = -1;
        // The table is emptied first, so an empty list leaves no templates and returns -1.
        // Otherwise the row id of the last insert is returned.
        db.execSQL("DELETE FROM VitalSignTemplate");

        for( int i = 0; i < vitalTemplates.size(); i++ ) {
            ContentValues values = new ContentValues();
            vitalTemplate vit = vitalTemplates.get(i);
            LogUtils.d("DevLog2", " Name :" + vit.getVitalName());

            values.put("vital_name", vit.getVitalName());
            values.put("vital_unit", vit.getVitalUnit());
            values.put("vital_descr", vit.getVitalDescription());
            rowId = db.insert("VitalSignTemplate", null, values);
        }
        return rowId;
    }

    /**
     * Adds a single vital sign template, first removing any existing template
     * with the same name.
     */
    public long addVitalTemplate(vitalTemplate vitalTemplate, String month) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM VitalSignTemplate WHERE vital_name = ?",
                new Object[]{String.valueOf(vitalTemplate.getVitalName())});

        ContentValues values = new ContentValues();
        LogUtils.d("DevLog2", " Name :" + vitalTemplate.getVitalName());
        values.put("vital_name", vitalTemplate.getVitalName());
        values.put("vital_unit", vitalTemplate.getVitalUnit());
        values.put("vital_descr", vitalTemplate.getVitalDescription());
        long rowId = db.insert("VitalSignTemplate", null, values);

        return rowId;
    }

    /**
     * Removes a single vital sign template by name.
     */
    public long removeVitalTemplate(vitalTemplate vitalTemplate, String month) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM VitalSignTemplate WHERE vital_name = ?",
                new Object[]{String.valueOf(vitalTemplate.getVitalName())});

        // Returns 1 whether or not a row matched.
        return 1;
    }
    /**
     * Inserts a patient's vital sign reading for a given measurement date,
     * replacing any reading previously recorded for the same patient and date.
     * Returns the row id, or -1 on failure.
     */
    public long addVitalSign(patVitals patVitals) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        String measuredDate = patVitals.getMeasuredDate();

        // Delete-then-insert keeps a single row per patient and measured date. Recording the same
        // date again overwrites the earlier reading.
        db.execSQL("DELETE FROM PatVitSign WHERE pvs_pat_id = ? AND pvs_meas_date= ? ",
                new Object[]{String.valueOf(patVitals.getPatId()), String.valueOf(measuredDate)});

        values.put("pvs_meas_date", measuredDate);
        values.put("pvs_pat_id", patVitals.getPatId());
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        // The whole vitals list is stored as one JSON text column rather than one row per vital.
        values.put("pvs_list", gson.toJson(patVitals.getVitals()));
        long rowId = db.insert("PatVitSign", null, values);

        return rowId;
    }

    /**
     * Clears local medicine database.
     */
    public void clearPharmaMedicineDb() {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        db.execSQL("DELETE FROM pharma_medicine");

        SyncTimer syncTimer = LocalStorage.getInstance().getPharmaSyncTime();
        // The medicine sync time is reset together with the rows, so the stored time never refers
        // to data that was cleared.
        syncTimer.setLastSyncMedicine(null);
        LocalStorage.getInstance().setPharmaSyncTime(syncTimer);
    }

    /**
     * Updates Pharma medicine to the local DB.
     */
    public long updateMedicine(PharmacyMedicine medicine) {

        // A null name writes nothing and returns 0, which callers can tell apart from the -1 that
        // insert returns on failure.
        if(medicine.getMedicineName() == null) {
            return 0;
        }

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        // Any previous row for this medicine id is removed, so the table holds at most one row per
        // id.
        db.execSQL("DELETE FROM pharma_medicine WHERE pharma_medicine_record_id = ?",
                new Object[]{String.valueOf(medicine.getMedicineId())});

        LogUtils.d("DevLog333", "In Updata Pharma Medicine DB Med:" + medicine.getMedicineName());


        ContentValues values = new ContentValues();
        values.put("pharma_medicine_record_id", medicine.getMedicineId());
        // Names are stored upper-cased, and lookups upper-case their argument the same way before
        // comparing.
        values.put("pharma_medicine_name", Utils.ToUpperCase(medicine.getMedicineName()));

        // The whole object is stored as JSON using the same date pattern that getPharmaMedicine
        // parses with.
        values.put("pharma_medicine_json", gson.toJson(medicine));
        long rowId = db.insert("pharma_medicine",
                null, values);

        return rowId;
    }

    /**
     * Get pharma medicine for the given medicine name
     * @param medicineName name of the pharma medicine
     * @return null if not found
     */
    public PharmacyMedicine getPharmaMedicine(String medicineName) {
        // No lookup when pharmacy linking is disabled
        if(!advanceSettings.isLinkwithPharmaDB()) {
            return null;
        }

        PharmacyMedicine pharmacyMedicine = null;

        // Single quotes are doubled because the name sits inside an SQL string literal.
        // medicineName must not be null.
        String medName = medicineName.replace("'", "''");
        medName = Utils.ToUpperCase(medName);
        String selectQuery = "SELECT pharma_medicine_json FROM pharma_medicine" +
                " WHERE pharma_medicine_name = '" + medName + "'";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        // Only the first matching row is read.
        if (c.moveToFirst()) {
            Type type = new TypeToken<PharmacyMedicine>(){}.getType();
            pharmacyMedicine = gson.fromJson(c.getString(c.getColumnIndex("pharma_medicine_json")), type);
        }
        c.close();
        return pharmacyMedicine;
    }

    /**
     * Check for the availability of specified medicine in pharma database.
     * @param medicine name of the pharma medicine
     * @return true if found, false otherwise
     */
    public boolean IsMedcineAvailableInPharmaDB(String medicine) {
        LogUtils.d("DevLog7", "medicine Name:" + medicine);
        // Stored names are upper-cased, so callers pass the name already in upper case for it to
        // be found. This check does not consult the pharmacy-link setting.
        medicine = medicine.replace("'", "''");
        String selectQuery = "SELECT  COUNT(*) FROM pharma_medicine" +
                " WHERE pharma_medicine_name = '" + medicine + "' ";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        // COUNT(*) always returns exactly one row, so moveToFirst needs no check.
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        LogUtils.d("DevLog7", " Medicine count:" + medicine + " count:" + count);
        return count > 0;
    }

    /**
     * Clears local vital sign database.
     */
    public void clearPatVitalSign() {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        db.execSQL("DELETE FROM PatVitSign");
    }

    /**
     * Loads all the vital signs from the local database.
     *
     * @return List of vital templates
     */
    public List<vitalTemplate> getVitalTemplate() {
        List<vitalTemplate> vitalTemplates = new ArrayList<vitalTemplate>();

        String selectQuery = "SELECT  * FROM 'VitalSignTemplate'";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                LogUtils.d("DevLog2", " From DB: " + c.getString(c.getColumnIndex("vital_name")));
                vitalTemplate vt = new vitalTemplate();

                vt.setVitalName(c.getString(c.getColumnIndex("vital_name")));
                vt.setVitalUnit(c.getString(c.getColumnIndex("vital_unit")));
                vt.setVitalDescription(c.getString(c.getColumnIndex("vital_descr")));
                vitalTemplates.add(vt);
            } while (c.moveToNext());
        }
        c.close();
        return vitalTemplates;
    }

    /**
     * Loads the latest vital signs of the patient.
     *
     * @return List of vital signs
     */
    public List<vitalTemplate> getLatestVital(String patID) {

        // "Latest" means the greatest pvs_meas_date compared as text.
        String selectQuery = "SELECT  * FROM PatVitSign WHERE pvs_pat_id = ?" +
                                " ORDER BY pvs_meas_date DESC LIMIT 1";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(patID)});

        // Returns null, not an empty list, when the patient has no vital rows.
        List<vitalTemplate> vitalTemplates = null;
        if (c.moveToFirst()) {
            patVitals pVitals = new patVitals();  //just container will not be stored in DB
            String vitalList = c.getString(c.getColumnIndex("pvs_list"));
            Gson gson = new Gson();
            Type type = new TypeToken<List<vitalTemplate>>(){}.getType();
            vitalTemplates = gson.fromJson(vitalList, type);
            pVitals.setVitals(vitalTemplates);
        }
        c.close();
        return vitalTemplates;
    }

    /**
     * Loads all the vital signs of the patient.
     *
     * @return List of vital signs
     */
    public List<patVitals> getPatVitalSigns(String patID, String measuredDate, int limit) {
        String selectQuery;
        String[] selectionArgs;
        if(measuredDate == null) {
            selectQuery = "SELECT  * FROM PatVitSign WHERE pvs_pat_id = ?" +
                    " ORDER BY pvs_meas_date DESC LIMIT " + limit;
            selectionArgs = new String[]{String.valueOf(patID)};
        }
        else {
            // No limit applies here. addVitalSign keeps at most one row per patient and date, so
            // this yields zero or one entry.
            selectQuery = "SELECT  * FROM PatVitSign WHERE pvs_pat_id = ?" +
                    " AND pvs_meas_date = ? ";
            selectionArgs = new String[]{String.valueOf(patID), measuredDate};
        }

        List<patVitals> patVitalsList = new ArrayList<>();

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, selectionArgs);

        if (c.moveToFirst()) {
            do {
                patVitals pVitals = new patVitals();  //just container will not be stored in DB
                pVitals.setMeasuredDate(c.getString(c.getColumnIndex("pvs_meas_date")));
                pVitals.setPatId(c.getString(c.getColumnIndex("pvs_pat_id")));
                String vitalList = c.getString(c.getColumnIndex("pvs_list"));
                Gson gson = new Gson();
                Type type = new TypeToken<List<vitalTemplate>>(){}.getType();
                List<vitalTemplate> vitalTemplates = gson.fromJson(vitalList, type);
                pVitals.setVitals(vitalTemplates);
                patVitalsList.add(pVitals);
            } while (c.moveToNext());
        }
        c.close();
        return patVitalsList;
    }

    /**
     * Returns the diagnostic templates starting with the given text, sorted
     * case-insensitively.
     */
    public List<String> getDiagnosticTemplates(String startsWith) {
        // Prefix match. An empty startsWith returns every template. Results are sorted ignoring
        // case.
        String selectQuery = "SELECT  * FROM diagnostc_templates" +
                " WHERE diag_string LIKE '" +
                startsWith.replace("'", "''") + "%' " +
                "ORDER BY diag_string COLLATE NOCASE ";

        List<String> diagtemplates = new ArrayList<>();

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if( c.moveToFirst() ) {
            do {
                String diagString = c.getString(c.getColumnIndex("diag_string"));
                diagtemplates.add(diagString);
            } while (c.moveToNext());
        }

        c.close();

        return diagtemplates;
    }

    /**
     * Check if the given diagnostic template is available in the diagnosis templates list.
     */
    public boolean isDiagnosticTemplateExists(String diagnosis) {
        String selectQuery = "SELECT  COUNT(*) FROM diagnostc_templates" +
                " WHERE diag_string = ?";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        // Exact match against the stored text, which addDignosticTemplate upper-cases and trims.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(diagnosis)});
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count > 0;
    }

    /**
     * Check if diagnostic templates table is empty
     */
    public boolean isDiagnosticTemplateEmpty() {
        String selectQuery = "SELECT  COUNT(*) FROM diagnostc_templates";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count <= 0;
    }

    /**
     * Delete the given diagnostic template from diagnostic templates table.
     */
    public boolean deleteDiagnosticTemplate(String diagnosis) {

        if(diagnosis != null) {
            diagnosis = diagnosis.replace("'", "''");
            diagnosis = diagnosis.toUpperCase();
            diagnosis = diagnosis.trim();
        }

        // A null diagnosis is concatenated as the text null, so only a row with that exact text is
        // deleted.
        String query = "DELETE  FROM diagnostc_templates" +
                " WHERE diag_string = '" + diagnosis + "'";

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL(query);

        // Always returns true, whether or not a row was deleted.
        return true;
    }

    /**
     * Adds a diagnostic template, replacing an existing one with the same text.
     */
    public long addDignosticTemplate(String diagnosis) {

        if(diagnosis != null) {
            diagnosis = diagnosis.replace("'", "''");
            diagnosis = diagnosis.toUpperCase();
            diagnosis = diagnosis.trim();
        }
        // Deleting first keeps at most one row per normalised template text.
        deleteDiagnosticTemplate(diagnosis);

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("diag_string", diagnosis);
        long rowId = db.insert("diagnostc_templates", null, values);

        return rowId;
    }

}
