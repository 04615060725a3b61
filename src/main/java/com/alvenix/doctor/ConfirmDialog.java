/*
 * Shows a modal yes/no confirmation built with AlertDialog.Builder and reports the choice to a
 * caller-supplied listener; an optional third button lets the caller treat the answer as applying
 * to all pending items.
 */
package com.alvenix.doctor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Class that implements a common yes/no dialog
 */
public class ConfirmDialog {

    /**
     * Callbacks for the dialog's buttons; onCancell has an empty default body, so callers only
     * have to implement the two confirm outcomes.
     */
    public interface OnConfirmationListener {

        void onConfirmed();

        void onConfirmedAll();

        default void onCancell() {

        }
    }

    public static void show(Context context, String title, String message, boolean showAllButoon, final OnConfirmationListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set title
        alertDialogBuilder.setTitle(title);

        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setIcon(R.drawable.ic_done);

        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onConfirmed();

            }
        });

        // The neutral "YES ALL" button is added only when showAllButoon is true, so onConfirmedAll
        // can only fire in that case.
        if (showAllButoon) {
            alertDialogBuilder.setNeutralButton("YES ALL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    listener.onConfirmedAll();
                }
            });
        }
        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel();
                // Called after cancel(), so the listener is notified once the dialog has been
                // closed.
                listener.onCancell();
            }
        });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}
