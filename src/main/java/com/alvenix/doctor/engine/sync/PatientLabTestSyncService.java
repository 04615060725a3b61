/*
 * Runs lab-test requests for a patient on the IntentService worker thread, chosen by the action
 * extra. Fetching and updating go through LabManager and then block the worker on a shared monitor
 * for up to 30 seconds, with a one-element done array, set under that monitor, so that a callback
 * firing before the wait is not missed. Adding posts the test as JSON through NetworkManager
 * directly and returns without waiting. Fetch results are written to PatientDb and reported by a
 * local broadcast carrying a result flag.
 */
package com.alvenix.doctor.engine.sync;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvenix.doctor.engine.LabManager;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.PatientLabTestRef;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class PatientLabTestSyncService extends IntentService
{
    static final String TAG = "PatLabTestSyncService";

    public static final String GET_LAB_TESTS
            = "GET_LAB_TESTS";
    public static final String ADD_LAB_TEST
            = "ADD_LAB_TEST";
    public static final String UPDATE_LAB_TEST
            = "UPD_LAB_TEST";
    /**
     * Not an action: this is the extra key under which the Parcelable lab test travels for the add
     * and update actions.
     */
    public static final String LAB_TEST_DETAILS
            = "LAB_TEST_DETAILS";
    public static final String LAB_TEST_SYNC_FINISHED_EVENT =
            "PAT_LAB_TEST_SYNC_FINISHED_EVENT";

    private Object object = new Object();

    public PatientLabTestSyncService()
    {
        super("PatLabTestSyncService");
    }

    public PatientLabTestSyncService(String name)
    {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getStringExtra("action");

        if(action.equals(GET_LAB_TESTS))
        {
            getAllLabTests(intent.getStringExtra("patId"));
        }
        else if(action.equals(UPDATE_LAB_TEST))
        {
            // The intent must carry a PatientLabTestRef under LAB_TEST_DETAILS; the cast throws
            // for any other Parcelable type.
            updateLabTestRef((PatientLabTestRef)intent.getParcelableExtra(LAB_TEST_DETAILS));
        }
        else if(action.equals(ADD_LAB_TEST))
        {
            // A null callback is passed, so on this path the server's answer, success or error, is
            // not reported anywhere, and the worker returns as soon as the request is handed over.
            addPatLabTest((PatientLabTestRef)intent.getParcelableExtra(LAB_TEST_DETAILS), null);
        }
        else
        {
            LogUtils.e(TAG, "Unknown action " + action);
        }
    }
    public boolean addPatLabTest(PatientLabTestRef labTest, final IAsyncResponse callback) {
        NetworkManager network = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(93);

        Gson gson = new Gson();
        // The test is turned into a JSON string by Gson and reparsed so that it can be passed as
        // the JSONObject body of the request; a parse failure returns false and nothing is sent.
        String labString = gson.toJson(labTest);
        LogUtils.d("LabTestDebug", " SEQ:" + labTest.getTestSeqNumber());

        try {
            JSONObject jsonObject = new JSONObject(labString);
            network.request(urlParams.url, urlParams.method, null, jsonObject, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        LogUtils.d("Namaz", "JSON :" + response.toString());
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        // A JSONException here is only printed and does not stop the callback
                        // below from receiving the string success.
                        JSONObject jsonData = response.getJSONObject("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        callback.onResponse("success");
                    }
                }

                @Override
                public void onError(int errCode, String jsonErr) {
                    if (callback != null) {
                        callback.onError(errCode, jsonErr);
                    }
                }
            });
            // True means the request was handed to NetworkManager, not that the server accepted
            // it.
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    void updateLabTestRef(PatientLabTestRef labTestRef)
    {
        LogUtils.d(TAG, "Adding lab test to server");
        // One-element array so the anonymous callback can set it; it is read and written only
        // while holding object.
        final boolean[] done = {false};
        IAsyncResponse callback = new IAsyncResponse()
        {
            @Override
            public void onResponse(Object o)
            {
                LogUtils.d(TAG, "Lab test added to server");

                synchronized(object)
                {
                    done[0] = true;
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int i, String s)
            {
                LogUtils.e(TAG, "Error: " + s);

                synchronized(object)
                {
                    done[0] = true;
                    object.notifyAll();
                }
            }
        };

        LabManager.getInstance().updatePatLabTest(labTestRef, callback);

        synchronized(object)
        {
            try
            {
                // Checked under the lock so that, if the callback already ran, the worker skips
                // waiting; otherwise it waits once for a notify or 30 seconds, whichever comes
                // first, and then returns either way.
                if (!done[0])
                {
                    object.wait(30000);
                }
            }
            catch (InterruptedException e)
            {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    void getAllLabTests(String patId)
    {
        LogUtils.d(TAG, "Getting lab test list from server");
        final boolean[] done = {false};
        LabManager.getInstance().getPatLabTests(patId, new IAsyncResponse()
        {
            @Override
            public void onResponse(Object result)
            {
                LogUtils.d(TAG, "Received lab test list from server");

                // The response is expected to be a List of PatientLabTestRef; an empty list still
                // passes the null check, writes nothing and reports success.
                final List<PatientLabTestRef> list = (List<PatientLabTestRef>)result;


                if(list != null)
                {
                    LogUtils.d(TAG, "Received lab test list from server, total: " + list.size());
                    // Database writes run on a new thread, not on the callback's thread. Each
                    // entry is saved with status 1, then the success broadcast is sent and the
                    // worker released. If the writes take longer than 30 seconds the worker has
                    // already returned, and the broadcast still arrives later, when this thread
                    // ends.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            PatientDb pdb = PatientDb.getInstance();
                            for (PatientLabTestRef d : list) {
                                pdb.updatePatLabTestRef(d, 1);
                            }
                            LogUtils.d(TAG, "After inserting data to Database");
                            sendResultBroadcast(true);

                            synchronized (object) {
                                done[0] = true;
                                object.notifyAll();
                            }
                        }
                    }).start();
                }
                else
                {
                    // A null list is reported as success too; only onError sends false.
                    sendResultBroadcast(true);

                    synchronized(object)
                    {
                        done[0] = true;
                        object.notifyAll();
                    }
                }
            }

            @Override
            public void onError(int i, String s)
            {
                LogUtils.e(TAG, "Error: " + s);

                sendResultBroadcast(false);

                synchronized(object)
                {
                    done[0] = true;
                    object.notifyAll();
                }
            }
        });

        synchronized(object)
        {
            try
            {
                if (!done[0])
                {
                    object.wait(30000);
                }
            }
            catch (InterruptedException e)
            {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    void sendResultBroadcast(boolean result)
    {
        Intent intent = new Intent(LAB_TEST_SYNC_FINISHED_EVENT);
        intent.putExtra("result", result);
        // Sent through LocalBroadcastManager, so only receivers registered in this process see
        // LAB_TEST_SYNC_FINISHED_EVENT.
        LocalBroadcastManager.getInstance(PatientLabTestSyncService.this).sendBroadcast(intent);
    }
}
