/*
 * Sends a doctor's drug catalogue, dose frequencies and durations, observations, patient notes,
 * diagnostic templates and print options to a server, and reads them back. Each public method
 * looks up an endpoint's url, HTTP method and tag in NetworkConstants.urlMap. It then builds
 * either a query string or a JSON body, usually by running a request object through Gson, and
 * hands that to the NetworkManager singleton. A callback turns the server's reply into a value or
 * an error for the caller's IAsyncResponse. Drugs, observations, notes and diagnostic templates
 * are fetched incrementally: the request carries a sync time kept in LocalStorage, and each
 * success replaces it with the server's new time. init must run before getInstance returns
 * anything but null.
 */
package com.alvenix.doctor.engine;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.engine.data.DrugDuration;
import com.alvenix.doctor.engine.data.DrugFrequency;
import com.alvenix.doctor.engine.data.DrugRef;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.DurationRequest;
import com.alvenix.doctor.engine.json.FrequencyRequest;
import com.alvenix.doctor.engine.json.ObservationRequest;
import com.alvenix.doctor.engine.json.PatientDiagnosticRequest;
import com.alvenix.doctor.engine.json.PatientNotesRequest;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.print.PrintOptions;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single instance is created by init and shared through getInstance. Each request method
 * relies on the NetworkManager, LocalStorage and PatientDb singletons for transport and storage.
 */
public class DrugManager {
    private static final String TAG = "DrugManager";
    private final Context mContext;

    // Static member holds only one instance of the DrugManager at any
    // given time
    static DrugManager mInstance = null;

    /**
     * Initialises the DrugManager. This has to be called before any other
     * interfaces are called on DrugManager.
     *
     * @param context The context of the application.
     */
    public static synchronized void init(Context context) {
        // Only the first call builds the instance; later calls are ignored, even if they pass a
        // different context. The synchronized modifier keeps two threads racing through the first
        // call from building two instances.
        if (mInstance == null)
            mInstance = new DrugManager(context);
    }

    /**
     * Returns instance of the DrugManager that is constructed in init method
     *
     * @return instance of the DrugManager
     */
    public static DrugManager getInstance() {
        // Returns null until init has run, because nothing here creates the instance on demand.
        return mInstance;
    }

    /**
     * The constructor is private, so init is the only way a DrugManager comes into existence.
     */
    private DrugManager(Context context) {
        mContext = context;
    }


    /**
     * Fetches the doctor's drug list. The true return only means the request was handed to
     * NetworkManager; the data arrives later as a List<DrugRef> through callback.onResponse, or as
     * callback.onError.
     */
    public boolean getDrugs(String docId, final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(5);
        // Dates in the reply are parsed with this pattern. The quoted 'T' and 'Z' match those
        // literal letters, so the trailing Z is not read as a time-zone offset.
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String url = params.url;
        // Values are appended as they are, with no URL encoding, so docId must already be safe to
        // place in a query string.
        String urlQuery = "?docId=" + docId;
        String lastSyncTime = LocalStorage.getInstance().getLastDrugSyncTime();
        // Example: docId D1 with stored sync time S gives "?docId=D1&lastSyncTime=S". If the
        // stored time is null or empty, the parameter is left out and the server is asked without
        // any sync time.
        if (lastSyncTime != null && !lastSyncTime.isEmpty())
            urlQuery += "&lastSyncTime=" + lastSyncTime;
        url += urlQuery;
        // Both the query map and the body are null here, so everything this request needs travels
        // in the url built above.
        us.request(url, params.method,
                null, null, params.tag,
                new IResponseCallback() {

                    @Override
                    public void onSuccess(JSONObject object) {
                        LogUtils.d("Namaz", "JSON :" + object.toString());
                        try {
                            JSONArray arrDrugs = object.getJSONArray("data");
                            // getString throws JSONException if the reply has no lastSyncTime.
                            // That exception lands in the catch below and is reported as error -1.
                            String serverTime = object.getString("lastSyncTime");
                            // The server's time is stored before the list is decoded and
                            // delivered, so the next getDrugs call sends this value as its
                            // lastSyncTime.
                            LocalStorage.getInstance().setLastDrugSyncTime(serverTime);
                            // The JSONArray is turned back into text so that Gson can decode it.
                            // The anonymous TypeToken subclass keeps the generic List<DrugRef>
                            // type that erasure would otherwise lose.
                            List<DrugRef> drugRefs = gson.fromJson(
                                    arrDrugs.toString(), new TypeToken<List<DrugRef>>() {
                                    }.getType());
                            callback.onResponse(drugRefs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Error code -1 marks a reply that arrived but could not be read.
                            // Network failures keep the code NetworkManager reports.
                            callback.onError(-1, "failure while parsing json");
                        }
                    }

                    @Override
                    public void onError(int error, String errorMessage) {
                        // Transport errors are passed on unchanged in code and message.
                        callback.onError(error, errorMessage);
                    }
                });
        return true;
    }

    /**
     * Follows the same incremental pattern as getDrugs but uses its own observation sync time.
     * Each array element is decoded as a plain String, not as a richer type.
     */
    public boolean getObservations(String docId, final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(9);
        String url = params.url;
        String urlQuery = "?docId=" + docId;
        // Each kind of data keeps a separate sync time in LocalStorage, so resetting one leaves
        // the others incremental.
        String lastSyncTime = LocalStorage.getInstance().getLastObsSyncTime();
        if (lastSyncTime != null && !lastSyncTime.isEmpty())
            urlQuery += "&lastSyncTime=" + lastSyncTime;
        url += urlQuery;
        us.request(url, params.method,
                null, null, params.tag,
                new IResponseCallback() {

                    @Override
                    public void onSuccess(JSONObject object) {
                        LogUtils.d("Namaz", "JSON :" + object.toString());
                        try {
                            JSONArray arrObservation = object.getJSONArray("data");
                            String serverTime = object.getString("lastSyncTime");
                            // Stored before decoding, as in getDrugs; the next observation request
                            // sends this time.
                            LocalStorage.getInstance().setLastObsSyncTime(serverTime);
                            final Gson gson = new GsonBuilder().
                                    setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            List<String> observationRefs = gson.fromJson(
                                    arrObservation.toString(), new TypeToken<List<String>>() {
                                    }.getType());
                            callback.onResponse(observationRefs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, "failure");
                        }
                    }

                    @Override
                    public void onError(int error, String errorMessage) {
                        callback.onError(error, errorMessage);
                    }
                });
        return true;
    }

    /**
     * Fetches patient notes with the same incremental scheme, keyed on the notes sync time. It
     * delivers a List<String> on success.
     */
    public boolean getPatientNotes(String docId, final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(10);
        String url = params.url;
        String urlQuery = "?docId=" + docId;
        String lastSyncTime = LocalStorage.getInstance().getLastNotesSyncTime();
        if (lastSyncTime != null && !lastSyncTime.isEmpty())
            urlQuery += "&lastSyncTime=" + lastSyncTime;
        url += urlQuery;
        us.request(url, params.method,
                null, null, params.tag,
                new IResponseCallback() {

                    @Override
                    public void onSuccess(JSONObject object) {
                        LogUtils.d("Namaz", "JSON :" + object.toString());
                        try {
                            // The reply must hold a "data" array and a "lastSyncTime" string. If
                            // either is missing, the catch reports error -1 with message
                            // "failure".
                            JSONArray arrObservation = object.getJSONArray("data");
                            String serverTime = object.getString("lastSyncTime");
                            LocalStorage.getInstance().setLastNotesSyncTime(serverTime);
                            final Gson gson = new GsonBuilder().
                                    setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            List<String> notesRefs = gson.fromJson(
                                    arrObservation.toString(), new TypeToken<List<String>>() {
                                    }.getType());
                            callback.onResponse(notesRefs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, "failure");
                        }
                    }

                    @Override
                    public void onError(int error, String errorMessage) {
                        callback.onError(error, errorMessage);
                    }
                });
        return true;
    }

    /**
     * Neither sends nor stores a sync time, so every call asks for the doctor's whole frequency
     * list and delivers it as List<DrugFrequency>.
     */
    public boolean getDrugFreqs(String docId, final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(24);
        String url = params.url;
        String urlQuery = "?docId=" + docId;
        url += urlQuery;
        us.request(url, params.method,
                null, null, params.tag,
                new IResponseCallback() {

                    @Override
                    public void onSuccess(JSONObject object) {
                        LogUtils.d("Namaz", "JSON :" + object.toString());
                        try {
                            JSONArray arrFreqs = object.getJSONArray("data");
                            final Gson gson = new GsonBuilder().
                                    setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            List<DrugFrequency> freqRefs = gson.fromJson(
                                    arrFreqs.toString(), new TypeToken<List<DrugFrequency>>() {
                                    }.getType());
                            callback.onResponse(freqRefs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, "failure");
                        }
                    }

                    @Override
                    public void onError(int error, String errorMessage) {
                        callback.onError(error, errorMessage);
                    }
                });
        return true;
    }

    /**
     * Like getDrugFreqs, this always requests the full list with no sync time, and decodes each
     * element into a DrugDuration.
     */
    public boolean getDrugDurations(String docId, final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(25);
        String url = params.url;
        String urlQuery = "?docId=" + docId;
        url += urlQuery;
        us.request(url, params.method,
                null, null, params.tag,
                new IResponseCallback() {

                    @Override
                    public void onSuccess(JSONObject object) {
                        LogUtils.d("Namaz", "JSON :" + object.toString());
                        try {
                            JSONArray arrDurs = object.getJSONArray("data");
                            final Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            List<DrugDuration> durRefs = gson.fromJson(
                                    arrDurs.toString(), new TypeToken<List<DrugDuration>>() {
                                    }.getType());
                            callback.onResponse(durRefs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, "failure");
                        }
                    }

                    @Override
                    public void onError(int error, String errorMessage) {
                        callback.onError(error, errorMessage);
                    }
                });
        return true;
    }

    /**
     * Adds one drug to the doctor's catalogue. It returns false, and never calls the callback,
     * only when the DrugRef cannot be rebuilt as a JSONObject.
     */
    public boolean addDrug(String docId, DrugRef drugRef, final IAsyncResponse callback) {
        String drugName = drugRef.getRefName();
        // The name is upper-cased, then trimmed, and written back into the caller's DrugRef, which
        // keeps the changed name afterwards: " abc " becomes "ABC". A null name is left as null.
        if (drugName != null)
            drugRef.setRefName(drugName.toUpperCase().trim());

        NetworkManager us = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(6);
        String url = params.url;
        // docId is sent twice, in the query string here and as a body field below.
        String urlQuery = "?docId=" + docId;
        url += urlQuery;

        Gson gson = new Gson();
        // Gson output is parsed back into a JSONObject because NetworkManager takes its body in
        // that form. This also allows the extra docId key to be added next to the DrugRef's own
        // fields.
        String drugRefJSON = gson.toJson(drugRef);
        try {
            JSONObject drugRefJO = new JSONObject(drugRefJSON);
            // put replaces any docId key that Gson already wrote from the DrugRef, so the
            // parameter's value is the one that is sent.
            drugRefJO.put("docId", docId);
            us.request(url, params.method,
                    null, drugRefJO, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Namaz", "JSON :" + object.toString());
                            // The reply body is only logged; any success is reported to the caller
                            // as the string "success".
                            callback.onResponse("success");
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Unlike addDrug, the url gets no query string: docId travels only inside the body. The name
     * is sent exactly as the DrugRef holds it, without upper-casing.
     */
    public boolean deleteDrug(String docId, DrugRef drugRef, final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(18);
        String url = params.url;

        Gson gson = new Gson();
        String drugRefJSON = gson.toJson(drugRef);
        try {
            JSONObject drugRefJO = new JSONObject(drugRefJSON);
            drugRefJO.put("docId", docId);
            us.request(url, params.method,
                    null, drugRefJO, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Namaz", "JSON :" + object.toString());
                            callback.onResponse("success");
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Wraps docId and the frequency in a FrequencyRequest, so the frequency is nested inside the
     * body instead of being merged into its top level as DrugRef is in addDrug.
     */
    public boolean addFrequency(String docId, DrugFrequency freq,
                                final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(26);
        String url = params.url;

        Gson gson = new Gson();
        FrequencyRequest freqReq = new FrequencyRequest();
        freqReq.setDocId(docId);
        freqReq.setFreq(freq);
        String freqJSON = gson.toJson(freqReq);
        LogUtils.d(TAG, freqJSON);
        try {
            JSONObject obj = new JSONObject(freqJSON);
            us.request(url, params.method,
                    null, obj, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Namaz", "JSON :" + object.toString());
                            callback.onResponse("success");
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The body is built from updatedFreq, and the name of freq is added under "origName", so one
     * request carries both the old name and the new values. freq must not be null: a
     * NullPointerException from getName is not caught by the JSONException handler.
     */
    public boolean updateFrequencyServer(String docId, DrugFrequency freq,
                                         DrugFrequency updatedFreq, final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(81);
        String url = params.url;

        Gson gson = new Gson();
        FrequencyRequest freqReq = new FrequencyRequest();
        freqReq.setDocId(docId);
        freqReq.setFreq(updatedFreq);
        String freqJSON = gson.toJson(freqReq);
        LogUtils.d(TAG, freqJSON);
        try {
            JSONObject obj = new JSONObject(freqJSON);
            obj.put("origName", freq.getName());
            us.request(url, params.method,
                    null, obj, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Namaz", "JSON :" + object.toString());
                            callback.onResponse("success");
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the same FrequencyRequest shape as addFrequency, to its own endpoint. The result is
     * reported only as "success" or an error.
     */
    public boolean deleteFrequency(String docId, DrugFrequency freq,
                                   final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(29);
        String url = params.url;

        Gson gson = new Gson();
        FrequencyRequest freqReq = new FrequencyRequest();
        freqReq.setDocId(docId);
        freqReq.setFreq(freq);
        String freqJSON = gson.toJson(freqReq);
        LogUtils.d(TAG, freqJSON);
        try {
            JSONObject obj = new JSONObject(freqJSON);
            us.request(url, params.method,
                    null, obj, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Namaz", "JSON :" + object.toString());
                            callback.onResponse("success");
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a DurationRequest around docId and the duration and posts it. The result is reported
     * only as "success" or an error.
     */
    public boolean addDuration(String docId, DrugDuration drgDur,
                               final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(27);
        String url = params.url;

        Gson gson = new Gson();
        DurationRequest durReq = new DurationRequest();
        durReq.setDocId(docId);
        durReq.setDur(drgDur);
        String freqJSON = gson.toJson(durReq);

        try {
            JSONObject obj = new JSONObject(freqJSON);
            us.request(url, params.method,
                    null, obj, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Namaz", "JSON :" + object.toString());
                            callback.onResponse("success");
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Replaces the doctor's whole duration list in one request, then mirrors the server's answer
     * into PatientDb. It shares its urlMap entry with setFrequency. The two requests differ only
     * in the type field and in the element type of list.
     */
    public boolean setDuration(String docId, List<DrugDuration> drgDur,
                               final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(99);
        String url = params.url;

        Gson gson = new Gson();
        drugDurSetReq durReq = new drugDurSetReq();
        durReq.docId = docId;
        durReq.list = drgDur;
        // The type tag is what lets this body be told apart from setFrequency's body, which goes
        // to the same url.
        durReq.type = "DURATION";
        // Gson uses the field names of drugDurSetReq as keys, giving
        // {"docId":...,"list":[...],"type":"DURATION"}. Gson leaves out null fields by default, so
        // a null docId or list drops that key entirely.
        String freqJSON = gson.toJson(durReq);

        try {
            JSONObject obj = new JSONObject(freqJSON);
            us.request(url, params.method,
                    null, obj, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Sam555", "JSON :duration" + object.toString());
                            final Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            try {
                                // The reply is read as {"data":{"dur":[...]}}. A missing "data"
                                // object or "dur" array throws JSONException.
                                JSONObject dataObject = object.getJSONObject("data");
                                JSONArray freqArray = dataObject.getJSONArray("dur");
                                List<DrugDuration> freqRefs = gson.fromJson(
                                        freqArray.toString(), new TypeToken<List<DrugDuration>>() {
                                        }.getType());
                                // The local table is cleared first and then refilled from the
                                // reply, so afterwards it holds exactly what the server returned.
                                // An empty "dur" array leaves it empty.
                                PatientDb pdb = PatientDb.getInstance();
                                pdb.clearDuraion();
                                for (DrugDuration freq : freqRefs) {
                                    pdb.addDuraion(freq, 1);
                                }
                                // "DONE" is sent only after the local rewrite has finished, so a
                                // caller reading PatientDb in its handler sees the new durations.
                                callback.onResponse("DONE");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Mirrors setDuration for frequencies. It uses the same url and the same body shape with type
     * "FREQUENCY", and reads the server's list from data.freq.
     */
    public boolean setFrequency(String docId, List<DrugFrequency>
            drgFreq, final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(99);
        String url = params.url;

        Gson gson = new Gson();
        drugScheduleSetReq durReq = new drugScheduleSetReq();
        durReq.docId = docId;
        durReq.list = drgFreq;
        durReq.type = "FREQUENCY";
        String freqJSON = gson.toJson(durReq);

        try {
            JSONObject obj = new JSONObject(freqJSON);
            us.request(url, params.method,
                    null, obj, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Sam555", "JSON :frequency" + object.toString());
                            final Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            try {
                                // The reply is read as {"data":{"freq":[...]}}. Unlike
                                // setDuration, the array key here is "freq".
                                JSONObject dataObject = object.getJSONObject("data");
                                JSONArray freqArray = dataObject.getJSONArray("freq");
                                List<DrugFrequency> freqRefs = gson.fromJson(
                                        freqArray.toString(), new TypeToken<List<DrugFrequency>>() {
                                        }.getType());
                                PatientDb pdb = PatientDb.getInstance();
                                // As with durations, clearing before adding makes PatientDb hold
                                // exactly the server's returned frequency list, with no leftover
                                // local entries.
                                pdb.clearFrequency();
                                for (DrugFrequency freq : freqRefs) {
                                    pdb.addFrequency(freq, 1);
                                }
                                callback.onResponse("DONE");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes no separate docId. The body is exactly Gson's rendering of observationRequest, so any
     * identifiers must already be set on that object.
     */
    public boolean addObservation(ObservationRequest observationRequest,
                                  final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(11);
        String url = params.url;

        Gson gson = new Gson();
        String drugRefJSON = gson.toJson(observationRequest);
        LogUtils.d("Namaz", drugRefJSON);
        try {
            JSONObject drugRefJO = new JSONObject(drugRefJSON);
            us.request(url, params.method,
                    null, drugRefJO, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Namaz", "JSON :" + object.toString());
                            callback.onResponse("success");
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Posts the serialised ObservationRequest to the delete endpoint, in the same shape
     * addObservation uses.
     */
    public boolean deleteObservation(ObservationRequest observationRequest,
                                     IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(20);
        String url = params.url;

        Gson gson = new Gson();
        String drugRefJSON = gson.toJson(observationRequest);
        LogUtils.d("Namaz", drugRefJSON);
        try {
            JSONObject drugRefJO = new JSONObject(drugRefJSON);
            us.request(url, params.method,
                    null, drugRefJO, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Namaz", "JSON :" + object.toString());
                            callback.onResponse("success");
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts the whole PatientNotesRequest as the body. Success is reported as "success" whatever
     * the server's reply contains.
     */
    public boolean addPatientNotes(PatientNotesRequest notesRequest,
                                   IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(12);
        String url = params.url;

        Gson gson = new Gson();
        String drugRefJSON = gson.toJson(notesRequest);

        try {
            JSONObject drugRefJO = new JSONObject(drugRefJSON);
            us.request(url, params.method,
                    null, drugRefJO, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Namaz", "JSON :" + object.toString());
                            callback.onResponse("success");
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Uses the same body shape as addPatientNotes, sent to the delete endpoint.
     */
    public boolean deletePatientNotes(PatientNotesRequest notesRequest,
                                      IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(19);
        String url = params.url;

        Gson gson = new Gson();
        String drugRefJSON = gson.toJson(notesRequest);

        try {
            JSONObject drugRefJO = new JSONObject(drugRefJSON);
            us.request(url, params.method,
                    null, drugRefJO, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Namaz", "JSON :" + object.toString());
                            callback.onResponse("success");
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Serialises the whole PrintOptions object as the body, so every non-null field of po is sent.
     */
    public boolean setPrintOption(PrintOptions po, IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(33);
        String url = params.url;

        Gson gson = new Gson();
        String jsonStr = gson.toJson(po);
        try {
            JSONObject drugRefJO = new JSONObject(jsonStr);
            us.request(url, params.method,
                    null, drugRefJO, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Namaz", "JSON :" + object.toString());
                            callback.onResponse("success");
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the print options stored for one purpose. Example: docId D1 and name N give the query
     * "?docId=D1&optionFor=N".
     */
    public boolean getPrintOption(String docId, String name, IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(34);
        final Gson gson = new Gson();
        String url = params.url;
        String urlQuery = "?docId=" + docId + "&optionFor=" + name;
        url += urlQuery;
        // An empty JSONObject is sent as the body, where the other fetch methods pass null.
        JSONObject jObj = new JSONObject();
        LogUtils.d("Sam6561", "JSON Query:" + url);
        us.request(url, params.method,
                null, jObj, params.tag,
                new IResponseCallback() {

                    @Override
                    public void onSuccess(JSONObject object) {
                        LogUtils.d("Sam6561", "print option JSON :" + object.toString());
                        try {
                            // The reply must hold a "data" object, which is decoded straight into
                            // one PrintOptions with no type token, because the target type is not
                            // generic.
                            JSONObject arrObservation = object.getJSONObject("data");
                            PrintOptions printOptions = gson.fromJson(
                                    arrObservation.toString(), PrintOptions.class);
                            callback.onResponse(printOptions);
                        } catch (JSONException e) {
                            // If "data" is missing or is not an object, the caller receives
                            // onResponse(null) rather than onError. Callers must therefore treat a
                            // null result as "no options found".
                            callback.onResponse(null);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int error, String errorMessage) {
                        callback.onError(error, errorMessage);
                        LogUtils.d("Sam6561", "print option JSON ERROR:" + errorMessage);
                    }
                });
        return true;
    }

    /**
     * Asks the server to rename a drug for the current doctor. docId is read from the stored
     * doctor profile rather than passed in, so getDoctor must return a non-null doctor. The method
     * returns nothing; a JSONException while building the body is only printed.
     */
    public void renameDrugDBMedicine(String oldName, String newName, final IAsyncResponse callback) {

        final NetworkManager netManager = NetworkManager.getInstance();
        String docId = LocalStorage.getInstance().getDoctor().getDocId();
        NetworkConstants.UrlParams uRLParams = NetworkConstants.urlMap.get(74);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("docId", docId);
            jsonObject.put("oldName", oldName);
            jsonObject.put("newName", newName);
            netManager.request(uRLParams.url,
                    uRLParams.method,
                    null,
                    jsonObject,
                    uRLParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject responseObject) {
                            LogUtils.d("sam7", "JSON :" + responseObject.toString());
                            // Clearing the drug sync time makes the next getDrugs call leave out
                            // lastSyncTime and fetch without it, so the renamed entry is picked
                            // up.
                            LocalStorage.getInstance().setLastDrugSyncTime(null);
                            callback.onResponse("SUCCESS");
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            // A null callback is tolerated on the error path.
                            if (null != callback) {
                                callback.onError(errorCode, errorMessage);
                            }
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches diagnostic templates incrementally with their own sync time and delivers them as a
     * List<String>, in the same way as getObservations.
     */
    public boolean getDiagnosticTemplate(String docId, final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(75);
        String url = params.url;
        String urlQuery = "?docId=" + docId;
        String lastSyncTime = LocalStorage.getInstance().getLastDiagnosticTemplateSyncTime();
        if (lastSyncTime != null && !lastSyncTime.isEmpty())
            urlQuery += "&lastSyncTime=" + lastSyncTime;
        url += urlQuery;
        us.request(url, params.method,
                null, null, params.tag,
                new IResponseCallback() {

                    @Override
                    public void onSuccess(JSONObject object) {
                        LogUtils.d("Namaz", "JSON :" + object.toString());
                        try {
                            JSONArray arrObservation = object.getJSONArray("data");
                            String serverTime = object.getString("lastSyncTime");
                            // Saved before decoding, so the next template request sends only this
                            // new server time.
                            LocalStorage.getInstance().setLastDiagnosticTemplateSyncTime(serverTime);
                            final Gson gson = new GsonBuilder().
                                    setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            List<String> observationRefs = gson.fromJson(
                                    arrObservation.toString(), new TypeToken<List<String>>() {
                                    }.getType());
                            callback.onResponse(observationRefs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, "failure");
                        }
                    }

                    @Override
                    public void onError(int error, String errorMessage) {
                        callback.onError(error, errorMessage);
                    }
                });
        return true;
    }

    /**
     * Posts the serialised PatientDiagnosticRequest. Both callback paths check for null, so a
     * caller may pass no callback and ignore the outcome.
     */
    public boolean addDiagnosticTemplate(PatientDiagnosticRequest patientDiagnosticRequest,
                                         final IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(76);
        String url = params.url;

        Gson gson = new Gson();
        String drugRefJSON = gson.toJson(patientDiagnosticRequest);

        try {
            JSONObject drugRefJO = new JSONObject(drugRefJSON);
            us.request(url, params.method,
                    null, drugRefJO, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Namaz", "JSON :" + object.toString());
                            // A null callback simply means the success goes unreported.
                            if (null != callback)
                                callback.onResponse("success");
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            if (null != callback)
                                callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Uses the same body as addDiagnosticTemplate, sent to the delete endpoint. It has the same
     * null checks, so callback may be omitted here too.
     */
    public boolean deleteDiagnosticTemplate(PatientDiagnosticRequest patientDiagnosticRequest, IAsyncResponse callback) {
        NetworkManager us = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(77);
        String url = params.url;

        Gson gson = new Gson();
        String drugRefJSON = gson.toJson(patientDiagnosticRequest);

        try {
            JSONObject drugRefJO = new JSONObject(drugRefJSON);
            us.request(url, params.method,
                    null, drugRefJO, params.tag,
                    new IResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject object) {
                            LogUtils.d("Namaz", "JSON :" + object.toString());
                            if (null != callback)
                                callback.onResponse("success");
                        }

                        @Override
                        public void onError(int error, String errorMessage) {
                            if (null != callback)
                                callback.onError(error, errorMessage);
                        }
                    });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Body shape for setDuration. Gson turns these field names into JSON keys, so renaming a field
     * changes what is sent to the server.
     */
    class drugDurSetReq {
        String docId;
        List<DrugDuration> list;
        String type;
    }

    /**
     * Body shape for setFrequency, matching drugDurSetReq key for key except that list holds
     * DrugFrequency items. Renaming a field changes the JSON key that is sent.
     */
    class drugScheduleSetReq {
        String docId;
        List<DrugFrequency> list;
        String type;
    }
}
