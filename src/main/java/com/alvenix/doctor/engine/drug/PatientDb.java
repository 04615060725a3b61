package com.alvenix.doctor.engine.drug;

/**
 * Holds the table names, column names and CREATE TABLE statements as string constants. Each
 * statement is built from the key constants, so renaming a column string here also changes the
 * schema those statements create.
 */
public class PatientDb {

	/**
	 * Schema version number for the statements below.
	 */
	private static final int DATABASE_VERSION = 36;
	private static final String DATABASE_NAME = "PatientDb";

	// Table Names
	private static final String TABLE_CHAT_INFO = "chat_info";
	/**
	 * CREATE_TABLE_DOC_APPO_SLOTS is built from this string, so changing it creates a differently
	 * named table.
	 */
	private static final String TABLE_DOC_APPO_SLOTS = "DoctorAppoSlots";
	/**
	 * The stored name differs from the constant's name. CREATE_TABLE_COMMONDB is built from this
	 * string, so changing it creates a different table.
	 */
	private static final String TABLE_COMMON_DB = "common_db_vacc";
	/**
	 * This spelling is the stored table name, and CREATE_TABLE_DIAGNISTIC_TEMPLATE uses it.
	 */
	private static final String TABLE_DIAGNISTIC_TEMPLATE = "diagnostc_templates";

	// pharma_medicine Table - column names
	public static final String KEY_PHARMA_MEDICINE_RECORD_ID = "pharma_medicine_record_id";
	/**
	 * Not unique in pharma_medicine.
	 */
	public static final String KEY_PHARMA_MEDICINE_NAME = "pharma_medicine_name";
	public static final String KEY_PHARMA_MEDICINE_JSON = "pharma_medicine_json";

	// pharma_available_stock
	public static final String KEY_PHARMA_AVAILABLE_RECORD_ID = "pharma_available_id";
	/**
	 * Not unique in pharma_availablestock.
	 */
	public static final String KEY_PHARMA_AVAILABLE_MEDNAME = "pharma_available_med_name";
	public static final String KEY_PHARMA_AVAILABLE_JSON = "pharma_available_json";

	// Notes Table - column names
	public static final String KEY_NOTES_ID = "n_id";
	/**
	 * UNIQUE column of PatientNotes.
	 */
	public static final String KEY_NOTES_NOTES = "n_notes";
	public static final String KEY_NOTES_SYNCED = "n_sync";

	// Lab Test Template Table - column
	public static final String KEY_LAB_TEST_TEMPLATE_NAME = "labtest_template_name";
	public static final String KEY_LAB_TEST_TEMPLATE_TEST_NAME = "labtest_template_testName";
	public static final String KEY_LAB_TEST_TEMPLATE_JSON = "labtestTemplate_json";
	public static final String KEY_LAB_TEST_CUSTOM_TEMPLATE_NAME = "custom_labtest_template_name";
	public static final String KEY_LAB_TEST_CUSTOM_TEMPLATE_JSON = "custom_labtestTemplate_json";

	// Observation Table - column names
	public static final String KEY_OBS_ID = "o_id";
	/**
	 * UNIQUE column of Observation.
	 */
	public static final String KEY_OBS_OBS = "o_obs";
	public static final String KEY_OBS_SYNCED = "o_sync";

	// Frequency Table - colum names
	public static final String KEY_FREQ_ID = "f_id";
	/**
	 * The only unique column of DrugFreq.
	 */
	public static final String KEY_FREQ_NAME = "f_name";
	/**
	 * Private, so only the CREATE statement in this class refers to it.
	 */
	private static final String KEY_FREQ_DRUG_TYPE = "f_drugtype";
	/**
	 * REAL, so fractional counts such as 0.5 can be stored.
	 */
	public static final String KEY_FREQ_DCOUNT = "f_dcount";
	/**
	 * REAL, like f_dcount.
	 */
	public static final String KEY_FREQ_TCOUNT = "f_tcount";
	public static final String KEY_FREQ_SYNCED = "f_sync";
	public static final String KEY_FREQ_SEQ = "f_seq";

	// Duration Table - column nmaes
	public static final String KEY_DUR_ID = "du_id";
	public static final String KEY_DUR_NAME = "du_name";
	public static final String KEY_DUR_COUNT = "du_count";
	public static final String KEY_DUR_SYNCED = "du_sync";
	public static final String KEY_DUR_SEQ = "du_seq";

	// Patient Table - column names
	public static final String KEY_PAT_ID = "p_id";
	public static final String KEY_PAT_NAME = "p_name";
	public static final String KEY_PAT_JSON = "p_pat_json";
	public static final String KEY_PAT_PHONE = "p_phone";
	public static final String KEY_PAT_SYNCED = "p_sync";
	public static final String KEY_PAT_LOGIN = "p_login";
	/**
	 * Declared DATETIME in the Patient table.
	 */
	public static final String KEY_PAT_PHR_SYNC_TIME = "p_phr_sync_time";

	// Drug Ref
	public static final String KEY_DRUG_REF_NAME = "r_name";
	public static final String KEY_DRUG_CONTENT = "r_content";
	public static final String KEY_DRUG_REF_JSON = "drugref_json";

	// Patient Appo
	public static final String KEY_PAT_APPO_ID = "p_id";
	public static final String KEY_PAT_APPO_DOC_ID = "p_doc_id";
	public static final String KEY_PAT_APPO_HOSP_ID = "p_hosp_id";
	public static final String KEY_PAT_APPO_DATE = "p_appo_date";
	public static final String KEY_PAT_APPO_APPO = "p_appo";
	public static final String KEY_PAT_APPO_PENDING = "p_appo_pending";
	/**
	 * Same string as KEY_PAT_SYNCED; both tables have a p_sync column, so qualify it whenever both
	 * tables appear in one query.
	 */
	public static final String KEY_PAT_APPO_SYNCED = "p_sync";
	public static final String KEY_PAT_APPO_CONSULTED = "p_consulted";

	// Stat Consult Table - column names
	public static final String KEY_SC_DAY = "sc_day";
	public static final String KEY_SC_CDATE = "sc_cdate";
	public static final String KEY_SC_LAST_UPD = "sc_lupd";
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
	public static final String KEY_SD_DATE = "sd_date";
	public static final String KEY_SD_DRUG = "sd_drug";
	/**
	 * REAL, so drug counts may be fractional.
	 */
	public static final String KEY_SD_COUNT = "sd_count";
	public static final String KEY_SD_SYNCED = "sd_sync";

	// Patient Lab TEst - column names
	public static final String KEY_PAT_LAB_TEST_ID = "pl_id";
	public static final String KEY_PAT_LAB_TEST_REF_ID = "pl_ref_id";
	public static final String KEY_PAT_LAB_TEST_PARAM = "pl_param";
	public static final String KEY_PAT_LAB_TEST_VALUE = "pl_value";
	public static final String KEY_PAT_LAB_TEST_REMARKS = "pl_remarks";
	public static final String KEY_PAT_LAB_TEST_DOC_REMARKS = "pl_pat_doc_rem";
	public static final String KEY_PAT_LAB_TEST_UNIT = "pl_unit";
	/**
	 * Stored as TEXT, so the column compares as strings: "10" sorts before "9". Convert to a
	 * number before any range check.
	 */
	public static final String KEY_PAT_LAB_TEST_MIN = "pl_min";
	/**
	 * TEXT like pl_min; compare only after converting to a number.
	 */
	public static final String KEY_PAT_LAB_TEST_MAX = "pl_max";
	public static final String KEY_PAT_LAB_TEST_SYNCED = "pl_sync";

	// Patient Vital Signs - column names
	private static final String KEY_PAT_VIT_SIGN_PAT_ID = "pvs_pat_id";
	public static final String KEY_PAT_VIT_VITALS_LIST = "pvs_list";
	/**
	 * Stored as TEXT, so ordering by this column is a string ordering.
	 */
	public static final String KEY_PAT_VIT_SIGN_MEAS_DATE = "pvs_meas_date";

	// Lab Test ref column names
	public static final String KEY_PAT_LAB_TEST_REF_REF_ID = "plr_id";
	public static final String KEY_PAT_LAB_TEST_REF_SERV_ID = "plr_sid";
	public static final String KEY_PAT_LAB_TEST_REF_UNIQ_ID = "plr_uid";
	public static final String KEY_PAT_LAB_TEST_REF_PAT_ID = "plr_pat_id";
	public static final String KEY_PAT_LAB_TEST_REF_LAB_ID = "plr_pat_lab_id";
	public static final String KEY_PAT_LAB_TEST_REF_LAB_ADMIN_ID = "plr_pat_lab_adm";
	public static final String KEY_PAT_LAB_TEST_REF_DOC_ID = "plr_pat_doc_id";
	public static final String KEY_PAT_LAB_TEST_REF_HOSP_ID = "plr_pat_hosp_id";
	public static final String KEY_PAT_LAB_TEST_REF_LAB_REMARKS = "plr_pat_lab_rem";
	public static final String KEY_PAT_LAB_TEST_REF_DOC_REMARKS = "plr_pat_doc_rem";
	public static final String KEY_PAT_LAB_TEST_REF_TEST_NAME = "plr_test_name";
	public static final String KEY_PAT_LAB_TEST_REF_CATEGORY = "plr_test_category";
	/**
	 * REAL, so costs keep decimal places.
	 */
	public static final String KEY_PAT_LAB_TEST_REF_COST = "plr_cost";
	public static final String KEY_PAT_LAB_TEST_REF_CREATED = "plr_created";
	public static final String KEY_PAT_LAB_TEST_REF_SYNCED = "plr_sync";

	// Vital sign template columns
	public static final String KEY_VIT_SIGN_NAME = "vital_name";
	public static final String KEY_VIT_SIGN_UNIT = "vital_unit";
	public static final String KEY_VIT_SIGN_DESCR = "vital_descr";

	// Chat Info columns
	private static final String KEY_CHAT_ID = "chat_info_id";
	public static final String KEY_CHAT_PAT_NAME = "chat_info_patname";
	public static final String KEY_CHAT_LAST_UPDATED_DATE = "chat_info_date";
	public static final String KEY_CHAT_JSON = "chat_info_json";

	// Doc Appo slot columns
	public static final String KEY_DOC_APPO_SLOT_PKID = "drs_pkid";
	public static final String KEY_DOC_APPO_CAL_ID = "drs_appo_calid";
	public static final String KEY_DOC_APPO_SLOT_ID = "drs_id";
	public static final String KEY_DOC_APPO_SLOT_DAY = "drs_day";
	public static final String KEY_DOC_APPO_SLOT_MONTH = "drs_month";
	public static final String KEY_DOC_APPO_SLOT_YEAR = "drs_year";
	public static final String KEY_DOC_APPO_SLOT_DATE = "drs_date";
	public static final String KEY_DOC_APPO_SLOT_FROM_DATE = "drs_from_date";
	public static final String KEY_DOC_APPO_SLOT_TO_DATE = "drs_to_date";
	public static final String KEY_DOC_APPO_SLOT_TIME_RANGE_ID = "drs_time_range";
	public static final String KEY_DOC_APPO_SLOT_NUM = "drs_num";
	public static final String KEY_DOC_APPO_SLOT_STATUS = "drs_status";
	public static final String KEY_DOC_APPO_SLOT_DOC_ID = "drs_doc_id";
	public static final String KEY_DOC_APPO_SLOT_DOC_NAME = "drs_doc_name";
	public static final String KEY_DOC_APPO_SLOT_DOC_SPL = "drs_doc_spl";
	public static final String KEY_DOC_APPO_SLOT_HOSP_ID = "drs_hosp";
	public static final String KEY_DOC_APPO_SLOT_HOSP_NAME = "drs_hosp_name";
	public static final String KEY_DOC_APPO_SLOT_HOSP_PLACE = "drs_hosp_place";
	public static final String KEY_DOC_APPO_SLOT_MESSAGE = "drs_msg";
	public static final String KEY_DOC_APPO_SLOT_NON_SLOT = "drs_is_non_slot";
	public static final String KEY_DOC_APPO_SLOT_CONS_TYPE = "drs_cons_type";
	public static final String KEY_DOC_APPO_SLOT_SCHD_TIME = "drs_schd_time";
	public static final String KEY_DOC_APPO_SLOT_CONS_TIME = "drs_cons_time";
	public static final String KEY_DOC_APPO_SLOT_ARR_TIME = "drs_arr_time";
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
	/**
	 * Fee columns are declared FLOAT, so amounts are stored as floating point values.
	 */
	public static final String KEY_DOC_APPO_SLOT_PAT_BILL_CONS_FEES = "drs_pat_bill_cf";
	public static final String KEY_DOC_APPO_SLOT_PAT_BILL_REG_FEES = "drs_pat_bill_rf";
	public static final String KEY_DOC_APPO_SLOT_PAT_BILL_LOG_TIME = "drs_pat_bill_log";
	public static final String KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER_ID = "drs_pat_bill_log_uid";
	public static final String KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER = "drs_pat_bill_log_u";
	public static final String KEY_DOC_APPO_SLOT_PAT_APP_CONS_FEES = "drs_pat_app_cons_fees";
	public static final String KEY_DOC_APPO_SLOT_PAT_APP_BOOK_FEES = "drs_pat_app_book_fees";
	public static final String KEY_DOC_APPO_SLOT_DOC_CONS_FEES = "drs_doc_cons_fees";
	public static final String KEY_DOC_APPO_SLOT_PAT_APP_PAT_BOOKED = "drs_pat_app_pat_booked";
	public static final String KEY_DOC_APPO_SLOT_BOOKED_ON = "drs_appo_slot_booked_on";
	public static final String KEY_DOC_APPO_SLOT_APPO_TYPE="drs_appo_type";
	public static final String KEY_DOC_APPO_PREVIOUS_VISIT_JSON="drs_appo_previous_visit";
	/**
	 * In the CREATE statement this column comes before drs_appo_slot_booked_on, unlike the order
	 * of the constants here. Anything that reads columns by position must follow the CREATE order.
	 */
	public static final String KEY_DOC_APPO_SLOT_MARKED_DELETE = "drs_appo_slot_marked_deleted";
	public static final String KEY_DOC_APPO_SLOT_PAT_HOSP_ID = "drs_pat_hosp_id";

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
	 * Unlike the other mr_ columns of hospPatMRlist, this name has no mr_ prefix.
	 */
	public static final String KEY_MR_JSON = "medicalRecjson";

	// Medical Report Table
	public static final String KEY_MR_DOC_ID = "mr_doc_id";
	public static final String KEY_MR_HOSP_ID = "mr_hosp_id";
	public static final String KEY_MR_TEMPLATE_TYPE = "mr_template_type";
	public static final String KEY_MR_DESCRIPTION = "mr_description";
	public static final String KEY_MR_TEMPLATE_CONTENT = "mr_template_content";

	/**
	 * medical_report has no key; every column is TEXT and repeated rows are allowed.
	 */
	private static final String CREATE_TABLE_MEDICAL_REPORT = "CREATE TABLE medical_report("
			+ KEY_MR_DOC_ID + " TEXT," + KEY_MR_HOSP_ID + " TEXT," + KEY_MR_TEMPLATE_TYPE + " TEXT," + KEY_MR_DESCRIPTION
			+ " TEXT," + KEY_MR_TEMPLATE_CONTENT + " TEXT )";

	/**
	 * n_notes is UNIQUE, so inserting the same note text twice is rejected.
	 */
	private static final String CREATE_TABLE_NOTES = "CREATE TABLE PatientNotes(" + KEY_NOTES_ID
			+ " INTEGER PRIMARY KEY," + KEY_NOTES_NOTES + " TEXT  UNIQUE," + KEY_NOTES_SYNCED + " INTEGER)";

	/**
	 * o_obs is UNIQUE, the same rule as PatientNotes.
	 */
	private static final String CREATE_TABLE_OBS = "CREATE TABLE Observation(" + KEY_OBS_ID
			+ " INTEGER PRIMARY KEY," + KEY_OBS_OBS + " TEXT  UNIQUE," + KEY_OBS_SYNCED + " INTEGER)";

	/**
	 * f_id is not a primary key here. Only f_name is UNIQUE, so a second row with the same name is
	 * rejected while repeated ids are accepted.
	 */
	private static final String CREATE_TABLE_FREQ = "CREATE TABLE DrugFreq(" + KEY_FREQ_ID + " INTEGER ,"
			+ KEY_FREQ_NAME + " TEXT  UNIQUE," + KEY_FREQ_DRUG_TYPE + " TEXT," + KEY_FREQ_DCOUNT + " REAL, "
			+ KEY_FREQ_TCOUNT + " REAL, " + KEY_FREQ_SYNCED + " INTEGER, " + KEY_FREQ_SEQ + " INTEGER)";

	/**
	 * Only du_name is unique; du_count is INTEGER, so a fractional duration would not keep its
	 * fraction.
	 */
	private static final String CREATE_TABLE_DUR = "CREATE TABLE DrugDur(" + KEY_DUR_ID + " INTEGER ,"
			+ KEY_DUR_NAME + " TEXT  UNIQUE," + KEY_DUR_COUNT + " INTEGER, " + KEY_DUR_SYNCED + " INTEGER, "
			+ KEY_DUR_SEQ + " INTEGER)";

	/**
	 * p_id is UNIQUE but not NOT NULL. Under SQL UNIQUE rules, several rows may still hold a NULL
	 * p_id.
	 */
	private static final String CREATE_TABLE_PATIENT = "CREATE TABLE Patient(" + KEY_PAT_ID
			+ " TEXT UNIQUE," + KEY_PAT_NAME + " TEXT," + KEY_PAT_JSON + " TEXT," + KEY_PAT_PHONE + " TEXT,"
			+ KEY_PAT_PHR_SYNC_TIME + " DATETIME," + KEY_PAT_SYNCED + " INTEGER, " + KEY_PAT_LOGIN + " INTEGER " + ")";

	/**
	 * r_name is UNIQUE, so there is one row per drug reference name.
	 */
	private static final String CREATE_TABLE_DRUG_REF = "CREATE TABLE DrugRef(" + KEY_DRUG_REF_NAME
			+ " TEXT UNIQUE, " + KEY_DRUG_CONTENT + " TEXT, " + KEY_DRUG_REF_JSON + " TEXT )";

	/**
	 * No key or unique constraint, so the same appointment can appear in several rows.
	 */
	private static final String CREATE_TABLE_PAT_APPO = "CREATE TABLE PatientAppo(" + KEY_PAT_APPO_ID
			+ " TEXT," + KEY_PAT_APPO_DOC_ID + " TEXT," + KEY_PAT_APPO_DATE + " TEXT," + KEY_PAT_APPO_HOSP_ID
			+ " TEXT," + KEY_PAT_APPO_APPO + " TEXT, " + KEY_PAT_APPO_PENDING + " TEXT, " + KEY_PAT_APPO_CONSULTED
			+ " INTEGER, " + KEY_PAT_APPO_SYNCED + " INTEGER" + ")";

	/**
	 * sc_day is UNIQUE, so each day string holds at most one stats row and a second insert for
	 * that day is rejected.
	 */
	private static final String CREATE_TABLE_STAT_CONSULT = "CREATE TABLE ConsultStats("
			+ KEY_SC_DAY + " TEXT UNIQUE," + KEY_SC_CDATE + " DATETIME," + KEY_SC_LAST_UPD + " DATETIME,"
			+ KEY_SC_CONS_DATA + " TEXT," + KEY_SC_SLOT_CNT + " INTEGER," + KEY_SC_BOOK_CNT + " INTEGER,"
			+ KEY_SC_CONS_CNT + " INTEGER," + KEY_SC_CANC_CNT + " INTEGER," + KEY_SC_NON_BOOK_CNT + " INTEGER,"
			+ KEY_SC_AVG_CONS_TIME_DELAY + " INTEGER," + KEY_SC_AVG_CONS_TIME_LEN + " INTEGER," + KEY_SC_NEW_PATS_COUNT
			+ " INTEGER," + KEY_SC_REPEAT_PATS_COUNT + " INTEGER," + KEY_SC_SYNCED + " INTEGER" + ")";

	/**
	 * sd_day is not unique, so one day can hold many rows, for example one per drug.
	 */
	private static final String CREATE_TABLE_STAT_DRUG = "CREATE TABLE DrugStats(" + KEY_SD_DAY
			+ " TEXT ," + KEY_SD_DATE + " DATETIME," + KEY_SD_DRUG + " TEXT," + KEY_SD_COUNT + " REAL, " + KEY_SD_SYNCED
			+ " INTEGER)";

	/**
	 * PatLabTest declares no key or unique column, so the same parameter row can be stored more
	 * than once.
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
	 * plr_id is the only key. plr_sid and plr_uid are TEXT and not declared unique.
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
	 * One row per commondb_recordId. Records of different kinds share this table and are told
	 * apart only by commondb_datatype.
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
	/**
	 * The custom template name is the primary key, so saving a second template under an existing
	 * name is rejected.
	 */
	private static final String CREATE_TABLE_LAB_TEST_CUSTOM_TEMPLATE = "CREATE TABLE CustomLabTestTemplate"
			+ " ( " + KEY_LAB_TEST_CUSTOM_TEMPLATE_NAME + " TEXT PRIMARY KEY,"
			+ KEY_LAB_TEST_CUSTOM_TEMPLATE_JSON + " TEXT )";

	// Create Table Diagnostic template columns

	private static final String CREATE_TABLE_DIAGNISTIC_TEMPLATE = "CREATE TABLE " + TABLE_DIAGNISTIC_TEMPLATE
			+ "(" + KEY_DIAGNOSIS_STR + " TEXT  UNIQUE )";

	/**
	 * No key or unique column, so the same medicine name or record id can be stored several times.
	 */
	private static final String CREATE_TABLE_PHARMA_MEDICINE_DATA = "CREATE TABLE pharma_medicine"
			+ " (" + KEY_PHARMA_MEDICINE_RECORD_ID + " TEXT ," + KEY_PHARMA_MEDICINE_NAME + " TEXT ,"
			+ KEY_PHARMA_MEDICINE_JSON + " TEXT )";

	/**
	 * Same layout as pharma_medicine, also with no uniqueness.
	 */
	private static final String CREATE_TABLE_PHARMA_AVAILABLE = "CREATE TABLE pharma_availablestock"
			+ " (" + KEY_PHARMA_AVAILABLE_RECORD_ID + " TEXT ," + KEY_PHARMA_AVAILABLE_MEDNAME + " TEXT ,"
			+ KEY_PHARMA_AVAILABLE_JSON + " TEXT )";

}
