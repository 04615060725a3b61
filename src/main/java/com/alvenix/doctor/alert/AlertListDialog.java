/*
 * Shows a titled list dialog backed by an ArrayAdapter of strings. Tapping a row hands that row's
 * string to the listener, and the cancel button only dismisses the dialog.
 */
package com.alvenix.doctor.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

public class AlertListDialog {
    public static void show(Activity activity,
                            String title,
                            final ArrayAdapter<String> arrayAdapter,
                            final OnItemSelectListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped position, so the string at that index in the adapter is
                // passed on. AlertDialog closes itself after a list pick.
                String strName = arrayAdapter.getItem(which);
                listener.onItemSelected(strName);
            }
        });
        builder.show();
    }

    /**
     * Receives the string of the row the user picked.
     */
    public interface OnItemSelectListener {
        void onItemSelected(String text);
    }
}
