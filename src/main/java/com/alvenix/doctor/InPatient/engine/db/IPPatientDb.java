/*
 * Keeps the in-patient module's local SQLite store: admitted patient records and their PHR data,
 * staff, room, drug and clinical-service templates, observation strings, and the drug duration,
 * frequency and service-type lists. Most records are kept as a Gson JSON blob next to a few plain
 * columns, which the LIKE searches and the delete-by-id statements use. Every Gson instance is
 * built with the same date pattern, so what is written can be read back. Saves delete any row with
 * the record's id and then insert, and the update helpers read the stored object, replace one part
 * and save it back through that path. The shared instance must be created with init before
 * getInstance is used, and the open helper drops and recreates every table whenever the schema
 * version rises.
 */
package com.alvenix.doctor.InPatient.engine.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.InPatient.engine.HRMS;
import com.alvenix.doctor.InPatient.engine.IPPHRData;
import com.alvenix.doctor.InPatient.engine.InPatientAppointment;
import com.alvenix.doctor.InPatient.engine.manage.IPPatientRoom;
import com.alvenix.doctor.InPatient.engine.manage.IPUtils;
import com.alvenix.doctor.InPatient.engine.phr.CSRef;
import com.alvenix.doctor.InPatient.engine.phr.DrugDuration;
import com.alvenix.doctor.InPatient.engine.phr.DrugFrequency;
import com.alvenix.doctor.InPatient.engine.phr.DrugRef;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class IPPatientDb {

    /**
     * Column names are public so callers can refer to them. Renaming one changes the schema, which
     * an existing database file only picks up after DATABASE_VERSION is raised, and raising it
     * wipes all stored rows through onUpgrade.
     */
    public static final String KEY_HRMS_INFO = "ihrms_info";
    public static final String KEY_HRMS_STAFF_NAME = "hrms_staff";
    public static final String KEY_HRMS_STAFF_ID = "hrms_staff_id";

    public static final String KEY_IP_ROOM_ID = "ip_roomt_hosp_id";
    public static final String KEY_IP_ROOM_NAME = "ip_roomt_room_name";
    public static final String KEY_IP_ROOM_TYPE = "ip_roomt_roomType";
    public static final String KEY_IP_ROOM_RENT = "ip_roomt_room_rent";

    public static final String KEY_DRUG_SCH_ID = "ds_id";
    public static final String KEY_DRUG_SCH_REF_ID = "ds_ref_id";
    public static final String KEY_DRUG_SCH_DURATION = "ds_duration";
    public static final String KEY_DRUG_SCH_FREQUENCY = "ds_freq";
    public static final String KEY_DRUG_SCH_DCOUNT = "ds_dcount";
    public static final String KEY_DRUG_SCH_TCOUNT = "ds_tcount";
    public static final String KEY_DRUG_SCH_DAYS = "ds_days";
    public static final String KEY_DRUG_SCH_GUIDE = "ds_guide";
    public static final String KEY_DRUG_SCH_SYNCED = "ds_sync";

    public static final String KEY_OBS_ID = "o_id";
    public static final String KEY_OBS_OBS = "o_obs";
    public static final String KEY_OBS_SYNCED = "o_sync";

    public static final String KEY_DRUG_DRUG_REF_ID ="ip_d_ref_id";
    public static final String KEY_DRUG_TEMPLATE_NAME = "ip_d_tem_name";
    public static final String KEY_DRUG_TEMPLATE_JSON = "ip_d_templateJson";

    public static final String KEY_DUR_JSON = "ip_dur_json";
    public static final String KEY_FREQ_JSON = "ip_fre_json";
    public static final String KEY_SERVICE_TYPE_JSON = "ip_service_type_json";

    public static final String KEY_CS_REF_ID = "ip_cs_ref_id";
    public static final String KEY_CS_TEMPLATE_NAME = "ip_cs_templateelement";
    public static final String KEY_CS_CATEGORY_NAME = "ip_cs_categry_name";
    public static final String KEY_CS_NAME = "ip_cs_element";

    public static final String KEY_PHR_RECORD_ID = "ip_masterrecord_id";
    public static final String KEY_PHR_JSON = "ip_phr_json";


    private static final String TAG = "InPatientDb";

    private static final String DATABASE_NAME = "InPatientDb";

    /**
     * Raising this makes onUpgrade drop and rebuild every table, so no local data survives that
     * upgrade. Lowering it makes SQLiteOpenHelper refuse to open the file, because onDowngrade is
     * not overridden and its default throws.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Set once by init and null until then; getInstance hands out this object.
     */
    private static IPPatientDb mInstance;


    private static final String TABLE_OBS = "ip_Observation";
    private static final String TABLE_IN_PATIENT = "InPatient";

    public static final String KEY_PAT_RECORD_ID = "ip_record_id";
    public static final String KEY_PAT_STATUS = "ip_pat_status";

    public static final String KEY_PAT_ID = "ip_pat_id";
    public static final String KEY_PAT_NAME = "ip_name";
    public static final String KEY_PAT_INFO = "ip_pat_info";
    public static final String KEY_PAT_PHONE = "ip_phone";

    private static final String TABLE_IN_PATIENT_PHR = "InPatientphr";

    private static final String TABLE_HRMS = "hrms";

    private static final String TABLE_IP_ROOMS_TEMPLATE = "ip_rooms_template";
    private static final String TABLE_IP_DRUG_TEMPLATE = "ipDrugtemplate";
    private static final String TABLE_IP_CS_TEMPLATE = "ipCstemplate";

    private static final String TABLE_DRUG_SCHEDULE = "DrugSchedule";

    private static final String TABLE_DUR = "DrugDur";
    private static final String TABLE_FREQ = "DrugFreq";
    private static final String TABLE_SERVICE_TYPE = "ip_servicetype";
    /**
     * Opens the database file lazily, on the first getWritableDatabase or getReadableDatabase
     * call, not in the constructor.
     */
    private final InPatientOpenHelper mDatabaseOpenHelper;

    /**
     * The record id is UNIQUE, so each admission record has at most one row. Id, name, phone and
     * status are copied out of the object only so SQL can filter and search on them; the full
     * object lives in the info column as JSON.
     */
    private static final String CREATE_TABLE_IP_PATIENT = "CREATE TABLE " + TABLE_IN_PATIENT +
            "(" + KEY_PAT_RECORD_ID + " TEXT UNIQUE," + KEY_PAT_STATUS + " TEXT," +
            KEY_PAT_ID + " TEXT," +
            KEY_PAT_NAME + " TEXT," + KEY_PAT_INFO + " TEXT," + KEY_PAT_PHONE + " TEXT" + " )";

    /**
     * Uniqueness is on the id and name pair together, so two rooms may share an id if their names
     * differ. A repeated pair within one batch makes the later insert fail, and that room is
     * skipped.
     */
    private static final String CREATE_TABLE_IP_ROOM_TEMPLATE = "CREATE TABLE " + TABLE_IP_ROOMS_TEMPLATE +
            "(" + KEY_IP_ROOM_ID + " TEXT ," + KEY_IP_ROOM_NAME + " TEXT ," +
            KEY_IP_ROOM_TYPE + " TEXT ," +
            KEY_IP_ROOM_RENT + " FLOAT , UNIQUE (" + KEY_IP_ROOM_ID
            + " ," + KEY_IP_ROOM_NAME + " ))";


    /**
     * Has no unique constraint, so only updateDrugRef, which deletes first, keeps one row per ref
     * id.
     */
    private static final String CREATE_TABLE_IP_DRUG_TEMPLATE = "CREATE TABLE " + TABLE_IP_DRUG_TEMPLATE +
            "(" + KEY_DRUG_DRUG_REF_ID + " INTEGER," +
            KEY_DRUG_TEMPLATE_NAME+ " TEXT," + KEY_DRUG_TEMPLATE_JSON + " TEXT"
            +" )";

    private static final String CREATE_TABLE_DRUG_SCHEDULE = "CREATE TABLE " + TABLE_DRUG_SCHEDULE +
            "(" + KEY_DRUG_SCH_ID + " INTEGER," + KEY_DRUG_SCH_REF_ID + " INTEGER," +
            KEY_DRUG_SCH_DCOUNT + " REAL," +
            KEY_DRUG_SCH_TCOUNT + " REAL," + KEY_DRUG_SCH_DAYS + " INTEGER," +
            KEY_DRUG_SCH_FREQUENCY + " TEXT," + KEY_DRUG_SCH_DURATION + " TEXT," +
            KEY_DRUG_SCH_GUIDE + " TEXT," + KEY_DRUG_SCH_SYNCED + " INTEGER" + ")";

    /**
     * o_id is an INTEGER PRIMARY KEY, so SQLite fills it from the rowid when addObservation leaves
     * it out. The UNIQUE observation text means the same string can be stored only once.
     */
    private static final String CREATE_TABLE_OBS = "CREATE TABLE " + TABLE_OBS +
            "(" + KEY_OBS_ID + " INTEGER PRIMARY KEY," + KEY_OBS_OBS + " TEXT  UNIQUE,"
            + KEY_OBS_SYNCED + " INTEGER" + ")";

    /**
     * One row per master record id; setIPPHR deletes the old row first so the UNIQUE constraint
     * does not reject the new one.
     */
    private static final String CREATE_TABLE_IP_PATIENT_PHR = "CREATE TABLE " +
            TABLE_IN_PATIENT_PHR + "(" + KEY_PHR_RECORD_ID + " TEXT UNIQUE," +
            KEY_PHR_JSON + " TEXT )";

    /**
     * No constraint on staff id; addHRMSStaff deletes by that id before inserting so a staff
     * member keeps one row.
     */
    private static final String CREATE_TABLE_HRMS = "CREATE TABLE " + TABLE_HRMS +
            "(" + KEY_HRMS_STAFF_NAME + " TEXT ," + KEY_HRMS_STAFF_ID + " TEXT," + KEY_HRMS_INFO +
            " TEXT )";

    /**
     * This table, the frequency table and the service-type table each have one column and are
     * meant to hold a single row containing a whole JSON array, written after the table is
     * cleared.
     */
    private static final String CREATE_TABLE_DUR = "CREATE TABLE " + TABLE_DUR +
            "(" + KEY_DUR_JSON + " TEXT  )";

    private static final String CREATE_TABLE_FREQ = "CREATE TABLE " + TABLE_FREQ +
            "(" + KEY_FREQ_JSON + " TEXT  )";

    private static final String CREATE_TABLE_SERVICE_TYPE  = "CREATE TABLE " + TABLE_SERVICE_TYPE +
            "(" + KEY_SERVICE_TYPE_JSON + " TEXT  )";

    private static final String CREATE_TABLE_IP_CS_TEMPLATE = "CREATE TABLE " + TABLE_IP_CS_TEMPLATE +
            "(" + KEY_CS_REF_ID + " TEXT," + KEY_CS_TEMPLATE_NAME + " TEXT," +
            KEY_CS_CATEGORY_NAME + " TEXT," + KEY_CS_NAME + " TEXT" + " )";


    /**
     * Creates and rebuilds the schema. SQLiteOpenHelper calls onCreate when the file is new and
     * onUpgrade when the stored version is lower than DATABASE_VERSION.
     */
    private static class InPatientOpenHelper extends SQLiteOpenHelper {

        private final Context mHelperContext;
        /**
         * Assigned only in onCreate; the outer class always asks the helper for a fresh database
         * handle instead of using this field.
         */
        private SQLiteDatabase mDatabase;


        InPatientOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mHelperContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All eleven tables are created here. A new table must be added both here and to the
            // drop list in onUpgrade, or it will survive upgrades with a stale schema or be
            // missing after one.
            mDatabase = db;
            mDatabase.execSQL(CREATE_TABLE_IP_PATIENT);
            mDatabase.execSQL(CREATE_TABLE_IP_ROOM_TEMPLATE);
            mDatabase.execSQL(CREATE_TABLE_IP_DRUG_TEMPLATE);
            mDatabase.execSQL(CREATE_TABLE_DRUG_SCHEDULE);
            mDatabase.execSQL(CREATE_TABLE_OBS);
            mDatabase.execSQL(CREATE_TABLE_DUR);
            mDatabase.execSQL(CREATE_TABLE_FREQ);
            mDatabase.execSQL(CREATE_TABLE_SERVICE_TYPE);
            mDatabase.execSQL(CREATE_TABLE_IP_CS_TEMPLATE);
            mDatabase.execSQL(CREATE_TABLE_IP_PATIENT_PHR);
            mDatabase.execSQL(CREATE_TABLE_HRMS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);
            // Any rise in version drops each table and reruns onCreate, so the upgrade is a full
            // reset rather than a migration. The order of the drops does not matter because no
            // table references another.
            if (oldVersion < newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_IN_PATIENT);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_IP_ROOMS_TEMPLATE);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_IP_DRUG_TEMPLATE);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRUG_SCHEDULE);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_OBS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_DUR);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_FREQ);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICE_TYPE);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_IP_CS_TEMPLATE);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_IN_PATIENT_PHR);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_HRMS);
                onCreate(db);
            }
        }
    }

    /**
     * synchronized so two threads calling init at the same time cannot both build an instance.
     * Later calls keep the first instance and ignore their context.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new IPPatientDb(context);
        }
    }

    /**
     * Not synchronized and performs no creation; it returns null until init has run.
     */
    public static IPPatientDb getInstance() {
        return mInstance;
    }

    /**
     * Reads the stored PHR for the same master record id, replaces only its vitals and saves it
     * back, so other fields in phrData are ignored. A PHR must already be stored: with none, the
     * lookup returns null and setVitals throws a NullPointerException.
     */
    public void updateIPVitals(IPPHRData phrData){
        IPPHRData inPatientAppointment=getIPPHRByRecordId(phrData.getMasterRecordId());
        inPatientAppointment.setVitals(phrData.getVitals());
        setIPPHR(inPatientAppointment);
    }

    /**
     * Keyed by getId. Only the room info is taken from the argument; every other field comes from
     * the stored copy. The record must already exist, or the null lookup result throws on
     * setRoomInfo.
     */
    public void updateIPRooms(InPatientAppointment IPPatient){
        InPatientAppointment inPatientAppointment=getIPPatientByRecordId(IPPatient.getId());
        inPatientAppointment.setRoomInfo(IPPatient.getRoomInfo());
        addIPPatient(inPatientAppointment);
    }

    /**
     * Same read, replace and save cycle as updateIPRooms, applied to the service list.
     */
    public void updateIPService(InPatientAppointment IPPatient){
        InPatientAppointment inPatientAppointment=getIPPatientByRecordId(IPPatient.getId());
        inPatientAppointment.setServiceList(IPPatient.getServiceList());
        addIPPatient(inPatientAppointment);
    }

    /**
     * Same cycle, applied to the attending staff list.
     */
    public void updateIPStaff(InPatientAppointment IPPatient){
        InPatientAppointment inPatientAppointment=getIPPatientByRecordId(IPPatient.getId());
        inPatientAppointment.setAttendingStaffs(IPPatient.getAttendingStaffs());
        addIPPatient(inPatientAppointment);
    }

    /**
     * Same cycle, applied to the insurance requests.
     */
    public void updateIPInsuranceTask(InPatientAppointment IPPatient){
        InPatientAppointment inPatientAppointment=getIPPatientByRecordId(IPPatient.getId());
        inPatientAppointment.setInsurance_requests(IPPatient.getInsurance_requests());
        addIPPatient(inPatientAppointment);

    }

    /**
     * Public, so callers can also build instances outside init. Every instance opens the same
     * named database file.
     */
    public IPPatientDb(Context context) {
        mDatabaseOpenHelper = new InPatientOpenHelper(context);
    }

    /**
     * Saves the patient by replacing any row with the same record id, and returns the new row id,
     * or -1 if SQLite rejects the insert.
     */
    public long addIPPatient(InPatientAppointment inPatient) {
        // The quoted Z is written as a literal letter, not as a zone offset. Every reader in this
        // class uses this exact pattern, so changing it in one place would break parsing of dates
        // stored by another.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        // The old row must be removed first, because the UNIQUE record id would otherwise make the
        // insert below fail and keep the stale copy.
        db.execSQL("DELETE FROM " + TABLE_IN_PATIENT + " WHERE " + KEY_PAT_RECORD_ID +
                " = ?", new Object[]{String.valueOf(inPatient.getId())});

        LogUtils.d("DEV5522:","ID"+inPatient.getPatId()+" NAME:"+inPatient.getPatName());

        ContentValues cvalues = new ContentValues();
        cvalues.put(KEY_PAT_ID, inPatient.getPatId());
        cvalues.put(KEY_PAT_NAME, inPatient.getPatName());
        cvalues.put(KEY_PAT_PHONE, inPatient.getPatPhone());
        // getId becomes the record key; getIPPatientByRecordId and the update helpers look rows up
        // by the same value.
        cvalues.put(KEY_PAT_RECORD_ID, inPatient.getId());
        cvalues.put(KEY_PAT_STATUS, inPatient.getIPstatus());
        // Readers rebuild the patient from this JSON alone; the columns above only serve the WHERE
        // clauses.
        cvalues.put(KEY_PAT_INFO, gson.toJson(inPatient));
        return db.insert(TABLE_IN_PATIENT, null, cvalues);
    }

    /**
     * Replaces the whole room template: the table is emptied, then each room is inserted. It
     * returns 1 even when individual inserts fail, and an empty list leaves the table empty.
     */
    public long addIPRoomTemplate(List<IPPatientRoom> roomList) {
        clearRoomtemplate();
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        for (IPPatientRoom room : roomList) {
            ContentValues cvalues = new ContentValues();
            cvalues.put(KEY_IP_ROOM_ID, room.get_id());
            cvalues.put(KEY_IP_ROOM_NAME, room.getRoomName());
            cvalues.put(KEY_IP_ROOM_TYPE, room.getRoomType());
            cvalues.put(KEY_IP_ROOM_RENT, room.getRoomRent());
            db.insert(TABLE_IP_ROOMS_TEMPLATE, null, cvalues);
        }
        return 1;
    }

    /**
     * Substring match on room name or type; for example s = "ward" matches a room named "General
     * Ward". An empty s matches every row with a non-null name or type. A % or _ inside s acts as
     * a wildcard, and SQLite's LIKE ignores case only for ASCII letters.
     */
    public List<IPPatientRoom> getRoomTemplateList(String s) {
        String selectQuery = "SELECT  * FROM " + TABLE_IP_ROOMS_TEMPLATE + " WHERE " +
                KEY_IP_ROOM_NAME + " LIKE ? " +
                " OR " + KEY_IP_ROOM_TYPE + " LIKE ? ";
        String likeArg = "%" + s + "%";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{likeArg, likeArg});
        List<IPPatientRoom> patientRoomList = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                IPPatientRoom room = new IPPatientRoom();
                room.set_id(c.getString(c.getColumnIndex(KEY_IP_ROOM_ID)));
                room.setRoomName(c.getString(c.getColumnIndex(KEY_IP_ROOM_NAME)));
                room.setRoomType(c.getString(c.getColumnIndex(KEY_IP_ROOM_TYPE)));
                room.setRoomRent(c.getFloat(c.getColumnIndex(KEY_IP_ROOM_RENT)));
                patientRoomList.add(room);
            } while (c.moveToNext());
        }
        c.close();
        return patientRoomList;
    }

    /**
     * COUNT(*) always yields exactly one row, so moving to the first row cannot fail here.
     */
    public boolean isIPPatientsEmpty() {
        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_IN_PATIENT;
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count <= 0;
    }

    /**
     * Returns null when no row has this record id. Only the first row is read, and the UNIQUE
     * constraint keeps at most one.
     */
    public InPatientAppointment getIPPatientByRecordId(String id) {
        String selectQuery = "SELECT  * FROM " + TABLE_IN_PATIENT + " WHERE " + KEY_PAT_RECORD_ID
                + " = ?";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        InPatientAppointment patientInfo = null;
        if (c.moveToFirst()) {
            patientInfo = gson.fromJson(c.getString(c.getColumnIndex(KEY_PAT_INFO)),
                    new TypeToken<InPatientAppointment>() {
                    }.getType());
        }
        c.close();
        return patientInfo;
    }

    /**
     * Returns up to 100 patients whose status is not 'Discharged' and whose id, name or phone
     * contains searchKey. A row with a NULL status fails the != test in SQL, so it is left out of
     * both this list and the discharged list. Record ids are TEXT, so the DESC order is by string:
     * "9" comes before "10".
     */
    public List<InPatientAppointment> getIPPatients(String searchKey) {
        String selectQuery = "SELECT  * FROM " + TABLE_IN_PATIENT +
                " WHERE " +KEY_PAT_STATUS +" != 'Discharged' " +
                " AND " + "(" + KEY_PAT_ID + " LIKE ? " +
                " OR " + KEY_PAT_NAME + " LIKE ? " +
                " OR " + KEY_PAT_PHONE + " LIKE ? " + ")" +
                "  " +
                "  ORDER BY " +
                KEY_PAT_RECORD_ID + " DESC " +
                " LIMIT 100";
        // The same pattern is bound to all three placeholders; an empty searchKey gives "%%",
        // which matches any non-null value.
        String likeArg = "%" + searchKey + "%";
        List<InPatientAppointment> patientList = new ArrayList<>();
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{likeArg, likeArg, likeArg});
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        if (c.moveToFirst()) {
            do {
                InPatientAppointment patientInfo = gson.fromJson(c.getString(c.getColumnIndex(KEY_PAT_INFO)),
                        new TypeToken<InPatientAppointment>() {
                        }.getType());
                patientList.add(patientInfo);
            } while (c.moveToNext());
        }
        c.close();
        return patientList;
    }

    /**
     * Mirror of getIPPatients for status exactly 'Discharged', with the same search, text ordering
     * and 100-row cap.
     */
    public List<InPatientAppointment> getIPDischargedPatients(String searchKey) {
        String selectQuery = "SELECT  * FROM " + TABLE_IN_PATIENT +
                " WHERE " +KEY_PAT_STATUS +" = 'Discharged' " +
                " AND " + "(" + KEY_PAT_ID + " LIKE ? " +
                " OR " + KEY_PAT_NAME + " LIKE ? " +
                " OR " + KEY_PAT_PHONE + " LIKE ? " + ")" +
                "  " +
                "  ORDER BY " +
                KEY_PAT_RECORD_ID + " DESC " +
                " LIMIT 100";
        String likeArg = "%" + searchKey + "%";
        List<InPatientAppointment> patientList = new ArrayList<>();
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{likeArg, likeArg, likeArg});
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        if (c.moveToFirst()) {
            do {
                InPatientAppointment patientInfo = gson.fromJson(c.getString(c.getColumnIndex(KEY_PAT_INFO)),
                        new TypeToken<InPatientAppointment>() {
                        }.getType());
                patientList.add(patientInfo);
            } while (c.moveToNext());
        }
        c.close();
        return patientList;
    }

    /**
     * sid goes into the schedule id column and id into the ref id column, so swapping the
     * arguments swaps the keys. It inserts without deleting first and returns the row id, or -1.
     */
    private long addDrugSchedule(long id, long sid, DrugDetails.Schedule schedule, int sync) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues cvalues = new ContentValues();
        cvalues.put(KEY_DRUG_SCH_ID, sid);
        cvalues.put(KEY_DRUG_SCH_REF_ID, id);
        cvalues.put(KEY_DRUG_SCH_DURATION, schedule.getDuration());
        cvalues.put(KEY_DRUG_SCH_FREQUENCY, schedule.getFrequency());
        cvalues.put(KEY_DRUG_SCH_DCOUNT, schedule.getDailyCount());
        cvalues.put(KEY_DRUG_SCH_TCOUNT, schedule.getTotalCount());
        cvalues.put(KEY_DRUG_SCH_DAYS, schedule.getDays());
        cvalues.put(KEY_DRUG_SCH_GUIDE, schedule.getGuide());
        cvalues.put(KEY_DRUG_SCH_SYNCED, sync);
        return db.insert(TABLE_DRUG_SCHEDULE, null, cvalues);
    }


    /**
     * Deletes every template row with this ref id, then inserts one, so repeated updates leave a
     * single row.
     */
    public long updateDrugRef(DrugRef drugRef) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_IP_DRUG_TEMPLATE + " WHERE " + KEY_DRUG_DRUG_REF_ID +
                " = ?", new Object[]{String.valueOf(drugRef.getDrugRefId())});

        return addDrugRef(drugRef);
    }

    /**
     * Inserts without removing earlier rows, so calling it twice for the same ref id leaves two
     * rows, and getDrugDetails will then return both.
     */
    public long addDrugRef(DrugRef drugRef) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        ContentValues cvalues = new ContentValues();
        cvalues.put(KEY_DRUG_DRUG_REF_ID, drugRef.getDrugRefId());
        cvalues.put(KEY_DRUG_TEMPLATE_NAME, drugRef.getRefName());
        cvalues.put(KEY_DRUG_TEMPLATE_JSON, gson.toJson(drugRef));
        return db.insert(TABLE_IP_DRUG_TEMPLATE, null, cvalues);
    }

    /**
     * Stores the whole list as one JSON array in a single row, after clearing the table so
     * getFrequencies reads only this row. An empty list is stored as "[]"; a null list becomes
     * Gson's "null" text, which reads back as null.
     */
    public long addFrequencies(List<DrugFrequency> frequencies) {
        clearFrequency();
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues cvalues = new ContentValues();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        cvalues.put(KEY_FREQ_JSON, gson.toJson(frequencies));
        return db.insert(TABLE_FREQ, null, cvalues);
    }

    /**
     * Reads only the first row, and returns null rather than an empty list when nothing has been
     * stored.
     */
    public List<DrugFrequency> getFrequencies() {
        String selectQuery = "SELECT  * FROM " + TABLE_FREQ;
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        List<DrugFrequency> frequencies = null;
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        if (c.moveToFirst()) {
            frequencies = gson.fromJson(c.getString(c.getColumnIndex(KEY_FREQ_JSON)),
                    new TypeToken<List<DrugFrequency>>() {
                    }.getType());
        }
        c.close();
        return frequencies;
    }

    /**
     * Same single-row JSON read as getFrequencies; null when the table is empty.
     */
    public List<InPatientAppointment.IPServiceType> getServiceType() {
        String selectQuery = "SELECT  * FROM " + TABLE_SERVICE_TYPE;
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        List<InPatientAppointment.IPServiceType> serviceTypes = null;
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        if (c.moveToFirst()) {
            serviceTypes = gson.fromJson(c.getString(c.getColumnIndex(KEY_SERVICE_TYPE_JSON)),
                    new TypeToken<List<InPatientAppointment.IPServiceType>>() {
                    }.getType());
        }
        c.close();
        return serviceTypes;
    }

    /**
     * Clears, then stores the list as one JSON row, the same way as addFrequencies.
     */
    public long updateServiceType(List<InPatientAppointment.IPServiceType> serviceTypeList) {
        clearServiceType();
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues cvalues = new ContentValues();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        cvalues.put(KEY_SERVICE_TYPE_JSON, gson.toJson(serviceTypeList));
        return db.insert(TABLE_SERVICE_TYPE, null, cvalues);
    }

    /**
     * s is placed inside a quoted SQL literal with each apostrophe doubled, so "o'dol" becomes
     * '%o''dol%' and stays inside the string. A % or _ in s still acts as a wildcard, and a null s
     * throws at replace.
     */
    public List<DrugRef> getDrugDetails(String s) {
        String selectQuery = "SELECT " + KEY_DRUG_TEMPLATE_JSON + " FROM " + TABLE_IP_DRUG_TEMPLATE
                + " WHERE " + KEY_DRUG_TEMPLATE_NAME + " LIKE '%" + s.replace("'","''") + "%'";
        List<DrugRef> drugRefList = new ArrayList<>();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                DrugRef drugRef = gson.fromJson(c.getString(c.getColumnIndex(KEY_DRUG_TEMPLATE_JSON)),
                        new TypeToken<DrugRef>() {
                        }.getType());
                drugRefList.add(drugRef);
            } while (c.moveToNext());
        }
        c.close();

        return drugRefList;

    }

    /**
     * Removes every template row with this ref id, including duplicates left by addDrugRef.
     */
    public void deleteDrug(DrugRef ref) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_IP_DRUG_TEMPLATE + " WHERE " + KEY_DRUG_DRUG_REF_ID +
                " = ?", new Object[]{String.valueOf(ref.getDrugRefId())});
    }

    /**
     * Replaces any rows with this id by one new row. Unlike the drug templates, the fields go into
     * separate columns rather than a JSON blob.
     */
    public long updateCSRef(CSRef csRef) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_IP_CS_TEMPLATE + " WHERE " + KEY_CS_REF_ID +
                " = ?", new Object[]{String.valueOf(csRef.get_id())});
        ContentValues cvalues = new ContentValues();
        cvalues.put(KEY_CS_REF_ID, csRef.get_id());
        cvalues.put(KEY_CS_CATEGORY_NAME, csRef.getCategory());
        cvalues.put(KEY_CS_NAME, csRef.getCs());
        cvalues.put(KEY_CS_TEMPLATE_NAME, csRef.getTemplateName());
        return db.insert(TABLE_IP_CS_TEMPLATE, null, cvalues);
    }

    public void deleteCSRef(CSRef csRef) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_IP_CS_TEMPLATE + " WHERE " + KEY_CS_REF_ID +
                " = ?", new Object[]{String.valueOf(csRef.get_id())});
    }

    public List<CSRef> getCSList(String category, String template) {
        // Both clauses start empty, so with no usable category the query reads every row of the
        // table.
        String sCategory = "";
        String sNameTemplate = "";
        List<String> args = new ArrayList<>();

        // The template filter only applies when a category is given
        if (category != null && !category.trim().isEmpty()) {
            sCategory = " WHERE " + KEY_CS_CATEGORY_NAME + " =?";
            args.add(category);
            if (template != null && !template.trim().isEmpty()) {
                sNameTemplate = " AND " + KEY_CS_TEMPLATE_NAME + " LIKE ? ";
                args.add("%" + template + "%");
            }
        }

        // For example, category "Lab" with template "blood" gives "... WHERE ip_cs_categry_name =?
        // AND ip_cs_templateelement LIKE ? " with args ["Lab", "%blood%"]. The category test is an
        // exact, case-sensitive match, while the template test is a substring match.
        String selectQuery = "SELECT * FROM " + TABLE_IP_CS_TEMPLATE
                + sCategory
                + sNameTemplate;

        List<CSRef> csRefList = new ArrayList<>();
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        // args holds exactly one value per placeholder and in the same order, because each clause
        // is appended together with its value.
        Cursor c = db.rawQuery(selectQuery, args.toArray(new String[0]));
        if (c.moveToFirst()) {
            do {
                CSRef csRef = new CSRef();
                csRef.set_id(c.getString(c.getColumnIndex(KEY_CS_REF_ID)));
                csRef.setCategory(c.getString(c.getColumnIndex(KEY_CS_CATEGORY_NAME)));
                csRef.setCs(c.getString(c.getColumnIndex(KEY_CS_NAME)));
                csRef.setTemplateName(c.getString(c.getColumnIndex(KEY_CS_TEMPLATE_NAME)));
                csRefList.add(csRef);
            } while (c.moveToNext());
        }
        c.close();
        return csRefList;
    }

    /**
     * Each distinct category appears once; rows without a category add a single null entry.
     */
    public List<String> getCategoryList() {
        List<String> list = new ArrayList<>();
        String query = "SELECT DISTINCT " + KEY_CS_CATEGORY_NAME + " FROM " + TABLE_IP_CS_TEMPLATE;
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                list.add(c.getString(c.getColumnIndex(KEY_CS_CATEGORY_NAME)));
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    /**
     * Same pattern as addFrequencies: the table is cleared and the list is stored as one JSON row.
     * The JSON is also written to the debug log.
     */
    public long addDuraion(List<DrugDuration> durations) {
        clearDuraion();
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues cvalues = new ContentValues();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        cvalues.put(KEY_DUR_JSON, gson.toJson(durations));
        LogUtils.d("Dev5", gson.toJson(durations));
        return db.insert(TABLE_DUR, null, cvalues);

    }

    /**
     * Returns null, not an empty list, when no durations are stored.
     */
    public List<DrugDuration> getDurations() {
        String selectQuery = "SELECT  * FROM " + TABLE_DUR;
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        List<DrugDuration> durations = null;
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        if (c.moveToFirst()) {
            durations = gson.fromJson(c.getString(c.getColumnIndex(KEY_DUR_JSON)),
                    new TypeToken<List<DrugDuration>>() {
                    }.getType());


        }
        c.close();
        return durations;
    }

    /**
     * COUNT(*) always returns one row; true only when the drug template table has no rows.
     */
    public boolean isDrugTemplateEmpty() {
        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_IP_DRUG_TEMPLATE;
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count <= 0;
    }

    public boolean isObsEmpty() {
        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_OBS;
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count <= 0;
    }

    /**
     * Returns -1 when the same text is already stored, and otherwise 1, even if the insert itself
     * fails. The sync flag is stored as given.
     */
    public long addObservation(String obsString, int sync) {
        LogUtils.d("Dev9", "Obser " + obsString);
        if (isObsExist(obsString)) {
            return -1;
        }
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues cvalues = new ContentValues();
        cvalues.put(KEY_OBS_OBS, obsString);
        cvalues.put(KEY_OBS_SYNCED, sync);
        db.insert(TABLE_OBS, null, cvalues);
        return 1;
    }

    /**
     * Exact, case-sensitive comparison, so "Fever" and "fever" count as different. Apostrophes are
     * doubled to keep the value inside the quoted literal; for example, "pt's bp" is compared as
     * 'pt''s bp'.
     */
    public boolean isObsExist(String obsString) {
        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_OBS +
                " WHERE " + KEY_OBS_OBS + " = '" + obsString.replace("'","''") + "'";
        LogUtils.d("Dev9", selectQuery);
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count > 0;
    }

    /**
     * Only the observation text selects the row to remove.
     */
    public void deleteObservation(String obsString, int sync) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_OBS + " WHERE " + KEY_OBS_OBS + " = ?", new Object[]{obsString});
    }

    /**
     * Empties the patient, PHR and staff tables but leaves the templates and lists alone. It also
     * sets the stored last IP sync time for the current hospital id to null.
     */
    public void clearAllIPPaitents(){
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        db.execSQL("DELETE FROM " + TABLE_IN_PATIENT);
        db.execSQL("DELETE FROM " + TABLE_IN_PATIENT_PHR);
        db.execSQL("DELETE FROM " + TABLE_HRMS);
        LocalStorage.getInstance().setLastIPSyncTime(IPUtils.getIPHospId(), null);
    }

    /**
     * Also called by addIPRoomTemplate before every reload.
     */
    public void clearRoomtemplate(){
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        db.execSQL("DELETE FROM " + TABLE_IP_ROOMS_TEMPLATE);
    }

    public void cleardrugtemplate(){
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        db.execSQL("DELETE FROM " + TABLE_IP_DRUG_TEMPLATE);
    }

    public void cleardrugSchedule(){
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        db.execSQL("DELETE FROM " + TABLE_DRUG_SCHEDULE);
    }

    public void clearObs(){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_OBS);
    }

    /**
     * Also called by addDuraion, so each save starts from an empty table.
     */
    public void clearDuraion(){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_DUR);
    }

    /**
     * Also called by addFrequencies before it writes its single row.
     */
    public void clearFrequency(){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_FREQ);
    }

    /**
     * Also called by updateServiceType before it writes its single row.
     */
    public void clearServiceType(){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_SERVICE_TYPE);
    }

    public void clearCStemplate(){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_IP_CS_TEMPLATE);
    }

    /**
     * Empties each of the eleven tables but keeps the schema. Through its first call it also
     * resets the last IP sync time.
     */
    public void clearAll() {
        clearAllIPPaitents();
        clearRoomtemplate();
        cleardrugtemplate();
        cleardrugSchedule();
        clearObs();
        clearDuraion();
        clearFrequency();
        clearServiceType();
        clearCStemplate();
    }

    /**
     * Returns null when no PHR is stored for this id; updateIPVitals relies on a non-null result.
     */
    public IPPHRData getIPPHRByRecordId(String id) {
        String selectQuery = "SELECT  * FROM " + TABLE_IN_PATIENT_PHR + " WHERE "
                + KEY_PHR_RECORD_ID + " = ?";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        IPPHRData phrData = null;
        if (c.moveToFirst()) {
            phrData = gson.fromJson(c.getString(c.getColumnIndex(KEY_PHR_JSON)),
                    new TypeToken<IPPHRData>() {
                    }.getType());
        }
        c.close();
        return phrData;
    }

    /**
     * Replaces the PHR for its master record id. The delete is needed because that column is
     * UNIQUE and the insert would otherwise be rejected.
     */
    public long setIPPHR(IPPHRData phrData) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_IN_PATIENT_PHR + " WHERE " + KEY_PHR_RECORD_ID +
                " = ?", new Object[]{String.valueOf(phrData.getMasterRecordId())});
        ContentValues cvalues = new ContentValues();
        cvalues.put(KEY_PHR_RECORD_ID, phrData.getMasterRecordId());
        cvalues.put(KEY_PHR_JSON, gson.toJson(phrData));
        return db.insert(TABLE_IN_PATIENT_PHR, null, cvalues);
    }

    /**
     * Substring match on staff name, for example "ram" matches "Ramesh". Each result is rebuilt
     * from the stored JSON, not from the name and id columns.
     */
    public List<HRMS> getHRMSStaffs(String staffName) {
        String selectQuery = "SELECT  * FROM " + TABLE_HRMS + " WHERE " + KEY_HRMS_STAFF_NAME +
                " LIKE ?";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{"%" + staffName + "%"});
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        List<HRMS> hrmsList = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                HRMS hrms = gson.fromJson(c.getString(c.getColumnIndex(KEY_HRMS_INFO)),
                        new TypeToken<HRMS>() {
                        }.getType());
                hrmsList.add(hrms);
            } while (c.moveToNext());
        }
        c.close();
        return hrmsList;
    }

    /**
     * Deletes any row with the same employee id before inserting, so a re-sent staff member
     * replaces the old entry instead of adding a second one.
     */
    public long addHRMSStaff(HRMS hrms) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_HRMS + " WHERE " + KEY_HRMS_STAFF_ID +
                 " = ?", new Object[]{String.valueOf(hrms.getEmpId())});

        ContentValues cvalues = new ContentValues();
        cvalues.put(KEY_HRMS_STAFF_NAME, hrms.getName());
        cvalues.put(KEY_HRMS_STAFF_ID, hrms.getEmpId());
        cvalues.put(KEY_HRMS_INFO, gson.toJson(hrms));
        return db.insert(TABLE_HRMS, null, cvalues);
    }

}
