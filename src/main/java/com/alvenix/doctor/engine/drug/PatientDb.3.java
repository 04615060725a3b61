package com.alvenix.doctor.engine.drug;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugDuration;
import com.alvenix.doctor.engine.data.DrugFrequency;
import com.alvenix.doctor.engine.data.DrugRef;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.json.UpdateConsultationRequest;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Data access over the DrugOpenHelper database. It covers the DrugFreq, DrugDur, DrugRef,
 * Observation, PatientNotes, Patient and PatientAppo tables. Patient, drug reference and
 * appointment records are stored as JSON text and decoded with Gson. Text values are put into SQL
 * literals with each single quote doubled.
 */
public class PatientDb {

    private final DrugOpenHelper mDatabaseOpenHelper;

    public void deleteFrequency(final DrugFrequency frequencyDetails) {
        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        // String.valueOf turns a null name into the text "null". Doubling quotes keeps a name such
        // as b'd inside one literal as 'b''d'.
        db.execSQL("DELETE FROM DrugFreq WHERE f_name = '" + String.valueOf(frequencyDetails.getName()).replace("'", "''") + "'");
    }

    public void clearFrequency() {

        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM DrugFreq");
    }

    /**
     * name is a substring match and filter is an exact f_drugtype match. An empty argument drops
     * its condition, and with both empty every row is returned. Results are always ordered by
     * f_seq.
     */
    public List<DrugFrequency> getFrequencies(String name, String filter) {

        String sqlquery = "SELECT  * FROM DrugFreq";

        if (!Utils.IsEmpty(name) || !Utils.IsEmpty(filter)) {

            // The joiner starts as WHERE and becomes AND once the name clause is present. For
            // example, name "tw" with filter "tab" gives "... WHERE f_name LIKE '%tw%' AND
            // f_drugtype = 'tab' ORDER BY f_seq".
            String where = " WHERE ";
            if (!Utils.IsEmpty(name)) {
                // This replaces the base query instead of appending to it, because it already
                // contains the WHERE.
                sqlquery = "SELECT  * FROM DrugFreq WHERE f_name LIKE '%" + name.replace("'", "''") + "%'";

                where = " AND ";

            }
            if (!Utils.IsEmpty(filter)) {
                sqlquery = sqlquery + where + "f_drugtype = '" + filter.replace("'", "''") + "'";

            }
        }

        sqlquery = sqlquery + " ORDER BY f_seq";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        List<DrugFrequency> catList = new ArrayList<DrugFrequency>();


        Cursor c = db.rawQuery(sqlquery, null);
        if (c.moveToFirst()) {
            do {
                DrugFrequency df = new DrugFrequency();

                df.setName(c.getString(c.getColumnIndex("f_name")));
                df.setDrugType(c.getString(c.getColumnIndex("f_drugtype")));

                df.setDailyCount(c.getFloat(c.getColumnIndex("f_dcount")));
                df.setTotalCount(c.getFloat(c.getColumnIndex("f_tcount")));
                df.setSeq(c.getInt(c.getColumnIndex("f_seq")));
                LogUtils.d("Jordan77777", df.getName() + " Seq: " + df.getSeq());
                catList.add(df);
            } while (c.moveToNext());
        }
        c.close();
        return catList;

    }

    /**
     * Never returns null. With no matching row the result is an empty DrugFrequency, and with
     * several only the first is used.
     */
    public DrugFrequency getFrequency(String name) {

        String sqlquery = "SELECT  * FROM DrugFreq WHERE f_name = '" + String.valueOf(name).replace("'", "''") + "'";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        DrugFrequency df = new DrugFrequency();

        Cursor c = db.rawQuery(sqlquery, null);
        if (c.moveToFirst()) {
            df.setName(c.getString(c.getColumnIndex("f_name")));
            df.setDrugType(c.getString(c.getColumnIndex("f_drugtype")));
            df.setDailyCount(c.getFloat(c.getColumnIndex("f_dcount")));
            df.setTotalCount(c.getFloat(c.getColumnIndex("f_tcount")));
            df.setSeq(c.getInt(c.getColumnIndex("f_seq")));
        }
        c.close();
        return df;

    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst needs no check.
     */
    public boolean isFreqEmpty() {


        String sqlcount = "SELECT  COUNT(*) FROM DrugFreq";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor mCursor = db.rawQuery(sqlcount, null);
        mCursor.moveToFirst();
        int icount = mCursor.getInt(0);
        mCursor.close();
        return (icount <= 0);


    }

    /**
     * Removes any row with the same name before inserting, so repeated adds keep one row per name.
     * Returns the id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long addDuraion(final DrugDuration dur, final int sync) {

        deleteDuration(dur, 0);
        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        long newrowid = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put("du_name", dur.getName());
        contentValues.put("du_count", dur.getDays());
        contentValues.put("du_sync", sync);
        contentValues.put("du_seq", dur.getSeq());
        newrowid = db.insert("DrugDur", null, contentValues);

        return newrowid;

    }

    public void deleteDuration(final DrugDuration dur, final int sync) {


        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        db.execSQL("DELETE FROM DrugDur WHERE du_name = '" + String.valueOf(dur.getName()).replace("'", "''") + "'");

    }

    public void clearDuraion() {

        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM DrugDur");
    }

    /**
     * Prefix match on du_name ordered by du_seq; for example, "3" matches both "3 days" and "30
     * days". A null key becomes the prefix "null".
     */
    public List<DrugDuration> getDurations(final String searchkey) {

        String sqlquery = "SELECT  * FROM DrugDur WHERE du_name LIKE '"
                + String.valueOf(searchkey).replace("'", "''") + "%' ORDER BY du_seq";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        List<DrugDuration> catList = new ArrayList<DrugDuration>();


        Cursor c = db.rawQuery(sqlquery, null);
        if (c.moveToFirst()) {
            do {
                DrugDuration df = new DrugDuration();
                df.setName(c.getString(c.getColumnIndex("du_name")));
                df.setDays(c.getInt(c.getColumnIndex("du_count")));
                df.setSeq(c.getInt(c.getColumnIndex("du_seq")));
                catList.add(df);
            } while (c.moveToNext());
        }
        c.close();
        return catList;

    }

    public boolean isDurEmpty() {


        String sqlcount = "SELECT  COUNT(*) FROM DrugDur";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor mCursor = db.rawQuery(sqlcount, null);
        mCursor.moveToFirst();
        int icount = mCursor.getInt(0);
        mCursor.close();

        return (icount <= 0);

    }

    public boolean isDrugEmpty() {


        String sqlcount = "SELECT  COUNT(*) FROM DrugRef";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor mCursor = db.rawQuery(sqlcount, null);
        mCursor.moveToFirst();
        int icount = mCursor.getInt(0);
        mCursor.close();

        return (icount <= 0);

    }

    public boolean isObsEmpty() {


        String sqlcount = "SELECT  COUNT(*) FROM Observation";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor mCursor = db.rawQuery(sqlcount, null);
        mCursor.moveToFirst();
        int icount = mCursor.getInt(0);
        mCursor.close();

        return (icount <= 0);

    }


    /**
     * The argument is a complete SELECT statement, not a search term. Its result must contain a
     * p_pat_json column, and each row is decoded into a Patient.
     */
    public List<com.alvenix.doctor.engine.data.Patient> getPatientBySelectQuery(final String searchkey) {

        String sqlquery = searchkey;
        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sqlquery, null);


        List<com.alvenix.doctor.engine.data.Patient> catList = new ArrayList<com.alvenix.doctor.engine.data.Patient>();

        if (c.moveToFirst()) {
            do {

                String patstr = c.getString(c.getColumnIndex("p_pat_json"));

                // This date pattern must match the one used when the JSON was written, or Gson
                // fails to parse date fields.
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .create();
                Type type = new TypeToken<com.alvenix.doctor.engine.data.Patient>() {
                }.getType();

                com.alvenix.doctor.engine.data.Patient pat = (com.alvenix.doctor.engine.data.Patient) gson.fromJson(patstr, type);

                catList.add(pat);

            } while (c.moveToNext());
        }
        c.close();
        return catList;

    }

    /**
     * Exact match on p_phone.
     */
    public List<com.alvenix.doctor.engine.data.Patient> getPatientByPhone(final String phoneNumber) {

        return getPatientBySelectQuery("SELECT  p_pat_json FROM Patient WHERE p_phone = '"
                + String.valueOf(phoneNumber).replace("'", "''") + "'");

    }

    /**
     * Matches the JSON text of patients at the current doctor's hospital. This depends on "hospId"
     * coming before "hospPatId" and on no space after each colon. The closing quote after mrid
     * makes this an exact id match. For example, hospId H1 and mrid 42 give LIKE
     * '%"hospId":"H1"%"hospPatId":"42"%'.
     */
    public List<com.alvenix.doctor.engine.data.Patient> getPatientByMRID(final String mrid) {

        String sqlstr = " LIKE '%\"hospId\":\"" + LocalStorage.getInstance().getDoctorsHospital().getHospId() + "\"%\"hospPatId\":\""
                + String.valueOf(mrid).replace("'", "''") + "\"%'";

        LogUtils.d("Jordan10", sqlstr);

        String query = "SELECT  p_pat_json FROM Patient WHERE p_pat_json" + sqlstr;

        return getPatientBySelectQuery(query);
    }


    /**
     * searchCat 0 searches the id, 1 the name, 2 the phone and 3 the hospital patient id. Any
     * other value searches the whole JSON. Only one fragment is non-empty, so the concatenation
     * below yields a single condition. At most 50 rows are read, highest p_id first, and they are
     * then re-sorted by last update.
     */
    public List<com.alvenix.doctor.engine.data.Patient> getPatients(final String searchkey, final int searchCat) {
        String sqlquery = "SELECT  * FROM Patient WHERE ";
        String orderby = "ORDER BY p_id DESC LIMIT 50";

        String patId = "";
        String patPhone = "";
        String patFirstName = "";
        String patHospId = "";
        String patJson = "";

        // quotes doubled so the key stays inside the SQL string literals
        String key = String.valueOf(searchkey).replace("'", "''");

        String hospId = LocalStorage.getInstance().getDoctorsHospital().getHospId();

        String NORegSearch = "";
        // A search key equal to REGISTERED or NOT REGISTERED, as judged by Utils.EqualsUpper, adds
        // a p_login test joined by OR. Rows in that login state are therefore added to the text
        // matches, not filtered by them. For example, NOT REGISTERED with searchCat 1 gives
        // "(p_login = 0  OR p_name LIKE '%NOT REGISTERED%'   )".
        if (searchkey != null) {

            if (Utils.EqualsUpper(searchkey, "NOT REGISTERED")) {
                NORegSearch = "p_login = 0  OR ";
            } else if (Utils.EqualsUpper(searchkey, "REGISTERED")) {

                NORegSearch = "p_login = 1  OR ";
            }
        }
        switch (searchCat) {
            case 0:
                patId = "p_id LIKE '%" + key + "%'   ";
                break;

            case 1:
                patFirstName = "p_name LIKE '%" + key + "%'   ";
                break;
            case 2:
                patPhone = "p_phone LIKE '%" + key + "%'   ";
                break;
            case 3: {
                // There is no closing quote after the key, so this is a prefix match on hospPatId,
                // limited to the current doctor's hospital.
                patHospId = "p_pat_json LIKE '%\"hospId\":\"" + hospId + "\"%\"hospPatId\":\"" + key + "%'  ";

            }
            break;

            default:
                patJson = "p_pat_json LIKE '%" + key + "%'   ";
                break;
        }
        sqlquery = sqlquery + "(" + NORegSearch + patId + patPhone + patFirstName + patHospId + patJson + " )   " + orderby;
        List<com.alvenix.doctor.engine.data.Patient> catList = new ArrayList<com.alvenix.doctor.engine.data.Patient>();
        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sqlquery, null);
        if (c.moveToFirst()) {
            do {

                String patstr = c.getString(c.getColumnIndex("p_pat_json"));

                // Init gson with deserialization param
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .create();
                Type type = new TypeToken<com.alvenix.doctor.engine.data.Patient>() {
                }.getType();

                com.alvenix.doctor.engine.data.Patient pat = (com.alvenix.doctor.engine.data.Patient) gson.fromJson(patstr, type);

                catList.add(pat);


            } while (c.moveToNext());
        }
        c.close();

        // Puts the most recently updated patients first.
        Collections.sort(catList, new Comparator<com.alvenix.doctor.engine.data.Patient>() {
            @Override
            public int compare(com.alvenix.doctor.engine.data.Patient lhs, com.alvenix.doctor.engine.data.Patient rhs) {

                if ((rhs.getLastUpdated() == null) || (lhs.getLastUpdated() == null)) {
                    return 0;
                }
                return rhs.getLastUpdated().compareTo(lhs.getLastUpdated());
            }
        });

        return catList;

    }

    /**
     * Exact match on o_obs. obs must not be null.
     */
    public boolean isObsExist(final String obs) {


        String sqlcount = "SELECT  COUNT(*) FROM Observation WHERE o_obs = '" +
                obs.replace("'", "''") + "'";
        LogUtils.d("Jordan9", sqlcount);
        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor mCursor = db.rawQuery(sqlcount, null);
        mCursor.moveToFirst();
        int icount = mCursor.getInt(0);
        mCursor.close();
        return (icount > 0);


    }

    /**
     * Exact match on n_notes. nota must not be null.
     */
    public boolean isNotesExist(final String nota) {


        String sqlcount = "SELECT  COUNT(*) FROM PatientNotes WHERE n_notes = '" +
                nota.replace("'", "''") + "'";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor mCursor = db.rawQuery(sqlcount, null);
        mCursor.moveToFirst();
        int icount = mCursor.getInt(0);
        mCursor.close();
        return (icount > 0);


    }

    public boolean isNotesEmpty() {


        String sqlcount = "SELECT  COUNT(*) FROM PatientNotes";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor mCursor = db.rawQuery(sqlcount, null);
        mCursor.moveToFirst();
        int icount = mCursor.getInt(0);
        mCursor.close();

        return (icount <= 0);

    }

    /**
     * Reads every DrugRef row and filters in Java, not SQL. Names are upper-cased, kept once each
     * and returned in first-seen order. keySearch must not be null.
     */
    public List<String> getDrugNames(String keySearch) {
        String dsearch = keySearch.replace("'", "''");

        String sqlquery = "SELECT   drugref_json FROM DrugRef";


        List<String> drugnames = new ArrayList<String>();

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sqlquery, null);

        if (c.moveToFirst()) {
            do {

                String drugrefstr = c.getString(c.getColumnIndex("drugref_json"));


                Type type = new TypeToken<DrugRef>() {
                }.getType();
                DrugRef drugobs = gson.fromJson(drugrefstr, type);
                List<DrugDetails> ddlist = drugobs.getDrugs();
                for (DrugDetails dr : ddlist) {
                    String name = Utils.ToUpperCase(dr.getName());

                    if (name.contains(dsearch.toUpperCase()) && (!drugnames.contains(name))) {
                        drugnames.add(name);
                    }
                }

            } while (c.moveToNext());
        }
        c.close();


        return drugnames;

    }

    /**
     * Substring match on r_name or r_content. keySearch must not be null.
     */
    public List<DrugRef> getDrugDetails(String keySearch) {

        String dsearch = keySearch.replace("'", "''");
        String sqlquery = "SELECT drugref_json FROM DrugRef WHERE r_name LIKE '%"
                + dsearch + "%' OR r_content LIKE '%" +
                dsearch + "%' ORDER BY r_name LIMIT 50 COLLATE NOCASE";

        List<DrugRef> obslist = new ArrayList<DrugRef>();
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sqlquery, null);

        if (c.moveToFirst()) {
            do {

                String drugrefstr = c.getString(c.getColumnIndex("drugref_json"));

                Type type = new TypeToken<DrugRef>() {
                }.getType();
                DrugRef drugobs = gson.fromJson(drugrefstr, type);
                obslist.add(drugobs);

            } while (c.moveToNext());

        }
        c.close();
        return obslist;
    }

    public List<String> getObservations(String keySearch) {

        String dsearch = keySearch.replace("'", "''");
        String firstWord = "";
        dsearch.lastIndexOf(" ");

        if (!Utils.IsEmpty(firstWord))
            firstWord = "o_obs LIKE '%' OR ";

        LogUtils.d("Jordan22", "Last word:" + "");
        String sqlquery = "SELECT  * FROM Observation WHERE " + firstWord + "o_obs LIKE '%"
                + dsearch + "%' ORDER BY o_obs LIMIT 50 COLLATE NOCASE ";

        List<String> obslist = new ArrayList<String>();

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sqlquery, null);


        if (c.moveToFirst()) {
            do {

                String obs = c.getString(c.getColumnIndex("o_obs"));

                obslist.add(obs);


            } while (c.moveToNext());
        }
        c.close();

        return obslist;
    }

    /**
     * Substring match on n_notes, sorted by note text, with at most 50 rows. keySearch must not be
     * null.
     */
    public List<String> getPatientNotes(String keySearch) {

        String dsearch = keySearch.replace("'", "''");

        String sqlquery = "SELECT  * FROM PatientNotes WHERE n_notes LIKE '%"
                + dsearch + "%' ORDER BY n_notes LIMIT 50 COLLATE NOCASE ";

        List<String> obslist = new ArrayList<String>();

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sqlquery, null);

        if (c.moveToFirst()) {
            do {

                String obs = c.getString(c.getColumnIndex("n_notes"));

                obslist.add(obs);


            } while (c.moveToNext());
        }
        c.close();

        return obslist;
    }

    /**
     * Counts only appointments that are not yet consulted (p_consulted = 0) for this patient,
     * doctor and hospital on the same calendar day.
     */
    public boolean isConsultaionExist(String patId, String docId, String hospId, Date date) {

        // The day is formatted as yyyy-MM-dd in the device's default time zone. It must stay the
        // same format as the stored p_appo_date values for the comparison to match.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        String cntQuery = "SELECT  COUNT(*) AS CNT FROM PatientAppo WHERE p_id = '" + String.valueOf(patId).replace("'", "''") + "'" +
                " AND p_appo_date = '" + formatter.format(date.getTime())
                + "' AND p_doc_id = '" + String.valueOf(docId).replace("'", "''")
                + "' AND p_hosp_id = '" + String.valueOf(hospId).replace("'", "''")
                + "' AND p_consulted = 0";

        int newrowid = 0;
        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        Cursor cCur = db.rawQuery(cntQuery, null);

        if (cCur.moveToFirst()) {
            newrowid = cCur.getInt(cCur.getColumnIndex("CNT"));
            if (newrowid > 0) {
                cCur.close();
                return true;
            }
        }
        cCur.close();
        return false;

    }

    /**
     * Returns -1 when an unconsulted booking already exists for this patient, doctor, hospital and
     * day. Otherwise returns the new row id, which is also -1 if the insert fails.
     */
    public long addPatAppoBooking(String patId, String docId, String hospId, String appoStr, Date date) {
        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        String cntQuery = "SELECT  COUNT(*) AS CNT FROM PatientAppo WHERE p_id = '" + String.valueOf(patId).replace("'", "''") + "'" +
                " AND p_appo_date = '" + formatter.format(date.getTime())
                + "' AND p_doc_id = '" + String.valueOf(docId).replace("'", "''")
                + "' AND p_hosp_id = '" + String.valueOf(hospId).replace("'", "''")
                + "' AND p_consulted = 0";

        long newrowid = 0;
        Cursor cCur = db.rawQuery(cntQuery, null);

        if (cCur.moveToFirst()) {
            newrowid = cCur.getInt(cCur.getColumnIndex("CNT"));
            if (newrowid > 0) {
                cCur.close();
                return -1;
            }
        }
        cCur.close();
        newrowid = 0;

        ContentValues contentValues = new ContentValues();


        contentValues.put("p_id", patId);
        contentValues.put("p_appo", appoStr);
        contentValues.put("p_appo_pending", "");
        // A new booking starts with p_sync 1 and an empty p_appo_pending. That keeps it out of the
        // pending queries, which select p_sync = 0.
        contentValues.put("p_sync", 1);
        contentValues.put("p_consulted", 0);
        contentValues.put("p_doc_id", docId);
        contentValues.put("p_hosp_id", hospId);
        contentValues.put("p_appo_date", formatter.format(date.getTime()));
        newrowid = db.insert("PatientAppo", null, contentValues);

        return newrowid;
    }


    /**
     * Returns the patient's appointments from every doctor and hospital, newest date first.
     */
    public List<PatientAppointment> getPatAppo(String patId) {

        String qry = "SELECT  p_appo FROM PatientAppo WHERE p_id = '" + String.valueOf(patId).replace("'", "''")
                + "' ORDER BY p_appo_date DESC";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(qry, null);

        List<PatientAppointment> catList = new ArrayList();

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (c.moveToFirst()) {
            do {

                String appostr = c.getString(c.getColumnIndex("p_appo"));
                Type type = new TypeToken<PatientAppointment>() {
                }.getType();
                PatientAppointment patappo = (PatientAppointment) gson.fromJson(appostr, type);
                catList.add(patappo);
            } while (c.moveToNext());
        }
        c.close();
        return catList;


    }

    /**
     * BETWEEN includes both end days. yyyy-MM-dd strings sort in date order, so the text
     * comparison acts as a date range.
     */
    public List<PatientAppointment> getPatAppoForDateRange(Date start, Date end) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        String qry = "SELECT  p_appo FROM PatientAppo WHERE p_appo_date" +
                " BETWEEN '" + formatter.format(start) + "' AND '" + formatter.format(end) + "' ";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(qry, null);

        List<PatientAppointment> catList = new ArrayList();

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (c.moveToFirst()) {
            do {

                String appostr = c.getString(c.getColumnIndex("p_appo"));
                Type type = new TypeToken<PatientAppointment>() {
                }.getType();
                PatientAppointment patappo = (PatientAppointment) gson.fromJson(appostr, type);
                catList.add(patappo);
            } while (c.moveToNext());
        }
        c.close();
        return catList;


    }

    /**
     * Returns null when no row matches. There is no p_consulted condition, so consulted
     * appointments also match. Only the first row is decoded.
     */
    public PatientAppointment getPatAppo(String patId, String docId, String hospId, Date date) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        String qry = "SELECT  p_appo FROM PatientAppo WHERE p_id = '" + String.valueOf(patId).replace("'", "''") + "'" + " AND "
                + "p_appo_date ='" + formatter.format(date) + "'" +
                " AND p_doc_id ='" + String.valueOf(docId).replace("'", "''") + "'" +
                " AND p_hosp_id ='" + String.valueOf(hospId).replace("'", "''") + "'";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(qry, null);

        PatientAppointment patappo = null;

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        if (c.moveToFirst()) {

            String appostr = c.getString(c.getColumnIndex("p_appo"));
            Type type = new TypeToken<PatientAppointment>() {
            }.getType();
            patappo = (PatientAppointment) gson.fromJson(appostr, type);
        }
        c.close();


        return patappo;


    }

    /**
     * Returns null when nothing is pending. p_appo_pending holds a JSON array of
     * UpdateConsultationRequest.
     */
    public List<UpdateConsultationRequest> getPendingPatAppoReqauet() {

        String qry = "SELECT  p_appo_pending FROM PatientAppo WHERE p_sync = 0 ORDER BY p_appo_date DESC";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(qry, null);

        List<UpdateConsultationRequest> upreq = null;

        // only the first row is read
        if (c.moveToFirst()) {

            String appostr = c.getString(c.getColumnIndex("p_appo_pending"));
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .create();
            Type type = new TypeToken<List<UpdateConsultationRequest>>() {
            }.getType();
            upreq = (List) gson.fromJson(appostr, type);
        }
        c.close();
        return upreq;


    }

    /**
     * Counts rows with p_sync = 0, the same rows getPendingPatAppoReqauet reads from.
     */
    public int getPendingPatAppoReqauetCount() {

        String qry = "SELECT  COUNT(*) AS CNT  FROM PatientAppo WHERE p_sync = 0 ";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(qry, null);

        int cnt = 0;

        if (c.moveToFirst()) {

            cnt = c.getInt(c.getColumnIndex("CNT"));
        }
        c.close();

        return cnt;

    }

    /**
     * Same as the method above, limited to one patient. Returns null when that patient has nothing
     * pending.
     */
    public List<UpdateConsultationRequest> getPendingPatAppoReqauet(String patid) {

        String qry = "SELECT  p_appo_pending FROM PatientAppo WHERE p_sync = 0 AND p_id = '"
                + String.valueOf(patid).replace("'", "''") + "'";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(qry, null);

        List<UpdateConsultationRequest> upreq = null;

        // only the first row is read
        if (c.moveToFirst()) {

            String appostr = c.getString(c.getColumnIndex("p_appo_pending"));
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .create();
            Type type = new TypeToken<List<UpdateConsultationRequest>>() {
            }.getType();
            upreq = (List) gson.fromJson(appostr, type);
        }
        c.close();
        return upreq;


    }


}
