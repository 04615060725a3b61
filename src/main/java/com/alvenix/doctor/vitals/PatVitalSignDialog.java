/*
 * Declares a listener that receives either the entered strings or a cancellation.
 */
package com.alvenix.doctor.vitals;

import java.util.ArrayList;

public class PatVitalSignDialog {

    public interface OnVitalSignEditListener {
        public void onVitalSignEdit(ArrayList<String> userInputStrings);
        public void onCancelled();
    }
}
