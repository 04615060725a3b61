/*
 * Keeps the doctor's locally stored templates and pharmacy data in step with the server, and
 * pushes single edits back to it. onHandleIntent dispatches on the "action" string extra. Add,
 * update and delete actions send one item through DrugManager. Get actions fetch a list, write it
 * into PatientDb on a new thread, and report progress as local broadcasts on TEMPLATE_SYNC_EVENT.
 * GET_TEMPLATES_SEQUENCIALLY runs steps 0 to 13 as a chain: each step, whether it succeeds, fails
 * or is skipped, calls getAllTemplatesSequentially with the next number. Pharmacy stock is fetched
 * in pages of 300, and each further page is a new intent to this same service.
 */
package com.alvenix.doctor.engine.sync;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.engine.AppointmentManager;
import com.alvenix.doctor.engine.DrugManager;
import com.alvenix.doctor.engine.LabManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugDuration;
import com.alvenix.doctor.engine.data.DrugFrequency;
import com.alvenix.doctor.engine.data.DrugRef;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.PharmaAvailableStock;
import com.alvenix.doctor.engine.data.PharmacyMedicine;
import com.alvenix.doctor.engine.data.SyncTimer;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.ObservationRequest;
import com.alvenix.doctor.engine.json.PatientNotesRequest;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.print.PrintOptions;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.settings.AdvanceSettings;
import com.alvenix.doctor.vitals.vitalTemplate;
import com.alvenix.doctor.vitals.vitalUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An IntentService, so queued intents are handled one at a time on its worker thread. Several
 * network and database callbacks here run on threads the methods start, and can finish after
 * onHandleIntent has returned.
 */
public class DrugSyncService extends IntentService {
    final static String TAG = "DrugSyncService";

    /**
     * Action of the progress broadcasts. STATUS carries STARTED, DONE_SUCCESS or DONE_ERROR, and
     * TEMPLATE_TYPE names the step or list concerned.
     */
    public static final String TEMPLATE_SYNC_EVENT = "TEMPLATE_SYNC_EVENT";
    public static final String STATUS = "STATUS";
    public static final String STARTED = "STARTED";
    public static final String DONE_SUCCESS = "DONE_SUCCESS";
    public static final String DONE_ERROR = "DONE_ERROR";
    public static final String TEMPLATE_TYPE = "TEMPLATE_TYPE";

    /**
     * Values of the "action" extra for fetch requests. Each GET_ value is also sent back as
     * TEMPLATE_TYPE in that fetch's STARTED broadcast.
     */
    public static final String GET_DRUGS = "GET_DRUGS";
    public static final String GET_OBSERVATIONS = "GET_OBS";
    public static final String GET_PAT_NOTES = "GET_NOTES";
    public static final String GET_FREQUENCIES = "GET_FREQUENCIES";

    /**
     * Values of the "action" extra for single-item writes. The item travels as a Parcelable under
     * DRUG_DETAILS, DRUG_DURATION or DRUG_FREQUENCY, or as a String under "obs" or "notes".
     */
    public static final String UPDATE_FREQUENCY = "UPDATE_FREQUENCY";
    public static final String GET_DURATIONS = "GET_DURATIONS";
    public static final String GET_DIAGNOSTIC_TEMPLATES = "GET_DIAGNOSTIC_TEMPLATES";
    public static final String ADD_DURATION = "ADD_DURATION";
    public static final String ADD_FREQUENCY = "ADD_FREQUENCY";
    public static final String ADD_DRUG = "ADD_DRUG";
    public static final String ADD_OBSERVATION = "ADD_OBS";
    public static final String ADD_PAT_NOTES = "ADD_NOTES";

    public static final String DELETE_DRUG = "DELETE_DRUG";
    public static final String DELETE_OBSERVATION = "DELETE_OBS";
    public static final String DELETE_PAT_NOTES = "DELETE_NOTES";
    public static final String DELETE_FREQUENCY = "DELETE_FREQUENCY";
    /**
     * Extra keys for Parcelable payloads. UPDATE_FREQUENCY needs both DRUG_FREQUENCY_ORIG (the old
     * value) and DRUG_FREQUENCY (the new one).
     */
    public static final String DRUG_DETAILS = "DRUG_DETAILS";
    public static final String DRUG_DURATION = "DRUG_DURATION";
    public static final String DRUG_FREQUENCY = "DRUG_FREQUENCY";
    public static final String DRUG_FREQUENCY_ORIG = "DRUG_FREQUENCY_ORIG";

    //get methods
    public static final String GET_PHARMACY_STOCK = "GET_PHARMACY_STOCK";
    public static final String GET_PRINT_OPTIONS = "GET_PRINT_OPTIONS";
    /**
     * Starts the ordered download chain at step 0. The optional boolean extra "forceDownload"
     * wipes local data first.
     */
    public static final String GET_TEMPLATES_SEQUENCIALLY = "GET_TEMPLATES_SEQUENCIALLY";

    /**
     * Action of the per-page stock broadcast sent by the two-argument-plus-event overload of
     * sendResultBroadcast. It carries "result" (true only on the last page) and "syncCount" (rows
     * fetched so far in this run).
     */
    public static final String PHARMA_AVAILABLE_STOCK_DATA_SYNC_FINISHED_EVENT="PHARMA_AVAILABLE_STOCK_SYNCED";

    /**
     * Read when the service instance is created and again after step 0 of a sequential download,
     * so later checks of isLinkwithPharmaDB and isVaccinationTracker see the settings it stored.
     */
    private AdvanceSettings mAdvanceSettings = LocalStorage.getInstance().getAdvanceSettings();
    private Object lock = new Object();

    /**
     * Step numbers for getAllTemplatesSequentially. Each step moves on with sequence+1, so the
     * numbers must stay consecutive, and any value above SEQ_DOWNLOAD_PHARMA_AVAIL ends the chain.
     * Step 0 must come first: it stores the advanced settings, step 1 reloads them into
     * mAdvanceSettings, and steps 2, 12 and 13 read that field.
     */
    static final int SEQ_DOWNLOAD_ADVANCED_SETTINGS=0;
    static final int SEQ_DOWNLOAD_PHARMA_MED=1;
    static final int SEQ_DOWNLOAD_SYNC_PHARMA_TO_DRUG=2;
    static final int SEQ_DOWNLOAD_DRUGDB=3;
    static final int SEQ_DOWNLOAD_OBS=4;
    static final int SEQ_DOWNLOAD_NOTES=5;
    static final int SEQ_DOWNLOAD_FREQUENCY=6;
    static final int SEQ_DOWNLOAD_DURATION=7;
    static final int SEQ_DOWNLOAD_DAIGNOSTICS=8;
    static final int SEQ_DOWNLOAD_VITAL=9;
    static final int SEQ_DOWNLOAD_PRINT_OPTION=10;
    static final int SEQ_DOWNLOAD_LABTEST_TEMPLATES=11;
    static final int SEQ_DOWNLOAD_COMMON_DATA=12;
    static final int SEQ_DOWNLOAD_PHARMA_AVAIL=13;


    /**
     * Sent as the "limit" query parameter. A response holding exactly this many rows is taken to
     * mean another page follows.
     */
    static final int PHARMA_AVAILABLE_STOCK_LIMIT=300;
    static final int PHARMA_SYNC_TIME_OUT=300000;

    /**
     * Action for one page of stock sync. The int extra "skip" gives the row offset and defaults to
     * 0, the first page.
     */
    public static final String PHARMA_AVAILABLE_STOCK_SYNC = "PHARMA_AVAILABLESTOCK_SYNC";

    /**
     * Android creates services through a public no-argument constructor; the string names the
     * worker thread.
     */
    public DrugSyncService() {
        super("DrugSyncService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public DrugSyncService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every intent is expected to carry its operation name under the key "action"; the
        // branches below compare it against the constants.
        String action = intent.getStringExtra("action");

        if (action.equals(GET_TEMPLATES_SEQUENCIALLY)){
            // When true, local tables, timers and settings are cleared first. Every IfEmpty check
            // in the chain then finds empty stores and downloads again, and the stock download
            // starts without a lastSyncTime.
            boolean forceDownload = intent.getBooleanExtra("forceDownload", false);
            if(forceDownload){
                resetAllTimersAndTemplates();
            }
            getAllTemplatesSequentially(SEQ_DOWNLOAD_ADVANCED_SETTINGS);
        }
        else if (action.equals(GET_DRUGS)) {
            // A null callback means no chain step follows. The fetch only writes the rows and
            // sends its broadcasts.
            getAllDrugs(null);
        } else if (action.equals(GET_OBSERVATIONS)) {
            getAllObs(null);
        } else if (action.equals(GET_PAT_NOTES)) {
            getAllNotes(null);
        } else if (action.equals(GET_DIAGNOSTIC_TEMPLATES)) {
            getAllDiagnosticTemplates(null);
        } else if (action.equals(GET_FREQUENCIES)) {
            getAllFrequencies(null);
        } else if (action.equals(GET_DURATIONS)) {
            getAllDurations(null);
        } else if (action.equals(GET_PRINT_OPTIONS)) {
            // Passing 100 as the step number keeps the chain from continuing. Whether options are
            // fetched or already stored, the next call is getAllTemplatesSequentially(101), which
            // is above 13, so only the completion broadcast is sent.
            getPrintOptions(100);
        }
        else if (action.equals(ADD_DRUG)) {
            DrugRef drug = intent.getParcelableExtra(DRUG_DETAILS);
            // The server add is issued first. Then every named medicine in the DrugRef that is not
            // found in the local pharmacy table is posted to the pharmacy medicine endpoint.
            addDrug(drug);
            addMedicinetoPharmaDB(drug);//sync Pharma medicine list with doctor's drug list.
        }
        else if (action.equals(ADD_DURATION)) {
            DrugDuration drugDur = intent.getParcelableExtra(DRUG_DURATION);
            addDuration(drugDur);
        } else if (action.equals(ADD_FREQUENCY)) {
            DrugFrequency drugFreq = intent.getParcelableExtra(DRUG_FREQUENCY);
            addFrequency(drugFreq);
        } else if (action.equals(UPDATE_FREQUENCY)) {
            // Both the original and the updated frequency are passed on to
            // DrugManager.updateFrequencyServer.
            DrugFrequency drugFreqOrig = intent.getParcelableExtra(DRUG_FREQUENCY_ORIG);
            DrugFrequency drugFreqUpdated = intent.getParcelableExtra(DRUG_FREQUENCY);
            updateFrequency(drugFreqOrig, drugFreqUpdated);
        } else if (action.equals(ADD_OBSERVATION)) {
            String obs = intent.getStringExtra("obs");
            addObs(obs);
        } else if (action.equals(ADD_PAT_NOTES)) {
            String notes = intent.getStringExtra("notes");
            addNotes(notes);
        } else if (action.equals(DELETE_DRUG)) {
            DrugRef drug = intent.getParcelableExtra(DRUG_DETAILS);
            deleteDrug(drug);
        } else if (action.equals(DELETE_OBSERVATION)) {
            String obs = intent.getStringExtra("obs");
            deleteObs(obs);
        } else if (action.equals(DELETE_PAT_NOTES)) {
            String notes = intent.getStringExtra("notes");
            deleteNotes(notes);
        } else if (action.equals(DELETE_FREQUENCY)) {
            DrugFrequency drugFreq = intent.getParcelableExtra(DRUG_FREQUENCY);
            deleteFrequency(drugFreq);
        } else if (action.equals(PHARMA_AVAILABLE_STOCK_SYNC)){
            // Row offset of the page to fetch. Later pages arrive here through
            // syncPharmaAvailableAgain with a larger skip.
            int skip=intent.getIntExtra("skip",0);
            getPharmaAvailableStock(skip);

        }else {
            LogUtils.e(TAG, "Unknown action " + action);
        }
    }

    void syncNotify() {
    }

    void synchronize() {
    }

    /**
     * Reads the doctor id from LocalStorage and hands the drug to DrugManager. Both outcomes are
     * only logged: no broadcast is sent and the local database is not touched here.
     */
    void addDrug(final DrugRef drug) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Adding drug to server");
        DrugManager.getInstance().addDrug(mDocId, drug, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                LogUtils.d(TAG, "Drug added to server");
                syncNotify();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotify();
            }
        });
        synchronize();
    }

    /**
     * Same pattern as addDrug, but calls DrugManager.deleteDrug. The result is only logged and the
     * local drug table is left as it is.
     */
    void deleteDrug(final DrugRef drug) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Deleting drug in server");
        DrugManager.getInstance().deleteDrug(mDocId, drug, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                LogUtils.d(TAG, "Drug deleted server");
                syncNotify();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotify();
            }
        });
        synchronize();
    }

    /**
     * Wraps the doctor id and the observation text in an ObservationRequest for DrugManager. The
     * outcome is only logged.
     */
    void addObs(final String obsName) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Adding observation to server");
        ObservationRequest req = new ObservationRequest();
        req.setDocId(mDocId);
        req.setObs(obsName);
        DrugManager.getInstance().addObservation(req, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                LogUtils.d(TAG, "Observation added to server");
                syncNotify();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotify();
            }
        });
        synchronize();
    }

    /**
     * Builds the same kind of ObservationRequest as addObs and sends it to the delete call. Local
     * observations are not changed here.
     */
    void deleteObs(final String obsName) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Deleting observation in server");
        ObservationRequest req = new ObservationRequest();
        req.setDocId(mDocId);
        req.setObs(obsName);
        DrugManager.getInstance().deleteObservation(req, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                LogUtils.d(TAG, "Observation deleted in server");
                syncNotify();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotify();
            }
        });
        synchronize();
    }

    /**
     * Wraps the doctor id and the note text in a PatientNotesRequest. The outcome is only logged.
     */
    void addNotes(final String noteName) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Adding patient notes to server");
        PatientNotesRequest req = new PatientNotesRequest();
        req.setDocId(mDocId);
        req.setNotes(noteName);
        DrugManager.getInstance().addPatientNotes(req, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                LogUtils.d(TAG, "Patient notes added to server");
                syncNotify();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotify();
            }
        });
        synchronize();
    }

    /**
     * Builds the same kind of PatientNotesRequest as addNotes and sends it to the delete call.
     * Local notes are not changed here.
     */
    void deleteNotes(final String noteName) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Deleting patient notes in server");
        PatientNotesRequest req = new PatientNotesRequest();
        req.setDocId(mDocId);
        req.setNotes(noteName);
        DrugManager.getInstance().deletePatientNotes(req, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                LogUtils.d(TAG, "Patient notes deleted server");
                syncNotify();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotify();
            }
        });
        synchronize();
    }

    /**
     * Sends one frequency for the current doctor to DrugManager. The outcome is only logged.
     */
    void addFrequency(final DrugFrequency freq) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Adding drug freq to server");
        DrugManager.getInstance().addFrequency(mDocId, freq, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                LogUtils.d(TAG, "Drug freq added to server");
                syncNotify();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotify();
            }
        });
        synchronize();
    }

    /**
     * Sends the original and the new frequency together to DrugManager.updateFrequencyServer. The
     * outcome is only logged.
     */
    void updateFrequency(final DrugFrequency origFreq, final DrugFrequency freq) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Adding drug freq to server");
        DrugManager.getInstance().updateFrequencyServer(mDocId, origFreq, freq, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                LogUtils.d(TAG, "Drug freq Updated in server");
                syncNotify();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotify();
            }
        });
        synchronize();
    }

    /**
     * Sends the frequency to DrugManager.deleteFrequency. Local frequencies are not changed here.
     */
    void deleteFrequency(final DrugFrequency freq) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Deleting drug freq to server");
        DrugManager.getInstance().deleteFrequency(mDocId, freq, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                LogUtils.d(TAG, "Drug freq deleted in server");
                syncNotify();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotify();
            }
        });
        synchronize();
    }

    /**
     * Sends one duration for the current doctor to DrugManager.addDuration. The outcome is only
     * logged.
     */
    void addDuration(final DrugDuration dur) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Adding drug dur to server");
        DrugManager.getInstance().addDuration(mDocId, dur, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                LogUtils.d(TAG, "Drug dur added to server");
                syncNotify();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotify();
            }
        });
        synchronize();
    }

    /**
     * Fetches the doctor's drug list and upserts each DrugRef with updateDrugRef. A null list
     * counts as success with nothing written. Errors report DONE_ERROR. The given callback, when
     * not null, runs only after the last row is written, so the next chain step starts once the
     * table is filled.
     */
    void getAllDrugs(final IAsyncResponse response) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Getting drug list from server");
        sendResultBroadcast(STARTED, GET_DRUGS);
        DrugManager.getInstance().getDrugs(mDocId, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                LogUtils.d(TAG, "Received drug list from server");
                // Unchecked cast: DrugManager.getDrugs must deliver a List of DrugRef, or the loop
                // below fails.
                final List<DrugRef> list = (List<DrugRef>) data;
                if (list != null) {
                    LogUtils.d(TAG, "Received drug list from server, total: " + list.size());
                    // Rows are written on a new thread. The completion callback and the broadcast
                    // are sent from that thread after the loop ends.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            PatientDb db = PatientDb.getInstance();
                            for (DrugRef ref : list) {
                                db.updateDrugRef(ref);
                            }
                            LogUtils.d(TAG, "After inserting data to Database");
                            syncNotifyAndCallback(response, DONE_SUCCESS);
                        }
                    }).start();
                } else {
                    syncNotifyAndCallback(response, DONE_SUCCESS);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotifyAndCallback(response, DONE_ERROR);
            }
        });
        synchronize();
    }

    /**
     * Same flow as getAllDrugs, for observation strings. Each one is stored with
     * addObservation(obs, 1).
     */
    void getAllObs(final IAsyncResponse response) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Getting obs list from server");
        sendResultBroadcast(STARTED, GET_OBSERVATIONS);
        DrugManager.getInstance().getObservations(mDocId, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                final List<String> list = (List<String>) data;
                LogUtils.d(TAG, "Received obs list from server");
                if (list != null) {
                    LogUtils.d(TAG, "Received obs list from server, total: " + list.size());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            PatientDb db = PatientDb.getInstance();
                            for (String obs : list) {
                                db.addObservation(obs, 1);
                            }
                            LogUtils.d(TAG, "After inserting data to Database");
                            syncNotifyAndCallback(response, DONE_SUCCESS);
                        }
                    }).start();
                } else {
                    syncNotifyAndCallback(response, DONE_SUCCESS);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotifyAndCallback(response, DONE_ERROR);
            }
        });
        synchronize();
    }

    /**
     * Same flow as getAllDrugs, for patient note strings. Each one is stored with
     * addPatientNotes(note, 1).
     */
    void getAllNotes(final IAsyncResponse response) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Getting notes list from server");
        sendResultBroadcast(STARTED, GET_PAT_NOTES);
        DrugManager.getInstance().getPatientNotes(mDocId, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                final List<String> list = (List<String>) data;
                LogUtils.d(TAG, "Received notes list from server");
                if (list != null) {
                    LogUtils.d(TAG, "Received notes list from server, total: " + list.size());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            PatientDb db = PatientDb.getInstance();
                            for (String obs : list) {
                                db.addPatientNotes(obs, 1);
                            }
                            LogUtils.d(TAG, "After inserting data to Database");
                            syncNotifyAndCallback(response, DONE_SUCCESS);
                        }
                    }).start();
                } else {
                    syncNotifyAndCallback(response, DONE_SUCCESS);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotifyAndCallback(response, DONE_ERROR);
            }
        });
        synchronize();
    }

    /**
     * Same flow as getAllDrugs, for DrugFrequency objects. Each one is stored with
     * addFrequency(freq, 1).
     */
    void getAllFrequencies(final IAsyncResponse response) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Getting frequencies list from server");
        sendResultBroadcast(STARTED, GET_FREQUENCIES);
        DrugManager.getInstance().getDrugFreqs(mDocId, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                final List<DrugFrequency> list = (List<DrugFrequency>) data;
                LogUtils.d(TAG, "Received freq list from server");
                if (list != null) {
                    LogUtils.d(TAG, "Received freq list from server, total: " + list.size());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            PatientDb db = PatientDb.getInstance();
                            for (DrugFrequency freq : list) {
                                db.addFrequency(freq, 1);
                            }
                            LogUtils.d(TAG, "After inserting data to Database");
                            syncNotifyAndCallback(response, DONE_SUCCESS);
                        }
                    }).start();
                } else {
                    syncNotifyAndCallback(response, DONE_SUCCESS);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotifyAndCallback(response, DONE_ERROR);
            }
        });
        synchronize();
    }

    /**
     * Same flow as getAllDrugs, for DrugDuration objects. Each one is stored with addDuraion(dur,
     * 1).
     */
    void getAllDurations(final IAsyncResponse response) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Getting durations list from server");
        sendResultBroadcast(STARTED, GET_DURATIONS);
        DrugManager.getInstance().getDrugDurations(mDocId, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                final List<DrugDuration> list = (List<DrugDuration>) data;
                LogUtils.d(TAG, "Received dur list from server");
                if (list != null) {
                    LogUtils.d(TAG, "Received dur list from server, total: " + list.size());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            PatientDb db = PatientDb.getInstance();
                            for (DrugDuration dur : list) {
                                db.addDuraion(dur, 1);
                            }
                            LogUtils.d(TAG, "After inserting data to Database");
                            syncNotifyAndCallback(response, DONE_SUCCESS);
                        }
                    }).start();
                } else {
                    syncNotifyAndCallback(response, DONE_SUCCESS);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotifyAndCallback(response, DONE_ERROR);
            }
        });
        synchronize();
    }

    /**
     * Same flow as getAllDrugs, for diagnostic template strings. Each one is stored with
     * addDignosticTemplate.
     */
    void getAllDiagnosticTemplates(final IAsyncResponse response) {
        String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d(TAG, "Getting notes list from server");
        sendResultBroadcast(STARTED, GET_DIAGNOSTIC_TEMPLATES);
        DrugManager.getInstance().getDiagnosticTemplate(mDocId, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                final List<String> list = (List<String>) data;
                LogUtils.d(TAG, "Received getDiagnosticTemplate list from server");
                if (list != null) {
                    LogUtils.d(TAG, "Received getDiagnosticTemplate list from server, total: " + list.size());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            PatientDb db = PatientDb.getInstance();
                            for (String obs : list) {
                                db.addDignosticTemplate(obs);
                            }
                            LogUtils.d(TAG, "After inserting data to Database");
                            syncNotifyAndCallback(response, DONE_SUCCESS);
                        }
                    }).start();
                } else {
                    syncNotifyAndCallback(response, DONE_SUCCESS);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotifyAndCallback(response, DONE_ERROR);
            }
        });
        synchronize();
    }

    /**
     * Sends a TEMPLATE_SYNC_EVENT broadcast through LocalBroadcastManager, so only receivers
     * registered in this app's process get it. The chain uses free-form TEMPLATE_TYPE texts such
     * as "DONE" or "SYNCING PRINT OPTIONS".
     */
    void sendResultBroadcast(String event, String templateType) {
        Intent intent = new Intent(TEMPLATE_SYNC_EVENT);
        // add data
        intent.putExtra(STATUS, event);
        intent.putExtra(TEMPLATE_TYPE, templateType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        LogUtils.d("Devlog454", "Sent broadcast event:" + event + " templateType:" + templateType);
    }

    /**
     * Overload whose intent action is the given event name rather than TEMPLATE_SYNC_EVENT. The
     * stock paging uses it to report progress.
     */
    void sendResultBroadcast(boolean result, int syncCount, String event) {
        Intent intent = new Intent(event);
        intent.putExtra("result", result);
        intent.putExtra("syncCount", syncCount);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Clears everything the chain checks before downloading: advanced settings, pharmacy and drug
     * sync times, the drug, observation, note, frequency, duration, diagnostic and vital tables,
     * print options, and the lab tables. It must run before step 0, or the IfEmpty checks would
     * skip steps.
     */
    void resetAllTimersAndTemplates() {
        LocalStorage.getInstance().setAdvanceSettingsLocalAlone(null);

        // With the pharmacy sync time cleared, the next stock request leaves out lastSyncTime and
        // fetches the full list from skip 0.
        if (LocalStorage.getInstance().getPharmaSyncTime() != null) {
            LocalStorage.getInstance().setPharmaSyncTime(null);
        }
        LocalStorage.getInstance().setLastDrugSyncTime(null);

        PatientDb.getInstance().clearDrug();
        PatientDb.getInstance().clearObs();
        PatientDb.getInstance().clearNotes();
        PatientDb.getInstance().clearFrequency();
        PatientDb.getInstance().clearDuraion();
        PatientDb.getInstance().clearDiagnosticTemplates();
        PatientDb.getInstance().clearVitalTemplates();
        LocalStorage.getInstance().setPrintOptions(null);

        PatientDb.getInstance().clearPatLabTestRef();
        PatientDb.getInstance().clearLabTemplates();
    }

    /**
     * Runs one step of the chain. Each step handler, on success, error or skip, calls back here
     * with sequence+1. So the steps run one after another through nested callbacks rather than a
     * loop.
     */
    void getAllTemplatesSequentially(final int sequence){
        String summary = "Sequential Download " + sequence;
        LogUtils.d("Devlog656", summary);
        // The broadcast is also sent for step 0, which has no previous step, and for a sequence
        // past the end.
        sendResultBroadcast(DONE_SUCCESS, "DONE"); //signal completion of the previous step
        // Stops the chain once the step number passes 13. Step 13 itself never calls back here, so
        // the chain ends once its first stock page is requested; later pages run as separate
        // intents.
        if(sequence > SEQ_DOWNLOAD_PHARMA_AVAIL){
            return;
        }

        switch (sequence){
            case SEQ_DOWNLOAD_ADVANCED_SETTINGS:
                getAdvancedIfEmpty(sequence);
                break;

            case SEQ_DOWNLOAD_PHARMA_MED:
                // Reloaded because step 0 may have just stored new settings. This field is the one
                // read by steps 2, 12 and 13.
                mAdvanceSettings = LocalStorage.getInstance().getAdvanceSettings();
                getPharmaMedicineSequential(sequence);
                break;

            case SEQ_DOWNLOAD_SYNC_PHARMA_TO_DRUG:
                syncPharmaDBToDrugRef(sequence);
                break;

            case SEQ_DOWNLOAD_DRUGDB:
                getDrugsIfEmpty(sequence);
                break;

            case SEQ_DOWNLOAD_OBS:
                getObsIfEmpy(sequence);
                break;

            case SEQ_DOWNLOAD_NOTES:
                getNotesIfEmpy(sequence);
                break;

            case SEQ_DOWNLOAD_FREQUENCY:
                getFrequenciesIfEmpy(sequence);
                break;

            case SEQ_DOWNLOAD_DURATION:
                getDurationsIfEmpy(sequence);
                break;

            case SEQ_DOWNLOAD_DAIGNOSTICS:
                getDiagnosticsIfEmpy(sequence);
                break;

            case SEQ_DOWNLOAD_VITAL:
                getVitalTemplateIfEmpty(sequence);
                break;

            case SEQ_DOWNLOAD_PRINT_OPTION:
                getPrintOptionIfEmpty(sequence);
                break;
                
            case SEQ_DOWNLOAD_LABTEST_TEMPLATES:
                getLabTestRefIfEmpty(sequence);
                break;
            case SEQ_DOWNLOAD_COMMON_DATA:
                getCommonDataIfEmpty(sequence);
                break;

            case SEQ_DOWNLOAD_PHARMA_AVAIL:
                getPharmaAvailableStock(0);
                break;


        }
    }

    /**
     * Step 12. Skipped when the vaccination tracker is off in the settings loaded at step 1.
     * Otherwise it downloads only when no VACCINATION_TRACKER rows are stored locally.
     */
    void getCommonDataIfEmpty(final int sequence){

        if(!mAdvanceSettings.isVaccinationTracker()){
            LogUtils.d("Devlog4545"," isVaccinationTracker not enabled");
            getAllTemplatesSequentially(sequence+1);
            return;
        }
        List vaccinationTracker=PatientDb.getInstance().getAllCommonData("VACCINATION_TRACKER");
        if(vaccinationTracker.size()==0){
            LogUtils.d("Devlog4545","Starting get COmmon Data");
            getCommonSequential(sequence);

        }else{
            LogUtils.d("Devlog4545","COmmon Data available. Skipping Sync.");
            getAllTemplatesSequentially(sequence+1);
        }

    }

    /**
     * Requests the VACCINATION_TRACKER common data through AppointmentManager. The data passed to
     * the callback is not used here, and both outcomes advance the chain.
     */
    void getCommonSequential(final int sequence){
        LogUtils.d("Devlog454","Starting get COmmon Data");
        sendResultBroadcast(STARTED, "SYNCING Common ");
        AppointmentManager.getInstance().getCommonData("VACCINATION_TRACKER", new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                LogUtils.d("Devlog222","common Data  DOne");
                getAllTemplatesSequentially(sequence+1);
            }
            @Override
            public void onError(int errCode, String errMsg) {
                getAllTemplatesSequentially(sequence+1);
            }
        });
    }

    /**
     * Step 1 calls Utils.getPharmaMedicine and moves on whether it succeeds or fails. The callback
     * data is ignored.
     */
    void getPharmaMedicineSequential(final int sequence){
        LogUtils.d("Devlog222","Starting getPharmaMedicineSequential");
        sendResultBroadcast(STARTED, "SYNCING PHARMA DB ");
        Utils.getPharmaMedicine(new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                LogUtils.d("Devlog222","syncPharmaDB  DOne");
                getAllTemplatesSequentially(sequence+1);
            }
            @Override
            public void onError(int errCode, String errMsg) {
                getAllTemplatesSequentially(sequence+1);
            }
        });

    }

    /**
     * Step 2. Runs only when the settings link the pharmacy database. It then turns new pharmacy
     * medicines into local drugs through the callback overload below.
     */
    void syncPharmaDBToDrugRef(final int sequence){
        LogUtils.d("DEVLOG9999"," Advance setting.. syncPharmaDBToDrugRef");
        if(!mAdvanceSettings.isLinkwithPharmaDB()){
            getAllTemplatesSequentially(sequence+1);
            return;
        }
        sendResultBroadcast(STARTED, "SYNCING PHARMA DB TO DRUG DB");
        syncPharmaDBToDrugRef(new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                LogUtils.d("Devlog222","getPharma Medicine to db DOne");
                getAllTemplatesSequentially(sequence+1);
            }
            @Override
            public void onError(int errCode, String errMsg) {
                getAllTemplatesSequentially(sequence+1);
            }
        });

    }

    /**
     * Step 3. Fetches drugs only when the local drug table is empty. Both outcomes continue the
     * chain, so a failed download never stops the later steps.
     */
    void getDrugsIfEmpty(final int sequence){
        if (PatientDb.getInstance().isDrugEmpty()) {
            getAllDrugs(new IAsyncResponse() {
                @Override
                public void onResponse(Object data) {
                    getAllTemplatesSequentially(sequence+1);
                }
                @Override
                public void onError(int errCode, String errMsg) {
                    getAllTemplatesSequentially(sequence+1);
                }
            });
        } else {
            getAllTemplatesSequentially(sequence+1);
        }
    }

    /**
     * Step 4. Same rule as step 3, for observations.
     */
    void getObsIfEmpy(final int sequence){
        if (PatientDb.getInstance().isObsEmpty()) {
            getAllObs(new IAsyncResponse() {
                @Override
                public void onResponse(Object data) {
                    getAllTemplatesSequentially(sequence+1);
                }
                @Override
                public void onError(int errCode, String errMsg) {
                    getAllTemplatesSequentially(sequence+1);
                }
            });
        } else {
            getAllTemplatesSequentially(sequence+1);
        }
    }

    /**
     * Step 5. Same rule as step 3, for patient notes.
     */
    void getNotesIfEmpy(final int sequence){
        if (PatientDb.getInstance().isNotesEmpty()) {
            getAllNotes(new IAsyncResponse() {
                @Override
                public void onResponse(Object data) {
                    getAllTemplatesSequentially(sequence+1);
                }
                @Override
                public void onError(int errCode, String errMsg) {
                    getAllTemplatesSequentially(sequence+1);
                }
            });
        } else {
            getAllTemplatesSequentially(sequence+1);
        }

    }

    /**
     * Step 6. Same rule as step 3, for frequencies.
     */
    void getFrequenciesIfEmpy(final int sequence){
        if (PatientDb.getInstance().isFreqEmpty()) {
            getAllFrequencies(new IAsyncResponse() {
                @Override
                public void onResponse(Object data) {
                    getAllTemplatesSequentially(sequence+1);
                }
                @Override
                public void onError(int errCode, String errMsg) {
                    getAllTemplatesSequentially(sequence+1);
                }
            });
        } else {
            getAllTemplatesSequentially(sequence+1);
        }

    }

    /**
     * Step 7. Same rule as step 3, for durations.
     */
    void getDurationsIfEmpy(final int sequence){
        if (PatientDb.getInstance().isDurEmpty()) {
            getAllDurations(new IAsyncResponse() {
                @Override
                public void onResponse(Object data) {
                    getAllTemplatesSequentially(sequence+1);
                }
                @Override
                public void onError(int errCode, String errMsg) {
                    getAllTemplatesSequentially(sequence+1);
                }
            });
        } else {
            getAllTemplatesSequentially(sequence+1);
        }

    }

    /**
     * Step 8. Same rule as step 3, for diagnostic templates.
     */
    void getDiagnosticsIfEmpy(final int sequence){
        if (PatientDb.getInstance().isDiagnosticTemplateEmpty()) {
            getAllDiagnosticTemplates(new IAsyncResponse() {
                @Override
                public void onResponse(Object data) {
                    getAllTemplatesSequentially(sequence+1);
                }
                @Override
                public void onError(int errCode, String errMsg) {
                    getAllTemplatesSequentially(sequence+1);
                }
            });
        } else {
            getAllTemplatesSequentially(sequence+1);
        }
    }

    /**
     * Step 9. Its STARTED broadcast goes out even when templates already exist and the step is
     * skipped. A null or empty list triggers the vitalUtils download.
     */
    void getVitalTemplateIfEmpty(final int sequence){
        List<vitalTemplate> templates = PatientDb.getInstance().getVitalTemplate();
        sendResultBroadcast(STARTED, "SYNCING VITAL TEMPLATES");
        if (templates == null || templates.size() == 0) {
            vitalUtils.getVitalTemplatesFromServer(new IAsyncResponse() {
                @Override
                public void onResponse(Object data) {
                    getAllTemplatesSequentially(sequence+1);
                }
                @Override
                public void onError(int errCode, String errMsg) {
                    LogUtils.d("Devlog3", "error from server, on vital template retrieval ");
                    getAllTemplatesSequentially(sequence+1);
                }
            });
        } else {
            getAllTemplatesSequentially(sequence+1);
        }
    }

    /**
     * Step 10. Options are checked twice: here through getPrintOptions, and again in
     * getPrintOptions(sequence) through getPrintOptionsWithoutDefault. The server is asked only
     * when both return null.
     */
    void getPrintOptionIfEmpty(final int sequence){
            PrintOptions printOption = LocalStorage.getInstance().getPrintOptions();
        if (printOption == null) {
            getPrintOptions(sequence);
        }else{
            getAllTemplatesSequentially(sequence+1);
        }
    }

    /**
     * Fetches the prescription print options for the doctor and stores them. It continues through
     * syncNotifyAndNext on success or error, and skips straight to the next step when options are
     * already stored.
     */
    void getPrintOptions(final int sequence){
        PrintOptions printOption = LocalStorage.getInstance().getPrintOptionsWithoutDefault();
        if (printOption == null) {
            String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
            sendResultBroadcast(STARTED, "SYNCING PRINT OPTIONS");
            LogUtils.d("Devlog6561", " Print Option Started");
            LogUtils.d(TAG, "Getting print option server");
            DrugManager.getInstance().getPrintOption(mDocId, PrintOptions.PRESC_OPTION, new IAsyncResponse() {
                @Override
                public void onResponse(Object data) {
                    PrintOptions option = (PrintOptions) data;
                    // The returned object is stored as it is; a null result is also passed to
                    // setPrintOptions.
                    LocalStorage.getInstance().setPrintOptions(option);
                    LogUtils.d("Devlog6561", "After inserting print option to Database");
                    syncNotifyAndNext(sequence);
                }
                @Override
                public void onError(int errCode, String errMsg) {
                    LogUtils.e(TAG, "Error: " + errMsg);
                    syncNotifyAndNext(sequence);

                }
            });
            synchronize();
        }else{
            getAllTemplatesSequentially(sequence+1);
        }

    }

    /**
     * Step 0. The advanced settings are fetched through the print-option call with the type
     * "ADVANCED_SETTINGS". Their JSON travels in the headerLeft field of the returned
     * PrintOptions. The variable named printOption here holds AdvanceSettings, not print options.
     */
    void getAdvancedIfEmpty(final int sequence){
        AdvanceSettings printOption = LocalStorage.getInstance().getAdvanceSettingsWithoutDefault();
        if (printOption == null) {
            String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
            sendResultBroadcast(STARTED, "SYNCING ADVANCED OPTIONS");
            LogUtils.d(TAG, "Getting print option server");
            DrugManager.getInstance().getPrintOption(mDocId, "ADVANCED_SETTINGS", new IAsyncResponse() {
                @Override
                public void onResponse(Object data) {
                    PrintOptions option = (PrintOptions) data;
                    AdvanceSettings setting = null;
                    LogUtils.d("DEVLOG9999","Server Call for Advance setting..");
                    if (option != null) {
                        String setJson = option.getHeaderLeft();
                        // The date pattern matches timestamps such as 2000-01-01T10:20:30.456Z,
                        // with a literal Z at the end.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        Type type = new TypeToken<AdvanceSettings>() {
                        }.getType();
                        // Gson returns null for a null headerLeft string, so a reply without
                        // settings text falls through to the branch below.
                        setting = gson.fromJson(setJson, type);
                    }

                    // With no parsed settings, whatever getAdvanceSettings returns is saved with
                    // setAdvanceSettings. Parsed settings are saved with
                    // setAdvanceSettingsLocalAlone instead. Either way, a value is stored before
                    // step 1 reloads it.
                    if (setting == null) {
                         AdvanceSettings currentSetting = LocalStorage.getInstance().getAdvanceSettings();
                        LocalStorage.getInstance().setAdvanceSettings(currentSetting);
                    } else {
                        LocalStorage.getInstance().setAdvanceSettingsLocalAlone(setting);
                    }
                    syncNotifyAndNext(sequence);
                }
                @Override
                public void onError(int errCode, String errMsg) {
                    LogUtils.e(TAG, "Error: " + errMsg);
                    syncNotifyAndNext(sequence);

                }
            });
            synchronize();
        }else{
            getAllTemplatesSequentially(sequence+1);
        }

    }



    /**
     * Runs the caller's callback first and broadcasts the status afterwards. In the chain, the
     * callback starts the next step, so receivers may get that step's "DONE" and STARTED
     * broadcasts before this step's DONE_SUCCESS or DONE_ERROR.
     */
    void syncNotifyAndCallback(IAsyncResponse response, String status) {
        if (response != null) {
            response.onResponse("DONE");
        }
        String summary = "triggering next template " + status;
        LogUtils.d("Devlog656", summary);
        sendResultBroadcast(status, "DONE");
    }

    /**
     * Advances the chain before logging. With a step number of 100 it ends it instead, as
     * getPrintOptions(100) shows.
     */
    void syncNotifyAndNext(int sequence){
        getAllTemplatesSequentially(sequence+1);
        String summary = "triggering next template " + sequence;
        LogUtils.d("Devlog656", summary);
    }


    /**
     * Builds a PharmacyMedicine from a drug name with fixed defaults: pack size 1, MRP 0, CGST 6
     * plus SGST 6 giving GST 12, and IGST 0. It posts the medicine with the hospital id as both
     * hospId and pharmacyId. The server's copy from "data" is then written to the local pharmacy
     * table. Errors are not reported anywhere.
     */
    void addMedicineToServer(DrugDetails medName){
        PharmacyMedicine medicine=new PharmacyMedicine();
        medicine.setMedicineName(medName.getName());
        medicine.setPackSize(1);
        medicine.setManufacturer("NEW PHARMA");
        medicine.setMrp(0.0f);
        medicine.setCgst(6.0f);
        medicine.setIgst(0.0f);
        medicine.setSgst(6.0f);
        medicine.setGst(12.0f);
        medicine.setGroupName("NA");

        NetworkManager myHttpMgr=NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(72);

        String hosptiId=LocalStorage.getInstance().getDoctorsHospital().getHospId();
        Gson ipGson=new Gson();
        // Gson output is turned into a JSONObject so the two id fields, which PharmacyMedicine
        // does not hold, can be added.
        String inputJson=ipGson.toJson(medicine);
        JSONObject ipObj = null;
        try {
            ipObj = new JSONObject(inputJson);
            ipObj.put("hospId",hosptiId);
            ipObj.put("pharmacyId",hosptiId);
            String Query=urlParams.url;
            LogUtils.d("devlog7","ADD_PHARMA_MEDICINE_URL query :"+Query);
            myHttpMgr.request(Query, urlParams.method, null, ipObj, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    LogUtils.d("devlog7","JSON :"+jsonObject.toString());
                    try {
                        JSONObject dataJs=jsonObject.getJSONObject("data");
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        Type listType = new TypeToken<PharmacyMedicine>() {
                        }.getType();
                        // The local row is written from the server reply, not from the request
                        // object, so it holds whatever fields the server filled in.
                        PharmacyMedicine newMed = gson.fromJson(dataJs.toString(), listType);
                        PatientDb.getInstance().updateMedicine(newMed);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                @Override
                public void onError(int error, String errorMessageObsObject) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of available pharmacy stock, writes it locally, then either queues the next
     * page or records the sync time. It returns without any broadcast when the pharmacy link is
     * off. Example for the first page: "?hospId=H&pharmacyId=H&skip=0&limit=300", plus
     * "&lastSyncTime=T" when a time T is stored.
     */
    public void getPharmaAvailableStock(final int skip){

        if(!mAdvanceSettings.isLinkwithPharmaDB()){
            return;
        }
        NetworkManager netwrkManager=NetworkManager.getInstance();
        String hosptiId=LocalStorage.getInstance().getDoctorsHospital().getHospId();
        sendResultBroadcast(STARTED,"SYNCING AVILABLE MEDICINE UPDATES");
        String endPoint="?hospId="+hosptiId+"&pharmacyId="+hosptiId+"&skip="+skip+"&limit="+PHARMA_AVAILABLE_STOCK_LIMIT;
        SyncTimer pharmaTime=LocalStorage.getInstance().getPharmaSyncTime();
        String syncTime = null;
        if(pharmaTime!=null){
            syncTime=pharmaTime.getLastPharmaStockAvailableSyncTime();
        }
        // Only changes since the last completed sync are requested. With no stored time, as after
        // a forced reset, the whole stock list is requested page by page.
        if(syncTime!=null && !syncTime.isEmpty()){
            endPoint+="&lastSyncTime="+syncTime;
        }

        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(68);
        String Url=urlParams.url+endPoint;
        netwrkManager.request(Url, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtils.d("devlog7","JSON :"+jsonObject.toString());
                try {

                    // The reply must hold "data", "syncTime", "skip" and "limit". If any is
                    // missing, the JSONException is caught, nothing is written and no further page
                    // is requested.
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    final String lastSyncTime=jsonObject.getString("syncTime");
                    final int responseSkip=jsonObject.getInt("skip");
                    final int responseLimit=jsonObject.getInt("limit");
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    Type listType = new TypeToken<List<PharmaAvailableStock>>() {
                    }.getType();
                    final List<PharmaAvailableStock> pharmaList = gson.fromJson(dataArray.toString(), listType);

                    //asynchronusly update database.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for(int count=0;count<pharmaList.size();count++){
                                PatientDb.getInstance().updatePharmaAvailableDB(pharmaList.get(count));
                            }

                            SyncTimer pharmaSyncTime=LocalStorage.getInstance().getPharmaSyncTime();
                            if(pharmaSyncTime==null){
                                pharmaSyncTime=new SyncTimer();
                            }
                            // Only the first page's server time is kept. The stored lastSyncTime
                            // is replaced only after the last page, so every page of one run sends
                            // the same lastSyncTime filter as page one.
                            if(responseSkip==0){
                                //setting intermediate sync time on the first page
                                pharmaSyncTime.setLastPharmaStockAvailableSyncTimeIntermediate(lastSyncTime);
                                LocalStorage.getInstance().setPharmaSyncTime(pharmaSyncTime);
                            }

                            sendResultBroadcast(DONE_SUCCESS,"SYNCING AVILABLE MEDICINE UPDATES");
                            // A full page means more rows may follow. Example: page one returns
                            // 300 rows at skip 0, so the broadcast carries false and 300, and skip
                            // 300 is queued. Page two returns 120 rows, so the intermediate time
                            // is promoted and the broadcast carries true and 420. With exactly 600
                            // rows, a third request returns 0 rows and completes with 600.
                            if(responseLimit==pharmaList.size()) {
                                LogUtils.d("Devlog7","Repeating the Download with skip:"+responseSkip+" limit:"+responseLimit);
                                sendResultBroadcast(false, responseSkip + pharmaList.size(), PHARMA_AVAILABLE_STOCK_DATA_SYNC_FINISHED_EVENT);
                                // Responses with a full page have size equal to limit, so this
                                // offset equals the count just broadcast.
                                syncPharmaAvailableAgain(responseSkip + responseLimit);
                            }else{
                                //sync complete. Store intermediate time to Actual Time
                                pharmaSyncTime.setLastPharmaStockAvailableSyncTime(pharmaSyncTime.getLastPharmaStockAvailableSyncTimeIntermediate());
                                LocalStorage.getInstance().setPharmaSyncTime(pharmaSyncTime);
                                sendResultBroadcast(true, responseSkip + pharmaList.size(), PHARMA_AVAILABLE_STOCK_DATA_SYNC_FINISHED_EVENT);
                            }

                            LogUtils.d("devlog7","JSON List size:"+pharmaList.size());
                            syncNotify();
                        }
                    }).start();


                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                syncNotify();
            }

            @Override
            public void onError(int error, String errorMessageObsObject) {
                // Network errors end the paging here. No broadcast is sent and no further page is
                // requested.
                LogUtils.d("Devlog222","Network Erro"+ errorMessageObsObject+" Error code: re-triggering ..."+error);
                syncNotify();
            }
        });
        synchronize();

    }

    /**
     * Queues the next page as a new intent to this service, so it runs after the current intent on
     * the worker thread rather than nested in this callback. It returns without queuing when the
     * pharmacy link is off.
     */
    void syncPharmaAvailableAgain(int skip){

        LogUtils.d("DEVLOG9999"," Advance setting.. syncPharmaAvailableAgain");
        if(!mAdvanceSettings.isLinkwithPharmaDB()){
            return;
        }
        Intent intent = new Intent(this, DrugSyncService.class);
        intent.putExtra("skip",skip);
        intent.putExtra("action", PHARMA_AVAILABLE_STOCK_SYNC);
        this.startService(intent);
    }

    /**
     * Step 11. Lab test templates are downloaded only when the local lookup returns no rows.
     */
    void getLabTestRefIfEmpty(final int sequence){
        List labRefList = PatientDb.getInstance().getAllLabTestTemplates("");
        if(labRefList.size()==0){
            getLabtestTemplates(sequence);
        }else{
            getAllTemplatesSequentially(sequence+1);
        }

    }
    /**
     * Calls LabManager.getLabTestTemplates and ignores the data passed to the callback. Both
     * outcomes advance the chain through syncNotifyAndNext.
     */
    void getLabtestTemplates(final int sequence){
        sendResultBroadcast(STARTED, "SYNCING LAB TEST TEMPLATES UPDATES");
        LabManager.getInstance().getLabTestTemplates(new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                syncNotifyAndNext(sequence);
            }
            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e(TAG, "Error: " + errMsg);
                syncNotifyAndNext(sequence);

            }
        });
        synchronize();
    }

    /**
     * Builds a local drug named after the medicine with one tablet entry and one default schedule:
     * "1-0-0", daily count 1, "1 month" with 30 days, total count 0, guide "NA". It is saved
     * locally, then queued for upload.
     */
    void addNewDrug(String drugName){
        DrugDetails detail=new DrugDetails();
        detail.setName(drugName);
        detail.setDrugType("tablet");

        List<DrugDetails.Schedule> scheduleList=new ArrayList<DrugDetails.Schedule>();
        DrugDetails.Schedule newSchdul=new DrugDetails.Schedule();
        newSchdul.setDuration("1 month");
        newSchdul.setGuide("NA");
        newSchdul.setFrequency("1-0-0");
        newSchdul.setDailyCount(1.0f);
        newSchdul.setTotalCount(0.0f);
        newSchdul.setDays(30);

        scheduleList.add(newSchdul);
        detail.setSchedule(scheduleList);



        final DrugRef drug=new DrugRef();
        drug.setRefName(drugName);

        List<DrugDetails> drugDetails=new ArrayList<DrugDetails>();
        drugDetails.add(detail);
        drug.setDrugs(drugDetails);

        // The local row is written before the server request is queued, so the drug exists locally
        // whatever the upload's outcome.
        PatientDb.getInstance().updateDrugRef(drug);
        addDrugToServer(drug);

    }
    /**
     * Goes through an ADD_DRUG intent rather than calling addDrug directly. The upload therefore
     * runs later on the worker thread, and the ADD_DRUG branch also runs addMedicinetoPharmaDB for
     * it. DrugRef is passed as a Parcelable extra.
     */
    void addDrugToServer(DrugRef drugRef){
        Intent intent = new Intent(this, DrugSyncService.class);
        intent.putExtra("action", ADD_DRUG);
        intent.putExtra(DRUG_DETAILS, drugRef);
        this.startService(intent);

    }

    /**
     * Returns without doing anything when the DrugRef has no drug list. Details without a name are
     * skipped. Only names for which IsMedcineAvailableInPharmaDB returns false are posted through
     * addMedicineToServer.
     */
    void addMedicinetoPharmaDB(DrugRef drugRef) {
        List<DrugDetails> medList = drugRef.getDrugs();
        LogUtils.d("devlog7", "addMedicinetoPharmaDB query :");
        if(medList==null){
            return;
        }
        for (DrugDetails details : medList) {
            String medName=details.getName();
            if(medName!=null){
                LogUtils.d("devlog7", "addMedicinetoPharmaDB query 3 :" + medName);
                boolean isAvailable = PatientDb.getInstance().IsMedcineAvailableInPharmaDB(medName);
                if (!isAvailable) {
                    LogUtils.d("devlog7", "addMedicinetoPharmaDB query 4 :" + medName);
                    addMedicineToServer(details);
                }
            }
        }
    }

    /**
     * Gson target for the new-medicine list. Only the medicineName field is read from each
     * element.
     */
    class newPharmaMed{
        String medicineName;
    }

    /**
     * Fetches the new pharmacy medicines and parses data.toString() as a JSON array of objects
     * carrying medicineName. Each name becomes a local drug through addNewDrug, and errors are
     * passed straight to the caller's callback.
     */
    void syncPharmaDBToDrugRef(final IAsyncResponse response){
        LogUtils.d("Devlog222","new Medicine size: Request");
        Utils.newPharmaListFromServer(new IAsyncResponse() {
            public void onResponse(Object data) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                Type listType = new TypeToken<List<newPharmaMed>>() {
                }.getType();
                List<newPharmaMed> pharmaList = gson.fromJson(data.toString(), listType);


                LogUtils.d("Devlog222","new Medicine size:"+pharmaList.size());
                for(newPharmaMed newMed:pharmaList){
                    LogUtils.d("Devlog222","Medicine Name:"+newMed.medicineName);
                    addNewDrug(newMed.medicineName);
                }
                // Called once every addNewDrug call has returned. Their ADD_DRUG intents are only
                // queued at this point and run after the current intent.
                response.onResponse("DONE");
            }
            @Override public void onError(int errCode, String errMsg) {
                response.onError(errCode,errMsg);
            }
        });
    }
}
