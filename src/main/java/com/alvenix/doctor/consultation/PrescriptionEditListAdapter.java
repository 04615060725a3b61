/*
 * Builds the editable rows of a prescription, one per DrugDetails in mData, and writes every user
 * edit straight back into those objects. getView binds each row and wires its buttons. The buttons
 * open dialogs (selectSheduleSpinner, getCustomData, selectRemarksSearchSpinner,
 * selectDurToAllSpinner), and their callbacks change the first Schedule entry or the remarks of
 * the chosen row, then call notifyDataSetChanged so every row is rebound from mData. New
 * frequencies, durations and notes are stored in PatientDb and passed to DrugSyncService through
 * startService intents.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertInputDialogGeneral;
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugDuration;
import com.alvenix.doctor.engine.data.DrugFrequency;
import com.alvenix.doctor.engine.data.PharmacyMedicine;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.MultiSelectionSearchDialog;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.settings.AdvanceSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrescriptionEditListAdapter extends BaseAdapter {

    private static final String TAG = "PrescEditListAd";

	private List<DrugDetails> mData;

	/**
	 * Per instance, set by each new adapter from its own activity.
	 */
	private LayoutInflater inflater = null;

	/**
	 * Shared by all rows and reassigned on each getView call, so they always point at the buttons
	 * of the row bound most recently. updateScheduleText writes into these.
	 */
	private Button freqTv, daysTv;
	/**
	 * Reassigned per bind like freqTv; the remarks click handler uses its own captured copy
	 * (rowRemarksText), not this field.
	 */
	TextView remarksText;
	/**
	 * Row drawn with a cyan background; -1 matches no position, so no row is highlighted.
	 */
	private int mSelRow = -1;

	private View selectedView;

	/**
	 * Last guide chosen per row position; grown in the radio listener when a position reaches its
	 * length.
	 */
	private String mSchGuide[] = new String [30];

	private AdvanceSettings mAdvanceSetting = LocalStorage.getInstance().getAdvanceSettings();

	private Activity activity;

	/**
	 * Used to pick which dialog to open, and also passed into MultiSelectionSearchDialog, which
	 * hands it back to getData as updateInfo to choose durations or frequencies.
	 */
	private static final int SCHEDULE_NAME = 0;
	private static final int SCHEDULE_DAYS = 1;
	/**
	 * Order matters: the dialog reports the chosen tab as an index into this array, and
	 * selectSheduleSpinner maps a frequency's drug type back to its index.
	 */
	public static String [] globalDrugTypes = {"tablet", "sspn", "syrup", "injection", "drops", "others"};

	public void setSelectedRow(int position){
		mSelRow = position;
		notifyDataSetChanged();
	}

	public PrescriptionEditListAdapter(Activity a) {
	   activity = a;
	   inflater = (LayoutInflater) activity
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
	   if (mData != null)
	      return mData.size();
	   else
	      return 0;
	}

	/**
	 * Returns the position itself, not the DrugDetails; callers read rows through getData().
	 */
	@Override
	public Object getItem(int position) {
	   return position;
	}

	@Override
	public long getItemId(int position) {
	   return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
	   if (convertView == null) {
	      convertView = inflater.inflate(R.layout.list_item_presc_edit, parent, false);
		   viewHolder = new ViewHolder();
		   viewHolder.radioGroup = (RadioGroup)convertView.findViewById(R.id.scheduleGuide);
		   viewHolder.af = (RadioButton)convertView.findViewById(R.id.AF);
		   viewHolder.bf = (RadioButton)convertView.findViewById(R.id.BF);
		   viewHolder.na = (RadioButton)convertView.findViewById(R.id.NA);
		   // Set only when the row is first inflated, so on a recycled view the tag keeps its
		   // first position; the listener uses viewHolder.index instead.
		   viewHolder.radioGroup.setTag(position);
		   convertView.setTag(viewHolder);
	   }else {
		   viewHolder = (ViewHolder) convertView.getTag();
	   }

	   // Updated on every bind, before the radio button is checked below, so any listener still
	   // attached from an earlier bind already reads this row's position and writes the same guide
	   // back into it.
	   viewHolder.index = position;

	   final TextView nameText = (TextView) convertView.findViewById(R.id.txtDrugName);

		TextView seqText = (TextView) convertView.findViewById(R.id.seq);
	   seqText.setText(1 + position + ". ");

	   String name = mData.get(position).getName();

	   // The stock count and the contents line both come from PatientDb by drug name. Contents are
	   // shown as small blue text unless they are null, empty or "NA".
	   PharmacyMedicine pharmaMedicine = PatientDb.getInstance().getPharmaMedicine(name);
	   String medText = name + " ( Stock: " +
			   PatientDb.getInstance().getPharmaStockQty(mData.get(position).getName()) + ")" ;

	   if ( pharmaMedicine != null ) {
		   String contents = pharmaMedicine.getContents();
		   if (contents != null && !Utils.EqualsUpper(contents, "NA") && !Utils.IsEmpty(contents)) {
			   medText += "<br><font color='#0000FF'><small>(" + contents + ")</small></font>";
		   }
	   }

	   nameText.setText(Html.fromHtml(medText));

		// Binding also normalises the model: a missing, empty or unrecognised guide on the first
		// schedule is saved as "NA", so after display each row holds one of the three known
		// values.
		if(mData.get(position).getSchedule() != null) {
			if (mData.get(position).getSchedule().size() > 0) {
				String guide = mData.get(position).getSchedule().get(0).getGuide();
				if (guide == null || guide.isEmpty()) {
					mData.get(position).getSchedule().get(0).setGuide("NA");
					guide = "NA";
				}
				LogUtils.d("Samxyz", "Guide :" + guide + " in position:" + position+" Name:"+mData.get(position).getName());

				switch (guide) {
					case "BEFORE FOOD":
						viewHolder.bf.setChecked(true);
						break;
					case "AFTER FOOD":
						viewHolder.af.setChecked(true);
						break;
					case "NA":
						viewHolder.na.setChecked(true);
						break;
					default:
						LogUtils.d("Samxyz", "default value is "+guide);
						mData.get(position).getSchedule().get(0).setGuide("NA");
						viewHolder.na.setChecked(true);
						break;
				}
			}

		}


	   viewHolder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				  @Override
				  public void onCheckedChanged(RadioGroup group, int checkedId) {
					  int pos = viewHolder.index;
					  if(mData.get(pos).getSchedule() != null) {
						  if (mData.get(pos).getSchedule().size() > 0) {
						  // Example: with 35 rows and pos 31, the 30-slot array is copied into a
						  // 35-slot one before writing. The copy only happens when pos is out of
						  // range, so the array never shrinks.
						  if (pos >= mSchGuide.length)
							  mSchGuide = Arrays.copyOf(mSchGuide, mData.size());
						  switch (checkedId) {

							  case R.id.BF:
								  // mSchGuide is indexed by row position and is grown to fit the
								  // row count.
								  mSchGuide[pos] = "BEFORE FOOD";
								  mData.get(pos).getSchedule().get(0).setGuide("BEFORE FOOD");
								  break;
							  case R.id.NA:
								  mSchGuide[pos] = "NA";
								  mData.get(pos).getSchedule().get(0).setGuide("NA");
								  break;
							  // Any checked id other than BF or NA, including the AF button, is
							  // stored as "AFTER FOOD".
							  default:
								  mSchGuide[pos] = "AFTER FOOD";
								  mData.get(pos).getSchedule().get(0).setGuide("AFTER FOOD");
								  break;
						  }
						  mData.get(pos).getSchedule().get(0).setGuide(mSchGuide[pos]);
						  LogUtils.d("Sam8", "Guide in onclick :" + mSchGuide[pos] + " in position:" + pos);
					  }
					  }
				  }

			  }

	   );

	   freqTv = (Button) convertView.findViewById(R.id.txtDaySchedule0);
	   daysTv = (Button) convertView.findViewById(R.id.txtDays0);
	   // Must follow the two assignments above, since updateScheduleText writes into freqTv and
	   // daysTv.
	   updateScheduleText(position);

       freqTv.setOnClickListener(new View.OnClickListener() {

		   @Override
           public void onClick(View v) {
               selectSheduleSpinner("Select Frequency", SCHEDULE_NAME, position);
			    notifyDataSetChanged();
           }
       });

       daysTv.setOnClickListener(new View.OnClickListener() {

		   @Override
           public void onClick(View v) {
               selectSheduleSpinner("Select Days", SCHEDULE_DAYS, position);
			   notifyDataSetChanged();
           }
       });


       Button btnRemarks = (Button) convertView.findViewById(R.id.remarks);
       remarksText = (TextView) convertView.findViewById(R.id.remarksText);
       final TextView rowRemarksText = remarksText;
		// Empty remarks or "NA" hide the text view, so a recycled row never shows remarks left
		// from another drug.
		String remarks = mData.get(position).getRemarks();
		if(remarks != null && !remarks.isEmpty() && !Utils.EqualsUpper(remarks, "NA")){
			remarksText.setText(remarks);
			remarksText.setVisibility(View.VISIBLE);
		} else {
			remarksText.setText("");
			remarksText.setVisibility(View.GONE);
		}
	   btnRemarks.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   // The dialog returns at once, so remarks read here are the row's current ones. A
			   // later selection sets them in the dialog callback, which calls
			   // notifyDataSetChanged itself.
			   selectRemarksSearchSpinner("Select Remarks", SCHEDULE_NAME, position);

			   String remarks = mData.get(position).getRemarks();

			   if(remarks != null && !remarks.isEmpty() && !Utils.EqualsUpper(remarks, "NA"))
			   {
				   rowRemarksText.setText(remarks);
				   rowRemarksText.setVisibility(View.VISIBLE);
			   }

			   notifyDataSetChanged();
		   }
	   });

	   Button move = (Button) convertView.findViewById(R.id.move);
	   move.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   // Offers targets 1 to n. Example: rows [A,B,C,D], moving A (position 0) to "3"
			   // removes A to give [B,C,D], then inserts it at index 2, giving [B,C,A,D].
			   final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity,
					   android.R.layout.select_dialog_singlechoice);

			   for(int i=0; i<mData.size(); ++i)
				   arrayAdapter.add(""+(i+1));

			   AlertListDialog.show(activity, "MOVE TO POSITION", arrayAdapter, new AlertListDialog.OnItemSelectListener() {
				   @Override
				   public void onItemSelected(String name) {
					   DrugDetails medicine = mData.get(position);
					   mData.remove(position);
					   mData.add(Integer.parseInt(name) - 1, medicine);
					   notifyDataSetChanged();
				   }
			   });
		   }	
	   });

	   Button durationToOthers = (Button) convertView.findViewById(R.id.btnDurToOthers);
	   durationToOthers.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
				selectDurToAllSpinner(position);
		   }
	   });

	   ImageView cancel = (ImageView) convertView.findViewById(R.id.btnCancel);
	   cancel.setOnClickListener(new View.OnClickListener() {

		   @Override
		   public void onClick(View view) {
			   // Removes the drug at the position this row was bound with; the rebind then
			   // renumbers the rows that follow.
			   mData.remove(position);
			   notifyDataSetChanged();
		   }
	   });

	   if (mSelRow == position)
		  convertView.setBackgroundColor(Color.CYAN);
	   else 
		  convertView.setBackgroundColor(Color.TRANSPARENT);
	   
	   return convertView;
	}

	/**
	 * Joins the frequency and duration of every schedule, with a blank line between entries. For
	 * two schedules with frequencies F1 and F2, the frequency button shows "F1\n\nF2" with no
	 * trailing separator. When the schedule list is null, the buttons keep whatever text they
	 * already had.
	 */
	void updateScheduleText(int position) {
		StringBuilder sb_frequency = new StringBuilder();
		StringBuilder sb_days = new StringBuilder();
		if(mData.get(position).getSchedule() != null) {
			for (int i = 0; i < mData.get(position).getSchedule().size(); i++) {
				String appendNewline = "";
				if (i < mData.get(position).getSchedule().size() - 1) {
					appendNewline = "\n\n";
				}
				sb_frequency.append(mData.get(position).getSchedule().get(i).getFrequency() + appendNewline);
				sb_days.append(mData.get(position).getSchedule().get(i).getDuration() + appendNewline);
			}
			freqTv.setText(sb_frequency.toString());
			daysTv.setText(sb_days.toString());
		}
	}

	/**
	 * Opens the create dialog for a new frequency or duration. When the dialog reports update as
	 * true, the item is also saved to PatientDb and sent to the server. In every case the result
	 * is written into the first schedule of row idx.
	 */
	void getCustomData(final int idx, final int scheduleType, String title){
		switch(scheduleType) {
			case SCHEDULE_NAME:
				DrugFrequencyDialog.show(0, activity, null, title, true, new DrugFrequencyDialog.OnFrequencyAddListener() {
					@Override
					public void onFrequencyAdd(DrugFrequency frequency, boolean update) {
						if (update) {
							PatientDb.getInstance().addFrequency(frequency, 1);
							addDrugFrequencyToServer(frequency);
						}
						// The name, daily count and total count are copied together, so the row's
						// counts always match the frequency it shows.
						mData.get(idx).getSchedule().get(0).setFrequency(frequency.getName());
						mData.get(idx).getSchedule().get(0).setDailyCount(frequency.getDailyCount());
						mData.get(idx).getSchedule().get(0).setTotalCount(frequency.getTotalCount());
						notifyDataSetChanged();

					}

					@Override
					public void onCancelled() {

					}
				});
				break;

			case SCHEDULE_DAYS:
				DrugDurationDialog.show(activity, title, new DrugDurationDialog.OnDurationAddListener(){

					@Override
					public void onDurationAdded(DrugDuration duration, boolean update) {
						if(update) {
							PatientDb.getInstance().addDuraion(duration, 1);
							addDrugDurationToServer(duration);
						}
						mData.get(idx).getSchedule().get(0).setDuration(duration.getName());
						mData.get(idx).getSchedule().get(0).setDays(duration.getDays());
						notifyDataSetChanged();

					}

					@Override
					public void onCancelled() {

					}
				});
				break;
		}
	}

	/**
	 * Passes the new duration to DrugSyncService as an intent extra under the action
	 * "ADD_DURATION", matching how frequencies are sent below.
	 */
	void addDrugDurationToServer(DrugDuration duration){
		Intent serviceIntent = new Intent(activity, DrugSyncService.class);
		serviceIntent.putExtra("action", "ADD_DURATION");
		serviceIntent.putExtra("DRUG_DURATION", duration);
		activity.startService(serviceIntent);
	}

	/*
	 * Sends a newly added frequency to the server through DrugSyncService.
	 */
	void addDrugFrequencyToServer(DrugFrequency frequency){
		Intent serviceIntent = new Intent(activity, DrugSyncService.class);
		serviceIntent.putExtra("action", "ADD_FREQUENCY");
		serviceIntent.putExtra("DRUG_FREQUENCY", frequency);
		activity.startService(serviceIntent);
	}

    /**
     * For a frequency, the row's first schedule frequency must exist in PatientDb, because its
     * drug type is read directly. That drug type picks the tab to preselect. If it is not in
     * globalDrugTypes, indexOf gives -1 and the first tab is kept. Durations open on tab 0 with no
     * preselection.
     */
    void selectSheduleSpinner(String title, final int scheduleType, final int idx) {
		int drugTypeIndex = 0;
		String drugType = "";
		boolean preSelect = false;
		if(scheduleType == SCHEDULE_NAME) {
			String frequencyName = mData.get(idx).getSchedule().get(0).getFrequency();
			DrugFrequency frequency = PatientDb.getInstance().getFrequency(frequencyName);
			drugType = frequency.getDrugType();
			int drugTypeId = Arrays.asList(globalDrugTypes).indexOf(drugType);
			if(drugTypeId != -1)
				drugTypeIndex = drugTypeId;
			preSelect = true;
		}

    	MultiSelectionSearchDialog.show(drugTypeIndex, globalDrugTypes, preSelect,
    			activity, false, title, scheduleType, false ,
    			new MultiSelectionSearchDialog.OnSearchListener(){

					@Override
					public List<MultiSelectionSearchDialog.SpinnerData> getData(int dType, String query, int updateInfo) {
						// "{ADD NEW}" always comes first in the list. OnItemSelected checks for
						// this name and opens the create dialog instead of applying the item.
						List<MultiSelectionSearchDialog.SpinnerData> alMedicine = new ArrayList<>();
						MultiSelectionSearchDialog.SpinnerData item = new MultiSelectionSearchDialog.SpinnerData();
						item.setName("{ADD NEW}");
						item.setId("{ADD NEW}");
						alMedicine.add(item);
						if (updateInfo == SCHEDULE_DAYS) {
							List<DrugDuration> durations = PatientDb.getInstance().getDurations(query);
							for (DrugDuration duration : durations) {
								MultiSelectionSearchDialog.SpinnerData data = new MultiSelectionSearchDialog.SpinnerData();
								// Stores the day count as text; OnItemSelected turns it back into
								// an int with Integer.parseInt.
								data.setId("" + duration.getDays());
								data.setName(duration.getName());
								alMedicine.add(data);
							}
						} else {
							String drugType = globalDrugTypes[dType];
							List<DrugFrequency> frequencies = PatientDb.getInstance().getFrequencies(query, drugType);
							LogUtils.d("Sam322", "Query:" + query + " type:" + drugType + " Size:" + frequencies.size());
							for (DrugFrequency frequency : frequencies) {
								MultiSelectionSearchDialog.SpinnerData data = new MultiSelectionSearchDialog.SpinnerData();
								// Stores the whole DrugFrequency as JSON in the id, so the
								// selection can restore name, daily count and total count without
								// a second lookup.
								data.setId(new GsonBuilder().create().toJson(frequency));
								data.setName(frequency.getName());
								alMedicine.add(data);
							}
					}
						return alMedicine;
					}

					@Override
					public void onCompleted(List<MultiSelectionSearchDialog.SpinnerData> selectedList) {
					}

					@Override
					public void onCancelled() {
					}

					@Override
					public void OnItemSelected(MultiSelectionSearchDialog.SpinnerData data) {
						if(data.getName().equals("{ADD NEW}")) {
							getCustomData(idx, scheduleType, "Add New Item");
							return;
						}
						if(scheduleType == SCHEDULE_DAYS) {
							mData.get(idx).getSchedule().get(0).setDuration(data.getName());
							int days = Integer.parseInt(data.getId());
							mData.get(idx).getSchedule().get(0).setDays(days);
							LogUtils.d("Sam666", data.getName() + " : " + data.getId());

						} else {
							GsonBuilder gsonBuilder = new GsonBuilder();
							Gson gson = gsonBuilder.create();
							DrugFrequency frequency = gson.fromJson(data.getId(), new TypeToken<DrugFrequency>(){}.getType());
							mData.get(idx).getSchedule().get(0).setFrequency(frequency.getName());
							mData.get(idx).getSchedule().get(0).setDailyCount(frequency.getDailyCount());
							mData.get(idx).getSchedule().get(0).setTotalCount(frequency.getTotalCount());
						}
						// notifyDataSetChanged rebinds every row, so all schedule texts are
						// refreshed from mData again, not only row idx.
						updateScheduleText(idx);
						notifyDataSetChanged();
					}
				});

	}


	/**
	 * Copies the days and duration label of row idx's first schedule into every schedule of each
	 * medicine the user ticks. Returns at once when that row has no schedules.
	 */
	void selectDurToAllSpinner(final int idx) {
		DrugDetails medicine = mData.get(idx);
		if(medicine == null||medicine.getSchedule().size() == 0)
			return;
		final int days = medicine.getSchedule().get(0).getDays();
		final String durStr = medicine.getSchedule().get(0).getDuration();

		GsonBuilder gsonBuilder1 = new GsonBuilder();
		gsonBuilder1.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		Gson gson = gsonBuilder1.create();

		MultiSelectionSearchDialog.show(0, null, false,
				activity, true, "SELECT MEDICINES TO APPLY SAME DURATION", 0, true,
				new MultiSelectionSearchDialog.OnSearchListener(){

					@Override
					public List<MultiSelectionSearchDialog.SpinnerData> getData(int dType, String query, int updateInfo) {
						List<MultiSelectionSearchDialog.SpinnerData> alMedicine = new ArrayList<>();

						MultiSelectionSearchDialog.SpinnerData item = new MultiSelectionSearchDialog.SpinnerData();

						// Lists every drug in the prescription, by name only, and ignores the
						// search query.
						for (DrugDetails medicine : mData) {
							MultiSelectionSearchDialog.SpinnerData d = new MultiSelectionSearchDialog.SpinnerData();
							d.setName(medicine.getName());
							d.setId(medicine.getName());
							alMedicine.add(d);
						}
						return alMedicine;
					}

					@Override
					public void onCompleted(List<MultiSelectionSearchDialog.SpinnerData> list){
						List<String> selectedMedicines = new ArrayList<>();
						for(MultiSelectionSearchDialog.SpinnerData item: list) {
							if(item.isSelected()) {
								selectedMedicines.add(item.getName());
							}
						}

						// Matching is by name, so all rows sharing a ticked name are updated.
						// Example: with days 5 and label L, each schedule of each matching drug
						// becomes days 5, label L.
						for(DrugDetails med: mData) {
							if(selectedMedicines.contains(med.getName())) {
								for(DrugDetails.Schedule sch: med.getSchedule()) {
									sch.setDays(days);
									sch.setDuration(durStr);
								}
							}
						}
						Toast.makeText(activity, "Applied duration : "+durStr+" to selected medicines", Toast.LENGTH_LONG).show();
						notifyDataSetChanged();
		}

			@Override
			public void onCancelled() {
		}

			@Override
			public void OnItemSelected(MultiSelectionSearchDialog.SpinnerData data) {

		}
		});
	}

	/**
	 * Fills the list with saved notes from PatientDb that match the query. A picked note becomes
	 * row idx's remarks; "{ADD NEW}" asks for new text instead.
	 */
	void selectRemarksSearchSpinner(String title, final int scheduleType, final int idx) {
		MultiSelectionSearchDialog.show(0, null, false,
				activity, false, title, scheduleType, false,
				new MultiSelectionSearchDialog.OnSearchListener(){

					@Override
					public List<MultiSelectionSearchDialog.SpinnerData> getData(int dType, String query, int updateInfo) {
						List<MultiSelectionSearchDialog.SpinnerData> alMedicine = new ArrayList<>();

						MultiSelectionSearchDialog.SpinnerData item = new MultiSelectionSearchDialog.SpinnerData();

						item.setName("{ADD NEW}");  // reserve for adding notes from doctor
						item.setId("{ADD NEW}");
						alMedicine.add(item);

						List<String> notes  = PatientDb.getInstance().getPatientNotes(query);
						for (String note: notes) {
							MultiSelectionSearchDialog.SpinnerData data = new MultiSelectionSearchDialog.SpinnerData();
							data.setId(note);  // entire note kept as id
							data.setName(note.replaceAll("\n"," ")); // remove newline character.
							// A note shaped "#Title#: body" is listed as "Title". A note without
							// that pattern keeps its full text with newlines turned into spaces.
							String firstWords = note.replaceAll("\n", " ").replaceFirst("#(.*)#:.*", "$1");
							data.setName(firstWords);
							alMedicine.add(data);
						}
						return alMedicine;
					}

					@Override
					public void onCompleted(List<MultiSelectionSearchDialog.SpinnerData> list) {
					}

					@Override
					public void onCancelled() {
					}

					@Override
					public void OnItemSelected(MultiSelectionSearchDialog.SpinnerData data) {
						if(data.getName().equals("{ADD NEW}")) {
							AlertInputDialogGeneral.show(activity, "Are New Remarks?", new AlertInputDialogGeneral.OnInputListener() {
								@Override
								public void onItemInput(String remark) {

									// Blank input is dropped, so empty remarks are never saved or
									// synced.
									if (remark == null || remark.trim().isEmpty())
										return;

									mData.get(idx).setRemarks(remark);
									notifyDataSetChanged();
									// The new remark is set on the row, stored locally and sent to
									// DrugSyncService with the action "ADD_NOTES".
									PatientDb.getInstance().addPatientNotes(remark, 0);

									Intent serviceIntent = new Intent(activity, DrugSyncService.class);
									serviceIntent.putExtra("action", "ADD_NOTES");
									serviceIntent.putExtra("notes", remark);
									activity.startService(serviceIntent);
								}
							});
						}else {
							String r = data.getId();
							// Removes the "#Title#:" prefix kept in the id. Example: "#Title#:
							// body" becomes " body", with the leading space kept.
							r = r.replaceFirst("(#.*#:)", "");
							mData.get(idx).setRemarks(r);
						}
						notifyDataSetChanged();

					}

				});
	}

	/**
	 * When the default schedule setting is 1, the first schedule's guide is forced to "NA", so the
	 * drug must then have at least one schedule. The list is created on the first add.
	 */
	public void addData(DrugDetails med) {
		List<DrugDetails.Schedule> schedules = med.getSchedule();
		String guide = "";
		if(schedules != null){
			if(schedules.size() > 0){
				guide = schedules.get(0).getGuide();

			}

		}
		LogUtils.d("Samxyz", "Coming here on launch? "+ guide +" Name:"+ med.getName());

		if (mAdvanceSetting.getDefaultScheduleSetting() == 1) { // NA
			schedules.get(0).setGuide("NA");
		}

		if (mData == null) {
			mData = new ArrayList<>();
			mData.add(med);
		} else {
			mData.add(med);
		}
		notifyDataSetChanged();
	}

	/**
	 * Keeps the caller's list itself, so edits made here change that list. Does not call
	 * notifyDataSetChanged, so the caller must refresh the view.
	 */
	public void setData(List<DrugDetails> data) {
		mData = data;
	}

	public List<DrugDetails> getData() {
		return mData;
	}

	/**
	 * Replaces the drug at pos. An out-of-range pos only logs and leaves mData unchanged, but the
	 * view is still refreshed.
	 */
	public void setDataAt(DrugDetails med, int pos) {
		List<DrugDetails.Schedule> schedules = med.getSchedule();
		String guide = "";
		if(schedules != null){
			if(schedules.size() > 0){
				guide = schedules.get(0).getGuide();

			}

		}
		LogUtils.d("Samxyz", "when is this coming? "+ guide +" pos:"+pos+" Name:"+ med.getName());
		if (pos >=0 && pos < mData.size())
			mData.set(pos, med);
		else
			LogUtils.d("Samxyz"," need to check why:"+pos);
		notifyDataSetChanged();
	}

		/**
		 * Holds the guide radio buttons of one row. index is the position the row is currently
		 * bound to, and it is read when the radio listener fires.
		 */
		private class ViewHolder {
		protected int index;
		protected RadioButton af;
		protected RadioButton bf;
		protected RadioButton na;
		protected RadioGroup radioGroup;
	}
}
