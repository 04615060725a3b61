/*
 * Shows a dialog for entering a drug duration as a number plus a unit, converts it to a day count,
 * and passes a DrugDuration to the caller's listener along with the save-for-future checkbox
 * state. Cancel calls onCancelled instead.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.DrugDuration;

public class DrugDurationDialog {
		
	public interface OnDurationAddListener{
		public void onDurationAdded(final DrugDuration duration, boolean saveForFuture);
		public void onCancelled();
	}

	public static void show(Activity activity, String title, final OnDurationAddListener listener){
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		LayoutInflater infl=LayoutInflater.from(activity);
		View layout = infl.inflate(R.layout.dialog_duration,null);
		alert.setView(layout);
		final EditText durationEditText = (EditText)layout.findViewById(R.id.duration);
		durationEditText.requestFocus();
		final Spinner durationUnitSpinner = (Spinner)layout.findViewById(R.id.durationUnit);
		final CheckBox saveDurationCheckbox = (CheckBox)layout.findViewById(R.id.saveSchedule);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String duration = durationEditText.getText().toString().trim();
				String durationUnit = (String)durationUnitSpinner.getSelectedItem();
				boolean saveForFuture = saveDurationCheckbox.isChecked();
				int durationValue = 0;
				// Non-numeric input leaves the value at 0, while the description still uses the
				// typed text.
				try{ durationValue = Integer.parseInt(duration);}catch (NumberFormatException nfe){}
				// singular unit name for a value of 1 (drops the trailing "s")
				String durationDescription = duration +" "+(durationValue==1 && durationUnit.lastIndexOf("s") >= 0?durationUnit.substring(0,durationUnit.lastIndexOf("s")):durationUnit);
				// Converts to days: weeks ×7 and months ×30, so '2 weeks' gives 14. 'none' gives 0
				// and either continuation label gives 100; any other unit keeps the typed number
				// as days.
				if((durationUnit).equals("weeks")){
					durationValue = durationValue*7;
				}else if((durationUnit).equals("months")){
					durationValue = durationValue*30;
                }else if((durationUnit).equals("none")){
					durationValue = 0;
				}else if((durationUnit).equals("To Be Continued") || (durationUnit).equals("തുടരുക")){
                    durationValue = 100;
                }

				DrugDuration drugDuration = new DrugDuration();
				drugDuration.setDays(durationValue);
				drugDuration.setName(durationDescription);
				drugDuration.setSeq(0);
				listener.onDurationAdded(drugDuration, saveDurationCheckbox.isChecked());
				dialog.dismiss();
			}
		});
					
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				listener.onCancelled();
			}
		});
		alert.setTitle(title);
		alert.show();			
	}
}
