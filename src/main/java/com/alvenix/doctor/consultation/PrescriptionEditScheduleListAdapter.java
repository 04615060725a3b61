/*
 * A list adapter that shows each dosing schedule of one drug as a row with a duration picker, a
 * frequency picker and a remove button. setData hands it the drug and that drug's own schedule
 * list, so adding, removing and editing rows change the DrugDetails directly. Tapping a picker
 * opens a MultiSelectionSearchDialog whose entries come from PatientDb. Its first entry, "{ADD
 * NEW}", opens a custom duration or frequency dialog instead. Custom entries the user chooses to
 * save go to PatientDb and are also sent to DrugSyncService.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugDuration;
import com.alvenix.doctor.engine.data.DrugFrequency;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.MultiSelectionSearchDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrescriptionEditScheduleListAdapter  extends BaseAdapter {
    /**
     * The same list object as the drug's schedule list, not a copy, so changes made here are
     * visible to whoever holds the drug.
     */
    private List<DrugDetails.Schedule> mList;
    /**
     * Per instance, so each adapter uses its own activity's inflater.
     */
    private LayoutInflater inflater = null;

    private Activity activity;

    private DrugDetails mPrescription;


    public void setData(DrugDetails prescription, List<DrugDetails.Schedule> data) {
        mPrescription = prescription;
        mList = data;
        notifyDataSetChanged();
    }

    /**
     * Adds to the list held by the drug, so setData must have run first.
     */
    public void addData(DrugDetails.Schedule data) {
        mList.add(data);
        notifyDataSetChanged();
    }

    /**
     * The inflater is taken from the activity passed in, and the same activity later shows the
     * toasts and dialogs and starts the sync service.
     */
    public PrescriptionEditScheduleListAdapter(Activity scheduleAdapter) {
        activity = scheduleAdapter;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns the row position itself rather than a schedule object.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * These hold the views of whichever row getView bound most recently. Selection callbacks set
     * text on them and then call notifyDataSetChanged, which rebinds every visible row from mList.
     */
    private TextView spnDaySchedule;
    private TextView spnDays;
    private List<DrugFrequency> listDrugScheduleInfo;
    private List<DrugDuration> listDrugDaysInfo;
    private static final int SCHEDULE_NAME = 0;
    private static final int SCHEDULE_DAYS = 1;
    /**
     * These search types are passed into MultiSelectionSearchDialog and come back as the type
     * argument of getData.
     */
    static final int DRUG_SCHEDULE = 0;
    static final int DRUG_DAYS = 1;
    ArrayAdapter<String> daysAdapter;

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // A recycled row keeps its layout, and everything below rebinds it to the current
        // position.
        if (v == null) {
            v = inflater.inflate(R.layout.list_item_prescription_edit, parent, false);
        }


        ImageView rem = (ImageView) v.findViewById(R.id.imgRemove);
        // The tag stores the row's position so the handler removes the schedule currently bound to
        // that row.
        rem.setTag(position);
        rem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int) view.getTag();
                // The last remaining schedule cannot be removed, so a drug always keeps at least
                // one.
                if (mList.size() == 1) {
                    Toast.makeText(activity, "Atlest one Schedule needed", Toast.LENGTH_LONG).show();
                } else {
                    mList.remove(pos);
                }
                notifyDataSetChanged();
            }
        });

        spnDays = (TextView) v.findViewById(R.id.spnDayCount);
        // Reloaded with an empty filter on every bind.
        listDrugDaysInfo = PatientDb.getInstance().getDurations("");
        spnDays.setTag(position);
        spnDays.setText(mList.get(position).getDuration());
        spnDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.d("Namaz", "Clicked spinner days");
                selectSearchSpinner("Select Days", DRUG_DAYS, position);
            }
        });

        LogUtils.d("Namaz", "Presc days getView " + position + " : " + mList.get(position).getDuration());

        spnDaySchedule = (TextView) v.findViewById(R.id.spnDaySchedule);

        // Loaded with an empty filter and no type on every bind.
        listDrugScheduleInfo = PatientDb.getInstance().getFrequencies("", null);

        spnDaySchedule.setTag(position);
        String text = mList.get(position).getFrequency();
        spnDaySchedule.setText(text);
        spnDaySchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.d("Namaz", "Clicked spinner days");
                selectSearchSpinner("Select Frequency", DRUG_SCHEDULE, position);
            }
        });

        return v;
    }

    /**
     * Opens the custom frequency or duration dialog for the given row. Any other type does
     * nothing.
     */
    void getCustomData(final int position, final int type, String hint) {
        if (type == DRUG_SCHEDULE) {
            DrugFrequencyDialog.show(0, activity, null, hint,
                    true, new DrugFrequencyDialog.OnFrequencyAddListener() {
                        @Override
                        public void onFrequencyAdd(DrugFrequency frequency, boolean save) {
                            // The new frequency takes the drug's current type, so it is saved
                            // under that type.
                            frequency.setDrugType(mPrescription.getDrugType());
                            if (save) {
                                // Saved frequencies are stored in PatientDb and then sent to the
                                // sync service. Unsaved ones only update this row.
                                PatientDb.getInstance().addFrequency(frequency, 1);
                                addDrugFrequencyToServer(frequency);
                            }

                            mList.get(position).setFrequency(frequency.getName());
                            mList.get(position).setDailyCount(frequency.getDailyCount());
                            mList.get(position).setTotalCount(frequency.getTotalCount());
                            spnDaySchedule.setText(frequency.getName());
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onCancelled() {

                        }
                    });
            return;
        }

        if (type != DRUG_DAYS) {
            return;
        }

        // Works like the frequency branch: the row takes the duration's name and day count.
        DrugDurationDialog.show(activity, hint, new DrugDurationDialog.OnDurationAddListener() {

            @Override
            public void onCancelled() {

            }

            @Override
            public void onDurationAdded(DrugDuration duration, boolean save) {
                if (save) {
                    PatientDb.getInstance().addDuraion(duration, 1);
                    addDrugDurationToServer(duration);
                }

                mList.get(position).setDuration(duration.getName());
                mList.get(position).setDays(duration.getDays());
                spnDays.setText(duration.getName());
                notifyDataSetChanged();
            }
        });
    }

    public void setPrescription(DrugDetails prescription) {
        mPrescription = prescription;
        notifyDataSetChanged();
    }

    /**
     * Starts DrugSyncService with an "action" extra that names the operation and the duration as a
     * second extra; the frequency method below does the same.
     */
    void addDrugDurationToServer(DrugDuration duration) {
        Intent i = new Intent(activity, DrugSyncService.class);
        i.putExtra("action", "ADD_DURATION");
        i.putExtra("DRUG_DURATION", duration);
        activity.startService(i);
    }

    void addDrugFrequencyToServer(DrugFrequency frequency) {
        Intent i = new Intent(activity, DrugSyncService.class);
        i.putExtra("action", "ADD_FREQUENCY");
        i.putExtra("DRUG_FREQUENCY", frequency);
        activity.startService(i);
    }

    /**
     * Opens the search dialog for one row. For frequencies, the dialog starts on the drug type of
     * the row's current frequency.
     */
    void selectSearchSpinner(String title, final int SearchType, final int parentPosition) {
        int selection = 0;
        boolean isPreSelect = false;
        // For frequencies, preselect the drug type of the current frequency
        if (SearchType == DRUG_SCHEDULE) {
            String name = mList.get(parentPosition).getFrequency();
            DrugFrequency df = PatientDb.getInstance().getFrequency(name);
            // If the row's frequency has the type at index 2 of globalDrugTypes, the dialog opens
            // on index 2. A type that is not found falls back to index 0.
            selection = Arrays.asList(PrescriptionEditListAdapter.globalDrugTypes).indexOf(df.getDrugType());
            if (selection == -1) {
                selection = 0;
            }
            isPreSelect = true;
        }

        MultiSelectionSearchDialog.show(selection,
                PrescriptionEditListAdapter.globalDrugTypes, isPreSelect,
                activity, false, title, SearchType, false,
                new MultiSelectionSearchDialog.OnSearchListener() {

            @Override
            public void OnItemSelected(MultiSelectionSearchDialog.SpinnerData data) {
                // The sentinel entry added first by getData sends the user to the custom-entry
                // dialog instead of a stored item.
                if (data.getName().equals("{ADD NEW}")) {
                    getCustomData(parentPosition, SearchType, "Add New Item");
                } else {
                    if (SearchType == DRUG_DAYS) {
                        mList.get(parentPosition).setDuration(data.getName());
                        // The id was built in getData as days + "", so a 5-day duration has the id
                        // "5" and sets the row's days to 5.
                        int days = Integer.parseInt(data.getId());
                        mList.get(parentPosition).setDays(days);
                        spnDays.setText(data.getName());
                        LogUtils.d("ScheduleDebug", data.getName() + " : " + data.getId());
                        notifyDataSetChanged();
                    } else {
                        Gson gson = new GsonBuilder().create();
                        // The id holds the whole frequency as JSON, written by getData, so the
                        // name, daily count and total count all come back in one step.
                        DrugFrequency df = gson.fromJson(data.getId(), new TypeToken<DrugFrequency>(){}.getType());
                        mList.get(parentPosition).setFrequency(df.getName());
                        mList.get(parentPosition).setDailyCount(df.getDailyCount());
                        mList.get(parentPosition).setTotalCount(df.getTotalCount());
                        spnDaySchedule.setText(df.getName());
                        notifyDataSetChanged();
                    }
                }
            }

            @Override
            public List<MultiSelectionSearchDialog.SpinnerData> getData(int selection, String text, final int type) {
                List<MultiSelectionSearchDialog.SpinnerData> spinnerData = new ArrayList<>();
                MultiSelectionSearchDialog.SpinnerData data = new MultiSelectionSearchDialog.SpinnerData();
                data.setName("{ADD NEW}");
                data.setId("{ADD NEW}");
                spinnerData.add(data);


                if (type == DRUG_DAYS) {
                    List<DrugDuration> durations = PatientDb.getInstance().getDurations(text);

                    for (DrugDuration dd : durations) {
                        data = new MultiSelectionSearchDialog.SpinnerData();
                        data.setId( dd.getDays() + "");
                        data.setName(dd.getName());
                        spinnerData.add(data);
                    }
                } else {
                    // Frequencies are filtered by the search text and by the drug type at the
                    // selected index.
                    List<DrugFrequency> frequencies = PatientDb.getInstance().
                            getFrequencies(text, PrescriptionEditListAdapter.globalDrugTypes[selection]);

                    for (DrugFrequency df : frequencies) {
                        data = new MultiSelectionSearchDialog.SpinnerData();
                        // The id carries the whole frequency as JSON
                        Gson gson = new GsonBuilder().create();

                        data.setId(gson.toJson(df));
                        data.setName(df.getName());
                        spinnerData.add(data);
                    }
                }

                return spinnerData;
            }

            @Override
            public void onCompleted(List<MultiSelectionSearchDialog.SpinnerData> result) {
            }

            @Override
            public void onCancelled() {
            }
        });
    }
}
