package com.alvenix.doctor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Class that implements a common yes/no dialog
 */
public class TermsAndConditionDialog {

    public interface OnConfirmationListener {

        void onConfirmed();

        default void onCancell() {

        }
    }

    /**
     * showAllButoon is not read here; only the two buttons below appear.
     */
    public static void show(Context context, String title, String message, boolean showAllButoon, final OnConfirmationListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set title
        alertDialogBuilder.setTitle(title);

        // set dialog message
        alertDialogBuilder
                .setMessage(message);

        // The positive button closes the dialog on its own after calling onConfirmed.
        alertDialogBuilder.setPositiveButton("I AGREE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onConfirmed();

            }
        });

       alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel();
                // Runs after cancel(); the back key calls neither listener method.
                listener.onCancell();
            }
        });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}
