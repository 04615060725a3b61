/*
 * Receives a request's JSON body on success, or an error code and message.
 */
package com.alvenix.doctor.engine.net;

import org.json.JSONObject;

public interface IResponseCallback {
    void onSuccess(JSONObject response);

    void onError(int code, String message);
}
