/*
 * Keeps the hospital's service-type template and each in-patient's service list in step with the
 * server. The template calls (fetch, add, delete) expect a reply with a data.services array. That
 * array is parsed into IPServiceType objects and replaces the stored copy through
 * IPPatientDb.updateServiceType. The per-patient calls send a whole InPatientAppointment and route
 * the reply through handleServiceListResponseFromServer, which stores the returned list against
 * the reply's record_id. Every success reports a fixed string rather than the parsed data, so
 * callers read IPPatientDb for the result; init must run before getInstance.
 */
package com.alvenix.doctor.InPatient.engine.manage;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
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

public class IPServiceTypeManager {
    /**
     * The shared instance; it stays null until init is first called.
     */
    static IPServiceTypeManager mInstance;
    private final Context mContext;

    /**
     * Synchronized so that only the first call creates the instance; later contexts are ignored.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new IPServiceTypeManager(context);
        }
    }

    public static IPServiceTypeManager getInstance() {
        return mInstance;
    }

    private IPServiceTypeManager(Context context) {
        mContext = context;
    }

    /**
     * Fetches the template for the hospital in LocalStorage, for example url + "?hospId=H1". The
     * status field is not read: any reply that has data.services is taken as success. Always
     * returns true; the outcome arrives only through the callback.
     */
    public boolean getServiceTemplates(final IAsyncResponse callback)
    {
        final NetworkManager nManger = NetworkManager.getInstance();
        String hospitalId = LocalStorage.getInstance().getHospital().getHospId();

        final NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(223);
        String param = "?hospId=" + hospitalId;

        String Url;
        Url = urlParam.url + param;
        nManger.request(Url, urlParam.method, null, null, urlParam.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("dev7", "SVC JSON :" + response.toString());
                try {
                    JSONObject data = response.getJSONObject("data");
                    JSONArray svcJsonData = data.getJSONArray("services");
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

                    List<InPatientAppointment.IPServiceType> svcList = gson.fromJson(svcJsonData.toString(),
                            new TypeToken<List<InPatientAppointment.IPServiceType>>() {
                            }.getType());

                    // The database is updated before the callback, so a caller that reads
                    // IPPatientDb inside onResponse sees the new list.
                    IPPatientDb.getInstance().updateServiceType(svcList);
                } catch (JSONException e) {
                         // A reply missing data or data.services ends here: the database is left
                         // untouched and the caller gets onError(-1, ...).
                         e.printStackTrace();
                         if (callback != null) {
                             callback.onError(-1, "failure while parsing json");
                         }
                         return;
                  }
                if (callback != null) {
                    callback.onResponse("success");
                }
                return;
            }

            @Override
            public void onError(int errCode, String errMessage) {
                if (callback != null) {
                    callback.onError(errCode, errMessage);
                }
            }
        });
        return true;
    }
    /**
     * Adds one service to the template by posting the serialized IPService with hospId added, for
     * example {..., "hospId": "H1"}. The reply holds the full template, which replaces the stored
     * copy in the same way as in getServiceTemplates. Returns false without sending anything if
     * the serialized text cannot be made into a JSONObject; otherwise returns true.
     */
    public boolean addNewServiceTypeToTemplate(InPatientAppointment.IPService svcType, final IAsyncResponse callback) {
        final NetworkManager nManger = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(224);
        String hospitalId = LocalStorage.getInstance().getHospital().getHospId();
        JSONObject svcTypeJson;
        Gson gson = new Gson();
        // Serialized with a plain Gson, not the date pattern used when parsing replies.
        String svcJson = gson.toJson(svcType);
        try {
            svcTypeJson = new JSONObject(svcJson);
            svcTypeJson.put("hospId", hospitalId);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        nManger.request(urlParam.url, urlParam.method, null, svcTypeJson, urlParam.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("dev7", "JSON :" + response.toString());
                try {
                    JSONObject data = response.getJSONObject("data");
                    JSONArray svcJsonData = data.getJSONArray("services");
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

                    List<InPatientAppointment.IPServiceType> svcList = gson.fromJson(svcJsonData.toString(),
                            new TypeToken<List<InPatientAppointment.IPServiceType>>() {
                            }.getType());

                    IPPatientDb.getInstance().updateServiceType(svcList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(-1, "failure while parsing json");
                    }
                    return;
                }
                if (callback != null) {
                    callback.onResponse("success");
                }
                return;
            }

            @Override
            public void onError(int errCode, String errMessage) {
                if (callback != null) {
                    callback.onError(errCode, errMessage);
                }
            }
        });

        return true;
    }

    /**
     * Posts the same body shape as addNewServiceTypeToTemplate, the serialized IPService plus
     * hospId, to another endpoint. The template returned in the reply again replaces the stored
     * one, and the return values follow the same rules.
     */
    public boolean deleteServiceTypeFromTemplate(InPatientAppointment.IPService svcType, final IAsyncResponse callback) {
        final NetworkManager nManger = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(225);
        String hospitalId = LocalStorage.getInstance().getHospital().getHospId();
        JSONObject svcTypeJson;
        Gson gson = new Gson();
        String svcJson = gson.toJson(svcType);
        try {
            svcTypeJson = new JSONObject(svcJson);
            svcTypeJson.put("hospId", hospitalId);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        nManger.request(urlParam.url, urlParam.method, null, svcTypeJson, urlParam.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("dev7", "JSON :" + response.toString());
                try {
                    JSONObject data = response.getJSONObject("data");
                    JSONArray svcJsonData = data.getJSONArray("services");
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

                    List<InPatientAppointment.IPServiceType> svcList = gson.fromJson(svcJsonData.toString(),
                            new TypeToken<List<InPatientAppointment.IPServiceType>>() {
                            }.getType());

                    IPPatientDb.getInstance().updateServiceType(svcList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(-1, "failure while parsing json");
                    }
                    return;
                }
                if (callback != null) {
                    callback.onResponse("success");
                }
                return;
            }

            @Override
            public void onError(int errCode, String errMessage) {
                if (callback != null) {
                    callback.onError(errCode, errMessage);
                }
            }
        });

        return true;
    }
    /**
     * Shared reply handler for addNewServiceType and deleteServiceType. On status 200, data is
     * parsed as a list of IPService and record_id is read as the patient record id. A new
     * InPatientAppointment with only those two values set is passed to
     * IPPatientDb.updateIPService. Any other status, or a missing field, gives onError(-1, ...);
     * the callback is called without a null check.
     */
    void handleServiceListResponseFromServer(JSONObject response, IAsyncResponse callback) {
        LogUtils.d("Dev3", "JSON :" + response.toString());
        try {
            int status;
            status = response.getInt("status");
            if (status == 200) {
                String rList = response.getString("data");
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                // record_id is read before anything is written, so a reply without it fails with
                // no database change.
                String recordId = response.getString("record_id");
                List<InPatientAppointment.IPService> appList = gson.fromJson(rList.toString(),
                        new TypeToken<List<InPatientAppointment.IPService>>() {
                        }.getType());

                InPatientAppointment appo = new InPatientAppointment();
                appo.setId(recordId);
                appo.setServiceList(appList);
                IPPatientDb.getInstance().updateIPService(appo);
                callback.onResponse("Sucess");
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onError(-1, "failure while parsing json");
    }

    /**
     * Sends the whole appointment, serialized with a plain Gson, to the add-service endpoint. The
     * reply's service list is stored through handleServiceListResponseFromServer. Returns false
     * only when the serialized text cannot be parsed as a JSONObject; otherwise returns true.
     */
    public boolean addNewServiceType(InPatientAppointment inPatient, final IAsyncResponse callback)
    {
        final NetworkManager nManger = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(226);
        JSONObject appJson;
        Gson gson = new Gson();
        String vJson = gson.toJson(inPatient);
        try {
            appJson = new JSONObject(vJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        LogUtils.d("Dev3", "request :" + urlParam.url + " method :" + urlParam.method + " ptag " + urlParam.tag + " Json " + appJson.toString());

        nManger.request(urlParam.url, urlParam.method, null, appJson, urlParam.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                handleServiceListResponseFromServer(response, callback);
                return;
            }

            @Override
            public void onError(int errCode, String errMessage) {
                callback.onError(errCode, errMessage);
            }
        });
        return true;
    }

    /**
     * Matches addNewServiceType apart from the endpoint. The reply is handled the same way, so the
     * stored service list becomes whatever list the server returns.
     */
    public boolean deleteServiceType(InPatientAppointment inPatient, final IAsyncResponse callback)
    {
        final NetworkManager nManger = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(227);
        JSONObject appJson;
        Gson gson = new Gson();
        String vJson = gson.toJson(inPatient);
        try {
            appJson = new JSONObject(vJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        LogUtils.d("Dev3", "request :" + urlParam.url + " method :" + urlParam.method + " ptag " + urlParam.tag + " Json " + appJson.toString());

        nManger.request(urlParam.url, urlParam.method, null, appJson, urlParam.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                handleServiceListResponseFromServer(response, callback);
                return;
            }

            @Override
            public void onError(int errCode, String errMessage) {
                callback.onError(errCode, errMessage);
            }
        });
        return true;
    }

}
