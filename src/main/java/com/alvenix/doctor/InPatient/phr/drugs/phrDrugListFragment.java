/*
 * Shows a list of drug details decoded from a JSON argument and lets the host edit, replace,
 * append to, clear or save the list as a named template. mDrugs is the single list used by the
 * adapter, the row click, the template dialog and the public mutators. Tapping a row sends that
 * drug and the module name to the host through OnDrugEditSelectedListener. Edited drugs come back
 * through onActivityResult and replace the entry at their index. Saving a template wraps the whole
 * list and a typed name in a DrugRef and starts DrugSyncService with ADD_DRUG.
 */
package com.alvenix.doctor.InPatient.phr.drugs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.InPatient.engine.phr.DrugRef;
import com.alvenix.doctor.InPatient.engine.phr.DrugSyncService;
import com.alvenix.doctor.InPatient.phr.IPDrugListAdapter;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link phrDrugListFragment.OnDrugEditSelectedListener} interface.
 * Use the {@link phrDrugListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class phrDrugListFragment extends Fragment {
    // the fragment initialization parameters
    private static final String DRUGLIST_JSON = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mDrugListJson;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private IPDrugListAdapter mDrugListAdapter;
    private String mModuleName;
    private static final String ARG_MODULE_NAME = "MODULE_NAME";
    /**
     * onActivityResult checks this request code; an edit screen must be started from this fragment
     * with it for its result to be applied.
     */
    private static final int MODIFY_DRUG = 3;
    private static final int ADD_DRUG = 2;
    /**
     * Date fields in the JSON argument must match this pattern, including milliseconds and the
     * literal T and Z, or parsing fails.
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .create();

    private ListView phrDrugList;
    private ImageButton saveRef;

    public interface OnDrugEditSelectedListener{
        public void onDrugScheduleEditRequest(DrugDetails dd, String moduleName);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            mCallback = (OnDrugEditSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDrugEditSelectedListener");
        }
    }

    /**
     * Never null once onCreate has run; this same list is passed to the adapter and returned by
     * getDrugList.
     */
    private List<DrugDetails> mDrugs = null;
    private OnDrugEditSelectedListener mCallback;

    public phrDrugListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 JSON list of drugs.
     * @param param2 Module name.
     * @return A new instance of fragment phrDrugListFragment.
     */
    public static phrDrugListFragment newInstance(String param1, String param2) {
        // The JSON list is stored under DRUGLIST_JSON and the module name under MODULE_NAME, so
        // onCreate can read both after the fragment is recreated.
        phrDrugListFragment fragment = new phrDrugListFragment();
        Bundle args = new Bundle();
        args.putString(DRUGLIST_JSON, param1);
        args.putString(ARG_MODULE_NAME, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDrugListJson = getArguments().getString(DRUGLIST_JSON);
            mModuleName = getArguments().getString(ARG_MODULE_NAME);
            if (mDrugListJson != null)
            {
                // The TypeToken subclass keeps the List<DrugDetails> element type, which erasure
                // would otherwise lose, so Gson builds DrugDetails objects.
                mDrugs = gson.fromJson(mDrugListJson, new TypeToken<List<DrugDetails>>(){}.getType());
            }
        }
        // No arguments, no JSON or a JSON null all leave an empty list, so later code can index
        // and add without null checks.
        if (mDrugs == null){
            mDrugs = new ArrayList<DrugDetails>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.fragment_phr_drug_list, container, false);
        saveRef = (ImageButton) v.findViewById(R.id.btnAddRef);
        phrDrugList = (ListView) v.findViewById(R.id.phr_drug_list);
        mDrugListAdapter = new IPDrugListAdapter(getActivity());
        phrDrugList.setAdapter(mDrugListAdapter);
        // The adapter gets the list the row click indexes, so positions match.
        mDrugListAdapter.setData(mDrugs);
        mDrugListAdapter.notifyDataSetChanged();
        phrDrugList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCallback.onDrugScheduleEditRequest(mDrugs.get(position), mModuleName);
            }
        });
        saveRef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving opens a dialog for the template name; the work happens in its YES
                // handler.
                templateNameDialog();
            }
        });
        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * YES sends mDrugs with the typed name to the sync service, and an empty name is accepted; NO
     * only closes the dialog.
     */
    void templateNameDialog(){

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Drug Template");
        alert.setMessage("Enter Drug Trumplate Name");
        final EditText input = new EditText(getActivity());
        // The input fills the dialog's content area.
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        alert.setView(input);
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = input.getText().toString();
                DrugRef dr = new DrugRef();
                dr.setDrugs(mDrugs);
                dr.setRefName(name);
                addDrugToServer(dr);
            }
        });

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d("devtag3", " On activity result");
        // The result carries "drug" and "position". The edited drug replaces the one at its
        // index, so its place in the list is kept. A missing position gives -1, and
        // set then throws.
        if(requestCode == MODIFY_DRUG) {
            if(resultCode == Activity.RESULT_OK){
                DrugDetails dd= data.getParcelableExtra("drug");
                int index = data.getIntExtra("position", -1);
                LogUtils.d("Devtag32", dd.getName() + " position " + index);
                // Replacing by index keeps the drug's place in the list, and the adapter is
                // refreshed with the same list.
                mDrugs.set(index, dd);
                mDrugListAdapter.setData(mDrugs);
                mDrugListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The reference goes to the service as an extra, and the "action" extra selects the add
     * operation.
     */
    void addDrugToServer(DrugRef ref){

        Intent intent = new Intent(getActivity(), DrugSyncService.class);
        intent.putExtra("action", "ADD_DRUG");
        intent.putExtra("DRUG_DETAILS", ref);
        getActivity().startService(intent);
    }

    /**
     * Returns the field itself, so later changes made through this fragment are seen by the
     * caller.
     */
    public List<DrugDetails> getDrugList(){
        return mDrugs;
    }

    /**
     * Uses the adapter without a check, so it must not be called before onCreateView.
     */
    public void resetDrugList() {
        mDrugs.clear();
        mDrugListAdapter.setData(mDrugs);
        mDrugListAdapter.notifyDataSetChanged();
    }

    /**
     * Ignored until onCreateView has built the adapter; afterwards the fragment keeps the caller's
     * list object, so the caller's later changes appear at the next refresh.
     */
    public void setDrugList(List<DrugDetails> drugs) {

        if (mDrugs != null) {
            if (mDrugListAdapter != null){
                mDrugs = drugs;
                mDrugListAdapter.setData(mDrugs);
                mDrugListAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Appends in the given order under the same guard; nothing is added before the adapter exists.
     */
    public void addDrug(List<DrugDetails> drugs) {
        if (mDrugs != null) {
            if (mDrugListAdapter != null){
                for(DrugDetails dd: drugs)
                {
                    mDrugs.add(dd);
                }
                mDrugListAdapter.setData(mDrugs);
                mDrugListAdapter.notifyDataSetChanged();
            }
        }

    }

}
