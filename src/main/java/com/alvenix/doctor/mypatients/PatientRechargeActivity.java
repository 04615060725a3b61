/*
 * Moves credit from the doctor's hospital to one patient and shows both balances. onCreate reads
 * the patient, the doctor's id and the hospital's id from LocalStorage and keeps them in fields
 * for both server calls. It then asks for the current credit. transfer() checks the typed amount
 * before sending the transfer. Both requests share one reply handler, CreditResponse, which closes
 * the progress dialog and either writes the two balances or passes the error on with a prefix
 * naming which request failed.
 */
package com.alvenix.doctor.mypatients;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.HospPatCredit;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.util.ErrorUtils;
import com.alvenix.doctor.engine.util.Utils;

/**
 * Fund transfer for the patient in LocalStorage: shows the patient's and the hospital's credit
 * (by the patient's phone) and moves an amount from the hospital's credit to the patient.
 */
public class PatientRechargeActivity extends AppCompatActivity {
    /**
     * Filled once in onCreate; transfer() and both server calls read these instead of going back
     * to LocalStorage.
     */
    private Patient mPatient;
    private String mDocId, mHospId;
    private TextView mPatCredit, mHospCredit;
    private EditText mAmount, mRemarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_recharge);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Fund Transfer");
        mPatient = LocalStorage.getInstance().getPatient();
        mDocId = LocalStorage.getInstance().getDoctor().getDocId();
        // Needs a doctor and the doctor's hospital in LocalStorage before this screen opens.
        mHospId = LocalStorage.getInstance().getDoctorsHospital().getHospId();
        ((TextView) findViewById(R.id.patient)).setText(mPatient.getName() + "  " + mPatient.getPhone());
        mPatCredit = (TextView) findViewById(R.id.patCredit);
        mHospCredit = (TextView) findViewById(R.id.hospCredit);
        mAmount = (EditText) findViewById(R.id.amount);
        mRemarks = (EditText) findViewById(R.id.remarks);
        findViewById(R.id.transfer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                transfer();
            }
        });
        // The patient's phone number, not a patient id, picks whose credit the server reports.
        Utils.getCreditInfo(mDocId, mHospId, mPatient.getPhone(), new CreditResponse("Error getting credit: "));
        // The progress dialog stays up until CreditResponse dismisses it, on success or on error.
        Utils.showProgressDialog(this, "Loading...", "Loading credit...");
    }

    void transfer() {
        // Surrounding spaces are trimmed, so an input of only spaces counts as empty and is
        // refused by the next check.
        String amount = mAmount.getText().toString().trim();
        if (amount.isEmpty()) {
            Toast.makeText(this, "Enter the amount", Toast.LENGTH_LONG).show();
            return;
        }
        float value;
        try {
            // parseFloat takes forms such as "250", "12.5" or "1e3" (1000.0); text like "12,5"
            // throws and the user sees the invalid-amount message.
            value = Float.parseFloat(amount);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Enter a valid amount", Toast.LENGTH_LONG).show();
            return;
        }
        // The remarks go as typed, untrimmed, and may be empty.
        Utils.transferCredit(mDocId, mHospId, mPatient.getPhone(), value, mRemarks.getText().toString(),
                new CreditResponse("Transfer failed: "));
        Utils.showProgressDialog(this, "Transfer...", "Transferring credit...");
    }

    /** Shows the credit in the reply, or the error. */
    class CreditResponse implements IAsyncResponse {
        /**
         * Text put in front of the server's message so the user can tell the credit lookup from
         * the transfer.
         */
        private final String mErrorText;

        CreditResponse(String errorText) {
            mErrorText = errorText;
        }

        @Override
        public void onResponse(Object response) {
            Utils.dismissProgressDialog();
            // Both requests expect a HospPatCredit in reply, so after a transfer the labels show
            // the balances the server returns.
            HospPatCredit credit = (HospPatCredit) response;
            mPatCredit.setText("Patient credit: " + credit.getPatCredit());
            mHospCredit.setText("Hospital credit: " + credit.getHospCredit());
        }

        @Override
        public void onError(int errorCode, String error) {
            Utils.dismissProgressDialog();
            // The shown message is prefix plus the server's text, e.g. "Transfer failed: "
            // followed by the error; the error code goes to ErrorUtils as well.
            ErrorUtils.handleError(PatientRechargeActivity.this, errorCode, error, mErrorText + error);
        }
    }
}
