/*
 * Thin wrappers over android.util.Log that drop every message while DEBUG is false.
 */
package com.alvenix.doctor.engine.util;

import android.util.Log;

public class LogUtils {

    /**
     * Public and mutable, so it can be switched off at runtime and then silences every method
     * below.
     */
    public static boolean DEBUG = true;
    public static String TAG = "AlveNix Doctor";
    public static void i(String id, String message) {
        if (!DEBUG) {
            return;
        }

        Log.i(id, message);
    }

    public static void e(String id, String message) {
        if (!DEBUG) {
            return;
        }

        Log.e(id, message);
    }

    /**
     * This parameter hides the static TAG field, so the caller's tag is what gets logged.
     */
    public static void d(String TAG, String message) {
        if (!DEBUG) {
            return;
        }

        Log.d(TAG, message);
    }

    public static void v(String TAG, String message) {
        if (!DEBUG) {
            return;
        }

        Log.v(TAG, message);
    }

    public static void w(String TAG, String message) {
        if (!DEBUG) {
            return;
        }

        Log.w(TAG, message);
    }
}
