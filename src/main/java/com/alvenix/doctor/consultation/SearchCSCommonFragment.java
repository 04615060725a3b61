/*
 * Lets the user build a block of text in outputText by picking saved template entries, which are
 * filtered by the text typed into the search box. The module argument chooses the store that
 * listData reads: patient notes, diagnostic templates or observations. Entries have the form
 * "#name#:body": the list shows the name, and picking an entry appends its body on a new line. The
 * module also sets what the common buttons do. CASE SHEET opens a dialog of past observations,
 * while GENERAL and HISTORY show prior records in a WebView whose EDIT and DELETE buttons call
 * back through a JavaScript bridge to change them on the server. mCSCommonList is shared by the
 * adapter, the item click handler and the search dialog.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.doctor.ConfirmDialog;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertInputDialogGeneral;
import com.alvenix.doctor.engine.AppointmentManager;
import com.alvenix.doctor.engine.DrugManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.UserProfileManager;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.PatientDiagnosticRequest;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.MultiSelectionSearchDialog;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchCSCommonFragment extends Fragment {

	private static final String ARG_MODULE = "module";
	private static final String ARG_OUTPUT_INITIAL = "selection";
	private static final String ARG_PATID = "patId";

	/**
	 * mModule is read by every switch in this class, including setCommonButton during
	 * onCreateView; mOutputInitial only pre-fills outputText.
	 */
	private String mModule, mOutputInitial, mPatId;

	/**
	 * Current filtered entries, still carrying their "#name#:" prefix. listData replaces the whole
	 * list rather than editing it, and clicks index it by position, so positions always refer to
	 * the list from the latest setData.
	 */
	private List<String> mCSCommonList;

	private SearchListTemplate mSearchListTemplateAdapter;

	private ListView mSearchListView;

	private EditText searchText, outputText;

	private boolean mIsTwoPane = false;
	private WebView mPriorRecords;

	public SearchCSCommonFragment() {
	}

	/**
	 * The values travel in the argument Bundle, so onCreate can read them back when the framework
	 * re-creates the fragment.
	 */
	public static SearchCSCommonFragment newInstance(String patId, String module, String selection) {

		SearchCSCommonFragment fragment = new SearchCSCommonFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MODULE, module);
		args.putString(ARG_OUTPUT_INITIAL, selection);
		args.putString(ARG_PATID, patId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, all three fields stay null.
		if (getArguments() != null) {

			mModule = getArguments().getString(ARG_MODULE);
			mOutputInitial = getArguments().getString(ARG_OUTPUT_INITIAL);
			mPatId = getArguments().getString(ARG_PATID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_search_cs_common, container,
				false);
		mSearchListView = (ListView) root.findViewById(R.id.list);
		mSearchListTemplateAdapter = new SearchListTemplate(getActivity());
		mSearchListView.setAdapter(mSearchListTemplateAdapter);

		outputText = (EditText) root.findViewById(R.id.outputText);
		outputText.setText(mOutputInitial);

		if (getResources().getBoolean(R.bool.isTablet)) {
			mIsTwoPane = true;
		} else {
			mIsTwoPane = false;
		}
		final ImageView search = (ImageView) root.findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSearchSpinner();
			}
		});
		final ImageView clear = (ImageView) root.findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				outputText.setText("");
			}
		});
		// On a phone the inline search box is hidden and the search icon opens selectSearchSpinner
		// instead. On a tablet the box is shown and the icon is hidden.
		if (!mIsTwoPane) {
			root.findViewById(R.id.searchContainer).setVisibility(View.GONE);
			search.setVisibility(View.VISIBLE);

		} else {
			root.findViewById(R.id.searchContainer).setVisibility(View.VISIBLE);
			search.setVisibility(View.GONE);
		}
		searchText = (EditText) root.findViewById(R.id.searchText);
		searchText.requestFocus();
		mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// position indexes mCSCommonList as last loaded, which is the list the adapter is
				// drawing.
				mSearchListView.setItemChecked(position, true);
				String outPut = outputText.getText().toString();
				String entity = mCSCommonList.get(position);
				LogUtils.d("Dev4", "Before :" + entity);
				// Entries are stored as "#name#:body"; keep only the body
				entity = entity.replaceFirst("(#.*#:)", "");
				LogUtils.d("Dev4", "After :" + entity);

				// Every pick starts with a newline, so the first pick into an empty field begins
				// with a line break; getOutput trims it away.
				outputText.setText(outPut + "\n" + entity);
				// Clearing the query fires onTextChanged with "", which reloads the unfiltered
				// list.
				searchText.setText("");
			}

		});

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change re-runs the store query with the whole current text and redraws the
				// list.
				mSearchListTemplateAdapter.setData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		setCommonButton(root);

		final Button template = (Button) root.findViewById(R.id.saveAsTemplate);
		template.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAsTemplate();
			}
		});

		// Until this first load mCSCommonList is null, so getCount reports 0.
		mSearchListTemplateAdapter.setData("");
		return root;
	}

	/**
	 * Trimmed, so leading newlines added by picks are dropped.
	 */
	public String getOutput() {

		return outputText.getText().toString().trim();
	}

	/**
	 * common2 ends up hidden in every branch, though its label and listener are still set.
	 * mPriorRecords is shown only for GENERAL and HISTORY.
	 */
	void setCommonButton(RelativeLayout root) {

		final Button common1 = (Button) root.findViewById(R.id.common1);
		final Button common2 = (Button) root.findViewById(R.id.common2);
		common2.setVisibility(View.GONE);
		common1.setVisibility(View.VISIBLE);
		mPriorRecords = (WebView) root.findViewById(R.id.priorRecords);
		mPriorRecords.setVisibility(View.GONE);

		switch (mModule) {
		case "CASE SHEET":
			common1.setText("CS HISTORY");
			break;
		case "NOTES TO PATIENTS":
			common1.setVisibility(View.GONE);
			break;
		case "GENERAL":
		case "HISTORY":
			common1.setText("REFRESH");
			common2.setVisibility(View.GONE);
			common2.setText("VIEW PRIOR RECORDS");
			mPriorRecords.setVisibility(View.VISIBLE);
			// JavaScript and the bridge named "Android" are needed because the page from
			// historyPriorRecords calls Android.editDataInAndroid and Android.deleteDataInAndroid
			// from its buttons.
			mPriorRecords.getSettings().setJavaScriptEnabled(true);
			mPriorRecords.getSettings().setDomStorageEnabled(true);
			mPriorRecords.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
			String html = historyPriorRecords(mModule);
			// historyPriorRecords returns "" when there are no records, which leaves the view
			// blank.
			mPriorRecords.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			break;
		default:
			break;
		}
		common1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnCommon1Click();
			}
		});

		common2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnCommon2Click();
			}
		});

	}

	/**
	 * Builds an HTML table with one row per appointment of mPatId, showing the consult date and
	 * only its first observation, and shows it in a dialog. Appointments with no observations, or
	 * whose first one is blank after trimming, are skipped. Observation text is HTML-escaped.
	 */
	void ObservationHistory() {

		int fontSize = 70;
		StringBuilder text = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// FS is not a standard tag; the style rule with the same name shrinks everything inside it
		// to 70% font size.
		String html = "<!DOCTYPE html>\n" + "<html>\n" + "<head>\n" + "<style>\n" + "table, th, td {\n"
				+ "    border: 1px solid black;\n" + "    border-collapse: collapse;\n" + "}\n" + "th, td {\n"
				+ "    padding: 5px;\n" + "    text-align: left;\n" + "}\n" + "FS {\n" + "font-size:" + fontSize
				+ "%; " + ";\n" + "}" + "</style>\n" + "</head>\n" + "<body>" + "<FS>";
		text.append(html);

		List<PatientAppointment> list = PatientDb.getInstance().getPatAppo(mPatId);

		text.append("<table style=\"width:100%\">\n" + "  <caption>");
		text.append("<tr><th>CONSULATION_DATE</th><th>OBS</th></tr>");

		for (PatientAppointment patientAppointment : list) {
			List<String> ObsList = patientAppointment.getDocObservations();
			if (ObsList == null || ObsList.size() == 0)
				continue;
			String obs = ObsList.get(0);
			obs = Utils.Trim(obs);
			if (Utils.IsEmpty(obs))
				continue;
			text.append("<tr>");
			text.append("<td>" + Utils.sdfformat(sdf, patientAppointment.getConsultedTime()) + "</td> \n");
			text.append("<td>" + TextUtils.htmlEncode(obs) + "</td> \n");
			text.append("</tr>");
		}

		text.append("</table><br>\n");
		html = "</FS>" + "</body>" + "</html>";
		text.append(html);
		webview(text.toString());
		return;
	}

	/**
	 * The dialog's WebView keeps the default settings, so JavaScript stays off; the observation
	 * page needs none.
	 */
	void webview(String html) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		WebView wv = new WebView(getActivity());
		wv.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);

		builder.setView(wv);
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Holds no data of its own and reads the outer mCSCommonList directly. getItem and getItemId
	 * return placeholders, so callers index mCSCommonList themselves.
	 */
	class SearchListTemplate extends BaseAdapter {

		private final LayoutInflater inflater;
		private final Activity activity;

		SearchListTemplate(Activity activity) {
			this.activity = activity;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The list must be replaced before notifyDataSetChanged, so the redraw sees the new
		 * entries and count.
		 */
		void setData(String query) {
			listData(query);
			LogUtils.d("Dev5656", mModule + " Data size :" + mCSCommonList.size() + " query:" + query);
			notifyDataSetChanged();

		}

		@Override
		public int getCount() {
			return mCSCommonList != null ? mCSCommonList.size() : 0;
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
			View view = convertView;
			// A recycled row is reused, and its text and delete listener are overwritten below.
			if (convertView == null) {
				view = inflater.inflate(R.layout.list_item_search_obs, null);
			}
			final TextView textView = (TextView) view.findViewById(R.id.observation);
			String entity = mCSCommonList.get(position);
			// Newlines become spaces first so the '.' in the pattern can span the whole entry. For
			// example, "#Fever#:Rest\nFluids" becomes "#Fever#:Rest Fluids" and then "Fever". An
			// entry without the prefix does not match and is shown whole on one line; ref is empty
			// only for entries that begin with "##:".
			String ref = entity.replaceAll("\n", " ").replaceFirst("#(.*)#:.*", "$1");
			String body = entity.replaceFirst("(#.*#:)", "");

			LogUtils.d("Dev444", "Ref :" + ref + " Body:" + body);
			if (ref == null || ref.equals(""))
				textView.setText(body);
			else
				textView.setText(ref);

			final ImageView delete = (ImageView) view.findViewById(R.id.imgDelete);
			// The listener captures this row's position and removes that index from the list as it
			// stands when the user confirms.
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConfirmDialog.show(activity, "Delete?", "Delete Selected item?? \n[ " + mCSCommonList.get(position)
							+ " ]", false, new ConfirmDialog.OnConfirmationListener() {
						@Override
						public void onConfirmed() {
							// The full raw entry, including the prefix, is passed so the stores
							// can find the saved string; the local list is then updated without a
							// reload.
							deleteFromServer(mCSCommonList.get(position));

							mCSCommonList.remove(position);
							notifyDataSetChanged();
						}

						@Override
						public void onConfirmedAll() {
						}
					});
				}
			});
			return view;
		}

	}

	/**
	 * GENERAL and HISTORY fetch the patient again and redraw the prior records; CASE SHEET opens
	 * the observation history dialog.
	 */
	void onBtnCommon1Click() {

		switch (mModule) {
		case "GENERAL":
		case "HISTORY":
			historyRefresh();
			break;
		case "CASE SHEET":
			ObservationHistory();
			break;

		default:
			break;
		}
	}

	/**
	 * Redraws prior records from the local patient data only, without any network call.
	 */
	void onBtnCommon2Click() {

		switch (mModule) {
		case "GENERAL":
		case "HISTORY":
			String html = historyPriorRecords(mModule);
			mPriorRecords.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for a name, and ignores a blank one, then stores the untrimmed output as
	 * "#name#:output". A return of -1 from the local insert means the template already exists. The
	 * sync service starts only after a successful insert. DIAGNOSIS and other modules have no case
	 * here, so nothing is saved and no message is shown.
	 */
	void saveAsTemplate() {
		AlertInputDialogGeneral.show(getActivity(), "Enter Template Name",
				new AlertInputDialogGeneral.OnInputListener() {
					@Override
					public void onItemInput(String input) {
						if (input == null || input.trim().isEmpty())
							return;
						final Intent intent = new Intent(getActivity(), DrugSyncService.class);
						String data = outputText.getText().toString();
						switch (mModule) {
						case "GENERAL":
						case "NOTES TO PATIENTS":
							String notes = "#" + input + "#:" + data;

							long status = PatientDb.getInstance().addPatientNotes(notes, 0);
							if (status != -1) {
								intent.putExtra("action", "ADD_NOTES");
								intent.putExtra("notes", notes);
								getActivity().startService(intent);
								Toast.makeText(getActivity(), "Template added." ,Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getActivity(), "template exists", Toast.LENGTH_LONG).show();
							}
							break;
						case "CASE SHEET":
						case "HISTORY":
						case "DENTAL":
							String obs = "#" + input + "#:" + data;
							// CASE SHEET, HISTORY and DENTAL share the observation store, which
							// listData also reads for every module other than GENERAL, NOTES TO
							// PATIENTS and DIAGNOSIS.
							status = PatientDb.getInstance().addObservation(obs, 0);
							if (status != -1) {
								intent.putExtra("action", "ADD_OBS");
								intent.putExtra("obs", obs);
								getActivity().startService(intent);
								Toast.makeText(getActivity(), "Template added." ,Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getActivity(), "template exists", Toast.LENGTH_LONG).show();
							}
							break;
						}

					}
				});

	}

	/**
	 * DIAGNOSIS reads diagnostic templates, GENERAL and NOTES TO PATIENTS read patient notes, and
	 * every other module, including an unknown one, reads observations. Each call swaps the
	 * reference held in mCSCommonList.
	 */
	void listData(String query) {
		switch (mModule) {
		case "GENERAL":
		case "NOTES TO PATIENTS":
			mCSCommonList = PatientDb.getInstance().getPatientNotes(query);
			break;
		case "DIAGNOSIS":
			mCSCommonList = PatientDb.getInstance().getDiagnosticTemplates(query);
			break;
		default:
			mCSCommonList = PatientDb.getInstance().getObservations(query);
			break;
		}
	}

	/**
	 * Notes and observations are removed on the server through DrugSyncService and then from the
	 * local db. Diagnostic templates go through DrugManager with the logged-in doctor's id and a
	 * null callback, so the server result is ignored before the local delete.
	 */
	void deleteFromServer(String entity) {
		final Intent intent = new Intent(getActivity(), DrugSyncService.class);
		switch (mModule) {
		case "GENERAL":
		case "NOTES TO PATIENTS":
			intent.putExtra("action", "DELETE_NOTES");
			intent.putExtra("notes", entity);
			getActivity().startService(intent);
			PatientDb.getInstance().deletePatientNotes(entity);
			break;
		case "DIAGNOSIS":
			PatientDiagnosticRequest request = new PatientDiagnosticRequest();
			request.setDocId(LocalStorage.getInstance().getDoctor().getDocId());
			request.setDiagnostics(entity);
			DrugManager.getInstance().deleteDiagnosticTemplate(request, null);
			PatientDb.getInstance().deleteDiagnosticTemplate(entity);
			break;

		default:
			intent.putExtra("action", "DELETE_OBS");
			intent.putExtra("obs", entity);
			getActivity().startService(intent);
			PatientDb.getInstance().deleteObservation(entity);
			break;
		}

	}

	/**
	 * Fetches the patient from the server, saves it locally, and rebuilds the prior-records page
	 * from that saved copy. Both callbacks close the progress dialog. The error toast is shown
	 * only while the fragment is still attached to an activity.
	 */
	void historyRefresh() {
		UserProfileManager.getInstance().getPatient(mPatId, new IAsyncResponse() {
			@Override
			public void onResponse(Object object) {
				Utils.dismissProgressDialog();
				Patient patient = (Patient) object;
				PatientDb.getInstance().updatePatient(patient, 1);
				String html = historyPriorRecords(mModule);
				mPriorRecords.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);
			}

			@Override
			public void onError(int status, String response) {
				Utils.dismissProgressDialog();
				if (getActivity() != null)
					Toast.makeText(getActivity(), "Failed to refresh patient records", Toast.LENGTH_SHORT).show();
			}
		});

		// Any dialog that is still open is closed before a new one is shown, so repeated taps do
		// not stack them.
		Utils.dismissProgressDialog();
		Utils.showProgressDialog(getActivity(), "Loading...", "Loading patient notes");
	}

	/**
	 * Phone search path: the dialog lists matches by name and keeps each body as the item id, and
	 * a pick is appended the same way as a list click.
	 */
	void selectSearchSpinner() {
		MultiSelectionSearchDialog.show(0, null, false, getActivity(), false, "", 0, false,
				new MultiSelectionSearchDialog.OnSearchListener() {
					@Override
					public void OnItemSelected(MultiSelectionSearchDialog.SpinnerData item) {
						String outPut = outputText.getText().toString();
						String entity = item.getId();
						outputText.setText(outPut + "\n" + entity);
						searchText.setText("");
					}

					@Override
					public List<MultiSelectionSearchDialog.SpinnerData> getData(int start, String query, int end) {
						List<MultiSelectionSearchDialog.SpinnerData> list = new ArrayList<>();
						MultiSelectionSearchDialog.SpinnerData spinnerData1 = new MultiSelectionSearchDialog.SpinnerData();
						// listData replaces mCSCommonList, which also backs the on-screen list,
						// so the shown list is restored right after the query. The start and end
						// arguments are ignored and every match is returned.
						List<String> shown = mCSCommonList;
						listData(query);
						List<String> matches = mCSCommonList;
						mCSCommonList = shown;

						for (String entity : matches) {
							MultiSelectionSearchDialog.SpinnerData spinnerData = new MultiSelectionSearchDialog.SpinnerData();
							String ref = entity.replaceAll("\n", " ").replaceFirst("#(.*)#:.*", "$1");
							entity = entity.replaceFirst("(#.*#:)", "");
							String name = entity;
							if (ref == null || ref.equals("")) {
								name = entity;
							} else {
								name = ref;
							}

							spinnerData.setId(entity);
							spinnerData.setName(name);
							list.add(spinnerData);
						}
						return list;
					}

					@Override
					public void onCancelled() {
					}

					@Override
					public void onCompleted(List<MultiSelectionSearchDialog.SpinnerData> list) {

					}
				});

	}

	/**
	 * Reads the patient from the local db and finds the entry for the logged-in doctor in their
	 * favorite doctors. type "HISTORY" selects its history, and any other value selects its
	 * general activities. Returns "" when there are no favorite doctors, no matching doctor, or no
	 * entries.
	 */
	String historyPriorRecords(String type) {
		int fontSize = 70;
		StringBuilder text = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		String html = "<!DOCTYPE html>\n" + "<html>\n" + "<head>\n" + "<style>\n" + "table, th, td {\n"
				+ "    border: 1px solid black;\n" + "    border-collapse: collapse;\n" + "}\n" + "th, td {\n"
				+ "    padding: 5px;\n" + "    text-align: left;\n" + "}\n" + "FS {\n" + "font-size:" + fontSize
				+ "%; " + ";\n" + "}" + "</style>\n" + "</head>\n" + "<script type=\"text/javascript\">\n"
				+ "    function editData(id,data) {\n" + "        Android.editDataInAndroid(id, data);\n" + "    }\n"
				+ "    function deleteData(id) {\n" + "        Android.deleteDataInAndroid(id);\n" + "    }\n"
				+ "</script>" + "<body>" + "<FS>";

		text.append(html);
		Patient patient = PatientDb.getInstance().getPatientById(mPatId);

		text.append("<table style=\"width:100%\">\n" + "  <caption>");
		text.append("<tr><th></th><th>DATE</th><th>INFO</th></tr>");

		List<Doctor> doctorList = patient.getFavoriteDoctors();
		if (doctorList == null || doctorList.size() == 0)
			return "";

		List<Doctor.PatHistory> history = null;
		for (Doctor doctor : doctorList) {
			// Uses only the first favorite doctor whose id matches the logged-in doctor's.
			if (!doctor.getDocId().equals(LocalStorage.getInstance().getDoctor().getDocId()))
				continue;
			if(type.equals("HISTORY"))
				history = doctor.getHistory();
			else {
				history = doctor.getGeneralActivities();
			}
			break;
		}

		if (history == null || history.size() == 0)
			return "";

		// Newest entries first
		Collections.sort(history, new Comparator<Doctor.PatHistory>() {
			@Override
			public int compare(Doctor.PatHistory obj1, Doctor.PatHistory obj2) {
				long date1 = obj1.getDate().getTime();
				long date2 = obj2.getDate().getTime();
				// Comparing the two values, rather than subtracting them, avoids overflow when the
				// long difference is cast to int.
				if (date1 > date2)
					return -1;
				else if (date1 < date2)
					return 1;
				else
					return 0;
			}
		});

		for (Doctor.PatHistory ph : history) {
			String info = ph.getInfo();
			String shown = info;
			if (info != null) {
				// shown is HTML-escaped for display. info keeps raw "<br>" markers, which
				// editDataInAndroid turns back into newlines.
				shown = TextUtils.htmlEncode(info).replaceAll("\n", "<br>");
				info = info.replaceAll("\n", "<br>");
			}
			// Escaped for a single-quoted JS string inside an HTML attribute
			String jsInfo = info == null ? null
					: TextUtils.htmlEncode(info.replace("\\", "\\\\").replace("'", "\\'"));
			text.append("<tr>");
			text.append("<td><button onClick=\"editData('" + ph.get_id() + "','" + jsInfo + "');\">EDIT</button> <br>\n");
			text.append("<br><button onClick=\"deleteData('" + ph.get_id() + "');\">DELETE</button></td> \n");

			text.append("<td>" + Utils.sdfformat(sdf, ph.getDate()) + "</td> \n");
			text.append("<td>" + shown + "</td> \n");
			text.append("</tr>");
		}

		text.append("</table><br>\n");
		html = "</FS>" + "</body>" + "</html>";
		text.append(html);
		return text.toString();
	}

	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			this.mContext = c;
		}

		@JavascriptInterface
		public void editDataInAndroid(final String id, String data) {
			// Turns the "<br>" markers from historyPriorRecords back into line breaks for the edit
			// box.
			data = data.replaceAll("<br>", "\n");

			AlertInputDialogGeneral.show(getActivity(), "Edit", data, new AlertInputDialogGeneral.OnInputListener() {
				@Override
				public void onItemInput(String input) {
					// The type matches the list historyPriorRecords drew: general activities for
					// GENERAL, history otherwise. On success only a toast appears, and the page
					// updates after REFRESH fetches the patient again.
					String type = mModule.equals("GENERAL") ? "generalActivities" : "history";
					AppointmentManager.getInstance().modifyPHRHistoryGeneral(mPatId,
							LocalStorage.getInstance().getDoctor().getDocId(), id, type, input, new IAsyncResponse() {
								@Override
								public void onResponse(Object object) {
									Toast.makeText(mContext, "Updated", Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onError(int status, String errorMessage) {
									Toast.makeText(mContext, "ERROR", Toast.LENGTH_SHORT).show();
								}
							});
				}
			});
			LogUtils.d("DEV", "U clicked:" + data);

		}

		@JavascriptInterface
		public void deleteDataInAndroid(final String id) {
			String msg = " This will delete the data from Server permanently. " + "Are you sure to Continue? "
					+ "then press OK \n";
			ConfirmDialog.show(getActivity(), "Delete permanently?", msg, false,
					new ConfirmDialog.OnConfirmationListener() {
						@Override
						public void onConfirmed() {

							String type = mModule.equals("GENERAL") ? "generalActivities" : "history";
							// The same server call as an edit, with null content, is used here to
							// delete the record.
							AppointmentManager.getInstance().modifyPHRHistoryGeneral(mPatId,
									LocalStorage.getInstance().getDoctor().getDocId(), id, type, null,
									new IAsyncResponse() {
										@Override
										public void onResponse(Object object) {
											Toast.makeText(mContext, "Record Deleted", Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onError(int status, String errorMessage) {
											Toast.makeText(mContext, "ERROR", Toast.LENGTH_SHORT).show();
										}
									});

						}

						@Override
						public void onCancell() {
						}

						@Override
						public void onConfirmedAll() {
						}
					});
		}
	}

}
