/*
 * Sends patient-related requests to the server and hands the parsed results back through an
 * IAsyncResponse callback. Each public method builds either a query string or a JSON body, usually
 * by serializing a model with Gson, takes the endpoint's url, method and tag from an entry in
 * NetworkConstants.urlMap, and sends it through NetworkManager. The reply is parsed with Gson
 * using one shared date pattern. Several methods read the current doctor or hospital from
 * LocalStorage, so that state must be set first, and some write results back to LocalStorage or
 * PatientDb. A single instance is created by init and read by getInstance, so init must run before
 * any call.
 */
package com.alvenix.doctor.engine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.PatientAppointmentResponse;
import com.alvenix.doctor.engine.json.PatientRegisterResponse;
import com.alvenix.doctor.engine.json.PatientResponse;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.sync.PatientSyncService;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileManager {
    private final Context mContext;
    private List<Doctor> mDoctors;

    List<Patient> mPatients;

    private boolean mIsAppointmentSynced;
    /**
     * Holds the one instance; it is assigned only inside init and stays null until then.
     */
    static UserProfileManager mInstance;

    /**
     * Synchronized so that two threads calling init at once still create only one instance; any
     * later call, even with a different context, is ignored.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new UserProfileManager(context);
        }
    }

    /**
     * Not synchronized and performs no creation, so it returns null if init has not yet run.
     */
    public static UserProfileManager getInstance() {
        return mInstance;
    }

    /**
     * Private so that instances come only from init; the stored context is used later to start the
     * sync service.
     */
    private UserProfileManager(Context context) {
        mContext = context;
    }

    /**
     * Starts PatientSyncService with the extra "action" set to "GET_PATIENTS". startService
     * returns at once, so the sync runs after this method has returned.
     */
    void syncPatients() {
        Intent startIntent = new Intent(mContext, PatientSyncService.class);
        startIntent.putExtra("action", "GET_PATIENTS");
        mContext.startService(startIntent);
    }

    /**
     * Registers a patient. The patient is serialized as the body, with the doctor and hospital
     * nested under "doctor" and "hospital" when given. The server's "data" object is read as a
     * PatientRegisterResponse, which decides whether to start a full sync or only to advance the
     * stored per-doctor sync time. The caller then receives the response's current patient.
     */
    public void registerUser(Patient newPatient, final Doctor doc, Patient.PatHospital hospital, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(15);
        // The pattern writes dates as ISO-8601 with a literal Z. Every method here uses the same
        // pattern, so the dates the app sends and the dates it reads back stay in one format.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        try {
            JSONObject data = new JSONObject(gson.toJson(newPatient));
            if (doc != null) {
                JSONObject jsonDoc = new JSONObject(gson.toJson(doc));
                data.put("doctor", jsonDoc);
                // The sync time is stored per doctor id, so it can only be looked up and sent when
                // a doctor is given. A null result leaves the key out of the body.
                String lastSyncTime = LocalStorage.getInstance().getPatientsSyncTime(doc.getDocId());
                if (lastSyncTime != null)
                    data.put("lastSyncTime", lastSyncTime);
            }
            if (hospital != null) {
                JSONObject jsonHosp = new JSONObject(gson.toJson(hospital));
                data.put("hospital", jsonHosp);
            }

            networkManager.request(urlParams.url, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject responseJson) {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    LogUtils.d("Halvard", "JSON 22:" + responseJson.toString());
                    try {
                        // get("data") throws JSONException when the key is absent. That case
                        // reaches onError with code -1 and the exception text.
                        PatientRegisterResponse patient = gson.fromJson(responseJson.get("data").toString(), PatientRegisterResponse.class);
                        // If dirtyCount is, for example, 3, a background sync is started and the
                        // stored sync time is left unchanged, so the next query still starts from
                        // the older time. If it is 0, the server's syncTime becomes the new stored
                        // value for this doctor.
                        if (patient.getDirtyCount() > 0) {
                            syncPatients();
                            LogUtils.d("Halvard", "JSON1 :");
                        } else {
                            if (doc != null) {
                                LocalStorage.getInstance().setPatientsSyncTime(doc.getDocId(), patient.getSyncTime());
                            }
                            LogUtils.d("Halvard", "JSON2 :");
                        }
                        // Runs after both branches. When a sync was started, the caller is
                        // notified before that background sync has finished.
                        callback.onResponse(patient.getCurrent());
                        LogUtils.d("Halvard", "JSON3 :");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(-1, e.toString());
                    }
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    callback.onError(errorCode, errorString);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves a patient. It uses the same body shape as registerUser but without lastSyncTime. The
     * reply's "status" field decides the outcome: 200 gives a Patient parsed from "data", and any
     * other value passes the server's "message" to onError with that status.
     */
    public void saveUser(Patient newPatient, final Doctor doc, Patient.PatHospital hospital, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(36);
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        try {
            JSONObject data = new JSONObject(gson.toJson(newPatient));
            if (doc != null) {
                JSONObject jsonDoc = new JSONObject(gson.toJson(doc));
                data.put("doctor", jsonDoc);
            }
            if (hospital != null) {
                JSONObject jsonHosp = new JSONObject(gson.toJson(hospital));
                data.put("hospital", jsonHosp);
            }

            networkManager.request(urlParams.url, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                    JSONObject json = jsonObject;
                    try {
                        LogUtils.d("Halvard", "JSON :" + json.toString());
                        int status = json.getInt("status");
                        if (status == 200) {
                            // This uses the Gson created before the request, which the anonymous
                            // callback captures, so the date pattern matches the one used for the
                            // request body.
                            Patient patient = gson.fromJson(json.getString("data"), Patient.class);
                            callback.onResponse(patient);
                        } else {
                            callback.onError(status, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        callback.onError(500, "Invalid data from server");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    callback.onError(errorCode, errorString);

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of a doctor's patients. A negative skip or limit leaves that parameter out.
     * For example, docId "d1", skip 0, limit 20 and no stored sync time give
     * "?docId=d1&skip=0&limit=20".
     */
    public void getPatientsForDoctor(String doctorId, int skip, int limit, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        String params = "?docId=" + doctorId;
        if (skip >= 0) {
            params += "&skip=" + skip;
        }
        if (limit >= 0) {
            params += "&limit=" + limit;
        }
        // Unlike registerUser, which checks only for null, this also skips an empty stored sync
        // time. An empty value therefore never produces a bare "&lastSyncTime=".
        String lastSyncTime = LocalStorage.getInstance().getPatientsSyncTime(doctorId);
        if (lastSyncTime != null && !lastSyncTime.isEmpty()) {
            params = params + "&lastSyncTime=" + lastSyncTime;
        }
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(16);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        LogUtils.d("Osric555", "JSON :getPatientsForDoctor Query:"+ urlParams.url+params );

        networkManager.request(urlParams.url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtils.d("Osric555", "JSON :getPatientsForDoctor O/P:" + jsonObject.toString());
                // The whole reply body, not just its "data" field, is mapped onto PatientResponse.
                PatientResponse patientResponse = gson.fromJson(jsonObject.toString(), PatientResponse.class);
                callback.onResponse(patientResponse);
            }

            @Override
            public void onError(int errorCode, String errorString) {
                callback.onError(errorCode, errorString);
            }
        });
    }
    /**
     * Searches the patients of the hospital stored in LocalStorage, so a hospital must already be
     * stored. searchText must not be null, because isEmpty is called on it. An empty string sends
     * only hospId.
     */
    public void getPatientBySearchQuery(String searchText, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        String params = "?hospId=" + LocalStorage.getInstance().getHospital().getHospId();
        if (!searchText.isEmpty()) {
            // Uri.encode escapes reserved characters, so "a&b c" is sent as "a%26b%20c" and cannot
            // split into extra query parameters.
            params = params + "&search=" + Uri.encode(searchText);
        }

        LogUtils.d("Osric10 Force Download", " triggered. search string:" + searchText);

        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(103);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        networkManager.request(urlParams.url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                LogUtils.d("Osric10 Force Download response", "JSON :" + jsonObject.toString());

                PatientResponse patientResponse = gson.fromJson(jsonObject.toString(), PatientResponse.class);
                LogUtils.d("Osric10 Force Download response", "JSON :" + patientResponse.getCount());

                callback.onResponse(patientResponse);
            }

            @Override
            public void onError(int errorCode, String errorString) {
                callback.onError(errorCode, errorString);
            }
        });
    }
    /**
     * Looks up one patient by id. The reply is parsed as a PatientResponse and only its first data
     * entry is returned. A missing or empty list is reported as -1 "No data".
     */
    public void getPatient(String patient_id, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        String params = "?id=" + patient_id;

        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(48);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        networkManager.request(urlParams.url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                LogUtils.d("Halvard", "JSON :" + jsonObject.toString());

                PatientResponse patientResponse = gson.fromJson(jsonObject.toString(), PatientResponse.class);
                if (patientResponse.getData() != null && patientResponse.getData().size() > 0) {
                    Patient patient = patientResponse.getData().get(0);
                    callback.onResponse(patient);
                } else {
                    callback.onError(-1, "No data");
                }
            }

            @Override
            public void onError(int errorCode, String errorString) {
                callback.onError(errorCode, errorString);
            }
        });
    }

    /**
     * Fetches the appointments of one patient with the current doctor, whose id is read from
     * LocalStorage. That doctor must be stored before this is called.
     */
    public void getPatientAppointmentsServer(String patientId, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(59);

        String params = "?patId=" + patientId + "&docId=" + LocalStorage.getInstance().getDoctor().getDocId();
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        networkManager.request(urlParams.url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                LogUtils.d("Halvard", "JSON :" + jsonObject.toString());

                PatientAppointmentResponse appointmentResponse = gson.fromJson(jsonObject.toString(), PatientAppointmentResponse.class);
                LocalStorage.getInstance().getDoctorsHospital();
                // Every returned appointment is copied into a new list, and that list is stored in
                // LocalStorage before the caller is notified. The caller receives the response's
                // own list, not the copy.
                List<PatientAppointment> pas = new ArrayList<>();
                for (PatientAppointment patientAppointment :
                        appointmentResponse.getData()) {
                    pas.add(patientAppointment);
                }
                LocalStorage.getInstance().setAppointments(pas);
                callback.onResponse(appointmentResponse.getData());
            }

            @Override
            public void onError(int errorCode, String errorString) {
                callback.onError(errorCode, errorString);
            }
        });
    }

    /**
     * Registers a messaging token for a user, with the body {"user": uId, "fcmId": fcmToken}. A
     * status of 200 gives "success", and any other status passes the server's message on. A reply
     * that cannot be read gives -1 "Parse error".
     */
    public void setFcmToken(String uId, String fcmToken, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(67);
        try {
            JSONObject data = new JSONObject();
            data.put("user", uId);
            data.put("fcmId", fcmToken);

            networkManager.request(urlParams.url, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    LogUtils.d("Halvard", "JSON :" + jsonObject.toString());
                    try {
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            callback.onResponse("success");
                        } else {
                            callback.onError(status, jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        callback.onError(-1, "Parse error");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    callback.onError(errorCode, errorString);

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads patients by id. A null or empty list sends nothing, and in that case the callback
     * is never invoked. getPatientByDiagnostcs, by contrast, reports error 100 for the same input.
     */
    public void getPatientByIdList(List<String> patientIdList, final IAsyncResponse callback) {

        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(78);
        if (patientIdList != null && patientIdList.size()>=1) {
            // The list is wrapped in patIdsDownloadRequest so that the body has the form
            // {"patIdList": [...]}.
            patIdsDownloadRequest patidsDownlaodRequest = new patIdsDownloadRequest();
            patidsDownlaodRequest.setPatIdList(patientIdList);
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
            try {
                JSONObject data = new JSONObject(gson.toJson(patidsDownlaodRequest));
                LogUtils.d("Osric99", "Pat id download Request  :" + gson.toJson(patidsDownlaodRequest) + " JSONto string:" + data.toString());
                networkManager.request(urlParams.url, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // A new Gson with the same date pattern is built here. It shadows the
                        // outer instance and parses the whole reply into a PatientResponse.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        LogUtils.d("Osric99", "JSON :" + jsonObject.toString());
                        PatientResponse patientResponse = gson.fromJson(jsonObject.toString(), PatientResponse.class);
                        callback.onResponse(patientResponse);
                    }
                    @Override
                    public void onError(int errorCode, String errorString) {
                        callback.onError(errorCode, errorString);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtils.d("Osric99", "JSON error  :" + e);
            }
        }
    }


    /**
     * Sends the given strings under "diagnostics", together with the current doctor's id from
     * LocalStorage, and returns the matching patients as a PatientResponse. A null or empty list
     * sends nothing and reports error 100 "NO DATA SELECTED".
     */
    public void getPatientByDiagnostcs(List<String> patientIdList, final IAsyncResponse callback) {

        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(79);
        if (patientIdList != null && patientIdList.size()>=1) {
            diagnosticRequest diagnosticRequest = new diagnosticRequest();
            diagnosticRequest.setDiagnostics(patientIdList);
            diagnosticRequest.setDocId(LocalStorage.getInstance().getDoctor().getDocId());
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
            try {
                JSONObject data = new JSONObject(gson.toJson(diagnosticRequest));
                LogUtils.d("Osric99", "Pat id download Request  :" + gson.toJson(diagnosticRequest) + " JSONto string:" + data.toString());
                networkManager.request(urlParams.url, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        LogUtils.d("Osric99", "JSON :" + jsonObject.toString());
                        PatientResponse patientResponse = gson.fromJson(jsonObject.toString(), PatientResponse.class);
                        callback.onResponse(patientResponse);
                    }
                    @Override
                    public void onError(int errorCode, String errorString) {
                        callback.onError(errorCode, errorString);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtils.d("Osric99", "JSON error  :" + e);
            }
        }else{
            callback.onError(100, "NO DATA SELECTED");

        }
    }

    /**
     * Gson turns this class into the request body. The builders here do not enable filtering by
     * Expose, so docId is written as well as diagnostics. SerializedName only fixes the key name.
     */
    public class diagnosticRequest {
        private String docId;

        public String getDocId() {
            return docId;
        }

        public void setDocId(String docId) {
            this.docId = docId;
        }


        public List<String> getDiagnostics() {
            return diagnostics;
        }

        public void setDiagnostics(List<String> diagnostics) {
            this.diagnostics = diagnostics;
        }

        @Expose
        @SerializedName("diagnostics")
        private List<String> diagnostics;


    }
    /**
     * Gson turns this class into the body {"patIdList": [...]} for getPatientByIdList.
     */
    public class patIdsDownloadRequest {

        public List<String> getPatIdList() {
            return patIdList;
        }

        public void setPatIdList(List<String> patIdList) {
            this.patIdList = patIdList;
        }

        @Expose
        @SerializedName("patIdList")
        private List<String> patIdList;


    }

    /**
     * Saves a doctor's notes and diagnostics for a patient. docId and patId are always set.
     * Diagnostics are added only when the list is non-empty, and notes only when they are
     * non-blank after trimming. If neither applies, for example notes "   " with an empty list,
     * the call ends with error 100 and no request is sent.
     */
    public void setPatientDiagAndHist(String patientId, String patDocNotes, List<String> diagnostics, final IAsyncResponse callback){

        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(80);

        patDiagHistSaveRequest patientRequest = new patDiagHistSaveRequest();
        patientRequest.setDocId(LocalStorage.getInstance().getDoctor().getDocId());
        patientRequest.setPatId(patientId);
        boolean commitServer = false;
        // Fields that are never set stay null. Gson leaves nulls out by default because
        // serializeNulls is not enabled, so the body carries only the parts that are being saved.
        if(diagnostics != null && diagnostics.size() > 0){
            patientRequest.setDiagnostics(diagnostics);
            commitServer=true;
        }
        if(patDocNotes != null && !patDocNotes.trim().isEmpty()){
            patientRequest.setPatDocNotes(patDocNotes.trim());
            commitServer=true;
        }
            if(!commitServer){
                callback.onError(100, "Nothing new to save");
                return;
            }
        // Declared final so that the success callback can reuse it to parse the updated patient.
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        try {
            JSONObject data = new JSONObject(gson.toJson(patientRequest));
            networkManager.request(urlParams.url, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    JSONObject jsonObjectData;
                    try{
                    // The updated patient arrives under "data". If it is missing, the caller gets
                    // -1 with the exception text.
                    jsonObjectData =  jsonObject.getJSONObject("data");
                    LogUtils.d("Halvard", "JSON :" + jsonObjectData.toString());
                    Patient patient = gson.fromJson(jsonObjectData.toString(), Patient.class);
                    // The returned patient is written to the local PatientDb before the caller is
                    // told "SUCCESS". A caller reading the database after the callback therefore
                    // sees the saved values.
                    PatientDb.getInstance().updatePatient(patient, 1);
                    callback.onResponse("SUCCESS");
                    }catch (JSONException e){
                        e.printStackTrace();
                        callback.onError(-1, e.toString());
                    }
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    callback.onError(errorCode, errorString);
                }
            });
        }catch(JSONException e){
            e.printStackTrace();
            LogUtils.d("Osric99", "JSON error  :" + e);
        }

    }
    /**
     * Gson turns this class into the body for setPatientDiagAndHist. It has no default values, so
     * any field left unset is left out of the body.
     */
    public class patDiagHistSaveRequest {

        public String getPatId() {
            return patId;
        }

        public void setPatId(String patId) {
            this.patId = patId;
        }

        public String getPatDocNotes() {
            return patDocNotes;
        }

        public void setPatDocNotes(String patDocNotes) {
            this.patDocNotes = patDocNotes;
        }

        private String docId;

        public String getDocId() {
            return docId;
        }

        public void setDocId(String docId) {
            this.docId = docId;
        }


        public List<String> getDiagnostics() {
            return diagnostics;
        }

        public void setDiagnostics(List<String> diagnostics) {
            this.diagnostics = diagnostics;
        }

        @Expose
        @SerializedName("diagnostics")
        private List<String> diagnostics;
        private String patDocNotes;
        private String patId;
    }

    /**
     * Looks up a patient by phone number. Unlike getPatient, it maps the whole reply body directly
     * onto Patient, stores that patient in PatientDb, and only then passes it to the caller.
     */
    public void getPatientByPhone(String phone, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        // The phone value is appended URL-encoded.
        String params = "?phone=" + Uri.encode(phone);

        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(100);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        networkManager.request(urlParams.url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                LogUtils.d("Halvard", "JSON :" + jsonObject.toString());

                // No status or "data" check is made here, so whatever the reply holds is mapped
                // onto the Patient fields, stored in PatientDb and returned.
                Patient patient = gson.fromJson(jsonObject.toString(), Patient.class);
                PatientDb.getInstance().updatePatient(patient, 1);
                callback.onResponse(patient);
            }
            @Override
            public void onError(int errorCode, String errorString) {
                callback.onError(errorCode, errorString);
            }
        });
    }

}
