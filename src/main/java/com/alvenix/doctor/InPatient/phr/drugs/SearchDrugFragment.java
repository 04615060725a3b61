/*
 * Searches stored drug references by the text in a query box and hands the chosen or newly added
 * one to the host activity. The nested adapter queries PatientDb again on every text change and
 * stores the results in the fragment's mData, which the row click, the row delete and the adapter
 * all index by position. The add button builds a one-drug reference from the typed name with a
 * default schedule, saves it through PatientDb, asks DrugSyncService to post it and passes it to
 * the host. mCallback is set in onAttach, so the host must implement OnDrugSearchedListener before
 * any click can be handled.
 */
package com.alvenix.doctor.InPatient.phr.drugs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvenix.doctor.ConfirmDialog;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertSimpleDialog;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugRef;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.DrugSyncService;

import java.util.ArrayList;
import java.util.List;

public class SearchDrugFragment extends Fragment {
    /**
     * Initial search text from the arguments; it is put into the query box when the view is
     * created.
     */
    private String mQuery;
    /**
     * Shared by the fragment and the adapter and replaced on each setData call; list row positions
     * map one to one onto its indices.
     */
    private List<DrugRef> mData;
    private OnDrugSearchedListener mCallback;
    private SearchDrugListAdapter mDrugAdapter;
    private ListView mListDrugs;
    private EditText mSearchQuery;
    private boolean isLoadedOnce = false;
    private static final String ARG_QUERY = "QUERY";
    private static final String ARG_MODULE_NAME = "MODULE_NAME";

    /**
     * Passed back unchanged with every result so the host can route it.
     */
    private String mModuleName;

    // interface to the activity
    public interface OnDrugSearchedListener{
        public void onDrugSearchResult(DrugRef ref, String moduleName);
    }

    /* catch callback from activity*/
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            // If the host does not implement the listener, the cast fails and is rethrown with a
            // message that names the activity.
            mCallback = (OnDrugSearchedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDrugSearchedListener");
        }
    }

    /**
     * Arguments go into a Bundle rather than fields so they survive when the framework recreates
     * the fragment through the empty constructor.
     */
    public static SearchDrugFragment newInstance(String query, String moduleName) {
        SearchDrugFragment fragment = new SearchDrugFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);
        args.putString(ARG_MODULE_NAME, moduleName);
        fragment.setArguments(args);
        return fragment;
    }
    public SearchDrugFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null; setText(null) then leaves the query box empty.
        if (getArguments() != null) {
            mQuery = getArguments().getString(ARG_QUERY);
            mModuleName = getArguments().getString(ARG_MODULE_NAME);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RelativeLayout lay =(RelativeLayout) inflater.inflate(R.layout.fragment_search_ip,container, false);
        mListDrugs = (ListView)lay.findViewById(R.id.list);
        mDrugAdapter = new SearchDrugListAdapter(getActivity());
        mListDrugs.setAdapter(mDrugAdapter);
        mSearchQuery = (EditText) lay.findViewById(R.id.query);
        ImageButton mSave = (ImageButton) lay.findViewById(R.id.add);

        // The text is set before the watcher is added, so it fires no onTextChanged; setData is
        // therefore called directly to load rows for the initial query.
        mSearchQuery.setText(mQuery);
        mDrugAdapter.setData();

        mListDrugs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mData directly because the adapter shows mData in order.
                mCallback.onDrugSearchResult(mData.get(position),mModuleName);
            }
        });

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text is used only for the empty check; addMedicineToServer reads the
                // raw text again, so a name such as "  aspirin " is saved with its spaces.
                String str = mSearchQuery.getText().toString();
                str = str.trim();
                if (str.isEmpty() ){
                    AlertSimpleDialog.show(getActivity(), "Empty String", "Enter the template to save");
                } else {
                    DrugRef ref = addMedicineToServer();
                    mCallback.onDrugSearchResult(ref, mModuleName);
                }
            }
        });
        mSearchQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every keystroke queries the database again with the full current text.
                mDrugAdapter.setData();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return lay;
    }
    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Builds a reference whose name and single drug both take the typed name, with defaults of
     * tablet, frequency "1-0-0", one dose a day, 30 days and "1 month". The reference is written
     * locally before the sync service is started, and it is returned so the caller can hand it to
     * the host.
     */
    DrugRef addMedicineToServer(){
        String name = mSearchQuery.getText().toString();
        DrugDetails drug = new DrugDetails();
        drug.setName(name);
        drug.setDrugType("tablet");
        List<DrugDetails.Schedule> scheds = new ArrayList<DrugDetails.Schedule>();
        DrugDetails.Schedule sched = new DrugDetails.Schedule();
        sched.setDuration("1 month");
        sched.setGuide("NA");
        sched.setFrequency("1-0-0");
        sched.setDailyCount(1);
        sched.setTotalCount(0);
        sched.setDays(30);
        scheds.add(sched);
        drug.setSchedule(scheds);

        DrugRef ref = new DrugRef();
        ref.setRefName(name);
        List<DrugDetails> drugs = new ArrayList<DrugDetails>();
        drugs.add(drug);
        ref.setDrugs(drugs);
        PatientDb phrDB = PatientDb.getInstance();
        phrDB.updateDrugRef(ref); // save to db with update
        addDrugToServer(ref); // post to server
        return ref;
    }
    /**
     * The reference travels as an intent extra, so DrugRef must be Parcelable or Serializable; the
     * service reads the "action" extra to choose what to do.
     */
    void addDrugToServer(DrugRef ref){

        Intent intent = new Intent(getActivity(), DrugSyncService.class);
        intent.putExtra("action", "ADD_DRUG");
        intent.putExtra("DRUG_DETAILS", ref);
        getActivity().startService(intent);
    }
    /**
     * Only asks the service to delete; the caller removes the row from mData itself.
     */
    void deleteDrugInServer(DrugRef ref){

        Intent intent = new Intent(getActivity(), DrugSyncService.class);
        intent.putExtra("action", "DELETE_DRUG");
        intent.putExtra("DRUG_DETAILS", ref);
        getActivity().startService(intent);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reads and writes the outer fragment's mData instead of keeping its own list.
     */
    class SearchDrugListAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final Activity activity;

        SearchDrugListAdapter(Activity activity) {
            inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            this.activity = activity;
        }

        /**
         * Needs mSearchQuery, so it can only run after onCreateView has found the query box.
         */
        void setData() {
            PatientDb phrDB = PatientDb.getInstance();
            // get details from database
            mData = phrDB.getDrugDetails(mSearchQuery.getText().toString());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports zero rows until the first query has filled mData.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View conView, ViewGroup arg2) {
            // Row views are reused, so every branch below sets both drugType and drugDesc to keep
            // old text from showing.
            if (conView == null) {
                conView = inflater.inflate(R.layout.list_item_search_presc, null);
            }
            TextView drugName = (TextView) conView.findViewById(R.id.drugName);
            drugName.setText(mData.get(position).getRefName());
            TextView drugType = (TextView) conView.findViewById(R.id.drugType);
            List<DrugDetails> drugs = mData.get(position).getDrugs();
            // A reference with no drugs shows blank type and description.
            if (drugs.size() > 0) {
            drugType.setText(drugs.get(0).getDrugType());

            // With several drugs their names are joined, e.g. drugs A and B give "{ A } { B } ".
            if (mData.get(position).getDrugs().size() > 1) {
                StringBuilder builder = new StringBuilder();
                for (DrugDetails drug : mData.get(position).getDrugs()) {
                    builder.append("{ ").append(drug.getName()).append(" } ");
                }
                TextView drugDesc = (TextView) conView.findViewById(R.id.drugDesc);
                drugDesc.setText(builder.toString());
            } else {
                List<DrugDetails.Schedule> s = mData.get(position).getDrugs().get(0).getSchedule();
                TextView drugDesc = (TextView) conView.findViewById(R.id.drugDesc);
                String str = "";
                if (s != null && s.size() > 0) {
                    // One drug shows its first schedule, e.g. "[ 1-0-0 ]  [ 1 month ]  [ NA ]",
                    // and "  More..." is added when there are further schedules.
                    str = "[ " + s.get(0).getFrequency() + " ]  [ " + s.get(0).getDuration() + " ]  [ " + s.get(0).getGuide() + " ]";
                    if (s.size() > 1) {
                        str = str + "  More...";
                    }
                    drugDesc.setText(str);
                } else {
                    drugDesc.setText("");
                }
            }
            } else {
                drugType.setText("");
                ((TextView) conView.findViewById(R.id.drugDesc)).setText("");
            }

            ((ImageView) conView.findViewById(R.id.imgDelete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the final value captured when the row was bound, and it is used
                    // again when the dialog is confirmed.
                    ConfirmDialog.show(activity,
                            "Delete?",
                            "Delete drug? \n[ " + mData.get(position).getRefName() + " ]",
                            false,
                            new ConfirmDialog.OnConfirmationListener() {
                                @Override
                                public void onConfirmedAll() {

                                }

                                @Override
                                public void onConfirmed() {
                                    // The delete goes to the sync service, then the row leaves the
                                    // in-memory list; the next setData reloads from PatientDb.
                                    deleteDrugInServer(mData.get(position));
                                    mData.remove(position);
                                    notifyDataSetChanged();
                                }
                            });
                }
            });
            return conView;
        }
    }
}
