/*
 * Shows a form for adding a hospital and pre-selects the city spinner from the stored doctor's
 * location. On Register it builds a Hospital, with its Address, from the form fields and sends it
 * to RegistrationManager under the current doctor's id. A progress dialog covers the request. On
 * success the returned Doctor replaces the one in LocalStorage and the screen closes; on error a
 * toast shows the message and the form stays open.
 */
package com.alvenix.doctor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.RegistrationManager;
import com.alvenix.doctor.engine.data.Address;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.Hospital;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.util.Utils;

import java.util.ArrayList;

public class HospitalActivity extends AppCompatActivity  {

    private boolean mIsTwoPane;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_add);

        final Button btnRegister = (Button) findViewById(R.id.btnRegister);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getResources().getBoolean(R.bool.isTablet)) {
            mIsTwoPane = true;
            int orientation = this.getRequestedOrientation();
        }

        //Get work is saved
        String userLocation = LocalStorage.getInstance().getDoctor().getLocation();

        final Spinner spnLocation = (Spinner) findViewById(R.id.spnCity);
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.cityList, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnLocation.setAdapter(adapter);
        if (userLocation != null) {
            // getPosition returns -1 when the stored location is not one of the cityList entries,
            // and the spinner then keeps its default first item.
            int spinnerPosition = adapter.getPosition(userLocation);
            if (spinnerPosition != -1)//If userLocation is not found on adapter then do nothing.
                spnLocation.setSelection(spinnerPosition);
        }

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new Hospital is built from the current field values on every click and nothing
                // is kept between clicks, so a second click sends a second registration.
                Hospital hospital = new Hospital();

                final Spinner spnLocation = (Spinner) findViewById(R.id.spnCity);
                // The spinner's selected item becomes the hospital location and, below, also the
                // address city, so the two always match.
                hospital.setLocation(spnLocation.getSelectedItem().toString());

                final ArrayList<String> pnoList = new ArrayList<>();

                EditText txtName = (EditText) findViewById(R.id.hospName);
                hospital.setName(txtName.getText().toString());

                EditText txtPh1 = (EditText) findViewById(R.id.hospPhone1);
                // Blank phone fields are skipped, so the phone list holds zero, one or two numbers
                // in field order.
                if (!txtPh1.getText().toString().isEmpty())
                    pnoList.add(txtPh1.getText().toString());

                EditText txtPh2 = (EditText) findViewById(R.id.hospPhone2);
                if (!txtPh2.getText().toString().isEmpty())
                    pnoList.add(txtPh2.getText().toString());

                hospital.setPhone(pnoList);

                final Address addr = new Address();

                EditText txtAddr1 = (EditText) findViewById(R.id.addrLine1);
                addr.setLine1(txtAddr1.getText().toString());

                EditText txtAddr2 = (EditText) findViewById(R.id.addrLine2);
                addr.setLine2(txtAddr2.getText().toString());

                EditText txtAddr3 = (EditText) findViewById(R.id.addrPlace);
                addr.setPlace(txtAddr3.getText().toString());

                addr.setCity(hospital.getLocation());

                EditText txtPin = (EditText) findViewById(R.id.addrPin);
                addr.setPin(txtPin.getText().toString());

                hospital.setAddress(addr);

                Doctor user = LocalStorage.getInstance().getDoctor();

                // onResponse casts the result to Doctor, so the manager has to deliver the updated
                // doctor record rather than the hospital.
                RegistrationManager.getInstance().registerHospital(user.getDocId(), hospital, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        Utils.dismissProgressDialog();

                        Doctor userInfo = (Doctor) response;
                        LocalStorage.getInstance().setDoctor(userInfo);

                        Toast.makeText(HospitalActivity.this, "Saved hospital!", Toast.LENGTH_LONG).show();
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, String errMsg) {
                        Utils.dismissProgressDialog();
                        Toast.makeText(HospitalActivity.this, "Error:" + errMsg,Toast.LENGTH_LONG).show();
                    }
                });
                // Any progress dialog still showing is dismissed before a new one is opened; both
                // callbacks dismiss it again when the request completes.
                Utils.dismissProgressDialog();
                Utils.showProgressDialog(HospitalActivity.this, "Registering...","Registering hospital...");

            }
        });
    }


}
