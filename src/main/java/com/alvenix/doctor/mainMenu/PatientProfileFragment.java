/*
 * Shows one patient, loaded from LocalStorage, in a read-only panel and lets the user switch to an
 * edit panel, then saves the edits through UserProfileManager. Edits are collected into a separate
 * Patient, regReq, whose date of birth is seeded from the stored patient and changed by the date
 * picker, so cancel can restore it. On a successful save the returned patient replaces the shown
 * one, is written to PatientDb and redrawn, and isUpdated starts returning true for the hosting
 * activity. The hospital-specific patient ID is shown, edited and sent only when the doctor has a
 * local hospital.
 */
package com.alvenix.doctor.mainMenu;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.UserProfileManager;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class PatientProfileFragment extends Fragment {
    Doctor mDoctor;
    private Patient mPatient;
    private View view;
    private String mParam1;
    private String mParam2;
    private View readContainer;
    private View writeContainer;
    private ImageButton btnEdit;
    private ImageButton btnSave;
    private ImageButton btnCancel;
    /**
     * Created anew in each showWritableViews call; the date picker opens on it and writes the
     * chosen day into it.
     */
    private Calendar mDob;
    private Button btnDob;
    private TextView agetv;
    /**
     * Outgoing save request; between edit and save it holds only the pending date of birth, and
     * the other fields are filled from the form in savePatient.
     */
    private Patient regReq = new Patient();
    /**
     * Day, month and four-digit year separated by slashes, with US locale so digits do not depend
     * on the device language.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    /**
     * Doctor's hospital from LocalStorage; when null, the hospital ID is neither shown nor edited,
     * and no hospital is sent on save.
     */
    private Doctor.Hospital mLocHosp;

    /**
     * Becomes true after a successful save and is never reset.
     */
    private boolean mIsUpdated = false;

    public PatientProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PatientProfileFragment.
     */
    public static PatientProfileFragment newInstance() {
        PatientProfileFragment fragment = new PatientProfileFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read on every view creation. The other methods use mPatient without null checks, so a
        // patient must be stored before this screen opens.
        mPatient = LocalStorage.getInstance().getPatient();
        if(mPatient != null) {
            regReq.setDob(mPatient.getDob());
        }
        mDoctor = LocalStorage.getInstance().getDoctor();
        mLocHosp = LocalStorage.getInstance().getDoctorsHospital();
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_my_profile, container, false);

        readContainer = view.findViewById(R.id.patientContainerRead);
        writeContainer = view.findViewById(R.id.patientContainerWrite);

        btnEdit = (ImageButton)view.findViewById(R.id.btnEdit);
        btnSave = (ImageButton)view.findViewById(R.id.btnSave);
        btnCancel = (ImageButton)view.findViewById(R.id.btnCancel);

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWritableViews();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel drops a picked date by restoring the stored one; the other edit fields
                // are refilled from mPatient on the next showWritableViews.
                regReq.setDob(mPatient.getDob());
                showReadOnlyViews();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePatient();
            }
        });

        btnDob = (Button) view.findViewById(R.id.dob);
        agetv = (TextView) view.findViewById(R.id.age);
        btnDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.MONTH and the picker's month are both zero-based, so values pass
                // between them unchanged.
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year,
                                          int month, int day) {
                        mDob.set(Calendar.YEAR, year);
                        mDob.set(Calendar.MONTH, month);
                        mDob.set(Calendar.DAY_OF_MONTH, day);
                        btnDob.setText(sdf.format(mDob.getTime()));
                        // regReq keeps the picked date for savePatient, and the age label is
                        // recomputed from it.
                        regReq.setDob(mDob.getTime());
                        agetv.setText(Utils.getAgeInStrings(regReq.getDob()));
                    }
                }, mDob.get(Calendar.YEAR), mDob.get(Calendar.MONTH),
                        mDob.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // The screen always opens in read mode.
        showReadOnlyViews();
        return view;
    }

    /**
     * Hides the edit panel and buttons, then refills every read-only label from mPatient, so it
     * also shows the result of a save.
     */
    void showReadOnlyViews(){
        readContainer.setVisibility(View.VISIBLE);
        writeContainer.setVisibility(View.GONE);
        btnEdit.setVisibility(View.VISIBLE);
        btnSave.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        TextView tv = (TextView)view.findViewById(R.id.txtpatName);
        tv.setText(mPatient.getName());
        tv = (TextView)view.findViewById(R.id.txtPatId);
        tv.setText(mPatient.getId());


        // The labeled block lets break skip the hospital lookup when there is no local hospital or
        // no hospital list. The first entry with a matching hospital ID wins; if none matches, the
        // label keeps its earlier text.
        example:{
            if(mLocHosp == null) break example;
            List<Patient.PatHospital> hospitalList = mPatient.getHospitals();

            if(hospitalList == null) break example;
            for(Patient.PatHospital hosp : hospitalList){
                if(hosp.getHospId().equals(mLocHosp.getHospId())) {
                    tv = (TextView) view.findViewById(R.id.txtHospPatId);
                    tv.setText(hosp.getHospPatId());
                    break;
                }
            }
        }

        tv = (TextView)view.findViewById(R.id.txtGender);
        tv.setText(mPatient.getGender());
        tv = (TextView)view.findViewById(R.id.txtAccount);
        tv.setText(mPatient.getAccountId());

        tv = (TextView)view.findViewById(R.id.txtDob);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        // With no date of birth the label keeps its earlier text.
        if(mPatient.getDob() != null) {
            tv.setText(sdf.format(mPatient.getDob()));
        }

        tv = (TextView)view.findViewById(R.id.txtPhone);
        tv.setText(mPatient.getPhone());
        tv = (TextView)view.findViewById(R.id.txtAddress);
        tv.setText(mPatient.getAddress());
        tv = (TextView)view.findViewById(R.id.txtPlace);
        tv.setText(mPatient.getPlace());
        tv = (TextView)view.findViewById(R.id.txtState);
        tv.setText(mPatient.getState());
        tv = (TextView)view.findViewById(R.id.txtPincode);
        tv.setText(mPatient.getPincode());
    }

    /**
     * Shows the edit panel and fills its fields from mPatient, except the date button and picker,
     * which take regReq's date.
     */
    void showWritableViews(){
        readContainer.setVisibility(View.GONE);
        writeContainer.setVisibility(View.VISIBLE);
        btnEdit.setVisibility(View.GONE);
        btnSave.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
        ((EditText)view.findViewById(R.id.reg_phone)).setText(mPatient.getPhone());
        ((EditText)view.findViewById(R.id.reg_name)).setText(mPatient.getName());
        ((EditText)view.findViewById(R.id.email)).setText(mPatient.getAccountId());
        RadioButton rb = (RadioButton)view.findViewById(R.id.male);
        RadioButton rb1 = (RadioButton)view.findViewById(R.id.female);
        // Any gender other than "M" checks the female button.
        if(mPatient.getGender().equals("M")){
            rb.setChecked(true);
        } else{
            rb1.setChecked(true);
        }

        // Age here comes from the stored patient's date, while the button and picker below use
        // regReq's date.
        agetv.setText(Utils.getAgeInStrings(mPatient.getDob()));

        // Starts at the current time and moves to regReq's date if there is one, so the picker
        // opens on today when no date is known.
        mDob = Calendar.getInstance();
        if(regReq.getDob() != null){
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Button btn = (Button) view.findViewById(R.id.dob);
            btn.setText(sdf.format(regReq.getDob()));
            mDob.setTime(regReq.getDob());
        }

        ((EditText)getActivity().findViewById(R.id.address)).setText(mPatient.getAddress());
        ((EditText)getActivity().findViewById(R.id.place)).setText(mPatient.getPlace());
        ((EditText)getActivity().findViewById(R.id.pincode)).setText(mPatient.getPincode());

        Spinner mySpinner=(Spinner) getActivity().findViewById(R.id.spnState);

        ArrayAdapter<CharSequence> myAdap= ArrayAdapter.createFromResource(getActivity(),
                R.array.stateList, android.R.layout.simple_spinner_item);
        myAdap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mySpinner.setAdapter(myAdap);

        String state = mPatient.getState();
        // getPosition gives -1 for a state not in the stateList array; the spinner then keeps its
        // default selection.
        if(state != null && !state.isEmpty()) {
            int spinnerPosition = myAdap.getPosition(state);

            if (spinnerPosition >= 0) {
                mySpinner.setSelection(spinnerPosition);
            }
        }
        // Same lookup as in showReadOnlyViews, filling the editable hospital patient ID instead.
        example:{
            if (mLocHosp == null) break example;

            List<Patient.PatHospital> hospitalList = mPatient.getHospitals();
            if (hospitalList == null) break example;

            for (Patient.PatHospital hosp : hospitalList) {
                if (hosp.getHospId().equals(mLocHosp.getHospId())) {
                    ((EditText) getActivity().findViewById(R.id.editHospPatId)).setText(hosp.getHospPatId());
                    break;
                }
            }
        }
    }

    public void onButtonPressed(Uri uri) {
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
     * Wraps a date in a US-locale Calendar.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    /**
     * Checks name, then gender, then date of birth; each failure shows a toast and returns before
     * any request is sent. The location comes from the stored patient, or from Utils.getLocation
     * on the patient ID when it is null or empty.
     */
    void savePatient(){
        regReq.setId(mPatient.getId());
        Activity activity = getActivity();
        if(mPatient.getLocation() != null && !mPatient.getLocation().isEmpty()){
            regReq.setLocation(mPatient.getLocation());
        }else {
            regReq.setLocation(Utils.getLocation(mPatient.getId()));
        }
        EditText editText = (EditText) activity.findViewById(R.id.reg_phone);
        regReq.setPhone(editText.getText().toString());

        editText = (EditText) activity.findViewById(R.id.reg_name);
        // The trimmed check rejects names that are only spaces, but the untrimmed text is what
        // gets saved.
        if(editText.getText().toString().trim().isEmpty()){
            Toast.makeText(getActivity(), "Name can not be empty!", Toast.LENGTH_LONG).show();
            return;
        }

        regReq.setName(editText.getText().toString());
        editText = (EditText) activity.findViewById(R.id.email);
        regReq.setAccountId(editText.getText().toString());
        RadioButton rb = (RadioButton)activity.findViewById(R.id.male);
        RadioButton rb1 = (RadioButton)activity.findViewById(R.id.female);
        if(rb.isChecked()) {
            regReq.setGender("M");
        }else if(rb1.isChecked()) {
            regReq.setGender("F");
        }else{
            Toast.makeText(getActivity(), "Select Male or Female", Toast.LENGTH_LONG).show();
            return;
        }

        if(regReq.getDob() == null) {
            Toast.makeText(getActivity(), "Enter Date of Birth", Toast.LENGTH_LONG).show();
            return;
        }

        editText = (EditText) activity.findViewById(R.id.address);
        regReq.setAddress(editText.getText().toString());

        editText = (EditText) activity.findViewById(R.id.place);
        regReq.setPlace(editText.getText().toString());

        editText = (EditText) activity.findViewById(R.id.pincode);
        regReq.setPincode(editText.getText().toString());

        Spinner spinner = (Spinner) getActivity().findViewById(R.id.spnState);
        // The adapter is filled from stateList in showWritableViews, so an item is selected
        // whenever that array is not empty.
        regReq.setState(spinner.getSelectedItem().toString());

        // Stays null with no local hospital; otherwise it is built from mLocHosp plus the typed
        // ID, which may be empty.
        Patient.PatHospital hospital = null;
        if(mLocHosp != null) {
            editText = (EditText) activity.findViewById(R.id.editHospPatId);
            String hospPatId = editText.getText().toString();
            hospital = new Patient.PatHospital();
            hospital.setHospPatId(hospPatId);
            hospital.setName(mLocHosp.getName());
            hospital.setPlace(mLocHosp.getPlace());
            hospital.setHospId(mLocHosp.getHospId());
        }

        Doctor doc = LocalStorage.getInstance().getDoctor();
        // Runs asynchronously; the response is cast to Patient and becomes the shown patient. Both
        // callbacks dismiss the progress dialog, and only the success path sets mIsUpdated.
        UserProfileManager.getInstance().saveUser(regReq, doc, hospital, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                mPatient = (Patient)response;
                PatientDb.getInstance().updatePatient(mPatient, 1);
                showReadOnlyViews();
                mIsUpdated = true;
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Utils.dismissProgressDialog();
                Toast.makeText(getActivity(), "Error:"+errMsg,Toast.LENGTH_LONG).show();
            }
        });

        // Clears any earlier progress dialog before showing the saving one.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(getActivity(), "Saving...", "Saving patient details...");
    }

    /**
     * The activity polls this on back to choose its result.
     */
    public boolean isUpdated(){
        return mIsUpdated;
    }
}
