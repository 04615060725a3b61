/*
 * Shows one drug's name, read-only, above an editable list of its dose schedules, and reports the
 * result to the host activity when the done button is pressed. newInstance packs the drug and
 * options into arguments, onCreate unpacks them, and onCreateView builds the views and hands the
 * drug's schedule list to a PrescriptionEditScheduleListAdapter, which edits that same list in
 * place. Either setData overload can later swap in another drug, but only after onCreateView,
 * since both use drugName and mAdapter. On done, the adapter's list is put into mDrugNew, and
 * mDrugOrig, mDrugNew and the module name go to the activity, which onAttach requires to implement
 * onDrugScheduleEditDoneListener.
 */
package com.alvenix.doctor.InPatient.phr.drugs;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DrugDetails;

import java.util.ArrayList;
import java.util.List;

public class DrugScheduleEditFragment extends Fragment {
    private static final String ARG_POS = "POS";
    private static final String ARG_PRESC = "PRESC";
    private static final String ARG_SHOW_DRUG = "DRUG_NAME";
    private static final String ARG_MODULE_NAME = "MODULE_NAME";
    /**
     * Set in onAttach; the done button is its only caller in this class.
     */
    private onDrugScheduleEditDoneListener mCallback;

    /**
     * Stays -1 unless the arguments or the three-argument setData supply a position;
     * getDataPosition returns it as is.
     */
    private int mPosition = -1;

    private DrugDetails mDrugOrig;
    /**
     * Read from the same argument as mDrugOrig, or set with it by setData; the done button puts
     * the adapter's current schedule list into this object.
     */
    private DrugDetails mDrugNew;
    private PrescriptionEditScheduleListAdapter mAdapter;

    private EditText drugName;
    private EditText drugUnitQty;
    private Spinner drugUnit;
    private ListView mSchduleList;
    private View searchContainer;
    private String mSearchedDrugName;

    boolean mIsNewDrug = false;
    boolean mShowDrugName = false;
    private String mModuleName;

    // Container Activity must implement this interface
    public interface onDrugScheduleEditDoneListener {
        public void onDrugScheduleEditDone(DrugDetails orig, DrugDetails edited, String moduleName);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (onDrugScheduleEditDoneListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onDrugScheduleEditDoneListener");
        }
    }

    /**
     * The default row written here is 1-0-1, two doses a day, one day, after food. The adapter
     * gets the drug's own list object, so rows added, removed or edited there change mDrugOrig's
     * schedule directly.
     */
    public void setData(DrugDetails drugDetails, boolean newDrug) {
        mDrugOrig = drugDetails;
        mDrugNew = drugDetails;
        mIsNewDrug = newDrug;
        mSearchedDrugName = drugDetails.getName();
        drugName.setText(drugDetails.getName());
        if (mDrugOrig.getSchedule() == null || mDrugOrig.getSchedule().size() == 0) {
            List<DrugDetails.Schedule> list = new ArrayList<>();
            DrugDetails.Schedule sc = new DrugDetails.Schedule();
            sc.setDuration("1 day");
            sc.setGuide("After food");
            sc.setFrequency("1-0-1");
            sc.setDailyCount(2);
            sc.setTotalCount(0);
            sc.setDays(1);
            list.add(sc);
            mDrugOrig.setSchedule(list);
        }
        mAdapter.setData(mDrugOrig, mDrugOrig.getSchedule());
    }

    /**
     * Unlike the two-argument overload, this one records the caller's position and adds no default
     * row, so a null schedule leaves the adapter with zero rows.
     */
    public void setData(DrugDetails drugDetails, int pos, boolean newDrug) {
        mDrugOrig = drugDetails;
        mDrugNew = drugDetails;
        mPosition = pos;
        mIsNewDrug = newDrug;
        drugName.setText(drugDetails.getName());
        mAdapter.setData(mDrugOrig, mDrugOrig.getSchedule());
    }

    /**
     * Copies the name field back into the drug and defaults an empty drug type to "tablet", the
     * same default onCreateView applies.
     */
    void fillPrescription() {
        mDrugOrig.setName(drugName.getText().toString());
        if ((mDrugOrig.getDrugType() == null) || (mDrugOrig.getDrugType().isEmpty()))
            mDrugOrig.setDrugType("tablet");
    }

    public int getDataPosition() {
        return mPosition;
    }

    /**
     * Calls fillPrescription first so the returned drug carries the current name text.
     */
    public DrugDetails getData() {
        fillPrescription();
        return mDrugOrig;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param p   DrugDetails.
     * @param pos Position.
     * @return A new instance of fragment DrugScheduleEditFragment.
     */
    public static DrugScheduleEditFragment newInstance(DrugDetails p, int pos, boolean shDrugName, String modName) {
        DrugScheduleEditFragment fragment = new DrugScheduleEditFragment();
        Bundle args = new Bundle();
        // Arguments are stored only for a non-null drug; otherwise the fragment has none and
        // onCreate leaves every field at its default.
        if (p != null) {
            args.putParcelable(ARG_PRESC, p);
            args.putInt(ARG_POS, pos);
            args.putBoolean(ARG_SHOW_DRUG, shDrugName);
            args.putString(ARG_MODULE_NAME, modName);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DrugScheduleEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both drug fields are read from the same ARG_PRESC entry.
        if (getArguments() != null) {
            mPosition = getArguments().getInt(ARG_POS);
            mDrugOrig = getArguments().getParcelable(ARG_PRESC);
            mDrugNew = getArguments().getParcelable(ARG_PRESC);
            mShowDrugName = getArguments().getBoolean(ARG_SHOW_DRUG);
            mModuleName = getArguments().getString(ARG_MODULE_NAME);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses drugName's window token, so it relies on onCreateView having already run, as it
        // does before this callback.
        closeKeyboard(getActivity(), drugName.getWindowToken());

    }

    @Override
    public void onStart() {
        super.onStart();
        closeKeyboard(getActivity(), drugName.getWindowToken());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_edit_prescription, container, false);
        drugName = (EditText) view.findViewById(R.id.drug);
        drugUnitQty = (EditText) view.findViewById(R.id.unitNum);
        drugUnit = (Spinner) view.findViewById(R.id.unit);

        ImageButton imbDone = (ImageButton) view.findViewById(R.id.save);
        imbDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's current list, including added or removed rows, becomes the edited
                // drug's schedule before the callback fires.
                mDrugNew.setSchedule(mAdapter.getData());
                mCallback.onDrugScheduleEditDone(mDrugOrig, mDrugNew, mModuleName);
            }
        });

        ImageButton imbAdd = (ImageButton) view.findViewById(R.id.add);
        imbAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new row gets the same counts as the setData default, but no guide text is set.
                DrugDetails.Schedule sc = new DrugDetails.Schedule();
                sc.setFrequency("1-0-1");
                sc.setDuration("1 day");
                sc.setDailyCount(2);
                sc.setTotalCount(0);
                sc.setDays(1);
                mAdapter.addData(sc);
            }
        });

        // The unit spinner is filled from the locally stored prescription config's list of drug
        // units.
        List dList = LocalStorage.getInstance().getPrescriptionConfig().getListDrugUnit();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, dList);
        drugUnit.setAdapter(adapter);
        mSchduleList = (ListView) view.findViewById(R.id.lstDrugSchedule);
        // The adapter exists only from here on, which is why both setData overloads require
        // onCreateView to have run.
        mAdapter = new PrescriptionEditScheduleListAdapter(getActivity());
        mSchduleList.setAdapter(mAdapter);

        drugName.setText(mDrugOrig.getName());
        // The name is shown but cannot be edited here; fillPrescription still copies its text
        // back.
        drugName.setEnabled(false);
        if ((mDrugOrig.getDrugType() == null) || (mDrugOrig.getDrugType().isEmpty()))
            mDrugOrig.setDrugType("tablet");
        // An empty or null schedule is not passed on, so the adapter keeps no list and shows no
        // rows.
        if ((mDrugOrig.getSchedule() != null) && (mDrugOrig.getSchedule().size() > 0)) {
            mAdapter.setData(mDrugOrig, mDrugOrig.getSchedule());
        }

        return view;
    }

    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        closeKeyboard(getActivity(), drugName.getWindowToken());
    }

    /**
     * Hides the soft keyboard for the given window; flag 0 requests no special hide behaviour.
     */
    public static void closeKeyboard(Context c, IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) c
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }

}
