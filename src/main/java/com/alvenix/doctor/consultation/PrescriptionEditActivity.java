/*
 * Hosts PrescriptionEditFragment to edit one drug entry or create a new one, and returns the
 * result to the calling activity. A position extra other than -1, together with a DrugDetails
 * extra, opens that entry for editing; otherwise the editor starts blank. Save wraps the
 * fragment's DrugDetails in a DrugRef holding one drug, stores it in PatientDb, starts
 * DrugSyncService with ADD_DRUG and returns it with the fragment's position. A search request from
 * the fragment opens SearchActivity, and its pick is returned with position -1, being stored and
 * synced first if marked new.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugRef;
import com.alvenix.doctor.engine.data.Prescription;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.DrugSyncService;

import java.util.ArrayList;
import java.util.List;

public class PrescriptionEditActivity extends AppCompatActivity implements
		PrescriptionEditFragment.OnPrescriptionSaveListener {

	/**
	 * Request code for SearchActivity, checked in onActivityResult.
	 */
	final int SEARCH_DRUG = 1;
	private PrescriptionEditFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_presc_edit);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Prescription");
		// -1 means no existing entry is being edited.
		int position = getIntent().getIntExtra("position", -1);
		if (position != -1) {
			DrugDetails drref = getIntent().getParcelableExtra("prescription");
			mFragment = PrescriptionEditFragment.newInstance(drref, position,
					true);
		} else {
			mFragment = PrescriptionEditFragment.newInstance(null, -1, true);
		}

		FragmentManager fm = getSupportFragmentManager();
		// After recreation, the fragment restored by the framework replaces the one built above,
		// so save reads the editor actually on screen.
		if (savedInstanceState != null) {
			// The editor fragment and its back stack entry are restored by the framework.
			mFragment = (PrescriptionEditFragment) fm.findFragmentById(R.id.fragment_holder);
			return;
		}
		FragmentTransaction ft = fm.beginTransaction();
		// This back stack entry is what makes the count equal 1 in onBackPressed.
		ft.add(R.id.fragment_holder, mFragment).addToBackStack("Patinet_list");
		ft.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_drug_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.save:
			Intent result = new Intent();
			DrugDetails data = mFragment.getData();

			// create a drugRef with one drugDetails and persist to db
			DrugRef drugRef = new DrugRef();
			List<DrugDetails> list = new ArrayList<DrugDetails>();
			list.add(data);
			// The reference is named after the drug it holds.
			drugRef.setRefName(data.getName());
			drugRef.setDrugs(list);
			PatientDb.getInstance().updateDrugRef(drugRef);
			addDrugToServer(drugRef);

			// return the drugDetails additions to calling activity
			result.putExtra("prescription", drugRef);
			// Passes back the edited position so the caller can tell which entry changed.
			result.putExtra("position", mFragment.getDataPosition());
			setResult(Activity.RESULT_OK, result);
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPrescriptionSearch(String newText) {
		// show search activity
		Intent intent = new Intent(this, SearchActivity.class);
		startActivityForResult(intent, SEARCH_DRUG);
	}

	/**
	 * Sync is handed to DrugSyncService through intent extras; this activity does not wait for it.
	 */
	void addDrugToServer(DrugRef drugRef) {
		Intent intent = new Intent(this, DrugSyncService.class);
		intent.putExtra("action", "ADD_DRUG");
		intent.putExtra("DRUG_DETAILS", drugRef);
		startService(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result for the search request finishes without setResult, so the caller
		// receives RESULT_CANCELED.
		if (requestCode == SEARCH_DRUG && resultCode == Activity.RESULT_OK) {
			DrugRef drugRef = data.getParcelableExtra("prescription");
			boolean isNew = data.getBooleanExtra("isNew", false);
			// Only drugs marked new are stored and synced; an existing pick is just returned.
			if (isNew) {
				PatientDb.getInstance().updateDrugRef(drugRef);
				addDrugToServer(drugRef);

			}
			Intent result = new Intent();
			result.putExtra("prescription", drugRef);
			// A search pick is returned with position -1, the same value used for a new entry.
			result.putExtra("position", -1);
			setResult(Activity.RESULT_OK, result);
			finish();
		} else if (requestCode == SEARCH_DRUG) {
			// cancelled
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPrescriptionAdded(Prescription drugRef) {

	}

	@Override
	public void onPrescriptionUpdated(Prescription drugRef) {
	}

	@Override
	public void onBackPressed() {
		// A count of 1 means only the editor is on the stack; popping it would leave an empty
		// holder, so the activity finishes instead.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1)
			finish();
		else
			getSupportFragmentManager().popBackStack();
	}

}
