package com.alvenix.doctor.mypatients;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.Utils;

/**
 * The doctor's patients (PatientListAdapter over PatientDb), opened from the main screen's menu.
 * Search filters the local patients and asks the server for more.
 */
public class PatientListActivity extends AppCompatActivity {
    private PatientListAdapter mAdapter;
    private EditText editSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_patients);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Patients");
        editSearch = (EditText) findViewById(R.id.editSearch);
        mAdapter = new PatientListAdapter(this);
        ((ListView) findViewById(R.id.lstPatients)).setAdapter(mAdapter);
        findViewById(R.id.imgSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPatients();
                // The server's matches are stored in PatientDb, then the list is read again.
                Utils.queryPatientFromServer(PatientListActivity.this, editSearch.getText().toString(), new IAsyncResponse() {
                    @Override
                    public void onResponse(Object count) {
                        loadPatients();
                    }

                    @Override
                    public void onError(int code, String msg) {
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadPatients();
    }

    /**
     * Any search category other than 0..3 matches the text anywhere in the stored patient.
     */
    void loadPatients() {
        mAdapter.setData(PatientDb.getInstance().getPatients(editSearch.getText().toString(), -1));
    }
}
