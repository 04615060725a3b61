/*
 * Lists saved drug references from PatientDb that match a query, reports the tapped one to the
 * host activity through OnDrugSearchedListener, and lets the user delete or rename an entry.
 * searchAndShowResults loads mDrugRefList and hands that same list object to the adapter, so
 * removing items from mDrugRefList also shrinks the adapter's rows. The first load happens once,
 * on the first onResume; later loads come from outside calls to searchAndShowResults or from a
 * rename. Changes on the server side are requested by starting DrugSyncService with an action
 * string and the DrugRef as extras.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvenix.doctor.ConfirmDialog;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertInputDialogGeneral;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugRef;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.engine.util.Utils;

import java.util.List;

public class SearchDrugFragment extends Fragment {

	/**
	 * Bundle key under which newInstance stores the query that onCreate reads back.
	 */
	private static final String ARG_QUERY = "QUERY";

	private String mQuery;
	private SearchDrugListAdapter mDrugAdapter;

	private ListView mListDrugs;
	private List<DrugRef> mDrugRefList;
	/**
	 * Keeps the empty-query load to the first onResume, so coming back to the fragment does not
	 * reset the results.
	 */
	private boolean isLoadedOnce = false;

	private OnDrugSearchedListener mCallback;

	public SearchDrugFragment() {
	}

	public static SearchDrugFragment newInstance(String param1) {
		SearchDrugFragment fragment = new SearchDrugFragment();
		Bundle args = new Bundle();
		args.putString(ARG_QUERY, param1);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mQuery = getArguments().getString(ARG_QUERY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.fragment_search, container, false);

		mListDrugs = (ListView) view.findViewById(R.id.list);

		mDrugAdapter = new SearchDrugListAdapter(getActivity());
		mListDrugs.setAdapter(mDrugAdapter);
		// When the view is recreated after a load has already happened, the earlier list is shown
		// again without querying the database.
		if (mDrugRefList != null) {
			mDrugAdapter.setData(mDrugRefList);
			mListDrugs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					mListDrugs.setItemChecked(position, true);
					mCallback.onDrugSearchResult(mDrugRefList.get(position), false);
				}
			});
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!isLoadedOnce) {
			isLoadedOnce = true;
			searchAndShowResults("");
		}
	}

	/**
	 * Returns without doing anything until onCreateView has created both the adapter and the list
	 * view.
	 */
	public void searchAndShowResults(final String query) {
		if (mDrugAdapter == null || mListDrugs == null) {
			return;
		}

		mDrugRefList = PatientDb.getInstance().getDrugDetails(query);

		// The adapter keeps this same reference, not a copy, which the delete handler relies on.
		List<DrugRef> list = mDrugRefList;
		mDrugAdapter.setData(list);
		// The listener reads mDrugRefList when the row is clicked, and passes false as the edit
		// flag.
		mListDrugs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mListDrugs.setItemChecked(position, true);
				mCallback.onDrugSearchResult(mDrugRefList.get(position), false);
			}
		});
	}

	/**
	 * The DrugRef travels as an intent extra, so its type must be Serializable or Parcelable for
	 * this putExtra call to compile.
	 */
	void deleteDrugInServer(DrugRef drug) {
		Intent intent = new Intent(getActivity(), DrugSyncService.class);
		intent.putExtra("action", "DELETE_DRUG");
		intent.putExtra("DRUG_DETAILS", drug);
		getActivity().startService(intent);
	}

	void addDrugToServer(DrugRef drug) {

		Intent intent = new Intent(getActivity(), DrugSyncService.class);
		intent.putExtra("action", "ADD_DRUG");
		intent.putExtra("DRUG_DETAILS", drug);
		getActivity().startService(intent);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnDrugSearchedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDrugSearchedListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public interface OnDrugSearchedListener {

		void onDrugSearchResult(DrugRef drug, boolean edit);
	}

	class SearchDrugListAdapter extends BaseAdapter {

		private final Activity activity;
		private final LayoutInflater inflater;
		private List<DrugRef> mDrugRefDetailsList;

		SearchDrugListAdapter(Activity a) {
			activity = a;
			inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Stores the caller's list reference and redraws; the list is not copied.
		 */
		void setData(List<DrugRef> drugs) {
			mDrugRefDetailsList = drugs;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mDrugRefDetailsList != null ? mDrugRefDetailsList.size() : 0;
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
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_search_presc, null);
			}

			// A row shows either several drugs with their stock, or one drug with its first
			// schedule and the stock next to the title.
			int desc_size = 0;
			String drug_name = "";
			view.findViewById(R.id.drugType).setVisibility(View.GONE);
			TextView desc = (TextView) view.findViewById(R.id.drugDesc);
			desc_size = mDrugRefDetailsList.get(position).getDrugs().size();

			// With several drugs, each name is followed by its pharmacy stock in bold blue
			// brackets, one per line; drug_name stays empty so the title carries no stock.
			if (desc_size > 1) {
				StringBuilder sb = new StringBuilder();
				for (DrugDetails d : mDrugRefDetailsList.get(position)
						.getDrugs()) {
					sb.append(d.getName() + "<b> <font color='#0000FF'>("
							+ PatientDb.getInstance().getPharmaStockQty(
									d.getName())
							+ "</font></b>)<br>");
				}
				desc.setText(Html.fromHtml(sb.toString()));
				drug_name = "";
			} else {
				// With one drug, the first schedule becomes e.g. "[ 1-0-1 ]  [ 5 days ]  [ after
				// food ]", and "  More..." is added when further schedules exist.
				List<DrugDetails.Schedule> scheduleList = mDrugRefDetailsList
						.get(position).getDrugs().get(0).getSchedule();

				if (scheduleList != null && scheduleList.size() > 0) {
					StringBuilder s = new StringBuilder();
					s.append("[ "
							+ scheduleList.get(0).getFrequency()
							+ " ]  ");
					s.append("[ "
							+ scheduleList.get(0).getDuration()
							+ " ]  ");
					s.append("[ " + scheduleList.get(0).getGuide() + " ]");
					if (scheduleList.size() > 1) {
						s.append("  More...");
					}

					desc.setText(s);
				} else {
					desc.setText("");
				}
				drug_name = mDrugRefDetailsList.get(position).getDrugs().get(0)
						.getName();
				// The single drug's stock is shown after the reference name, e.g. " (12)".
				drug_name = " ("
						+ PatientDb.getInstance().getPharmaStockQty(drug_name)
						+ ")";
			}

			TextView drugName = (TextView) view.findViewById(R.id.drugName);
			String ref = mDrugRefDetailsList.get(position).getRefName();
			String content = "";
			content = mDrugRefDetailsList.get(position).getContent();
			// Content is added on a new line in brackets unless it is null, blank or "NA" in any
			// letter case.
			drugName.setText(Html.fromHtml("<big><b>" + ref + "</a></b></big>"
					+ "<font color='#0000FF'>" + drug_name
					+ (content != null && !content.toUpperCase().equals("NA")
							&& !content.trim().isEmpty() ? "<br>(" + content
							+ ")" : "")
					+ "</font>"));

			ImageView imgDelete = (ImageView) view.findViewById(R.id.imgDelete);

			imgDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// On confirmation the entry is deleted from PatientDb, a delete is sent to the
					// service, and it is removed from the list the adapter shares, then the view
					// is redrawn.
					ConfirmDialog.show(
							activity,
							"Delete?",
							"Delete drug? \n"
									+ "[ "
									+ mDrugRefList.get(position)
											.getRefName() + " ]",
							false,
							new ConfirmDialog.OnConfirmationListener() {

								@Override
								public void onConfirmed() {
									PatientDb.getInstance().deleteDrug(
											mDrugRefList.get(position));
									deleteDrugInServer(mDrugRefList
											.get(position));
									mDrugRefList.remove(position);
									notifyDataSetChanged();
								}

								@Override
								public void onConfirmedAll() {
								}

							});

				}
			});

			ImageView imgEdit = (ImageView) view.findViewById(R.id.imgedit);

			imgEdit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					final DrugRef drugRef = mDrugRefList.get(position);
					AlertInputDialogGeneral.show(getActivity(),
							"Edit Template", drugRef.getRefName(),
							new AlertInputDialogGeneral.OnInputListener() {

								@Override
								public void onItemInput(String item) {

									// A rename is done as a delete followed by an add: the old
									// entry is removed locally and its delete intent is started
									// before the name changes. The name is then uppercased, the
									// add is sent, and the local row is updated.
									PatientDb.getInstance().deleteDrug(
											mDrugRefList.get(position));
									deleteDrugInServer(mDrugRefList
											.get(position));
									drugRef.setRefName(Utils.ToUpperCase(item));
									addDrugToServer(drugRef);
									PatientDb.getInstance()
											.updateDrugRef(drugRef);
									// Reloading with an empty query clears any filter that was in
									// use before the edit.
									searchAndShowResults("");
								}
							});
				}
			});
			return view;
		}
	}
}
