/*
 * Runs one server operation per Intent on the IntentService worker thread. onHandleIntent reads
 * the "action" extra and calls a method that starts an asynchronous IPPhrTemplateManager request.
 * That method then blocks on the shared lock object until a callback calls notifyAll or 30 seconds
 * pass. The fetch methods store the returned list in IPPatientDb on a separate thread and notify
 * only after the write finishes, while the add and delete methods only log the outcome. Because
 * IntentService handles intents one at a time, each request finishes or times out before the next
 * intent is handled.
 */
package com.alvenix.doctor.InPatient.engine.phr;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.InPatient.engine.manage.IPUtils;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.HashSet;
import java.util.List;

public class DrugSyncService extends IntentService {

    /**
     * Action of the local broadcast built by sendResultBroadcast; receivers should register with
     * this constant's value.
     */
    public static final String DRUG_SYNC_FINISHED_EVENT = "DURG_SYNC_FINISHED_EVENT";
    public static final String NOTES_SYNC_FINISHED_EVENT = "NOTES_SYNC_FINISHED_EVENT";
    public static final String OBS_SYNC_FINISHED_EVENT = "OBS_SYNC_FINISHED_EVENT";
    /**
     * Values of the "action" extra. Several differ from their constant names (GET_CS is "GET_OBS",
     * ADD_CS is "ADD_OBS"), so senders should use the constants. onHandleIntent matches only the
     * get, add and delete actions for drugs, case sheets, frequencies and durations, and logs any
     * other value as unknown.
     */
    public static final String GET_DRUGS = "GET_DRUGS";
    public static final String GET_CS = "GET_OBS";
    public static final String GET_FREQUENCIES = "GET_FREQUENCIES";
    public static final String GET_DURATIONS = "GET_DURATIONS";
    public static final String ADD_DRUG = "ADD_DRUG";
    public static final String ADD_DURATION = "ADD_DURATION";
    public static final String ADD_FREQUENCY  = "ADD_FREQUENCY";
    public static final String ADD_PAT_NOTES = "ADD_NOTES";
    public static final String GET_PAT_NOTES = "GET_NOTES";
    public static final String GET_PRINT_OPTIONS = "GET_PRINT_OPTIONS";
    public static final String DELETE_DRUG = "DELETE_DRUG";
    public static final String DELETE_FREQUENCY = "DELETE_FREQUENCY";
    public static final String DELETE_DURATION = "DELETE_DURATION";
    public static final String DELETE_PAT_NOTES = "DELETE_NOTES";
    public static final String ADD_CS = "ADD_OBS";
    public static final String DELETE_CS = "DELETE_OBS";

    /**
     * Extra keys under which the Parcelable DrugRef, DrugDuration and DrugFrequency are placed in
     * the Intent.
     */
    public static final String DRUG_DETAILS = "DRUG_DETAILS";
    public static final String DRUG_DURATION = "DRUG_DURATION";
    public static final String DRUG_FREQUENCY= "DRUG_FREQUENCY";
    static final String TAG = "DrugSyncService";

    boolean isSetModified;

    /**
     * Monitor shared by the worker thread, which waits on it, and the callbacks and database
     * threads, which call notifyAll on it. Every operation in the service uses this one object.
     */
    private Object object = new Object();
    /**
     * Guarded by object. It is cleared before each addDrug request and set by either callback, so
     * addDrug can tell a real completion from a timeout or a stray wakeup.
     */
    private boolean addDrugDone;
    private HashSet<String> drugGuideSet;
    private HashSet<String> drugDaysSet;
    private List<String> drugDaysList;
    private List<String> drugScheduleList;
    private List<String> drugGuideList;
    private HashSet<String> drugScheduleSet;

    /**
     * Android creates the service through this no-argument constructor; the name passed to super
     * names the worker thread.
     */
    public DrugSyncService() {
        super("DrugSyncService");
    }

    public DrugSyncService(String s) {
        super(s);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The caller must set the "action" extra. If it is missing, action is null and the equals
        // call below throws NullPointerException.
        String action = intent.getStringExtra("action");

        if(action.equals(GET_DRUGS)) {
            getAllDrugs();
        } else if(action.equals(GET_CS)) {
            getAllCaseSheet();
        } else if(action.equals(GET_FREQUENCIES)) {
            getAllFrequencies();
        } else if(action.equals(GET_DURATIONS)) {
            getAllDurations();
        } else if(action.equals(ADD_DRUG)) {
            // The cast assumes the DRUG_DETAILS extra holds a DrugRef; an extra of another type
            // throws ClassCastException.
            addDrug((DrugRef)intent.getParcelableExtra(DRUG_DETAILS));
        } else if(action.equals(ADD_DURATION)) {
            addDuration((DrugDuration) intent.getParcelableExtra(DRUG_DURATION));
        } else if(action.equals(ADD_FREQUENCY)) {
            addFrequency((DrugFrequency) intent.getParcelableExtra(DRUG_FREQUENCY));
        } else if(action.equals(ADD_CS)) {
            // Case-sheet adds use the plain string extras "cs" and "category" rather than a
            // Parcelable.
            String obsRecord = intent.getStringExtra("cs");
            String category = intent.getStringExtra("category");
            addIPCS(category, obsRecord);
        } else if(action.equals(DELETE_DRUG)) {
            DrugRef drugRef =(DrugRef) intent.getParcelableExtra(DRUG_DETAILS);
            // The whole DrugRef is sent, but only its id is used. A missing extra throws
            // NullPointerException here.
            deleteDrug(drugRef.getDrugRefId());
        } else if(action.equals(DELETE_CS)) {
            deleteIPCS(intent.getStringExtra("record_id"));
        } else if(action.equals(DELETE_FREQUENCY)) {
            // The frequency and duration deletes also need only the id of the Parcelable extra.
            deleteFrequency(((DrugFrequency) intent.getParcelableExtra(DRUG_FREQUENCY)).getId());
        } else if(action.equals(DELETE_DURATION)) {
            deleteDuration(((DrugDuration) intent.getParcelableExtra(DRUG_DURATION)).getId());
        } else {
            LogUtils.e(TAG, "Unknown action " + action);
        }
    }

    /**
     * Sends the drug to the server for the current hospital and blocks until a callback sets
     * addDrugDone or 30 seconds pass. Success and error both release the wait, and the outcome is
     * only logged.
     */
    void addDrug(DrugRef drugRef) {
        String hospitalId = IPUtils.getIPHospId();
        LogUtils.d(TAG, "Adding drug to server");
        synchronized (object) {
            // The flag is reset before the request so that a value left over from an earlier call
            // cannot make the wait below return at once.
            addDrugDone = false;
        }
        // The callback may run on another thread, and it may finish before this thread reaches the
        // wait. The flag records that, so the while loop is skipped instead of waiting the full
        // timeout.
        IPPhrTemplateManager.getInstance().addDrug(hospitalId, drugRef ,
                new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        LogUtils.d(TAG, "Drug added to server");
                        synchronized (object) {
                            addDrugDone = true;
                            object.notifyAll();
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        LogUtils.e(TAG, "Error: " + msg);
                        synchronized (object) {
                            // The error path also sets the flag and notifies, so a failed request
                            // ends the wait as quickly as a successful one.
                            addDrugDone = true;
                            object.notifyAll();
                        }
                    }
                });
        try {
            synchronized (object) {
                // The fixed deadline keeps the total wait near 30 seconds across repeated wakeups.
                // For example, if the thread wakes after 12000 ms with the flag still false,
                // remaining becomes 18000 and it waits again. Once remaining is 0 or less, the
                // loop ends even if the request never finished.
                long deadline = System.currentTimeMillis() + 30 * 1000;
                long remaining = 30 * 1000;
                while (!addDrugDone && remaining > 0) {
                    object.wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
            }
        } catch (InterruptedException e) {
            // On interrupt the method logs and returns without the result.
            LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
        }
    }

    /**
     * Asks the server to delete the drug reference with this id, then waits on object for up to
     * 30000 ms. With no flag, the wait ends on the first notifyAll on object or on the timeout.
     */
    void deleteDrug(String refId) {
        LogUtils.d(TAG, "Deleting drug in server");
        IPPhrTemplateManager.getInstance().deleteDrug(refId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Drug deleted server");
                synchronized (object) {
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e(TAG, "Error: " + msg);
                synchronized (object) {
                    object.notifyAll();
                }
            }
        });
        try {
            synchronized (object) {
                object.wait(30 * 1000);
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
        }
    }
    /**
     * Wraps the category and case-sheet text in a new CSRef, sends it, and waits up to 30 seconds
     * for either callback.
     */
    void addIPCS(String category, String csInfo) {
        LogUtils.d(TAG, "Adding observation to server");
        CSRef csRef = new CSRef();
        csRef.setCategory(category);
        csRef.setCs(csInfo);
        IPPhrTemplateManager.getInstance().addCS(csRef, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Observation added to server");
                synchronized (object) {
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e(TAG, "Error: " + msg);
                synchronized (object) {
                    object.notifyAll();
                }
            }
        });
        try {
            synchronized (object) {
                object.wait(30 * 1000);
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
        }
    }

    /**
     * Sends a CSRef carrying only the record id for deletion, then waits up to 30 seconds for
     * either callback.
     */
    void deleteIPCS(String recordId) {
        LogUtils.d(TAG, "Adding observation to server");
        CSRef csRef = new CSRef();
        csRef.set_id(recordId);
        IPPhrTemplateManager.getInstance().deleteCS(csRef, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Observation added to server");
                synchronized (object) {
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e(TAG, "Error: " + msg);
                synchronized (object) {
                    object.notifyAll();
                }
            }
        });
        try {
            synchronized (object) {
                object.wait(30 * 1000);
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
        }
    }

    /**
     * Fetches the drug references for the current hospital and writes each one to IPPatientDb. The
     * worker stays blocked until the writes finish or 30 seconds pass, whichever comes first.
     */
    void getAllDrugs() {
        String hospitalId = IPUtils.getIPHospId();
        LogUtils.d(TAG, "Getting drug list from server");
        IPPhrTemplateManager.getInstance().getDrugs(hospitalId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Received drug list from server");
                // Unchecked cast: the response is assumed to be a List of DrugRef. A null response
                // skips the database step.
                final List<DrugRef> list = (List<DrugRef>) response;
                if (list != null) {
                    LogUtils.d("Morgan3", "Received drug list from server, total: " + list.size());
                    // The writes run on a new thread rather than the callback thread. notifyAll
                    // comes only after the loop, so the worker's wait covers the database work as
                    // well.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            IPPatientDb db = IPPatientDb.getInstance();
                            for (DrugRef drugRef : list) {
                                LogUtils.d("Morgan3", "ref id: " + drugRef.getDrugRefId() + " name: " + drugRef.getRefName());
                                // Each reference is passed on its own to updateDrugRef; a list of
                                // n items makes n database calls.
                                db.updateDrugRef(drugRef);
                            }
                            LogUtils.d(TAG, "After inserting data to Database");
                            synchronized (object) {
                                object.notifyAll();
                            }
                        }
                    }).start();
                } else {
                    // When the list is null, nothing is written and the waiting worker is released
                    // at once.
                    synchronized (object) {
                        object.notifyAll();
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e(TAG, "Error: " + msg);
                synchronized (object) {
                    object.notifyAll();
                }
            }
        });
        try {
            synchronized (object) {
                object.wait(30 * 1000);
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
        }
    }

    /**
     * Works the same way as getAllDrugs, but for case sheets: each CSRef is stored through
     * updateCSRef before the worker is notified.
     */
    void getAllCaseSheet() {
        String hospitalId = IPUtils.getIPHospId();
        LogUtils.d(TAG, "Getting obs list from server");
        IPPhrTemplateManager.getInstance().getCaseSheets(hospitalId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                final List<CSRef> list = (List<CSRef>) response;
                LogUtils.d(TAG, "Received obs list from server");
                if(list != null) {
                    LogUtils.d(TAG, "Received obs list from server, total: " + list.size());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            IPPatientDb db = IPPatientDb.getInstance();
                            for(CSRef csRef : list) {
                                db.updateCSRef(csRef);
                            }
                            LogUtils.d(TAG, "After inserting data to Database");
                            synchronized (object) {
                                object.notifyAll();
                            }
                        }
                    }).start();
                } else {
                    synchronized (object) {
                        object.notifyAll();
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e(TAG, "Error: " + msg);
                synchronized (object) {
                    object.notifyAll();
                }
            }
        });
        try {
            synchronized (object) {
                object.wait(30 * 1000);
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
        }
    }


    /**
     * Same fetch pattern, but the whole frequency list goes to addFrequencies in a single call on
     * the database thread.
     */
    void getAllFrequencies() {
        String hospitalId = IPUtils.getIPHospId();
        LogUtils.d(TAG, "Getting frequencies list from server");
        IPPhrTemplateManager.getInstance().getDrugFreqs(hospitalId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                final List<DrugFrequency> list = (List<DrugFrequency>) response;
                LogUtils.d(TAG, "Received freq list from server");
                if(list != null) {
                    LogUtils.d(TAG, "Received freq list from server, total: " + list.size());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            IPPatientDb db = IPPatientDb.getInstance();
                            db.addFrequencies(list);
                            LogUtils.d(TAG, "After inserting data to Database");
                            synchronized (object) {
                                object.notifyAll();
                            }
                        }
                    }).start();
                } else {
                    synchronized (object) {
                        object.notifyAll();
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e(TAG, "Error: " + msg);
                synchronized (object) {
                    object.notifyAll();
                }
            }
        });
        try {
            synchronized (object) {
                object.wait(30 * 1000);
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
        }
    }


    /**
     * Same fetch pattern for durations; the whole list goes to addDuraion in one call before the
     * worker is notified.
     */
    void getAllDurations() {
        String hospitalId = IPUtils.getIPHospId();
        LogUtils.d(TAG, "Getting durations list from server");
        IPPhrTemplateManager.getInstance().getDrugDurations(hospitalId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                final List<DrugDuration> list = (List<DrugDuration>) response;
                LogUtils.d(TAG, "Received dur list from server");
                if(list != null) {
                    LogUtils.d(TAG, "Received dur list from server, total: " + list.size());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            IPPatientDb db = IPPatientDb.getInstance();
                            db.addDuraion(list);
                            LogUtils.d(TAG, "After inserting data to Database");
                            synchronized (object) {
                                object.notifyAll();
                            }
                        }
                    }).start();
                } else {
                    synchronized (object) {
                        object.notifyAll();
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e(TAG, "Error: " + msg);
                synchronized (object) {
                    object.notifyAll();
                }
            }
        });
        try {
            synchronized (object) {
                object.wait(30 * 1000);
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
        }
    }

    /**
     * Sends one duration for the current hospital and waits up to 30 seconds. Both callbacks
     * notify, so success and error end the wait alike.
     */
    void addDuration(DrugDuration drugDuration) {
        String hospitalId = IPUtils.getIPHospId();
        LogUtils.d(TAG, "Adding drug dur to server");
        IPPhrTemplateManager.getInstance().addDuration(hospitalId, drugDuration, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Drug dur added to server");
                synchronized (object) {
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e(TAG, "Error: " + msg);
                synchronized (object) {
                    object.notifyAll();
                }
            }
        });
        try {
            synchronized (object) {
                object.wait(30 * 1000);
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
        }
    }

    /**
     * Sends one frequency for the current hospital and waits up to 30 seconds for either callback.
     */
    void addFrequency(DrugFrequency drugFrequency) {
        String hospitalId = IPUtils.getIPHospId();
        LogUtils.d(TAG, "Adding drug freq to server");
        IPPhrTemplateManager.getInstance().addFrequency(hospitalId, drugFrequency, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Drug freq added to server");
                synchronized (object) {
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e(TAG, "Error: " + msg);
                synchronized (object) {
                    object.notifyAll();
                }
            }
        });
        try {
            synchronized (object) {
                object.wait(30 * 1000);
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
        }
    }

    /**
     * Deletes a frequency by id. Unlike the adds, no hospital id is sent.
     */
    void deleteFrequency(String freqId) {
        LogUtils.d(TAG, "Deleting drug freq to server");
        IPPhrTemplateManager.getInstance().deleteFrequency(freqId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Drug freq deleted in server");
                synchronized (object) {
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e(TAG, "Error: " + msg);
                synchronized (object) {
                    object.notifyAll();
                }
            }
        });
        try {
            synchronized (object) {
                object.wait(30 * 1000);
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
        }
    }

    /**
     * Deletes a duration by id and waits up to 30 seconds for either callback.
     */
    void deleteDuration(String durId) {
        LogUtils.d(TAG, "Deleting drug freq to server");
        IPPhrTemplateManager.getInstance().deleteDuration(durId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Drug freq deleted in server");
                synchronized (object) {
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e(TAG, "Error: " + msg);
                synchronized (object) {
                    object.notifyAll();
                }
            }
        });
        try {
            synchronized (object) {
                object.wait(30 * 1000);
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
        }
    }

    /**
     * Sends DRUG_SYNC_FINISHED_EVENT with a boolean "result" extra through LocalBroadcastManager,
     * so only receivers in this app process get it.
     */
    void sendResultBroadcast(boolean result) {
        Intent broadcastIntent = new Intent(DRUG_SYNC_FINISHED_EVENT);
        broadcastIntent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
