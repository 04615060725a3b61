/*
 * Provides a form for defining a recurring block of appointment slots: a date range, a daily time
 * window, a hospital, fees, a start token, a cut-off value and weekdays. onCreate rebuilds the
 * preferred start and end instants from the arguments and lists the hospital names of the locally
 * stored doctor. onCreateView binds the widgets, seeds four Calendar fields from the preferred
 * instants and routes the picker buttons through onClick. The save button fills an
 * AppointmentCreateRequest and checks it step by step, showing an alert and stopping at the first
 * failed check. A request that passes every check goes to the host activity captured in onAttach,
 * so attachment must happen before any save click.
 */
package com.alvenix.doctor.calender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.Hospital;
import com.alvenix.doctor.engine.json.AppointmentCreateRequest;
import com.alvenix.doctor.engine.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CalenderEditFragment.OnSlotSaveListener} interface
 * to handle interaction events.
 * Use the {@link CalenderEditFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CalenderEditFragment extends Fragment implements View.OnClickListener {
  private static final String TAG = "SlotEditFragment";

  /**
   * Bundle keys for the fragment arguments, which onCreate reads back.
   */
  private static final String ARG_TIME_FROM = "TIME_FROM";
  private static final String ARG_TIME_TO = "TIME_TO";
  private static final String ARG_HOSP_ID = "HOSP_ID";

  private Button btnFromDate, btnToDate, btnFromTime, btnToTime;

  /**
   * Preferred start and end instants; onCreateView uses them to seed the four Calendar fields
   * below.
   */
  private Date mPrefTimeFrom, mPrefTimeTo;
  private String mHospId;
  /**
   * Shared by the initial button labels and the picker callbacks, so every label uses the same day
   * and 24-hour time patterns.
   */
  private SimpleDateFormat sdfDate, sdfTime;
  private EditText mEditConsFees;
  private CheckBox mChkVisibleToPatients;
  private CheckBox mPrioritySlots;
  private EditText mEditStartToken;
  private EditText mSlotClosingTime;

  private OnSlotSaveListener mCallback;


  /**
   * mFromTime and mToTime keep the full preferred instant and only have their hour and minute
   * changed by the time pickers. mFromDate and mToDate hold a day at midnight. All four are null
   * until onCreateView runs, and the picker methods read them directly.
   */
  Calendar mFromDate, mToDate, mFromTime, mToTime;

  private Spinner mSpinner;
  /**
   * Names are added in the same order as mDoctor.getHospitals(), so a spinner position can index
   * that list directly when saving.
   */
  private List<String> mHospitalList ;
  Doctor mDoctor;
  /**
   * Hospital held in LocalStorage; it supplies the default hospital fields of the request and the
   * initial spinner selection.
   */
  private Hospital mLocHosp;

  /**
   * Routes clicks from the four picker buttons to their dialogs; clicks from any other view id are
   * ignored.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnTimeFrom:
        getFromTime();
        break;
      case R.id.btnTimeTo:
        getToTime();
        break;
      case R.id.btnDateFrom:
        getFromDate();
        break;
      case R.id.btnDateTo:
        getToDate();
        break;
    }

  }


  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param timeFrom preferred start time
   * @param timeTo preferred end time
   * @param hospId not used
   * @param booked not used
   * @return A new instance of fragment CalenderEditFragment.
   */
  public static CalenderEditFragment newInstance(Date timeFrom, Date timeTo, String hospId, List<DoctorAppointment> booked) {
    // Stores both instants as epoch milliseconds, so a null timeFrom or timeTo throws a
    // NullPointerException at getTime().
    CalenderEditFragment fragment = new CalenderEditFragment();
    Bundle args = new Bundle();
    args.putLong(ARG_TIME_FROM, timeFrom.getTime());
    args.putLong(ARG_TIME_TO, timeTo.getTime());
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // Rebuilds the Date objects from the stored milliseconds; the fragment keeps no other copy
      // of the caller's dates.
      mPrefTimeFrom = new Date(getArguments().getLong(ARG_TIME_FROM));
      mPrefTimeTo = new Date(getArguments().getLong(ARG_TIME_TO));
      mHospId = getArguments().getString(ARG_HOSP_ID);
    }

    // Both formatters use the device's default locale and time zone, the same zone
    // Calendar.getInstance() uses below.
    sdfDate = new SimpleDateFormat("dd/MMM/yy");
    sdfTime = new SimpleDateFormat("HH:mm");

    // LocalStorage must already hold a doctor, because getHospitals() is called on it immediately.
    mDoctor = LocalStorage.getInstance().getDoctor();
    mLocHosp = LocalStorage.getInstance().getHospital();
    mHospitalList = new ArrayList<>();
    List<Doctor.Hospital> hList = mDoctor.getHospitals();
    for (int i=0; i<hList.size(); i++) {
      mHospitalList.add(hList.get(i).getName());
    }
  }

  /**
   * Opens the picker on mFromDate's current day. The callback changes only year, month and day, so
   * the midnight time set in onCreateView stays, and it refreshes the button label.
   */
  void getFromDate() {
    new DatePickerDialog(this.getActivity(), new DatePickerDialog.OnDateSetListener() {

      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear,
                            int dayOfMonth) {
        mFromDate.set(Calendar.YEAR, year);
        mFromDate.set(Calendar.MONTH, monthOfYear);
        mFromDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        btnFromDate.setText(sdfDate.format(mFromDate.getTime()));
      }
    }, mFromDate.get(Calendar.YEAR), mFromDate.get(Calendar.MONTH),
            mFromDate.get(Calendar.DAY_OF_MONTH)).show();

  }

  /**
   * Same as getFromDate, but for mToDate and its button.
   */
  void getToDate() {
    new DatePickerDialog(this.getActivity(), new DatePickerDialog.OnDateSetListener() {

      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear,
                            int dayOfMonth) {
        mToDate.set(Calendar.YEAR, year);
        mToDate.set(Calendar.MONTH, monthOfYear);
        mToDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        btnToDate.setText(sdfDate.format(mToDate.getTime()));
      }
    }, mToDate.get(Calendar.YEAR), mToDate.get(Calendar.MONTH),
            mToDate.get(Calendar.DAY_OF_MONTH)).show();
  }

  /**
   * Opens a 24-hour time picker (the final true) seeded from mFromTime. Only hour and minute
   * change, so the date part and the seconds of the preferred instant are kept.
   */
  void getFromTime() {

    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mFromTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mFromTime.set(Calendar.MINUTE, minute);
        btnFromTime.setText(sdfTime.format(mFromTime.getTime()));
      }
    }, mFromTime.get(Calendar.HOUR_OF_DAY), mFromTime.get(Calendar.MINUTE), true);

    timePickerDialog.show();
  }

  /**
   * Same as getFromTime, but for mToTime and its button.
   */
  void getToTime() {

    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mToTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mToTime.set(Calendar.MINUTE, minute);
        btnToTime.setText(sdfTime.format(mToTime.getTime()));
      }
    }, mToTime.get(Calendar.HOUR_OF_DAY), mToTime.get(Calendar.MINUTE), true);

    timePickerDialog.show();
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    final ScrollView view = (ScrollView) inflater.inflate(R.layout.fragment_edit_slot, container, false);
    btnFromDate = (Button) view.findViewById(R.id.btnDateFrom);
    btnToDate = (Button) view.findViewById(R.id.btnDateTo);
    btnFromTime = (Button) view.findViewById(R.id.btnTimeFrom);
    btnToTime = (Button) view.findViewById(R.id.btnTimeTo);
    mEditConsFees = (EditText) view.findViewById(R.id.consFees);

    btnFromTime.setOnClickListener(this);
    btnToTime.setOnClickListener(this);
    btnFromDate.setOnClickListener(this);
    btnToDate.setOnClickListener(this);

    mChkVisibleToPatients = (CheckBox)view.findViewById(R.id.visibleToPatients);
    mPrioritySlots = (CheckBox)view.findViewById(R.id.priortySlot);

    mEditStartToken = (EditText) view.findViewById(R.id.startToken);
    mSlotClosingTime = (EditText) view.findViewById(R.id.closeTokenBefore);

    // The time calendars start at the full preferred instants, and their labels show only hour and
    // minute.
    mFromTime = Calendar.getInstance();
    mFromTime.setTime(mPrefTimeFrom);
    btnFromTime.setText(sdfTime.format(mFromTime.getTime()));

    mToTime = Calendar.getInstance();
    mToTime.setTime(mPrefTimeTo);
    btnToTime.setText(sdfTime.format(mToTime.getTime()));

    // mFromDate is cut back to midnight of the preferred start day, so later day differences are
    // whole days.
    mFromDate = Calendar.getInstance();
    mFromDate.setTime(mPrefTimeFrom);
    mFromDate.set(Calendar.HOUR_OF_DAY, 0);
    mFromDate.set(Calendar.MINUTE, 0);
    mFromDate.set(Calendar.SECOND, 0);
    mFromDate.set(Calendar.MILLISECOND, 0);
    String strDate = sdfDate.format(mFromDate.getTime());
    btnFromDate.setText(strDate);

    mToDate = Calendar.getInstance();
    // mToDate is also seeded from mPrefTimeFrom, so both date buttons start on the same day.
    mToDate.setTime(mPrefTimeFrom);
    mToDate.set(Calendar.HOUR_OF_DAY, 0);
    mToDate.set(Calendar.MINUTE, 0);
    mToDate.set(Calendar.SECOND, 0);
    mToDate.set(Calendar.MILLISECOND, 0);
    btnToDate.setText(sdfDate.format(mToDate.getTime()));


    mSpinner = (Spinner) view.findViewById(R.id.spnHospital);
    ArrayAdapter<String> hospAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mHospitalList);
    mSpinner.setAdapter(hospAdapter);
    // Selects the stored hospital by its name. If the name is not among the doctor's hospitals,
    // the spinner keeps its default position.
    int hospIdx = mHospitalList.indexOf(mLocHosp.getName());
    if (hospIdx != -1)
      mSpinner.setSelection(hospIdx);

    Button btnSlots = (Button) view.findViewById(R.id.btnSetSlots);
    btnSlots.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The request starts with the stored hospital's fields. A valid spinner selection then
        // replaces them with the chosen entry of mDoctor.getHospitals(), whose order matches
        // mHospitalList.
        AppointmentCreateRequest request = new AppointmentCreateRequest();
        request.setHospId(mLocHosp.getHospId());
        request.setHospName(mLocHosp.getName());
        request.setHospLoc(mLocHosp.getLocation());
        int selIdx = mSpinner.getSelectedItemPosition();
        if (selIdx != Spinner.INVALID_POSITION) {
          Doctor.Hospital selHosp = mDoctor.getHospitals().get(selIdx);
          request.setHospId(selHosp.getHospId());
          request.setHospName(selHosp.getName());
          request.setHospLoc(selHosp.getPlace());
        }
        request.setDocId(mDoctor.getDocId());
        request.setDocName(mDoctor.getName());
        request.setDocSpeciality(mDoctor.getSpeciality());

        // These are full instants, so the check below compares date and clock time together, not
        // just the hours.
        request.setTimeFrom(mFromTime.getTime());
        request.setTimeTo(mToTime.getTime());

        // Midnight is set again before reading, so dayFrom and dayTo always fall on day
        // boundaries.
        mFromDate.set(Calendar.HOUR_OF_DAY, 0);
        mFromDate.set(Calendar.MINUTE, 0);
        mFromDate.set(Calendar.SECOND, 0);
        mFromDate.set(Calendar.MILLISECOND, 0);

        request.setDayFrom(mFromDate.getTime());

        mToDate.set(Calendar.HOUR_OF_DAY, 0);
        mToDate.set(Calendar.MINUTE, 0);
        mToDate.set(Calendar.SECOND, 0);
        mToDate.set(Calendar.MILLISECOND, 0);
        request.setDayTo(mToDate.getTime());


        // Milliseconds between the two midnights. The same day gives 0 and is accepted; an end day
        // before the start day gives a negative value and is rejected.
        long dayDiff = request.getDayTo().getTime() - request.getDayFrom().getTime();
        LogUtils.d(TAG, "Time diff " + dayDiff);
        if (dayDiff < 0 || (request.getTimeFrom().getTime() >= request.getTimeTo().getTime())) {
          new AlertDialog.Builder(getActivity())
                  .setTitle("Date range")
                  .setMessage("End time should be more than start time!")
                  .setIcon(R.drawable.ic_cancel)
                  .show();
          return;
        }
        // At most 93 days (3 months of 31 days) can be scheduled
        final float msPerDay = 1000 * 60 * 60 * 24f;
        // Example: an end day 94 days after the start gives 8,121,600,000 / 86,400,000 = 94, which
        // is over 93 and rejected; a gap of exactly 93 days passes.
        if (dayDiff / msPerDay > 93) {
          new AlertDialog.Builder(getActivity())
                  .setTitle("Date range")
                  .setMessage("Maximum 3 months slots can be booked! ")
                  .setIcon(R.drawable.ic_cancel)
                  .show();
          return;
        }

        // Blank or non-numeric text leaves numSlots at 0 and hits the empty-slots alert, values 1
        // to 4 hit the minimum alert, and 5 or more pass. Because the text has already parsed
        // here, the second parse when the slot count is set cannot throw.
        EditText editSlots = (EditText) view.findViewById(R.id.days);
        int numSlots = 0;
        try {
          numSlots = Integer.parseInt(editSlots.getText().toString());
        }catch (NumberFormatException e) {
        }
        if (numSlots <= 0) {
          new AlertDialog.Builder(getActivity())
                  .setTitle("Slots empty")
                  .setMessage("Empty slots specified!")
                  .setIcon(R.drawable.ic_cancel)
                  .show();
          return;
        } else  {
          // Minimum slots to create is 5
          final int MIN_SLOTS = 5;
          if (numSlots < MIN_SLOTS) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Min Slots")
                    .setMessage("Minimum Slots needed is " + MIN_SLOTS)
                    .setIcon(R.drawable.ic_cancel)
                    .show();
            return;
          }
        }
        request.setSlots(Integer.parseInt(editSlots.getText().toString()));
        // Blank or unparsable fees stay at 0 and are accepted; only a parsed negative value is
        // rejected.
        float fees = 0;
        try {
          fees = Float.parseFloat(mEditConsFees.getText().toString());
        }catch (NumberFormatException e) {

        }
        if (fees < 0) {
          new AlertDialog.Builder(getActivity())
                  .setTitle("Fees required!")
                  .setMessage("Consultation fees not valid!")
                  .setIcon(R.drawable.ic_cancel)
                  .show();
          return;
        }


        request.setConsFees(fees);
        // The start token must parse as an int; there is no range check.
        int startToken;
        try {
          startToken = Integer.parseInt(mEditStartToken.getText().toString());
        } catch (NumberFormatException e) {
          new AlertDialog.Builder(getActivity())
                  .setTitle("Start token")
                  .setMessage("Start token not valid!")
                  .setIcon(R.drawable.ic_cancel)
                  .show();
          return;
        }
        request.setStartToken(startToken);
        request.setVisibleToPatients(mChkVisibleToPatients.isChecked());
        // "P" marks priority slots and "N" normal ones. A priority request is forced to be visible
        // whatever the visibility checkbox says.
        if (mPrioritySlots.isChecked()) {
            request.setAppoType("P");
            // Priority patient slots should always be visible
            request.setVisibleToPatients(true);
        } else {
            request.setAppoType("N");
        }
        String closingTime = mSlotClosingTime.getText().toString();
        // Unlike fees, a blank or unparsable cut-off field is rejected rather than defaulted.
        long cutOffMin;
        try {
          cutOffMin = Long.parseLong(closingTime);
        } catch (NumberFormatException e) {
          new AlertDialog.Builder(getActivity())
                  .setTitle("Closing time")
                  .setMessage("Slot closing time not valid!")
                  .setIcon(R.drawable.ic_cancel)
                  .show();
          return;
        }
        LogUtils.d("Tester1", "Time to close:" + closingTime + " long:" + cutOffMin);
        request.setCutoffMin(cutOffMin);
        CheckBox chkBox;
        // Seven 0/1 flags in Sunday-to-Saturday order. Example: only Monday and Friday checked
        // gives [0,1,0,0,0,1,0].
        ArrayList<Integer> dayList = new ArrayList<>();
        chkBox = (CheckBox) view.findViewById(R.id.chkSun);
        dayList.add(chkBox.isChecked() ?1:0);
        chkBox = (CheckBox) view.findViewById(R.id.chkMon);
        dayList.add(chkBox.isChecked() ?1:0);
        chkBox = (CheckBox) view.findViewById(R.id.chkTue);
        dayList.add(chkBox.isChecked() ?1:0);
        chkBox = (CheckBox) view.findViewById(R.id.chkWed);
        dayList.add(chkBox.isChecked() ?1:0);
        chkBox = (CheckBox) view.findViewById(R.id.chkThu);
        dayList.add(chkBox.isChecked() ?1:0);
        chkBox = (CheckBox) view.findViewById(R.id.chkFri);
        dayList.add(chkBox.isChecked() ?1:0);
        chkBox = (CheckBox) view.findViewById(R.id.chkSat);
        dayList.add(chkBox.isChecked() ?1:0);
        // Check dayslist has one day active
        int idx = dayList.indexOf(1);
        if (idx == -1) {
          new AlertDialog.Builder(getActivity())
                  .setTitle("Empty week days")
                  .setMessage("Select at least one week day!")
                  .setIcon(R.drawable.ic_cancel)
                  .show();
          return;
        }
        request.setWeekDays(dayList);

        // Hands over the completed request. mCallback is assigned in onAttach, and the fragment
        // does nothing further with the request.
        mCallback.onSlotSaved(request);
      }
    });


    return view;
  }


  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement OnSlotSaveListener. Otherwise the cast fails and a new
    // ClassCastException with a descriptive message is thrown during attach.
    try {
      mCallback = (OnSlotSaveListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
              + " must implement OnSlotsEventListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  public void onButtonPressed(Uri uri) {
  }


  /**
   * Implemented by the activity containing this fragment to receive
   * the slot creation request when the user saves the slots.
   */
  public interface OnSlotSaveListener {
    void onSlotSaved(AppointmentCreateRequest request);
  }
}
