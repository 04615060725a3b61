/*
 * Shows the diagnosis templates stored in PatientDb, filtered by the text typed in the search box,
 * and passes a tapped one to the host activity through onDiagnosticListner. The user can also save
 * the typed text as a new template or delete a row after confirming. The adapter's setData reads
 * the search field and replaces mDiagnosticList, which the fragment and the adapter share, so
 * clicks and deletes index into whatever the last query returned. Adds and deletes change
 * PatientDb and also send a PatientDiagnosticRequest with the doctor's id through DrugManager.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.doctor.ConfirmDialog;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.DrugManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.PatientDiagnosticRequest;

import java.util.List;

public class SearchDiagnosticTemplateFragment extends Fragment {

	/**
	 * Replaced on every setData call and read by position in both the row-click and delete
	 * handlers, so positions always refer to the latest query result.
	 */
	private List<String> mDiagnosticList;
	private SearchDiagnosticTemplate mDiagnosticTemplateAdapter;
	private ListView mDiagnosticListView;
	private EditText searchDianostic;

	/**
	 * Set from the host activity in onAttach and used by row clicks to hand over the chosen
	 * diagnosis text.
	 */
	private onDiagnosticListner mCallback;

	public SearchDiagnosticTemplateFragment() {
		// Required empty public constructor
	}

	/**
	 * param1 is neither stored nor put into arguments, so every instance starts the same way.
	 */
	public static SearchDiagnosticTemplateFragment newInstance(String param1) {
		SearchDiagnosticTemplateFragment fragment = new SearchDiagnosticTemplateFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.fragment_search_new, container, false);
		mDiagnosticListView = (ListView) view.findViewById(R.id.list);
		mDiagnosticTemplateAdapter = new SearchDiagnosticTemplate(getActivity());
		mDiagnosticListView.setAdapter(mDiagnosticTemplateAdapter);
		mDiagnosticListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The row is marked as checked before the text is passed on, so the list
						// shows which entry was picked.
						mDiagnosticListView.setItemChecked(position, true);
						mCallback.onDiagnosisSelected(mDiagnosticList
								.get(position));
					}
				});
		searchDianostic = (EditText) view.findViewById(R.id.searchText);
		searchDianostic.requestFocus();
		searchDianostic.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				// Each edit reruns the database query; setData reads the field's current text
				// itself rather than using cs.
				mDiagnosticTemplateAdapter.setData();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		ImageView imgSave = (ImageView) view.findViewById(R.id.save);
		imgSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AddtoServer(searchDianostic.getText().toString());
				Toast.makeText(getActivity(), "Template added.",
						Toast.LENGTH_LONG).show();
			}
		});

		// The first fill runs after searchDianostic is assigned, so setData reads the field's
		// current text as the query.
		mDiagnosticTemplateAdapter.setData();
		return view;
	}

	/**
	 * Blank input is ignored; other input is trimmed and uppercased (e.g. "  fever " becomes
	 * "FEVER") and skipped if that template already exists. Otherwise it is stored locally and the
	 * list is refreshed, then the request is sent with a null callback.
	 */
	void AddtoServer(String diagnosis) {
		
		if (diagnosis == null || diagnosis.trim().isEmpty()) {
			return;
		}

		diagnosis = diagnosis.trim().toUpperCase();

		if (PatientDb.getInstance().isDiagnosticTemplateExists(diagnosis)) {
			return;
		}

		PatientDb.getInstance().addDignosticTemplate(diagnosis);

		mDiagnosticTemplateAdapter.setData();

		PatientDiagnosticRequest request = new PatientDiagnosticRequest();
		request.setDocId(LocalStorage.getInstance().getDoctor().getDocId());
		request.setDiagnostics(diagnosis);
		DrugManager.getInstance().addDiagnosticTemplate(request, null);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Sends the server request and then removes the local row; the caller removes the entry from
	 * the in-memory list.
	 */
	void deleteFromServer(String diagnosis) {
		PatientDiagnosticRequest request = new PatientDiagnosticRequest();
		request.setDocId(LocalStorage.getInstance().getDoctor().getDocId());
		request.setDiagnostics(diagnosis);
		DrugManager.getInstance().deleteDiagnosticTemplate(request, null);
		PatientDb.getInstance().deleteDiagnosticTemplate(diagnosis);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here with a message that names
			// the interface.
			mCallback = (onDiagnosticListner) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement onDiagnosticListner");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public interface onDiagnosticListner {
		void onDiagnosisSelected(String diagnostic);
	}

	class SearchDiagnosticTemplate extends BaseAdapter {
		private final Activity activity;
		private final LayoutInflater inflater;

		SearchDiagnosticTemplate(Activity a) {
			activity = a;
			inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Before onCreateView assigns the search field, the query stays empty.
		 */
		void setData() {

			String query = "";
			if (searchDianostic != null) {
				query = searchDianostic.getText().toString();
			}

			mDiagnosticList = PatientDb.getInstance().getDiagnosticTemplates(
					query);

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list, before the first setData, gives zero rows.
			return mDiagnosticList != null ? mDiagnosticList.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View vi = convertView;
			if (convertView == null) {
				// Reuses a recycled row view when the list provides one and inflates a new one
				// only when it does not.
				vi = inflater.inflate(R.layout.list_item_search_obs, null);
			}
			TextView observation = (TextView) vi
					.findViewById(R.id.observation);
			observation.setText(mDiagnosticList.get(position));

			ImageView imgDelete = (ImageView) vi.findViewById(R.id.imgDelete);

			imgDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// position is captured for this row binding; on confirmation the template is
					// deleted remotely and locally, then removed from the shared list and redrawn
					// without querying again.
					ConfirmDialog.show(
							activity,
							"Delete?",
							"Delete Selected item?? \n"
									+ "[ "
									+ mDiagnosticList
											.get(position)
									+ " ]",
							false,
							new ConfirmDialog.OnConfirmationListener() {

								@Override
								public void onConfirmed() {
									deleteFromServer(mDiagnosticList
											.get(position));
									mDiagnosticList.remove(position);
									notifyDataSetChanged();
								}

								@Override
								public void onConfirmedAll() {
								}

							});

				}
			});
			return vi;
		}

	}
}
