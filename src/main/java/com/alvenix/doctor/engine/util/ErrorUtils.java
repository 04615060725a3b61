/*
 * Turns error codes into user feedback: an upgrade prompt that opens the store page for an
 * unsupported app version, otherwise a long toast showing either the caller's error message or a
 * default message.
 */
package com.alvenix.doctor.engine.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.alvenix.doctor.ConfirmDialog;

public class ErrorUtils {

    /**
     * handleError shows errorMessage for every code from 8000 upward, which includes all constants
     * declared here.
     */
    public static final int ERR_BOOK_APPOINTMENT_NO_CREDIT = 8000;

    public static final int ERR_BOOK_APPOINTMENT_SLOT_EXISTS_FOR_DAY = 8001;

    public static final int ERR_BOOK_APPOINTMENT_NO_FREE_SLOT_FOR_DAY = 8002;
    public static final int ERR_BOOK_APPOINTMENT_UNKNOWN = 8003;

    public  static final int ERR_GET_APPOINTMENT_STATUS = 8004;

    public static final int ERR_APP_UNSUPPORTED_VERSION = 8100;

    public static final int ERR_NO_CREDIT = 9000;

    public static final int ERR_PATIENT_NOT_FOUND = 8200;
    public static final int ERR_RECHARGE_NO_CREDIT = 8300;


    public static String TAG = "ErrorUtils";
    /**
     * Example: err 8200 shows errorMessage, err 500 shows defaultMessage, and 8100 shows the
     * upgrade dialog instead of a toast. The context must be able to show dialogs and toasts.
     */
    public static void handleError(final Context context, int err, String errorMessage, String defaultMessage) {
        switch (err) {
            case ERR_APP_UNSUPPORTED_VERSION:
                ConfirmDialog.show(context, "App upgrade", "Application must be upgraded to continue. \nUpgrade now?",
                        false, new ConfirmDialog.OnConfirmationListener() {


                            @Override
                            public void onConfirmed() {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alvenix.doctor"));
                                    // A new-task flag lets the store activity start even when the
                                    // context is not an activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                   Toast.makeText(context, "Open Google playstore and upgrade app!", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onConfirmedAll() {

                            }
                        }
                );
                break;

            default:
                if (err >= 8000) {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, defaultMessage, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
