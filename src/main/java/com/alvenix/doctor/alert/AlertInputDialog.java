package com.alvenix.doctor.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Asks for a text of the given input type with OK and cancel buttons. OK passes the text, empty
 * too, to the listener; cancel only closes the dialog.
 */
public class AlertInputDialog {
    public static void show(Activity activity, String title, int inputType, OnInputListener listener) {
        show(activity, title, inputType, null, listener);
    }

    /**
     * text is shown in the field at start; null leaves it empty.
     */
    static void show(Activity activity,
                     String title,
                     int inputType,
                     String text,
                     final OnInputListener listener) {
        final EditText input = new EditText(activity);
        input.setInputType(inputType);
        input.setText(text);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setView(input);
        builder.setNegativeButton("cancel", null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onItemInput(input.getText().toString());
            }
        });
        builder.show();
    }

    public interface OnInputListener {
        void onItemInput(String input);
    }
}
