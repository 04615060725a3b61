/*
 * Shows in-patient records from the local in-patient store, filtered by a status tab and by search
 * text, and opens a detail screen for a tapped row. onCreate binds the views and listeners, loads
 * the list from the server when the local store is empty, and starts background fetches for any
 * reference data (vital, drug and room templates, durations, frequencies, CS list) that is missing
 * locally. Every change of tab, search text or data goes through refresh(), which queries the
 * store and hands the result to the adapter. mPatients is shared between refresh() and the row
 * click handler, so a clicked position indexes the same list the adapter is showing.
 */
package com.alvenix.doctor.InPatient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alvenix.doctor.InPatient.engine.InPatientAppointment;
import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.InPatient.engine.manage.IPPatientRoom;
import com.alvenix.doctor.InPatient.engine.manage.IPUtils;
import com.alvenix.doctor.InPatient.engine.phr.CSRef;
import com.alvenix.doctor.InPatient.engine.phr.DrugDuration;
import com.alvenix.doctor.InPatient.engine.phr.DrugFrequency;
import com.alvenix.doctor.InPatient.engine.phr.DrugSyncService;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.vitals.vitalTemplate;
import com.alvenix.doctor.vitals.vitalUtils;

import java.util.List;

public class InPatientListActivity extends AppCompatActivity {
    /**
     * Status strings that refresh() compares with getIPstatus(); mPatientListType always holds one
     * of them and starts as the Admitted value.
     */
    public static final String IP_STATUS_ADMITTED = "Admitted";
    public static final String IP_STATUS_DISCHARGED = "Discharged";
    public static final String IP_STATUS_RESERVED = "Reserved";
    private static final int ADD_PATIENT = 15;
    private Doctor mDoctor;
    /**
     * Set only by refresh(), and the adapter is given this same reference, so a list position
     * means the same record in both.
     */
    private List<InPatientAppointment> mPatients;
    private InPatientListAdapter mAdapter;
    /**
     * Taken from the launching intent and may be null; the adapter shows its book button only when
     * this equals "Booking".
     */
    private String purpose;
    private String mPatientListType = "Admitted";
    private EditText patSearch;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_patient_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        purpose = getIntent().getStringExtra("purpose");
        ListView lstPatients = (ListView) findViewById(R.id.inPatientlstPatients);
        mAdapter = new InPatientListAdapter(InPatientListActivity.this, purpose);
        lstPatients.setAdapter(mAdapter);

        RadioGroup patientListTypes = (RadioGroup) findViewById(R.id.patientListType);

        // Every tab change re-queries at once; an unknown id falls back to Admitted, so refresh()
        // always matches one of its cases.
        patientListTypes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId)
                {
                    case R.id.admitted:
                        mPatientListType = IP_STATUS_ADMITTED;

                        break;
                    case R.id.discharged:
                        mPatientListType = IP_STATUS_DISCHARGED;

                        break;
                    case R.id.reserved:
                        mPatientListType = IP_STATUS_RESERVED;
                        break;

                    default:
                        mPatientListType = IP_STATUS_ADMITTED;
                }
                refresh();
            }
        });
        // Get Doctor Information

        mDoctor = LocalStorage.getInstance().getDoctor();

        // Get the list of patients from the IPPatientDb. Set up an async function to get the
        // list of patients from the server

        if(IPPatientDb.getInstance().isIPPatientsEmpty())
        {
            // An empty local store is filled from the server and the list is drawn when the answer
            // arrives; on error nothing happens and the list stays as the last refresh left it.
            IPUtils.getHospAllReservationList(InPatientListActivity.this, new IAsyncResponse() {
                @Override
                public void onResponse(Object response) {
                    refresh();

                }
                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Do nothing
                }
            });
        }
        else
        {
            // This runs before patSearch is bound further down, which is why refresh() guards
            // against a null patSearch.
            refresh();
        }
        IPUtils.getIPHospId();

        // Sync the templates from the server
        List<vitalTemplate> vitalTemplates = PatientDb.getInstance().getVitalTemplate();
        // Vital templates are requested only when the local copy is null or empty; the null
        // callback means no completion is reported back here.
        if(vitalTemplates == null || vitalTemplates.size() == 0)
        {
            vitalUtils.getVitalTemplatesFromServer(null);
        }

        // Each missing reference set starts DrugSyncService with its own "action" extra, so with
        // all four sets missing, four separate start requests are sent.
        if(IPPatientDb.getInstance().isDrugTemplateEmpty())
        {
            Intent intent = new Intent(this, DrugSyncService.class);
            intent.putExtra("action", "GET_DRUGS");
            startService(intent);
        }
        List<DrugDuration> durations = IPPatientDb.getInstance().getDurations();
        if(durations == null || durations.size() == 0)
        {
            Intent intent = new Intent(this, DrugSyncService.class);
            intent.putExtra("action", "GET_DURATIONS");
            startService(intent);
        }
        List<DrugFrequency> frequencies = IPPatientDb.getInstance().getFrequencies();
        if(frequencies == null || frequencies.size() == 0)
        {
            Intent intent = new Intent(this, DrugSyncService.class);
            intent.putExtra("action", "GET_FREQUENCIES");
            startService(intent);
        }
        // Only whether the result is null or empty matters here; the two empty-string arguments
        // are passed as they stand.
        List<CSRef> csList =IPPatientDb.getInstance().getCSList("", "");
        if(csList == null || csList.size() == 0)
        {
            Intent intent = new Intent(this, DrugSyncService.class);
            intent.putExtra("action", "GET_OBS");
            startService(intent);
        }


        // The action bar is non-null here because setSupportActionBar ran earlier in this method.
        getSupportActionBar().setTitle("InPatient List");

        patSearch = (EditText)findViewById(R.id.patSearch);
        ImageButton btnFind = (ImageButton)findViewById(R.id.imgSearch);
        // Each keystroke re-queries, so the list filters as the user types; the search button only
        // adds a manual re-query that refuses blank input with a toast.
        patSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                refresh();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(patSearch.getText().toString().trim().isEmpty())
                {
                    Toast.makeText(InPatientListActivity.this, "Enter search String of Name or Phone number", Toast.LENGTH_LONG).show();
                }
                else
                {
                    refresh();
                }
            }
        });
        lstPatients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The patient's full record is looked up by patient id and stored in LocalStorage
                // before the detail screen starts, and that screen receives the appointment's own
                // id as "record_id".
                Patient patient = PatientDb.getInstance().getPatientDetail(mPatients.get(i).getPatId());
                LocalStorage.getInstance().setPatient(patient);
                LogUtils.d("Orin7", " name: " + patient.getName() + " IP  ID" +mPatients.get(i).getPatId());
                Intent newActivity = new Intent(InPatientListActivity.this, IPPatientDetailsActivity.class);
                newActivity.putExtra("record_id", mPatients.get(i).getId());
                startActivity(newActivity);
            }
        });


        patSearch.requestFocus();
        // Room templates are fetched from the server only when none are stored locally; the null
        // callback leaves this screen unaware of when the fetch completes.
        List<IPPatientRoom> r = IPPatientDb.getInstance().getRoomTemplateList("");
        if(r==null || r.size()==0)
        {
            IPUtils.getRoomTemplateFromServer(null);    // Get it from the server
        }

    }

    /**
     * Rebuilds the visible list from the local store using the current tab and search text; with
     * no search box yet, the search text is the empty string.
     */
    void refresh()
    {
        String searchStr = "";
        if(patSearch!=null)
        {
            searchStr = patSearch.getText().toString();
        }

        // Switching on a String works because mPatientListType is only ever assigned one of the
        // three constants.
        switch (mPatientListType)
        {
            // Reserved and Admitted both read getIPPatients; Reserved keeps only the reserved ones,
            // Admitted the others. Only Discharged uses a separate query.
            case IP_STATUS_RESERVED:
            {
                mPatients = IPPatientDb.getInstance().getIPPatients(searchStr);
                // removeIf edits the returned list in place, so getIPPatients must return a
                // non-null, modifiable list. With statuses "Admitted", "Reserved" and null, this
                // tab keeps only the "Reserved" record.
                mPatients.removeIf(p -> !IP_STATUS_RESERVED.equals(p.getIPstatus()));
                break;
            }
            case IP_STATUS_ADMITTED:
            {
                mPatients = IPPatientDb.getInstance().getIPPatients(searchStr);
                // Keeps every record whose status is not "Reserved", including a null status,
                // because equals is called on the constant. With statuses "Admitted", "Reserved"
                // and null, this tab keeps two records.
                mPatients.removeIf(p -> IP_STATUS_RESERVED.equals(p.getIPstatus()));
                break;
            }
            case IP_STATUS_DISCHARGED:
            {
                mPatients = IPPatientDb.getInstance().getIPDischargedPatients(searchStr);
                break;
            }

        }
        // The adapter stores this reference and redraws, which keeps row positions in step with
        // mPatients for the click handler.
        mAdapter.setData(mPatients);
    }

    @Override
    protected void onResume() {
        // Re-querying on every resume makes changes made on the detail screen visible on return.
        refresh();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ip_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id)
        {
            case R.id.refresh:
                // Re-downloads the reservation list and redraws when it arrives, while the
                // onResume call below redraws from the local store right away.
                IPUtils.getHospAllReservationList(InPatientListActivity.this, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        refresh();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {

                    }
                });
                onResume();
                return true;
            case R.id.cleardb:
                // Clears the local in-patient records and redraws. Because the store is then
                // empty, the next onCreate of this screen will fetch the list from the server
                // again.
                IPPatientDb.getInstance().clearAllIPPaitents();
                refresh();
                Toast.makeText(InPatientListActivity.this, "Db cleared", Toast.LENGTH_LONG).show();
                return true;
        }
        // Any other menu item goes to the default handling, such as Home/Up.
        return super.onOptionsItemSelected(item);
    }


}
