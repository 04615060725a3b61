/*
 * Shows a modal dialog where a duration count and unit are entered for a named drug, turns them
 * into a display label and a day count, and hands both to the caller's listener. show builds the
 * view, wires the Ok and Cancel buttons and displays the dialog, then returns; the real work
 * happens later in the button callbacks, which read the widgets captured as finals. Ok reports a
 * DrugDuration together with the state of the save checkbox, while Cancel only reports that the
 * dialog was dropped.
 */
package com.alvenix.doctor.InPatient.phr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvenix.doctor.InPatient.engine.phr.DrugDuration;
import com.alvenix.doctor.R;

public class DrugDurationDialog {

    /**
     * Returns as soon as the dialog is shown, so the listener is the only way the result comes
     * back and must not be null.
     */
    public static void show (Activity activity, String drugName, final OnDurationAddListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater   = LayoutInflater.from(activity);
        final View     dialogView = inflater.inflate(R.layout.dialog_duration, null);

        builder.setView(dialogView);

        final EditText edText   = (EditText) dialogView.findViewById(R.id.duration);
        final Spinner spn_duration_unit   = (Spinner) dialogView.findViewById(R.id.durationUnit);
        final CheckBox chkSaveReference = (CheckBox) dialogView.findViewById(R.id.saveSchedule);


        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick (DialogInterface dialog, int id) {
                String unitText     = edText.getText().toString().trim();
                // The spinner's items must be Strings, or this cast throws.
                String durationUnit = (String) spn_duration_unit.getSelectedItem();

                boolean saveRef = chkSaveReference.isChecked();
                int durationCount = 0;

                try {
                    durationCount = Integer.parseInt(unitText);

                } catch (NumberFormatException ne) {
                    // non-numeric input counts as 0
                }

                // singular unit name for a count of one
                String duration = unitText + " " + (durationCount == 1 && durationUnit.lastIndexOf("s") >= 0 ? durationUnit.substring(0, durationUnit.lastIndexOf("s")) : durationUnit);
                // Units map to days at a fixed 7 per week and 30 per month, so "2" weeks gives 14
                // and "2" months gives 60. "none" and "To Be Continued" give 0, and any other unit
                // takes the count as days.
                int days;
                if (durationUnit.equals("weeks")) {
                    days = durationCount * 7;
                } else if (durationUnit.equals("months")) {
                    days = durationCount * 30;
                } else if (durationUnit.equals("none") || durationUnit.equals("To Be Continued")) {
                    days = 0;
                } else {
                    days = durationCount;
                }

                DrugDuration drugDuration = new DrugDuration();
                drugDuration.setDays(days);
                // The label keeps the raw typed text, so an entry such as "abc" yields a label
                // with that text but 0 days.
                drugDuration.setName(duration);
                listener.onDurationAdded(drugDuration, chkSaveReference.isChecked());
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick (DialogInterface dialog, int id) {
                dialog.cancel();
                listener.onCancelled();
            }
        });

        builder.setTitle(drugName);
        builder.show();
    }

   public interface OnDurationAddListener {
        void onDurationAdded (DrugDuration drugDuration, boolean saveRef);
        void onCancelled ();
    }
}
