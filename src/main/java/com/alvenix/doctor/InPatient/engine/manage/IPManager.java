/*
 * Fetches in-patient data from the server for the hospital held in LocalStorage and turns the JSON
 * replies into app objects. Each request method adds a query string to a URL taken from
 * NetworkConstants.urlMap and sends it through NetworkManager. Results come back through the
 * caller's IAsyncResponse. On status 200 the parsed object goes to onResponse. Any other status,
 * or a JSON error, becomes onError(-1, ...), and transport errors pass their own code and message
 * through. The room-template reply is also written into IPPatientDb, the reservation reply's
 * syncTime is saved in LocalStorage, and init must run once before getInstance, which returns null
 * until then.
 */
package com.alvenix.doctor.InPatient.engine.manage;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.InPatient.engine.IPPHRData;
import com.alvenix.doctor.InPatient.engine.InPatientAppointment;
import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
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

public class IPManager {
    /**
     * The single shared instance; it is set only by init and stays null until init is called.
     */
    static IPManager mInstance;
    /**
     * Stored from init; no method shown here reads it.
     */
    private final Context mContext;

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls keep the
     * first context and ignore the one they pass.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new IPManager(context);
        }
    }
    public static IPManager getInstance()
    {
        return mInstance;
    }
    private IPManager(Context context) {
        mContext = context;
    }

    /**
     * Requests the room template for the current hospital, for example url + "?hospId=H1". The
     * reply goes to handleRoomTemplateResponseFromServer, which stores the template and then calls
     * back. The return value is always true, because success or failure only arrives through the
     * callback.
     */
    public boolean IP_getHospRoomTemplate(final IAsyncResponse callback)
    {
        NetworkManager nManger = NetworkManager.getInstance();
        NetworkConstants.UrlParams uParam = NetworkConstants.urlMap.get(208);
        String param = "?hospId=";

        String hospId=IPUtils.getIPHospId();
        String Url;
        param += hospId;
        Url = uParam.url + param;
        LogUtils.d("Dev33","request :" + Url + uParam.method + null);
        nManger.request(Url, uParam.method, null, null, uParam.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Dev33","JSON On Success :" + response.toString());
                handleRoomTemplateResponseFromServer(response, callback);
            }

            @Override
            public void onError(int errCode, String errMessage) {
                LogUtils.d("Dev33","On error :" + errMessage);
                callback.onError(errCode, errMessage);
            }
        });
        return true;
    }

    /**
     * Downloads the in-patient reservations for the logged-in doctor, for example url +
     * "?hospId=ANY&docId=D7&lastSyncTime=T". The parsed list is handed to onResponse as a
     * List<InPatientAppointment>; storing it is left to the caller, such as
     * IPUtils.getHospAllReservationList.
     */
    public boolean IP_getHospAllReservationList(final IAsyncResponse callback)
    {
        String serverSyncTime;
        // get the time of last sync
        NetworkManager nManger = NetworkManager.getInstance();
        NetworkConstants.UrlParams uParam = NetworkConstants.urlMap.get(200);
        String param = "?hospId=";
        String docId = LocalStorage.getInstance().getDoctor().getDocId();

        // The query sends the fixed value ANY, while the last sync time is read and saved under
        // the current hospital id.
        String hospId="ANY";
        String Url;
        param += hospId;

        param += ("&docId=" + docId);

        serverSyncTime = LocalStorage.getInstance().getLastIPSyncTime(IPUtils.getIPHospId());
        // With no stored time (null or empty), the parameter is left out and the full list is
        // requested; otherwise only records since that time are asked for.
        if (serverSyncTime != null && (serverSyncTime.isEmpty() == false)) {
            // this is an incremental sync
            param += ("&lastSyncTime=" + serverSyncTime);
        }

        Url = uParam.url + param;
        nManger.request(Url, uParam.method, null, null, uParam.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int status;

                    status = response.getInt("status");
                    if (status == 200) {
                        JSONArray jsonArray = response.getJSONArray("data");
                        LogUtils.d("Dev33 all IP patient","JSON :" + jsonArray.toString());
                        // Date fields are parsed in the pattern
                        // year-month-dayThour:minute:second.milliseconds followed by a literal Z.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        List<InPatientAppointment> appos = gson.fromJson(jsonArray.toString(), new TypeToken<List<InPatientAppointment>>() {
                        }.getType());

                        // The sync time is saved before onResponse, so the next call sends it and
                        // becomes incremental. If syncTime is missing, getString throws: nothing
                        // is saved, no list is delivered, and the caller gets onError(-1, ...).
                        String syncTime = response.getString("syncTime");
                        LocalStorage.getInstance().setLastIPSyncTime(IPUtils.getIPHospId(),syncTime);
                        LogUtils.d("Dev3","Sync time :"+ syncTime );
                        callback.onResponse(appos);
                        return;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached both for a non-200 status and after a JSON error, so the caller sees the
                // same code and message in either case.
                callback.onError(-1, "failure while parsing json");
            }

            @Override
            public void onError(int errCode, String errMessage) {
                callback.onError(errCode, errMessage);
            }
        });
        return true;
    }

    /**
     * Parses the data field as one InPatientAppointment and keeps only its room info, written to
     * IPPatientDb. On success it reports a fixed string, not the parsed object. Any other status
     * or a JSON error gives onError(-1, ...). A null callback is skipped on both paths.
     */
    void handleRoomTemplateResponseFromServer(JSONObject response, IAsyncResponse callback) {
        LogUtils.d("Dev3","JSON :" + response.toString());
        InPatientAppointment appo;
        try {
            int status;
            status = response.getInt("status");
            if (status == 200) {
                String rList = response.getString("data");
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                 appo = gson.fromJson(rList.toString(),
                    new TypeToken<InPatientAppointment>() {}.getType());
                // A null parse result skips the database write but still reports success.
                if(appo != null) {
                    IPPatientDb.getInstance().addIPRoomTemplate(appo.getRoomInfo());
                }
                if (callback!=null) {
                    callback.onResponse("Sucess");
                }
                return;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        if (callback!=null) {
            callback.onError(-1, "failure while parsing json");
        }
    }
    /**
     * Fetches one reservation by the id read from a QR code, for example url +
     * "?hospId=H1&_id=R5". The parsed InPatientAppointment goes to onResponse and is not stored
     * here; IPUtils.getIPRecordForPatient does the storing.
     */
    public boolean IP_getIPRDataForPatient(final String recordIdViaQR, final IAsyncResponse callback)
    {
        NetworkManager nManger = NetworkManager.getInstance();
        NetworkConstants.UrlParams uParam = NetworkConstants.urlMap.get(202);
        String param = "?hospId=";


        String hospId=IPUtils.getIPHospId();
        String Url;
        param += hospId;

        param += "&_id="+recordIdViaQR;
        Url = uParam.url + param;
        LogUtils.d("Dev33","request :" + Url + uParam.method + null);
        nManger.request(Url, uParam.method, null, null, uParam.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Dev3","JSON :" + response.toString());
                try {
                    int status;
                    status = response.getInt("status");
                    if (status == 200) {
                        InPatientAppointment returnRecord;
                        String recordJson = response.getString("data");
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        returnRecord = gson.fromJson(recordJson, InPatientAppointment.class);
                        callback.onResponse(returnRecord);

                    return;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(-1, "failure while parsing json");
            }

            @Override
            public void onError(int errCode, String errMessage) {
                LogUtils.d("Dev33","On error :" + errMessage);
                callback.onError(errCode, errMessage);
            }
        });
        return true;
    }
    /**
     * Follows the same flow as IP_getIPRDataForPatient, but uses another endpoint, sends the id as
     * recordId, and parses the data field into IPPHRData.
     */
    public boolean IP_getIPPHRDataForPatient(final String recordIdViaQR, final IAsyncResponse callback)
    {
        NetworkManager nManger = NetworkManager.getInstance();
        NetworkConstants.UrlParams uParam = NetworkConstants.urlMap.get(232);
        String param = "?hospId=";


        String hospId=IPUtils.getIPHospId();
        String Url;
        param += hospId;

        param += "&recordId="+recordIdViaQR;
        Url = uParam.url + param;
        LogUtils.d("Dev33","request :" + Url + uParam.method + null);
        nManger.request(Url, uParam.method, null, null, uParam.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Dev3PHR","JSON :" + response.toString());
                try {
                    int status;
                    status = response.getInt("status");
                    if (status == 200) {
                        IPPHRData phrData;
                        String jsonData = response.getString("data");
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        phrData = gson.fromJson(jsonData, IPPHRData.class);
                        callback.onResponse(phrData);
                        return;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(-1, "failure while parsing json");
            }

            @Override
            public void onError(int errCode, String errMessage) {
                LogUtils.d("Dev33","On error :" + errMessage);
                callback.onError(errCode, errMessage);
            }
        });
        return true;
    }
}
