/*
 * Shows a patient's diagnoses as a list the user can delete from and reorder, plus a panel of
 * other doctors' diagnoses that a button shows or hides. The host activity must implement
 * onDiagnosticTemplateSearchListner; the search icon forwards to it, and entries arrive through
 * loadInitialData and addData. mPatDiagnosticList is the one list that the adapter, the edits and
 * updatedDiagnosticRecord all share, and hasModified records whether it was changed by an add,
 * delete or move. Refresh fetches the patient through UserProfileManager, stores it in PatientDb
 * and rebuilds the list from it.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvenix.doctor.ConfirmDialog;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.UserProfileManager;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PatDiagnosticListFragment extends Fragment {
	
	/**
	 * Bundle key for the patient id passed to newInstance.
	 */
	private static final String ARG_PAT = "PAT";
	private PatDiagnosticLA mPatDiagnosticLA;
	private ListView mPatDiagnosticListView;
	/**
	 * The adapter reads this list directly, and updatedDiagnosticRecord returns this same
	 * reference.
	 */
	private List<String> mPatDiagnosticList = new ArrayList<>();
	private onDiagnosticTemplateSearchListner mCallback;
	/**
	 * Set only by addData, delete and the up/down moves; loadInitialData and refresh leave it
	 * unchanged.
	 */
	private boolean hasModified = false;
	private String mPatId;
	private TextView otherDrsGiagnosis;
	
	public PatDiagnosticListFragment() {
	}

	public static PatDiagnosticListFragment newInstance(String patId) {
		PatDiagnosticListFragment fragment = new PatDiagnosticListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PAT, patId);
		fragment.setArguments(args);
		return fragment;
    	}
		
		@Override
		public void onAttach(Activity activity) {
		   super.onAttach(activity);

		   try {
		       // A host that does not implement the interface fails here at attach time rather
		       // than on the first search click.
		       mCallback = (onDiagnosticTemplateSearchListner) activity;
		   } catch (ClassCastException e) {
		       throw new ClassCastException(activity.toString()
		               + " must implement onDiagnosticListner");
		   }
		}
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    if (getArguments() != null) {
		      // mPatId stays null only if the fragment was made without newInstance.
		      mPatId = getArguments().getString(ARG_PAT);
		    }
		  }

	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
		     Bundle savedInstanceState) {
		View view = (RelativeLayout) inflater.inflate(
				R.layout.fragment_pat_diagnostic_list, container, false);

		mPatDiagnosticListView = (ListView) view.findViewById(R.id.list);
		mPatDiagnosticLA = new PatDiagnosticLA(getActivity());
		mPatDiagnosticListView.setAdapter(mPatDiagnosticLA);
		ImageView imgVwRefresh = (ImageView) view.findViewById(R.id.refresh);
		imgVwRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DignosticRefresh();
			}
		});
		
	    ImageView img = (ImageView) view.findViewById(R.id.search);
	    // On tablets the icon is hidden, though its click listener is still attached.
	    if (getResources().getBoolean(R.bool.isTablet)) {
	    	img.setVisibility(View.GONE);
	    }
		img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Send the event to the host activity
					mCallback.onDiagnosticTemplateSearchSelected();
				}
			});
			
		otherDrsGiagnosis = (TextView) view.findViewById(R.id.otherDrsGiagnosis);
		// Reads the locally stored patient; the panel text is set only when other doctors'
		// diagnoses are non-empty.
		Patient patient = PatientDb.getInstance().getPatientById(mPatId);
		if (patient != null && patient.getOtherDoctorsDiagnostics() != null
				 && !patient.getOtherDoctorsDiagnostics().isEmpty())
		otherDrsGiagnosis.setText("Other Doctors Diagnosis\n" + patient.getOtherDoctorsDiagnostics());
			
		final Button btnotherDrsGiagnosis =  (Button) view.findViewById(R.id.btnotherDrsGiagnosis);
		btnotherDrsGiagnosis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the panel and flips the button label to match the action the next click
				// will take.
				if (otherDrsGiagnosis.getVisibility() == View.VISIBLE){
					otherDrsGiagnosis.setVisibility(View.GONE);
					btnotherDrsGiagnosis.setText("VIEW");
				} else {
					otherDrsGiagnosis.setVisibility(View.VISIBLE);
					btnotherDrsGiagnosis.setText("HIDE");
				}
			}
		});
			
	    return view;
	 }
	
	
	public void DignosticRefresh(){
		// The fetch is started first, then any current progress dialog is dismissed before the
		// loading dialog opens; the response handler closes it.
		UserProfileManager.getInstance().getPatient(mPatId, mRefreshResponseHandler);
		Utils.dismissProgressDialog();
		Utils.showProgressDialog(getActivity(), "Loading...", "Loading patient Diagnostic");
	}
	
	
	private IAsyncResponse mRefreshResponseHandler = new IAsyncResponse() {
		public void onResponse(Object data) {
			Utils.dismissProgressDialog();
			
			Patient patient = (Patient) data;
			// update patient locally
			PatientDb.getInstance().updatePatient(patient, 1);
			//clear existing daignostic list.
			mPatDiagnosticList.clear();
			// Reloading from the server does not set hasModified.
			loadInitialData(patient.getDiagnostics());
			
			if (patient != null && patient.getOtherDoctorsDiagnostics() != null
					 && !patient.getOtherDoctorsDiagnostics().isEmpty())
				otherDrsGiagnosis.setText("Other Doctors Diagnosis\n" + patient.getOtherDoctorsDiagnostics());
		}
		// On error only the progress dialog is closed; the list keeps its current entries.
		public void onError(int errCode, String errMessage) {
			Utils.dismissProgressDialog();
		}
	};

	
	/**
	 * Appends to the end; before onCreateView the adapter is null, but the entry is still kept and
	 * appears once the adapter is built over the same list.
	 */
	public void addData(String mPatTempDdata) {
		hasModified = true;
		mPatDiagnosticList.add(mPatTempDdata);
		if (mPatDiagnosticLA != null)
			mPatDiagnosticLA.notifyDataSetChanged();
		LogUtils.d("DiagList4", "addData diagnostic string:"+ mPatTempDdata);
	}
	

	/**
	 * Null means the user made no edits; otherwise the caller gets the live list, not a copy.
	 */
	public List<String> updatedDiagnosticRecord(){
		if (hasModified)
			return mPatDiagnosticList;
		return null;
	}
	
	/**
	 * Appends to whatever is already listed; null input only refreshes the adapter.
	 */
	public void loadInitialData(List<String> diagnosticList) {
		if (diagnosticList != null) {
			for (String mPatTempDdata : diagnosticList) {
				mPatDiagnosticList.add(mPatTempDdata);
			}
		}
		if (mPatDiagnosticLA != null)
			mPatDiagnosticLA.notifyDataSetChanged();

		LogUtils.d("DiagList4", " Loaded data:");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	public interface onDiagnosticTemplateSearchListner {
		public void onDiagnosticTemplateSearchSelected();
	}
	
	/**
	 * getItem and getItemId return null and 0, so rows are addressed only by position in the outer
	 * list.
	 */
	class PatDiagnosticLA extends BaseAdapter {
		
		private LayoutInflater inflater;
		private final Activity activity;

		PatDiagnosticLA(Activity activity) {
			this.activity = activity;
			this.inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mPatDiagnosticList != null ? mPatDiagnosticList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows get fresh listeners on every call, so each click acts on the row's
			// current position.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_pat_diagnistic, null);
			}

			final TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(mPatDiagnosticList.get(position));
			ImageView delete = (ImageView) convertView.findViewById(R.id.delete);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				ConfirmDialog.show(activity, "Delete?", "Delete Selected item?? \n[ " 
				+  mPatDiagnosticList.get(position) + " ]",false, new ConfirmDialog.OnConfirmationListener() {

				@Override
				public void onConfirmed() {
					// Removes by index; the position was captured when the row was bound.
					mPatDiagnosticList.remove(position);
					notifyDataSetChanged();
					hasModified = true;
				}

				@Override
				public void onConfirmedAll() {
				}});
				
				}});
			
			ImageView ivmvup = (ImageView) convertView.findViewById(R.id.mvup);
			ivmvup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int count = getCount();
					// The first row cannot move up.
					if (position == 0)
						return;
					// Example: tapping up on position 2 swaps entries 2 and 1.
					int swapId = position - 1;
					String curItem = mPatDiagnosticList.get(position);
					String preItem = mPatDiagnosticList.get(swapId);
					mPatDiagnosticList.set(position, preItem);
					mPatDiagnosticList.set(swapId, curItem);
					notifyDataSetChanged();
					hasModified = true;
					
				}
			});
			
			ImageView ivmvdown = (ImageView) convertView.findViewById(R.id.mvdown);
			ivmvdown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int count = getCount();
					// Example with count 3: position 2 is last and returns, while position 1 swaps
					// with 2; with count 1, position 0 also returns.
					if (position > count - 2)
						return;
					int swapId = position + 1;
					String curItem = mPatDiagnosticList.get(position);
					String belowItem = mPatDiagnosticList.get(swapId);
					mPatDiagnosticList.set(position, belowItem);
					mPatDiagnosticList.set(swapId, curItem);
					notifyDataSetChanged();
					hasModified = true;
				}
			});

			
			return convertView;
		}
	}
	
	
	
	
	
	
	
	
}
