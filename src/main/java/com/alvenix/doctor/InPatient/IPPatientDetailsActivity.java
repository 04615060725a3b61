/*
 * Builds six section fragments once per creation, adds four to the top container and two to the
 * bottom one, and switches sections by hiding and showing rather than replacing, so typed text and
 * lists survive a switch. The record id from the intent is the key shared by the fragments, the
 * IPPatientDb lookups and every server call. getPhrFromServer runs at start, on the Vitals button
 * and after each save; it stores the PHR before redrawing the history and, if shown, the vitals.
 * The search and schedule-edit fragments report through the listener interfaces, and the activity
 * copies their results into the case sheet or drug list fragment.
 */
package com.alvenix.doctor.InPatient;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.alvenix.doctor.InPatient.engine.IPPHRData;
import com.alvenix.doctor.InPatient.engine.InPatientAppointment;
import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.InPatient.engine.manage.IPManager;
import com.alvenix.doctor.InPatient.engine.phr.IPPhrManager;
import com.alvenix.doctor.InPatient.engine.print.IPPrintBuilder;
import com.alvenix.doctor.InPatient.phr.caseSheet.SearchOBSFragment;
import com.alvenix.doctor.InPatient.phr.caseSheet.phrObsFragment;
import com.alvenix.doctor.InPatient.phr.drugs.DrugScheduleEditFragment;
import com.alvenix.doctor.InPatient.phr.drugs.SearchDrugFragment;
import com.alvenix.doctor.InPatient.phr.drugs.phrDrugListFragment;
import com.alvenix.doctor.InPatient.phr.phrViewHistoryFragment;
import com.alvenix.doctor.InPatient.phr.phrVitalFragment;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugRef;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.print.HTMLPrinter;
import com.alvenix.doctor.engine.util.ErrorUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.util.Date;
import java.util.List;

/**
 * One in-patient record (extra "record_id"; the patient is in LocalStorage). Sections: vitals,
 * PHR history, case sheet with its template search, drug list with drug search and schedule
 * editing. Save sends the case sheet and drugs as a new PHR entry; Print prints them as the
 * discharge summary.
 */
public class IPPatientDetailsActivity extends AppCompatActivity implements SearchOBSFragment.OnOBSSearchedListener,
        phrDrugListFragment.OnDrugEditSelectedListener, SearchDrugFragment.OnDrugSearchedListener,
        DrugScheduleEditFragment.onDrugScheduleEditDoneListener {
    /**
     * Module names handed to the search and drug fragments; the callbacks below receive them back
     * but do not branch on them.
     */
    private static final String MODULE_CS = "IP_CASE_SHEET";
    private static final String MODULE_DRUGS = "IP_DRUGS";
    /**
     * Read once in onCreate and never changed, so every lookup and request of this screen refers
     * to the same in-patient record.
     */
    private String mRecordId;
    private phrVitalFragment mVitals;
    private phrViewHistoryFragment mHistory;
    private phrObsFragment mObs;
    private SearchOBSFragment mObsSearch;
    private phrDrugListFragment mDrugList;
    private SearchDrugFragment mDrugSearch;
    /**
     * Null until the first schedule edit request; show() skips it while null, and each new request
     * replaces the previous instance.
     */
    private DrugScheduleEditFragment mDrugEdit;
    /**
     * Bottom container, whose visibility show() sets to match whether the section has a bottom
     * fragment.
     */
    private View mBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ip_patient_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mRecordId = getIntent().getStringExtra("record_id");
        Patient pat = LocalStorage.getInstance().getPatient();
        // A patient not yet in the local DB comes as an empty Patient: the record carries the details.
        if (pat.getId() == null) {
            // The stored record for this id supplies the patient's details to fill the empty
            // Patient.
            InPatientAppointment record = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId);
            pat.setId(record.getPatId());
            pat.setName(record.getPatName());
            pat.setDob(record.getPatDOB());
            pat.setGender(record.getPatGender());
            pat.setPhone(record.getPatPhone());
            pat.setAddress(record.getPatAddress());
            // The filled Patient is written back so later reads of LocalStorage, such as the
            // patient passed to the print builder, see the details.
            LocalStorage.getInstance().setPatient(pat);
        }
        getSupportActionBar().setTitle(pat.getName());
        mBottom = findViewById(R.id.bottomContainer);

        mVitals = phrVitalFragment.newInstance(mRecordId);
        mHistory = phrViewHistoryFragment.newInstance(mRecordId);
        mObs = phrObsFragment.newInstance(mRecordId, "");
        mDrugList = phrDrugListFragment.newInstance(null, MODULE_DRUGS);
        mObsSearch = SearchOBSFragment.newInstance("", MODULE_CS, "GENERAL");
        mDrugSearch = SearchDrugFragment.newInstance("", MODULE_DRUGS);
        FragmentTransaction initFt = getSupportFragmentManager().beginTransaction();
        // After a recreation the FragmentManager brings back the previous instance's fragments;
        // removing them in the same transaction that adds the new ones keeps the containers from
        // holding stale duplicates that the fields no longer point to.
        List<Fragment> restored = getSupportFragmentManager().getFragments();
        if (restored != null) {
            for (Fragment f : restored) {
                if (f != null) initFt.remove(f);
            }
        }
        // All sections are added at once and start visible; the transaction from show() below
        // commits after this one, so its hides act on fragments already added.
        initFt.add(R.id.topContainer, mVitals).add(R.id.topContainer, mHistory)
                .add(R.id.topContainer, mObs).add(R.id.topContainer, mDrugList)
                .add(R.id.bottomContainer, mObsSearch).add(R.id.bottomContainer, mDrugSearch).commit();
        // History is the start section, with the bottom container gone.
        show(mHistory, null);

        findViewById(R.id.btnVitals).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                show(mVitals, null);
                // Refetching here lets getPhrFromServer see the vitals as not hidden and recreate
                // its view with the new data.
                getPhrFromServer();
            }
        });
        findViewById(R.id.btnHistory).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                show(mHistory, null);
            }
        });
        findViewById(R.id.btnCaseSheet).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                show(mObs, mObsSearch);
            }
        });
        findViewById(R.id.btnDrugs).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                show(mDrugList, mDrugSearch);
            }
        });
        findViewById(R.id.btnSavePhr).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                savePhr();
            }
        });
        findViewById(R.id.btnPrint).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                print();
            }
        });
        // Loads the PHR at start so the history can show it.
        getPhrFromServer();
    }

    /** Shows top (and bottom, if any) and hides the other sections; fragments keep their state. */
    void show(Fragment top, Fragment bottom) {
        // Hides all seven section fields, skipping mDrugEdit while it is null, then shows the
        // requested pair. For example show(mObs, mObsSearch) shows the case sheet above its
        // template search and makes the bottom container visible, while show(mHistory, null) sets
        // the bottom container to GONE.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (Fragment f : new Fragment[]{mVitals, mHistory, mObs, mDrugList, mObsSearch, mDrugSearch, mDrugEdit}) {
            if (f != null) ft.hide(f);
        }
        ft.show(top);
        if (bottom != null) ft.show(bottom);
        ft.commit();
        // The container visibility changes at once, while the fragment hides and shows apply when
        // the committed transaction runs.
        mBottom.setVisibility(bottom == null ? View.GONE : View.VISIBLE);
    }

    /** Stores the record's PHR from the server and redraws the history, and the vitals trend when shown. */
    void getPhrFromServer() {
        // The fetch runs asynchronously; the callback below does the storing and redrawing.
        IPManager.getInstance().IP_getIPPHRDataForPatient(mRecordId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                IPPHRData phrData = (IPPHRData) response;
                // The record id is set on the response before it is stored in IPPatientDb.
                phrData.setMasterRecordId(mRecordId);
                IPPatientDb.getInstance().setIPPHR(phrData);
                mHistory.refreshView();
                if (!mVitals.isHidden()) {
                    // Detaching and reattaching rebuilds the vitals fragment's view so it draws
                    // from the new data; a hidden vitals section is left alone, since the Vitals
                    // button fetches again before it is shown.
                    getSupportFragmentManager().beginTransaction().detach(mVitals).attach(mVitals).commit();
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                // On failure only a toast appears; the stored PHR and the views keep their
                // previous state.
                Toast.makeText(IPPatientDetailsActivity.this, "Error getting PHR: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the case sheet text and the drug list as one new PHR entry. At least one must be
     * present: a case sheet that is blank after trimming is accepted when the drug list has
     * entries, and vice versa; with both empty nothing is sent.
     */
    void savePhr() {
        String obs = mObs.getObservation();
        List<DrugDetails> drugs = mDrugList.getDrugList();
        if (obs.trim().isEmpty() && drugs.isEmpty()) {
            Toast.makeText(this, "Enter the case sheet or drugs", Toast.LENGTH_LONG).show();
            return;
        }
        IPPHRData.IPPHR phr = new IPPHRData.IPPHR();
        phr.setEtime(new Date());
        // staffID is filled with the doctor's name from LocalStorage.
        phr.setStaffID(LocalStorage.getInstance().getDoctor().getName());
        phr.setObservations(obs);
        phr.setDrugs(drugs);
        IPPhrManager.getInstance().IP_addNewPhrEntry(mRecordId, phr, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                Toast.makeText(IPPatientDetailsActivity.this, "Saved", Toast.LENGTH_LONG).show();
                // On success the case sheet is cleared, the PHR is reloaded so the new entry can
                // appear in the history, and the history is shown; the drug list is left as it is.
                mObs.resetObserv();
                getPhrFromServer();
                show(mHistory, null);
            }

            @Override
            public void onError(int errorCode, String error) {
                Utils.dismissProgressDialog();
                // The entered case sheet and drugs stay in their fragments, so the user can save
                // again after the error.
                ErrorUtils.handleError(IPPatientDetailsActivity.this, errorCode, error, "Error saving PHR: " + error);
            }
        });
        // The dialog is shown after the request is issued; both callbacks dismiss it.
        Utils.showProgressDialog(this, "Saving...", "Saving PHR...");
    }

    /**
     * Prints the current, possibly unsaved, drug list and case sheet text as the discharge
     * summary, together with the doctor, the patient and the admission and discharge dates of the
     * stored record; IPPrintBuilder produces the HTML and HTMLPrinter prints it.
     */
    void print() {
        InPatientAppointment record = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId);
        String html = new IPPrintBuilder(this).setDoctor(LocalStorage.getInstance().getDoctor())
                .setPatient(LocalStorage.getInstance().getPatient()).setAdmissionDate(record.getAdmissionDate())
                .setDischarge(record.getDischargedDate()).setDrugList(mDrugList.getDrugList())
                .setDischargeSummary(mObs.getObservation()).DischargeSummaryHTML();
        new HTMLPrinter(this).print(html);
    }

    /**
     * Appends the chosen template text to the case sheet on a new line: with "Fever" already
     * entered and "Cough" chosen the result is "Fever\nCough", while an empty case sheet becomes
     * just "Cough".
     */
    @Override
    public void onOBSSearchResult(String csText, String module) {
        String obs = mObs.getObservation();
        mObs.setObservation(obs.isEmpty() ? csText : obs + "\n" + csText);
    }

    @Override
    public void onDrugSearchResult(DrugRef ref, String moduleName) {
        // The drugs of the chosen reference are added to the drug list fragment.
        mDrugList.addDrug(ref.getDrugs());
    }

    @Override
    public void onDrugScheduleEditRequest(DrugDetails dd, String moduleName) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any earlier editor is removed in the same transaction, so the bottom container holds at
        // most one schedule editor.
        if (mDrugEdit != null) ft.remove(mDrugEdit);
        // The editor receives the drug's position in the list as found by indexOf.
        mDrugEdit = DrugScheduleEditFragment.newInstance(dd, mDrugList.getDrugList().indexOf(dd), true, moduleName);
        ft.add(R.id.bottomContainer, mDrugEdit).commit();
        // The drug list stays on top while the editor replaces the drug search at the bottom.
        show(mDrugList, mDrugEdit);
    }

    @Override
    public void onDrugScheduleEditDone(DrugDetails orig, DrugDetails edited, String moduleName) {
        List<DrugDetails> drugs = mDrugList.getDrugList();
        // The edited copy replaces the original at the original's position, found by indexOf; if
        // the original is no longer in the list (-1) the edit is dropped, but the list is still
        // set again and the drug search returns.
        int pos = drugs.indexOf(orig);
        if (pos >= 0) drugs.set(pos, edited);
        mDrugList.setDrugList(drugs);
        // The editor stays added but hidden until the next edit request replaces it.
        show(mDrugList, mDrugSearch);
    }
}
