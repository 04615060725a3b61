package com.alvenix.doctor.engine.drug;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.settings.AdvanceSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class PatientDb {
    private final DrugOpenHelper mDatabaseOpenHelper;
	/**
	 * Captured when the instance is created and read on every listing to build the status filters.
	 */
	AdvanceSettings advanceSettings = LocalStorage.getInstance().getAdvanceSettings();

    public void updatePatAppoSyncStaus(String patId, String docId, String hospId, Date appoDate, int syncStatus, String pendingAction) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        // A new SimpleDateFormat is made per call because instances are not thread-safe. Days are
        // taken in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String strSelection = "UPDATE PatientAppo SET p_sync = ?"
                            + ", p_appo_pending = ?"
                            + " WHERE p_id = ?"
                            + " AND p_doc_id = ?"
                            + " AND p_hosp_id = ?"
                            + " AND p_appo_date = ?";
        // String.valueOf turns a null pendingAction into the text "null". addPatAppo stores "" for
        // the same case.
        db.execSQL(strSelection, new Object[]{syncStatus, String.valueOf(pendingAction), patId, docId, hospId,
                format.format(appoDate)});
    }

    public void clearPatAppo() {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String strSelection = "DELETE FROM PatientAppo";
        db.execSQL(strSelection);
    }

    /**
     * Synchronized so two threads using this instance cannot interleave the delete and the insert
     * for the same key. The other methods are not synchronized. appoInfo must deserialize to an
     * object, because a null result makes getConsultedTime throw.
     */
    synchronized public long updatePatAppo(String patId, String docId, String hospId, String appoInfo, Date appoStartDate, String pendingAction) {
	    GsonBuilder textGSonBuilder = new GsonBuilder();
	    // The trailing Z is quoted, so it is matched as a literal character and the time is read
	    // in the device's default time zone, not as UTC.
	    textGSonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	    Gson textGSon = textGSonBuilder.create();
	    PatientAppointment patientAppointment = textGSon.fromJson(appoInfo,new TypeToken<PatientAppointment>(){}.getType());
	    Date appoDate = appoStartDate;
	    // The stored day comes from the consulted time when the JSON carries one, otherwise from
	    // appoStartDate. The delete below uses the same day, so the old row for that patient,
	    // doctor, hospital and day is replaced.
	    if(patientAppointment.getConsultedTime() != null) {
		    appoDate = patientAppointment.getConsultedTime();
	    }
        deletePatAppo(patId, docId, hospId, appoDate);
        return addPatAppo(patId, docId, hospId, appoInfo, appoDate, pendingAction);
    }

    public void deletePatAppo(String patId, String docId, String hospId, Date appoDate) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String strSelection = "DELETE FROM PatientAppo WHERE p_id = ?"
                            + " AND p_doc_id = ?"
                            + " AND p_hosp_id = ?"
                            + " AND p_appo_date = ?";
        db.execSQL(strSelection, new Object[]{patId, docId, hospId, format.format(appoDate)});
    }

    public void deletePatAllAppo(String patId) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Matches on patient only, across all doctors, hospitals and days.
        String strSelection = "DELETE FROM PatientAppo WHERE p_id = ?";
        db.execSQL(strSelection, new Object[]{patId});
    }

    public long addPatAppo(String patId, String docId, String hospId, String appoInfo, Date appoStartDate, String pendingAction) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("p_id", patId);
        cv.put("p_appo", appoInfo);
        // A null pendingAction means the row is already in sync (p_sync 1, empty pending). Any
        // other value, including "", marks it unsynced.
        if (pendingAction != null) {
            cv.put("p_appo_pending", pendingAction);
            cv.put("p_sync", 0);
        } else {
            cv.put("p_appo_pending", "");
            cv.put("p_sync", 1);
        }
        cv.put("p_doc_id", docId);
        cv.put("p_hosp_id", hospId);
        cv.put("p_consulted", 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Only the day is stored, so every PatientAppo key matches on patient, doctor, hospital
        // and calendar day. DateFormat.format(Object) accepts the millisecond value as a Number.
        cv.put("p_appo_date", format.format(appoStartDate.getTime()));
        return db.insert("PatientAppo", null, cv);
    }

    public void deleteDocAppo(Date appoDate, String docId, String hospId, String timeRangeId) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String strSelection = "DELETE FROM DoctorAppoSlots WHERE drs_date = ?"
                            + " AND drs_hosp = ?"
                            + " AND drs_doc_id = ?"
                            + " AND drs_time_range = ?";
        db.execSQL(strSelection, new Object[]{format.format(appoDate), hospId, docId, timeRangeId});
    }

    public void deleteDocAppoByPatId(Date appoDate, String docId, String hospId, String timeRangeId, String patId) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String strSelection = "DELETE FROM DoctorAppoSlots WHERE drs_date = ?"
                            + " AND drs_hosp = ?"
                            + " AND drs_doc_id = ?"
                            + " AND drs_time_range = ?"
                            + " AND drs_pat_id = ?";
        db.execSQL(strSelection, new Object[]{format.format(appoDate), hospId, docId, timeRangeId, patId});
    }

    public void deleteDocAppoBySlotId(Date appoDate, String docId, String hospId, String timeRangeId, String slotId) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String strSelection = "DELETE FROM DoctorAppoSlots WHERE drs_date = ?"
                + " AND drs_hosp = ?"
                + " AND drs_doc_id = ?"
                + " AND drs_time_range = ?"
                + " AND drs_id = ?";

        db.execSQL(strSelection, new Object[]{format.format(appoDate), hospId, docId, timeRangeId, slotId});
    }

    /**
     * When arrivalDate is given, tokenDate must be non-null as well, or format throws. The
     * arguments are added in placeholder order, SET values before WHERE values.
     */
    public void updateDocAppoPatArrivalStatus(String docId, Date appoDate, String hospId, String slotId, String patId, String state, Date arrivalDate, Date tokenDate) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dtfrmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ArrayList<Object> args = new ArrayList<>();
        String strSelection = "UPDATE DoctorAppoSlots SET drs_status = ?";
        args.add(String.valueOf(state));
        if (arrivalDate != null) {
            strSelection += ", drs_arr_time = ?, drs_token_time = ?";
            args.add(dtfrmt.format(arrivalDate));
            args.add(dtfrmt.format(tokenDate));
        }
        strSelection += " WHERE drs_date = ?" +
                " AND drs_hosp = ?" +
                " AND drs_doc_id = ?" +
                " AND drs_id = ?" +
                " AND drs_pat_id = ?";
        args.add(format.format(appoDate));
        args.add(hospId);
        args.add(docId);
        args.add(slotId);
        args.add(patId);
        db.execSQL(strSelection, args.toArray());
    }

    public void updateDocAppoMessage(String docId, Date appoDate, String hospId, String timeRangeId, String message) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String updateMessageSQLString = "UPDATE DoctorAppoSlots SET drs_msg = ?"
                + " WHERE drs_date = ?"
                + " AND drs_hosp = ?"
                + " AND drs_doc_id = ?"
                + " AND drs_time_range = ?";
        // A null message is stored as the text "null".
        db.execSQL(updateMessageSQLString, new Object[]{String.valueOf(message), format.format(appoDate), hospId,
                docId, timeRangeId});
    }

    /**
     * Appointment-level columns are copied onto every slot row, and fillAppointmentInfo later
     * reads them back from the first row of each group. Null or empty slots insert nothing. The
     * return value is always 1, whatever the inserts return.
     */
    public long addDocAppo(DoctorAppointment appointment, boolean serverFlag) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        GsonBuilder textGSonBuilder = new GsonBuilder();
        textGSonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Gson textGSon = textGSonBuilder.create();

        if (appointment.getSlots() != null && appointment.getSlots().size() > 0) {
            for (DoctorAppointment.Slot slot : appointment.getSlots()) {
                // replace any stored slot of the same patient or with the same slot id
		        if (!serverFlag) {
                    deleteDocAppoByPatId(appointment.getAppoDate(), appointment.getDocId(), appointment.getHospId(), appointment.getTimeRangeId(), slot.getPatId());
                    if (slot.getId() != null && !slot.getId().isEmpty()) {
                        deleteDocAppoBySlotId(appointment.getAppoDate(), appointment.getDocId(), appointment.getHospId(), appointment.getTimeRangeId(), slot.getId());
                    }
                }

                ContentValues cv = new ContentValues();
	            LogUtils.d("Trace343", "Appo Id from Server:"+ appointment.getAppoId());
	            cv.put("drs_appo_calid", appointment.getAppoId());
                cv.put("drs_doc_id", appointment.getDocId());
                cv.put("drs_day", appointment.getDay());
                cv.put("drs_month", appointment.getMonth());
                cv.put("drs_year", appointment.getYear());
                cv.put("drs_doc_name", appointment.getDocName());
                cv.put("drs_doc_spl", appointment.getDocSpeciality());
                cv.put("drs_hosp", appointment.getHospId());
                cv.put("drs_hosp_name", appointment.getHospName());
	            cv.put("drs_hosp_place", appointment.getHospPlace());
                cv.put("drs_time_range", appointment.getTimeRangeId());
                cv.put("drs_msg", appointment.getMessage());
                cv.put("drs_doc_cons_fees", appointment.getConsFees());
	            // A Boolean is stored as 1 or 0, which fillAppointmentInfo reads back by comparing
	            // with 1.
	            cv.put("drs_is_non_slot", appointment.isNonSlot());
	            cv.put("drs_appo_type", appointment.getAppoType());

                if (appointment.getAppoDate()!=null){
                    cv.put("drs_date", dateFormatter.format(appointment.getAppoDate()));
                }
                if (appointment.getTimeFrom() != null) {
                    cv.put("drs_from_date", format.format(appointment.getTimeFrom()));
                }
                if (appointment.getTimeTo() != null) {
                    cv.put("drs_to_date", format.format(appointment.getTimeTo()));
                }

	            String prevVisitString = textGSon.toJson (slot.getPreviousVisitInfo ());
	            cv.put ("drs_appo_previous_visit", prevVisitString);
	            LogUtils.d("Trace4546", "while insert: " +prevVisitString);


                cv.put("drs_num", slot.getSlotNum());

                if (slot.getScheduledTime()!= null) {
                    cv.put("drs_schd_time", format.format(slot.getScheduledTime()));
                }
                if (slot.getConsultedTime()!= null) {
                    cv.put("drs_cons_time", format.format(slot.getConsultedTime()));
                }
                if (slot.getArrivalTime() != null) {
                    cv.put("drs_arr_time", format.format(slot.getArrivalTime()));
                }
                if (slot.getLastConsulted() != null) {
                    cv.put("drs_doc_last_cons_date", format.format(slot.getLastConsulted()));
                }
                boolean isPrepaidBooking = false;
                // Only appo type "P" counts as prepaid for the token offset.
                if (appointment.getAppoType() != null &&
                   (appointment.getAppoType().equals("P"))){
                    isPrepaidBooking = true;
                }
                // A slot counts as consulted only when it has a consulted time, regardless of its
                // status text.
                Date tokenDate = getTokenTime(slot.getConsultedTime() != null,slot.getScheduledTime(), slot.getArrivalTime(), appointment.getAppoDate(),
                        slot.isPatientBooked(), isPrepaidBooking);

                if (tokenDate != null) {
                    cv.put("drs_token_time", format.format(tokenDate));
                }

                cv.put("drs_pat_id", slot.getPatId());
                cv.put("drs_pat_name", slot.getPatName());
                cv.put("drs_pat_phone", slot.getPatPhone());
                cv.put("drs_pat_gend", slot.getPatGender());
                cv.put("drs_pat_addr", slot.getPatAddress());
                if (slot.getPatDOB() != null) {
                    cv.put("drs_pat_dob", dateFormatter.format(slot.getPatDOB()));
                }
                cv.put("drs_pat_notes", slot.getPatNotes());
                cv.put("drs_pat_hosp_id", slot.getHospPatId());
                cv.put("drs_status", slot.getStatus());
                cv.put("drs_cons_type", slot.getConsultType ());
                cv.put("drs_id", slot.getId());

                cv.put("drs_pat_bill_id", slot.getBillId());
                cv.put("drs_pat_bill_cf", slot.getBillConsFees());
                cv.put("drs_pat_bill_rf", slot.getBillRegFees());
                cv.put("drs_pat_bill_log_u", slot.getBillLogUserName ());
                cv.put("drs_pat_bill_log_uid", slot.getBillLogUserId());
                if (slot.getBillLogTime () != null) {
                    cv.put("drs_pat_bill_log", format.format(slot.getBillLogTime()));
                }

                cv.put("drs_pat_app_cons_fees", slot.getConsFeesApp ());
                cv.put("drs_pat_app_book_fees", slot.getBookFeesApp ());
                cv.put("drs_pat_app_pat_booked", (slot.isPatientBooked() ? 1 : 0));
                cv.put("drs_appo_slot_marked_deleted", (slot.isMarkDelete() ? 1 : 0));
		        if (slot.getBookedOn() != null) {
			        cv.put("drs_appo_slot_booked_on", format.format(slot.getBookedOn()));
		        }
                db.insert("DoctorAppoSlots", null, cv);
            }
        }
        return 1;
    }

    /**
     * Builds the sort key stored in drs_token_time, which the day listing orders by. Consulted
     * slots always get 23:59:59 of thisDate. Slots without a scheduled time get null unless
     * consulted. Everyone else gets a time derived from booking and arrival, then moved earlier
     * for booked and prepaid patients.
     */
    public Date getTokenTime(boolean bConsulted, Date scheduledTime,
                             Date arrivalTime, Date thisDate, boolean isPatBooked, boolean isPrepaidBooked) {
        Date dateCompareOne = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (bConsulted){
            // consulted patients go to the end of the day
            Date appoDate = thisDate;
            Calendar appoDateCalendar = Calendar.getInstance();
            appoDateCalendar.setTime(appoDate);
            // Calendar.set leaves the milliseconds of thisDate in place. They disappear only when
            // the caller formats the result to seconds.
            appoDateCalendar.set(appoDateCalendar.get(Calendar.YEAR), appoDateCalendar.get(Calendar.MONTH), appoDateCalendar.get(Calendar.DATE), 23, 59, 59);
            dateCompareOne = appoDateCalendar.getTime();
            return dateCompareOne;
        }

        if (scheduledTime != null) {
            Date dateCompareTwo = new Date();  // Booking Time
            int consultationMinsDelay = LocalStorage.getInstance().getConsulationDelay();
            // The delay from LocalStorage is in minutes. It is multiplied as an int, so it stays
            // exact only below 35791 minutes.
            dateCompareTwo.setTime(scheduledTime.getTime() + consultationMinsDelay * 60000);
            if (arrivalTime != null) {
                String tokenPriority = LocalStorage.getInstance().getTokenPriorityOrder();
                dateCompareOne = new Date();  // Token Time
                if (tokenPriority.equals("Booking Time")) {
                    dateCompareOne.setTime(dateCompareTwo.getTime());
                } else if (tokenPriority.equals("Arrival Time")) {
                    dateCompareOne.setTime(arrivalTime.getTime());
                } else if (tokenPriority.equals("Booking & Arrival Time")) {
                    // Compares "yyyy-MM-dd HH:mm:ss" strings, which order the same way as the
                    // times but drop milliseconds. An arrival within the same second as booking
                    // plus delay counts as on time and keeps the booking time.
                    if (sdf.format(dateCompareTwo).compareTo(sdf.format(arrivalTime)) < 0) { // arrived late
                        dateCompareOne.setTime(arrivalTime.getTime());
                    } else {
                        dateCompareOne.setTime(dateCompareTwo.getTime());
                    }
                } else { // any other order: arrival time plus a capped delay
                    if (sdf.format(dateCompareTwo).compareTo(sdf.format(arrivalTime)) < 0) {
                        long diffInTokenInMilliSec = arrivalTime.getTime() - dateCompareTwo.getTime();
                        // Integer division counts whole 30-minute steps of lateness. With booking
                        // plus delay at 10:00 and arrival at 11:10, the gap is 70 min, giving 2
                        // steps and a 60 min push, so the token is 12:10. At 11:59 the push is 90
                        // min. Any gap of 120 min or more hits the cap, so arrival at 12:30 gives
                        // 14:30.
                        int weightPercent = (int) (diffInTokenInMilliSec / (30 * 60000));  // Every 30 min , reduction weightage plays
                        long diffWeightPointInMilliSec = 2 * 60 * 60 * 1000; // 2 hours as the cap delay
                        if (weightPercent < 4) { // < 2 hours
                            diffWeightPointInMilliSec = weightPercent * 30 * 60 * 1000; // in milli sec
                        }
                        dateCompareOne.setTime(arrivalTime.getTime() + diffWeightPointInMilliSec);
                    }  else {
                        dateCompareOne.setTime(dateCompareTwo.getTime());
                    }
                }
            } else {
                // Arrival time not set
                Date appoDate = thisDate;
                Calendar appoDateCalendar = Calendar.getInstance();
                appoDateCalendar.setTime(appoDate);
                // Patients who have not arrived get 23:50:50, which sorts after everyone who
                // arrived that day but before consulted slots at 23:59:59. The booked and prepaid
                // offsets below still apply to this value.
                appoDateCalendar.set(appoDateCalendar.get(Calendar.YEAR), appoDateCalendar.get(Calendar.MONTH), appoDateCalendar.get(Calendar.DATE), 23, 50, 50);
                dateCompareOne = appoDateCalendar.getTime();
            }
            if (dateCompareOne != null) {
                long tokenPriorityControlPointMilliSec = 0;
                if (isPatBooked) {
                    // Offsets add up. A booked patient moves 15 min earlier, a prepaid one 3 h
                    // earlier, and a patient who is both moves 3 h 15 min earlier. For example, an
                    // unarrived prepaid booking lands at 20:35:50.
                    tokenPriorityControlPointMilliSec = 15 * 60 * 1000;  // 15 min ahead for the patient booked
                }
                if (isPrepaidBooked){
                    tokenPriorityControlPointMilliSec += 3 * 60 * 60 * 1000;
                }
                dateCompareOne.setTime(dateCompareOne.getTime() - tokenPriorityControlPointMilliSec);
            }
        }
        return dateCompareOne;
    }

    /**
     * Removes every slot of this date, hospital, time range and doctor, whatever the patient.
     */
    public void deleteDocAppoFull(DoctorAppointment appointment) {
        Log.d("PatientDb", "deleteDocAppoFull called");
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String strSelection = "DELETE FROM DoctorAppoSlots WHERE drs_date = ?"
                            + " AND drs_hosp = ?"
                            + " AND drs_time_range = ?"
                            + " AND drs_doc_id = ?";
        db.execSQL(strSelection, new Object[]{format.format(appointment.getAppoDate()), appointment.getHospId(),
                appointment.getTimeRangeId(), appointment.getDocId()});
    }

    public void clearDocAppo() {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String strSelection = "DELETE FROM DoctorAppoSlots";
        db.execSQL(strSelection);
    }

    // Update or replace the appointment of same (doctor+date+hosp+timerange)
    public long updateDocAppo(DoctorAppointment appointment, boolean serverFlag) {
        Log.d("PatientDb","updateDocAppo "+serverFlag);
        if (serverFlag) {
            deleteDocAppoFull(appointment);
        }
        return addDocAppo(appointment, serverFlag);
    }

    public Cursor getDocAppo(Date date, String docId, String hospId, String timeRangeId, String patId) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String ticketsListString = "SELECT  * FROM DoctorAppoSlots WHERE drs_date = ?"
                + " AND drs_doc_id = ?"
                + " AND drs_hosp = ?"
                + " AND drs_time_range = ?"
                + " AND drs_pat_id = ?";
                SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        // String.valueOf keeps null ids out of the bind array, which rawQuery rejects. A null id
        // is sent as the text "null" and so matches only rows holding that text.
        Cursor cursor = db.rawQuery(ticketsListString, new String[]{format.format(date), String.valueOf(docId),
                String.valueOf(hospId), String.valueOf(timeRangeId), String.valueOf(patId)});
        return cursor;
    }

    public Cursor getDocAppo(Date appoDate, String docId, String hospId, String timeRangeId) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String ticketsListString = "SELECT  * FROM DoctorAppoSlots WHERE drs_date = ?"
                + " AND drs_doc_id = ?"
                + " AND drs_hosp = ?"
                + " AND drs_time_range = ?";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(ticketsListString, new String[]{format.format(appoDate), String.valueOf(docId),
                String.valueOf(hospId), String.valueOf(timeRangeId)});
        return cursor;
    }

    public HashMap<String,ArrayList<DoctorAppointment>> createmDateApppointmentMap(String docId, String hospId, Date fromDate, Date toDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String filterStatus = "";
		if (advanceSettings.isConsultListHiden()) {
			filterStatus = " AND drs_status != 'consulted' ";
		}
		if (advanceSettings.isMarkedDeleteListHidden()) {
			filterStatus += " AND drs_appo_slot_marked_deleted != 1 " ;
		}
		// BETWEEN on yyyy-MM-dd text is inclusive at both ends and works because the text sorts in
		// date order. Rows with drs_hosp '0' are listed for any hospital. The filter strings
		// appended here are fixed text, not user input.
		String ticketsListString = "SELECT  * FROM DoctorAppoSlots"
	            + " WHERE drs_date BETWEEN ? AND ?" + " AND drs_doc_id"
                + " = ?"
                + " AND (drs_hosp ='0' "
                + "OR drs_hosp = ?)"
			    + filterStatus
                + " ORDER BY drs_date, drs_token_time"
                + ", drs_num";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(ticketsListString, new String[]{format.format(fromDate), format.format(toDate),
                String.valueOf(docId), String.valueOf(hospId)});

        // The map is keyed by drs_date text. Its key order is not date order, but each list keeps
        // the order in which its appointments first appear.
        HashMap<String,ArrayList<DoctorAppointment>> mDateApppointmentMap = new HashMap<String, ArrayList<DoctorAppointment>>(); // store Appointments by Date
        HashMap<String, DoctorAppointment> timeRangeAppointmentMap = new HashMap<String, DoctorAppointment>(); // store Appointments by time range

        if (cursor.moveToFirst()) {
            SimpleDateFormat dtfrmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            do {
                String currentHosp =  cursor.getString(cursor.getColumnIndex("drs_hosp"));
                String dateAsStringId =  cursor.getString(cursor.getColumnIndex("drs_date"));
                String range =  cursor.getString(cursor.getColumnIndex("drs_time_range"));

                ArrayList<DoctorAppointment> appointmentList = mDateApppointmentMap.get(dateAsStringId);
                if(appointmentList == null){
                    appointmentList = new ArrayList<DoctorAppointment>();
                    mDateApppointmentMap.put(dateAsStringId,appointmentList);
                }

                // The key is range followed by the date. The date is always 10 characters at the
                // end, so different pairs cannot collide. Hospital is not part of the key, so '0'
                // rows and hospital rows with the same range and date merge into one appointment,
                // and that appointment takes its fields from whichever row comes first.
                DoctorAppointment appointment = timeRangeAppointmentMap.get((range + dateAsStringId));
                if(appointment == null){
                    appointment = new DoctorAppointment();
                    timeRangeAppointmentMap.put((range + dateAsStringId), appointment);
                    appointmentList.add(appointment);
                    fillAppointmentInfo(appointment, cursor);
                }

                DoctorAppointment.Slot slot = new DoctorAppointment.Slot();
                appointment.getSlots().add(slot);
                fillSlotInfo(slot, cursor);
            } while (cursor.moveToNext());
        }
        // This method closes the cursor. The Cursor returned by getDocAppo must be closed by its
        // caller.
        cursor.close();
        return mDateApppointmentMap;
    }

    /**
     * Reads only the cursor's current row and does not move it.
     */
    void fillAppointmentInfo (DoctorAppointment appointment, final Cursor cursor) {
        String dateAsStringId =  cursor.getString(cursor.getColumnIndex("drs_date"));
        String currentHosp =  cursor.getString(cursor.getColumnIndex("drs_hosp"));//hospitalId
		String range =  cursor.getString(cursor.getColumnIndex("drs_time_range"));
        SimpleDateFormat dtfrmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	    appointment.setHospId(currentHosp);
		LogUtils.d("Trace343", "Appo Id from DB:"+ cursor.getString(cursor.getColumnIndex("drs_appo_calid")));
        appointment.setAppoId(cursor.getString(cursor.getColumnIndex("drs_appo_calid")));
        appointment.setDay(cursor.getInt(cursor.getColumnIndex("drs_day")));
        appointment.setMonth(cursor.getInt(cursor.getColumnIndex("drs_month")));
        appointment.setYear(cursor.getInt(cursor.getColumnIndex("drs_year")));
        appointment.setHospName(cursor.getString(cursor.getColumnIndex("drs_hosp_name")));
	    appointment.setHospPlace (cursor.getString (cursor.getColumnIndex ("drs_hosp_place")));
        appointment.setDocId(cursor.getString(cursor.getColumnIndex("drs_doc_id")));
        appointment.setDocName(cursor.getString(cursor.getColumnIndex("drs_doc_name")));
        appointment.setDocSpeciality(cursor.getString(cursor.getColumnIndex("drs_doc_spl")));

        appointment.setConsFees (cursor.getFloat(cursor.getColumnIndex("drs_doc_cons_fees")));
	    appointment.setAppoType (cursor.getString(cursor.getColumnIndex("drs_appo_type")));

	    // If the stored date fails to parse, AppoDate is left unset and only a log line records
	    // it.
	    try {
            appointment.setAppoDate (format.parse (dateAsStringId));
        }catch (ParseException pe) {
            LogUtils.e ("PatientDb", "Parsing ISO8601 datetime failed " + pe);
            }

        if(!cursor.isNull(cursor.getColumnIndex("drs_from_date"))) {
            String date_from = cursor.getString(cursor.getColumnIndex("drs_from_date"));
            try {
                appointment.setTimeFrom(dtfrmt.parse(date_from));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if(!cursor.isNull(cursor.getColumnIndex("drs_to_date"))) {
            String date_to = cursor.getString(cursor.getColumnIndex("drs_to_date"));

            try {
                appointment.setTimeTo(dtfrmt.parse(date_to));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        appointment.setMessage(cursor.getString(cursor.getColumnIndex("drs_msg")));
	    appointment.setNonSlot (cursor.getInt(cursor.getColumnIndex("drs_is_non_slot")) == 1 ? true : false);
        appointment.setTimeRangeId(range);
    }

}
