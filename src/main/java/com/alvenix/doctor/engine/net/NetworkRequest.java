/*
 * Wraps one CustomJsonRequest with a no-retry policy and routes its outcome to an
 * IResponseCallback. On success the JSON body is passed straight through. A 401 or 403 clears the
 * stored token and sends a local SESSION_EXPIRY broadcast instead of calling the callback. Other
 * HTTP errors pass their status code, and failures with no HTTP response pass -1.
 */
package com.alvenix.doctor.engine.net;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.util.LogUtils;

import org.json.JSONObject;

public class NetworkRequest {
    CustomJsonRequest mRequest;
    IResponseCallback mCallback;
    private static final String TAG = "NetworkRequest";

    /**
     * The context is held only by the error listener, for the local broadcast.
     */
    public NetworkRequest(final Context context, int method, String url, JSONObject jsonRequest, String tag, IResponseCallback callback) {
        mCallback = callback;

        Response.Listener<JSONObject> mResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mCallback.onSuccess(response);
            }
        };

        Response.ErrorListener mErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e("Namaz", "Network error: " + error);
                if (error.networkResponse != null) {
                    LogUtils.d(TAG, "Received status code " + error.networkResponse.statusCode);
                    // On this branch the callback gets no onError call, so the broadcast is the
                    // only signal of the failure.
                    if (error.networkResponse.statusCode == 403 || error.networkResponse.statusCode == 401) {
                        LogUtils.d(TAG, "Received 403/401 status code.");
                        LocalStorage.getInstance().setToken("");
                        sendResultBroadcast(context);
                    }
                    else {
                        mCallback.onError(error.networkResponse.statusCode, error.toString());
                    }
                }
                else {
                    // Volley leaves networkResponse null when no HTTP response arrived, for
                    // example on a timeout or no connection, and -1 marks that case.
                    mCallback.onError(-1, error.toString());
                }
            }
        };

        mRequest = new CustomJsonRequest(method, url, jsonRequest, mResponseListener, mErrorListener);
        // There is one attempt with a 100000 ms (100 second) timeout. The backoff multiplier has
        // no effect because there are no retries.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(
                REQ_TIMEOUT_MS,
                REQ_MAX_RETRIES,
                REQ_BACKOFF_MULT));
        mRequest.setTag(tag);
    }

    public CustomJsonRequest getRequest() {
        return mRequest;
    }

    private static final int REQ_MAX_RETRIES = 0;
    private static final int REQ_BACKOFF_MULT = 1;
    private static final int REQ_TIMEOUT_MS = 100000;


    void sendResultBroadcast(Context context) {
        Intent intent = new Intent("SESSION_EXPIRY");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }
}
