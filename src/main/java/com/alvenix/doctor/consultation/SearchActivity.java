/*
 * Runs a drug search screen that ends in one of two ways, both through returnDrug, which sets
 * RESULT_OK and finishes. The search field is wired to the hosted fragment, so every edit reruns
 * its search with the whole current text. A tap on a result comes back through onDrugSearchResult.
 * The New Drug button instead builds a fresh one-schedule drug from the trimmed search text with
 * newDrug. mFragment and mSearch are both set in onCreate, and the listeners read them.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugRef;

import java.util.ArrayList;
import java.util.List;

/**
 * Drug template search for PrescriptionEditActivity. Hosts SearchDrugFragment and returns the
 * tapped template in "prescription" with "isNew" false, or a new drug named by the search text
 * (with the default schedule of PatientConsultActivity.addNewDrug) with "isNew" true.
 */
public class SearchActivity extends AppCompatActivity implements SearchDrugFragment.OnDrugSearchedListener {
	/**
	 * Assigned in onCreate before the text watcher is attached, so onTextChanged never runs while
	 * this is null.
	 */
	private SearchDrugFragment mFragment;
	private EditText mSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setTitle("Search Drug");
		// The fragment starts with an empty query, before the user has typed anything.
		mFragment = SearchDrugFragment.newInstance("");
		getSupportFragmentManager().beginTransaction().add(R.id.searchContainer, mFragment).commit();
		mSearch = (EditText) findViewById(R.id.searchText);
		mSearch.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Sends the full text to the fragment, not just the changed part, so deleting a
			// character also reruns the search. There is no delay between keystrokes.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mFragment.searchAndShowResults(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});
		findViewById(R.id.btnNewDrug).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed so that text made only of spaces counts as empty; in that case the click
				// does nothing and the screen stays open.
				String name = mSearch.getText().toString().trim();
				if (!name.isEmpty()) returnDrug(newDrug(name), true);
			}
		});
	}

	/**
	 * Wraps one DrugDetails in a DrugRef, with prodName as both the drug name and the ref name.
	 * The drug is a tablet with a single schedule: frequency "1-0-0", daily count 1, 30 days
	 * described as "1 month", guide "NA" and total count 0.
	 */
	DrugRef newDrug(String prodName) {
		DrugDetails dd = new DrugDetails();
		dd.setName(prodName);
		dd.setDrugType("tablet");
		List<DrugDetails.Schedule> sList = new ArrayList<DrugDetails.Schedule>();
		DrugDetails.Schedule ss = new DrugDetails.Schedule();
		ss.setDuration("1 month");
		ss.setGuide("NA");
		ss.setFrequency("1-0-0");
		ss.setDailyCount(1f);
		ss.setTotalCount(0);
		ss.setDays(30);
		sList.add(ss);
		dd.setSchedule(sList);
		DrugRef dr = new DrugRef();
		dr.setRefName(prodName);
		List<DrugDetails> drugs = new ArrayList<DrugDetails>();
		drugs.add(dd);
		dr.setDrugs(drugs);
		return dr;
	}

	/**
	 * The caller gets the drug under "prescription" and whether it was created here under "isNew".
	 * setResult must come before finish for the result to reach the caller.
	 */
	void returnDrug(DrugRef drug, boolean isNew) {
		Intent result = new Intent();
		result.putExtra("prescription", drug);
		result.putExtra("isNew", isNew);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	/**
	 * The edit flag from the fragment is ignored; a drug picked from the search is always returned
	 * with isNew false.
	 */
	@Override
	public void onDrugSearchResult(DrugRef drug, boolean edit) {
		returnDrug(drug, false);
	}
}
