package com.alvenix.doctor.engine.drug;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.ConsultStats;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.DrugStats;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.json.DrugStatsResponse;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PatientDb {
    private final DrugOpenHelper mDatabaseOpenHelper;

    /**
     * Copies the cursor's current row into the slot. The cursor must be positioned on a row that
     * has every column named here. Booked-on and bill-log values are parsed as dates only, so any
     * time part after the date is ignored. A NULL in a date column leaves the slot's existing
     * value untouched, except booked-on, which is cleared.
     */
    void fillSlotInfo(final DoctorAppointment.Slot appointment, final Cursor cursor) {
        final SimpleDateFormat simpleDateFormat_date_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final SimpleDateFormat simpleDateFormat_date = new SimpleDateFormat("yyyy-MM-dd");

        // The previous-visit JSON stores dates in ISO form with milliseconds. A NULL column gives
        // a null list, not an empty one.
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        final String previousVisitStr = cursor.getString(cursor.getColumnIndex("drs_appo_previous_visit"));
        final List<DoctorAppointment.PreviousVisitInfo> previousVisit = gson.fromJson(previousVisitStr,
                new TypeToken<List<DoctorAppointment.PreviousVisitInfo>>() {}.getType());
        LogUtils.d("Raghu4546","while retrive: " + cursor.getString(cursor.getColumnIndex("drs_pat_name")) + previousVisitStr);
        appointment.setPreviousVisitInfo(previousVisit);
        appointment.setPatId(cursor.getString(cursor.getColumnIndex("drs_pat_id")));
        appointment.setPatName(cursor.getString(cursor.getColumnIndex("drs_pat_name")));
        appointment.setPatPhone(cursor.getString(cursor.getColumnIndex("drs_pat_phone")));
        appointment.setPatAddress(cursor.getString(cursor.getColumnIndex("drs_pat_addr")));
        appointment.setPatGender(cursor.getString(cursor.getColumnIndex("drs_pat_gend")));
        appointment.setHospPatId(cursor.getString(cursor.getColumnIndex("drs_pat_hosp_id")));
        appointment.setPatNotes(cursor.getString(cursor.getColumnIndex("drs_pat_notes")));
        appointment.setStatus(cursor.getString(cursor.getColumnIndex("drs_status")));
        appointment.setConsultType(cursor.getString(cursor.getColumnIndex("drs_cons_type")));
        appointment.setSlotNum(cursor.getInt(cursor.getColumnIndex("drs_num")));
        appointment.setId(cursor.getString(cursor.getColumnIndex("drs_id")));
        appointment.setBillId(cursor.getString(cursor.getColumnIndex("drs_pat_bill_id")));
        appointment.setBillConsFees(cursor.getFloat(cursor.getColumnIndex("drs_pat_bill_cf")));
        appointment.setBillRegFees(cursor.getFloat(cursor.getColumnIndex("drs_pat_bill_rf")));
        appointment.setBillLogUserName(cursor.getString(cursor.getColumnIndex("drs_pat_bill_log_u")));
        appointment.setBillLogUserId(cursor.getString(cursor.getColumnIndex("drs_pat_bill_log_uid")));
        appointment.setConsFeesApp(cursor.getFloat(cursor.getColumnIndex("drs_pat_app_cons_fees")));
        appointment.setBookFeesApp(cursor.getFloat(cursor.getColumnIndex("drs_pat_app_book_fees")));
        // Flags are stored as integers, and only 1 counts as true.
        appointment.setPatientBooked(cursor.getInt(cursor.getColumnIndex("drs_pat_app_pat_booked")) == 1);
        appointment.setMarkDelete(cursor.getInt(cursor.getColumnIndex("drs_appo_slot_marked_deleted")) == 1);
        final String bookedOnStr = cursor.getString(cursor.getColumnIndex("drs_appo_slot_booked_on"));
        // A booked-on value that fails to parse keeps whatever the slot already held.
        if (bookedOnStr != null) {
            try {
                appointment.setBookedOn(simpleDateFormat_date.parse(bookedOnStr));
            } catch (ParseException e) {
                LogUtils.e("PatientDb", "Parsing ISO8601 datetime failed " + e);
            }
        } else {
            appointment.setBookedOn(null);
        }
        final String bookingType = cursor.getString(cursor.getColumnIndex("drs_appo_type"));
        // Only the exact code "P" marks a priority booking. Null or any other code means a normal
        // booking.
        if(bookingType != null && bookingType.equals("P")) {
            appointment.setPriorityBooking(true);
        } else {
            appointment.setPriorityBooking(false);
        }
        if(!cursor.isNull(cursor.getColumnIndex("drs_pat_bill_log"))) {
            String dateVal;
            dateVal = cursor.getString(cursor.getColumnIndex("drs_pat_bill_log"));
            try {
                appointment.setBillLogTime(simpleDateFormat_date.parse(dateVal));
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
        if(!cursor.isNull(cursor.getColumnIndex("drs_pat_dob"))) {
            String dateVal;
            dateVal = cursor.getString(cursor.getColumnIndex("drs_pat_dob"));
            try {
                appointment.setPatDOB(simpleDateFormat_date.parse(dateVal));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if(!cursor.isNull(cursor.getColumnIndex("drs_cons_time"))) {
            String dateVal;
            dateVal = cursor.getString(cursor.getColumnIndex("drs_cons_time"));
            try {
                appointment.setConsultedTime(simpleDateFormat_date_time.parse(dateVal));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if(!cursor.isNull(cursor.getColumnIndex("drs_schd_time"))) {
            String dateVal;
            dateVal = cursor.getString(cursor.getColumnIndex("drs_schd_time"));
            try {
                appointment.setScheduledTime(simpleDateFormat_date_time.parse(dateVal));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if(!cursor.isNull(cursor.getColumnIndex("drs_arr_time"))) {
            String dateVal;
            dateVal = cursor.getString(cursor.getColumnIndex("drs_arr_time"));
            try {
                appointment.setArrivalTime(simpleDateFormat_date_time.parse(dateVal));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if(!cursor.isNull(cursor.getColumnIndex("drs_doc_last_cons_date"))) {
            String dateVal;
            dateVal = cursor.getString(cursor.getColumnIndex("drs_doc_last_cons_date"));
            try {
                appointment.setLastConsulted(simpleDateFormat_date_time.parse(dateVal));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns today's arrived slots, grouped by doctor and in token-time order within each doctor.
     * The caller owns the returned cursor and has to close it.
     */
    public Cursor getAppoForTokenDisplay()
    {
        String selectQuery;
        final SimpleDateFormat simpleDateFormat_date = new SimpleDateFormat("yyyy-MM-dd");
        // drs_date is matched as text against today's yyyy-MM-dd in the device's default time
        // zone.
        selectQuery = "SELECT  * FROM DoctorAppoSlots" +
                " WHERE drs_date = '"
                + simpleDateFormat_date.format(new Date()) + "'" +
                " AND drs_status = 'arrived' " +
                " ORDER BY drs_doc_id, drs_token_time";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        return cursor;
    }

    /**
     * Lists patient ids with a slot today that is not consulted. A NULL status is excluded too,
     * since NULL != 'consulted' is not true in SQL. A patient with several open slots appears once
     * per slot.
     */
    public List<String> getOpenPatientListForToday()
    {
        List<String> patients = new ArrayList<String>();
        String selectQuery;
        final SimpleDateFormat simpleDateFormat_date = new SimpleDateFormat("yyyy-MM-dd");
        selectQuery = "SELECT  drs_pat_id FROM DoctorAppoSlots" +
                " WHERE drs_date = '"
                + simpleDateFormat_date.format(new Date()) + "'" +
                "  AND drs_status != 'consulted' ";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                String patient = cursor.getString(cursor.getColumnIndex("drs_pat_id"));
                patients.add(patient);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return patients;
    }
    /**
     * Returns "" when the patient is unknown. Returns null when the patient exists but has no
     * entry for the doctor's hospital. The first matching hospital wins.
     */
    public String getPatientHospID(String patientId) {
        Patient pat = getPatientById(patientId);
        if(pat == null) {
            return "";
        } else {
            String hospID = null;
            List<Patient.PatHospital> hosps = pat.getHospitals();
            final String docHospId = LocalStorage.getInstance().getDoctorsHospital().getHospId();
            if (hosps != null && docHospId != null) {
                for (Patient.PatHospital hospital : hosps) {
                    if (hospital.getHospId().equals(docHospId)) {
                        hospID = hospital.getHospPatId();
                        break;
                    }
                }
            }
            return hospID;
        }

    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst cannot miss.
     */
    public int getPatientsCount()
    {
        String countQuery = "SELECT  COUNT(*) FROM Patient";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(countQuery, null);
        c.moveToFirst();
        return c.getInt(0);
    }

    public void clearPaitents()
    {
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        db.execSQL("DELETE FROM Patient"); /* Clear all of patient table */
    }

    public boolean isPatientExist(String patientID) {
        Patient patient = getPatientById(patientID);
        if (patient != null)
            return true;
        return  false;
    }

    /**
     * True only when the patient row exists with p_login set to 1.
     */
    public boolean isPatientRegisteredInCloudMD(String patientId) {
        final String selectQuery = "SELECT p_id"
                + " FROM Patient"
                + " WHERE p_login = 1 "
                + " AND p_id = ?";

        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(selectQuery, new String[]{patientId});
        boolean f = cursor.moveToFirst();
        cursor.close();
        return f;
    }

    public String getPatientDocNotes(String patientId) {
        String patientDocNotes = "";
        Patient patient = getPatientById(patientId);
        if (patient != null)
            patientDocNotes =  patient.getDocNotes();

        return patientDocNotes;
    }

    /**
     * The id is quoted with sqlEscapeString, so quotes inside it stay literal. Only the first
     * matching row is returned, and null means there is no record.
     */
    public Patient getPatientById(String patientId) {
        final String selectQuery = "SELECT  p_pat_json FROM Patient"
                + " WHERE p_id = " + DatabaseUtils.sqlEscapeString(patientId);
        final List<Patient> pats = getPatientBySelectQuery(selectQuery);
        if (pats.size() > 0)
            return pats.get(0);
        return null;
    }

    public void deletePaitent(String patientId)
    {
        String sql = "DELETE FROM Patient" +
                " WHERE p_id = ?";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        db.execSQL(sql, new Object[]{patientId});
    }

    /**
     * Updates a patient by deleting the row and inserting it again. The stored record must be read
     * before the delete, or its vital sync time is lost. Doc notes are checked against the current
     * doctor's id before the new record is written. Returns whatever addPatient returns.
     */
    public long updatePatient(Patient patient, int syncFlag )
    {
        patient.checkSetDocNotes(LocalStorage.getInstance().getDoctor().getDocId());
        // keep the vital sync time of the stored record
        Patient oldPat = getPatientById(patient.getId());
        if (oldPat != null)
            patient.setVitalLastSyncTime(oldPat.getVitalLastSyncTime());
        deletePaitent(patient.getId());
        return addPatient(patient, syncFlag);
    }

    /**
     * Rewrites the stored record with only the vital sync time changed, using sync flag 1. Nothing
     * happens when the patient is not stored.
     */
    public void updatePatientSyncTime(Patient patient, String syncTime)
    {
        Patient oldPat = getPatientById(patient.getId());
        if (oldPat != null) {
            oldPat.setVitalLastSyncTime(syncTime);
            deletePaitent(patient.getId());
            addPatient(oldPat, 1);
        }
    }

    /**
     * Returns null when no row matches or the stored value is NULL.
     */
    public String getPatientAppoSyncTime(String patID){
        SQLiteDatabase sqLiteDatabase=mDatabaseOpenHelper.getWritableDatabase();
        final String selectQuery = "SELECT p_phr_sync_time" +
                " FROM Patient WHERE p_id = ?";
        String synctime=null;
        Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, new String[]{patID});
        if (cursor.moveToFirst()) {
           synctime= cursor.getString(cursor.getColumnIndex("p_phr_sync_time"));
            cursor.close();
        }
        return synctime;
    }

    /**
     * Changes nothing when no patient has this id.
     */
    public void setPatientAppoSyncTime(String patID,String synctime){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("UPDATE Patient SET p_phr_sync_time = ? WHERE p_id = ?",
                new Object[]{synctime, patID});

    }

    /**
     * The patient must already be stored, because a missing record throws on setDocNotes. Only the
     * JSON column is rewritten, using the same ISO date format the record is read with.
     */
    public void setPatientDocNotes(String patientID, String docNotes)
    {
        Patient patient = getPatientById(patientID);
        patient.setDocNotes(docNotes);
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        final Gson gson = gsonBuilder.create();
        final String pat_json_str = gson.toJson(patient);
        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("UPDATE Patient SET p_pat_json = ? WHERE p_id = ?",
                new Object[]{pat_json_str, patientID});

    }

    /**
     * Same precondition as setPatientDocNotes: the patient must exist, and only p_pat_json is
     * rewritten.
     */
    public void setPatientDiagnistics(String patientID, List<String> diagnostics)
    {
        Patient patient = getPatientById(patientID);
        patient.setDiagnostics(diagnostics);
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        final Gson gson = gsonBuilder.create();
        final String pat_json_str = gson.toJson(patient);
        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("UPDATE Patient SET p_pat_json = ? WHERE p_id = ?",
                new Object[]{pat_json_str, patientID});

    }

    /**
     * Inserts one DrugStats row per drug per record. Returns the row id of the last insert.
     * Returns -1 when nothing was inserted, either because the list or the drug counts were empty,
     * or because the last insert failed. A missing consult date is stored as the current time.
     */
    public long addDrugStats(List<DrugStatsResponse> statsRecords, int syncFlag) {
        long ret_val =  -1;
        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        for (DrugStatsResponse statsRecord : statsRecords) {
            final String day = statsRecord.getConsultDay();
            // text of date time format for sqlite3
            final SimpleDateFormat simpleDateFormat_date_time
                    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date consultDate = statsRecord.getConsultDate();
            LogUtils.d("Namaz", "Adding record for " + statsRecord.getConsultDay()
                    + statsRecord.getConsultDate());
            if (consultDate == null)
                consultDate = new Date();
            final String consultDateStr = simpleDateFormat_date_time.format(consultDate);

            for (DrugStats stats : statsRecord.getDrugCount()) {
                ContentValues drugStattsCV = new ContentValues();
                drugStattsCV.put("sd_day", day);
                drugStattsCV.put("sd_date", consultDateStr);
                drugStattsCV.put("sd_drug", stats.getName());
                // Counts are stored as floats, and getDrugStats reads them back with getFloat.
                drugStattsCV.put("sd_count", Float.valueOf(stats.getCount()));
                drugStattsCV.put("sd_sync", Integer.valueOf(syncFlag));
                ret_val = db.insert("DrugStats", null, drugStattsCV);
            }
        }
        return ret_val;
    }

    /**
     * Deletes every row for each record's day, not just that record's drugs.
     */
    public void deleteMultiDrugStats(List<DrugStatsResponse> statsRecords) {
        for (DrugStatsResponse statsRecord : statsRecords) {
            deleteDrugStats(statsRecord.getConsultDay());
            LogUtils.d("Namaz", "Deleting record for " + statsRecord.getConsultDay()
                    + statsRecord.getConsultDate());
        }
    }

    public void deleteDrugStats(String day) {
        final String sql = "DELETE FROM DrugStats" +
                " WHERE sd_day = ?";
        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL(sql, new Object[]{day});
    }

    /**
     * Rows for each record's day are removed first, so re-syncing a day replaces its rows instead
     * of duplicating them. Records sharing a day are all inserted after the delete.
     */
    public long updateDrugStats(List<DrugStatsResponse> statsRecords, int syncFlag)
    {
        deleteMultiDrugStats(statsRecords);
        return addDrugStats(statsRecords, syncFlag);
    }

    /**
     * Rows for one day, highest count first. A date that fails to parse leaves the consult date
     * unset, but the row is still returned.
     */
    public List<DrugStats> getDrugStats(String day) {
        final String selectQuery = "SELECT  * FROM DrugStats" +
                " WHERE sd_day = ?" +
                " ORDER BY sd_count  DESC";

        final List<DrugStats> drugStatsList = new ArrayList<DrugStats>();
        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(selectQuery, new String[]{day});
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DrugStats drugStats = new DrugStats();
                drugStats.setName(cursor.getString(cursor.getColumnIndex("sd_drug")));
                drugStats.setCount(cursor.getFloat(cursor.getColumnIndex("sd_count")));
                drugStats.setConsultDay(cursor.getString(cursor.getColumnIndex("sd_day")));
                final String consultDateISO = cursor.getString(cursor.getColumnIndex("sd_date"));
                final SimpleDateFormat simpleDateFormat_date_time
                        = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    drugStats.setConsultDate(simpleDateFormat_date_time.parse(consultDateISO));
                } catch (ParseException e) {
                    LogUtils.e("PatientDb", "Parsing ISO8601 datetime failed " + e);
                }
                drugStatsList.add(drugStats);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return drugStatsList;
    }

    /**
     * Builds the drug-name filter used in the range query. Single quotes are doubled before the
     * text is spliced into the SQL. Each comma-separated name becomes a LIKE '%name%' substring
     * match, and several terms are OR-ed inside parentheses so they do not bind with the date
     * conditions that follow the AND. For "a, b" the result is ( sd_drug LIKE '%a%' OR sd_drug
     * LIKE '%b%' ). A single name "a" gives sd_drug LIKE '%a%' with no parentheses. A trailing
     * comma, as in "a,", closes the group with just the first term. An empty item, as in "a,,b",
     * yields LIKE '%%', which matches every non-null drug name.
     */
    String tokenizeMedicinesQuery(String medicines) {
        StringBuilder medicinesQuery = new StringBuilder();
        /* escape a single quote as two single quotes for SQLite */
        medicines = medicines.replace("'", "''");
        int end;
        boolean first = false;
        for(end = medicines.indexOf(','); end != -1; medicines = Utils.Trim(medicines.substring(end + 1)),
                end = medicines.indexOf(',')) {
            final String med = Utils.Trim(medicines.substring(0, end));
            if (!first) {
                first = true;
                medicinesQuery.append(" ( sd_drug LIKE " + "'%"+med+"%' ");
            }
            else
                medicinesQuery.append(" OR sd_drug LIKE " + "'%"+med+"%' ");
        }
        if (!first)
            medicinesQuery.append("sd_drug LIKE " + "'%"+medicines+"%' ");
        else if (!TextUtils.isEmpty(medicines))
            medicinesQuery.append(" OR sd_drug LIKE " + "'%"+medicines+"%' ) ");
        else
            medicinesQuery.append(" ) ");

        return medicinesQuery.toString();
    }

    /**
     * Totals drug counts between two inclusive bounds, grouped by the trimmed name so padded and
     * unpadded spellings merge. A null or empty medicines string applies no name filter. filterBy
     * "QTY" orders by total descending; any other value orders by name, ignoring case. A null
     * filterBy throws.
     */
    public List<DrugStats> getDrugStats(Date fromDate, Date toDate, String filterBy, String medicines) {

        final SimpleDateFormat simpleDateFormat_date_time
                = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String medicinesQuery = "";
        if (medicines != null && !medicines.isEmpty())
            medicinesQuery = tokenizeMedicinesQuery(medicines) + " AND ";

        LogUtils.d("Raghu9", medicinesQuery);
        String selectQuery = "SELECT " + "TRIM(sd_drug)" +
                " AS DRUG_NAME, " + " SUM(sd_count) AS CNT " +
                " FROM DrugStats" +
                " WHERE " + medicinesQuery +
                "sd_date >= " +
                "Datetime('"+simpleDateFormat_date_time.format(fromDate) + "')" +
                " AND sd_date <= " +
                "Datetime('" +simpleDateFormat_date_time.format(toDate)+ "')" +
                " GROUP BY " + "DRUG_NAME ";
                if(filterBy.equals("QTY")) {
                    selectQuery += " ORDER BY CNT DESC";
                } else {
                    selectQuery += " ORDER BY DRUG_NAME COLLATE NOCASE";
                }

        final List<DrugStats> drugStatsList = new ArrayList<DrugStats>();
        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DrugStats drugStats = new DrugStats();
                drugStats.setName(cursor.getString(cursor.getColumnIndex("DRUG_NAME")));
                drugStats.setCount(cursor.getFloat(cursor.getColumnIndex("CNT")));
                drugStatsList.add(drugStats);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return drugStatsList;
    }

    /**
     * Consult data is stored as a JSON string. Both dates are written with Locale.US in the same
     * text form that getConsultStats parses. getConsultDate and getLastUpdated must not be null,
     * or format throws.
     */
    public long addConsultStats(ConsultStats consultStats, int syncFlag) {
        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        long ret_val;
        ContentValues drugStattsCV = new ContentValues();
        drugStattsCV.put("sc_day", consultStats.getConsultDay());
        drugStattsCV.put("sc_bkcnt", consultStats.getBookingCount());
        drugStattsCV.put("sc_conscnt", consultStats.getConsultCount());
        drugStattsCV.put("sc_canccnt", consultStats.getCancelCount());
        drugStattsCV.put("sc_slcnt", consultStats.getSlotsCount());
        drugStattsCV.put("sc_nonbkcnt", consultStats.getNonBookingClount());
        drugStattsCV.put("sc_newpatcount", consultStats.getNewPatientsCount());
        drugStattsCV.put("sc_rptpatcount", consultStats.getRepeatPatientsCount());
        drugStattsCV.put("sc_avgconstimdelay", consultStats.getAvgConsultTimeDelay());
        drugStattsCV.put("sc_avgconstimlen", consultStats.getAvgConsultTimeLen());

        Gson gson = new Gson();
        String consultDataStr = gson.toJson(consultStats.getConsultData());
        drugStattsCV.put("sc_consdata", consultDataStr);

        final SimpleDateFormat simpleDateFormat_date_time
                = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        drugStattsCV.put("sc_cdate",
                simpleDateFormat_date_time.format(consultStats.getConsultDate()));
        drugStattsCV.put("sc_lupd",
                simpleDateFormat_date_time.format(consultStats.getLastUpdated()));

        ret_val = db.insert("ConsultStats", null, drugStattsCV);
        return ret_val;
    }

    /**
     * Replaces by day, so one ConsultStats row is kept per day.
     */
    public long updateConsultStats(ConsultStats consultStats, int syncFlag) {
        deleteConsultStats(consultStats.getConsultDay());
        return addConsultStats(consultStats, syncFlag);
    }

    public void deleteConsultStats(String day) {
        final String sql = "DELETE FROM ConsultStats" +
                " WHERE sc_day = ?";
        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL(sql, new Object[]{day});
    }

    public void clearConsultStats() {
        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM ConsultStats"); /* Clear all consult stats records */
    }

    /**
     * Returns every stored row in no particular order. A NULL consult-data column gives a null
     * list.
     */
    public List<ConsultStats> getConsultStats() {
        final String selectQuery = "SELECT  * FROM ConsultStats";

        final List<ConsultStats> consultStatsList = new ArrayList<ConsultStats>();
        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ConsultStats consultStats = new ConsultStats();
                consultStats.setBookingCount(cursor.getInt(cursor.getColumnIndex("sc_bkcnt")));
                consultStats.setAvgConsultTimeLen(cursor.getInt(cursor.getColumnIndex("sc_avgconstimlen")));
                consultStats.setCancelCount(cursor.getInt(cursor.getColumnIndex("sc_canccnt")));
                consultStats.setConsultCount(cursor.getInt(cursor.getColumnIndex("sc_conscnt")));
                consultStats.setAvgConsultTimeDelay(cursor.getInt(cursor.getColumnIndex("sc_avgconstimdelay")));
                consultStats.setNonBookingClount(cursor.getInt(cursor.getColumnIndex("sc_nonbkcnt")));
                consultStats.setSlotsCount(cursor.getInt(cursor.getColumnIndex("sc_slcnt")));
                consultStats.setNewPatientsCount(cursor.getInt(cursor.getColumnIndex("sc_newpatcount")));
                consultStats.setRepeatPatientsCount(cursor.getInt(cursor.getColumnIndex("sc_rptpatcount")));
                consultStats.setConsultDay(cursor.getString(cursor.getColumnIndex("sc_day")));
                String consultDataStr = cursor.getString(cursor.getColumnIndex("sc_consdata"));
                Gson gson = new Gson();
                List<ConsultStats.ConsultData> consultDataList = gson.fromJson(consultDataStr,
                        new TypeToken<List<ConsultStats.ConsultData>>(){}.getType());

                consultStats.setConsultData(consultDataList);
                String consultDateStr = cursor.getString(cursor.getColumnIndex("sc_cdate"));
                String lastUpdatedStr = cursor.getString(cursor.getColumnIndex("sc_lupd"));
                final SimpleDateFormat simpleDateFormat_date_time
                        = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Both dates share one try block, so if the consult date fails to parse, the
                // last-updated date is not set either.
                try {
                    consultStats.setConsultDate(simpleDateFormat_date_time.parse(consultDateStr));
                    consultStats.setLastUpdated(simpleDateFormat_date_time.parse(lastUpdatedStr));
                } catch (ParseException e) {
                    LogUtils.e("PatientDb", "Parsing ISO8601 datetime failed " + e);
                }
                consultStatsList.add(consultStats);
            } while (cursor.moveToNext());
        }
        return consultStatsList;
    }

}
