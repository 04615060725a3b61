/*
 * Shows a modal dialog for entering a drug dosing frequency: a name, a daily count, a total count,
 * a drug type picked by radio button, and an optional save-as-reference checkbox. A non-null
 * default prefills the inputs, and its type selects the radio button at the same position in
 * PrescriptionEditListAdapter.globalDrugTypes. On Ok, the inputs become a new DrugFrequency that
 * carries the caller's seq and goes to the listener, while Cancel calls onCancelled. The radio
 * buttons are read by child index in both directions, so their order in the layout must match the
 * array order.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertSimpleDialog;
import com.alvenix.doctor.engine.data.DrugFrequency;

import java.util.Arrays;

public class DrugFrequencyDialog {

  /**
   * def may be null to open a blank dialog; seq is copied onto the result untouched, and showSave
   * false forces saveRef to true.
   */
  public static void show(final int seq,final Activity activity, DrugFrequency def, String title, boolean showSave,
      final OnFrequencyAddListener listener) {

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    View view = LayoutInflater.from(activity).inflate(R.layout.dialog_schedule, null);
    builder.setView(view);
    final EditText editFreq = (EditText) view.findViewById(R.id.schedule);
    editFreq.requestFocus();
    final EditText editDailyCount = (EditText) view.findViewById(R.id.dailyCount);
    final EditText editTotalCount = (EditText) view.findViewById(R.id.totalCount);

    final RadioGroup drugType = (RadioGroup)view.findViewById(R.id.drugType);
    int selIndex = 0;
    if (def != null) {
      String type = def.getDrugType();
      // The type's index in the array doubles as the radio group's child index; indexOf compares
      // with equals.
      int index = Arrays.asList(PrescriptionEditListAdapter.globalDrugTypes).indexOf(type);
      selIndex = index != -1 ? index : 0; // unknown types fall back to the first drug type
    }
    // Assumes the child at selIndex is a RadioButton, so the layout's children must all be radio
    // buttons.
    RadioButton rb = (RadioButton) drugType.getChildAt(selIndex);
    rb.setChecked(true);

    if (def != null) {
      editFreq.setText(def.getName());
      // Concatenating with an empty string prints the float as written by Java, for example 2.0.
      editDailyCount.setText("" + def.getDailyCount());
      editTotalCount.setText("" + def.getTotalCount());
    }
    final CheckBox chkSaveRef = (CheckBox) view.findViewById(R.id.saveSchedule);
    if (!showSave) {
      // Checking the box before hiding it makes saveRef true whenever the choice is not offered.
      chkSaveRef.setChecked(true);
      chkSaveRef.setVisibility(View.GONE);
    }
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        String name = editFreq.getText().toString().trim();
        // Blank or unparseable input leaves the count at 0 instead of throwing.
        float dayCount = 0;
        try {
          dayCount = Float.parseFloat(editDailyCount.getText().toString().trim());
        } catch (NumberFormatException ex) {
        }
        float totalCount = 0;
        try {
          totalCount = Float.parseFloat(editTotalCount.getText().toString().trim());
        } catch (NumberFormatException ex) {
        }
        boolean saveRef = chkSaveRef.isChecked();
        if (name.isEmpty()) {
          AlertSimpleDialog.show(activity, "Incomplete Values",
              "Enter Name and Non-Zero values for either Daily Count or Total Count");
          return;
        }
        // Example: a name with both counts blank ends up as daily 0 and total 1, so at least one
        // count is non-zero.
        if (dayCount == 0 && totalCount == 0)
          totalCount = 1;

        if (!name.isEmpty()) {
          DrugFrequency df = new DrugFrequency();
          df.setDailyCount(dayCount);
          df.setTotalCount(totalCount);
          df.setName(name);
          
          int selId = drugType.getCheckedRadioButtonId();
          View rb = drugType.findViewById(selId);
          int index = drugType.indexOfChild(rb);
          df.setDrugType(PrescriptionEditListAdapter.globalDrugTypes[index]);
          df.setSeq(seq);
          listener.onFrequencyAdd(df, saveRef);
          dialog.dismiss();
        }
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Cancels the dialog first, then notifies the listener.
        dialog.cancel();
        listener.onCancelled();
      }
    });
    builder.setTitle(title);
    builder.show();
  }

  public interface OnFrequencyAddListener {
    public void onFrequencyAdd(DrugFrequency frequency, boolean saveRef);
    public void onCancelled();
  }
}
