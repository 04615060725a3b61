/*
 * Defines integer request ids and a static table, urlMap, that turns each id into a UrlParams
 * holding a complete server url, a tag string and a method int of 0 or 1. When the class loads,
 * the base address is read once from the LocalStorage singleton. The static block then appends
 * each endpoint path to that address and stores the result under its id. Code that needs a request
 * picks an id constant and calls urlMap.get to obtain the url and method, so an id only resolves
 * if the static block puts it. BASE_URL must be set before that block runs, and Java's textual
 * order of static initialisation ensures this here.
 */
package com.alvenix.doctor.engine.net;

import com.alvenix.doctor.engine.LocalStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so the class is used through its constants and urlMap rather than
 * through instances.
 */
public class NetworkConstants {



    /**
     * Read once, on first load of the class, through the LocalStorage singleton. Java runs static
     * initialisers in textual order, so this field is set before the static block below
     * concatenates it. Moving it below that block would leave it null there, and every url would
     * then start with the text null. A change to the stored address after loading does not reach
     * urlMap, because each url string is built only once.
     */
    private static final String BASE_URL = LocalStorage.getInstance().getIPAddress("BASE");
    /**
     * Also read once at class load, but it is public and no entry in urlMap is built from it; it
     * is exposed as a constant in its own right.
     */
    public static final String CHAT_URL = LocalStorage.getInstance().getIPAddress("CHAT");
    /**
     * Each int below is a key into urlMap. The numbers are identifiers, not positions, so their
     * order in the file need not follow their values. If two constants shared one value, the later
     * put in the static block would replace the earlier entry.
     */
    public static final int REGISTER_DOCTOR_URL = 0;
    public static final int CREATE_APPOINTMENTS_URL =1;
    public static final int GET_APPOINTMENTS_URL = 2;
    public static final int GET_PATIENT_CONSULTED_RECORDS_INCLUDIN_REFERED_URL = 3; //get consulted records list for a patient
    public static final int UPDATE_CONSULTATION_URL = 4;
    public static final int GET_DRUGS_URL = 5;
    public static final int ADD_DRUGS_URL = 6;
    public static final int GET_CALENDAR_INFO_NEW = 7;
    public static final int DELETE_APPOINTMENTS_URL = 8;
    public static final int GET_OBSERVATIONS_URL = 9;
    public static final int GET_PATIENT_NOTES_URL = 10;
    public static final int ADD_OBSERVATION_URL = 11;
    public static final int ADD_PATIENT_NOTES_URL = 12;
    public static final int REGISTER_HOSPITAL_URL = 13;
    public static final int DELETE_ALL_APPOINTMENTS_URL = 14;
    /**
     * Numbered 17 although it is declared before 15 and 16; lookups depend only on the value, so
     * declaration order has no effect.
     */
    public static final int CANCEL_PATIENT_APPOINTMENT_URL = 17;
    public static final int REGISTER_PATIENT_URL = 15;
    public static final int GET_PATIENT_LIST_FOR_DOC_URL = 16;
    public static final int DELETE_DRUGS_URL = 18;
    public static final int DELETE_PATIENT_NOTES_URL = 19;
    public static final int DELETE_OBSERVATION_URL = 20;
    public static final int LOGIN_DOCTOR_URL = 21;
    public static final int CHANGE_PASSWORD_URL = 22;
    public static final int GET_CONSULT_STATS_URL = 23;
    public static final int GET_DRUG_FREQS_URL = 24;
    public static final int GET_DRUG_DURATIONS_URL = 25;
    public static final int ADD_FREQUENCY_URL = 26;
    public static final int ADD_DURATION_URL = 27;
    public static final int GET_DRUG_STATS_URL = 28;
    public static final int DELETE_FREQUENCY_URL = 29;
    public static final int UPDATE_NURSE_ACCESS_URL = 30;
    public static final int UPDATE_PAT_LAB_TEST_URL = 31;
    public static final int GET_PAT_LAB_TESTS_URL = 32;
    public static final int SET_PRINT_OPTION_URL = 33;
    public static final int GET_PRINT_OPTION_URL = 34;
    public static final int GET_DOCTOR_URL = 35;
    public static final int SAVE_PATIENT_URL = 36;
    public static final int SET_PATIENT_ARRIVAL_URL = 37;
    public static final int UPDATE_DOCTOR_URL = 38;
    public static final int GET_PAT_VITAL_SIGNS_URL = 39;
    public static final int UPDATE_PAT_VITAL_SIGNS_URL = 40;
    public static final int BOOK_SLOT_URL = 41;
    public static final int BOOK_QUICK_SLOT_URL = 42;
    public static final int DELETE_CANCL_APPOINTMENTS_URL = 43;
    public static final int ADD_HOSP_BILLING_URL = 44;
    public static final int GET_HOSPITAL_URL = 45;
    public static final int SET_DOC_APPOINTMENT_MESSAGE_URL = 46;
    public static final int GET_MODIFIED_APPOINTMENTS_URL = 47;
    public static final int GET_PATIENT_URL = 48;
    /**
     * The ids jump from 48 to 50 here, because 49 is held by GET_BILL_BYID further down.
     */
    public static final int GET_CONSULT_BILL_STATS_URL = 50;
    public static final int GET_CONSULT_BILL_SUM_STATS_URL = 51;
    public static final int SET_DOC_CONS_FEES_URL = 52;
    public static final int GET_PAID_APPOS_URL = 53;
    public static final int GET_PRINT_TEMPLATE_URL = 54;
    public static final int SET_PRINT_TEMPLATE_URL = 55;
    public static final int GET_PRINT_TEMPLATE_ALL_URL = 56;
    public static final int GET_HOSP_PAT_CREDIT_URL = 57;
    public static final int TRANSFER_HOSP_CREDIT_URL = 58;
    public static final int GET_MY_APPOINTMENTS_URL = 59;
    public static final int GET_CHAT_LIST_URL = 60;
    public static final int GET_CHAT_URL = 61;
    public static final int CREATE_CHAT_SESSION = 62;
    public static final int GET_CHAT_UNREAD_URL = 63;
    public static final int MARK_DELETE_APPOINTMENT_URL = 64;
    public static final int MARK_DELETE_APPOINTMENTS_URL = 65;
    public static final int GET_VITAL_TEMPLATE_URL = 66;
    public static final int SET_FCM_URL = 67;
    public static final int GET_PHARMA_AVAILABLE_STOCK_URL = 68;
    public static final int GET_PHARMA_MEDICINE_URL = 69;
    public static final int SAVE_PAT_MEDICAL_CERT_URL = 70;
    public static final int GET_PAT_MEDICAL_CERT_URL = 71;
    public static final int ADD_PHARMA_MEDICINE_URL = 72;
    public static final int NEW_PHARMA_MEDICINE_URL = 73;
    public static final int RENAME_DRUGDB_MEDICINE_URL = 74;
    public static final int GET_DIAGNOSTIC_TEMPLATE_URL = 75;
    public static final int ADD_DIAGNOSTIC_TEMPLATE_URL = 76;
    public static final int DELETE_DIAGNOSTIC_TEMPLATE_URL = 77;
    public static final int GET_PATIENTS_BY_IDS_URL = 78;
    public static final int GET_PATIENTS_BY_DIAGNOSTCS_URL = 79;
    public static final int SET_PATIENT_DIAGNOSTCS_HISTORY_URL = 80;
    public static final int UPDATE_FREQUENCY_URL = 81;
    public static final int DELETE_CHAT_URL = 82;
    public static final int ADD_VITAL_TEMPLATE_URL = 83;
    public static final int REMOVE_VITAL_TEMPLATE_URL = 84;
    public static final int MIGRATE_ACCOUNT_URL = 85;
    public static final int GET_PHARMA_SUMMARY_REPORT_URL = 86;
    public static final int GET_MONTHLY_PHR = 87;
    public static final int GET_PHARMA_SALES_TO_PAT = 88;
    public static final int GET_PATIENT_LIST_FOR_HOSP_UPD_URL = 89;
    public static final int GET_BILLING_SUMMARY = 90;
    public static final int GET_IP_BILLING_URL = 91;
    public static final int GET_LAB_TEST_TEMPLATES_URL = 92;
    public static final int ADD_PAT_LAB_TEST_URL = 93;
    public static final int UPDATE_VACCINATION_URL = 94;
    public static final int GET_PENDING_VACCINATION_REPORT = 95;
    public static final int GET_COMMON_DATA = 96;
    public static final int MODIFY_PHR = 97;
    public static final int DELETE_BILL = 98;
    public static final int SAVE_FREQ_DURATION = 99;
    /**
     * Value 49 fills the gap between GET_PATIENT_URL and GET_CONSULT_BILL_STATS_URL. When adding a
     * new id, pick a value not already used anywhere in this class, since the map keys on the
     * number alone.
     */
    public static final int GET_BILL_BYID = 49;
    public static final int GET_PATIENT_BYPHONE = 100;
    public static final int GET_ALVENIX_DOCTORS = 101;
    public static final int POST_REFER_DOCTOR = 102;
    public static final int GET_PATIENT_LIST_FOR_SU_URL = 103;
    /**
     * Last id in the lower block. The next ids start at 200, which leaves 105 to 199 free for new
     * requests outside the IP group.
     */
    public static final int MODIFY_PHR_HISTORY = 104;
    //ip urls
    public static final int GET_IP_ROOM_AVAILABILITY_URL = 203;
    /**
     * The IP ids fall between 200 and 233 but are declared out of numeric order, and 201 and 215
     * are not given to any constant.
     */
    public static final int SET_IP_ALLOCATE_ROOM_URL = 204;
    public static final int SET_IP_DEALLOCATE_ROOM_URL = 205;
    public static final int UPDATE_IP_ROOM_END_DATE_URL = 206;
    public static final int UPDATE_IP_PARAM_STATUS_URL = 207;
    public static final int GET_IP_HOSP_ROOM_TEMPLATE_LIST_URL = 208;
    public static final int SET_IP_NEW_ADMISSION_URL = 209;
    public static final int GET_IP_HOSP_DRUG_TEMPLATES_URL = 210;
    public static final int GET_IPOBSERVATIONS_URL = 211;
    public static final int GET_IPDURATIONS_URL = 212;
    public static final int GET_IPFREQS_URL = 213;
    public static final int ADD_IPNEW_DRUG_TO_TEMPLATE_URL = 214;
    /**
     * ADD, DELETE and GET for the same template group take 230, 231 and 229, so neighbouring names
     * do not imply neighbouring values.
     */
    public static final int ADD_IPCS_TEMPLATE_URL = 230;
    public static final int DELETE_IPCS_TEMPLATE_URL = 231;
    public static final int GET_IPCS_TEMPLATE_URL = 229;
    public static final int ADD_IPOBSERVATION_URL = 233;
    public static final int GET_IPPHR_URL = 232;
    public static final int ADD_IPFREQUENCY_URL = 216;
    public static final int ADD_IPDURATION_URL = 217;
    public static final int DELETE_IPDURATION_URL = 222;
    public static final int DELETE_IPDRUGS_URL = 218;
    public static final int DELETE_IPOBSERVATION_URL = 219;
    public static final int DELETE_IPFREQUENCY_URL = 220;
    public static final int SET_IP_NEW_PHR_URL = 221;
    public static final int DELETE_IPSERVICETYPE_TEMPLATE_URL = 225;
    public static final int ADD_IPSERVICETYPE_TEMPLATE_URL = 224;
    public static final int GET_IPSERVICETYPE_TEMPLATE_URL = 223;
    public static final int ADD_IPSERVICES_URL = 226;
    public static final int DELETE_IPSERVICS_URL = 227;
    public static final int ADD_IPVITAL_URL = 228;
    /**
     * These two take 200 and 202, the lowest values in the IP range, although they are declared
     * last.
     */
    public static final int GET_IP_DR_ALL_RESERVATION_URL = 200;
    public static final int GET_IP_PAT_RECORD_URL = 202;

    /**
     * Public, static and not final, so any code can read, add or replace entries at runtime. It is
     * a plain HashMap with no synchronisation, and get returns null for an int that was never put.
     */
    public static Map<Integer, UrlParams> urlMap = new HashMap<>();

    static {
        // Each entry joins BASE_URL and a path by plain concatenation with no separator added, so
        // the stored base address must supply any slash before the path. For example,
        // REGISTER_DOCTOR_URL maps to the base followed by doctorRegister/ with method 1. This
        // first line names UrlParams through the outer class, while later lines use the simple
        // name; both refer to the same nested class.
        urlMap.put(REGISTER_DOCTOR_URL, new NetworkConstants.UrlParams(BASE_URL + "doctorRegister/", "REGISTER_DOCTOR_URL", 1));
        urlMap.put(LOGIN_DOCTOR_URL, new UrlParams(BASE_URL + "login/", "LOGIN_DOCTOR_URL", 1));
        urlMap.put(CHANGE_PASSWORD_URL, new UrlParams(BASE_URL + "changePassword/", "CHANGE_PASSWORD_URL", 1));
        urlMap.put(CREATE_APPOINTMENTS_URL, new UrlParams(BASE_URL + "doctorMakeSlots/", "CREATE_APPOINTMENTS_URL", 1));
        urlMap.put(DELETE_APPOINTMENTS_URL, new UrlParams(BASE_URL + "doctorDeleteBooking/", "DELETE_APPOINTMENTS_URL", 1));
        // Entries that fetch data, like this one, usually pass 0 as the method, and entries that
        // add, update or delete usually pass 1. The choice is made per entry, though.
        // GET_DOCTOR_URL, GET_HOSPITAL_URL, GET_PATIENTS_BY_IDS_URL and the stats lookups pass 1,
        // while DELETE_CHAT_URL passes 0.
        urlMap.put(GET_APPOINTMENTS_URL, new UrlParams(BASE_URL + "doctorAppointment/", "GET_APPOINTMENTS_URL", 0));
        urlMap.put(GET_MODIFIED_APPOINTMENTS_URL, new UrlParams(BASE_URL + "doctorModifiedAppointmentDoctor/", "GET_MODIFIED_APPOINTMENTS_URL", 0));
        urlMap.put(UPDATE_CONSULTATION_URL, new UrlParams(BASE_URL + "patientUpdateConsult/", "UPDATE_CONSULTATION_URL", 1));
        urlMap.put(GET_DRUGS_URL, new UrlParams(BASE_URL + "drug/", "GET_DRUGS_URL", 0));
        urlMap.put(GET_OBSERVATIONS_URL, new UrlParams(BASE_URL + "observation/", "GET_OBSERVATIONS_URL", 0));
        urlMap.put(GET_PATIENT_NOTES_URL, new UrlParams(BASE_URL + "patientNotes/", "GET_PATIENT_NOTES_URL", 0));
        urlMap.put(ADD_DRUGS_URL, new UrlParams(BASE_URL + "drugAddData/", "ADD_DRUGS_URL", 1));
        urlMap.put(ADD_PATIENT_NOTES_URL, new UrlParams(BASE_URL + "patientNotesAddData/", "ADD_PATIENT_NOTES_URL", 1));
        urlMap.put(ADD_OBSERVATION_URL, new UrlParams(BASE_URL + "observationAddData/", "ADD_OBSERVATION_URL", 1));
        urlMap.put(DELETE_DRUGS_URL, new UrlParams(BASE_URL + "drugRemoveData/", "DELETE_DRUGS_URL", 1));
        urlMap.put(DELETE_PATIENT_NOTES_URL, new UrlParams(BASE_URL + "patientNotesRemoveData/", "DELETE_PATIENT_NOTES_URL", 1));
        urlMap.put(DELETE_OBSERVATION_URL, new UrlParams(BASE_URL + "observationRemoveData/", "DELETE_OBSERVATION_URL", 1));
        urlMap.put(REGISTER_HOSPITAL_URL, new UrlParams(BASE_URL + "hospitalRegister/", "REGISTER_HOSPITAL_URL", 1));
        urlMap.put(DELETE_ALL_APPOINTMENTS_URL, new UrlParams(BASE_URL + "doctorDeleteBookingAll/", "DELETE_ALL_APPOINTMENTS_URL", 1));
        urlMap.put(CANCEL_PATIENT_APPOINTMENT_URL, new UrlParams(BASE_URL + "patientCancelSlot/", "CANCEL_PATIENT_APPOINTMENT_URL", 1));
        urlMap.put(REGISTER_PATIENT_URL, new UrlParams(BASE_URL + "patientRegister/", "REGISTER_PATIENT_URL", 1));
        urlMap.put(GET_PATIENT_LIST_FOR_DOC_URL, new UrlParams(BASE_URL + "docPatient4/", "GET_PATIENT_LIST_FOR_DOC_URL", 0));
        urlMap.put(GET_CONSULT_STATS_URL, new UrlParams(BASE_URL + "statsGetConsultChanged/", "GET_CONSULT_STATS_URL", 1));
        urlMap.put(GET_DRUG_FREQS_URL, new UrlParams(BASE_URL + "drugFrequency/", "GET_DRUG_FREQS_URL", 0));
        urlMap.put(GET_DRUG_DURATIONS_URL, new UrlParams(BASE_URL + "drugDuration/", "GET_DRUG_DURATIONS_URL", 0));
        urlMap.put(ADD_FREQUENCY_URL, new UrlParams(BASE_URL + "drugFrequencyAddData/", "ADD_FREQUENCY_URL", 1));
        urlMap.put(DELETE_FREQUENCY_URL, new UrlParams(BASE_URL + "drugFrequencyRemoveData/", "DELETE_FREQUENCY_URL", 1));
        urlMap.put(ADD_DURATION_URL, new UrlParams(BASE_URL + "drugDurationAddData/", "ADD_DURATION_URL", 1));
        urlMap.put(GET_DRUG_STATS_URL, new UrlParams(BASE_URL + "statsGetDrugChanged/", "GET_DRUG_STATS_URL", 1));
        urlMap.put(UPDATE_NURSE_ACCESS_URL, new UrlParams(BASE_URL + "doctorUpdateNurseAccess/", "UPDATE_NURSE_ACCESS_URL", 1));
        urlMap.put(GET_DOCTOR_URL, new UrlParams(BASE_URL + "doctorOne/", "GET_DOCTOR_URL", 1));
        urlMap.put(SAVE_PATIENT_URL, new UrlParams(BASE_URL + "patientSave/", "SAVE_PATIENT_URL", 1));
        urlMap.put(UPDATE_PAT_LAB_TEST_URL, new UrlParams(BASE_URL + "patientLabTestUpdateData/", "UPDATE_PAT_LAB_TEST_URL", 1));
        urlMap.put(GET_PAT_LAB_TESTS_URL, new UrlParams(BASE_URL + "patientLabTest/", "GET_PAT_LAB_TESTS_URL", 0));
        urlMap.put(GET_PRINT_OPTION_URL, new UrlParams(BASE_URL + "printOptionGet/", "GET_PRINT_OPTION_URL", 0));
        urlMap.put(SET_PRINT_OPTION_URL, new UrlParams(BASE_URL + "printOptionSet/", "SET_PRINT_OPTION_URL", 1));
        urlMap.put(SET_PATIENT_ARRIVAL_URL, new UrlParams(BASE_URL + "patientSetArrivalStatus/", "SET_PATIENT_ARRIVAL_URL", 1));
        urlMap.put(UPDATE_DOCTOR_URL, new UrlParams(BASE_URL + "doctorUpdate/", "UPDATE_DOCTOR_URL", 1));
        urlMap.put(UPDATE_PAT_VITAL_SIGNS_URL, new UrlParams(BASE_URL + "patientVitalSignUpdate/", "UPDATE_PAT_VITAL_SIGNS_URL", 1));
        // A separate id and path from DELETE_APPOINTMENTS_URL and DELETE_ALL_APPOINTMENTS_URL, so
        // each of the three deletions reaches its own endpoint.
        urlMap.put(DELETE_CANCL_APPOINTMENTS_URL, new UrlParams(BASE_URL + "doctorDeleteBookingCancel/", "DELETE_CANCL_APPOINTMENTS_URL", 1));
        urlMap.put(GET_HOSPITAL_URL, new UrlParams(BASE_URL + "hospital/", "GET_HOSPITAL_URL", 1));
        urlMap.put(GET_PATIENT_URL, new UrlParams(BASE_URL + "patient/", "GET_PATIENT_URL", 0));
        urlMap.put(SET_DOC_APPOINTMENT_MESSAGE_URL, new UrlParams(BASE_URL + "doctorBookingMessage/", "SET_DOC_APPOINTMENT_MESSAGE_URL", 1));
        urlMap.put(GET_CONSULT_BILL_STATS_URL, new UrlParams(BASE_URL + "statsGetConsBill/", "GET_CONSULT_BILL_STATS_URL", 1));
        urlMap.put(GET_CONSULT_BILL_SUM_STATS_URL, new UrlParams(BASE_URL + "statsGetConsBillSum/", "GET_CONSULT_BILL_SUM_STATS_URL", 1));
        urlMap.put(SET_DOC_CONS_FEES_URL, new UrlParams(BASE_URL + "doctorConsFees/", "SET_DOC_CONS_FEES_URL", 1));
        urlMap.put(GET_PAID_APPOS_URL, new UrlParams(BASE_URL + "doctorPaidBookings/", "GET_PAID_APPOS_URL", 0));
        urlMap.put(GET_PRINT_TEMPLATE_URL, new UrlParams(BASE_URL + "printTemplateGet/", "GET_PRINT_TEMPLATE_URL", 0));
        urlMap.put(SET_PRINT_TEMPLATE_URL, new UrlParams(BASE_URL + "printTemplateSet/", "  SET_PRINT_TEMPLATE_URL", 1));
        urlMap.put(GET_PRINT_TEMPLATE_ALL_URL, new UrlParams(BASE_URL + "printTemplateGetAll/", "GET_PRINT_TEMPLATE_ALL_URL", 0));
        urlMap.put(GET_HOSP_PAT_CREDIT_URL, new UrlParams(BASE_URL + "hospitalCredit/", "GET_HOSP_PAT_CREDIT_URL", 0));
        urlMap.put(TRANSFER_HOSP_CREDIT_URL, new UrlParams(BASE_URL + "hospitalTransferCredit/", "TRANSFER_HOSP_CREDIT_URL", 1));
        // The chat list, messages and unread count are built on BASE_URL like every other entry in
        // this block, not on CHAT_URL.
        urlMap.put(GET_CHAT_LIST_URL, new UrlParams(BASE_URL + "chatDocMessageList/", "GET_CHAT_LIST_URL", 0));
        urlMap.put(GET_CHAT_URL, new UrlParams(BASE_URL + "chatMessage/", "GET_CHAT_URL", 0));
        urlMap.put(CREATE_CHAT_SESSION, new UrlParams(BASE_URL + "chatCreateSession/", "CREATE_CHAT_SESSION", 1));
        urlMap.put(GET_CHAT_UNREAD_URL, new UrlParams(BASE_URL + "chatUnreadMessages/", "GET_CHAT_UNREAD_URL", 0));
        urlMap.put(MARK_DELETE_APPOINTMENT_URL, new UrlParams(BASE_URL + "doctorBookingMarkDeleteBySlot/", "MARK_DELETE_APPOINTMENT_URL", 1));
        urlMap.put(MARK_DELETE_APPOINTMENTS_URL, new UrlParams(BASE_URL + "doctorBookingMarkDelete/", "MARK_DELETE_APPOINTMENTS_URL", 1));
        urlMap.put(GET_VITAL_TEMPLATE_URL, new UrlParams(BASE_URL + "doctorVitalTemplate/", "GET_VITAL_TEMPLATE_URL", 0));
        urlMap.put(GET_PAT_VITAL_SIGNS_URL, new UrlParams(BASE_URL + "patientVitalSign/", "GET_PAT_VITAL_SIGNS_URL", 0));
        urlMap.put(SET_FCM_URL, new UrlParams(BASE_URL + "setFcmId/", "SET_FCM_URL", 1));
        urlMap.put(GET_PHARMA_MEDICINE_URL, new UrlParams(BASE_URL + "pharmaGetMedicine/", "GET_PHARMA_MEDICINE_URL", 0));
        urlMap.put(SAVE_PAT_MEDICAL_CERT_URL, new UrlParams(BASE_URL + "addPatMedicalCerti/", "SAVE_PAT_MEDICAL_CERT_URL", 1));
        urlMap.put(GET_PAT_MEDICAL_CERT_URL, new UrlParams(BASE_URL + "getPatMedicalCerti/", "GET_PAT_MEDICAL_CERT_URL", 0));
        urlMap.put(ADD_PHARMA_MEDICINE_URL, new UrlParams(BASE_URL + "pharmaAddMedicineByDr/", "ADD_PHARMA_MEDICINE_URL", 1));
        urlMap.put(NEW_PHARMA_MEDICINE_URL, new UrlParams(BASE_URL + "pharmaNewPharmaMedicines/", "NEW_PHARMA_MEDICINE_URL", 1));
        urlMap.put(RENAME_DRUGDB_MEDICINE_URL, new UrlParams(BASE_URL + "renameMedicineDrugRef/", "RENAME_DRUGDB_MEDICINE_URL", 1));
        urlMap.put(GET_DIAGNOSTIC_TEMPLATE_URL, new UrlParams(BASE_URL + "diagnosticTemplate/", "GET_PATIENT_NOTES_URL", 0));
        urlMap.put(ADD_DIAGNOSTIC_TEMPLATE_URL, new UrlParams(BASE_URL + "addDiagnosticTemplate/", "ADD_PATIENT_NOTES_URL", 1));
        urlMap.put(DELETE_DIAGNOSTIC_TEMPLATE_URL, new UrlParams(BASE_URL + "RemoveDiagnosticTemplate/", "DELETE_PATIENT_NOTES_URL", 1));
        urlMap.put(GET_PATIENTS_BY_IDS_URL, new UrlParams(BASE_URL + "patientsbyIdList/", "GET_PATIENTS_BY_IDS_URL", 1));
        urlMap.put(GET_PATIENTS_BY_DIAGNOSTCS_URL, new UrlParams(BASE_URL + "patientsbyDiagnostics/", "GET_PATIENTS_BY_DIAGNOSTCS_URL", 1));
        urlMap.put(SET_PATIENT_DIAGNOSTCS_HISTORY_URL, new UrlParams(BASE_URL + "savePatientDH/", "SET_PATIENT_DIAGNOSTCS_HISTORY_URL", 1));
        urlMap.put(UPDATE_FREQUENCY_URL, new UrlParams(BASE_URL + "drugFrequencyUpdateData/", "UPDATE_FREQUENCY_URL", 1));
        urlMap.put(DELETE_CHAT_URL, new UrlParams(BASE_URL + "deleteMessage/", "DELETE_CHAT_URL", 0));
        urlMap.put(ADD_VITAL_TEMPLATE_URL, new UrlParams(BASE_URL + "addVitalTemplate/", "ADD_VITAL_TEMPLATE_URL", 1));
        urlMap.put(REMOVE_VITAL_TEMPLATE_URL, new UrlParams(BASE_URL + "removeVitalTemplate/", "REMOVE_VITAL_TEMPLATE_URL", 1));
        urlMap.put(MIGRATE_ACCOUNT_URL, new UrlParams(BASE_URL + "patientAccountMigrate/", "MIGRATE_ACCOUNT_URL", 1));
        urlMap.put(GET_PHARMA_AVAILABLE_STOCK_URL, new UrlParams(BASE_URL + "getpharmaAvailable2/", "GET_PHARMA_AVAILABLE_STOCK_URL", 0));
        urlMap.put(GET_PHARMA_SUMMARY_REPORT_URL, new UrlParams(BASE_URL + "pharmaSummaryReports/", "GET_PHARMA_SUMMARY_REPORT_URL", 0));
        urlMap.put(GET_MONTHLY_PHR, new UrlParams(BASE_URL + "getMonthlyRecords/", "GET_MONTHLY_PHR", 0));
        urlMap.put(GET_PHARMA_SALES_TO_PAT, new UrlParams(BASE_URL + "pharmaSalesForPatient/", "GET_PHARMA_SALES_TO_PAT", 0));
        urlMap.put(GET_BILLING_SUMMARY, new UrlParams(BASE_URL + "hospGetBillingSummary/", "GET_BILLING_SUMMARY", 0));
        urlMap.put(GET_IP_BILLING_URL, new UrlParams(BASE_URL + "hospGetBillingData/", "GET_IP_BILLING_URL", 0));
        urlMap.put(GET_LAB_TEST_TEMPLATES_URL, new UrlParams(BASE_URL + "labTest/", "GET_LAB_TEST_TEMPLATES_URL", 0));
        urlMap.put(ADD_PAT_LAB_TEST_URL, new UrlParams(BASE_URL + "patientLabTestAddData/", "ADD_PAT_LAB_TEST_URL", 1));
        urlMap.put(GET_PENDING_VACCINATION_REPORT, new UrlParams(BASE_URL + "pendingVaccinations/", "GET_PENDING_VACCINATION_REPORT", 0));
        urlMap.put(UPDATE_VACCINATION_URL, new UrlParams(BASE_URL + "updateVaccination/", "UPDATE_VACCINATION_URL", 1));
        urlMap.put(GET_COMMON_DATA, new UrlParams(BASE_URL + "genericGet/", "GET_COMMON_DATA", 0));
        urlMap.put(MODIFY_PHR, new UrlParams(BASE_URL + "modifyOPDPhr/", "MODIFY_PHR", 1));

        // From here to the end of the block, entries are not grouped by id value. The order of put
        // calls only matters when the same key is put more than once, and in that case the value
        // put later is kept.
        urlMap.put(GET_BILL_BYID, new UrlParams(BASE_URL + "hospBillById/", "GET_BILL_BYID", 0));
        urlMap.put(ADD_HOSP_BILLING_URL, new UrlParams(BASE_URL + "hospAddBillingData/", "ADD_HOSP_BILLING_URL", 1));
        urlMap.put(GET_CALENDAR_INFO_NEW, new UrlParams(BASE_URL + "getCalendarInfo/", "GET_CALENDAR_INFO_NEW", 0));
        urlMap.put(DELETE_BILL, new UrlParams(BASE_URL + "hospDeleteBillingData/", "DELETE_BILL", 1));
        urlMap.put(SAVE_FREQ_DURATION, new UrlParams(BASE_URL + "drugSetdDataFreqencyDuration/", "SAVE_FREQ_DURATION", 1));
        urlMap.put(BOOK_SLOT_URL, new UrlParams(BASE_URL + "patientRegisterSlot/", "BOOK_SLOT_URL", 1));
        urlMap.put(BOOK_QUICK_SLOT_URL, new UrlParams(BASE_URL + "patientRegisterSlotQuick/", "BOOK_QUICK_SLOT_URL", 1));

        //IP URL
        urlMap.put(GET_IP_ROOM_AVAILABILITY_URL, new UrlParams(BASE_URL + "IPcheckRoomAvailability/", "GET_IP_ROOM_AVAILABILITY_URL", 0));
        // The IP entries use the same base address. Their paths mix letter case, for example IP,
        // ip and ipphr prefixes, and each path is kept exactly as written, since nothing here
        // changes it.
        urlMap.put(SET_IP_ALLOCATE_ROOM_URL, new UrlParams(BASE_URL + "IPallocateRoom/", "SET_IP_ALLOCATE_ROOM_URL", 1));
        urlMap.put(SET_IP_DEALLOCATE_ROOM_URL, new UrlParams(BASE_URL + "IPdeAllocateRoom/", "SET_IP_DEALLOCATE_ROOM_URL", 1));
        urlMap.put(UPDATE_IP_ROOM_END_DATE_URL, new UrlParams(BASE_URL + "IPupdateRoomEndDate/", "UPDATE_IP_ROOM_END_DATE_URL", 1));
        urlMap.put(UPDATE_IP_PARAM_STATUS_URL, new UrlParams(BASE_URL + "IPChangeIPParams/", "UPDATE_IP_PARAM_STATUS_URL", 1));
        urlMap.put(GET_IP_HOSP_ROOM_TEMPLATE_LIST_URL, new UrlParams(BASE_URL + "IPHospRoomTemplate/", "GET_IP_HOSP_ROOM_TEMPLATE_LIST_URL", 0));
        urlMap.put(SET_IP_NEW_ADMISSION_URL, new UrlParams(BASE_URL + "IPnewAdmission/", "SET_IP_NEW_ADMISSION_URL", 1));
        urlMap.put(GET_IP_HOSP_DRUG_TEMPLATES_URL, new UrlParams(BASE_URL + "IPHospDrugTemplate/", "GET_IP_HOSP_DRUG_TEMPLATES_URL", 0));
        urlMap.put(GET_IPOBSERVATIONS_URL, new UrlParams(BASE_URL + "ipphrobservation/", "GET_IPOBSERVATIONS_URL", 0));
        urlMap.put(GET_IPDURATIONS_URL, new UrlParams(BASE_URL + "ipphrDrugDuration/", "GET_IPDURATIONS_URL", 0));
        urlMap.put(GET_IPFREQS_URL, new UrlParams(BASE_URL + "ipphrDrugFrequency/", "GET_IPFREQS_URL", 0));
        urlMap.put(ADD_IPNEW_DRUG_TO_TEMPLATE_URL, new UrlParams(BASE_URL + "ipAddNewDrugsToTemplate/", "ADD_IPNEW_DRUG_TO_TEMPLATE_URL", 1));
        urlMap.put(ADD_IPOBSERVATION_URL, new UrlParams(BASE_URL + "ipobservationAddData/", "ADD_IPOBSERVATION_URL", 1));

        // The IP frequency and duration requests have their own ids and paths, separate from
        // ADD_FREQUENCY_URL and ADD_DURATION_URL above, so changing one group does not affect the
        // other.
        urlMap.put(ADD_IPFREQUENCY_URL, new UrlParams(BASE_URL + "ipdrugFrequencyAddData/", "ADD_IPFREQUENCY_URL", 1));
        urlMap.put(ADD_IPDURATION_URL, new UrlParams(BASE_URL + "ipdrugDurationAddData/", "ADD_IPDURATION_URL", 1));

        urlMap.put(DELETE_IPDURATION_URL, new UrlParams(BASE_URL + "ipdrugDurationRemoveData/", "DELETE_IPDURATION_URL", 1));
        urlMap.put(DELETE_IPDRUGS_URL, new UrlParams(BASE_URL + "ipdrugRemoveData/", "DELETE_IPDRUGS_URL", 1));
        urlMap.put(DELETE_IPOBSERVATION_URL, new UrlParams(BASE_URL + "ipobservationRemoveData/", "DELETE_IPOBSERVATION_URL", 1));
        urlMap.put(DELETE_IPFREQUENCY_URL, new UrlParams(BASE_URL + "ipdrugFrequencyRemoveData/", "DELETE_IPFREQUENCY_URL", 1));

        urlMap.put(SET_IP_NEW_PHR_URL, new UrlParams(BASE_URL + "ipAddPhr/", "SET_IP_NEW_PHR_URL", 1));
        urlMap.put(DELETE_IPSERVICETYPE_TEMPLATE_URL, new UrlParams(BASE_URL + "ipServiceRefRemoveData/", "DELETE_IPSERVICETYPE_TEMPLATE_URL", 1));
        urlMap.put(ADD_IPSERVICES_URL, new UrlParams(BASE_URL + "ipServiceAddData/", "ADD_IPSERVICES_URL", 1));

        urlMap.put(DELETE_IPSERVICS_URL, new UrlParams(BASE_URL + "ipServiceRemoveData/", "DELETE_IPSERVICS_URL", 1));
        urlMap.put(ADD_IPVITAL_URL, new UrlParams(BASE_URL + "IPaddVitals/", "ADD_IPVITAL_URL", 1));
        urlMap.put(GET_IPCS_TEMPLATE_URL, new UrlParams(BASE_URL + "ipGetCSTemplats/", "GET_IPCS_TEMPLATE_URL", 0));
        urlMap.put(ADD_IPCS_TEMPLATE_URL, new UrlParams(BASE_URL + "ipCSAddData/", "ADD_IPCS_TEMPLATE_URL", 1));
        urlMap.put(DELETE_IPCS_TEMPLATE_URL, new UrlParams(BASE_URL + "ipCSDeleteData/", "DELETE_IPCS_TEMPLATE_URL", 1));

        urlMap.put(GET_IP_DR_ALL_RESERVATION_URL, new UrlParams(BASE_URL + "IPgetHopsAllReservations/", "GET_IP_HOSP_ALL_RESERVATION_URL", 0));
        urlMap.put(GET_IPPHR_URL, new UrlParams(BASE_URL + "ipPHRData/", "GET_IPPHR_URL", 0));
        urlMap.put(GET_IP_PAT_RECORD_URL, new UrlParams(BASE_URL + "IPgetInPatientRecord/", "GET_IP_PAT_RESERVATION_LIST_URL", 0));

        urlMap.put(GET_IP_PAT_RECORD_URL, new UrlParams(BASE_URL + "IPgetInPatientRecord/", "GET_IP_PAT_RESERVATION_LIST_URL", 0));
        // Put with method 0, like the other patient lookups such as GET_PATIENT_URL.
        urlMap.put(GET_PATIENT_BYPHONE, new UrlParams(BASE_URL + "patientByPhone/", "GET_PATIENT_BYPHONE", 0));

        urlMap.put(GET_MY_APPOINTMENTS_URL, new UrlParams(BASE_URL + "patientAppointment/", "GET_MY_APPOINTMENTS_URL", 0));
        // Id 3 is one of the lowest values but is put near the end of the block; placement does
        // not affect lookups.
        urlMap.put(GET_PATIENT_CONSULTED_RECORDS_INCLUDIN_REFERED_URL, new UrlParams(BASE_URL + "patientAppointmentForPatient/", "GET_PATIENT_CONSULTED_RECORDS_INCLUDIN_REFERED_URL", 0));
        urlMap.put(GET_ALVENIX_DOCTORS, new UrlParams(BASE_URL + "getAllDoctors/", "GET_ALVENIX_DOCTORS", 0));
        urlMap.put(POST_REFER_DOCTOR, new UrlParams(BASE_URL + "referDr/", "POST_REFER_DOCTOR", 1));
        urlMap.put(GET_PATIENT_LIST_FOR_HOSP_UPD_URL, new UrlParams(BASE_URL + "hospPatient/", "GET_PATIENT_LIST_FOR_HOSP_UPD_URL", 0));
        urlMap.put(GET_PATIENT_LIST_FOR_SU_URL, new UrlParams(BASE_URL + "anyPatient/", "GET_PATIENT_LIST_FOR_HOSP_UPD_URL", 0));
        urlMap.put(MODIFY_PHR_HISTORY, new UrlParams(BASE_URL + "modifyPhrHistory/", "MODIFY_PHR_HISTORY", 1));
        // The GET and ADD service-type template entries are put here, apart from the DELETE entry
        // placed among the other IP entries; each still resolves through its own id.
        urlMap.put(GET_IPSERVICETYPE_TEMPLATE_URL, new UrlParams(BASE_URL + "ipServiceRefGetData/", "GET_IPSERVICETYPE_TEMPLATE_URL", 0));
        urlMap.put(ADD_IPSERVICETYPE_TEMPLATE_URL, new UrlParams(BASE_URL + "ipServiceRefAddData/", "ADD_IPSERVICETYPE_TEMPLATE_URL", 1));
    }


    /**
     * Value stored for each id in urlMap. Its fields are public and not final, so code holding an
     * instance read from urlMap can change them. The map stores this one object per id, so such a
     * change is seen by every later lookup of that id.
     */
    public static class UrlParams {
        /**
         * Already includes BASE_URL when built in the static block, so the string is complete as
         * stored.
         */
        public String url;
        /**
         * A label passed in with the url; nothing in this class reads it.
         */
        public String tag;
        /**
         * Every entry in the static block passes 0 or 1. This class only stores the value and does
         * not check it.
         */
        public int method;

        /**
         * Package-private, so only classes in com.alvenix.doctor.engine.net can create instances.
         * Any code can still put an existing instance into the public urlMap.
         */
        UrlParams(String url, String tag, int method) {
            this.url = url;
            this.tag = tag;
            this.method = method;
        }
    }
}
