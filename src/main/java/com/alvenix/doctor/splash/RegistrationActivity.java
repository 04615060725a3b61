/*
 * Entry screen where a doctor either signs in or registers a new account, switching between a
 * login panel and a registration panel. Sign-up shows the registration form, and a successful
 * registration switches back to login. Login saves the typed user name in LocalStorage before
 * sending credentials through RegistrationManager, so the name is pre-filled next time. Success
 * finishes this screen and opens MainActivity. For both requests a progress dialog is shown right
 * after the call is issued and dismissed by either callback. The options menu lets the user store
 * the server IP address used by LocalStorage.
 */
package com.alvenix.doctor.splash;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertInputDialogGeneral;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.RegistrationManager;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.DoctorRegistrationResquest;
import com.alvenix.doctor.engine.util.ErrorUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.mainMenu.MainActivity;

public class RegistrationActivity extends AppCompatActivity {

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mIsTwoPane;
    /**
     * Only one of the two panels is meant to be visible at a time. The sign-up button and a
     * successful registration swap them.
     */
    private View registerContainer;
    private View loginContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        Button registerBtn = (Button)findViewById(R.id.btnRegister);
        Button signUpBtn = (Button)findViewById(R.id.btnSignUp);
        Button loginBtn = (Button)findViewById(R.id.btnLogin);

        registerContainer = findViewById(R.id.registerContainer);
        loginContainer = findViewById(R.id.loginConainer);

        EditText loginUserEdit = (EditText)findViewById(R.id.loginUser);
        // With a remembered login name, the user field is pre-filled and focus moves to the
        // password so only the password needs typing.
        String loginName = LocalStorage.getInstance().getLoginName();
        if(loginName != null){
            loginUserEdit.setText(loginName);
            EditText pwd = (EditText)findViewById(R.id.loginPassword);
            pwd.requestFocus();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getResources().getBoolean(R.bool.isTablet)) {
            // Tablet resources put the activity in two-pane mode.
            mIsTwoPane = true;
            int requestedOrientation = getRequestedOrientation();
        }

        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerContainer.setVisibility(View.VISIBLE);
                loginContainer.setVisibility(View.GONE);
            }
        });

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               registerDoctor();
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginDoctor();
            }
        });
    }

    private void loginDoctor(){
        EditText pwdv = (EditText)findViewById(R.id.loginPassword);
        String password = pwdv.getText().toString();

        EditText userv = (EditText)findViewById(R.id.loginUser);
        String user = userv.getText().toString();

        // Stored before the request completes, so even a failed attempt pre-fills this name on the
        // next visit.
        LocalStorage.getInstance().setLoginName(user);

        // The "doctor" argument is passed as a fixed string along with the user name and password.
        // Success moves on to the main screen, and failure shows both ErrorUtils handling and a
        // generic toast.
        RegistrationManager.getInstance().loginDoctor(user, password, "doctor", new IAsyncResponse(){
            @Override
            public void onResponse(Object result) {
                Utils.dismissProgressDialog();
                moveNext();
            }

            @Override
            public void onError(int error, String errorMsg) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(RegistrationActivity.this, error, errorMsg, "Login failed:"+error+" error:"+ errorMsg);
                String msg = "Login failed. Check login details";
                Toast.makeText(RegistrationActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
        // Any earlier progress dialog is dismissed first so only one is open. The callbacks above
        // dismiss the one shown here.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(RegistrationActivity.this, "Logging in...", "Verifying login details...");
    }

    void registerDoctor(){
        DoctorRegistrationResquest resq = new DoctorRegistrationResquest();

        EditText pwdv = (EditText)findViewById(R.id.password);
        String pwd = pwdv.getText().toString();

        EditText cpwdv = (EditText)findViewById(R.id.cpassword);
        String cpwd = cpwdv.getText().toString();
        // A password mismatch stops registration before any other field is read or a request is
        // sent.
        if (!pwd.equals(cpwd)) {
            Toast.makeText(RegistrationActivity.this, "Passwords do not match", Toast.LENGTH_LONG).show();
            return;
        }


        resq.setPassword(pwd);

        Spinner locv = (Spinner)findViewById(R.id.spnCity);
        // The spinner's selected item is sent as its string form, the same text the user picked
        // from the list.
        String loc = locv.getSelectedItem().toString();
        resq.setLocation(loc);

        EditText phonev = (EditText)findViewById(R.id.reg_phone);
        String phone = phonev.getText().toString();
        resq.setPhone(phone);

        EditText namev = (EditText)findViewById(R.id.reg_name);
        String name = namev.getText().toString();
        resq.setName(name);

        Spinner specv = (Spinner)findViewById(R.id.spnSpeciality);
        String spec = specv.getSelectedItem().toString();
        resq.setSpeciality(spec);

        EditText acav = (EditText)findViewById(R.id.academic);
        String academics = acav.getText().toString();
        resq.setAcademic(academics);

        EditText regnv = (EditText)findViewById(R.id.regnNo);
        String regnNo = regnv.getText().toString();
        resq.setRegnNo(regnNo);

        EditText userv = (EditText)findViewById(R.id.email);
        String user = userv.getText().toString();
        resq.setUser(user);

        // The fee is a fixed 250 and is not taken from the form.
        resq.setFees(250);

        RegistrationManager.getInstance().registerDoctor(resq, new IAsyncResponse(){
            @Override
            public void onResponse(Object result) {
                Utils.dismissProgressDialog();
                Toast.makeText(RegistrationActivity.this, "Thank your for registering! We will get back to you soon!!", Toast.LENGTH_LONG).show();
                // After success the registration form is hidden and the login panel is shown so
                // the new doctor can sign in.
                registerContainer.setVisibility(View.GONE);
                loginContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int error, String errorMsg) {
                Utils.dismissProgressDialog();
                String msg = "Error regsitering doctor details:"+ errorMsg;
                Toast.makeText(RegistrationActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(RegistrationActivity.this, "Registering...", "Registering doctor details...");
    }

    void moveNext(){
        LocalStorage.getInstance().getPrintOptions();
        boolean master_error = PatientDb.getInstance().isDrugEmpty();
        boolean notes_error = PatientDb.getInstance().isNotesEmpty();
        boolean template_error = PatientDb.getInstance().isDiagnosticTemplateEmpty();
        boolean obs_error = PatientDb.getInstance().isObsEmpty();
        boolean dur_error = PatientDb.getInstance().isDurEmpty();
        boolean freq_error = PatientDb.getInstance().isFreqEmpty();

        // Finishing first removes this screen from the back stack, so Back from MainActivity does
        // not return to login.
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_set_ip, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item opens the same input dialog. The entered text is stored as the server IP
        // address, and returning true marks the selection as handled.
        AlertInputDialogGeneral.OnInputListener listener = new  AlertInputDialogGeneral.OnInputListener () {
            @Override
            public void onItemInput(String ipaddr) {
                LocalStorage.getInstance().setIPAddress(ipaddr);
            }
        };
        AlertInputDialogGeneral.show(RegistrationActivity.this, "Enter IP Address", "192.168.1.3:8000", listener);
        return true;
    }

}
