/*
 * Forwards to AlertInputDialog with the text class and the multi-line flag combined by bitwise OR;
 * the overload without text passes null, so the field starts empty.
 */
package com.alvenix.doctor.alert;

import android.app.Activity;
import android.text.InputType;

/**
 * Asks for free multi-line text, optionally filled in beforehand. Behaves as AlertInputDialog.
 */
public class AlertInputDialogGeneral {
    public static void show(Activity activity, String title, OnInputListener listener) {
        show(activity, title, null, listener);
    }

    public static void show(Activity activity, String title, String text, OnInputListener listener) {
        // Reaches the package-private overload of AlertInputDialog, which is possible because both
        // classes share this package.
        AlertInputDialog.show(activity, title,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, text, listener);
    }

    /**
     * Extending AlertInputDialog's listener lets the listener be passed on as it is, without a
     * wrapper.
     */
    public interface OnInputListener extends AlertInputDialog.OnInputListener {
    }
}
