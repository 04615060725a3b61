/*
 * Shows one day's appointment slots in an expandable list and passes slot clicks and long-clicks
 * to the host activity. newInstance packs a position, a date and the appointment list into the
 * fragment arguments. onCreate and onCreateView read them back, build a PatientSlotListAdapter and
 * give it the appointments, the date and a search string. The search and cancel icons and
 * refresh() call setData again with new text or a new list. onAttach requires the activity to
 * implement OnPatientSelectListener, because the click handlers and the adapter report through
 * that callback.
 */
package com.alvenix.doctor.mainMenu;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.util.ArrayList;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass showing the patient slots of a day.
 * Activities that contain this fragment must implement the
 * {@link PatientSlotsFragment.OnPatientSelectListener} interface
 * to handle interaction events.
 * Use the {@link PatientSlotsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PatientSlotsFragment extends Fragment {
    private static final String TAG = "Alex112:PatientSlotsFragment";
    private static final String ARG_DATE = "DATE";
    private static final String ARG_APPO = "APPO";
    private static final String ARG_VIEW_OPTION = "VIEW OPTION";

    private static final String ARG_POS = "POS";
    private boolean searchEmpty = false;


    /*
         * returns an instance of PatientSlotsFragment
         * and saves argument to it.
         */
    public static PatientSlotsFragment newInstance(int pos, long date, ArrayList<DoctorAppointment> appos) {
        // appos must be non-null here, since its size is logged before anything is stored.
        LogUtils.d(TAG, "Alex newInstance called " + new Date(date) + "Poistion: " + pos + "appo size:" + appos.size());
        PatientSlotsFragment fragment = new PatientSlotsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DATE, date);
        args.putInt(ARG_POS, pos);
        args.putParcelableArrayList(ARG_APPO, appos);
        // The arguments bundle is kept by the framework across recreation, which is why onCreate
        // and onCreateView read the date and list from it.
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Shared with the adapter through every setData call; refresh() replaces it with a new list.
     */
    private ArrayList<DoctorAppointment> mAppointments;
    /**
     * The day shown; it is passed to the adapter with each setData call and written out in
     * onSaveInstanceState.
     */
    private Date mDate;
    /**
     * Position given to newInstance, read back from the arguments and exposed through getPos().
     */
    private int mPos;
    private ExpandableListView mListPatientSlots;
    private EditText editSearch;
    private PatientSlotListAdapter mAdapter;
    /**
     * Set in onAttach; used by both list listeners and handed to the adapter in onCreateView.
     */
    private OnPatientSelectListener mCallback;


    /*
     * This is a mandatory empty constructor
     * if we don't see this, compiler would
     * have provided one anyway - no harm in
     * providing yourself.
     */

    public PatientSlotsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments exist, as they do when the fragment is built through newInstance;
        // otherwise this throws before the null check below.
        mPos = getArguments().getInt(ARG_POS);

        LogUtils.d(TAG, "Alex onCreate called. Position : " + mPos);
        if (savedInstanceState != null) {
            // Being recreated: the date and appointments are still taken from the arguments
            long dateInMs = getArguments().getLong(ARG_DATE);
            // A stored value of -1 means no date, and the current time is used instead; -1 is the
            // value onSaveInstanceState writes when mDate is null.
            if (dateInMs != -1) {
                mDate = new Date(dateInMs);
                LogUtils.d(TAG, "Alex onCreate received date from savedInstanceState " + mDate);
            } else {
                mDate = new Date();
                LogUtils.e(TAG, "Alex onCreate: Setting current date" + mDate);
            }
            mAppointments = getArguments().getParcelableArrayList(ARG_APPO);

        } else if (getArguments() != null) {
            mDate = new Date(getArguments().getLong(ARG_DATE));
            LogUtils.d(TAG, "Alex onCreate received date from arguments " + mDate);
            mAppointments = getArguments().getParcelableArrayList(ARG_APPO);

        }

        // Throws if the arguments held no appointment list, so the list is required.
        LogUtils.d(TAG, "Alex onCreate mAppointments size" + mAppointments.size());

    }

    public int getPos() {
        return mPos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout inf = (LinearLayout) inflater.inflate(R.layout.fragment_patient_slots, container, false);
        mListPatientSlots = (ExpandableListView) inf.findViewById(R.id.slot_list);
        mPos = getArguments().getInt(ARG_POS);

        if (savedInstanceState != null) {
            // get date
            long dateInMs = getArguments().getLong(ARG_DATE);
            if (dateInMs != -1) {
                // got date - parse it.
                mDate = new Date(dateInMs);
                LogUtils.d(TAG, "Alex onCreateView received date from savedInstanceState " + mDate + ": " + mPos);
            } else {
                mDate = new Date();
                LogUtils.e(TAG, "Alex onCreateView: Setting current date " + mDate + ": " + mPos);
            }
            mAppointments = getArguments().getParcelableArrayList(ARG_APPO);

        }
        LogUtils.d(TAG, "onCreateView: mAppointments size :" + mAppointments.size());


        // The adapter gets the activity, the selection callback and the list view it fills.
        mAdapter = new PatientSlotListAdapter(getActivity(), mCallback, mListPatientSlots);
        mListPatientSlots.setAdapter(mAdapter);
        String strSearchData = "";
        // The first fill uses an empty search string, the same value the cancel icon uses.
        mAdapter.setData(mAppointments, mDate, strSearchData);

        mListPatientSlots.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view,
                                        int groupPosition, int childPosition,
                                        long id) {
                LogUtils.d(TAG, "Alex onChildClick " + groupPosition + ":" + childPosition);
                // mark as selected
                view.setSelected(true);
                DoctorAppointment.Slot s = (DoctorAppointment.Slot) mAdapter.getChild(groupPosition, childPosition);
                // A stored patient record from PatientDb is preferred; only when the lookup
                // returns null is a Patient built from the slot's own fields.
                Patient patient = PatientDb.getInstance().getPatientById(s.getPatId());
                if (patient == null) {
                    patient = createPatientFromSlot(s);
                }
                // The patient is stored as current in LocalStorage before the callback runs, so
                // the host can read it there.
                LocalStorage.getInstance().setPatient(patient);

                // Date.getYear() counts years since 1900, so adding 1900 gives the calendar year.
                // A consulted time in 2023 gives 123 + 1900 = 2023 > 1980 and takes the first
                // branch. A consulted time in 1970 gives 1970, which fails the test and is treated
                // as not consulted.
                if (s.getConsultedTime() != null && s.getConsultedTime().getYear() + 1900 > 1980) {
                    // this is an old appointment.
                    mCallback.onPatientSelected(patient, null, null,"",0);
                } else {
                    // For slots not yet consulted, the slot id, scheduled time, notes and slot
                    // number go to the host along with the patient.
                    mCallback.onPatientSelected(patient, s.getId(), s.getScheduledTime(),s.getPatNotes(),s.getSlotNum());
                }

                // Returning false tells the list the click was not consumed, so its default
                // child-click handling still runs.
                return false;
            }
        });


        mListPatientSlots.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int pos, long id) {

                long xx;
                // The id is decoded as a packed position. Only child rows go on to cancellation;
                // group rows fall through and return false.
                xx = ExpandableListView.getPackedPositionType(id);
                if (xx == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPos = ExpandableListView.getPackedPositionGroup(id);
                    int childPos = ExpandableListView.getPackedPositionChild(id);
                    DoctorAppointment.Slot s = (DoctorAppointment.Slot) mAdapter.getChild(groupPos, childPos);
                    // Unlike a normal click, this always builds the patient from the slot fields
                    // and never consults PatientDb.
                    Patient patient = createPatientFromSlot(s);

                    mCallback.onPatientSlotCancelled(patient, s);
                    // Returning true consumes the long press, so no click event follows it.
                    return true;
                }
                return false;
            }
        });

        editSearch = (EditText) inf.findViewById(R.id.editSearch);
        if (editSearch != null) {
            // Focus goes to the search box, and hideKeyboard at the end of onCreateView then
            // closes any soft keyboard that opened.
            editSearch.requestFocus();

        }
        ImageView imgSearch = (ImageView) inf.findViewById(R.id.imgSearch);


        imgSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                String strSearchData = "";
                if (editSearch != null) {
                    strSearchData = editSearch.getText().toString();
                }
                LogUtils.d("Alex88888", "Patient slot list adapter setData  searchBtn Called from setOnClickListener");
                // Reloads the same appointments and date with the typed text, leaving
                // mAppointments unchanged.
                mAdapter.setData(mAppointments, mDate, strSearchData);
                Utils.dismissProgressDialog();

            }

        });

        ImageView imgCancel = (ImageView) inf.findViewById(R.id.imgCancel);

        imgCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (editSearch != null) {
                    // Clears the box, then reloads with an empty search string, as on first
                    // display.
                    editSearch.setText("");
                }
                String strSearchData = "";
                LogUtils.d("Alex88888", "Patient slot list adapter setData  Called from imgCancel setOnClickListener");
                mAdapter.setData(mAppointments, mDate, strSearchData);


            }
        });

        // With null, the view that currently has focus in the activity is used. If nothing has
        // focus, no keyboard call is made.
        hideKeyboard(null);

        return inf;
    }

    private void hideKeyboard(View v) {
        View view = v;
        if (view == null) {
            view = getActivity().getCurrentFocus();
        }
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag value 0 requests no special hide behaviour.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.d(TAG, "onSaveInstanceState called");
        if (mDate != null) {
            LogUtils.d(TAG, "onSaveInstanceState saving date ");
            outState.putLong(ARG_DATE, mDate.getTime());
        } else {
            LogUtils.e(TAG, "onSaveInstanceState: mDate is null");
            // -1 marks a missing date, matching the check done when the date is read back.
            outState.putLong(ARG_DATE, -1);
        }
        outState.putParcelableArrayList(ARG_APPO, mAppointments);
    }

    // Container Activity must implement this interface
    public interface OnPatientSelectListener {
        public void onPatientSelected(Patient pat, String id, Date scheduledTime, String notes,int slotNum);

        public void onSelectedPatientMarkDelete(DoctorAppointment appo, DoctorAppointment.Slot slot);

        public void onAllPatientsCancelled(DoctorAppointment appo);

        public void onAllPatientsMarkDeleted(DoctorAppointment appo);

        public void onAppointmentMessage(DoctorAppointment appo);

        public void onPatientSlotCancelled(Patient pat, DoctorAppointment.Slot slot);

        public void onPatientStausChange(DoctorAppointment appo, DoctorAppointment.Slot slot, String status);
    }

    public void refresh(ArrayList<DoctorAppointment> appos
    ) {

        LogUtils.d(TAG, "Alex refresh called" + mDate);

        // Before onCreateView has created the adapter, the new list is dropped and mAppointments
        // keeps its old value.
        if (mAdapter != null) {
            mAppointments = appos;
            String strSearchData = "";
            if (editSearch != null) {
                // The text currently in the search box is reused, so a refresh applies the current
                // search instead of clearing it.
                strSearchData = editSearch.getText().toString();
            }
            searchEmpty = true;

            LogUtils.d("Alex88888", "Patient slot list adapter setData  Called from refresh");
            mAdapter.setData(mAppointments, mDate, strSearchData);
            // Notifies the list after setData so rows are redrawn with the new list.
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Copies only id, address, date of birth, name, gender and phone from the slot; other Patient
     * fields keep their defaults.
     */
    Patient createPatientFromSlot(DoctorAppointment.Slot s) {
        Patient patient = new Patient();
        patient.setId(s.getPatId());
        patient.setAddress(s.getPatAddress());
        patient.setDob(s.getPatDOB());

        patient.setName(s.getPatName());
        patient.setGender(s.getPatGender());
        patient.setPhone(s.getPatPhone());
        return patient;
    }

    // This event fires 1st, before creation of fragment or any views
    // The onAttach method is called when the Fragment instance is associated with an Activity.
    // This does not mean the Activity is fully initialized.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a message naming the
            // activity, not later at the first click.
            mCallback = (OnPatientSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPatientSelectListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    public void onButtonPressed(Uri uri) {
    }

    private void expandAllGroups() {
        // Needs mAdapter to be set, so it can only run after onCreateView; it expands indexes 0 to
        // getGroupCount() - 1.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mListPatientSlots.expandGroup(i);
        }
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        // The new date is used on the next search, cancel or refresh call and by
        // onSaveInstanceState; the list is not redrawn at once.
        mDate = date;
    }






}
