/*
 * A fragment for editing one prescribed drug: its name, its dosage form chosen by radio buttons,
 * and a list of dosing schedules shown through PrescriptionEditScheduleListAdapter. newInstance
 * packs the drug, its position and a name flag into arguments, and onCreate reads them back. A
 * position of -1 starts a fresh tablet with one default schedule; any other position opens an
 * existing drug with its name locked. The host activity must implement OnPrescriptionSaveListener,
 * and its floating action button appends schedules. Callers read the edited drug back through
 * getData, which first copies the typed name into it.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.Prescription;
import com.alvenix.doctor.engine.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PrescriptionEditFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    private static final String ARG_PRESC = "PRESC";
    private static final String ARG_SHOW_DRUG = "DRUG_NAME";
    private static final String ARG_POS = "POS";

    private EditText drugName;
    private RadioGroup drugType;
    private EditText drugUnitQty;
    private Spinner drugUnit;
    /**
     * The drug being edited; the adapter keeps a reference to the same object and its schedule
     * list and changes them in place.
     */
    private DrugDetails mPrescription;
    private String mSearchedDrugName;
    private ListView mSchduleList;
    private PrescriptionEditScheduleListAdapter mAdapter;
    private View searchContainer;

    private OnPrescriptionSaveListener mCallback;
    /**
     * A value of -1 means a new drug; any other value is the drug's index in the caller's list and
     * is returned unchanged by getDataPosition.
     */
    private int mPosition = -1;
    boolean mIsNewDrug = false;
    private RadioButton rbTab;
    private RadioButton rbSyrup;
    private RadioButton rbInj;
    private RadioButton rbDrop;
    private RadioButton rbOthers;

    /**
     * Replaces the edited drug after the view exists, because it writes to drugName and mAdapter,
     * which onCreateView creates.
     */
    public void setData(DrugDetails drug, boolean isNewDrug) {
        mPrescription = drug;
        mIsNewDrug = isNewDrug;
        mSearchedDrugName = drug.getName();

        drugName.setText(drug.getName());

        // Guarantees at least one schedule. The default "1-0-1" gives 2 doses a day for 1 day, and
        // the total count starts at 0.
        if (mPrescription.getSchedule() == null || mPrescription.getSchedule().size() == 0) {
            List<DrugDetails.Schedule> datas = new ArrayList<>();
            DrugDetails.Schedule data = new DrugDetails.Schedule();
            data.setDuration("1 day");
            data.setGuide("NA");
            data.setFrequency("1-0-1");
            data.setDailyCount(2);
            data.setTotalCount(0);
            data.setDays(1);
            datas.add(data);
            mPrescription.setSchedule(datas);
        }
        // Checks the form's radio button before the adapter rebinds, so the rows and the buttons
        // show the same drug.
        setDrugTypeChecked();
        mAdapter.setData(mPrescription, mPrescription.getSchedule());
    }

    /**
     * Maps the stored type to a radio button using Utils.EqualsUpper. For example, "Syrup" selects
     * the syrup button, any other non-null text selects Others, and a null type checks nothing.
     */
    void setDrugTypeChecked() {
        if (mPrescription == null) return;

        String type = mPrescription.getDrugType();
        RadioButton rbSel = null;
        if (type != null) {
            if (Utils.EqualsUpper(type, "TABLET")) {
                rbSel = rbTab;
            } else if (Utils.EqualsUpper(type, "SYRUP")) {
                rbSel = rbSyrup;
            } else if (Utils.EqualsUpper(type, "INJECTION")) {
                rbSel = rbInj;
            } else if (Utils.EqualsUpper(type, "DROPS")) {
                rbSel = rbDrop;
            } else {
                rbSel = rbOthers;
            }
        }

        if (rbSel != null) {
            rbSel.setChecked(true);
        }
    }

    /**
     * Unlike the two-argument setData, this version also records the list position and keeps the
     * drug's schedules as they are, without adding a default one.
     */
    public void setData(DrugDetails drug, int position, boolean isNewDrug) {
        mPrescription = drug;
        mPosition = position;
        mIsNewDrug = isNewDrug;

        drugName.setText(drug.getName());

        setDrugTypeChecked();
        mAdapter.setData(mPrescription, mPrescription.getSchedule());
    }

    /**
     * Copies the trimmed name from the field into the drug and falls back to "tablet" when no type
     * is set.
     */
    void fillPrescription() {
        mPrescription.setName(drugName.getText().toString().trim());

        if (mPrescription.getDrugType() == null || mPrescription.getDrugType().isEmpty()) {
            mPrescription.setDrugType("tablet");
        }
    }

    public int getDataPosition() {
        return mPosition;
    }

    /**
     * Calls fillPrescription first so that the returned drug carries the name as it is currently
     * typed.
     */
    public DrugDetails getData() {
        fillPrescription();
        return mPrescription;
    }

    /**
     * The argument is ignored; the result is whatever flag the last setData call stored.
     */
    public boolean isNewDrug(DrugDetails drug) {
        return mIsNewDrug;
    }

    boolean mShowDrugName = false;

    public PrescriptionEditFragment() {
        // Required empty public constructor
    }

    public interface OnPrescriptionSaveListener {
        void onPrescriptionAdded(Prescription prescription);

        void onPrescriptionUpdated(Prescription prescription);

        void onPrescriptionSearch(String drugName);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param drug The drug details that is either being added or updated.
     * @param position Position of the drug in the list, or -1 for a new drug.
     * @param showDrugName Whether the drug name should be shown.
     * @return A new instance of fragment PrescriptionEditFragment.
     */
    public static PrescriptionEditFragment newInstance(DrugDetails  drug, int position, boolean showDrugName) {
        // When drug is null no arguments are attached, so onCreate keeps mPosition at -1 and
        // builds a new drug.
        PrescriptionEditFragment fragment = new PrescriptionEditFragment();
        Bundle args = new Bundle();
        if (drug != null) {
            args.putParcelable(ARG_PRESC, drug);
            args.putInt(ARG_POS, position);
            args.putBoolean(ARG_SHOW_DRUG, showDrugName);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Overwrites the -1 default with the position passed to newInstance.
            mPosition = getArguments().getInt(ARG_POS);
            mPrescription = getArguments().getParcelable(ARG_PRESC);
            mShowDrugName = getArguments().getBoolean(ARG_SHOW_DRUG);
        }

        // New-drug path: any drug passed in is replaced by a tablet with one default schedule.
        // mCallback is already set here because onAttach runs before onCreate.
        if (mPosition == -1) {
            mPrescription = new DrugDetails();
            mPosition = -1;
            List<DrugDetails.Schedule> datas = new ArrayList<>();
            DrugDetails.Schedule data = new DrugDetails.Schedule();
            data.setDuration("1 day");
            data.setGuide("NA");
            data.setFrequency("1-0-0-1");
            data.setDailyCount(2);
            data.setTotalCount(0);
            data.setDays(1);
            datas.add(data);
            mPrescription.setSchedule(datas);
            mPrescription.setDrugType("tablet");
            mCallback.onPrescriptionSearch("");
        }
    }

    /**
     * Hides the soft keyboard for the window that owns the given token.
     */
    public static void closeKeyboard(Context c, IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same keyboard hiding repeats in onStart and onResume. Each of these runs after
        // onCreateView, so drugName already exists.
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
        final LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.fragment_edit_prescription, container, false);
        drugName = (EditText) ll.findViewById(R.id.drug);
        drugType = (RadioGroup) ll.findViewById(R.id.drugType);
        drugUnitQty = (EditText) ll.findViewById(R.id.unitNum);

        drugUnit = (Spinner) ll.findViewById(R.id.unit);
        // The unit choices come from the prescription configuration in LocalStorage.
        List<String> list = LocalStorage.getInstance().getPrescriptionConfig().getListDrugUnit();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, list);
        drugUnit.setAdapter(adapter);

        mSchduleList = (ListView) ll.findViewById(R.id.lstDrugSchedule);
        mAdapter = new PrescriptionEditScheduleListAdapter(getActivity());
        mSchduleList.setAdapter(mAdapter);

        // Editing an existing drug: name is fixed, type and schedules are editable
        if (mPosition != -1) {
            // When an existing drug is edited, its name is shown but cannot be changed; only its
            // type and schedules can be edited.
            drugName.setText(mPrescription.getName());
            drugName.setEnabled(false);

            // Uses the same "tablet" fallback as fillPrescription, so a radio button is checked
            // even when no type was stored.
            if (mPrescription.getDrugType() == null || mPrescription.getDrugType().isEmpty()) {
                mPrescription.setDrugType("tablet");
            }

            // The radio buttons are looked up only on this path, and setDrugTypeChecked selects
            // among them.
            rbTab = (RadioButton) ll.findViewById(R.id.drugTab);
            rbSyrup = (RadioButton) ll.findViewById(R.id.drugSyrup);
            rbInj = (RadioButton) ll.findViewById(R.id.drugInjection);
            rbDrop = (RadioButton) ll.findViewById(R.id.drugDrop);
            rbOthers = (RadioButton) ll.findViewById(R.id.drugOthers);

            setDrugTypeChecked();

            // Turns the label of the checked button into the stored lowercase type. For example,
            // "INJ" becomes "injection", and a label not listed here leaves the type unchanged.
            drugType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton rb = (RadioButton) ll.findViewById(checkedId);
                    String type = rb.getText().toString();
                    if (type.equals("TAB")) {
                        mPrescription.setDrugType("tablet");
                    } else if (type.equals("SSPN")) {
                        mPrescription.setDrugType("sspn");
                    } else if (type.equals("SYRUP")) {
                        mPrescription.setDrugType("syrup");
                    } else if (type.equals("INJ")) {
                        mPrescription.setDrugType("injection");
                    } else if (type.equals("DROP")) {
                        mPrescription.setDrugType("drops");
                    } else if (type.equals("OTHERS")) {
                        mPrescription.setDrugType("others");
                    }
                    // Passes the drug to the adapter again so that later frequency dialogs tag new
                    // entries with the current type.
                    mAdapter.setPrescription(mPrescription);
                }
            });

            // Binds the schedules only when some exist.
            if (mPrescription.getSchedule() != null && mPrescription.getSchedule().size() > 0) {
                mAdapter.setData(mPrescription, mPrescription.getSchedule());
            }
        }

        // The button belongs to the host activity's layout, not this fragment's. Each click
        // appends a schedule with the "1-0-1" frequency (2 doses a day for 1 day) to the adapter's
        // list.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrugDetails.Schedule schedule = new DrugDetails.Schedule();
                schedule.setFrequency("1-0-1");
                schedule.setDuration("1 day");
                schedule.setDailyCount(2);
                schedule.setTotalCount(0);
                schedule.setDays(1);
                mAdapter.addData(schedule);
            }
        });

        return ll;
    }

    @Override
    public void onResume() {
        super.onResume();

        closeKeyboard(getActivity(), drugName.getWindowToken());
    }

    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onAttach(Activity activity) {
        // Fails at attach time if the host cannot receive the add, update and search callbacks.
        super.onAttach(activity);
        try {
            mCallback = (OnPrescriptionSaveListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPrescriptionSaveListener");
        }
    }
}
