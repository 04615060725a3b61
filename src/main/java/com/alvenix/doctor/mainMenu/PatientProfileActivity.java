/*
 * Hosts the patient profile screen: it sets up the toolbar, notes whether the isTablet resource is
 * true, and places a new PatientProfileFragment in the container. On back, it reports RESULT_OK to
 * the caller only when the fragment says a save succeeded, so the caller knows the patient
 * changed.
 */
package com.alvenix.doctor.mainMenu;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.alvenix.doctor.R;

public class PatientProfileActivity extends AppCompatActivity {

    /**
     * Set true only when the isTablet boolean resource is true; otherwise it stays false.
     */
    private boolean mIsTwoPane;
    PatientProfileFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_profile);
        Toolbar toolbar =(Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            getRequestedOrientation();
        } else{
            mIsTwoPane = true;
        }

        fragment = PatientProfileFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction
                = fragmentManager.beginTransaction();
        // Replace rather than add, so the container holds only this fragment.
        fragmentTransaction.replace(R.id.fragContainer, fragment);
        fragmentTransaction.commit();

    }

    @Override
    public void onBackPressed() {
        // fragment is assigned in onCreate, so it is non-null here; setResult runs before finish
        // so the result reaches the caller.
        if(fragment.isUpdated()){
            setResult(Activity.RESULT_OK);
        }
        finish();
        super.onBackPressed();
    }
}
