package com.alvenix.doctor.engine.drug;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.LabTest.LabCustomTemplate;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.CommonData;
import com.alvenix.doctor.engine.data.ConsultStats;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.DoctorPatientChat;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugDuration;
import com.alvenix.doctor.engine.data.DrugFrequency;
import com.alvenix.doctor.engine.data.DrugRef;
import com.alvenix.doctor.engine.data.DrugStats;
import com.alvenix.doctor.engine.data.LabTestTemplate;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.data.PatientLabTestRef;
import com.alvenix.doctor.engine.data.PharmaAvailableStock;
import com.alvenix.doctor.engine.data.PharmacyMedicine;
import com.alvenix.doctor.engine.data.PrintTemplate;
import com.alvenix.doctor.engine.data.SyncTimer;
import com.alvenix.doctor.engine.json.DrugStatsResponse;
import com.alvenix.doctor.engine.json.UpdateConsultationRequest;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.medicalreport.PatMedicalReport;
import com.alvenix.doctor.settings.AdvanceSettings;
import com.alvenix.doctor.vitals.patVitals;
import com.alvenix.doctor.vitals.vitalTemplate;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Local SQLite store for patients, appointments, drug lists, templates and pharmacy stock, plus a
 * per-drug cache of available stock quantities. Each store keeps the whole object as Gson JSON,
 * plus a few plain columns used for lookup, search and sorting.
 * <p>
 * The constants below hold the table names, column names and CREATE TABLE statements as strings.
 * Each statement is built from the key constants, so renaming a column string here also changes
 * the schema those statements create. DrugOpenHelper creates the tables from its own literals.
 */
public class PatientDb {

	/**
	 * Equals the version literal 36 that DrugOpenHelper passes to SQLiteOpenHelper. When that
	 * literal grows, Android calls onUpgrade with the version stored in the device file as
	 * oldVersion, and the switch there decides which tables are rebuilt.
	 */
	private static final int DATABASE_VERSION = 36;
	/**
	 * Same file name that DrugOpenHelper passes to SQLiteOpenHelper, so the database lives in the
	 * app's database directory under this name.
	 */
	private static final String DATABASE_NAME = "PatientDb";

	// Table Names
	private static final String TABLE_CHAT_INFO = "chat_info";
	private static final String TABLE_DOC_APPO_SLOTS = "DoctorAppoSlots";
	/**
	 * Holds CommonData records of any datatype in one table. addCommonData replaces by record id,
	 * while getAllCommonData and clearCommonDBForDataType select by the datatype column.
	 */
	private static final String TABLE_COMMON_DB = "common_db_vacc";
	/**
	 * Diagnosis texts here are upper-cased and trimmed by addDignosticTemplate before insert, and
	 * the UNIQUE column keeps one copy of each text.
	 */
	private static final String TABLE_DIAGNISTIC_TEMPLATE = "diagnostc_templates";

	// pharma_medicine Table - column names
	public static final String KEY_PHARMA_MEDICINE_RECORD_ID = "pharma_medicine_record_id";
	/**
	 * Stored upper-cased by updateMedicine, so getPharmaMedicine can match with plain equality
	 * after upper-casing its argument.
	 */
	public static final String KEY_PHARMA_MEDICINE_NAME = "pharma_medicine_name";
	public static final String KEY_PHARMA_MEDICINE_JSON = "pharma_medicine_json";

	// pharma_available_stock
	public static final String KEY_PHARMA_AVAILABLE_RECORD_ID = "pharma_available_id";
	/**
	 * Upper-cased medicine name. Several stock rows may share it, and getPharmaStockQty sums their
	 * quantities.
	 */
	public static final String KEY_PHARMA_AVAILABLE_MEDNAME = "pharma_available_med_name";
	public static final String KEY_PHARMA_AVAILABLE_JSON = "pharma_available_json";

	// Notes Table - column names
	public static final String KEY_NOTES_ID = "n_id";
	public static final String KEY_NOTES_NOTES = "n_notes";
	public static final String KEY_NOTES_SYNCED = "n_sync";

	// Lab Test Template Table - column
	public static final String KEY_LAB_TEST_TEMPLATE_NAME = "labtest_template_name";
	public static final String KEY_LAB_TEST_TEMPLATE_TEST_NAME = "labtest_template_testName";
	public static final String KEY_LAB_TEST_TEMPLATE_JSON = "labtestTemplate_json";
	/**
	 * PRIMARY KEY of the custom template table, so addLabCustomtemplate deletes by it before
	 * inserting.
	 */
	public static final String KEY_LAB_TEST_CUSTOM_TEMPLATE_NAME = "custom_labtest_template_name";
	public static final String KEY_LAB_TEST_CUSTOM_TEMPLATE_JSON = "custom_labtestTemplate_json";

	// Observation Table - column names
	public static final String KEY_OBS_ID = "o_id";
	public static final String KEY_OBS_OBS = "o_obs";
	public static final String KEY_OBS_SYNCED = "o_sync";

	// Frequency Table - colum names
	public static final String KEY_FREQ_ID = "f_id";
	/**
	 * UNIQUE in the table, so addFrequency deletes any row with the same name first. A plain
	 * insert of an existing name would fail, and insert would return -1.
	 */
	public static final String KEY_FREQ_NAME = "f_name";
	private static final String KEY_FREQ_DRUG_TYPE = "f_drugtype";
	public static final String KEY_FREQ_DCOUNT = "f_dcount";
	public static final String KEY_FREQ_TCOUNT = "f_tcount";
	public static final String KEY_FREQ_SYNCED = "f_sync";
	/**
	 * Display order: getFrequencies sorts by it ascending, so rows with a NULL seq come first.
	 */
	public static final String KEY_FREQ_SEQ = "f_seq";

	// Duration Table - column nmaes
	public static final String KEY_DUR_ID = "du_id";
	public static final String KEY_DUR_NAME = "du_name";
	/**
	 * Number of days, stored as INTEGER and read back with getInt into setDays.
	 */
	public static final String KEY_DUR_COUNT = "du_count";
	public static final String KEY_DUR_SYNCED = "du_sync";
	/**
	 * Sort key for getDurations, ascending.
	 */
	public static final String KEY_DUR_SEQ = "du_seq";

	// Patient Table - column names
	public static final String KEY_PAT_ID = "p_id";
	public static final String KEY_PAT_NAME = "p_name";
	/**
	 * Full Patient serialised with the shared Gson date pattern. Every lookup that returns a
	 * Patient parses this column rather than the plain ones.
	 */
	public static final String KEY_PAT_JSON = "p_pat_json";
	/**
	 * Plain copy of the phone number. getPatientByPhone matches it exactly, and getPatients
	 * category 2 matches a substring.
	 */
	public static final String KEY_PAT_PHONE = "p_phone";
	public static final String KEY_PAT_SYNCED = "p_sync";
	/**
	 * 1 when the patient has a login and 0 otherwise, as written by addPatient.
	 * countOfRegisteredPatients and the REGISTERED / NOT REGISTERED searches in getPatients filter
	 * on it.
	 */
	public static final String KEY_PAT_LOGIN = "p_login";
	/**
	 * Only getPatientAppoSyncTime and setPatientAppoSyncTime touch this column, and addPatient
	 * leaves it empty. That is why updatePatient and updatePatientSyncTime read it before deleting
	 * the row and write it back afterwards.
	 */
	public static final String KEY_PAT_PHR_SYNC_TIME = "p_phr_sync_time";

	// Drug Ref
	public static final String KEY_DRUG_REF_NAME = "r_name";
	/**
	 * Holds the contents of the first drug, taken from the pharmacy medicine table when linking is
	 * on, and is empty otherwise. getDrugDetails matches the search key against it as well as
	 * against the name.
	 */
	public static final String KEY_DRUG_CONTENT = "r_content";
	/**
	 * Full DrugRef JSON. getDrugNames scans the JSON of every row to collect drug names, because
	 * single drug names are not columns.
	 */
	public static final String KEY_DRUG_REF_JSON = "drugref_json";

	// Patient Appo
	public static final String KEY_PAT_APPO_ID = "p_id";
	/**
	 * Shares the string p_id with KEY_PAT_ID, but the two belong to different tables. A
	 * PatientAppo row is identified by patient, doctor, hospital and date together, not by this
	 * column alone.
	 */
	public static final String KEY_PAT_APPO_DOC_ID = "p_doc_id";
	public static final String KEY_PAT_APPO_HOSP_ID = "p_hosp_id";
	/**
	 * Calendar day as yyyy-MM-dd text, so BETWEEN and ORDER BY on it follow date order.
	 */
	public static final String KEY_PAT_APPO_DATE = "p_appo_date";
	public static final String KEY_PAT_APPO_APPO = "p_appo";
	/**
	 * JSON array of UpdateConsultationRequest waiting for upload, or empty text once the row is
	 * synced.
	 */
	public static final String KEY_PAT_APPO_PENDING = "p_appo_pending";
	/**
	 * 0 while p_appo_pending still holds requests to send, 1 otherwise. The
	 * getPendingPatAppoReqauet queries select the 0 rows.
	 */
	public static final String KEY_PAT_APPO_SYNCED = "p_sync";
	/**
	 * 0 for a row created by addPatAppoBooking and 1 for one written by addPatAppo. The
	 * duplicate-booking checks count only the 0 rows.
	 */
	public static final String KEY_PAT_APPO_CONSULTED = "p_consulted";

	// Stat Consult Table - column names
	public static final String KEY_SC_DAY = "sc_day";
	/**
	 * Consultation date-time as yyyy-MM-dd HH:mm:ss text. sc_day, not this column, is the unique
	 * key.
	 */
	public static final String KEY_SC_CDATE = "sc_cdate";
	public static final String KEY_SC_LAST_UPD = "sc_lupd";
	/**
	 * ConsultData list serialised by a default Gson and read back with a default Gson in
	 * getConsultStats, without the date pattern used elsewhere.
	 */
	public static final String KEY_SC_CONS_DATA = "sc_consdata";
	public static final String KEY_SC_SLOT_CNT = "sc_slcnt";
	public static final String KEY_SC_BOOK_CNT = "sc_bkcnt";
	public static final String KEY_SC_CONS_CNT = "sc_conscnt";
	public static final String KEY_SC_CANC_CNT = "sc_canccnt";
	public static final String KEY_SC_NON_BOOK_CNT = "sc_nonbkcnt";
	public static final String KEY_SC_AVG_CONS_TIME_DELAY = "sc_avgconstimdelay";
	public static final String KEY_SC_AVG_CONS_TIME_LEN = "sc_avgconstimlen";
	public static final String KEY_SC_SYNCED = "sc_sync";
	public static final String KEY_SC_NEW_PATS_COUNT = "sc_newpatcount";
	public static final String KEY_SC_REPEAT_PATS_COUNT = "sc_rptpatcount";

	// Stat Drug Table - column names
	public static final String KEY_SD_DAY = "sd_day";
	/**
	 * yyyy-MM-dd HH:mm:ss text. The date-range getDrugStats compares it against Datetime(...)
	 * values of the same shape.
	 */
	public static final String KEY_SD_DATE = "sd_date";
	/**
	 * Drug name as sent in the stats. The range query groups by its trimmed value, so names that
	 * differ only by surrounding spaces are added together.
	 */
	public static final String KEY_SD_DRUG = "sd_drug";
	/**
	 * REAL, so fractional counts survive and SUM returns them.
	 */
	public static final String KEY_SD_COUNT = "sd_count";
	public static final String KEY_SD_SYNCED = "sd_sync";

	// Patient Lab TEst - column names
	public static final String KEY_PAT_LAB_TEST_ID = "pl_id";
	/**
	 * plr_id of the owning PatLabTestRef row. getPatLabTests joins on it, and updatePatLabTestRef
	 * deletes by it.
	 */
	public static final String KEY_PAT_LAB_TEST_REF_ID = "pl_ref_id";
	public static final String KEY_PAT_LAB_TEST_PARAM = "pl_param";
	public static final String KEY_PAT_LAB_TEST_VALUE = "pl_value";
	public static final String KEY_PAT_LAB_TEST_REMARKS = "pl_remarks";
	public static final String KEY_PAT_LAB_TEST_DOC_REMARKS = "pl_pat_doc_rem";
	public static final String KEY_PAT_LAB_TEST_UNIT = "pl_unit";
	public static final String KEY_PAT_LAB_TEST_MIN = "pl_min";
	public static final String KEY_PAT_LAB_TEST_MAX = "pl_max";
	public static final String KEY_PAT_LAB_TEST_SYNCED = "pl_sync";

	// Patient Vital Signs - column names
	private static final String KEY_PAT_VIT_SIGN_PAT_ID = "pvs_pat_id";
	/**
	 * JSON list of vitalTemplate for one reading, written by addVitalSign and read back with a
	 * default Gson.
	 */
	public static final String KEY_PAT_VIT_VITALS_LIST = "pvs_list";
	/**
	 * Measured date as text supplied by patVitals. Readings are ordered by comparing this text, so
	 * they sort in time only when callers use one fixed-width format.
	 */
	public static final String KEY_PAT_VIT_SIGN_MEAS_DATE = "pvs_meas_date";

	// Lab Test ref column names
	public static final String KEY_PAT_LAB_TEST_REF_REF_ID = "plr_id";
	/**
	 * Server-side id of the lab request, kept as text.
	 */
	public static final String KEY_PAT_LAB_TEST_REF_SERV_ID = "plr_sid";
	/**
	 * Unique id that updatePatLabTestRef uses to find an earlier copy of the same request.
	 */
	public static final String KEY_PAT_LAB_TEST_REF_UNIQ_ID = "plr_uid";
	public static final String KEY_PAT_LAB_TEST_REF_PAT_ID = "plr_pat_id";
	public static final String KEY_PAT_LAB_TEST_REF_LAB_ID = "plr_pat_lab_id";
	public static final String KEY_PAT_LAB_TEST_REF_LAB_ADMIN_ID = "plr_pat_lab_adm";
	public static final String KEY_PAT_LAB_TEST_REF_DOC_ID = "plr_pat_doc_id";
	public static final String KEY_PAT_LAB_TEST_REF_HOSP_ID = "plr_pat_hosp_id";
	public static final String KEY_PAT_LAB_TEST_REF_LAB_REMARKS = "plr_pat_lab_rem";
	public static final String KEY_PAT_LAB_TEST_REF_DOC_REMARKS = "plr_pat_doc_rem";
	public static final String KEY_PAT_LAB_TEST_REF_TEST_NAME = "plr_test_name";
	/**
	 * Test category. getPatLabTests reports GENERIC when it is null or blank.
	 */
	public static final String KEY_PAT_LAB_TEST_REF_CATEGORY = "plr_test_category";
	/**
	 * REAL cost, which getPatLabTests reads with getDouble.
	 */
	public static final String KEY_PAT_LAB_TEST_REF_COST = "plr_cost";
	/**
	 * yyyy-MM-dd HH:mm:ss text. Newest-first ordering and the three-year cutoff in the trend query
	 * both compare this text.
	 */
	public static final String KEY_PAT_LAB_TEST_REF_CREATED = "plr_created";
	public static final String KEY_PAT_LAB_TEST_REF_SYNCED = "plr_sync";

	// Vital sign template columns
	public static final String KEY_VIT_SIGN_NAME = "vital_name";
	public static final String KEY_VIT_SIGN_UNIT = "vital_unit";
	public static final String KEY_VIT_SIGN_DESCR = "vital_descr";

	// Chat Info columns
	private static final String KEY_CHAT_ID = "chat_info_id";
	/**
	 * Patient name used by the LIKE search in getAllChatMessage.
	 */
	public static final String KEY_CHAT_PAT_NAME = "chat_info_patname";
	/**
	 * Last update as yyyy-MM-dd HH:mm:ss text, so ORDER BY ... DESC lists the latest chat first.
	 */
	public static final String KEY_CHAT_LAST_UPDATED_DATE = "chat_info_date";
	public static final String KEY_CHAT_JSON = "chat_info_json";

	// Doc Appo slot columns
	public static final String KEY_DOC_APPO_SLOT_PKID = "drs_pkid";
	/**
	 * Appointment id, copied into every slot row of the appointment. fillAppointmentInfo reads it
	 * from the first row of each group.
	 */
	public static final String KEY_DOC_APPO_CAL_ID = "drs_appo_calid";
	/**
	 * Slot id. Before a local insert, addDocAppo removes an existing row with the same id in the
	 * same time range.
	 */
	public static final String KEY_DOC_APPO_SLOT_ID = "drs_id";
	public static final String KEY_DOC_APPO_SLOT_DAY = "drs_day";
	public static final String KEY_DOC_APPO_SLOT_MONTH = "drs_month";
	public static final String KEY_DOC_APPO_SLOT_YEAR = "drs_year";
	/**
	 * yyyy-MM-dd text. It is the day key in createmDateApppointmentMap and the column that every
	 * slot delete and range query filters on.
	 */
	public static final String KEY_DOC_APPO_SLOT_DATE = "drs_date";
	public static final String KEY_DOC_APPO_SLOT_FROM_DATE = "drs_from_date";
	public static final String KEY_DOC_APPO_SLOT_TO_DATE = "drs_to_date";
	/**
	 * Time range id. All slots of one sitting share it, and createmDateApppointmentMap makes one
	 * DoctorAppointment per range and day.
	 */
	public static final String KEY_DOC_APPO_SLOT_TIME_RANGE_ID = "drs_time_range";
	public static final String KEY_DOC_APPO_SLOT_NUM = "drs_num";
	/**
	 * Status text that the code compares with 'consulted' and 'arrived'. Rows with a NULL status
	 * fail the != 'consulted' filters, because a SQL comparison with NULL is not true.
	 */
	public static final String KEY_DOC_APPO_SLOT_STATUS = "drs_status";
	public static final String KEY_DOC_APPO_SLOT_DOC_ID = "drs_doc_id";
	public static final String KEY_DOC_APPO_SLOT_DOC_NAME = "drs_doc_name";
	public static final String KEY_DOC_APPO_SLOT_DOC_SPL = "drs_doc_spl";
	/**
	 * Hospital id. createmDateApppointmentMap also includes rows whose value is '0', whatever
	 * hospital is asked for.
	 */
	public static final String KEY_DOC_APPO_SLOT_HOSP_ID = "drs_hosp";
	public static final String KEY_DOC_APPO_SLOT_HOSP_NAME = "drs_hosp_name";
	public static final String KEY_DOC_APPO_SLOT_HOSP_PLACE = "drs_hosp_place";
	public static final String KEY_DOC_APPO_SLOT_MESSAGE = "drs_msg";
	/**
	 * Boolean from isNonSlot, stored by SQLite as 1 or 0.
	 */
	public static final String KEY_DOC_APPO_SLOT_NON_SLOT = "drs_is_non_slot";
	public static final String KEY_DOC_APPO_SLOT_CONS_TYPE = "drs_cons_type";
	public static final String KEY_DOC_APPO_SLOT_SCHD_TIME = "drs_schd_time";
	public static final String KEY_DOC_APPO_SLOT_CONS_TIME = "drs_cons_time";
	public static final String KEY_DOC_APPO_SLOT_ARR_TIME = "drs_arr_time";
	/**
	 * Value computed by getTokenTime at insert time. Listings sort by it, and SQLite places NULL
	 * tokens before all others in ascending order.
	 */
	public static final String KEY_DOC_APPO_SLOT_TOKEN_TIME = "drs_token_time";
	public static final String KEY_DOC_APPO_SLOT_DOC_LAST_CONS_DATE = "drs_doc_last_cons_date";
	public static final String KEY_DOC_APPO_SLOT_PAT_ID = "drs_pat_id";
	public static final String KEY_DOC_APPO_SLOT_PAT_NAME = "drs_pat_name";
	public static final String KEY_DOC_APPO_SLOT_PAT_NOTES = "drs_pat_notes";
	public static final String KEY_DOC_APPO_SLOT_PAT_DOB = "drs_pat_dob";
	public static final String KEY_DOC_APPO_SLOT_PAT_PHONE = "drs_pat_phone";
	public static final String KEY_DOC_APPO_SLOT_PAT_ADDR = "drs_pat_addr";
	public static final String KEY_DOC_APPO_SLOT_PAT_GEND = "drs_pat_gend";
	public static final String KEY_DOC_APPO_SLOT_PAT_BILL_ID = "drs_pat_bill_id";
	public static final String KEY_DOC_APPO_SLOT_PAT_BILL_CONS_FEES = "drs_pat_bill_cf";
	public static final String KEY_DOC_APPO_SLOT_PAT_BILL_REG_FEES = "drs_pat_bill_rf";
	public static final String KEY_DOC_APPO_SLOT_PAT_BILL_LOG_TIME = "drs_pat_bill_log";
	public static final String KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER_ID = "drs_pat_bill_log_uid";
	public static final String KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER = "drs_pat_bill_log_u";
	public static final String KEY_DOC_APPO_SLOT_PAT_APP_CONS_FEES = "drs_pat_app_cons_fees";
	public static final String KEY_DOC_APPO_SLOT_PAT_APP_BOOK_FEES = "drs_pat_app_book_fees";
	public static final String KEY_DOC_APPO_SLOT_DOC_CONS_FEES = "drs_doc_cons_fees";
	/**
	 * 1 when the patient booked the slot. getTokenTime uses this flag to move the token 15 minutes
	 * earlier.
	 */
	public static final String KEY_DOC_APPO_SLOT_PAT_APP_PAT_BOOKED = "drs_pat_app_pat_booked";
	/**
	 * Written as yyyy-MM-dd HH:mm:ss but read back by fillSlotInfo with the date-only pattern.
	 */
	public static final String KEY_DOC_APPO_SLOT_BOOKED_ON = "drs_appo_slot_booked_on";
	/**
	 * 'P' marks a prepaid booking: getTokenTime moves it 3 hours earlier, and fillSlotInfo sets
	 * the priority flag.
	 */
	public static final String KEY_DOC_APPO_SLOT_APPO_TYPE="drs_appo_type";
	/**
	 * Gson JSON of the slot's previous-visit list. A null list is written as the text null and
	 * reads back as null.
	 */
	public static final String KEY_DOC_APPO_PREVIOUS_VISIT_JSON="drs_appo_previous_visit";
	/**
	 * 1 when the slot is marked deleted. Listings drop these rows only when the hidden-deleted
	 * setting is on.
	 */
	public static final String KEY_DOC_APPO_SLOT_MARKED_DELETE = "drs_appo_slot_marked_deleted";
	public static final String KEY_DOC_APPO_SLOT_PAT_HOSP_ID = "drs_pat_hosp_id";

	/**
	 * Record id, the PRIMARY KEY of common_db_vacc.
	 */
	public static final String KEY_COMMONDB_RECORDID = "commondb_recordId";
	public static final String KEY_COMMONDB_DATATYPE = "commondb_datatype";
	public static final String KEY_COMMONDB_JSON = "commondb_json";

	// Diagnosis template column

	public static final String KEY_DIAGNOSIS_STR = "diag_string";

	// Hosp Pat MR

	public static final String KEY_MR_RECORD_ID = "mr_recordId";
	public static final String KEY_MR_PAT_ID = "mr_patId";
	public static final String KEY_MR_PAT_NAME = "mr_patName";
	/**
	 * Full PatMedicalReport JSON, kept next to the id and patient columns used for lookup.
	 */
	public static final String KEY_MR_JSON = "medicalRecjson";

	// Medical Report Table
	public static final String KEY_MR_DOC_ID = "mr_doc_id";
	public static final String KEY_MR_HOSP_ID = "mr_hosp_id";
	/**
	 * Template type. Together with doctor and hospital it identifies one template, which
	 * addMR_Template replaces as a unit.
	 */
	public static final String KEY_MR_TEMPLATE_TYPE = "mr_template_type";
	public static final String KEY_MR_DESCRIPTION = "mr_description";
	public static final String KEY_MR_TEMPLATE_CONTENT = "mr_template_content";

	/**
	 * No key or UNIQUE column, so duplicate templates are kept out only by deleteMR_TemplateDB
	 * running before the insert in addMR_Template.
	 */
	private static final String CREATE_TABLE_MEDICAL_REPORT = "CREATE TABLE medical_report("
			+ KEY_MR_DOC_ID + " TEXT," + KEY_MR_HOSP_ID + " TEXT," + KEY_MR_TEMPLATE_TYPE + " TEXT," + KEY_MR_DESCRIPTION
			+ " TEXT," + KEY_MR_TEMPLATE_CONTENT + " TEXT )";

	/**
	 * n_notes is UNIQUE, and addPatientNotes also checks isNotesExist first, returning -1 for a
	 * duplicate.
	 */
	private static final String CREATE_TABLE_NOTES = "CREATE TABLE PatientNotes(" + KEY_NOTES_ID
			+ " INTEGER PRIMARY KEY," + KEY_NOTES_NOTES + " TEXT  UNIQUE," + KEY_NOTES_SYNCED + " INTEGER)";

	/**
	 * o_obs is UNIQUE, and addObservation checks isObsExist first, returning -1 for a duplicate.
	 */
	private static final String CREATE_TABLE_OBS = "CREATE TABLE Observation(" + KEY_OBS_ID
			+ " INTEGER PRIMARY KEY," + KEY_OBS_OBS + " TEXT  UNIQUE," + KEY_OBS_SYNCED + " INTEGER)";

	/**
	 * f_id is not filled by addFrequency, so rows are found by f_name.
	 */
	private static final String CREATE_TABLE_FREQ = "CREATE TABLE DrugFreq(" + KEY_FREQ_ID + " INTEGER ,"
			+ KEY_FREQ_NAME + " TEXT  UNIQUE," + KEY_FREQ_DRUG_TYPE + " TEXT," + KEY_FREQ_DCOUNT + " REAL, "
			+ KEY_FREQ_TCOUNT + " REAL, " + KEY_FREQ_SYNCED + " INTEGER, " + KEY_FREQ_SEQ + " INTEGER)";

	/**
	 * du_name is UNIQUE, so addDuraion deletes by name before inserting.
	 */
	private static final String CREATE_TABLE_DUR = "CREATE TABLE DrugDur(" + KEY_DUR_ID + " INTEGER ,"
			+ KEY_DUR_NAME + " TEXT  UNIQUE," + KEY_DUR_COUNT + " INTEGER, " + KEY_DUR_SYNCED + " INTEGER, "
			+ KEY_DUR_SEQ + " INTEGER)";

	/**
	 * p_id is UNIQUE, so addPatient's insert fails and returns -1 when the id is already stored.
	 * Code that replaces a patient goes through updatePatient, which deletes first.
	 */
	private static final String CREATE_TABLE_PATIENT = "CREATE TABLE Patient(" + KEY_PAT_ID
			+ " TEXT UNIQUE," + KEY_PAT_NAME + " TEXT," + KEY_PAT_JSON + " TEXT," + KEY_PAT_PHONE + " TEXT,"
			+ KEY_PAT_PHR_SYNC_TIME + " DATETIME," + KEY_PAT_SYNCED + " INTEGER, " + KEY_PAT_LOGIN + " INTEGER " + ")";

	/**
	 * r_name is UNIQUE and holds the upper-cased reference name written by updateDrugRef.
	 */
	private static final String CREATE_TABLE_DRUG_REF = "CREATE TABLE DrugRef(" + KEY_DRUG_REF_NAME
			+ " TEXT UNIQUE, " + KEY_DRUG_CONTENT + " TEXT, " + KEY_DRUG_REF_JSON + " TEXT )";

	/**
	 * No key: identity is the tuple (p_id, p_doc_id, p_hosp_id, p_appo_date). The single-row
	 * delete, the sync update and the duplicate-count queries all match on it.
	 */
	private static final String CREATE_TABLE_PAT_APPO = "CREATE TABLE PatientAppo(" + KEY_PAT_APPO_ID
			+ " TEXT," + KEY_PAT_APPO_DOC_ID + " TEXT," + KEY_PAT_APPO_DATE + " TEXT," + KEY_PAT_APPO_HOSP_ID
			+ " TEXT," + KEY_PAT_APPO_APPO + " TEXT, " + KEY_PAT_APPO_PENDING + " TEXT, " + KEY_PAT_APPO_CONSULTED
			+ " INTEGER, " + KEY_PAT_APPO_SYNCED + " INTEGER" + ")";

	/**
	 * sc_day is UNIQUE, so updateConsultStats deletes the day before inserting.
	 */
	private static final String CREATE_TABLE_STAT_CONSULT = "CREATE TABLE ConsultStats("
			+ KEY_SC_DAY + " TEXT UNIQUE," + KEY_SC_CDATE + " DATETIME," + KEY_SC_LAST_UPD + " DATETIME,"
			+ KEY_SC_CONS_DATA + " TEXT," + KEY_SC_SLOT_CNT + " INTEGER," + KEY_SC_BOOK_CNT + " INTEGER,"
			+ KEY_SC_CONS_CNT + " INTEGER," + KEY_SC_CANC_CNT + " INTEGER," + KEY_SC_NON_BOOK_CNT + " INTEGER,"
			+ KEY_SC_AVG_CONS_TIME_DELAY + " INTEGER," + KEY_SC_AVG_CONS_TIME_LEN + " INTEGER," + KEY_SC_NEW_PATS_COUNT
			+ " INTEGER," + KEY_SC_REPEAT_PATS_COUNT + " INTEGER," + KEY_SC_SYNCED + " INTEGER" + ")";

	/**
	 * No key, so several rows can share a day and a drug. The day query returns them one by one,
	 * and the range query sums them.
	 */
	private static final String CREATE_TABLE_STAT_DRUG = "CREATE TABLE DrugStats(" + KEY_SD_DAY
			+ " TEXT ," + KEY_SD_DATE + " DATETIME," + KEY_SD_DRUG + " TEXT," + KEY_SD_COUNT + " REAL, " + KEY_SD_SYNCED
			+ " INTEGER)";

	/**
	 * pl_id is not filled by addPatlabTest. Test rows belong to a request only through pl_ref_id.
	 */
	private static final String CREATE_TABLE_PAT_LAB_TEST_DETAILS = "CREATE TABLE PatLabTest("
			+ KEY_PAT_LAB_TEST_ID + " INTEGER," + KEY_PAT_LAB_TEST_REF_ID + " INTEGER," + KEY_PAT_LAB_TEST_PARAM
			+ " TEXT," + KEY_PAT_LAB_TEST_VALUE + " TEXT," + KEY_PAT_LAB_TEST_REMARKS + " TEXT,"
			+ KEY_PAT_LAB_TEST_DOC_REMARKS + " TEXT," + KEY_PAT_LAB_TEST_UNIT + " TEXT," + KEY_PAT_LAB_TEST_MIN
			+ " TEXT," + KEY_PAT_LAB_TEST_MAX + " TEXT," + KEY_PAT_LAB_TEST_SYNCED + " INTEGER" + ")";

	private static final String CREATE_TABLE_VITAL_SIGN_DETAILS = "CREATE TABLE PatVitSign("
			+ " TEXT," + KEY_PAT_VIT_SIGN_PAT_ID + " TEXT," + KEY_PAT_VIT_VITALS_LIST
			+ " TEXT," + KEY_PAT_VIT_SIGN_MEAS_DATE + " TEXT" + ")";

	/**
	 * plr_id INTEGER PRIMARY KEY aliases the SQLite rowid. The id that insert returns in
	 * addPatLabTestRef is therefore the plr_id that child rows store in pl_ref_id.
	 */
	private static final String CREATE_TABLE_PAT_LAB_TEST_REF = "CREATE TABLE PatLabTestRef("
			+ KEY_PAT_LAB_TEST_REF_REF_ID + " INTEGER PRIMARY KEY," + KEY_PAT_LAB_TEST_REF_SERV_ID + " TEXT,"
			+ KEY_PAT_LAB_TEST_REF_UNIQ_ID + " TEXT," + KEY_PAT_LAB_TEST_REF_PAT_ID + " TEXT,"
			+ KEY_PAT_LAB_TEST_REF_LAB_ID + " TEXT," + KEY_PAT_LAB_TEST_REF_LAB_ADMIN_ID + " TEXT,"
			+ KEY_PAT_LAB_TEST_REF_DOC_ID + " TEXT," + KEY_PAT_LAB_TEST_REF_HOSP_ID + " TEXT,"
			+ KEY_PAT_LAB_TEST_REF_LAB_REMARKS + " TEXT," + KEY_PAT_LAB_TEST_REF_DOC_REMARKS + " TEXT,"
			+ KEY_PAT_LAB_TEST_REF_TEST_NAME + " TEXT," + KEY_PAT_LAB_TEST_REF_CATEGORY + " TEXT,"
			+ KEY_PAT_LAB_TEST_REF_COST + " REAL," + KEY_PAT_LAB_TEST_REF_CREATED + " DATETIME,"
			+ KEY_PAT_LAB_TEST_REF_SYNCED + " INTEGER" + ")";

	// Create Vital sign Template

	private static final String CREATE_TABLE_VITAL_SIGN_TEMPLATE = "CREATE TABLE VitalSignTemplate"
			+ "(" + KEY_VIT_SIGN_NAME + " TEXT," + KEY_VIT_SIGN_UNIT + " TEXT," + KEY_VIT_SIGN_DESCR + " TEXT" + ")";

	// Chat Create Info

	private static final String CREATE_TABLE_CHAT_INFO = "CREATE TABLE " + TABLE_CHAT_INFO + "("
			+ " TEXT,"
			+ KEY_CHAT_ID + " TEXT,"
			+ KEY_CHAT_PAT_NAME + " TEXT,"
			+ KEY_CHAT_LAST_UPDATED_DATE + " DATETIME,"
			+ KEY_CHAT_JSON + " TEXT" + ")";

	// Doc Appo slot table

	private static final String CREATE_TABLE_DOC_APPO_SLOTS = "CREATE TABLE " + TABLE_DOC_APPO_SLOTS
			+ "(" + KEY_DOC_APPO_SLOT_PKID + " INTEGER PRIMARY KEY ," + KEY_DOC_APPO_CAL_ID + " TEXT , "
			+ KEY_DOC_APPO_SLOT_ID + " TEXT , " + KEY_DOC_APPO_SLOT_DAY + " INTEGER , "
			+ KEY_DOC_APPO_SLOT_MONTH + " INTEGER , " + KEY_DOC_APPO_SLOT_YEAR + " INTEGER , " + KEY_DOC_APPO_SLOT_DOC_ID
			+ " TEXT , " + KEY_DOC_APPO_SLOT_DOC_NAME + " TEXT , " + KEY_DOC_APPO_SLOT_DOC_SPL + " TEXT , "
			+ KEY_DOC_APPO_SLOT_HOSP_ID + " TEXT , " + KEY_DOC_APPO_SLOT_HOSP_NAME + " TEXT , "
			+ KEY_DOC_APPO_SLOT_HOSP_PLACE + " TEXT , " + KEY_DOC_APPO_SLOT_MESSAGE + " TEXT , "
			+ KEY_DOC_APPO_SLOT_NON_SLOT + " INTEGER , " + KEY_DOC_APPO_SLOT_DATE + " DATETIME, "
			+ KEY_DOC_APPO_SLOT_FROM_DATE + " DATETIME, " + KEY_DOC_APPO_SLOT_TO_DATE + " DATETIME, "
			+ KEY_DOC_APPO_SLOT_TIME_RANGE_ID + " DATETIME, " + KEY_DOC_APPO_SLOT_NUM + " INTEGER,"
			+ KEY_DOC_APPO_SLOT_STATUS + " TEXT , " + KEY_DOC_APPO_SLOT_CONS_TYPE + " TEXT , "
			+ KEY_DOC_APPO_SLOT_SCHD_TIME + " DATETIME, " + KEY_DOC_APPO_SLOT_CONS_TIME + " DATETIME, "
			+ KEY_DOC_APPO_SLOT_ARR_TIME + " DATETIME, " + KEY_DOC_APPO_SLOT_DOC_LAST_CONS_DATE + " DATETIME, "
			+ KEY_DOC_APPO_SLOT_TOKEN_TIME + " DATETIME, " + KEY_DOC_APPO_SLOT_PAT_ID + " TEXT, "
			+ KEY_DOC_APPO_SLOT_PAT_NAME + " TEXT, " + KEY_DOC_APPO_SLOT_PAT_NOTES + " TEXT, "
			+ KEY_DOC_APPO_SLOT_PAT_DOB + " DATETIME, " + KEY_DOC_APPO_SLOT_PAT_PHONE + " TEXT, "
			+ KEY_DOC_APPO_SLOT_PAT_ADDR + " TEXT, " + KEY_DOC_APPO_SLOT_PAT_GEND + " TEXT, "
			+ KEY_DOC_APPO_SLOT_PAT_BILL_ID + " TEXT, " + KEY_DOC_APPO_SLOT_PAT_BILL_CONS_FEES
			+ " FLOAT, " + KEY_DOC_APPO_SLOT_PAT_BILL_REG_FEES + " FLOAT, " + KEY_DOC_APPO_SLOT_PAT_BILL_LOG_TIME
			+ " DATETIME, " + KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER_ID + " TEXT, " + KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER
			+ " TEXT, " + KEY_DOC_APPO_SLOT_PAT_APP_CONS_FEES + " FLOAT, " + KEY_DOC_APPO_SLOT_PAT_APP_BOOK_FEES
			+ " FLOAT, " + KEY_DOC_APPO_SLOT_DOC_CONS_FEES + " FLOAT, " + KEY_DOC_APPO_SLOT_PAT_APP_PAT_BOOKED
			+ " INTEGER," + KEY_DOC_APPO_SLOT_MARKED_DELETE + " INTEGER," + KEY_DOC_APPO_SLOT_BOOKED_ON + " DATETIME, "
			+ KEY_DOC_APPO_SLOT_APPO_TYPE+" TEXT,"
			+KEY_DOC_APPO_PREVIOUS_VISIT_JSON+" TEXT,"
			+KEY_DOC_APPO_SLOT_PAT_HOSP_ID+" TEXT )";

	/**
	 * commondb_recordId is the PRIMARY KEY, so addCommonData deletes an existing id before its
	 * insert can succeed.
	 */
	private static final String CREATE_TABLE_COMMONDB = "CREATE TABLE " + TABLE_COMMON_DB + " ( "
			+ KEY_COMMONDB_RECORDID + " TEXT PRIMARY KEY," + KEY_COMMONDB_DATATYPE + " TEXT," + KEY_COMMONDB_JSON
			+ " TEXT )";

	// CREATE TABLE HOSP_PAT_MRLIST
	private static final String CREATE_TABLE_HOSP_PAT_MRLIST = "CREATE TABLE hospPatMRlist("
			+ KEY_MR_RECORD_ID + " TEXT," + KEY_MR_PAT_ID + " TEXT," + KEY_MR_PAT_NAME + " TEXT," + KEY_MR_JSON
			+ " TEXT " + ")";

	// Lab Test Template Table Create

	private static final String CREATE_TABLE_LAB_TEST_TEMPLATE = "CREATE TABLE LabTestTemplate"
			+ " ( " + KEY_LAB_TEST_TEMPLATE_NAME + " TEXT PRIMARY KEY," + KEY_LAB_TEST_TEMPLATE_TEST_NAME
			+ " TEXT," + KEY_LAB_TEST_TEMPLATE_JSON + " TEXT )";
	private static final String CREATE_TABLE_LAB_TEST_CUSTOM_TEMPLATE = "CREATE TABLE CustomLabTestTemplate"
			+ " ( " + KEY_LAB_TEST_CUSTOM_TEMPLATE_NAME + " TEXT PRIMARY KEY,"
			+ KEY_LAB_TEST_CUSTOM_TEMPLATE_JSON + " TEXT )";

	// Create Table Diagnostic template columns

	private static final String CREATE_TABLE_DIAGNISTIC_TEMPLATE = "CREATE TABLE " + TABLE_DIAGNISTIC_TEMPLATE
			+ "(" + KEY_DIAGNOSIS_STR + " TEXT  UNIQUE )";

	/**
	 * No key. updateMedicine deletes by record id before inserting, while lookups match the
	 * upper-cased name, which can match several rows.
	 */
	private static final String CREATE_TABLE_PHARMA_MEDICINE_DATA = "CREATE TABLE pharma_medicine"
			+ " (" + KEY_PHARMA_MEDICINE_RECORD_ID + " TEXT ," + KEY_PHARMA_MEDICINE_NAME + " TEXT ,"
			+ KEY_PHARMA_MEDICINE_JSON + " TEXT )";

	/**
	 * No key. updatePharmaAvailableDB replaces by stock id, and many stock rows may carry the same
	 * medicine name.
	 */
	private static final String CREATE_TABLE_PHARMA_AVAILABLE = "CREATE TABLE pharma_availablestock"
			+ " (" + KEY_PHARMA_AVAILABLE_RECORD_ID + " TEXT ," + KEY_PHARMA_AVAILABLE_MEDNAME + " TEXT ,"
			+ KEY_PHARMA_AVAILABLE_JSON + " TEXT )";


    /**
     * Table names used in some of the statements below. Many methods and DrugOpenHelper spell the
     * same names as literals, so renaming a table means changing both.
     */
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

    /**
     * Set only by init and returned by getInstance, which gives null until init has run.
     */
    private static PatientDb mInstance;

    private static final String TAG = "PatientDb";
    /**
     * Each method asks it for a database on every call. SQLiteOpenHelper opens the file on the
     * first call and hands back the same open database afterwards.
     */
    private final DrugOpenHelper mDatabaseOpenHelper;
    /**
     * Static cache of stock totals, shared by every PatientDb instance. A value of -1 means
     * "recompute". getPharmaStockQty stores totals under the name exactly as the caller passed it,
     * while resetAvailableQtyHash marks the upper-cased name. clearStockAvailableDB empties the
     * whole cache.
     */
    public static final HashMap<String, Integer> AvailableQtyMap = new HashMap<>();

    /**
     * Captured once when the instance is created, not on each call, and read on every listing to
     * build the status filters.
     */
    AdvanceSettings advanceSettings = LocalStorage.getInstance().getAdvanceSettings();


    /**
     * Only builds the helper; no file is opened until a method first asks for a database. A second
     * instance gets its own helper on the same file but shares the static AvailableQtyMap.
     */
    public PatientDb(Context context){
        mDatabaseOpenHelper = new DrugOpenHelper(context);
    }

    /**
     * Replaces the CommonData stored under the same record id. The id is the table's PRIMARY KEY,
     * so the delete has to run first or the insert would fail. Returns the new row id, or -1 when
     * insert fails.
     */
    public long addCommonData(CommonData commonData){
        // The quoted 'Z' is a literal, not a zone marker, so Gson writes dates in the device's
        // default time zone with a Z suffix. getAllCommonData parses with the same pattern, so
        // values read back unchanged on the same device.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        // String.valueOf turns a null id into the text null, so the delete then looks for a row
        // whose id is that text.
        mDatabase.execSQL("DELETE FROM common_db_vacc WHERE commondb_recordId = ?",
                new Object[]{String.valueOf(commonData.get_id())});

        ContentValues values = new ContentValues();
        String commonDataJson = gson.toJson(commonData);
        LogUtils.d("Dbgxxx",commonDataJson);
        values.put("commondb_json",commonDataJson);
        values.put("commondb_recordId",commonData.get_id());
        values.put("commondb_datatype",commonData.getDatatype());



        return mDatabase.insert("common_db_vacc", null, values);
    }
    /**
     * Returns the CommonData of one datatype in the order SQLite yields them, or an empty list
     * when none match. A null datatype is bound as the text null.
     */
    public List<CommonData> getAllCommonData(String datatype){
        String statement = "SELECT commondb_json FROM common_db_vacc WHERE commondb_datatype = ?";
        List<CommonData> commonDataList = new ArrayList<>();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(statement, new String[]{String.valueOf(datatype)});
        if ( cursor.moveToFirst() ) {
            do {
                String testString =  cursor.getString(cursor.getColumnIndex("commondb_json"));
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
        // Removes every record of one datatype and leaves the other datatypes untouched.
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(removePatLabTestVacc, new Object[]{String.valueOf(datatype)});

    }

    /**
     * Replaces the template stored under getRefName, the table's PRIMARY KEY, by deleting that
     * name first and then inserting the new JSON. Returns the row id, or -1.
     */
    public long addLabTesttemplate(LabTestTemplate labTestTemplate){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL("DELETE FROM LabTestTemplate WHERE labtest_template_name = ?",
                new Object[]{String.valueOf(labTestTemplate.getRefName())});

        ContentValues values = new ContentValues();
        String labTestTemplateJson = gson.toJson(labTestTemplate);
        LogUtils.d("Dbgxxx",labTestTemplateJson);
        values.put("labtestTemplate_json",labTestTemplateJson);
        values.put("labtest_template_name",labTestTemplate.getRefName());
        // The test name is kept as its own column so that getAllLabTestTemplates can search it
        // without parsing JSON.
        values.put("labtest_template_testName",labTestTemplate.getTestName());


        return mDatabase.insert("LabTestTemplate", null, values);
    }
    /**
     * Matches the keyword anywhere in the template name or the test name. Example: "lip" matches a
     * template named "Lipid Profile". An empty keyword gives the pattern %% and returns every
     * template, and a null keyword becomes %null%. SQLite LIKE ignores case for ASCII letters by
     * default.
     */
    public List<LabTestTemplate> getAllLabTestTemplates(String searchKeyWord){
        String statement = "SELECT labtestTemplate_json FROM LabTestTemplate WHERE labtest_template_name LIKE ?  " +
                        "OR labtest_template_testName LIKE ? ";
        List<LabTestTemplate> labTestTemplates = new ArrayList<>();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        // The patterns are bound as arguments, so quotes in the keyword need no doubling. However,
        // % and _ typed by the user still act as LIKE wildcards.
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

    /**
     * Replaces the custom template with the same template name, which is the PRIMARY KEY, and
     * stores the whole object as JSON. Returns the row id, or -1.
     */
    public long addLabCustomtemplate(LabCustomTemplate labCustomTemplate){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL("DELETE FROM CustomLabTestTemplate WHERE custom_labtest_template_name = ?",
                new Object[]{String.valueOf(labCustomTemplate.getTemplateName())});

        ContentValues values = new ContentValues();
        String labTestTemplateJson = gson.toJson(labCustomTemplate);
        LogUtils.d("Dbgxxx",labTestTemplateJson);
        values.put("custom_labtestTemplate_json",labTestTemplateJson);
        values.put("custom_labtest_template_name",labCustomTemplate.getTemplateName());
        return mDatabase.insert("CustomLabTestTemplate", null, values);
    }

    /**
     * Matches the key anywhere in the custom template name; an empty key returns all of them.
     */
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
    /**
     * Empties the custom template table; clearAll calls it.
     */
    public void clearCustomLabTemplate(){
        String statement = "DELETE FROM CustomLabTestTemplate";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement);
    }

    /**
     * Removes CommonData of every datatype at once, unlike clearCommonDBForDataType.
     */
    public void clearCommonDB(){
        String statement = "DELETE  FROM common_db_vacc";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement);
    }



    /**
     * Creates the shared instance on the first call and ignores the Context passed on later calls.
     * It is synchronized so that two threads arriving together cannot both build an instance.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null)
            mInstance = new PatientDb(context);

    }

    /**
     * Not synchronized, and returns null until init has run, so init has to be called before any
     * caller uses this.
     */
    public static PatientDb getInstance() {
        return mInstance;
    }

    /**
     * Deletes the hospital medical report rows whose mr_recordId equals the report's id.
     */
    public void deletePatMR(PatMedicalReport m) {
        String statement = "DELETE FROM " + TABLE_HOSP_PAT_MRLIST + " WHERE mr_recordId = ?";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement, new Object[]{String.valueOf(m.get_id())});
    }

    /**
     * Returns the stored Patient, or a new empty Patient when the id is not found. getPatientById
     * returns null in that case instead, so pick the method whose missing-row result the caller
     * handles.
     */
    public Patient getPatientDetail(String patId) {
        String sql = "SELECT  * FROM " + TABLE_PATIENT + " WHERE p_id= ?";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(patId)});
        Patient patient = new Patient();
        if (cursor.moveToFirst()) {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
            patient = gson.fromJson(cursor.getString(cursor.getColumnIndex("p_pat_json")),
                        new TypeToken<Patient>() {}.getType());
        }
        cursor.close();
        return patient;
    }

    /**
     * Replaces one report: it removes rows with the same id, then inserts the JSON with the
     * patient name copied in for listing. The name falls back to the patient id when the stored
     * patient has no name, including the empty placeholder that getPatientDetail returns for an
     * unknown id.
     */
    public long addPATMR_Report(PatMedicalReport m) {
        deletePatMR(m);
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


    /**
     * Returns chats whose patient name contains the key, latest first; an empty key lists all
     * chats.
     */
    public List<DoctorPatientChat> getAllChatMessage(String searchKey) {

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


    /**
     * Replaces the chat with the same chat id. getLastUpdated must be non-null, because
     * SimpleDateFormat.format throws on null. The Locale.US format keeps the digits ASCII, so the
     * stored text sorts correctly.
     */
    public long addChat(DoctorPatientChat chat) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        deleteChatMessage(chat.getChatId());
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("chat_info_json", gson.toJson(chat));
        values.put("chat_info_id", chat.getChatId());
        values.put("chat_info_patname", chat.getPatName());
        values.put("chat_info_date", dbDateFormat.format(chat.getLastUpdated()));
        return mDatabase.insert("chat_info", null, values);
    }

    /**
     * Deletes by chat id; addChat calls it before each insert.
     */
    public void deleteChatMessage(String chatId) {
        String statement = "DELETE FROM chat_info WHERE chat_info_id = ?";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement, new Object[]{String.valueOf(chatId)});
    }

    /***
     * Medical report templates
     */

    public PrintTemplate getMR_Template(String doc_id, String hosp_id, String templateType) {
        // Finds the template for one doctor, hospital and type. The loop overwrites mr_Template on
        // each row, so with several matching rows the last one read is returned; with none, the
        // result is null.
        String sql =  "SELECT  * FROM " + TABLE_MEDICAL_REPORT + " WHERE mr_doc_id = ? AND " +
                "mr_hosp_id = ? AND " +
                "mr_template_type = ?";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{String.valueOf(doc_id), String.valueOf(hosp_id),
                String.valueOf(templateType)});
        PrintTemplate mr_Template = null;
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

    /**
     * Counts all stored print templates, regardless of doctor or hospital.
     */
    public int medicalTemplateCount() {
        String sql = "SELECT  COUNT(*) FROM " + TABLE_MEDICAL_REPORT ;
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * True when any doctor or hospital has a template of this type.
     */
    public boolean IsTemplateAvailable(String templateType) {
        String sql = "SELECT  COUNT(*) FROM " + TABLE_MEDICAL_REPORT + " WHERE mr_template_type = ?";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(templateType)});
        cursor.moveToFirst();
        int templateCount = cursor.getInt(0);
        cursor.close();
        return (templateCount > 0);
    }

    /**
     * Returns every template whose type or description contains the key, across all doctors and
     * hospitals; an empty key returns the whole table.
     */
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


    /**
     * Replaces the template for the same doctor, hospital and type. Deleting first is what keeps
     * one row per combination, because the table has no key.
     */
    public long addMR_Template(PrintTemplate template) {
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

    /**
     * Empties the print template table. clearAll calls it and also clearMedicalRecordTemplates,
     * which deletes from the same table.
     */
    public void clearMR_TemplateDB() {
        String statement = "DELETE FROM " + TABLE_MEDICAL_REPORT;
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement);
    }

    /**
     * Deletes by doctor, type and hospital. The argument array follows the placeholder order (doc,
     * type, hosp), not the order in which the fields are read. Null fields are bound as the text
     * null.
     */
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
        // Inserts one patient row with the JSON and the plain search columns. p_sync and
        // p_phr_sync_time are not among the values, so both start as NULL. Because p_id is UNIQUE,
        // insert returns -1 for an id that is already stored, and nothing changes.
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String patientJSON = gson.toJson(patient);
        values.put("p_pat_json", patientJSON);
        values.put("p_id", patient.getId());
        values.put("p_name", patient.getName());
        values.put("p_phone", patient.getPhone());
        // Stored as 1 or 0 so SQL can count registered patients without parsing JSON.
        values.put("p_login", patient.isHasLogin()?1:0);
        long retval = mDatabase.insert(TABLE_PATIENT, null, values);
        LogUtils.d("DBG4444",patient.getName());
        return retval;
    }

    /**
     * Counts patients with p_login = 1, as written by addPatient.
     */
    public int countOfRegisteredPatients() {
        String sql = "SELECT  COUNT(*) FROM " + TABLE_PATIENT + " WHERE p_login = 1";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     *  Drug Reference Table
     */


    public void deleteDrug (DrugRef drugRef) {
        // Deletes the DrugRef with this name. The name is upper-cased by Utils.ToUpperCase, as
        // updateDrugRef stores it, and its quotes are doubled for the literal. A null or empty
        // name does nothing.
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        String drugRefName = drugRef.getRefName();
        if((drugRefName != null) && (!drugRefName.isEmpty()))
        {
            String statement = "DELETE FROM " + TABLE_DRUG_REF + " WHERE r_name = '" + Utils.ToUpperCase(drugRefName.replace("'","''")) + "'";
            mDatabase.execSQL(statement);
        }
    }

    /**
     * Replaces a drug reference, returning without writing when the name is empty or the drug list
     * is empty. With pharmacy linking on, the contents of the first drug's pharmacy medicine go
     * into r_content so getDrugDetails can match on them; otherwise r_content is empty.
     */
    public void updateDrugRef(DrugRef drugRef) {
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        String drugRefName = drugRef.getRefName();
        if((drugRefName == null) || (drugRefName.isEmpty()))
        {
            LogUtils.d("Dbg333","Drug name is empty");
            return;
        }
        // getDrugs must not return null. An empty list only logs and returns.
        if(drugRef.getDrugs().size() < 1)
        {
            LogUtils.d("Dbg333","Drug Count is Less than 1:" + drugRef.getDrugs().size());
            return;
        }

        // The upper-cased name is what r_name holds and what deleteDrug matches.
        String refName = Utils.ToUpperCase(drugRefName);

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

        // The delete runs after the pharmacy lookup and before the insert, because r_name is
        // UNIQUE and a second row with the same name would be refused.
        deleteDrug(drugRef);

        // This also changes the caller's DrugRef, so its JSON and r_content carry the same text.
        drugRef.setContent(drugRefContents);
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String drugJson = gson.toJson(drugRef);
        ContentValues  values = new ContentValues();
        values.put("r_name", refName);
        values.put("drugref_json", drugJson);
        values.put("r_content", drugRefContents);
        mDatabase.insert(TABLE_DRUG_REF, null, values);

    }

    /**
     * Returns -1 when the same text is already stored (an exact, case-sensitive match). Otherwise
     * it inserts and returns 1, whatever insert reports.
     */
    public long addObservation(String obs, int isSynced) {
        LogUtils.d("Dbg9","Obser " + obs);
        if (isObsExist(obs))
            return -1;
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("o_obs", obs);
        values.put("o_sync", isSynced);
        mDatabase.insert(TABLE_OBS, null, values);
        return 1;
    }

    /**
     * Deletes the observation with exactly this text, with quotes doubled so the text stays inside
     * the SQL literal. obs must not be null.
     */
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
    /**
     * Deletes the note with exactly this text after doubling quotes. notes must not be null.
     */
    public void deletePatientNotes(String notes) {
        //form Notes
        notes = notes.replace("'","''");
        String statement = "DELETE FROM " + TABLE_NOTES + " WHERE n_notes = '" + notes  + "'";
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement);
    }

    /**
     * Empties DrugRef, after which isDrugEmpty returns true.
     */
    public void clearDrug() {
        String statement = "DELETE FROM " + TABLE_DRUG_REF;
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        mDatabase.execSQL(statement);
    }


    /**
     * Patient Notes Table
     */

    public long addPatientNotes(String notes, int isSynced) {
        // Returns -1 for a text that is already stored; otherwise returns the new row id, or -1
        // from a failed insert.
        if (isNotesExist(notes))
            return -1;
        SQLiteDatabase mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("n_notes", notes);
        values.put("n_sync", isSynced);
        return mDatabase.insert(TABLE_NOTES, null, values);
    }

    /**
     * Replaces the frequency with the same name (a UNIQUE column) and returns the new row id.
     * Daily and total counts go into REAL columns, so fractional values survive.
     */
    public long addFrequency(DrugFrequency freq, int isSynced) {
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



    /**
     * Matches by exact name; a null name becomes the text null.
     */
    public void deleteFrequency(final DrugFrequency frequencyDetails) {
        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM DrugFreq WHERE f_name = '" + String.valueOf(frequencyDetails.getName()).replace("'", "''") + "'");
    }

    public void clearFrequency() {

        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM DrugFreq");
    }

    /**
     * Builds the query from an optional name and drug type. Example: name "BD" with filter
     * "Tablet" gives WHERE f_name LIKE '%BD%' AND f_drugtype = 'Tablet'. Filter alone gives WHERE
     * f_drugtype = 'Tablet'. Neither lists the whole table. Results are sorted by f_seq.
     */
    public List<DrugFrequency> getFrequencies(String name, String filter) {

        String sqlquery = "SELECT  * FROM DrugFreq";

        if (!Utils.IsEmpty(name) || !Utils.IsEmpty(filter)) {

            String where = " WHERE ";
            // Once the name condition is written, the WHERE keyword is already in place, so the
            // type condition has to be joined with AND instead.
            if (!Utils.IsEmpty(name)) {
                sqlquery = "SELECT  * FROM DrugFreq WHERE f_name LIKE '%" + name.replace("'", "''") + "%'";

                where = " AND ";

            }
            if (!Utils.IsEmpty(filter)) {
                // The drug type must match exactly, while the name only has to contain the text.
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
     * Returns the frequency with exactly this name, or an empty DrugFrequency when none exists;
     * the result is never null.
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
     * True when no frequencies are stored.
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
     * Replaces the duration with the same name (a UNIQUE column) and returns the new row id, or
     * -1.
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

    /**
     * Deletes by exact name; a null name becomes the text null.
     */
    public void deleteDuration(final DrugDuration dur, final int sync) {


        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        db.execSQL("DELETE FROM DrugDur WHERE du_name = '" + String.valueOf(dur.getName()).replace("'", "''") + "'");

    }

    public void clearDuraion() {

        final SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM DrugDur");
    }

    /**
     * Unlike getFrequencies, this is a prefix match: "1 W" finds "1 Week" but "Week" does not. A
     * null key becomes the text null. Results follow du_seq.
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

    /**
     * True when the DrugRef table is empty, for example after clearDrug.
     */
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
     * Runs the given SQL as written and parses the p_pat_json column of each row. The statement
     * must select that column and quote its own values. Rows come back in the statement's order,
     * and an empty result gives an empty list.
     */
    public List<com.alvenix.doctor.engine.data.Patient> getPatientBySelectQuery(final String searchkey) {

        String sqlquery = searchkey;
        final SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sqlquery, null);


        List<com.alvenix.doctor.engine.data.Patient> catList = new ArrayList<com.alvenix.doctor.engine.data.Patient>();

        if (c.moveToFirst()) {
            do {

                String patstr = c.getString(c.getColumnIndex("p_pat_json"));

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
     * Exact phone match with quotes doubled; a null number becomes the text null.
     */
    public List<com.alvenix.doctor.engine.data.Patient> getPatientByPhone(final String phoneNumber) {

        return getPatientBySelectQuery("SELECT  p_pat_json FROM Patient WHERE p_phone = '"
                + String.valueOf(phoneNumber).replace("'", "''") + "'");

    }

    /**
     * Searches inside the stored JSON, because the hospital patient id lives only there. Example:
     * hospital H1 and mrid 42 give LIKE '%"hospId":"H1"%"hospPatId":"42"%'. This needs hospId to
     * appear before hospPatId in the JSON, and because of the closing quote it matches an id of
     * exactly 42. getDoctorsHospital must not be null.
     */
    public List<com.alvenix.doctor.engine.data.Patient> getPatientByMRID(final String mrid) {

        String sqlstr = " LIKE '%\"hospId\":\"" + LocalStorage.getInstance().getDoctorsHospital().getHospId() + "\"%\"hospPatId\":\""
                + String.valueOf(mrid).replace("'", "''") + "\"%'";

        LogUtils.d("Jordan10", sqlstr);

        String query = "SELECT  p_pat_json FROM Patient WHERE p_pat_json" + sqlstr;

        return getPatientBySelectQuery(query);
    }


    /**
     * Returns up to 50 patients matching the key in one field chosen by searchCat: 0 id, 1 name, 2
     * phone, 3 hospital patient id prefix, anything else anywhere in the JSON. The 50 are the
     * matching rows with the highest p_id. They are then re-sorted in memory by last update,
     * newest first.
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

        // Read even when searchCat is not 3, so the doctor's hospital has to be set for every
        // call.
        String hospId = LocalStorage.getInstance().getDoctorsHospital().getHospId();

        String NORegSearch = "";
        if (searchkey != null) {

            // Typing REGISTERED or NOT REGISTERED also pulls in patients by login state. Because
            // of the OR, such rows match whether or not the chosen field contains the text.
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
                // There is no closing quote after the key, so this is a prefix match: 4 matches
                // hospital patient ids 4, 42 and 401. Only the key's quotes are doubled; hospId
                // goes in as it is.
                patHospId = "p_pat_json LIKE '%\"hospId\":\"" + hospId + "\"%\"hospPatId\":\"" + key + "%'  ";

            }
            break;

            default:
                patJson = "p_pat_json LIKE '%" + key + "%'   ";
                break;
        }
        // Exactly one category fragment is non-empty. With NOT REGISTERED and category 1, the
        // clause reads (p_login = 0 OR p_name LIKE '%NOT REGISTERED%' ) ORDER BY p_id DESC LIMIT
        // 50.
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

        // Sorts by lastUpdated, newest first, and treats a pair as equal when either date is null.
        // Collections.sort is stable, so equal pairs keep the p_id DESC order from the query.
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
     * Exact match: SQLite compares text with = in binary collation, so "Fever" and "fever" count
     * as different observations. obs must not be null.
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
     * The same exact, case-sensitive check, applied to notes. nota must not be null.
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
     * Returns distinct upper-cased drug names that contain the key, collected by reading the JSON
     * of every DrugRef. Example: key "para" finds "PARACETAMOL 500" in any reference. Names come
     * back in the order first seen. keySearch must not be null.
     */
    public List<String> getDrugNames(String keySearch) {
        String dsearch = keySearch;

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
                // getDrugs of a stored reference must not be null. updateDrugRef, the insert path
                // shown here, never stores one with an empty list.
                for (DrugDetails dr : ddlist) {
                    String name = Utils.ToUpperCase(dr.getName());

                    // The contains check keeps each name once, even when many references list it.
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
     * Returns up to 50 references whose name or pharmacy contents contain the key, ordered by
     * r_name. Quotes are doubled because the key is pasted into the SQL.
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

    /**
     * Returns up to 50 observations that contain the key anywhere, ordered by their text.
     */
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
     * The same search over notes, returning up to 50 that contain the key.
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
     * True when this patient already has an unconsulted booking (p_consulted = 0) with the doctor
     * and hospital on the same calendar day. Only the yyyy-MM-dd part of date counts, in the
     * device's time zone. format accepts the Long from getTime as milliseconds.
     */
    public boolean isConsultaionExist(String patId, String docId, String hospId, Date date) {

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
     * Books a visit unless an unconsulted booking already exists for the same patient, doctor,
     * hospital and day, in which case it returns -1. The new row is marked synced with empty
     * pending text and p_consulted = 0, which is what the duplicate check looks for next time.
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
        contentValues.put("p_sync", 1);
        contentValues.put("p_consulted", 0);
        contentValues.put("p_doc_id", docId);
        contentValues.put("p_hosp_id", hospId);
        contentValues.put("p_appo_date", formatter.format(date.getTime()));
        newrowid = db.insert("PatientAppo", null, contentValues);

        return newrowid;
    }


    /**
     * Returns all appointments of the patient, newest day first, parsed from the p_appo JSON;
     * booked and consulted rows both appear.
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
     * Both ends are included. BETWEEN on yyyy-MM-dd text compares whole days, so a row on the end
     * day is included whatever time end carries. Rows come in SQLite's scan order, since there is
     * no ORDER BY.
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
     * Returns the first row for the patient, doctor, hospital and day, whether booked or
     * consulted, or null when there is none.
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
     * p_appo_pending holds a JSON array of UpdateConsultationRequest. The unsynced row with the
     * newest date is parsed, and null comes back when nothing is pending.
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
     * Number of rows still waiting to upload (p_sync = 0).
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
     * Pending requests of one patient. With no ORDER BY, when several rows are pending, the one
     * read follows SQLite's scan order. Returns null when none is pending.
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




    /**
     * Sets the sync flag and pending JSON on the rows for one patient, doctor, hospital and day. A
     * null pendingAction is stored as the text null through String.valueOf.
     */
    public void updatePatAppoSyncStaus(String patId, String docId, String hospId, Date appoDate, int syncStatus, String pendingAction) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String strSelection = "UPDATE PatientAppo SET p_sync = ?"
                            + ", p_appo_pending = ?"
                            + " WHERE p_id = ?"
                            + " AND p_doc_id = ?"
                            + " AND p_hosp_id = ?"
                            + " AND p_appo_date = ?";
        db.execSQL(strSelection, new Object[]{syncStatus, String.valueOf(pendingAction), patId, docId, hospId,
                format.format(appoDate)});
    }

    public void clearPatAppo() {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String strSelection = "DELETE FROM PatientAppo";
        db.execSQL(strSelection);
    }

    /**
     * Replaces a consulted appointment. The JSON is parsed first because a consulted time, when
     * present, decides the day: both delete and insert use it instead of appoStartDate. A visit
     * booked for one day but consulted the next is therefore stored under the second day. appoInfo
     * must parse to an object. synchronized stops two updatePatAppo calls on this instance from
     * interleaving their delete and insert.
     */
    synchronized public long updatePatAppo(String patId, String docId, String hospId, String appoInfo, Date appoStartDate, String pendingAction) {
	    GsonBuilder textGSonBuilder = new GsonBuilder();
	    textGSonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	    Gson textGSon = textGSonBuilder.create();
	    PatientAppointment patientAppointment = textGSon.fromJson(appoInfo,new TypeToken<PatientAppointment>(){}.getType());
	    Date appoDate = appoStartDate;
	    if(patientAppointment.getConsultedTime() != null) {
		    appoDate = patientAppointment.getConsultedTime();
	    }
        deletePatAppo(patId, docId, hospId, appoDate);
        return addPatAppo(patId, docId, hospId, appoInfo, appoDate, pendingAction);
    }

    /**
     * Deletes the rows for one patient, doctor, hospital and day, whether booked or consulted.
     */
    public void deletePatAppo(String patId, String docId, String hospId, Date appoDate) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String strSelection = "DELETE FROM PatientAppo WHERE p_id = ?"
                            + " AND p_doc_id = ?"
                            + " AND p_hosp_id = ?"
                            + " AND p_appo_date = ?";
        db.execSQL(strSelection, new Object[]{patId, docId, hospId, format.format(appoDate)});
    }

    /**
     * Deletes every appointment row of the patient.
     */
    public void deletePatAllAppo(String patId) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String strSelection = "DELETE FROM PatientAppo WHERE p_id = ?";
        db.execSQL(strSelection, new Object[]{patId});
    }

    /**
     * Inserts a consulted appointment (p_consulted = 1) without checking for an existing row. With
     * a pendingAction, the row is marked unsynced so getPendingPatAppoReqauet returns it. Without
     * one, it is stored as synced with empty pending text.
     */
    public long addPatAppo(String patId, String docId, String hospId, String appoInfo, Date appoStartDate, String pendingAction) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("p_id", patId);
        cv.put("p_appo", appoInfo);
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
        cv.put("p_appo_date", format.format(appoStartDate.getTime()));
        return db.insert("PatientAppo", null, cv);
    }

    /**
     * Deletes every slot of one time range on the day, for the given doctor and hospital.
     */
    public void deleteDocAppo(Date appoDate, String docId, String hospId, String timeRangeId) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String strSelection = "DELETE FROM DoctorAppoSlots WHERE drs_date = ?"
                            + " AND drs_hosp = ?"
                            + " AND drs_doc_id = ?"
                            + " AND drs_time_range = ?";
        db.execSQL(strSelection, new Object[]{format.format(appoDate), hospId, docId, timeRangeId});
    }

    /**
     * Removes the slots of one patient in the range; addDocAppo uses it before a local insert.
     */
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

    /**
     * Removes the slot with this id in the range.
     */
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
     * Sets a slot's status and, when arrivalDate is given, its arrival and token times; tokenDate
     * must then be non-null too. The SQL and the args list grow together, so each ? lines up with
     * its value in order. The token is not recomputed here; the caller supplies it.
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

    /**
     * Sets the same message on all slots of the time range.
     */
    public void updateDocAppoMessage(String docId, Date appoDate, String hospId, String timeRangeId, String message) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String updateMessageSQLString = "UPDATE DoctorAppoSlots SET drs_msg = ?"
                + " WHERE drs_date = ?"
                + " AND drs_hosp = ?"
                + " AND drs_doc_id = ?"
                + " AND drs_time_range = ?";
        db.execSQL(updateMessageSQLString, new Object[]{String.valueOf(message), format.format(appoDate), hospId,
                docId, timeRangeId});
    }

    /**
     * Writes one row per slot, copying the appointment-level fields into every row, and returns 1
     * in every case without checking insert results. For a local write (serverFlag false), each
     * slot first replaces rows of the same patient and the same slot id in the range. For a server
     * write, updateDocAppo has already cleared the range. A null or empty slot list writes
     * nothing.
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
	            // SQLite stores the boolean as 1 or 0, which fillAppointmentInfo turns back with
	            // == 1.
	            cv.put("drs_is_non_slot", appointment.isNonSlot());
	            cv.put("drs_appo_type", appointment.getAppoType());

                // A null date is left out of the row, so the column stays NULL; the fill methods
                // check isNull before parsing.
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
                if (appointment.getAppoType() != null &&
                   (appointment.getAppoType().equals("P"))){
                    isPrepaidBooking = true;
                }
                // The token is computed once, at insert. It changes only when the slot is written
                // again or when updateDocAppoPatArrivalStatus sets it.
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
     * Computes the time used to order a slot in the queue. A consulted slot goes to 23:59:59 of
     * the day, and a slot without a scheduled time gets null. An arrived slot gets a time from the
     * token priority setting, and a slot not yet arrived gets 23:50:50. Booked patients then move
     * 15 minutes earlier and prepaid bookings 3 hours earlier.
     */
    public Date getTokenTime(boolean bConsulted, Date scheduledTime,
                             Date arrivalTime, Date thisDate, boolean isPatBooked, boolean isPrepaidBooked) {
        Date dateCompareOne = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (bConsulted){
            // consulted patients go to the end of the day
            Date appoDate = thisDate;
            // thisDate must be non-null here. Only its day is kept, with the time set to 23:59:59
            // in the device's zone.
            Calendar appoDateCalendar = Calendar.getInstance();
            appoDateCalendar.setTime(appoDate);
            appoDateCalendar.set(appoDateCalendar.get(Calendar.YEAR), appoDateCalendar.get(Calendar.MONTH), appoDateCalendar.get(Calendar.DATE), 23, 59, 59);
            dateCompareOne = appoDateCalendar.getTime();
            return dateCompareOne;
        }

        if (scheduledTime != null) {
            // Example: a slot scheduled at 10:00 with a 15-minute delay setting gets an adjusted
            // booking time of 10:15.
            Date dateCompareTwo = new Date();  // Booking Time
            int consultationMinsDelay = LocalStorage.getInstance().getConsulationDelay();
            dateCompareTwo.setTime(scheduledTime.getTime() + consultationMinsDelay * 60000);
            if (arrivalTime != null) {
                // tokenPriority must not be null, since equals is called on it.
                String tokenPriority = LocalStorage.getInstance().getTokenPriorityOrder();
                dateCompareOne = new Date();  // Token Time
                if (tokenPriority.equals("Booking Time")) {
                    dateCompareOne.setTime(dateCompareTwo.getTime());
                } else if (tokenPriority.equals("Arrival Time")) {
                    dateCompareOne.setTime(arrivalTime.getTime());
                } else if (tokenPriority.equals("Booking & Arrival Time")) {
                    // Compares yyyy-MM-dd HH:mm:ss text, which orders by time to the second. With
                    // the adjusted booking at 10:15, an arrival at 10:40 counts as late and gives
                    // 10:40, while an arrival at 10:05 gives 10:15.
                    if (sdf.format(dateCompareTwo).compareTo(sdf.format(arrivalTime)) < 0) { // arrived late
                        dateCompareOne.setTime(arrivalTime.getTime());
                    } else {
                        dateCompareOne.setTime(dateCompareTwo.getTime());
                    }
                } else { // any other order: arrival time plus a capped delay
                    // For any other setting, a late patient gets the arrival time plus a penalty
                    // of whole 30-minute steps of lateness, capped at 2 hours. Adjusted booking
                    // 10:15: arrival 10:40 is 25 minutes late, 0 steps, token 10:40. Arrival 11:20
                    // is 65 minutes late, 2 steps, token 12:20. Arrival 12:30 is 135 minutes late,
                    // 4 steps, capped, token 14:30.
                    if (sdf.format(dateCompareTwo).compareTo(sdf.format(arrivalTime)) < 0) {
                        long diffInTokenInMilliSec = arrivalTime.getTime() - dateCompareTwo.getTime();
                        // Integer division drops the remainder, so 59 minutes late counts as 1
                        // step.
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
                // 23:50:50 puts not-yet-arrived slots late in the day but before consulted slots
                // at 23:59:59.
                appoDateCalendar.set(appoDateCalendar.get(Calendar.YEAR), appoDateCalendar.get(Calendar.MONTH), appoDateCalendar.get(Calendar.DATE), 23, 50, 50);
                dateCompareOne = appoDateCalendar.getTime();
            }
            if (dateCompareOne != null) {
                long tokenPriorityControlPointMilliSec = 0;
                if (isPatBooked) {
                    // Example: a booked prepaid slot that has not arrived moves back from 23:50:50
                    // by 3 hours 15 minutes, to 20:35:50.
                    tokenPriorityControlPointMilliSec = 15 * 60 * 1000;  // 15 min ahead for the patient booked
                }
                if (isPrepaidBooked){
                    tokenPriorityControlPointMilliSec += 3 * 60 * 60 * 1000;
                }
                dateCompareOne.setTime(dateCompareOne.getTime() - tokenPriorityControlPointMilliSec);
            }
        }
        // Null when the slot is not consulted and has no scheduled time. addDocAppo then leaves
        // drs_token_time NULL, and ascending ORDER BY puts such slots before all others of the
        // day.
        return dateCompareOne;
    }

    /**
     * Deletes every slot of the appointment's time range on its day. The arguments follow the
     * placeholder order: date, hospital, range, doctor.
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
        // With serverFlag, the whole range is removed first, so slots missing from the incoming
        // copy disappear. Without it, only the slots being written are replaced, inside
        // addDocAppo.
        if (serverFlag) {
            deleteDocAppoFull(appointment);
        }
        return addDocAppo(appointment, serverFlag);
    }

    /**
     * Returns an open Cursor over the patient's slots in one range; the caller has to close it.
     */
    public Cursor getDocAppo(Date date, String docId, String hospId, String timeRangeId, String patId) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String slotsQuery = "SELECT  * FROM DoctorAppoSlots WHERE drs_date = ?"
                + " AND drs_doc_id = ?"
                + " AND drs_hosp = ?"
                + " AND drs_time_range = ?"
                + " AND drs_pat_id = ?";
                SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(slotsQuery, new String[]{format.format(date), String.valueOf(docId),
                String.valueOf(hospId), String.valueOf(timeRangeId), String.valueOf(patId)});
        return cursor;
    }

    /**
     * Returns an open Cursor over all slots of one range; the caller has to close it.
     */
    public Cursor getDocAppo(Date appoDate, String docId, String hospId, String timeRangeId) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String slotsQuery = "SELECT  * FROM DoctorAppoSlots WHERE drs_date = ?"
                + " AND drs_doc_id = ?"
                + " AND drs_hosp = ?"
                + " AND drs_time_range = ?";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(slotsQuery, new String[]{format.format(appoDate), String.valueOf(docId),
                String.valueOf(hospId), String.valueOf(timeRangeId)});
        return cursor;
    }

    /**
     * Loads a doctor's slots between two days and rebuilds appointments from them. There is one
     * list per yyyy-MM-dd day and one DoctorAppointment per time range within it, each holding its
     * slots. Rows with hospital '0' are included alongside the requested hospital. The consulted
     * and deleted filters come from the settings read at construction, so this instance does not
     * see later changes.
     */
    public HashMap<String,ArrayList<DoctorAppointment>> createmDateApppointmentMap(String docId, String hospId, Date fromDate, Date toDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String filterStatus = "";
		// With these filters on, rows whose status or deleted flag is NULL are dropped as well,
		// because a comparison with NULL is not true.
		if (advanceSettings.isConsultListHiden()) {
			filterStatus = " AND drs_status != 'consulted' ";
		}
		if (advanceSettings.isMarkedDeleteListHidden()) {
			filterStatus += " AND drs_appo_slot_marked_deleted != 1 " ;
		}
		// Sorting by day, then token, then slot number appends slots in queue order. Appointments
		// in a day's list appear in the order of their first slot.
		String slotsQuery = "SELECT  * FROM DoctorAppoSlots"
	            + " WHERE drs_date BETWEEN ? AND ?" + " AND drs_doc_id"
                + " = ?"
                + " AND (drs_hosp ='0' "
                + "OR drs_hosp = ?)"
			    + filterStatus
                + " ORDER BY drs_date, drs_token_time"
                + ", drs_num";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(slotsQuery, new String[]{format.format(fromDate), format.format(toDate),
                String.valueOf(docId), String.valueOf(hospId)});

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

                // The key joins the range and the day text, so the same range on two days makes
                // two separate appointments.
                DoctorAppointment appointment = timeRangeAppointmentMap.get((range + dateAsStringId));
                if(appointment == null){
                    appointment = new DoctorAppointment();
                    timeRangeAppointmentMap.put((range + dateAsStringId), appointment);
                    appointmentList.add(appointment);
                    // Appointment fields come only from the first row of each group; later rows
                    // carry the same values that addDocAppo copied into them.
                    fillAppointmentInfo(appointment, cursor);
                }

                DoctorAppointment.Slot slot = new DoctorAppointment.Slot();
                // A new DoctorAppointment must start with a non-null, mutable slot list for this
                // add to work.
                appointment.getSlots().add(slot);
                fillSlotInfo(slot, cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return mDateApppointmentMap;
    }

    /**
     * Copies the appointment-level columns of one row into the appointment. A parse failure is
     * logged and leaves that date unset instead of aborting the listing.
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



    /**
     * Copies the slot columns of the current row into the slot. NULL date columns are skipped and
     * parse failures are only logged, so one bad value does not stop the listing.
     */
    void fillSlotInfo(final DoctorAppointment.Slot appointment, final Cursor cursor) {
        final SimpleDateFormat simpleDateFormat_date_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final SimpleDateFormat simpleDateFormat_date = new SimpleDateFormat("yyyy-MM-dd");

        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        final String previousVisitStr = cursor.getString(cursor.getColumnIndex("drs_appo_previous_visit"));
        // The previous-visit text written by addDocAppo is Gson output, so the same pattern reads
        // it back; the text null gives a null list.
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
        appointment.setPatientBooked(cursor.getInt(cursor.getColumnIndex("drs_pat_app_pat_booked")) == 1);
        appointment.setMarkDelete(cursor.getInt(cursor.getColumnIndex("drs_appo_slot_marked_deleted")) == 1);
        // Stored with a time of day but parsed with the date-only pattern. SimpleDateFormat.parse
        // stops after the date, so the slot gets midnight of that day.
        final String bookedOnStr = cursor.getString(cursor.getColumnIndex("drs_appo_slot_booked_on"));
        if (bookedOnStr != null) {
            try {
                appointment.setBookedOn(simpleDateFormat_date.parse(bookedOnStr));
            } catch (ParseException e) {
                LogUtils.e("PatientDb", "Parsing ISO8601 datetime failed " + e);
            }
        } else {
            appointment.setBookedOn(null);
        }
        // 'P' is the same prepaid mark that gets three hours of priority in getTokenTime.
        final String bookingType = cursor.getString(cursor.getColumnIndex("drs_appo_type"));
        if(bookingType != null && bookingType.equals("P")) {
            appointment.setPriorityBooking(true);
        } else {
            appointment.setPriorityBooking(false);
        }
        // The bill log time is also written with a time and read with the date-only pattern, so
        // only the day is kept.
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
        // Consulted, scheduled, arrival and last-consulted times keep their seconds, because they
        // are parsed with the same full pattern they were written in.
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
     * Returns a Cursor over today's arrived slots for all doctors, grouped by doctor and in token
     * order. "Today" comes from the device clock in its zone, and the caller has to close the
     * cursor.
     */
    public Cursor getAppoForTokenDisplay()
    {
        String selectQuery;
        final SimpleDateFormat simpleDateFormat_date = new SimpleDateFormat("yyyy-MM-dd");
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
     * Patient ids of today's slots that are not yet consulted. A patient with two slots appears
     * twice, and a slot with a NULL status is left out.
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
     * Returns an empty string when the patient is not stored. It returns null when the patient has
     * no entry for the doctor's hospital or that entry's hospital patient id is null, so callers
     * must handle both. Every hospital entry must have a non-null hospital id.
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

    public int getPatientsCount()
    {
        String countQuery = "SELECT  COUNT(*) FROM Patient";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(countQuery, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Empties the Patient table, including the stored sync times; clearAll calls it.
     */
    public void clearPaitents()
    {
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        db.execSQL("DELETE FROM Patient"); /* Clear all of patient table */
    }

    /**
     * Loads and parses the whole JSON just to test whether the patient is present.
     */
    public boolean isPatientExist(String patientID) {
        Patient patient = getPatientById(patientID);
        if (patient != null)
            return true;
        return  false;
    }

    /**
     * True only for a stored patient with p_login = 1. The id is bound, so no quoting is needed.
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

    /**
     * Returns an empty string when the patient is not stored; otherwise whatever getDocNotes
     * returns, which may be null.
     */
    public String getPatientDocNotes(String patientId) {
        String patientDocNotes = "";
        Patient patient = getPatientById(patientId);
        if (patient != null)
            patientDocNotes =  patient.getDocNotes();

        return patientDocNotes;
    }

    /**
     * sqlEscapeString wraps the id in single quotes and doubles any quotes inside, producing a
     * literal for the hand-built query. Returns the first match, or null.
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
     * Replaces the stored patient, and the order of steps matters. The vital sync time comes from
     * the old JSON and the PHR sync time from its column, both read before deletePaitent removes
     * the row. addPatient then inserts the new row and the PHR time is written back, because
     * addPatient does not set that column. checkSetDocNotes needs a current doctor in
     * LocalStorage.
     */
    public long updatePatient(Patient patient, int syncFlag )
    {
        patient.checkSetDocNotes(LocalStorage.getInstance().getDoctor().getDocId());
        // keep the vital sync time of the stored record
        Patient oldPat = getPatientById(patient.getId());
        if (oldPat != null)
            patient.setVitalLastSyncTime(oldPat.getVitalLastSyncTime());
        String phrSyncTime = getPatientAppoSyncTime(patient.getId());
        deletePaitent(patient.getId());
        // Returns addPatient's row id, or -1 when the insert fails.
        long retval = addPatient(patient, syncFlag);
        if (phrSyncTime != null)
            setPatientAppoSyncTime(patient.getId(), phrSyncTime);
        return retval;
    }

    /**
     * Rewrites the stored patient with a new vital sync time and keeps every other stored field;
     * the given patient supplies only the id. Nothing happens when the patient is not stored. The
     * rewritten row is inserted with sync flag 1, and the PHR time is restored afterwards.
     */
    public void updatePatientSyncTime(Patient patient, String syncTime)
    {
        Patient oldPat = getPatientById(patient.getId());
        if (oldPat != null) {
            oldPat.setVitalLastSyncTime(syncTime);
            String phrSyncTime = getPatientAppoSyncTime(patient.getId());
            deletePaitent(patient.getId());
            addPatient(oldPat, 1);
            if (phrSyncTime != null)
                setPatientAppoSyncTime(patient.getId(), phrSyncTime);
        }
    }

    /**
     * Returns null when the patient is missing or the column is NULL; the update methods use null
     * to skip writing it back.
     */
    public String getPatientAppoSyncTime(String patID){
        SQLiteDatabase sqLiteDatabase=mDatabaseOpenHelper.getWritableDatabase();
        final String selectQuery = "SELECT p_phr_sync_time" +
                " FROM Patient WHERE p_id = ?";
        String synctime=null;
        Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, new String[]{patID});
        if (cursor.moveToFirst()) {
           synctime= cursor.getString(cursor.getColumnIndex("p_phr_sync_time"));
        }
        cursor.close();
        return synctime;
    }

    /**
     * Updates the column in place without touching the JSON. An id with no stored row changes
     * nothing.
     */
    public void setPatientAppoSyncTime(String patID,String synctime){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("UPDATE Patient SET p_phr_sync_time = ? WHERE p_id = ?",
                new Object[]{synctime, patID});

    }

    /**
     * Rewrites only the JSON column, leaving the name and phone columns as they were. The patient
     * must exist, because getPatientById returns null otherwise and setDocNotes is called on the
     * result.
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
     * The same in-place JSON rewrite, for the diagnosis list; the patient must exist.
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
     * Inserts one DrugStats row per drug per record, all sharing the record's day and date text. A
     * missing consult date is replaced by the current time. Returns the id of the last insert, or
     * -1 when there are no drug rows. getDrugCount must not be null.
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
                drugStattsCV.put("sd_count", Float.valueOf(stats.getCount()));
                drugStattsCV.put("sd_sync", Integer.valueOf(syncFlag));
                ret_val = db.insert("DrugStats", null, drugStattsCV);
            }
        }
        return ret_val;
    }

    /**
     * Deletes the days named by the records, one at a time.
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
     * All days are deleted before any insert, so two records for the same day both survive.
     * Deleting and inserting record by record would let the second delete remove the first
     * record's rows.
     */
    public long updateDrugStats(List<DrugStatsResponse> statsRecords, int syncFlag)
    {
        deleteMultiDrugStats(statsRecords);
        return addDrugStats(statsRecords, syncFlag);
    }

    /**
     * Returns the rows of one day, highest count first. A date that fails to parse is logged and
     * left unset.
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
     * Turns a comma-separated list into OR'ed LIKE conditions on sd_drug, with quotes doubled.
     * Example: "para, amox ,ibu" gives ( sd_drug LIKE '%para%' OR sd_drug LIKE '%amox%' OR sd_drug
     * LIKE '%ibu%' ). A single name "para" gives sd_drug LIKE '%para%' without brackets. A
     * trailing comma, as in "para,", closes the bracket with no last term.
     */
    String tokenizeMedicinesQuery(String medicines) {
        StringBuilder medicinesQuery = new StringBuilder();
        /* escape a single quote as two single quotes for SQLite */
        medicines = medicines.replace("'", "''");
        int end;
        // Set once the first term and its opening bracket are written, so later terms start with
        // OR.
        boolean first = false;
        // After each comma, the rest of the text is trimmed by Utils.Trim and searched again for
        // the next comma.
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
     * Sums drug counts between two times, grouped by trimmed drug name. filterBy "QTY" sorts by
     * total, highest first; any other value sorts by name ignoring case. filterBy must not be
     * null. Example: medicines "para" puts sd_drug LIKE '%para%' AND in front of the date range.
     */
    public List<DrugStats> getDrugStats(Date fromDate, Date toDate, String filterBy, String medicines) {

        final SimpleDateFormat simpleDateFormat_date_time
                = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String medicinesQuery = "";
        if (medicines != null && !medicines.isEmpty())
            medicinesQuery = tokenizeMedicinesQuery(medicines) + " AND ";

        LogUtils.d("Raghu9", medicinesQuery);
        // sd_date and the Datetime values are both yyyy-MM-dd HH:mm:ss text, so >= and <= compare
        // them in time order, with both ends included.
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
     * Inserts one day's consult counts. The consult data list is serialised with a default Gson,
     * and both dates are written as yyyy-MM-dd HH:mm:ss, so neither date may be null. sc_sync is
     * left NULL. Because sc_day is UNIQUE, a second insert for the same day returns -1;
     * updateConsultStats deletes first.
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
     * Replaces the day's statistics: delete by sc_day, then insert.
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
     * Returns all stored days in SQLite's scan order. Both dates are parsed in one try block, so a
     * bad consult date also leaves the last-updated date unset.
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
                try {
                    consultStats.setConsultDate(simpleDateFormat_date_time.parse(consultDateStr));
                    consultStats.setLastUpdated(simpleDateFormat_date_time.parse(lastUpdatedStr));
                } catch (ParseException e) {
                    LogUtils.e("PatientDb", "Parsing ISO8601 datetime failed " + e);
                }
                consultStatsList.add(consultStats);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return consultStatsList;
    }




    /**
     * Adds a single lab test parameter row to PatLabTest and returns its row
     * id, or -1 on failure.
     */
    private long addPatlabTest(long refId, PatientLabTestRef.PatientLabTest labTest, int alreadySynced) {
        // pl_id is not set. The test rows belong to the request only through pl_ref_id and take
        // the same sync flag as the request.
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

        // getCreated must be non-null. The child rows are inserted after the parent without a
        // transaction, and their insert results are not checked.
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("plr_pat_id", patientLabTestResult.getPatId());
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
        // Because plr_id aliases the rowid, this id is the key stored in every child row.
        refId = db.insert("PatLabTestRef", null, values);
        if( refId == -1 ) {
            return refId;
        }

        // getTests must return a non-null list. An empty list gives a request with no tests, which
        // getPatLabTests does not return, because its join needs at least one test row.
        List<PatientLabTestRef.PatientLabTest> tests = patientLabTestResult.getTests();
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

        // A null uid is looked up as the text null. Only the first matching request is removed
        // before the insert.
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        //Find if record exists if so update else insert new one
        String selectQuery = "SELECT  plr_id FROM PatLabTestRef WHERE plr_uid = ?";
        long refId = -1;
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(patientLabTestResult.getUniqueId())});
        //If the data already exists remove existing test params and update the test request
        // with new set of test parameters

        if( c.moveToFirst() ) {
            refId = c.getLong(0);
            c.close();
            // refId comes from the database as a number, so it goes straight into the SQL. The
            // child rows are removed before their parent.
            db.execSQL("DELETE FROM PatLabTest WHERE pl_ref_id = " + refId );
            db.execSQL("DELETE FROM PatLabTestRef WHERE plr_id = " + refId );
        } else {
            c.close();
        }

        refId = addPatLabTestRef(patientLabTestResult, alreadySyncedData);
        return refId;
    }

    /**
     * Loads all lab test requests (PatLabTestRef rows joined with their
     * PatLabTest parameters) for the given patient, newest first.
     */
    public List<PatientLabTestRef> getPatLabTests(String patId) {

        // The inner join leaves out requests that have no test rows. Sorting by creation time and
        // then plr_id keeps each request's rows together, which the grouping loop relies on.
        String selectQuery = "SELECT  * FROM PatLabTestRef ltr,PatLabTest lt WHERE ltr.plr_pat_id = ?" +
                " AND ltr.plr_id = lt.pl_ref_id ORDER BY plr_created DESC, plr_id";

        List<PatientLabTestRef.PatientLabTest> labTests = new ArrayList<>();
        List<PatientLabTestRef> patLabTests = new ArrayList<>();

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(patId)});

        if (c.moveToFirst()) {
            long currentRefId = -1;
            do {
                // A new plr_id means a new request: its header is built once and a fresh test list
                // is started. Rows with the same id only add tests.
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
                    // A null or blank category is reported as GENERIC.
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
                    plr.setCost(c.getDouble(c.getColumnIndex("plr_cost")));

                    String isoDateTime = c.getString(c.getColumnIndex("plr_created"));
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        Date date = format.parse(isoDateTime);
                        plr.setCreated(date);
                    } catch (ParseException e) {
                        LogUtils.e("PatientDb", "Parsing ISO8601 datetime failed " + e);
                    }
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

        // The cutoff is three years before today at midnight, in the device zone. Only its
        // yyyy-MM-dd part goes into the SQL. A created text on the cutoff day followed by a time
        // compares greater than the bare day, so that whole day is included.
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR) - 3, c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);

        // Unlike getPatLabTests, this query does not read category or cost, so those fields keep
        // their defaults.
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
        // The test rows are deleted before the requests that own them.
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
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
        // Returns the id of the last insert, or -1 for an empty list.
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        long rowId = -1;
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
        // A null name is matched as the text null. Returns the new row id, or -1.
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
        // Returns 1 whether or not a row was deleted.
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM VitalSignTemplate WHERE vital_name = ?",
                new Object[]{String.valueOf(vitalTemplate.getVitalName())});

        return 1;
    }
    /**
     * Inserts a patient's vital sign reading for a given measurement date,
     * replacing any reading previously recorded for the same patient and date.
     * Returns the row id, or -1 on failure.
     */
    public long addVitalSign(patVitals patVitals) {
        // The measured date is stored exactly as given, so the same day written in two formats
        // counts as two readings.
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        String measuredDate = patVitals.getMeasuredDate();

        db.execSQL("DELETE FROM PatVitSign WHERE pvs_pat_id = ? AND pvs_meas_date= ? ",
                new Object[]{String.valueOf(patVitals.getPatId()), String.valueOf(measuredDate)});

        values.put("pvs_meas_date", measuredDate);
        values.put("pvs_pat_id", patVitals.getPatId());
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        values.put("pvs_list", gson.toJson(patVitals.getVitals()));
        long rowId = db.insert("PatVitSign", null, values);

        return rowId;
    }

    /**
     * Clears local medicine database.
     */
    public void clearPharmaMedicineDb() {
        // getPharmaSyncTime must not be null here, unlike in clearStockAvailableDB, which checks.
        // Clearing the last-medicine sync time goes with emptying the table.
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        db.execSQL("DELETE FROM pharma_medicine");

        SyncTimer syncTimer = LocalStorage.getInstance().getPharmaSyncTime();
        syncTimer.setLastSyncMedicine(null);
        LocalStorage.getInstance().setPharmaSyncTime(syncTimer);
    }

    /**
     * Updates Pharma medicine to the local DB.
     */
    public long updateMedicine(PharmacyMedicine medicine) {

        // Returns 0 without writing for a nameless medicine. Otherwise it replaces the row with
        // the same medicine id and stores the name upper-cased, the form that getPharmaMedicine
        // matches.
        if(medicine.getMedicineName() == null) {
            return 0;
        }

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        db.execSQL("DELETE FROM pharma_medicine WHERE pharma_medicine_record_id = ?",
                new Object[]{String.valueOf(medicine.getMedicineId())});

        LogUtils.d("DevLog333", "In Updata Pharma Medicine DB Med:" + medicine.getMedicineName());


        ContentValues values = new ContentValues();
        values.put("pharma_medicine_record_id", medicine.getMedicineId());
        values.put("pharma_medicine_name", Utils.ToUpperCase(medicine.getMedicineName()));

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

        // Upper-casing after doubling quotes matches the upper-cased names that updateMedicine
        // stores. With several rows of one name, the first one read is returned.
        String medName = medicineName.replace("'", "''");
        medName = Utils.ToUpperCase(medName);
        String selectQuery = "SELECT pharma_medicine_json FROM pharma_medicine" +
                " WHERE pharma_medicine_name = '" + medName + "'";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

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
        // Unlike getPharmaMedicine, this neither upper-cases the name nor checks the linking
        // setting, so a name matches only when it is passed in the stored upper-case form.
        LogUtils.d("DevLog7", "medicine Name:" + medicine);
        medicine = medicine.replace("'", "''");
        String selectQuery = "SELECT  COUNT(*) FROM pharma_medicine" +
                " WHERE pharma_medicine_name = '" + medicine + "' ";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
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

        // SQLite accepts a single-quoted name in FROM as a table name.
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

        // Returns the vitals list of the newest reading, found by comparing pvs_meas_date text, or
        // null (not an empty list) when the patient has none.
        String selectQuery = "SELECT  * FROM PatVitSign WHERE pvs_pat_id = ?" +
                                " ORDER BY pvs_meas_date DESC LIMIT 1";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(patID)});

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
        // With no date, returns up to limit newest readings; a negative limit means no limit in
        // SQLite. With a date, returns every reading with exactly that text and ignores limit.
        // Each reading keeps its patient id, date and parsed list.
        String selectQuery;
        String[] selectionArgs;
        if(measuredDate == null) {
            selectQuery = "SELECT  * FROM PatVitSign WHERE pvs_pat_id = ?" +
                    " ORDER BY pvs_meas_date DESC LIMIT " + limit;
            selectionArgs = new String[]{String.valueOf(patID)};
        }
        else {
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
        // Prefix search: "diab" finds "DIABETES" because LIKE ignores ASCII case. Results are
        // sorted ignoring case. startsWith must not be null.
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
        // Exact, case-sensitive check. Stored texts are upper-case, so callers have to pass that
        // form.
        String selectQuery = "SELECT  COUNT(*) FROM diagnostc_templates" +
                " WHERE diag_string = ?";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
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

        // Applies the same upper-casing and trimming as addDignosticTemplate, plus quote doubling,
        // so the literal matches the stored text. Returns true whether or not anything was
        // deleted. A null diagnosis becomes the text null in the SQL.
        if(diagnosis != null) {
            diagnosis = diagnosis.replace("'", "''");
            diagnosis = diagnosis.toUpperCase();
            diagnosis = diagnosis.trim();
        }

        String query = "DELETE  FROM diagnostc_templates" +
                " WHERE diag_string = '" + diagnosis + "'";

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL(query);

        return true;
    }

    /**
     * Adds a diagnostic template, replacing an existing one with the same text.
     */
    public long addDignosticTemplate(String diagnosis) {

        // Normalises to upper case without outer spaces, then deletes any equal text, because
        // diag_string is UNIQUE. deleteDiagnosticTemplate repeats the normalisation, which changes
        // nothing the second time. The insert binds the text through ContentValues, so its quotes
        // stay single.
        if(diagnosis != null) {
            diagnosis = diagnosis.toUpperCase();
            diagnosis = diagnosis.trim();
        }
        deleteDiagnosticTemplate(diagnosis);

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("diag_string", diagnosis);
        long rowId = db.insert("diagnostc_templates", null, values);

        return rowId;
    }


	
	
	/**
	 * Replaces one stock entry by its id, storing the upper-cased medicine name and the JSON. It
	 * then marks that name stale in the cache, so the next getPharmaStockQty sums the rows again.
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
		String drugName = Utils.ToUpperCase(drugobj.getMedicineName());
		ContentValues contentValues = new ContentValues();
		contentValues.put("pharma_available_id", purid);
		contentValues.put("pharma_available_med_name", drugName);
		contentValues.put("pharma_available_json", gson.toJson(drugobj));
		
		long _id = database.insert("pharma_availablestock", null,
				contentValues);
		
		resetAvailableQtyHash(drugName);
		
		return _id;
	}
	
	/**
	 * Does nothing when pharmacy linking is off. Otherwise it stores -1, the value that
	 * getPharmaStockQty treats as "not cached", under the upper-cased name.
	 */
	void resetAvailableQtyHash(String drugName) {
		if(!advanceSettings.isLinkwithPharmaDB()) return;
		AvailableQtyMap.remove(drugName);
		AvailableQtyMap.put(drugName, -1);
	}
	
	
	/**
	 * Returns the total available quantity of a medicine, or 0 when linking is off. A cached value
	 * other than -1 is returned directly, including 0. Otherwise all stock rows with the
	 * upper-cased name are summed and the total is cached.
	 */
	public int getPharmaStockQty(String drugName) {
		if(!advanceSettings.isLinkwithPharmaDB()) return 0;
		int totalQty = 0;
		
		// The cache key is the name as the caller passed it, while resetAvailableQtyHash marks the
		// upper-cased name; the two keys are the same when callers pass upper-case names.
		Integer mapQty = AvailableQtyMap.get(drugName);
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
		
		// If getAqty returns a fractional value, the cast truncates after each addition: rows of
		// 10.5 and 4 give 10, then 14.
		for (int i = 0; i < list.size(); i++)
			totalQty = (int) (totalQty + list.get(i).getAqty());
		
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
		// Clearing the whole cache sends the next stock query for any medicine back to the table.
		AvailableQtyMap.clear();
		// the stock is gone, so the next stock sync has to start from scratch
		SyncTimer syncTime = LocalStorage.getInstance().getPharmaSyncTime();
		if(syncTime != null) {
			syncTime.setLastPharmaStockAvailableSyncTime(null);
			syncTime.setLastPharmaStockAvailableSyncTimeIntermediate(null);
			LocalStorage.getInstance().setPharmaSyncTime(syncTime);
		}
	}
	
	/**
	 * Deletes booked and consulted rows dated from the fixed lower bound up to startDate, both
	 * ends included. Rows dated before that bound are left.
	 */
	public void clearOlderPatApp(Date startDate) {
		// 2000-01-01 (the deprecated constructor counts years from 1900, months from 0)
		Date endDate = new Date(100, 0, 1);
		SQLiteDatabase dbDrug = this.mDatabaseOpenHelper.getWritableDatabase();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		dbDrug.execSQL("DELETE FROM PatientAppo WHERE p_appo_date BETWEEN '" + dateFormatter.format(endDate) +
				"' AND '" + dateFormatter.format(startDate) + "' ");
	}
	
	
	/**
	 * The same range delete for doctor slots, matched by drs_date.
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
	 * Empties each table that onCreate creates. Three of the steps also reset sync times in
	 * LocalStorage: lab results, pharmacy medicines and pharmacy stock. medical_report is emptied
	 * twice, by clearMedicalRecordTemplates and by clearMR_TemplateDB.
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
	 * Nested and static, so it holds no reference to a PatientDb; each PatientDb constructs its
	 * own.
	 */
	private static class DrugOpenHelper extends SQLiteOpenHelper {
		
		private SQLiteDatabase mDatabase;
		private final Context mHelperContext;
		
		DrugOpenHelper(Context context) {
			// The name and version go to SQLiteOpenHelper. Android then calls onCreate for a new
			// file and onUpgrade when the stored version is lower than 36.
			super(context, "PatientDb", null, 36);
			mHelperContext = context;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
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
			// The slot table is created again with the same text in onUpgrade, in the step for
			// version 33, so both copies have to change together.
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
		
		/**
		 * For versions before 26, every table is dropped, LocalStorage is cleared and the schema
		 * is rebuilt. From 26 on, the switch falls through, so a device on an older version runs
		 * its own steps and all later ones. From 31, for example, it rebuilds the custom template,
		 * common data, slot, frequency and duration tables. Dropped tables lose their rows, and
		 * the related sync times in LocalStorage are set to null.
		 */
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
				// LocalStorage is cleared too, because the rebuilt tables start empty.
				LocalStorage.getInstance().clearAll();
				onCreate(db);
				return;
			}
			
			switch (oldVersion) {
				case 26:
				case 27:
				case 28:
					// The drug tables are emptied and the drug sync time is cleared before both
					// tables are rebuilt; pharmacy stock is recreated in the same step.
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
					// The local-only advanced settings are cleared at this step as well.
					LocalStorage.getInstance().setAdvanceSettingsLocalAlone(null);
					
				case 32:
					db.execSQL("DROP TABLE IF EXISTS common_db_vacc");
					db.execSQL("CREATE TABLE common_db_vacc ( commondb_recordId TEXT PRIMARY KEY,commondb_datatype TEXT,commondb_json TEXT )");
				case 33:
					db.execSQL("DROP TABLE IF EXISTS DoctorAppoSlots");
					db.execSQL("CREATE TABLE DoctorAppoSlots(drs_pkid INTEGER PRIMARY KEY ,drs_appo_calid TEXT , drs_id TEXT , drs_day INTEGER , drs_month INTEGER , drs_year INTEGER , drs_doc_id TEXT , drs_doc_name TEXT , drs_doc_spl TEXT , drs_hosp TEXT , drs_hosp_name TEXT , drs_hosp_place TEXT , drs_msg TEXT , drs_is_non_slot INTEGER , drs_date DATETIME, drs_from_date DATETIME, drs_to_date DATETIME, drs_time_range DATETIME, drs_num INTEGER,drs_status TEXT , drs_cons_type TEXT , drs_schd_time DATETIME, drs_cons_time DATETIME, drs_arr_time DATETIME, drs_doc_last_cons_date DATETIME, drs_token_time DATETIME, drs_pat_id TEXT, drs_pat_name TEXT, drs_pat_notes TEXT, drs_pat_dob DATETIME, drs_pat_phone TEXT, drs_pat_addr TEXT, drs_pat_gend TEXT, drs_pat_bill_id TEXT, drs_pat_bill_cf FLOAT, drs_pat_bill_rf FLOAT, drs_pat_bill_log DATETIME, drs_pat_bill_log_uid TEXT, drs_pat_bill_log_u TEXT, drs_pat_app_cons_fees FLOAT, drs_pat_app_book_fees FLOAT, drs_doc_cons_fees FLOAT, drs_pat_app_pat_booked INTEGER,drs_appo_slot_marked_deleted INTEGER,drs_appo_slot_booked_on DATETIME, drs_appo_type TEXT,drs_appo_previous_visit TEXT,drs_pat_hosp_id TEXT )");
					// The appointment sync time is set to null along with the rebuilt slot table;
					// the next step resets it again.
					LocalStorage.getInstance().setLastAppointmentsSyncTime(null);
					
				case 34:
				case 35:
					// Reached from every version 26 through 35, so the frequency and duration
					// tables are rebuilt on each of these upgrades.
					db.execSQL("DROP TABLE IF EXISTS DrugFreq");
					db.execSQL("CREATE TABLE DrugFreq(f_id INTEGER ,f_name TEXT  UNIQUE,f_drugtype TEXT,f_dcount REAL, f_tcount REAL, f_sync INTEGER, f_seq INTEGER)");
					db.execSQL("DROP TABLE IF EXISTS DrugDur");
					db.execSQL("CREATE TABLE DrugDur(du_id INTEGER ,du_name TEXT  UNIQUE,du_count INTEGER, du_sync INTEGER, du_seq INTEGER)");
					LocalStorage.getInstance().setLastAppointmentsSyncTime(null);
					break;
				// An old version outside 26 to 35 reaches this branch, and nothing changes.
				default:
					break;
			}
		}
		
	}

}
