/*
 * Replays consultation updates that were saved locally but not yet sent, one at a time, on the
 * IntentService worker thread. The worker reads the pending list from PatientDb, sends the first
 * entry through AppointmentManager, then blocks on a shared monitor. Each success, or ignored
 * 422/500 error, marks that entry synced and sends the next, until none remain or another error
 * ends the chain. The worker then broadcasts the outcome and, on status 1, schedules itself again
 * through AlarmManager two minutes later.
 */
package com.alvenix.doctor.engine.sync;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alvenix.doctor.engine.AppointmentManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.UpdateConsultationRequest;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.Calendar;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class AppointmentSyncService extends IntentService
{
    static final String TAG = "AppointmentSyncService";
    public static final String SYNC_PENDING_PATIENT_APPOS
            = "SYNC_PENDING_PAT_APPOS";
    public static final String SYNC_PENDING_PATIENT_APPO
            = "SYNC_PENDING_PAT_APPO";
    public static final String ACTION_PATIENT_APPOS_SYNC_FINISHED
            = "ACTION_PAT_APPO_SYNC_FINISHED";


    /**
     * Monitor guarding finished and progress; the worker waits on it and the callbacks notify it.
     */
    private Object object = new Object();

    /**
     * 1 means the run failed or did not complete and will be retried; 0 means nothing is left
     * pending.
     */
    private int syncStatus = 1;
    private int errCode = -1;
    private int credit = -1;
    private String errMessage = "Sync failed";

    /**
     * Set under the monitor when the chain ends, so a notify sent before the worker waits is
     * not lost. progress counts requests the callbacks have completed.
     */
    private boolean finished = false;
    private int progress = 0;

    public AppointmentSyncService()
    {
        super("AppointmentSyncService");
    }

    public AppointmentSyncService(String name)
    {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The sender must put an action extra; a missing one leaves action null and the equals
        // call below throws.
        String action = intent.getStringExtra("action");

        if(action.equals(SYNC_PENDING_PATIENT_APPOS))
        {
            updatePendingPatientAppointments();
        }
        else
        {
            LogUtils.e(TAG, "Unknown action " + action);
        }
    }

    private void updatePendingPatientAppointments()
    {
        // Results from any earlier run are reset, since one service instance can handle several
        // intents in turn.
        syncStatus = 1;
        errCode = -1;
        credit = -1;
        errMessage = "Sync failed";
        synchronized(object)
        {
            finished = false;
            progress = 0;
        }

        List<UpdateConsultationRequest> reqs =
                PatientDb.getInstance().getPendingPatAppoReqauet();

        if(reqs != null && reqs.size() > 0)
        {
            // Only the first pending request is sent from this thread; every following one is sent
            // from the previous request's callback.
            sendPendingRequests(reqs.get(0));

            // Blocking here keeps onHandleIntent from returning while the callback chain still
            // runs, since an IntentService may stop itself once onHandleIntent returns.
            synchronized(object)
            {
                try
                {
                    // If no callback makes progress within 30 seconds, the broadcast carries
                    // whatever status the callbacks set so far. By default that is 1, which
                    // schedules a retry.
                    int seen = -1;
                    // Loops only while the chain is unfinished and progress moved during the last
                    // wait; progress increments do not notify, so each pass sleeps the full 30
                    // seconds unless the chain finishes. Example: progress goes from 0 to 4 in the
                    // first 30 seconds, so seen becomes 4 and the thread waits again; if it is
                    // still 4 after the next 30 seconds the loop exits.
                    while(!finished && seen != progress)
                    {
                        seen = progress;
                        object.wait(30000);
                    }

                }
                catch (InterruptedException e)
                {
                    LogUtils.e("DrugSyncService",
                            "Interrupted Exception while getting lock" + e.getMessage());
                }
            }
        }
        else
        {
            // An empty or null pending list counts as success, so no retry is scheduled.
            syncStatus = 0;
        }

        Intent intent = new Intent(ACTION_PATIENT_APPOS_SYNC_FINISHED);
        intent.putExtra("status", syncStatus);
        intent.putExtra("credit", credit);
        intent.putExtra("errCode", errCode);
        intent.putExtra("errMsg", errMessage);
        sendBroadcast(intent);

        if(syncStatus == 1)
        {
            syncPendingAppointmentsSoon();
        }
    }


    /**
     * Returns true in every case; the outcome arrives only through the callbacks, which call this
     * method again for the next pending request.
     */
    private boolean sendPendingRequests(final UpdateConsultationRequest request)
    {
        AppointmentManager.getInstance().updateConsultation(request, new IAsyncResponse() {
            @Override
            public void onResponse(Object result)
            {
                LogUtils.d(TAG, "Synced consulatation data for patient " + request.getPatId());

                // Marks this request synced before re-reading the pending list, so the next query
                // does not return the same request again.
                PatientDb.getInstance().updatePatAppoSyncStaus(request.getPatId(),
                        request.getDocId(), request.getHospId(), request.getConsultedTime(),
                        1, "");

                List<UpdateConsultationRequest> reqs =
                        PatientDb.getInstance().getPendingPatAppoReqauet();

                if(reqs != null && reqs.size() > 0)
                {
                    synchronized (object) {
                        progress++;
                    }
                    sendPendingRequests(reqs.get(0));
                }
                else
                {
                    syncStatus = 0;
                    // The final response is expected to be the remaining credit as an Integer, and
                    // any other type makes this cast throw. A negative value is not stored, and
                    // only a credit above 100 clears the no-credit flag, so 50 is stored but
                    // leaves the flag as it was.
                    credit = (int)result;

                    if (credit >= 0) {
                        LocalStorage.getInstance().setCredit(credit);
                        if (credit > 100)
                            LocalStorage.getInstance().setNoCredit(false);
                    }

                    synchronized (object) {
                        finished = true;
                        object.notifyAll();
                    }
                }

            }

            @Override
            public void onError(int errCode, String error)
            {
                LogUtils.d(TAG, "Received error while syncing consultation data " + error);

                // 422 and 500 are treated as done for this request: it is marked synced like a
                // success and the chain moves on, though no credit is read.
                if(errCode == 422 || errCode == 500)
                {
                    LogUtils.d(TAG, "Ignoring server error " + errCode);

                    PatientDb.getInstance().updatePatAppoSyncStaus(request.getPatId(),
                            request.getDocId(), request.getHospId(), request.getConsultedTime(),
                            1, "");

                    List<UpdateConsultationRequest> reqs = PatientDb.getInstance().getPendingPatAppoReqauet();
                    if(reqs != null && reqs.size() > 0)
                    {
                        synchronized (object)
                        {
                            progress++;
                        }
                        sendPendingRequests(reqs.get(0));
                    }
                    else
                    {
                        syncStatus = 0;
                        synchronized (object)
                        {
                            finished = true;
                            object.notifyAll();
                        }
                    }
                }
                else
                {
                    syncStatus = 1;
                    AppointmentSyncService.this.errCode = errCode;
                    errMessage = error;

                    // Error 9000 sets the no-credit flag; the retry is still scheduled because
                    // syncStatus stays 1.
                    if(AppointmentSyncService.this.errCode == 9000)
                        LocalStorage.getInstance().setNoCredit(true);

                    synchronized (object)
                    {
                        finished = true;
                        object.notifyAll();
                    }
                }
            }
        });

        return true;
    }

    void syncPendingAppointmentsSoon()
    {
        // Construct an intent that restarts this service
        Intent intent = new Intent(getApplicationContext(), AppointmentSyncService.class);
        // Create a PendingIntent to be triggered when the alarm goes off
        intent.putExtra("action", SYNC_PENDING_PATIENT_APPOS);

        // Request code 0 and no flags give the same PendingIntent each time, since extras are not
        // part of intent equality, so a new alarm replaces one still waiting rather than adding
        // another.
        final PendingIntent pIntent = PendingIntent.getService(getApplicationContext(),
                0, intent, 0);

        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // Retry in two minutes
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 2);
        long millis = calendar.getTimeInMillis();
        alarm.set(AlarmManager.RTC_WAKEUP, millis, pIntent);
    }
}
