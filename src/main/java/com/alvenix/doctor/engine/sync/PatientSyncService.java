/*
 * Downloads a doctor's patients from the server and writes them to PatientDb, running as an
 * IntentService whose worker thread handles one GET_PATIENTS intent at a time. checkAndGetPatients
 * reads the stored skip offset and sync time from LocalStorage and picks either a paged full
 * download (getAllPatients) or a single update fetch (getUpdatedPatients). Each fetch clears
 * syncDone, issues an asynchronous request, then blocks on the shared monitor until a callback
 * sets syncDone or the timeout passes; database writes run on a separate thread. Progress and
 * results go out as local broadcasts, and further pages or retries are started by sending the
 * service a new intent.
 */
package com.alvenix.doctor.engine.sync;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.UserProfileManager;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.PatientResponse;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.List;

public class PatientSyncService extends IntentService {

    static final String TAG = "PatientSyncService";

    /**
     * Value expected in the "action" extra; it is the only action onHandleIntent acts on.
     */
    public static final String GET_PATIENTS = "GET_PATIENTS";

    /**
     * Broadcast action for every result; extras are "result" and, for paging progress,
     * "syncCount".
     */
    public static final String SYNC_FINISHED_EVENT = "PATIENTS_SYNCED";

    /**
     * Bound in milliseconds on how long each fetch method blocks waiting for its callback.
     */
    static final int SYNC_TIME_OUT = 600000;  // 10minute time out

    /**
     * Reasons passed to syncPatientsAgain: ON_ERROR counts toward the retry limit, while
     * FOR_NEXT_PACKET resets the count.
     */
    static final int ON_ERROR = 1;

    static final int FOR_NEXT_PACKET = 2;
    /**
     * Restarts stop once the consecutive error count exceeds this, so the sixth error in a row is
     * not retried.
     */
    static final int RETRY_LIMIT = 5;
    /**
     * Page size for full downloads; a page holding exactly this many patients is taken to mean
     * more remain.
     */
    static final int PATIENT_GET_LIMIT = 300;


    /**
     * Instance field, so the count only carries across intents handled by the same service
     * instance.
     */
    private int patinetSyncRetryCount = 0;

    /**
     * Monitor guarding syncDone; the fetch methods wait on it and callbacks notify it.
     */
    private Object object = new Object();

    /**
     * Set under the monitor by the getAllPatients and getUpdatedPatients callbacks, so a callback
     * that runs before the worker starts waiting is not missed.
     */
    private boolean syncDone = false;

    public PatientSyncService() {
        super("PatientSyncService");
    }

    public PatientSyncService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry this extra, because equals is called on it directly.
        String action = intent.getStringExtra("action");
        LogUtils.d(TAG, "Received intent action " + action);
        if (action.equals(GET_PATIENTS)) {
            checkAndGetPatients();
        } else {
            LogUtils.e(TAG, "Unknown action " + action);
        }
    }

    /**
     * Example: stored skip 300 means a paged download is unfinished, so getAllPatients runs; skip
     * -1 with a non-empty sync time means the full download finished, so getUpdatedPatients runs.
     */
    void checkAndGetPatients() {
        // A doctor must already be stored, because getDocId is called without a null check.
        Doctor doctor = LocalStorage.getInstance().getDoctor();

        String lastSyncTime = LocalStorage.getInstance().getPatientsSyncTime(doctor.getDocId());

        int skip = LocalStorage.getInstance().getLastPatientsSkip(doctor.getDocId());

        if (skip != -1 || lastSyncTime.isEmpty()) {
            LogUtils.d("Dev444", "Patients Sync: Getting all patients sk:" + skip + " Sync time:" + lastSyncTime);
            getAllPatients();
        } else {
            LogUtils.d("Dev444", "Patients Sync: Getting updated patitents. sk:" + skip + " Sync time:" + lastSyncTime);
            getUpdatedPatients();
        }
    }

    void getAllPatients() {
        final Doctor doc = LocalStorage.getInstance().getDoctor();
        String lastSyncTime = LocalStorage.getInstance().getPatientsSyncTime(doc.getDocId());
        int lastSkip = LocalStorage.getInstance().getLastPatientsSkip(doc.getDocId());

        int limit = -1;
        final boolean clearPatients;

        // The stored skip is the offset of the last page already saved, so the request moves one
        // page on: stored 300 requests skip 600, limit 300.
        if (lastSkip != -1) {
            lastSkip += PATIENT_GET_LIMIT;
            clearPatients = false;
            limit = PATIENT_GET_LIMIT;
            LogUtils.d(TAG, "Patients Sync: request Skip " + lastSkip);
        } else if (!lastSyncTime.isEmpty()) {
            clearPatients = false;
            LogUtils.d(TAG, "Patients Sync: request Skip " + lastSkip);
        } else {
            clearPatients = true;
            LogUtils.d(TAG, "Patients Sync: clearPatients setting true");
            lastSkip = 0;
            limit = PATIENT_GET_LIMIT;
            LogUtils.d(TAG, "Patients Sync: request Skip " + lastSkip);
        }
        final int skip = lastSkip;
        // syncDone is reset before the request goes out, so a callback that fires before the wait
        // loop below is still seen.
        synchronized (object) {
            syncDone = false;
        }

        UserProfileManager.getInstance().getPatientsForDoctor(doc.getDocId(), lastSkip, limit, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {

                final PatientResponse pr = (PatientResponse)data;
                final List<Patient> patients = pr.getData();
                if (patients != null) {
                    // Inserts run on their own thread; the service thread keeps waiting until this
                    // thread sets syncDone.
                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");

                            PatientDb db = PatientDb.getInstance();
                            LogUtils.d(TAG, "Current count in DB " + db.getPatientsCount());
                            if (clearPatients) {
                                LogUtils.d(TAG, "Clearing patients ");
                                db.clearPaitents();
                            }
                            LogUtils.d(TAG, "Received count from server " + patients.size());
                            for (Patient pat: patients) {
                                db.updatePatient(pat, 1);
                            }

                            // Without a server sync time, no paging state is saved and the run
                            // ends with a success broadcast.
                            if (pr.getLastSyncTime() != null) {

                                LogUtils.d(TAG, "Patients Sync: response Skip " + skip +
                                        " pat size " + patients.size());

                                // An unpaged request just records the server time as the new sync
                                // time.
                                if (skip < 0) {
                                    LocalStorage.getInstance().setPatientsSyncTime(doc.getDocId(), pr.getLastSyncTime());
                                } else {
                                    // On the first page, the server time is parked in the separate
                                    // skip sync time and is promoted only when the last page
                                    // arrives, so an interrupted download never looks complete.
                                    if (skip == 0) {
                                        LocalStorage.getInstance().setPatientsSkipSyncTime(doc.getDocId(), pr.getLastSyncTime());
                                        LocalStorage.getInstance().setLastPatientSkip(doc.getDocId(), skip);
                                    }
                                    // A full page saves this skip for the next run, reports the
                                    // count so far (skip 300 plus 300 patients gives 600), and
                                    // restarts the service for the next page.
                                    if (patients.size() == PATIENT_GET_LIMIT) {
                                        LocalStorage.getInstance().setLastPatientSkip(doc.getDocId(), skip);
                                        LogUtils.d(TAG, "Patients Sync: Getting patients again to get next set");
                                        sendResultBroadcast(false, skip + patients.size());
                                        syncPatientsAgain(FOR_NEXT_PACKET);
                                        synchronized (object) {
                                            syncDone = true;
                                            object.notifyAll();
                                        }
                                        // Returning here skips the final success broadcast, since
                                        // the sync continues in the next intent.
                                        return;
                                    } else {
                                        // A short page ends paging: skip -1 plus the promoted time
                                        // make the next run, restarted just below, take the
                                        // getUpdatedPatients path.
                                        LocalStorage.getInstance().setLastPatientSkip(doc.getDocId(), -1);
                                        LocalStorage.getInstance().setPatientsSyncTime(doc.getDocId(), LocalStorage.getInstance().getPatientsSkipSyncTime(doc.getDocId()));

                                        LogUtils.d(TAG, "Patients Sync: Getting patients again to get latest");
                                        sendResultBroadcast(false, skip + patients.size());
                                        syncPatientsAgain(FOR_NEXT_PACKET);
                                        synchronized (object) {
                                            syncDone = true;
                                            object.notifyAll();
                                        }
                                        return;
                                    }
                                }
                            }

                            LogUtils.d(TAG, "After inserting data to Database");
                            sendResultBroadcast(true);
                            synchronized (object) {
                                syncDone = true;
                                object.notifyAll();
                            }
                        }
                    });
                    t.start();
                } else {
                    // A null list counts as success with nothing stored and no sync state changed.
                    sendResultBroadcast(true);
                    synchronized (object) {
                        syncDone = true;
                        object.notifyAll();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // A failed full download is retried by restarting the service, up to RETRY_LIMIT
                // consecutive errors.
                sendResultBroadcast(false);
                syncPatientsAgain(ON_ERROR);
                synchronized (object) {
                    syncDone = true;
                    object.notifyAll();
                }
            }
        });

        // The loop guards against spurious wakeups by recomputing the time left; on timeout or
        // interrupt the method returns even though the callback may still run later.
        synchronized (object) {
            try {
                long deadline = System.currentTimeMillis() + SYNC_TIME_OUT;
                long remaining = SYNC_TIME_OUT;
                while (!syncDone && remaining > 0) {
                    object.wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * A single fetch with skip 0 and limit 1000 that upserts without clearing and never pages.
     */
    void getUpdatedPatients() {
        final Doctor doc = LocalStorage.getInstance().getDoctor();
        synchronized (object) {
            syncDone = false;
        }
        UserProfileManager.getInstance().getPatientsForDoctor(doc.getDocId(), 0, 1000, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                final PatientResponse pr = (PatientResponse)data;
                final List<Patient> patients = pr.getData();
                if (patients != null) {
                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            PatientDb db = PatientDb.getInstance();
                            LogUtils.d(TAG, "Current count in DB " + db.getPatientsCount());
                            LogUtils.d("DEV4444", "Received count from server " + patients.size());
                            for (Patient pat: patients) {
                                LogUtils.d("DEV4444","PatName: "+pat.getName());
                                db.updatePatient(pat, 1);
                            }
                            // The server's time replaces the stored sync time once all returned
                            // patients are saved.
                            LocalStorage.getInstance().setPatientsSyncTime(doc.getDocId(), pr.getLastSyncTime());
                            LogUtils.d(TAG, "After inserting data to Database");
                            sendResultBroadcast(true);
                            synchronized (object) {
                                syncDone = true;
                                object.notifyAll();
                            }
                        }
                    });
                    t.start();

                } else {
                    sendResultBroadcast(true);
                    synchronized (object) {
                        syncDone = true;
                        object.notifyAll();
                    }
                }
            }


            @Override
            public void onError(int errorCode, String errorMessage) {
                // Unlike getAllPatients, an error here only broadcasts failure and does not
                // restart the service.
                sendResultBroadcast(false);
                synchronized (object) {
                    syncDone = true;
                    object.notifyAll();
                }
            }
        });

        // Same bounded wait as in getAllPatients.
        synchronized (object) {
            try {
                long deadline = System.currentTimeMillis() + SYNC_TIME_OUT;
                long remaining = SYNC_TIME_OUT;
                while (!syncDone && remaining > 0) {
                    object.wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Only the progress broadcasts carry syncCount; final results use the overload without it.
     */
    void sendResultBroadcast(boolean result, int syncCount) {
        Intent intent = new Intent(SYNC_FINISHED_EVENT);
        intent.putExtra("result", result);
        intent.putExtra("syncCount", syncCount);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void sendResultBroadcast(boolean result) {
        Intent intent = new Intent(SYNC_FINISHED_EVENT);
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Example: five errors in a row each restart the service, the sixth raises the count to 6 and
     * stops, and any FOR_NEXT_PACKET call resets the count to 0. The new intent is queued behind
     * the current one.
     */
    void syncPatientsAgain(int reason) {
        if (reason == ON_ERROR) {
            patinetSyncRetryCount++;
        } else {
            patinetSyncRetryCount = 0;
        }
        if (patinetSyncRetryCount > RETRY_LIMIT) {
            return;
        }

        Intent intent = new Intent(this, PatientSyncService.class);
        intent.putExtra("action", GET_PATIENTS);
        startService(intent);
    }
}
