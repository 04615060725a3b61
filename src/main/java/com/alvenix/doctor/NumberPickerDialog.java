/*
 * Shows a dialog with a NumberPicker limited to from..to and starting at value, and returns the
 * choice through a listener. The first button reports the picked number and the second reports
 * cancellation; both then dismiss the dialog.
 */
package com.alvenix.doctor;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

public class NumberPickerDialog {

    public interface OnNumberPickerListener {
        /**
         * User tapped the OK button. "number" is the current position.
         */
        public void onNumberSelected(int number);

        public void onCancelled();
    }

    public static void show(Activity activity, String title, int from, int to, int value, final OnNumberPickerListener listener) {
        final Dialog d = new Dialog(activity);
        d.setTitle(title);
        d.setContentView(R.layout.dialog_number);
        Button b1 = (Button) d.findViewById(R.id.button1);
        Button b2 = (Button) d.findViewById(R.id.button2);
        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        np.setMaxValue(to);
        np.setMinValue(from);
        np.setValue(value);
        // Wrapping is off, so scrolling stops at from and to instead of cycling from the maximum
        // back to the minimum.
        np.setWrapSelectorWheel(false);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, while the dialog is still showing.
                listener.onNumberSelected(np.getValue());
                d.dismiss();
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelled();
                d.dismiss();
            }
        });
        d.show();

    }
}
