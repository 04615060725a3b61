/*
 * Sends a patient's PHR entries and vitals to the server for the in-patient module. init must run
 * once before getInstance, which returns null until then. Each method puts the patient id and one
 * payload into a vitalreq and turns it into JSON with Gson. It posts that JSON through
 * NetworkManager, using the url, method and tag from a NetworkConstants.urlMap entry. The result
 * comes back through IAsyncResponse: status 200 gives onResponse("SUCCESS"), and any other reply
 * gives onError.
 */
package com.alvenix.doctor.InPatient.engine.phr;

import android.content.Context;

import com.google.gson.Gson;
import com.alvenix.doctor.InPatient.engine.IPPHRData;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IPPhrManager {

    static IPPhrManager mInstance;
    private final Context mContext;

    /**
     * Synchronized so that concurrent first calls build only one instance; once it is set, later
     * calls keep the first context and ignore their own.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new IPPhrManager(context);
        }
    }

    public static IPPhrManager getInstance() {
        return mInstance;
    }

    private IPPhrManager(Context context) {
        mContext = context;
    }

    /**
     * Returns true once the request is handed to NetworkManager, and the outcome arrives later
     * through callback. Returns false only when the Gson output can't be parsed back into a
     * JSONObject, and then callback is never called.
     */
    public boolean IP_addNewPhrEntry(String patientId, IPPHRData.IPPHR phr, final IAsyncResponse callback) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(221);
        vitalreq request = new vitalreq();
        request.recordId = patientId;
        request.phr = phr;
        // Gson leaves out null fields by default, so the unset vital field is not sent. The string
        // is parsed back into a JSONObject because NetworkManager.request takes one.
        String json = new Gson().toJson(request);
        try {
                JSONObject data = new JSONObject(json);
                LogUtils.d("Dev3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag + " Json " + data.toString());
                networkManager.request(urlParams.url, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        LogUtils.d("Dev3", "JSON :" + response.toString());
                        int status;
                        try {
                            // A missing or non-numeric status throws here and falls through to the
                            // same onError(-1) as a non-200 status.
                            status = response.getInt("status");
                            if (status == 200) {
                                callback.onResponse("SUCCESS");
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The server's status is not passed on: a reply with status 404, for
                        // example, still reaches the caller as -1.
                        callback.onError(-1, "failure while parsing json");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // Network-level failures keep NetworkManager's own code and message.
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
     * Same flow as IP_addNewPhrEntry, but it uses urlMap entry 228 and fills vital instead of phr,
     * so phr is left out of the body.
     */
    public boolean IP_addVital(String patientId, IPPHRData.IPVitals vital, final IAsyncResponse callback) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(228);
        vitalreq request = new vitalreq();
        request.recordId = patientId;
        request.vital = vital;
        String json = new Gson().toJson(request);
        try {
            JSONObject data = new JSONObject(json);
            LogUtils.d("Dev3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag + " Json " + data.toString());
            networkManager.request(urlParams.url, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Dev3", "JSON :" + response.toString());
                    int status;
                    try {
                        status = response.getInt("status");
                        if (status == 200) {
                            callback.onResponse("SUCCESS");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onError(-1, "failure while parsing json");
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

}
