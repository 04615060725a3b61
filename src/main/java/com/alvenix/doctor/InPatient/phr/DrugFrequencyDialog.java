/*
 * Shows a modal dialog for entering a dosing schedule name with daily and total counts, and passes
 * the result to the caller's listener as a DrugFrequency. show inflates the layout, optionally
 * hides the save checkbox, wires the buttons and displays the dialog. The Ok callback reads the
 * captured widgets, parses the counts and notifies the listener, while Cancel only reports the
 * cancel.
 */
package com.alvenix.doctor.InPatient.phr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alvenix.doctor.InPatient.engine.phr.DrugFrequency;
import com.alvenix.doctor.R;

public class DrugFrequencyDialog {

    public static void show (Activity activity, String title, boolean showSaveRef, final OnFrequencyAddListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater   = LayoutInflater.from(activity);
        final View     dialogView = inflater.inflate(R.layout.dialog_schedule, null);

        builder.setView(dialogView);

        final EditText textSchedule      = (EditText) dialogView.findViewById(R.id.schedule);
        final EditText textScheduleCount = (EditText) dialogView.findViewById(R.id.dailyCount);
        final EditText edTextTotalCount  = (EditText) dialogView.findViewById(R.id.totalCount);
        final CheckBox chkSaveReference  = (CheckBox) dialogView.findViewById(R.id.saveSchedule);
        // With the checkbox hidden it is forced to checked, so saveRef always arrives as true in
        // that mode.
        if (!showSaveRef) {
            chkSaveReference.setChecked(true);
            chkSaveReference.setVisibility(View.GONE);
        }

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick (DialogInterface dialog, int id) {
                String  schedule        = textSchedule.getText().toString().trim();
                String  nScheduleCount  = textScheduleCount.getText().toString().trim();
                String  totalCount      = edTextTotalCount.getText().toString().trim();
                boolean saveRef         = chkSaveReference.isChecked();
                // The counts are floats so that fractional amounts such as "0.5" parse. Blank or
                // non-numeric fields leave them at 0.
                float nDailyCount = 0;
                float nTotalCount = 0;

                try {
                    nDailyCount = Float.parseFloat(nScheduleCount);

                } catch (NumberFormatException ne) {
                    // non-numeric input counts as 0
                }

                try {
                    nTotalCount = Float.parseFloat(totalCount);

                } catch (NumberFormatException ne) {
                    // non-numeric input counts as 0
                }

                // The schedule name is the only required field. When it is empty, no DrugFrequency
                // is built and the listener hears nothing from Ok.
                if (!schedule.isEmpty()) {
                    DrugFrequency df = new DrugFrequency();
                    df.setDailyCount(nDailyCount);
                    df.setTotalCount(nTotalCount);
                    df.setName(schedule);
                    // Every entry from this dialog is typed "tablet", whatever name was entered.
                    df.setDrugType("tablet");
                    listener.onFrequencyAdd(df, saveRef);
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick (DialogInterface dialog, int id) {
                dialog.cancel();
                listener.onCancelled();
            }
        });

        builder.setTitle(title);
        builder.show();
    }
    public interface OnFrequencyAddListener {
        void onFrequencyAdd (DrugFrequency freq, boolean saveRef);
        void onCancelled ();
    }
}
