package com.alvenix.doctor.engine.drug;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.PharmaAvailableStock;
import com.alvenix.doctor.engine.data.SyncTimer;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.settings.AdvanceSettings;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Local SQLite store for patients, appointments, drug lists, templates and pharmacy stock, plus a
 * per-drug cache of available stock quantities.
 */
public class PatientDb {
	
	/**
	 * Shared by every PatientDb instance and keyed by drug name; a value of -1 or a missing key
	 * means "not cached", and any other value is returned without touching the database.
	 */
	public static final HashMap<String, Integer> AvailableQtyMap = new HashMap<>();
	/**
	 * Fetched once when the instance is created, not on each call.
	 */
	AdvanceSettings advanceSettings = LocalStorage.getInstance().getAdvanceSettings();
	private final DrugOpenHelper mDatabaseOpenHelper;
	
	/**
	 * Replaces the stock row for this record id. The table has no unique key, so deleting first is
	 * what keeps one row per id. Returns the insert's row id, or -1 if the insert fails.
	 */
	public long updatePharmaAvailableDB(PharmaAvailableStock drugobj) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
				.create();
		SQLiteDatabase database = mDatabaseOpenHelper.getWritableDatabase();
		
		String purid = drugobj.get_id();
		// quotes in the id are doubled so the literal cannot be broken out of
		database.execSQL("DELETE FROM pharma_availablestock WHERE pharma_available_id = '"
				+ String.valueOf(purid).replace("'", "''") + "'");
		// Names are stored uppercased so that the uppercased lookup in getPharmaStockQty matches
		// them.
		String drugName = Utils.ToUpperCase(drugobj.getMedicineName());
		ContentValues contentValues = new ContentValues();
		contentValues.put("pharma_available_id", purid);
		contentValues.put("pharma_available_med_name", drugName);
		contentValues.put("pharma_available_json", gson.toJson(drugobj));
		
		long _id = database.insert("pharma_availablestock", null,
				contentValues);
		
		// Runs after the insert so that the next quantity lookup for this name rereads the table
		// and includes the new row.
		resetAvailableQtyHash(drugName);
		
		return _id;
	}
	
	/**
	 * Marks the cached quantity as stale. This does nothing when pharmacy linking is off, matching
	 * getPharmaStockQty, which then never reads the cache.
	 */
	void resetAvailableQtyHash(String drugName) {
		if(!advanceSettings.isLinkwithPharmaDB()) return;
		AvailableQtyMap.remove(drugName);
		AvailableQtyMap.put(drugName, -1);
	}
	
	
	/**
	 * Returns the summed available quantity over all stock rows whose stored name equals the
	 * uppercased drugName. It returns 0 when pharmacy linking is off. The cache key is drugName
	 * exactly as passed, not uppercased.
	 */
	public int getPharmaStockQty(String drugName) {
		if(!advanceSettings.isLinkwithPharmaDB()) return 0;
		int totalQty = 0;
		
		Integer mapQty = AvailableQtyMap.get(drugName);
		// A missing entry falls through to the database, the same as the -1 stale marker.
		int qty = mapQty != null ? mapQty : -1;
		if (qty != -1) {
			LogUtils.d("Raghuzz11", "returning from Cache:" + drugName + " Qty:" + qty);
			return qty;
		}
		
		String drugName1 = drugName;
		String drugName2 = Utils.ToUpperCase(drugName1.replace("'", "''"));
		String selectQuery = "SELECT pharma_available_json FROM pharma_availablestock WHERE  pharma_available_med_name = '"
				+ drugName2 + "' ";
		List<PharmaAvailableStock> list = new ArrayList<PharmaAvailableStock>();
		Cursor c = this.mDatabaseOpenHelper.getReadableDatabase().rawQuery(
				selectQuery, null);
		
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
				.create();
		if (c.moveToFirst()) {
			do {
				String json = c.getString(c.getColumnIndex("pharma_available_json"));
				Type type = new TypeToken<PharmaAvailableStock>() {
				}.getType();
				
				PharmaAvailableStock drugres = gson.fromJson(json, type);
				list.add(drugres);
			} while (c.moveToNext());
		}
		
		// closing connection
		c.close();
		
		// The cast is applied to each running sum. If getAqty returns a fraction, it is dropped
		// per row: 1.5 and 1.5 give 2, not 3.
		for (int i = 0; i < list.size(); i++)
			totalQty = (int) (totalQty + list.get(i).getAqty());
		
		// A name with no rows is cached as 0 and is not queried again until resetAvailableQtyHash
		// runs for that key.
		AvailableQtyMap.remove(drugName);
		AvailableQtyMap.put(drugName, totalQty);
		LogUtils.d("Raghuzz11", "returning from DB:" + drugName + " Qty:" + totalQty);
		return totalQty;
	}
	
	
	public void clearNotes() {
		SQLiteDatabase dbDrug = this.mDatabaseOpenHelper.getWritableDatabase();
		dbDrug.execSQL("DELETE FROM PatientNotes");
	}
	
	
	public void clearDiagnosticTemplates() {
		SQLiteDatabase dbDrug = this.mDatabaseOpenHelper.getWritableDatabase();
		dbDrug.execSQL("DELETE FROM diagnostc_templates");
	}
	
	
	public void clearMedicalRecordTemplates() {
		SQLiteDatabase dbDrug = this.mDatabaseOpenHelper.getWritableDatabase();
		dbDrug.execSQL("DELETE FROM medical_report");
	}
	
	public void clearDrugStats() {
		SQLiteDatabase dbDrug = this.mDatabaseOpenHelper.getWritableDatabase();
		dbDrug.execSQL("DELETE FROM DrugStats");
	}
	
	public void clearVitalTemplates() {
		SQLiteDatabase dbDrug = this.mDatabaseOpenHelper.getWritableDatabase();
		dbDrug.execSQL("DELETE FROM VitalSignTemplate");
	}
	
	public void clearChatInfo() {
		SQLiteDatabase dbDrug = this.mDatabaseOpenHelper.getWritableDatabase();
		dbDrug.execSQL("DELETE FROM chat_info");
	}
	
	public void clearPatMrList() {
		SQLiteDatabase dbDrug = this.mDatabaseOpenHelper.getWritableDatabase();
		dbDrug.execSQL("DELETE FROM hospPatMRlist");
	}
	
	public void clearStockAvailableDB() {
		SQLiteDatabase dbDrug = this.mDatabaseOpenHelper.getWritableDatabase();
		dbDrug.execSQL("DELETE FROM pharma_availablestock");
		// the stock is gone, so the next stock sync has to start from scratch
		SyncTimer syncTime = LocalStorage.getInstance().getPharmaSyncTime();
		if(syncTime != null) {
			syncTime.setLastPharmaStockAvailableSyncTime(null);
			syncTime.setLastPharmaStockAvailableSyncTimeIntermediate(null);
			LocalStorage.getInstance().setPharmaSyncTime(syncTime);
		}
	}
	
	/**
	 * Deletes patient appointments dated from 2000-01-01 through startDate. BETWEEN is inclusive,
	 * so startDate's day is included. Dates are compared as text, so a stored value with a time
	 * part on startDate's day sorts after the bare date and is kept. Rows before 2000 are never
	 * touched.
	 */
	public void clearOlderPatApp(Date startDate) {
		// 2000-01-01 (the deprecated constructor counts years from 1900, months from 0)
		Date endDate = new Date(100, 0, 1);
		SQLiteDatabase dbDrug = this.mDatabaseOpenHelper.getWritableDatabase();
		// Formats with the default time zone, so the boundary day follows the device setting.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		dbDrug.execSQL("DELETE FROM PatientAppo WHERE p_appo_date BETWEEN '" + dateFormatter.format(endDate) +
				"' AND '" + dateFormatter.format(startDate) + "' ");
	}
	
	
	/**
	 * Same range and text comparison as clearOlderPatApp, applied to doctor slots by drs_date.
	 */
	public void clearOlderDocApp(Date startDate) {
		// 2000-01-01 (the deprecated constructor counts years from 1900, months from 0)
		Date endDate = new Date(100, 0, 1);
		SQLiteDatabase dbDrug = this.mDatabaseOpenHelper.getWritableDatabase();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		dbDrug.execSQL("DELETE FROM DoctorAppoSlots WHERE drs_date BETWEEN '" + dateFormatter.format(endDate) +
				"' AND '" + dateFormatter.format(startDate) + "' ");
	}
	
	
	/**
	 * Empties every local table. clearStockAvailableDB also resets the pharmacy stock sync times.
	 */
	public void clearAll() {
		clearDocAppo();
		clearPatAppo();
		clearPaitents();
		clearDrug();
		clearObs();
		clearNotes();
		clearConsultStats();
		clearDuraion();
		clearFrequency();
		clearPatLabTestRef();
		clearMedicalRecordTemplates();
		clearPatVitalSign();
		clearPharmaMedicineDb();
		clearDrugStats();
		clearVitalTemplates();
		clearChatInfo();
		clearPatMrList();
		clearDiagnosticTemplates();
		clearMR_TemplateDB();
		clearStockAvailableDB();
		clearCustomLabTemplate();
		clearCommonDB();
		clearLabTemplates();
		LogUtils.d("Raghuvv", "Cleared all DB");
	}
	
	/**
	 * Version 36 is the current schema. Raising it runs onUpgrade with the device's old version,
	 * so each new version needs a case there. Every CREATE statement repeated in onUpgrade must
	 * stay identical to the one in onCreate.
	 */
	private static class DrugOpenHelper extends SQLiteOpenHelper {
		
		private SQLiteDatabase mDatabase;
		private final Context mHelperContext;
		
		DrugOpenHelper(Context context) {
			super(context, "PatientDb", null, 36);
			mHelperContext = context;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Holds the database passed in by SQLiteOpenHelper during creation.
			mDatabase = db;
			// create the tables
			mDatabase.execSQL("CREATE TABLE DrugRef(r_name TEXT UNIQUE, r_content TEXT, drugref_json TEXT )");
			mDatabase.execSQL("CREATE TABLE Observation(o_id INTEGER PRIMARY KEY,o_obs TEXT  UNIQUE,o_sync INTEGER)");
			mDatabase.execSQL("CREATE TABLE PatientNotes(n_id INTEGER PRIMARY KEY,n_notes TEXT  UNIQUE,n_sync INTEGER)");
			mDatabase.execSQL("CREATE TABLE PatientAppo(p_id TEXT,p_doc_id TEXT,p_appo_date TEXT,p_hosp_id TEXT,p_appo TEXT, p_appo_pending TEXT, p_consulted INTEGER, p_sync INTEGER)");
			mDatabase.execSQL("CREATE TABLE Patient(p_id TEXT UNIQUE,p_name TEXT,p_pat_json TEXT,p_phone TEXT,p_phr_sync_time DATETIME,p_sync INTEGER, p_login INTEGER )");
			mDatabase.execSQL("CREATE TABLE ConsultStats(sc_day TEXT UNIQUE,sc_cdate DATETIME,sc_lupd DATETIME,sc_consdata TEXT,sc_slcnt INTEGER,sc_bkcnt INTEGER,sc_conscnt INTEGER,sc_canccnt INTEGER,sc_nonbkcnt INTEGER,sc_avgconstimdelay INTEGER,sc_avgconstimlen INTEGER,sc_newpatcount INTEGER,sc_rptpatcount INTEGER,sc_sync INTEGER)");
			mDatabase.execSQL("CREATE TABLE DrugDur(du_id INTEGER ,du_name TEXT  UNIQUE,du_count INTEGER, du_sync INTEGER, du_seq INTEGER)");
			mDatabase.execSQL("CREATE TABLE DrugFreq(f_id INTEGER ,f_name TEXT  UNIQUE,f_drugtype TEXT,f_dcount REAL, f_tcount REAL, f_sync INTEGER, f_seq INTEGER)");
			mDatabase.execSQL("CREATE TABLE DrugStats(sd_day TEXT ,sd_date DATETIME,sd_drug TEXT,sd_count REAL, sd_sync INTEGER)");
			mDatabase.execSQL("CREATE TABLE PatLabTestRef(plr_id INTEGER PRIMARY KEY,plr_sid TEXT,plr_uid TEXT,plr_pat_id TEXT,plr_pat_lab_id TEXT,plr_pat_lab_adm TEXT,plr_pat_doc_id TEXT,plr_pat_hosp_id TEXT,plr_pat_lab_rem TEXT,plr_pat_doc_rem TEXT,plr_test_name TEXT,plr_test_category TEXT,plr_cost REAL,plr_created DATETIME,plr_sync INTEGER)");
			mDatabase.execSQL("CREATE TABLE PatLabTest(pl_id INTEGER,pl_ref_id INTEGER,pl_param TEXT,pl_value TEXT,pl_remarks TEXT,pl_pat_doc_rem TEXT,pl_unit TEXT,pl_min TEXT,pl_max TEXT,pl_sync INTEGER)");
			mDatabase.execSQL("CREATE TABLE DoctorAppoSlots(drs_pkid INTEGER PRIMARY KEY ,drs_appo_calid TEXT , drs_id TEXT , drs_day INTEGER , drs_month INTEGER , drs_year INTEGER , drs_doc_id TEXT , drs_doc_name TEXT , drs_doc_spl TEXT , drs_hosp TEXT , drs_hosp_name TEXT , drs_hosp_place TEXT , drs_msg TEXT , drs_is_non_slot INTEGER , drs_date DATETIME, drs_from_date DATETIME, drs_to_date DATETIME, drs_time_range DATETIME, drs_num INTEGER,drs_status TEXT , drs_cons_type TEXT , drs_schd_time DATETIME, drs_cons_time DATETIME, drs_arr_time DATETIME, drs_doc_last_cons_date DATETIME, drs_token_time DATETIME, drs_pat_id TEXT, drs_pat_name TEXT, drs_pat_notes TEXT, drs_pat_dob DATETIME, drs_pat_phone TEXT, drs_pat_addr TEXT, drs_pat_gend TEXT, drs_pat_bill_id TEXT, drs_pat_bill_cf FLOAT, drs_pat_bill_rf FLOAT, drs_pat_bill_log DATETIME, drs_pat_bill_log_uid TEXT, drs_pat_bill_log_u TEXT, drs_pat_app_cons_fees FLOAT, drs_pat_app_book_fees FLOAT, drs_doc_cons_fees FLOAT, drs_pat_app_pat_booked INTEGER,drs_appo_slot_marked_deleted INTEGER,drs_appo_slot_booked_on DATETIME, drs_appo_type TEXT,drs_appo_previous_visit TEXT,drs_pat_hosp_id TEXT )");
			mDatabase.execSQL("CREATE TABLE medical_report(mr_doc_id TEXT,mr_hosp_id TEXT,mr_template_type TEXT,mr_description TEXT,mr_template_content TEXT )");
			mDatabase.execSQL("CREATE TABLE PatVitSign( TEXT,pvs_pat_id TEXT,pvs_list TEXT,pvs_meas_date TEXT)");
			mDatabase.execSQL("CREATE TABLE VitalSignTemplate(vital_name TEXT,vital_unit TEXT,vital_descr TEXT)");
			mDatabase.execSQL("CREATE TABLE chat_info( TEXT,chat_info_id TEXT,chat_info_patname TEXT,chat_info_date DATETIME,chat_info_json TEXT)");
			mDatabase.execSQL("CREATE TABLE pharma_medicine (pharma_medicine_record_id TEXT ,pharma_medicine_name TEXT ,pharma_medicine_json TEXT )");
			mDatabase.execSQL("CREATE TABLE hospPatMRlist(mr_recordId TEXT,mr_patId TEXT,mr_patName TEXT,medicalRecjson TEXT )");
			mDatabase.execSQL("CREATE TABLE diagnostc_templates(diag_string TEXT  UNIQUE )");
			mDatabase.execSQL("CREATE TABLE pharma_availablestock (pharma_available_id TEXT ,pharma_available_med_name TEXT ,pharma_available_json TEXT )");
			mDatabase.execSQL("CREATE TABLE LabTestTemplate ( labtest_template_name TEXT PRIMARY KEY,labtest_template_testName TEXT,labtestTemplate_json TEXT )");
			mDatabase.execSQL("CREATE TABLE CustomLabTestTemplate ( custom_labtest_template_name TEXT PRIMARY KEY,custom_labtestTemplate_json TEXT )");
			mDatabase.execSQL("CREATE TABLE common_db_vacc ( commondb_recordId TEXT PRIMARY KEY,commondb_datatype TEXT,commondb_json TEXT )");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogUtils.w("PatientDb", "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			
			// versions before 26 are rebuilt from scratch
			if (oldVersion < 26) {
				db.execSQL("DROP TABLE IF EXISTS DrugRef");
				db.execSQL("DROP TABLE IF EXISTS Observation");
				db.execSQL("DROP TABLE IF EXISTS PatientNotes");
				db.execSQL("DROP TABLE IF EXISTS PatientAppo");
				db.execSQL("DROP TABLE IF EXISTS Patient");
				db.execSQL("DROP TABLE IF EXISTS ConsultStats");
				db.execSQL("DROP TABLE IF EXISTS DrugDur");
				db.execSQL("DROP TABLE IF EXISTS DrugFreq");
				db.execSQL("DROP TABLE IF EXISTS DrugStats");
				db.execSQL("DROP TABLE IF EXISTS PatLabTest");
				db.execSQL("DROP TABLE IF EXISTS PatLabTestRef");
				db.execSQL("DROP TABLE IF EXISTS DoctorAppoSlots");
				db.execSQL("DROP TABLE IF EXISTS medical_report");
				db.execSQL("DROP TABLE IF EXISTS PatVitSign");
				db.execSQL("DROP TABLE IF EXISTS VitalSignTemplate");
				db.execSQL("DROP TABLE IF EXISTS chat_info");
				db.execSQL("DROP TABLE IF EXISTS pharma_medicine");
				db.execSQL("DROP TABLE IF EXISTS hospPatMRlist");
				db.execSQL("DROP TABLE IF EXISTS diagnostc_templates");
				db.execSQL("DROP TABLE IF EXISTS pharma_availablestock");
				db.execSQL("DROP TABLE IF EXISTS LabTestTemplate");
				db.execSQL("DROP TABLE IF EXISTS CustomLabTestTemplate");
				db.execSQL("DROP TABLE IF EXISTS common_db_vacc");
				LocalStorage.getInstance().clearAll();
				onCreate(db);
				return;
			}
			
			// The cases fall through on purpose. A device on version N runs every step from N up
			// to the current version, in order. A break placed before the last group would leave
			// later tables on their old schema.
			switch (oldVersion) {
				case 26:
				case 27:
				case 28:
					// Rows are deleted and the drug sync time cleared, so after the tables are
					// recreated the drug list is fetched again in full.
					db.execSQL("DELETE FROM DrugFreq");
					db.execSQL("DELETE FROM DrugRef");
					LocalStorage.getInstance().setLastDrugSyncTime(null);
					db.execSQL("DROP TABLE IF EXISTS DrugFreq");
					db.execSQL("CREATE TABLE DrugFreq(f_id INTEGER ,f_name TEXT  UNIQUE,f_drugtype TEXT,f_dcount REAL, f_tcount REAL, f_sync INTEGER, f_seq INTEGER)");
					db.execSQL("DROP TABLE IF EXISTS DrugRef");
					db.execSQL("CREATE TABLE DrugRef(r_name TEXT UNIQUE, r_content TEXT, drugref_json TEXT )");
					db.execSQL("DROP TABLE IF EXISTS pharma_availablestock");
					db.execSQL("CREATE TABLE pharma_availablestock (pharma_available_id TEXT ,pharma_available_med_name TEXT ,pharma_available_json TEXT )");
				case 29:
				case 30:
					db.execSQL("DROP TABLE IF EXISTS LabTestTemplate");
					db.execSQL("CREATE TABLE LabTestTemplate ( labtest_template_name TEXT PRIMARY KEY,labtest_template_testName TEXT,labtestTemplate_json TEXT )");
				case 31:
					db.execSQL("DROP TABLE IF EXISTS CustomLabTestTemplate");
					db.execSQL("CREATE TABLE CustomLabTestTemplate ( custom_labtest_template_name TEXT PRIMARY KEY,custom_labtestTemplate_json TEXT )");
					// Resets the locally kept advance settings after the custom lab template table
					// is recreated.
					LocalStorage.getInstance().setAdvanceSettingsLocalAlone(null);
					
				case 32:
					db.execSQL("DROP TABLE IF EXISTS common_db_vacc");
					db.execSQL("CREATE TABLE common_db_vacc ( commondb_recordId TEXT PRIMARY KEY,commondb_datatype TEXT,commondb_json TEXT )");
				case 33:
					db.execSQL("DROP TABLE IF EXISTS DoctorAppoSlots");
					db.execSQL("CREATE TABLE DoctorAppoSlots(drs_pkid INTEGER PRIMARY KEY ,drs_appo_calid TEXT , drs_id TEXT , drs_day INTEGER , drs_month INTEGER , drs_year INTEGER , drs_doc_id TEXT , drs_doc_name TEXT , drs_doc_spl TEXT , drs_hosp TEXT , drs_hosp_name TEXT , drs_hosp_place TEXT , drs_msg TEXT , drs_is_non_slot INTEGER , drs_date DATETIME, drs_from_date DATETIME, drs_to_date DATETIME, drs_time_range DATETIME, drs_num INTEGER,drs_status TEXT , drs_cons_type TEXT , drs_schd_time DATETIME, drs_cons_time DATETIME, drs_arr_time DATETIME, drs_doc_last_cons_date DATETIME, drs_token_time DATETIME, drs_pat_id TEXT, drs_pat_name TEXT, drs_pat_notes TEXT, drs_pat_dob DATETIME, drs_pat_phone TEXT, drs_pat_addr TEXT, drs_pat_gend TEXT, drs_pat_bill_id TEXT, drs_pat_bill_cf FLOAT, drs_pat_bill_rf FLOAT, drs_pat_bill_log DATETIME, drs_pat_bill_log_uid TEXT, drs_pat_bill_log_u TEXT, drs_pat_app_cons_fees FLOAT, drs_pat_app_book_fees FLOAT, drs_doc_cons_fees FLOAT, drs_pat_app_pat_booked INTEGER,drs_appo_slot_marked_deleted INTEGER,drs_appo_slot_booked_on DATETIME, drs_appo_type TEXT,drs_appo_previous_visit TEXT,drs_pat_hosp_id TEXT )");
					// The slot table is recreated empty, so the appointment sync time is cleared
					// and the next sync fetches all appointments again.
					LocalStorage.getInstance().setLastAppointmentsSyncTime(null);
					
				case 34:
				case 35:
					// Rebuilds DrugFreq and DrugDur empty with the same schema as onCreate. The
					// appointment sync time is cleared again here as well.
					db.execSQL("DROP TABLE IF EXISTS DrugFreq");
					db.execSQL("CREATE TABLE DrugFreq(f_id INTEGER ,f_name TEXT  UNIQUE,f_drugtype TEXT,f_dcount REAL, f_tcount REAL, f_sync INTEGER, f_seq INTEGER)");
					db.execSQL("DROP TABLE IF EXISTS DrugDur");
					db.execSQL("CREATE TABLE DrugDur(du_id INTEGER ,du_name TEXT  UNIQUE,du_count INTEGER, du_sync INTEGER, du_seq INTEGER)");
					LocalStorage.getInstance().setLastAppointmentsSyncTime(null);
					break;
				default:
					break;
			}
		}
		
	}

}
