package com.alvenix.doctor.engine.data;

/**
 * Callback for async work; onResponse hands over the result as T (raw uses get an Object that
 * callers cast).
 */
public interface IAsyncResponse<T> {

    void onError(int type, String errorMsg);

    void onResponse(T object);
}
