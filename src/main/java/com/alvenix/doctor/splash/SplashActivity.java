/*
 * Launch screen that shows a version label, runs any pending data reset, and then routes to
 * registration or the main screen. A stored non-empty token plus a stored doctor leads to a server
 * refresh of that doctor followed by MainActivity. Otherwise RegistrationActivity opens. Both
 * routes wait SPLASH_TIME_OUT before switching. While the screen is alive, a local
 * "SESSION_EXPIRY" broadcast sends the user to registration. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.alvenix.doctor.splash;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.RegistrationManager;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.ErrorUtils;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.mainMenu.MainActivity;

public class SplashActivity extends Activity {
    /**
     * Delay in milliseconds before leaving the splash screen, so 1000 keeps it up for one second.
     */
    private static int SPLASH_TIME_OUT = 1000;
    private boolean mIsTwoPane;
    private Doctor mDoctor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d("Namaz","SplashActivity: onCreate");
        setContentView(R.layout.activity_splash);
        TextView versionView = (TextView) findViewById(R.id.version);
        versionView.setText("Version 1.3.65");

        if (getResources().getBoolean(R.bool.isTablet)) {
            // Tablet resources put the activity in two-pane mode.
            mIsTwoPane = true;
            int requestedOrientation = getRequestedOrientation();
        }

        IntentFilter filter = new IntentFilter("SESSION_EXPIRY");
        // A local broadcast stays within this app. The matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(onEvent, filter);

        boolean error = PatientDb.getInstance().isDurEmpty();
        // Runs before the token and doctor are read, so those reads see storage after any reset it
        // performs.
        updatePreferences();
        String loginTok = LocalStorage.getInstance().getToken();
        mDoctor = LocalStorage.getInstance().getDoctor();
        postprocess(loginTok);
    }

    void postprocess(String loginTok) {
        // A missing or empty token, or no stored doctor, means there is no usable session, so
        // registration opens.
        if((loginTok == null) || loginTok.isEmpty()  || mDoctor == null){
            LogUtils.d("Namaz","SplashActivity: showRegn");
            showRegn();
        }else {
            LogUtils.d("Namaz","SplashActivity: showMain");
            getDoctorServer();
        }
    }

    private BroadcastReceiver onEvent=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
            LogUtils.d("Tag987", "Broadcast received in Splash Actvity");
            Intent intent1 = new Intent(SplashActivity.this, RegistrationActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing RegistrationActivity in the task and
            // closes any activities above it, instead of stacking a new copy.
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent1);
        }
    };

    private void getDoctorServer(){
        // Sends the stored doctor id and last-updated value. The result object is not read here,
        // and any success goes to the main screen.
        RegistrationManager.getInstance().getDoctor(mDoctor.getDocId(), mDoctor.getLastUpdated(), new IAsyncResponse(){
            @Override
            public void onResponse(Object result) {
                showMain();
            }

            @Override
            public void onError(int error, String errorMsg) {
                ErrorUtils.handleError(SplashActivity.this, error, errorMsg, "Login failed:"+error+" error:"+ errorMsg);
                // 8100: session expired, stay here for the re-login broadcast
                if(error != 8100) {
                    // Other errors still continue to the main screen with the locally stored data.
                    showMain();
                }
            }
        });
    }


    private void showRegn() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SplashActivity.this, RegistrationActivity.class);
                SplashActivity.this.startActivity(i);
                SplashActivity.this.finish();
            }
        }, SPLASH_TIME_OUT);
    }
    private void showMain() {
        // Loads the template list with the application context before the delayed switch to
        // MainActivity.
        Utils.loadTemplateList(getApplicationContext());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                SplashActivity.this.startActivity(i);
                SplashActivity.this.finish();
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEvent);
        super.onDestroy();
    }

    void updatePreferences(){
        LogUtils.d("Tagvv", "Update pref called outside");
        boolean update = LocalStorage.getInstance().isUpdateRequired();
        // When the flag is set, both the patient database and local storage are wiped, and then
        // the flag is cleared so the reset runs only once.
        if(update){
            LogUtils.d("Tagvv", "Update pref called. inside");
            PatientDb.getInstance().clearAll();
            LocalStorage.getInstance().clearAll();
            LocalStorage.getInstance().setUpdateRequired(false);
        }
    }
}
