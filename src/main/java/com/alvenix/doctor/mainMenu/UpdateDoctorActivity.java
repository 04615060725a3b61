/*
 * Shows and edits the logged-in doctor's profile, starting from the doctor held in LocalStorage.
 * The screen has an account line with the ID and licence dates, editable profile fields, the
 * linked hospitals in a list, and the stored credit. fillDetails repaints all of it from mDoctor
 * and runs again after a server fetch or a successful update. The save action sends the edited
 * fields and the adapter's hospital list to the server. Refresh fetches the doctor again, and the
 * button beside the credit asks the server for the current hospital's credit.
 */
package com.alvenix.doctor.mainMenu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.doctor.HospitalListAdapter;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.RegistrationManager;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.Hospital;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.util.ErrorUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.List;

public class UpdateDoctorActivity extends AppCompatActivity {
    private View loginContainer, registerContainer;
    private boolean mIsTwoPane;
    private Menu mMenu;
    private Doctor mDoctor;
    private HospitalListAdapter mHospAdapter;
    private Doctor.Hospital mHosp;
    private TextView txtCredit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_doctor);

        mDoctor = LocalStorage.getInstance().getDoctor();

        // The adapter must exist before fillDetails, which passes the hospital list into it.
        mHospAdapter = new HospitalListAdapter(this);

        ListView hospitalList = (ListView) findViewById(R.id.hospital_list);
        hospitalList.setAdapter(mHospAdapter);

        fillDetails();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

    }

    void getDoctorServer() {
        // Sends the doctor's last-updated stamp along with the id. A null reply leaves the current
        // details on screen; a doctor reply replaces mDoctor and repaints. The dialog is shown
        // after the request starts, and either callback dismisses it.
        RegistrationManager.getInstance().getDoctor(mDoctor.getDocId(), mDoctor.getLastUpdated(), new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                Utils.dismissProgressDialog();
                Doctor doc = (Doctor) obj;
                if (doc != null) {
                    mDoctor = doc;
                    fillDetails();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(UpdateDoctorActivity.this, code, msg, "Login failed:" + code + " error:" + msg);
                Toast.makeText(UpdateDoctorActivity.this, "Error getting doctor details", Toast.LENGTH_LONG).show();
            }
        });
        Utils.dismissProgressDialog();

        Utils.showProgressDialog(this, "Checking...", "Checking doctor details from server...");

    }


    /**
     * Can run many times; each run rereads the views, resets their texts and replaces the refresh
     * button's click listener.
     */
    void fillDetails() {
        TextView userId = findViewById(R.id.txtEmail);

        StringBuilder userDetails = new StringBuilder();

        List<Doctor.Hospital> hospList = mDoctor.getHospitals();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        String licValidity;

        // Licence lines appear only outside the stand-alone version, one per hospital whose
        // validity formats to a non-empty dd/MM/yy string; a hospital with an empty result is
        // skipped.
        if (!LocalStorage.getInstance().getAdvanceSettings().isStandAloneVersion()) {

            userDetails.append("\n\nLicence Validity\n");
            for (Doctor.Hospital hosp : hospList) {
                licValidity = Utils.sdfformat(sdf, hosp.getLicenceValidity());
                if (!licValidity.isEmpty())
                    userDetails.append(hosp.getName() + " : " + licValidity + "\n");
            }
        }


        userId.setText(mDoctor.getUser() + "\nID: " + mDoctor.getDocId() + userDetails.toString());

        EditText edtName = findViewById(R.id.reg_name);
        edtName.setText(mDoctor.getName());

        EditText edtPhoneNumber = findViewById(R.id.reg_phone);
        edtPhoneNumber.setText(mDoctor.getPhone());
        EditText edtAcademic = findViewById(R.id.academic);
        edtAcademic.setText(mDoctor.getAcademic());
        EditText edtRegnNo = findViewById(R.id.regnNo);
        edtRegnNo.setText(mDoctor.getRegnNo());
        EditText edtDesc = findViewById(R.id.desc);
        edtDesc.setText(mDoctor.getDescription());
        EditText edtTitle = findViewById(R.id.drTitle);
        edtTitle.setText(mDoctor.getSpeciality());

        // mHosp comes from LocalStorage, not from this list, and is set only when the doctor has
        // at least one hospital. Otherwise it keeps its earlier value, which on a first fill is
        // null, and the credit refresh then only shows a message.
        if (hospList != null && hospList.size() > 0) {
            mHosp = LocalStorage.getInstance().getDoctorsHospital();
            TextView txtHospital = findViewById(R.id.txtHospital);
            txtHospital.setText(mHosp.getName());
        }

        txtCredit = (TextView) findViewById(R.id.txtCredit);
        int credit = LocalStorage.getInstance().getCredit();
        // A stored credit of -1 means no figure is available, so the screen shows NA.
        if (credit == -1)
            txtCredit.setText("NA");
        else
            txtCredit.setText("" + credit);

        ImageButton btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCreditHospital();
            }
        });


        // The adapter keeps the hospital list, and saveDoctor later reads it back from there.
        mHospAdapter.setData(mDoctor.getHospitals());
        mHospAdapter.notifyDataSetChanged();
    }

    private void getCreditHospital() {
        if (mHosp == null) {
            Toast.makeText(this, "No hospital information available", Toast.LENGTH_LONG).show();
            return;
        }
        // A credit of -1 from the server shows NA and leaves storage untouched. Any other credit
        // is stored, and a credit above 100 also clears the no-credit flag: 150 stores 150 and
        // clears it, while 100 or 50 store the value and leave the flag as it was. A null reply
        // changes nothing.
        RegistrationManager.getInstance().getHospitalInfo(mHosp.getHospId(), new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                Utils.dismissProgressDialog();
                Hospital hosp = (Hospital) obj;
                if (hosp != null) {
                    int credit = hosp.getCredit();
                    if (credit != -1) {
                        LocalStorage.getInstance().setCredit(credit);
                        if (credit > 100)
                            LocalStorage.getInstance().setNoCredit(false);

                        txtCredit.setText("" + credit);
                    } else
                        txtCredit.setText("NA");
                }
            }

            @Override
            public void onError(int code, String msg) {
                Utils.dismissProgressDialog();
                Toast.makeText(UpdateDoctorActivity.this, "Error getting credit details", Toast.LENGTH_LONG).show();
            }
        });
        Utils.dismissProgressDialog();

        Utils.showProgressDialog(this, "Checking...", "Checking credit details from server...");
    }


    void saveDoctor() {
        // doc is mDoctor itself, so these edits change the in-memory doctor before the server
        // answers and stay there if the update fails. On success mDoctor is replaced by the
        // returned object and the screen is repainted.
        Doctor doc = mDoctor;
        doc.setPhone(((EditText) findViewById(R.id.reg_phone)).getText().toString());
        doc.setName(((EditText) findViewById(R.id.reg_name)).getText().toString());
        doc.setAcademic(((EditText) findViewById(R.id.academic)).getText().toString());
        doc.setRegnNo(((EditText) findViewById(R.id.regnNo)).getText().toString());
        doc.setDescription(((EditText) findViewById(R.id.desc)).getText().toString());
        doc.setHospitals(mHospAdapter.getData());
        doc.setSpeciality(((EditText) findViewById(R.id.drTitle)).getText().toString());
        RegistrationManager.getInstance().updateDoctor(doc, new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                mDoctor = (Doctor) obj;
                Utils.dismissProgressDialog();
                Toast.makeText(UpdateDoctorActivity.this, "Doctor profile updated!", Toast.LENGTH_LONG).show();
                fillDetails();
            }

            @Override
            public void onError(int code, String msg) {
                Utils.dismissProgressDialog();
                // Codes above 8000 show the server's message as it is; lower codes show a generic
                // failure text.
                if (code > 8000)
                    Toast.makeText(UpdateDoctorActivity.this, msg, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(UpdateDoctorActivity.this, "Doctor update failed", Toast.LENGTH_LONG).show();
            }
        });
        Utils.dismissProgressDialog();

        Utils.showProgressDialog(this, "Updating...", "Updating doctor details...");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_pwd, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only save and refresh are handled here; any other item goes to the superclass.
        switch (id) {
            case R.id.save:
                saveDoctor();
                return true;
            case R.id.refresh:
                getDoctorServer();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
