/*
 * Loads and edits a hospital's reference lists for in-patient records: drugs, case sheets, drug
 * frequencies and drug durations. Every method looks up a NetworkConstants.urlMap entry, sends one
 * request through NetworkManager and answers through IAsyncResponse from the network callback. The
 * fetch methods hand back Gson-parsed lists, while the edit methods also write the server's reply
 * into IPPatientDb before reporting "success". getDrugs shares state with LocalStorage: it reads
 * the last drug sync time to ask only for changes, then saves the new one. As with IPPhrManager,
 * init must run before getInstance returns anything but null.
 */
package com.alvenix.doctor.InPatient.engine.phr;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.InPatient.engine.manage.IPUtils;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPPhrTemplateManager {
    private static final String TAG = "IPPhrTemplateManager";
    /**
     * Set once by init and read by getInstance without locking.
     */
    static IPPhrTemplateManager mInstance;
    private final Context mContext;

    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new IPPhrTemplateManager(context);
        }
    }

    /**
     * Returns null until init has run.
     */
    public static IPPhrTemplateManager getInstance() {
        return mInstance;
    }

    private IPPhrTemplateManager(Context context) {
        mContext = context;
    }

    /**
     * hospId is appended to the query string as is, with no URL encoding. With no stored sync time
     * the query for hospId H1 is ?hospId=H1; with one it becomes ?hospId=H1&lastSyncTime=<stored
     * value>. Always returns true, and results come through callback as a List<DrugRef>.
     */
    public boolean getDrugs(String hospId, final IAsyncResponse callback) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(210);
        // The quoted 'Z' is matched as a literal letter, not as a zone, so Date fields in the
        // reply are read in the device's default time zone. Every parser in this class uses the
        // same pattern.
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String urlPost = "?hospId=" + hospId;
        String lastDrugSyncTime = LocalStorage.getInstance().getLastDrugSyncTime();
        // Null and empty both mean there was no earlier sync, so the full list is requested.
        if (lastDrugSyncTime != null && !lastDrugSyncTime.isEmpty()) {
            urlPost += "&lastSyncTime=" + lastDrugSyncTime;
        }
        networkManager.request(urlParams.url + urlPost, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Dev3", "JSON :" + response.toString());
                try {
                    JSONArray params = response.getJSONArray("data");
                    // data is read before syncTime, so a reply missing either key leaves the
                    // stored sync time unchanged and ends in onError(-1).
                    String syncTime = response.getString("syncTime");
                    // The new sync time is saved before the list is parsed and delivered, so the
                    // next getDrugs call asks only for changes after it.
                    LocalStorage.getInstance().setLastDrugSyncTime(syncTime);
                    List<DrugRef> possibleDrugs = gson.fromJson(params.toString(), new TypeToken<List<DrugRef>>() {
                    }.getType());
                    callback.onResponse(possibleDrugs);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure while parsing json");
                }


            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });

        return true;
    }

    /**
     * Fetches the case-sheet list from urlMap entry 229 and delivers it as a List<CSRef>. A reply
     * without a data array ends in onError(-1, "failure"). Always returns true.
     */
    public boolean getCaseSheets(String hospId, final IAsyncResponse callback) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(229);
        String urlPost = "?hospId=" + hospId;

        networkManager.request(urlParams.url + urlPost, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Dev51", "JSON :" + response.toString());
                try {
                    JSONArray params = response.getJSONArray("data");
                    List<CSRef> chiefs = null;
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    chiefs = gson.fromJson(params.toString(), new TypeToken<List<CSRef>>() {
                    }.getType());
                    callback.onResponse(chiefs);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");


                }


            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });

        return true;
    }

    /**
     * Returns true whatever add_Delete_CS returns, including when the body could not be built and
     * callback will never be called.
     */
    public boolean addCS(CSRef cs, IAsyncResponse callback) {
        add_Delete_CS(cs, 230, true, callback);
        return true;
    }

    /**
     * Same as addCS, but with urlMap entry 231 and the delete path.
     */
    public boolean deleteCS(CSRef cs, IAsyncResponse callback) {
        add_Delete_CS(cs, 231, false, callback);
        return true;
    }

    /**
     * type is the urlMap key, and addrequest picks what happens to IPPatientDb after a status 200
     * reply. The body is the CSRef's Gson fields with hospId from IPUtils added. Unlike
     * IPPhrManager, a non-200 status is passed to onError as it is.
     */
    public boolean add_Delete_CS(final CSRef cs, int type, final boolean addrequest, final IAsyncResponse callback) {
        String id = IPUtils.getIPHospId();
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(type);
        Gson gson = new Gson();
        String json = gson.toJson(cs);
        try {
            JSONObject data = new JSONObject(json);
            // put replaces any hospId field that Gson already wrote from cs.
            data.put("hospId", id);
            networkManager.request(urlParams.url, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Dev9", "JSON :" + response.toString());
                    try {
                        int status = response.getInt("status");
                        if (status == 200) {
                            if (addrequest) {
                                // On add, the local row is taken from the server's copy in data,
                                // not from cs, so fields the server fills in reach IPPatientDb.
                                // getString hands back the JSON text of data even when it is an
                                // object.
                                String csString = response.getString("data");
                                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                                CSRef csRef = gson.fromJson(csString, CSRef.class);
                                IPPatientDb.getInstance().updateCSRef(csRef);
                            } else {
                                // On delete the reply body is not read and the caller's cs is
                                // removed, which is why cs is final.
                                IPPatientDb.getInstance().deleteCSRef(cs);

                            }
                        } else {
                            // The early return keeps the closing onResponse from also firing.
                            callback.onError(status, "failure");
                            return;
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        callback.onError(-1, "failure");
                        return;
                    }

                    // This runs only for a status 200 reply whose local database step did not
                    // throw.
                    callback.onResponse("success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetches frequencies from urlMap entry 213. The list sits two levels down at data.freq, and a
     * missing data object or freq array gives onError(-1, "failure"). Always returns true.
     */
    public boolean getDrugFreqs(String hospId, final IAsyncResponse callback) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(213);
        String urlPost = "?hospId=" + hospId;

        networkManager.request(urlParams.url + urlPost, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Dev51", "JSON :" + response.toString());
                try {
                    JSONArray params = response.getJSONObject("data").getJSONArray("freq");
                    List<DrugFrequency> freqs = null;
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    freqs = gson.fromJson(params.toString(), new TypeToken<List<DrugFrequency>>() {
                    }.getType());
                    callback.onResponse(freqs);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");


                }


            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });

        return true;
    }

    /**
     * Mirror of getDrugFreqs for durations: urlMap entry 212, list at data.dur, delivered as a
     * List<DrugDuration>.
     */
    public boolean getDrugDurations(String hospId, final IAsyncResponse callback) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(212);
        String urlPost = "?hospId=" + hospId;

        networkManager.request(urlParams.url + urlPost, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Dev51", "JSON :" + response.toString());
                try {
                    JSONArray params = response.getJSONObject("data").getJSONArray("dur");
                    List<DrugDuration> durs = null;
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    durs = gson.fromJson(params.toString(), new TypeToken<List<DrugDuration>>() {
                    }.getType());
                    callback.onResponse(durs);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");


                }


            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });

        return true;
    }

    /**
     * id is the hospital id: it goes into the body as hospId next to the DrugRef's fields. On
     * status 200 the server's returned drug, not drugRef, is written through updateDrugRef, and
     * any other status goes to onError with that status. Returns false only if the body can't be
     * built, and then callback is never called.
     */
    public boolean addDrug(String id, DrugRef drugRef, final IAsyncResponse callback) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(214);
        Gson gson = new Gson();
        String json = gson.toJson(drugRef);
        try {
            JSONObject data = new JSONObject(json);
            data.put("hospId", id);
            networkManager.request(urlParams.url, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Debug", "JSON :" + response.toString());
                    try {
                        int status = response.getInt("status");
                        if (status == 200) {
                            String drugString = response.getString("data");
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            DrugRef drugRef = gson.fromJson(drugString, DrugRef.class);
                            IPPatientDb.getInstance().updateDrugRef(drugRef);
                        } else {
                            callback.onError(status, "failure");
                            return;
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        callback.onError(-1, "failure");
                        return;
                    }

                    // As in add_Delete_CS, only a status 200 reply that parses gives "success".
                    callback.onResponse("success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * id is the drug's id and the hospital comes from IPUtils, both sent in the query string. Any
     * reply that reaches onSuccess is reported as success without its status being read, and
     * IPPatientDb is not touched here. The return value is false even though the request has been
     * sent, so callers must rely on callback.
     */
    public boolean deleteDrug(String id, final IAsyncResponse callback) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(218);
        String urlPost = "?id=" + id + "&hospId=" + IPUtils.getIPHospId();

        networkManager.request(urlParams.url + urlPost, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Debug", "JSON :" + response.toString());
                callback.onResponse("success");


            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });

        return false;
    }

    /**
     * hospId goes in the query string, not the body. The reply's data.freq list is stored with
     * addFrequencies. If that list is missing, the callback gets onError with -1.
     */
    public boolean addFrequency(String id, DrugFrequency freq, final IAsyncResponse callback) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(216);
        String urlPost = "?hospId=" + id;

        Gson gson = new Gson();
        String json = gson.toJson(freq);
        // Logs the outgoing body under TAG before it is sent.
        LogUtils.d(TAG, json);
        try {
            JSONObject data = new JSONObject(json);

            networkManager.request(urlParams.url + urlPost, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Debug", "JSON :" + response.toString());
                    try {
                        JSONArray params = response.getJSONObject("data").getJSONArray("freq");
                        List<DrugFrequency> freqs = null;
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        freqs = gson.fromJson(params.toString(), new TypeToken<List<DrugFrequency>>() {
                        }.getType());
                        IPPatientDb.getInstance().addFrequencies(freqs);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(-1, "failure");
                        return;
                    }
                    // No status field is checked: any reply with a data.freq array counts as
                    // success.
                    callback.onResponse("success");


                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes frequency id using urlMap entry 220, with the hospital id taken from IPUtils. The
     * reply's data.freq list is passed to addFrequencies, so the local store changes only through
     * that list and id is not removed directly. Returns false even though the request is sent.
     */
    public boolean deleteFrequency(String id, final IAsyncResponse callback) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(220);
        String urlPost = "?id=" + id + "&hospId=" + IPUtils.getIPHospId();
        networkManager.request(urlParams.url + urlPost, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                LogUtils.d("Debug", "JSON :" + response.toString());
                try {
                    JSONArray params = response.getJSONObject("data").getJSONArray("freq");
                    List<DrugFrequency> freqs = null;
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    freqs = gson.fromJson(params.toString(), new TypeToken<List<DrugFrequency>>() {
                    }.getType());
                    IPPatientDb.getInstance().addFrequencies(freqs);

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");
                    return;
                }
                callback.onResponse("success");


            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });

        return false;
    }

    /**
     * Mirrors addFrequency for durations: the reply's data.dur list is stored with addDuraion, and
     * a parse failure ends in onError with -1.
     */
    public boolean addDuration(String id, DrugDuration duration, final IAsyncResponse callback) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(217);
        String urlPost = "?hospId=" + id;

        Gson gson = new Gson();
        String json = gson.toJson(duration);
        try {
            JSONObject data = new JSONObject(json);

            networkManager.request(urlParams.url + urlPost, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {

                    LogUtils.d("Debug", "JSON :" + response.toString());
                    try {
                        JSONArray params = response.getJSONObject("data").getJSONArray("dur");
                        List<DrugDuration> freqs = null;
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        freqs = gson.fromJson(params.toString(), new TypeToken<List<DrugDuration>>() {
                        }.getType());
                        IPPatientDb.getInstance().addDuraion(freqs);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(-1, "failure");
                        return;
                    }
                    // As in addFrequency, success depends only on data.dur parsing, not on a
                    // status field.
                    callback.onResponse("success");


                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Duration counterpart of deleteFrequency: urlMap entry 222, reply list at data.dur, stored
     * with addDuraion, and a false return whatever the outcome.
     */
    public boolean deleteDuration(String id, final IAsyncResponse callback) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(222);
        String urlPost = "?id=" + id + "&hospId=" + IPUtils.getIPHospId();
        networkManager.request(urlParams.url + urlPost, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Debug", "JSON :" + response.toString());
                try {
                    JSONArray params = response.getJSONObject("data").getJSONArray("dur");
                    List<DrugDuration> freqs = null;
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    freqs = gson.fromJson(params.toString(), new TypeToken<List<DrugDuration>>() {
                    }.getType());
                    IPPatientDb.getInstance().addDuraion(freqs);

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");
                    return;
                }
                callback.onResponse("success");


            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
        return false;
    }
}
