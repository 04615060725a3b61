package com.alvenix.doctor.engine.data;

/**
 * Callback for async work; onResponse hands over an untyped Object that callers cast.
 */
public interface IAsyncResponse {

    void onError(int type, String errorMsg);

    void onResponse(Object object);
}
