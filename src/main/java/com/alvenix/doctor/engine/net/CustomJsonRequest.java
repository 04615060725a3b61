/*
 * A Volley JSON-object request that adds session headers to its calls. The headers carry the token
 * held in LocalStorage, an app type and a fixed version code. Two URLs from
 * NetworkConstants.urlMap, entries 21 and 0, keep the parent's headers instead.
 */
package com.alvenix.doctor.engine.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alvenix.doctor.engine.LocalStorage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomJsonRequest extends JsonObjectRequest {


    public CustomJsonRequest(int method, String url, JSONObject jsonRequest,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * The URL check uses exact string equality, so a matching address with an added query string
     * gets the session headers. For every other URL the returned map replaces the parent's
     * headers. The token is read from LocalStorage each time headers are built, so a token change
     * reaches requests that have not yet been sent.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // These two endpoints are called without the session headers
        if (getUrl().equals(NetworkConstants.urlMap.get(21).url) ||
                getUrl().equals(NetworkConstants.urlMap.get(0).url)) {
            return super.getHeaders();
        }
        Map<String, String> params = new HashMap<>();
        params.put("x-access-token", LocalStorage.getInstance().getToken());
        params.put("x-app-type", "doctor");
        params.put("x-app-version-code", String.valueOf(96));
        return params;
    }
}
