/*
 * Wraps the appointment, consultation, vaccination and shared-data calls of a remote service
 * behind one process-wide object, so screens need not build URLs or JSON themselves. Each public
 * method takes its endpoint from NetworkConstants.urlMap by a fixed integer key, turns its
 * arguments into a query string or a Gson-serialized JSON body, and hands it to
 * NetworkManager.request with a response callback. That callback reads the status or data from the
 * reply and reports the outcome through the caller's IAsyncResponse, so results always arrive
 * later, never as return values. Some replies are also written to LocalStorage (credit, sync time)
 * or PatientDb (patients, appointments, shared data) before the caller is told. init must run once
 * before getInstance returns anything but null.
 */
package com.alvenix.doctor.engine;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.calender.CalenderActivity;
import com.alvenix.doctor.engine.data.CommonData;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.data.PharmaSales;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.AppointmentCreateRequest;
import com.alvenix.doctor.engine.json.AppointmentDeleteRequest;
import com.alvenix.doctor.engine.json.AppointmentMarkDeleteRequest;
import com.alvenix.doctor.engine.json.BookSlotRequest;
import com.alvenix.doctor.engine.json.DoctorAppointmentMessageRequest;
import com.alvenix.doctor.engine.json.DoctorAppointmentResponse;
import com.alvenix.doctor.engine.json.DoctorConsFeesRequest;
import com.alvenix.doctor.engine.json.PatientAppointmentCancelRequest;
import com.alvenix.doctor.engine.json.PatientAppointmentResponse;
import com.alvenix.doctor.engine.json.PatientArrivalStatusRequest;
import com.alvenix.doctor.engine.json.UpdateConsultationRequest;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no request state between calls except the last fetched doctor appointment list. Any
 * returned boolean only says whether the request was handed to NetworkManager, and each outcome
 * comes later through the callback.
 */
public class AppointmentManager {
    /**
     * Set once by init and read by getInstance without locking. It stays null until init has run.
     */
    static AppointmentManager mInstance;
    /**
     * Kept from init for the object's lifetime. No method shown here reads it.
     */
    private final Context mContext;

    /**
     * Synchronized, so two threads that call init at the same time still create only one instance.
     * Later calls are ignored even with a different Context, because the first Context is kept.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new AppointmentManager(context);
        }
    }

    /**
     * Returns null if init has not been called yet, so callers must run init first, for example at
     * application start.
     */
    public static AppointmentManager getInstance() {
        return mInstance;
    }

    private AppointmentManager(Context context) {
        mContext = context;
    }


    /**
     * Fetches one doctor's appointments between start and end, with slot data included, and passes
     * the parsed data list to the callback after caching it in mDocAppointments. Network failures
     * are passed through with the server's status and message.
     */
    public void getDoctorAppointmentServer(final String docId, final Date start, final Date end, final IAsyncResponse callback) {
        LogUtils.d("tobin:", "getDoctorAppointmentServer started: " + docId + start + end);

        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(2);
        // The trailing 'Z' is quoted, so it is written as literal text and the pattern itself does
        // no time-zone conversion: the time appears in the formatter's default zone with a Z
        // appended. The same pattern is used for every Gson date in this class.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // docId is appended as-is, with no URL encoding. includeSlots=1 is fixed here, unlike
        // getAppointments, where it is optional.
        String query = "?id=" + docId + "&fromDate=" + dateFormat.format(start) + "&toDate=" + dateFormat.format(end) + "&includeSlots=1";

        manager.request(params.url + query, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .create();

                LogUtils.d("Tobin:", "JSON :" + response.toString());
                // The whole reply is mapped onto DoctorAppointmentResponse, so the list the caller
                // gets is whatever that type's data field holds. No try block is needed because no
                // JSONException can arise on this path.
                DoctorAppointmentResponse appointmentResponse = gson.fromJson(response.toString(), DoctorAppointmentResponse.class);
                // Overwrites the cached list. If this and the paid-appointment fetch are both in
                // flight, the cache holds whichever reply arrived last.
                mDocAppointments = appointmentResponse.getData();
                callback.onResponse(appointmentResponse.getData());
            }

            @Override
            public void onError(int status, String message) {
                callback.onError(status, message);
            }
        });
        LogUtils.d("tobin:", "getDoctorAppointmentServer ended: ");
    }


    /**
     * Same flow as getDoctorAppointmentServer, but it uses its own endpoint key, sends docId and
     * hospId, and does not ask for slots. It writes to the same cache, so the two fetches replace
     * each other's cached list.
     */
    public void getPaidDoctorAppointmentServer(final String hospid, final String docId, final Date start, final Date end, final IAsyncResponse callback) {
        LogUtils.d("ContentValues", "getPaidDoctorAppointmentServer started: " + docId + start + end);

        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(53);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // hospid and docId go into the query unencoded, and no includeSlots flag is sent.
        String query = "?docId=" + docId + "&hospId=" + hospid + "&fromDate=" + dateFormat.format(start) + "&toDate=" + dateFormat.format(end);

        manager.request(params.url + query, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .create();

                LogUtils.d("ContentValues", "JSON :" + response.toString());
                DoctorAppointmentResponse appointmentResponse = gson.fromJson(response.toString(), DoctorAppointmentResponse.class);
                mDocAppointments = appointmentResponse.getData();
                callback.onResponse(appointmentResponse.getData());
            }

            @Override
            public void onError(int status, String message) {
                callback.onError(status, message);
            }
        });
        LogUtils.d("ContentValues", "getPaidDoctorAppointmentServer ended: ");
    }

    /**
     * Books a slot by posting the serialized request. On a 200 status it stores the returned
     * credit in LocalStorage before reporting "success", so screens that read the credit in their
     * success handler see the new value.
     */
    public void bookSlot(final BookSlotRequest bsRequest, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(41);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        try {
            // Gson output is parsed back into a JSONObject because NetworkManager.request takes a
            // JSONObject body. Dates in bsRequest are written with the pattern set just above.
            JSONObject jsonRequest = new JSONObject(gson.toJson(bsRequest));
            manager.request(params.url, params.method, null, jsonRequest, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Corwin", "JSON :" + response.toString());
                    try {
                        // A reply without a status, or with status 200 but no credit, throws here
                        // and ends in the catch below with code -1.
                        int status = response.getInt("status");
                        if (status == 200) {
                            int credit = response.getInt("credit");
                            LocalStorage.getInstance().setCredit(credit);
                            callback.onResponse("success");
                        } else {
                            // Unlike the create and delete methods below, a non-200 reply passes
                            // the server's own status and message on to the caller. A missing
                            // message field throws and turns this into the -1 error instead.
                            callback.onError(status, response.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(-1, "Error: registering slot");
                    }
                }

                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
        } catch (JSONException e) {
            // If the request cannot be turned into JSON, nothing is sent and the callback is never
            // called, and this void method gives the caller no other sign of it.
            e.printStackTrace();
        }
    }


    /**
     * Books a slot through a separate endpoint and, on status 200, returns the booked
     * DoctorAppointment.Slot from the reply's slot object instead of a plain "success". gson is
     * final because the response callback reuses it to parse the slot.
     */
    public void bookQuickSlot(final BookSlotRequest bsRequest, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(42);
        final Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        try {
            JSONObject jsonRequest = new JSONObject(gson.toJson(bsRequest));
            manager.request(params.url, params.method, null, jsonRequest, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Tobin8787", "JSON 1234 :" + response.toString());
                    try {
                        int status = response.getInt("status");
                        LogUtils.d("Tobin8787", "Status :" + status);
                        if (status == 200) {
                            int credit = response.getInt("credit");
                            // -1 means the server sent no credit value to store
                            if (credit != -1)
                                LocalStorage.getInstance().setCredit(credit);
                            LogUtils.d("Tobin8787", "returning Success. Status :" + status + " Credit:" + credit);
                            // The credit has already been stored by this point, so a reply with
                            // status 200 but no slot object still updates the credit and then
                            // reports error -1 to the caller.
                            JSONObject slotJson = response.getJSONObject("slot");
                            DoctorAppointment.Slot slot = gson.fromJson(slotJson.toString(), DoctorAppointment.Slot.class);
                            callback.onResponse(slot);
                        } else {
                            LogUtils.d("Tobin8787", "returning error. Status :" + status + " message:" + response.getString("message"));
                            callback.onError(status, response.getString("message"));
                        }
                    } catch (JSONException e) {
                        LogUtils.d("Tobin8787", "returning JSON excelption error.  :" + e.getMessage());
                        e.printStackTrace();
                        // Any missing status, credit, slot or message field ends here, and the
                        // server's status is replaced by -1.
                        callback.onError(-1, "Error: registering slot ......");
                    }
                }

                @Override
                public void onError(int status, String message) {
                    LogUtils.d("Tobin8787", "returning  error.  :" + status + message);
                    callback.onError(status, message);
                }
            });
        } catch (JSONException e) {
            // As in bookSlot, a failure to build the request body returns without sending anything
            // or calling the callback.
            e.printStackTrace();
        }
    }


    /**
     * Posts a new set of appointments. This is the pattern most of the following methods share:
     * serialize the request with Gson, send it, and on reply report "success" only for status 200.
     * Returns false only when the serialized request cannot be parsed as JSON, in which case no
     * request is made and the callback is not called.
     */
    public boolean createAppointments(final AppointmentCreateRequest daRequest, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(1);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        // The JSON text is built once and logged before being parsed, so the logged form is
        // exactly the body that is sent.
        String request = gson.toJson(daRequest);
        LogUtils.d("Corwin", "req json " + request);
        try {
            JSONObject jsonRequest = new JSONObject(request);
            manager.request(params.url, params.method, null, jsonRequest, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Corwin", "JSON :" + response.toString());
                    try {
                        // The early return keeps onResponse and onError from both being called. A
                        // non-200 status and a reply with no status field both fall through to the
                        // same -1 "failure", and the server's code and message are lost.
                        int status = response.getInt("status");
                        if (status == 200) {
                            callback.onResponse("success");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onError(-1, "failure");
                }

                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // true means only that the request was queued. The outcome of the call reaches the caller
        // through the callback.
        return true;
    }

    /**
     * Sends a calendar delete request built by the calendar screen. Body, reply handling and
     * return value follow createAppointments: 200 gives "success", and anything else gives -1
     * "failure".
     */
    public boolean deleteAppointments(final CalenderActivity.CalDeleteReq deleteReq, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(14);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        String request = gson.toJson(deleteReq);
        try {
            JSONObject jsonRequest = new JSONObject(request);
            manager.request(params.url, params.method, null, jsonRequest, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Corwin", "JSON :" + response.toString());
                    try {
                        int status = response.getInt("status");
                        if (status == 200) {
                            callback.onResponse("success");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onError(-1, "failure");
                }

                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes appointments and cancels their bookings through its own endpoint. Apart from the
     * request type and endpoint key, it behaves like createAppointments.
     */
    public boolean deleteAndCancelAppointments(final AppointmentDeleteRequest daRequest, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(43);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        String request = gson.toJson(daRequest);
        try {
            JSONObject jsonRequest = new JSONObject(request);
            manager.request(params.url, params.method, null, jsonRequest, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Corwin", "JSON :" + response.toString());
                    try {
                        int status = response.getInt("status");
                        if (status == 200) {
                            callback.onResponse("success");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onError(-1, "failure");
                }

                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Cancels one patient's appointment. The request parameter is not final, as the callback never
     * uses it. Reply handling matches createAppointments.
     */
    public boolean cancelPatientAppointment(PatientAppointmentCancelRequest pacRequest, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(17);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        String request = gson.toJson(pacRequest);
        try {
            JSONObject jsonRequest = new JSONObject(request);
            manager.request(params.url, params.method, null, jsonRequest, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Corwin", "JSON :" + response.toString());
                    try {
                        int status = response.getInt("status");
                        if (status == 200) {
                            callback.onResponse("success");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onError(-1, "failure");
                }

                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Marks appointments deleted, selected by slot, through its own endpoint. It takes the same
     * request type as markAppointmentDeleted, and the two differ only in endpoint key.
     */
    public boolean markAppointmentDeletedBySlot(final AppointmentMarkDeleteRequest request, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(64);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        String req = gson.toJson(request);
        try {
            JSONObject jsonRequest = new JSONObject(req);
            manager.request(params.url, params.method, null, jsonRequest, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Corwin", "JSON :" + response.toString());
                    try {
                        int status = response.getInt("status");
                        if (status == 200) {
                            callback.onResponse("success");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onError(-1, "failure");
                }

                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Marks appointments deleted through a different endpoint than markAppointmentDeletedBySlot,
     * using the same request type and the same 200-or-failure handling.
     */
    public boolean markAppointmentDeleted(final AppointmentMarkDeleteRequest daRequest, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(65);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        String request = gson.toJson(daRequest);
        try {
            JSONObject jsonRequest = new JSONObject(request);
            manager.request(params.url, params.method, null, jsonRequest, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Corwin", "JSON :" + response.toString());
                    try {
                        int status = response.getInt("status");
                        if (status == 200) {
                            callback.onResponse("success");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onError(-1, "failure");
                }

                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reports whether a patient has arrived. Success is reported as "success" on status 200, and
     * every other reply collapses to -1 "failure".
     */
    public boolean setPatientArrivalStatus(final PatientArrivalStatusRequest asRequest, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(37);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        String request = gson.toJson(asRequest);
        try {
            JSONObject jsonRequest = new JSONObject(request);
            manager.request(params.url, params.method, null, jsonRequest, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Corwin", "JSON :" + response.toString());
                    try {
                        int status = response.getInt("status");
                        if (status == 200) {
                            callback.onResponse("success");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onError(-1, "failure");
                }

                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Sends a doctor's appointment message. Reply handling matches createAppointments, so the
     * caller cannot tell a rejected message from an unreadable reply.
     */
    public boolean setAppointmentMessage(final DoctorAppointmentMessageRequest amRequest, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(46);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        String request = gson.toJson(amRequest);
        try {
            JSONObject jsonRequest = new JSONObject(request);
            manager.request(params.url, params.method, null, jsonRequest, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Corwin", "JSON :" + response.toString());
                    try {
                        int status = response.getInt("status");
                        if (status == 200) {
                            callback.onResponse("success");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onError(-1, "failure");
                }

                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sets a doctor's consultation fees. Only status 200 counts as success, and any server error
     * message is dropped in favor of "failure".
     */
    public boolean setDocConsFees(final DoctorConsFeesRequest cfRequest, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(52);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        String request = gson.toJson(cfRequest);
        try {
            JSONObject jsonRequest = new JSONObject(request);
            manager.request(params.url, params.method, null, jsonRequest, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Corwin", "JSON :" + response.toString());
                    try {
                        int status = response.getInt("status");
                        if (status == 200) {
                            callback.onResponse("success");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onError(-1, "failure");
                }

                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Loads the logged-in doctor's appointments for a date range as a List<DoctorAppointment>. The
     * doctor id comes from LocalStorage, so a doctor must be stored there before this is called.
     * When both force and includeSlots are true, the request becomes incremental: it sends the
     * last stored sync time and then saves the reply's syncTime for the next call. Always returns
     * true, because building the query cannot fail.
     */
    public boolean getAppointments(final Date start, final Date end, final boolean force, final boolean includeSlots, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(47);
        // fromDate uses only the calendar day while toDate carries the full time. A range
        // therefore starts at the beginning of start's day and ends at the exact instant of end.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        String param = "?id=" +LocalStorage.getInstance().getDoctor().getDocId()+"&fromDate=" + dateFormat.format(start) + "&toDate=" + utcFormat.format(end);
        if (includeSlots)
            param += "&includeSlots=1";
        String lastSyncTime = LocalStorage.getInstance().getLastAppointmentsSyncTime();
        // lastSyncTime is sent only under the same condition that later saves a new syncTime, so
        // the stored value is both written and read only by forced calls that include slots. A
        // null or empty stored value means a full load.
        if (includeSlots && lastSyncTime != null && !lastSyncTime.isEmpty() && force) {
            param += "&lastSyncTime=" + lastSyncTime;
        }

        manager.request(params.url+param, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Corwin4", "JSON :" + response.toString());
                try {
                    JSONArray jsonArray = response.getJSONArray("data");
                    // syncTime is read before the appointment list is parsed, so a forced reply
                    // without syncTime fails as a whole with -1 and the stored sync time stays as
                    // it was.
                    if (includeSlots && force) {
                        // Update syncTime in LocalStorage
                        String syncTime = response.getString("syncTime");
                        LocalStorage.getInstance().setLastAppointmentsSyncTime(syncTime);
                    }

                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            .create();
                    // A TypeToken is needed because List<DoctorAppointment> loses its element type
                    // at runtime. Without it, Gson would build maps instead of DoctorAppointment
                    // objects.
                    Type type = new TypeToken<List<DoctorAppointment>>(){}.getType();
                    List<DoctorAppointment> appointments = gson.fromJson(jsonArray.toString(), type);
                    callback.onResponse(appointments);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");
                }
            }
            @Override
            public void onError(int status, String message) {
                LogUtils.d("Corwin", "JSON : error from server");
                callback.onError(status, message);
            }
        });

        // The return value carries no status. Success or failure is known only through the
        // callback.
        return true;

    }

    /**
     * Gets one patient's appointments with the logged-in doctor and hands the whole parsed
     * PatientAppointmentResponse to the caller. The doctor id is read from LocalStorage, so one
     * must be stored first.
     */
    public boolean getPatientAppointments(final String patId, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(59);

        String pQuery = "?patId=" + patId + "&docId=" +LocalStorage.getInstance().getDoctor().getDocId();

        // The sync time is kept per patient in PatientDb, and this method only reads it. Any
        // update of that stored time has to happen outside this method, or each call keeps sending
        // the same lastSyncTime.
        String lastSyncTime = PatientDb.getInstance().getPatientAppoSyncTime(patId);
        if (lastSyncTime != null && !lastSyncTime.isEmpty()) {
            pQuery += "&lastSyncTime=" + lastSyncTime;
        }

        LogUtils.d("Corwin", "JSON :getPatientAppointments pQuery" + params.url+pQuery);
        manager.request(params.url+pQuery, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Corwin", "JSON :getPatientAppointments" + response.toString());
                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            .create();
                    // The reply is passed on without checking any status field, so a server error
                    // that still arrives as a success reply reaches onResponse as a response
                    // object.
                    PatientAppointmentResponse appointmentResponse = gson.fromJson(response.toString(), PatientAppointmentResponse.class);
                    callback.onResponse(appointmentResponse);
            }
            @Override
            public void onError(int status, String message) {
                callback.onError(status, message);
            }
        });

        return true;
    }

    /**
     * Saves a consultation and returns the patient's remaining credit as an Integer. A non-200
     * status is passed to onError with the server's message.
     */
    public boolean updateConsultation(final UpdateConsultationRequest ucRequest, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(4);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        String request = gson.toJson(ucRequest);
        try {
            LogUtils.d("Corwin", "JSON request :" + request);
            JSONObject jsonRequest = new JSONObject(request);
            manager.request(params.url, params.method, null, jsonRequest, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Corwin", "JSON :" + response.toString());
                    // status starts at 0 so the catch block can tell how far parsing got. For
                    // example, the reply {"status":200} sets status to 200, then getInt("credit")
                    // throws, and the catch sees 200 and reports success. A reply with no status
                    // field leaves status at 0 and ends in -1 "failure".
                    int status = 0;
                    try {
                        status = response.getInt("status");
                        if (status == 200) {
                            int credit = response.getInt("credit");
                            LogUtils.d("Corwin", "credit :" + credit);
                            callback.onResponse(new Integer(credit));
                            return;
                        }
                        // If a non-200 reply has no message field, getString throws and the flow
                        // ends in the catch with -1 "failure" instead of the server's status.
                        callback.onError(status, response.getString("message"));
                        return;
                    } catch (JSONException e) {
                        LogUtils.d("Corwin", "error in catch due to credit not available:" + status);
                        // Successful update without a credit value falls back to 100
                        if (status == 200) {
                            callback.onResponse(new Integer(100));
                            return;
                        }
                        e.printStackTrace();
                    }
                    callback.onError(-1, "failure");
                }

                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Fetches a page of PHR records for the logged-in doctor around the given date. skip and limit
     * are sent unchanged as paging values, so skip=20 with limit=10 asks for the third page of
     * ten. The reply is mapped onto the same response type as patient appointments.
     */
    public boolean getMonthlyPHR(final Date start, int skip, int limit, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(87);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        String pQuery = "?docId=" + LocalStorage.getInstance().getDoctor().getDocId();

        // Formatting goes through Utils.sdfformat rather than calling dateFormat.format directly.
        pQuery += "&date=" + Utils.sdfformat(dateFormat,start);

        pQuery += "&skip=" + skip + "&limit="+limit;

        manager.request(params.url+pQuery, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Tobin", "JSON :getPatientAppointments" + response.toString());
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .create();
                PatientAppointmentResponse appointmentResponse = gson.fromJson(response.toString(), PatientAppointmentResponse.class);
                callback.onResponse(appointmentResponse);
            }
            @Override
            public void onError(int status, String message) {
                callback.onError(status, message);
            }
        });

        return true;
    }

    /**
     * Loads pharmacy sales for a patient at the current hospital as a List<PharmaSales>. A reply
     * without a data array reports -1 "failure".
     */
    public boolean getPharmaSalesForPatient(final String patId, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(88);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        String hospId = LocalStorage.getInstance().getHospital().getHospId();

        // The hospital id is sent both as hospId and as pharmacyId. The patient id parameter name
        // starts with a capital P, and parameter names are matched by the server exactly as
        // written.
        String pQuery = "?hospId=" + hospId + "&pharmacyId="+hospId +"&PatId="+patId;


        manager.request(params.url+pQuery, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Tobin", "JSON :getPatientAppointments" + response.toString());

                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .create();
                try {
                    JSONArray array = response.getJSONArray("data");
                    Type type = new TypeToken<List<PharmaSales>>(){}.getType();
                    List<PharmaSales> salesList = gson.fromJson(array.toString(), type);
                    callback.onResponse(salesList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");
                }


            }
            @Override
            public void onError(int status, String message) {
                callback.onError(status, message);
            }
        });

        return true;
    }

      /* THis one gets the renewal list and also saves it on local db*/
    public boolean getPendingVaccinationReport(final IAsyncResponse callback) {
        // Loads the hospital's pending vaccination list, hands it to the caller and stores each
        // patient in PatientDb on a background thread. The hospital is read from LocalStorage, so
        // one must be stored first.
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(95);

        String hospId = LocalStorage.getInstance().getHospital().getHospId();

        String pQuery = "?hospId=" + hospId;

        manager.request(params.url+pQuery, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Tobin", "JSON :getPendingVaccinationReport" + response.toString());

                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .create();
                try {
                    JSONArray array = response.getJSONArray("data");
                    Type type = new TypeToken<List<Patient>>(){}.getType();
                    final List<Patient> patientList = gson.fromJson(array.toString(), type);

                    // The database writes run on a new thread so the response callback does not
                    // wait for one update per patient. Each patient is written with the same
                    // second argument, 1.
                    Thread mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PatientDb db = PatientDb.getInstance();
                            for(Patient pat:patientList) {
                                db.updatePatient(pat, 1);
                            }
                        }
                    });
                    mThread.start();
                    // The callback runs right after the thread starts, not after it finishes, so
                    // PatientDb may not yet hold these patients when the caller receives the list.
                    callback.onResponse(patientList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");
                }


            }
            @Override
            public void onError(int status, String message) {
                callback.onError(status, message);
            }
        });

        return true;
    }

    /**
     * Posts a patient's vaccination chart. The server's returned patient replaces the local copy
     * in PatientDb before being passed to the caller, so local data matches what the server
     * stored.
     */
    public boolean updateVaccinationChart(final Patient patient, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(94);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        String request = gson.toJson(patient);
        try {
            LogUtils.d("Corwin", "JSON request :" + request);
            JSONObject jsonRequest = new JSONObject(request);
            manager.request(params.url, params.method, null, jsonRequest, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Corwin", "JSON :" + response.toString());
                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            .create();
                    try {
                        // A reply without a data object skips both the database write and
                        // onResponse and reports -1 "failure". The database is written on the
                        // response callback's thread, not on a separate thread as in the
                        // vaccination report.
                        Patient p = gson.fromJson(response.getJSONObject("data").toString(), new TypeToken<Patient>(){}.getType());
                        PatientDb.getInstance().updatePatient(p, 1);
                        callback.onResponse(p);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onError(-1, "failure");
                }

                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Fetches shared reference data of one datatype for the current hospital and replaces the
     * local rows of that datatype in PatientDb. The caller receives the parsed List<CommonData>.
     */
    public boolean getCommonData(String datatype, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(96);

        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        // The hospital id is sent as userId. datatype is appended without URL encoding, unlike the
        // search text in the doctor search.
        String uri = "?userId=" + hospId + "&datatype="+ datatype;
        manager.request(params.url+uri, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Tobin", "JSON :getting common data" + response.toString());
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .create();
                try {
                    JSONArray array = response.getJSONArray("data");
                    Type type = new TypeToken<List<CommonData>>(){}.getType();
                    final List<CommonData> commonDataList = gson.fromJson(array.toString(), type);
                    // The old rows of this datatype are cleared right away on this thread, before
                    // the new rows are added on the background thread, so the clear always runs
                    // first. Until that thread finishes, reads of this datatype may find some or
                    // none of the new rows.
                    if (commonDataList != null) {
                        LogUtils.d("Tobin4545", "Common Data Size:" + commonDataList.size());
                        PatientDb.getInstance().clearCommonDBForDataType(datatype);
                    } else {
                        LogUtils.d("Tobin4545", "NO Common Data Size:");
                    }
                    Thread mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PatientDb db = PatientDb.getInstance();
                            for (CommonData data:commonDataList) {
                                db.addCommonData(data);
                            }
                        }
                    });
                    mThread.start();
                    // As in the vaccination report, the caller gets the list before the background
                    // inserts are done.
                    callback.onResponse(commonDataList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");
                }
            }
            @Override
            public void onError(int status, String message) {
                callback.onError(status, message);
            }
        });
        return true;

    }



    /**
     * Updates a patient appointment on the server, then stores the returned version in PatientDb,
     * keyed by patient, doctor, hospital and the appointment's day, before returning it to the
     * caller. A reply without a data object gives -1 "failure" and changes nothing locally.
     */
    public boolean modifyPatAppo(final PatientAppointment patientAppo, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(97);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        String request = gson.toJson(patientAppo);
        try {
            LogUtils.d("Corwin", "JSON request :" + request);
            JSONObject jsonRequest = new JSONObject(request);
            manager.request(params.url, params.method, null, jsonRequest, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Corwin", "JSON :" + response.toString());
                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            .create();
                    try {
                        PatientAppointment p = gson.fromJson(response.getJSONObject("data").toString(), new TypeToken<PatientAppointment>(){}.getType());
                        // The stored copy is the server's version re-serialized by Gson, not the
                        // request that was sent, so fields the server changed are the ones saved.
                        String appo = gson.toJson(p);
                        // Builds midnight of the appointment's day as the storage key date.
                        // Calendar.MONTH counts from 0 for January, so getMonth must use that same
                        // base. Milliseconds are not reset and keep the current time's value.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.DATE, p.getDay());
                        cal.set(Calendar.MONTH, p.getMonth());
                        cal.set(Calendar.YEAR, p.getYear());
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        PatientDb.getInstance().updatePatAppo(p.getPatId(), p.getDocId(), p.getHospId(), appo, cal.getTime(), null);
                        callback.onResponse(p);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onError(-1, "failure");
                }

                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Loads a patient's consultation records for the logged-in doctor, including those on other
     * endpoints reached by this key, and hands over the parsed PatientAppointmentResponse without
     * a status check.
     */
    public boolean getPatientConsultationRecordsIncludingReffeed(final String patId, boolean prescriptionCard, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(3);

        String pQuery = "?patId=" + patId + "&docId=" +LocalStorage.getInstance().getDoctor().getDocId();
        // With prescriptionCard set, report_type=archive is added. Without it, the parameter is
        // absent and the server's default report type applies.
        if(prescriptionCard) {
            pQuery += "&report_type=archive";
        }

        LogUtils.d("Corwin", "JSON :getPatientAppointments pQuery" + params.url+pQuery);
        manager.request(params.url+pQuery, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Corwin", "JSON :getPatientAppointments" + response.toString());
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .create();
                PatientAppointmentResponse appointmentResponse = gson.fromJson(response.toString(), PatientAppointmentResponse.class);
                callback.onResponse(appointmentResponse);
            }
            @Override
            public void onError(int status, String message) {
                callback.onError(status, message);
            }
        });

        return true;
    }

    /**
     * Searches doctors by free text and returns a List<Doctor>. A reply without a data array gives
     * -1 "failure".
     */
    public boolean getAlvenixDoctors(String search, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(101);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // The search text is URL-encoded before it is added to the query.
        String param = "?search=" + Uri.encode(search);
        manager.request(params.url+param, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Corwin", "JSON :" + response.toString());
                try {
                    JSONArray jsonArray = response.getJSONArray("data");

                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            .create();
                    Type type = new TypeToken<List<Doctor>>(){}.getType();
                    List<Doctor> doctors = gson.fromJson(jsonArray.toString(), type);
                    callback.onResponse(doctors);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");
                }
            }
            @Override
            public void onError(int status, String message) {
                callback.onError(status, message);
            }
        });

        return true;

    }


    /**
     * Refers a patient from one doctor to another. The body is built by hand with three fields,
     * with no Gson serialization.
     */
    public boolean referDoctor(String patId, String referedByDr, String referedToDr, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(102);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        // org.json's put with a null value removes the key rather than storing null, so a null id
        // is simply left out of the body.
        JSONObject jsReq = new JSONObject();
        try {
            jsReq.put("patId", patId);
            jsReq.put("referedByDr", referedByDr);
            jsReq.put("referedToDr", referedToDr);

            manager.request(params.url, params.method, null, jsReq, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Tobin777", "JSON :" + response.toString());
                    // Any reply that reaches onSuccess counts as done. No status or data field is
                    // checked, so a rejected referral still reaches the caller as "DONE".
                    callback.onResponse("DONE");
                }
                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
            // true is returned once the request is queued. false only follows a JSONException
            // while filling the body, and in that case the callback is never called.
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Changes one PHR history entry of the given type and _id for a patient and doctor. When data
     * is null, newdata is left out. Like referDoctor, any successful reply is reported as "DONE"
     * with no status check.
     */
    public boolean modifyPHRHistoryGeneral(String patId, String docId, String _id, String type, String data, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(104);

        JSONObject jsReq = new JSONObject();
        try {
            jsReq.put("patId", patId);
            jsReq.put("docId", docId);
            jsReq.put("_id", _id);
            jsReq.put("type", type);
            // The null check leaves newdata out of the body entirely. A request without it is how
            // an entry is sent with no replacement data.
            if(data != null)
                jsReq.put("newdata", data);

            manager.request(params.url, params.method, null, jsReq, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Tobin777", "JSON :" + response.toString());
                    callback.onResponse("DONE");
                }
                @Override
                public void onError(int status, String message) {
                    callback.onError(status, message);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Last list from getDoctorAppointmentServer or getPaidDoctorAppointmentServer, whichever
     * replied most recently. It stays null until one of them succeeds.
     */
    private List<DoctorAppointment> mDocAppointments;
}
