/*
 * Shows the drug frequencies for one drug type, taken from the local PatientDb and filtered by the
 * search text, and lets the user add, edit, delete and reorder them. Each edit writes to PatientDb
 * first and then sends an Intent carrying the same change to DrugSyncService. Save renumbers every
 * type's rows and pushes them all through DrugManager. listDrugScheduleInfo is the same list
 * object the adapter holds, so adding to or removing from it changes the rows shown. onCreateView
 * must run before loadData, because loadData uses drugTypeRG and mAdapter.
 */
package com.alvenix.doctor.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvenix.doctor.ConfirmDialog;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.consultation.DrugFrequencyDialog;
import com.alvenix.doctor.consultation.PrescriptionEditListAdapter;
import com.alvenix.doctor.engine.DrugManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DrugFrequency;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DrugFrequenciesManageFragment extends Fragment {

    private static final String ARG_POS ="POS";
    private static final String ARG_SHOW_DRUG ="DRUG_NAME";
    private static final String ARG_PRESC ="PRESC";
    private ListView mSchduleList;
    private ScheduleAdapter mAdapter;
    /**
     * After mAdapter.setData this is the very list the adapter reads as mData. Row deletes through
     * this field and position lookups through mData therefore act on the same entries.
     */
    private List<DrugFrequency> listDrugScheduleInfo;
    private EditText searchEt;
    private RadioGroup drugTypeRG;



    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public DrugFrequenciesManageFragment() {
        // Required empty public constructor
    }

    /**
     * No arguments Bundle is attached, so the fragment carries no state into a recreated instance.
     */
    public static DrugFrequenciesManageFragment newInstance() {
        DrugFrequenciesManageFragment fragment = new DrugFrequenciesManageFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * Rebuilds the shown list from PatientDb using the current search text and the checked
     * drug-type button. The button is turned into a type by its child index in the RadioGroup, so
     * the children must be in the same order as globalDrugTypes. A button must be checked: with
     * none checked, the index is -1 and the array lookup throws.
     */
    void loadData(){
        String searchString="";
        // searchEt is assigned only after the radio listener is registered, so a call before that
        // point searches with an empty string.
        if(searchEt!=null)
            searchString=searchEt.getText().toString();

        int selectedId = drugTypeRG.getCheckedRadioButtonId();
        View radioButton = drugTypeRG.findViewById(selectedId);
        int idx = drugTypeRG.indexOfChild(radioButton);
        String tag = PrescriptionEditListAdapter.globalDrugTypes[idx];
        // Replaces the list with a fresh one from the database each time, so any unsaved in-memory
        // order or additions are dropped.
        listDrugScheduleInfo = PatientDb.getInstance().getFrequencies(searchString, tag);
        mAdapter.setData(listDrugScheduleInfo);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.fragment_edit_frequencies, container, false);
        mSchduleList = (ListView)view.findViewById(R.id.lstDrugFrequencies);

        // The adapter has to exist before the first loadData, because loadData calls setData on
        // it.
        mAdapter = new ScheduleAdapter(getActivity());
        mSchduleList.setAdapter(mAdapter);

        drugTypeRG = (RadioGroup)view.findViewById(R.id.drugType);
        drugTypeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                loadData();
            }
        });

        final ImageView btnAdd = (ImageView)view.findViewById(R.id.btnAdd);
        // Hides the host activity's floating button. This relies on the activity's layout having a
        // view with id fab.
        FloatingActionButton fabToolBtn=(FloatingActionButton)getActivity().findViewById(R.id.fab);
        fabToolBtn.setVisibility(View.GONE);
        ImageView btnSave = (ImageView)view.findViewById(R.id.save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              saveSchedule();
            }
        });

        searchEt = (EditText) view.findViewById(R.id.Search);
        // Every text change reloads from the database, so the filter is applied on each keystroke.
        searchEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                loadData();
            }
        });

        // Runs after searchEt is assigned, so the first load already uses the search box.
        loadData();//List of Frequencies
        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addSchedule();
            }
        });


        return view;
    }
    /**
     * Renumbers the rows of every drug type, not just the shown one. Each type is fetched
     * unfiltered, and seq is set to the row's index within that type, so numbering restarts at 0
     * per type. For example, types with 3 and 2 rows give 0,1,2,0,1. The combined list goes to
     * DrugManager under the current doctor's id. The new seq values are set only on these fetched
     * objects and are not written back to PatientDb here.
     */
    void saveSchedule(){

        List<DrugFrequency> listAllDrugScheduleInfo = new ArrayList<DrugFrequency>();
        for(int j=0; j<PrescriptionEditListAdapter.globalDrugTypes.length;j++) {
            String drugType = PrescriptionEditListAdapter.globalDrugTypes[j];
            List<DrugFrequency> listDrugScheduleInfo= PatientDb.getInstance().getFrequencies("",drugType);
            for(int i=0;i<listDrugScheduleInfo.size();i++) {
                listDrugScheduleInfo.get(i).setSeq(i);
                listAllDrugScheduleInfo.add(listDrugScheduleInfo.get(i));
                LogUtils.d("77777",listDrugScheduleInfo.get(i).getName()+" Seq: "+listDrugScheduleInfo.get(i).getSeq());
            }
        }

        // The progress dialog is dismissed in both callbacks. On success the list is reloaded
        // first.
        Utils.showProgressDialog(getActivity(),"Saving","pl wait");
        DrugManager.getInstance().setFrequency(LocalStorage.getInstance().getDoctor().getDocId(), listAllDrugScheduleInfo, new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {
                loadData();
                Utils.dismissProgressDialog();

            }

            @Override
            public void onError(int errorCode, String errorString) {
                Utils.dismissProgressDialog();
            }
        });
    }

    /**
     * Opens the dialog with position 0 and no existing frequency, which is the add case. On
     * confirm the new frequency is stored locally, queued for the server and appended to the
     * in-memory list. It therefore shows at the end without a database reload.
     */
    void addSchedule() {

        DrugFrequencyDialog
                .show(0,
                        getActivity(), null, "Add Schedule", false,
                        new DrugFrequencyDialog.OnFrequencyAddListener() {

                            @Override
                            public void onFrequencyAdd(DrugFrequency freq,boolean isGlobal) {
                                PatientDb.getInstance().addFrequency(freq,1);
                                addDrugFrequencyToServer(freq);
                                listDrugScheduleInfo.add(freq);
                                mAdapter.setData(listDrugScheduleInfo);
                            }

                            @Override
                            public void onCancelled() {

                            }
                        });

    }



    /**
     * indexOf relies on DrugFrequency equality. The input must be an entry of the current list, as
     * it is when the row's edit button passes mData.get(position). Otherwise oldpos is -1 and
     * remove(-1) throws.
     */
    void updateSchedule(final DrugFrequency input) {

        final int oldpos = listDrugScheduleInfo.indexOf(input);
        DrugFrequencyDialog.show(oldpos,
                        getActivity(), input, "Update Schedule", false,
                        new DrugFrequencyDialog.OnFrequencyAddListener() {

                            @Override
                            public void onFrequencyAdd(DrugFrequency freq,boolean isGlobal) {
                                // An update is a local delete of the old record followed by an add
                                // of the new one. Both the old and new values go to the server.
                                PatientDb.getInstance()
                                        .deleteFrequency(input);

                                PatientDb.getInstance().addFrequency(freq,1);
                                UpdateFreqInServer(input,freq);
                                // Putting the new value back at the old index keeps the row in the
                                // same place on screen.
                                listDrugScheduleInfo.remove(oldpos);
                                listDrugScheduleInfo.add(oldpos,
                                        freq);
                                mAdapter.setData(listDrugScheduleInfo);
                            }

                            @Override
                            public void onCancelled() {

                            }
                        });

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * putExtra accepts the DrugFrequency, so the class must be Serializable or Parcelable.
     * DrugSyncService chooses its work from the "action" string.
     */
    private void deleteFreqInServer(DrugFrequency deleteInfo) {
        Intent intentDelete = new Intent(getActivity(), DrugSyncService.class);
        intentDelete.putExtra("action", "DELETE_FREQUENCY");
        intentDelete.putExtra("DRUG_FREQUENCY", deleteInfo);
        getActivity().startService(intentDelete);
    }

    void addDrugFrequencyToServer(DrugFrequency freq) {
        Intent intentAdd = new Intent(getActivity(), DrugSyncService.class);
        intentAdd.putExtra("action", "ADD_FREQUENCY");
        intentAdd.putExtra("DRUG_FREQUENCY", freq);
        getActivity().startService(intentAdd);
    }
    /**
     * Sends the original frequency under DRUG_FREQUENCY_ORIG and the replacement under
     * DRUG_FREQUENCY in a single Intent.
     */
    private void UpdateFreqInServer(DrugFrequency originalUpdatedInfo, DrugFrequency updatedInfo) {
        Intent intentUpdate = new Intent(getActivity(), DrugSyncService.class);
        intentUpdate.putExtra("action", "UPDATE_FREQUENCY");
        intentUpdate.putExtra("DRUG_FREQUENCY_ORIG", originalUpdatedInfo);
        intentUpdate.putExtra("DRUG_FREQUENCY", updatedInfo);
        getActivity().startService(intentUpdate);
    }

    /**
     * Renders DrugFrequency rows from whatever list setData last handed it. It keeps that list by
     * reference, so changes the fragment makes to the list show after notifyDataSetChanged.
     */
    class ScheduleAdapter extends BaseAdapter {

        List<DrugFrequency> mData;
        Activity activity;
        private final LayoutInflater inflater;

        ScheduleAdapter(Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void setData(List<DrugFrequency> data) {
            this.mData = data;
            notifyDataSetChanged();
        }

        public List<DrugFrequency> getData() {
            return mData;
        }

        public int getCount() {
            // Returns 0 before the first setData, so the ListView can render before any data has
            // been loaded.
            return mData == null ? 0 : mData.size();
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            // The id is just the position, so ids shift whenever rows are inserted or removed.
            return position;
        }

        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            View view = convertView;
            // A recycled row view is reused, and only a missing one is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_frequency, parent,
                        false);
            }

            // get current item to be displayed
            final DrugFrequency schedule = mData.get(position);

            ((TextView) view.findViewById(R.id.freqName)).setText(schedule
                    .getName());
            ((TextView) view.findViewById(R.id.drugType)).setText(schedule.getDrugType()+" (position:"+schedule.getSeq()+")");
          TextView tvCount=((TextView) view.findViewById(R.id.drugCount));

            tvCount.setText("Daily: "
                    + schedule.getDailyCount() +" Pur. Qty: "+ schedule.getTotalCount());
            // A row is shown in red only when both its daily count and its purchase quantity are
            // zero, for example "Daily: 0 Pur. Qty: 0". Any nonzero value turns it black.
            if(schedule.getDailyCount()==0 && schedule.getTotalCount() == 0 )
                tvCount.setTextColor(Color.RED);
            else
                tvCount.setTextColor(Color.BLACK);

            ((ImageView) view.findViewById(R.id.imgEdit))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Listeners are set again on each getView, so a recycled view acts on
                            // its current position rather than the one it was first built for.
                            updateSchedule(mData.get(position));
                        }
                    });

            ((ImageView) view.findViewById(R.id.imgDelete))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final DrugFrequency df = mData
                                    .get(position);
                            ConfirmDialog
                                    .show(activity,
                                            "Delete?",
                                            "Delete schedule? \n[ "
                                                    + df.getName() + " ]",
                                            false,
                                            new ConfirmDialog.OnConfirmationListener() {

                                                @Override
                                                public void onConfirmedAll() {
                                                }

                                                @Override
                                                public void onConfirmed() {

                                                    // Deletes locally, queues the server delete, then
                                                    // removes the row by position. This works because
                                                    // listDrugScheduleInfo and mData are the same list.
                                                    PatientDb.getInstance().deleteFrequency(df);
                                                    deleteFreqInServer(df);
                                                    listDrugScheduleInfo.remove(position);
                                                    notifyDataSetChanged();

                                                }
                                            });

                        }
                    });
            ((Button) view.findViewById(R.id.move)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choices are "0" to "n-1", where n counts all rows of the checked type in
                    // the database and ignores the search filter.
                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,android.R.layout.select_dialog_singlechoice);
                    int selectedId = drugTypeRG.getCheckedRadioButtonId();
                    View radioButton = drugTypeRG.findViewById(selectedId);
                    int idx = drugTypeRG.indexOfChild(radioButton);
                    String tag = PrescriptionEditListAdapter.globalDrugTypes[idx];
                    final List<DrugFrequency>   list = PatientDb.getInstance().getFrequencies("", tag);

                    for (int i = 0; i < list.size(); i++) {
                        adapter.add("" + i + "");
                    }

                    AlertListDialog.show(activity, "MOVE TO POSITION", adapter, new AlertListDialog.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(String selected) {

                            // The fresh database list holds different objects from the shown ones,
                            // so the moved row is found by name. A match on name alone means rows
                            // that share a name cannot be told apart.
                            DrugFrequency currentItemDf = mData.get(position);
                            int newPosition = Integer.parseInt(selected);
                            // The moved row is taken out of the type's list and put back at the
                            // chosen index, then every row of the type is renumbered 0 to n-1.
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getName().equals(currentItemDf.getName())) {
                                    list.remove(i);
                                    break;
                                }
                            }
                            // Example: with A,B,C,D and D moved to "1", removing D leaves A,B,C.
                            // Inserting at 1 gives A,D,B,C, and seq becomes 0 to 3. The largest
                            // choice, n-1, equals the shortened list's size, so it appends.
                            list.add(newPosition, currentItemDf);
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).setSeq(i);
                                // Each renumbered row is written back with flag 0, where add and
                                // update use flag 1. No sync Intent is sent for a move.
                                PatientDb.getInstance().addFrequency(list.get(i),0);
                            }
                            // Reloads so the list shows the rows as rewritten in the database.
                            loadData();

                            LogUtils.d("Sam777","Position: "+position+" Name:"+currentItemDf.getName()+"New pos:"+newPosition);
                        }
                    });
                }
            });

            return view;
        }
    }

}
