package com.alvenix.doctor.alert;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows a title and a message with one OK button that only closes the dialog.
 */
public class AlertSimpleDialog {
    public static void show(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }
}
