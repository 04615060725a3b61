/*
 * Wraps the lab test and vital sign requests behind a singleton, following the same init and
 * getInstance pattern as the other managers. Lab test references are fetched incrementally with a
 * per-patient sync time stored in LocalStorage. Vitals use the sync time kept on the Patient
 * record in PatientDb. The vitals and lab template fetches write their results into PatientDb on a
 * new thread and report "SUCESS" from that thread, while the other calls hand parsed objects
 * straight to the callback. Several requests read the doctor or hospital from LocalStorage and
 * dereference it directly, so that data must be loaded before these calls.
 */
package com.alvenix.doctor.engine;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.LabTestTemplate;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientLabTestRef;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.vitals.patVitals;
import com.alvenix.doctor.vitals.vitalTemplate;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabManager {
    static LabManager mInstance;
    private static final String TAG = "DrugManager";

    private final Context mContext;

    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new LabManager(context);
        }
    }

    public static LabManager getInstance() {
        return mInstance;
    }

    private LabManager(Context context) {
        mContext = context;
    }


    /**
     * Fetches a patient's lab test references changed since the last sync time stored for this
     * patId. No "status" check is made: any reply that contains a "data" array is treated as
     * success.
     */
    public boolean getPatLabTests(String patId, final IAsyncResponse callback) {

        NetworkManager nm = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(32);
        String param = "?patId=" + patId;

        LocalStorage localStorage = LocalStorage.getInstance();
       String lastSyncTime = localStorage.getLastLabSyncTime(patId);
        if(lastSyncTime != null)
            param +=  "&lastSyncTime=" + lastSyncTime;

        nm.request(params.url+param, params.method, null, null, params.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Namaz","JSON :"+response.toString());
                try {
                    JSONArray customerJsonObj = response.getJSONArray("data");

                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                .create();

                        List<PatientLabTestRef> labTestRefs =
                                gson.fromJson(customerJsonObj.toString(),
                                        new TypeToken<List<PatientLabTestRef>>() {
                                        }.getType());


                    String syncTime = response.getString("syncTime");

                    // The sync time is keyed by patient, so syncing one patient does not move any
                    // other patient's time. It is saved before the callback runs.
                    LocalStorage.getInstance().setLastLabSyncTime(patId, syncTime);

                        callback.onResponse(labTestRefs);
                    return;


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(-1, "failure while parsing json");
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });



        return true;
    }

    /**
     * Fetches the vital templates for the current doctor, whose id comes from
     * LocalStorage.getDoctor. A non-200 status falls through to the same -1 error as a parse
     * failure, so the server's message is not passed on.
     */
    public boolean getVitalTemplate( final IAsyncResponse callback) {

        NetworkManager nm = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(66);
        String param = "?docId=" + LocalStorage.getInstance().getDoctor().getDocId();

        nm.request(params.url+param, params.method, null, null, params.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    if (status == 200) {

                        JSONArray customerJsonObj = response.getJSONArray("data");
                        LogUtils.d("Raghu23","JSON :"+customerJsonObj.toString());

                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                .create();


                        List<vitalTemplate> vitalTemplates =
                                gson.fromJson(customerJsonObj.toString(),
                                        new TypeToken<List<vitalTemplate>>() {
                                        }.getType());

                        callback.onResponse(vitalTemplates);
                        return;

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(-1, "failure while parsing json");
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });



        return true;
    }

    /**
     * The patient is looked up locally only to read its vital sync time. If the patient is not in
     * PatientDb, no lastSyncTime is sent, so all vitals are fetched, and the new sync time is not
     * stored afterwards.
     */
    public boolean getPatVitalSigns(String patientId, final IAsyncResponse callback) {

        Patient patient=PatientDb.getInstance().getPatientById(patientId);
        NetworkManager nm = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(39);
        String param = "?docId=" + LocalStorage.getInstance().getDoctor().getDocId();
        param += "&patId=" + patientId;

        String lastSyncTime=null;
        if(patient != null)
        lastSyncTime =  patient.getVitalLastSyncTime();

        if(lastSyncTime != null)
            param +=  "&lastSyncTime=" + lastSyncTime;
        LogUtils.d("Raghu411","getvital :"+param);

        nm.request(params.url+param, params.method, null, null, params.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Raghu411 vital","JSON :"+response.toString());
                try {
                    int status = response.getInt("status");
                    if (status == 200) {
                        final String customerJsonObj = response.getString("data");
                        final String stime= response.getString("syncTime");
                        // The sync time is written on the background thread once the vitals
                        // themselves are stored.
                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                .create();



                        // Parsed on the callback's thread, while the database writes below happen
                        // on a separate thread.
                        final List<patVitals> vsList = gson.fromJson(customerJsonObj,
                                        new TypeToken<List<patVitals>>(){
                                        }.getType());
                        // Each vital is inserted before the patient's sync time is advanced, and
                        // both happen before success is reported. The callback therefore runs on
                        // this background thread, and callers that touch the UI must switch
                        // threads themselves. An empty or null list skips the inserts, but the
                        // sync time is still advanced and "SUCESS" is still reported.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                if(vsList != null && vsList.size() > 0){
                                LogUtils.d("Raghu411","Received V/S list from server, total: "+ vsList.size());
                                PatientDb patientDb = PatientDb.getInstance();

                                for(patVitals patVitals : vsList){
                                    patientDb.addVitalSign(patVitals);
                                }
                                }
                                if(patient!=null)
                                    PatientDb.getInstance().updatePatientSyncTime(patient, stime);
                                if(callback != null)
                                    callback.onResponse("SUCESS");

                            }
                        });
                        thread.start();
                        return;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after a JSONException or a non-200 status.
                if(callback != null)
                    callback.onError(-1, "failure while parsing json");
            }

            @Override
            public void onError(int statusCode, String message) {
                if(callback != null)
                    callback.onError(statusCode, message);
            }
        });



        return true;
    }

    /**
     * Serializes with a plain Gson that has no date pattern, so date fields go out in Gson's
     * default format rather than the pattern used when parsing replies.
     */
    public boolean updatePatLabTest(PatientLabTestRef patientLabTest, final IAsyncResponse callback) {

        NetworkManager nm = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(31);
        
        String json = new Gson().toJson(patientLabTest);
        try {
            JSONObject checkSumJsonObj = new JSONObject(json);
            nm.request(params.url, params.method, null, checkSumJsonObj, params.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Namaz","JSON :"+response.toString());
                    // optInt and optString never throw. A reply without "status" yields 0, so the
                    // caller gets onError(0, "") unless "message" is present.
                    if (response.optInt("status") == 200)
                        callback.onResponse("success");
                    else
                        callback.onError(response.optInt("status"), response.optString("message"));
                }

                @Override
                public void onError(int statusCode, String message) {
                    callback.onError(statusCode, message);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            // False only when the serialized object cannot be re-parsed. In that case no request
            // is made and callback is never called.
            return false;
        }
        return true;

    }

    /**
     * Sends the vital sign as the request body with the doctor id in the query. On status 200 the
     * saved record in "data" is parsed back and passed to the callback.
     */
    public boolean updatePatVitalSign( patVitals patVitals, final IAsyncResponse callback) {

        NetworkManager nm = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(40);
        String json = new Gson().toJson(patVitals);

        String param = "?docId=" + LocalStorage.getInstance().getDoctor().getDocId();

        try {
            JSONObject checkSumJsonObj = new JSONObject(json);
            nm.request(params.url+param, params.method, null, checkSumJsonObj, params.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Namaz","JSON :"+response.toString());
                    try {
                        int status = response.getInt("status");
                        if (status == 200) {
                            final String customerJsonObj = response.getString("data");

                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();


                            patVitals vsRes = gson.fromJson(customerJsonObj,
                                    patVitals.class);
                                callback.onResponse(vsRes);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached both after a JSONException and for any non-200 status.
                    callback.onError(-1, "failure while parsing json");
                }

                @Override
                public void onError(int statusCode, String message) {
                    callback.onError(statusCode, message);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Replaces the locally stored lab test templates with the server's list for the hospital
     * returned by LocalStorage.getHospital. No "status" check is made here either.
     */
    public boolean getLabTestTemplates( final IAsyncResponse callback) {

        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(92);
        String param = "?labId=" + LocalStorage.getInstance().getHospital().getHospId();

        nm.request(params.url+param, params.method, null, null, params.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Namaz","JSON LABTEST REF:"+response.toString());
                    try {
                        JSONArray customerJsonObj = response.getJSONArray("data");
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();


                            final List<LabTestTemplate> labtestTemplate =
                                    gson.fromJson(customerJsonObj.toString(),
                                            new TypeToken<List<LabTestTemplate>>() {
                                            }.getType());

                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Clearing first makes the table hold exactly the latest
                                    // server list, because templates dropped on the server are
                                    // removed and none are added twice.
                                    PatientDb.getInstance().clearLabTemplates();

                                    for(LabTestTemplate labTestTemplate : labtestTemplate)
                                    {
                                        PatientDb.getInstance().addLabTesttemplate(labTestTemplate);
                                    }
                                    // Success is reported from the background thread only after
                                    // every template has been added. On the success path nothing
                                    // calls back on the network callback's thread.
                                    if(callback != null)
                                        callback.onResponse("SUCESS");

                                }
                            });
                            thread.start();


                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unlike the other methods, the parse error is reported inside the catch,
                        // because the success path has no early return.
                        callback.onError(-1, "failure while parsing json");
                    }
                }

                @Override
                public void onError(int statusCode, String message) {
                    callback.onError(statusCode, message);
                }
            });



        return true;
    }
}
