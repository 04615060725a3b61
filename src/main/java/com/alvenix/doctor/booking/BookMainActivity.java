/*
 * Loads the doctor's appointments for a window of DAYS days once, keeps them in mAppointments, and
 * builds a new AppointmentSlotsFragment for the chosen day whenever prev or next changes mPos.
 * Booking reads the selected slot and its hospital from the current fragment's adapter and sends a
 * BookSlotRequest filled from the intent extras and the patient in LocalStorage. After a
 * successful booking the whole window is loaded again and the same day is shown.
 */
package com.alvenix.doctor.booking;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertSimpleDialog;
import com.alvenix.doctor.engine.AppointmentManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.json.BookSlotRequest;
import com.alvenix.doctor.engine.util.ErrorUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Books a slot of the doctor in the extras "drid", "drname", "drspl" for the patient in
 * LocalStorage. One AppointmentSlotsFragment shows one day; prev/next move a day within DAYS days
 * from today.
 */
public class BookMainActivity extends AppCompatActivity {
    /**
     * Length of the bookable window; position 0 is today and DAYS - 1 is the last day.
     */
    private static final int DAYS = 30;
    private String mDocId, mDocName, mDocSpl;
    private List<DoctorAppointment> mAppointments;
    private AppointmentSlotsFragment mFragment;
    /**
     * Index of the shown day, from 0 to DAYS - 1; showDay updates it and the booking uses it for
     * the request's day.
     */
    private int mPos = 0;
    private TextView mDayText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mDocId = getIntent().getStringExtra("drid");
        mDocName = getIntent().getStringExtra("drname");
        mDocSpl = getIntent().getStringExtra("drspl");
        getSupportActionBar().setTitle(mDocName);
        getSupportActionBar().setSubtitle(mDocSpl);
        ((TextView) findViewById(R.id.patient)).setText("Patient: " + LocalStorage.getInstance().getPatient().getName());
        mDayText = (TextView) findViewById(R.id.day);
        findViewById(R.id.prevDay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The buttons clamp to the window: on day 0 prev does nothing, and with DAYS 30
                // next does nothing on day 29.
                if (mPos > 0) showDay(mPos - 1);
            }
        });
        findViewById(R.id.nextDay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mPos < DAYS - 1) showDay(mPos + 1);
            }
        });
        findViewById(R.id.book).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bookSelectedSlot();
            }
        });
        loadSlots();
    }

    /** Start of today plus pos days. */
    Date dayStart(int pos) {
        // The time is zeroed before adding days, so every position maps to midnight, and Calendar
        // rolls over month and year ends when adding.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, pos);
        return cal.getTime();
    }

    /** Fetches the doctor's appointments of the next DAYS days, then shows the current day. */
    void loadSlots() {
        // The window runs from today at midnight to Utils.endOfDay of day DAYS - 1, so 30 calendar
        // days including today are fetched in one request.
        AppointmentManager.getInstance().getDoctorAppointmentServer(mDocId, dayStart(0), Utils.endOfDay(dayStart(DAYS - 1)), new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                // The response is kept as the list for the whole window, and showDay passes it to
                // each day's fragment together with that day's start time.
                mAppointments = (List<DoctorAppointment>) response;
                // Redrawing mPos rather than 0 keeps the user on the same day after a reload that
                // follows a booking.
                showDay(mPos);
            }

            @Override
            public void onError(int errorCode, String error) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(BookMainActivity.this, errorCode, error, "Error getting slots: " + error);
            }
        });
        // The dialog is shown after the request is issued; both callbacks dismiss it.
        Utils.showProgressDialog(this, "Loading...", "Loading slots...");
    }

    void showDay(int pos) {
        mPos = pos;
        Date day = dayStart(pos);
        // Locale.US keeps the day and month names fixed regardless of the device language.
        mDayText.setText(new SimpleDateFormat("EEE, dd/MM/yyyy", Locale.US).format(day));
        // A new fragment is built for every day change, so a selection made on the previous day is
        // not carried over.
        mFragment = AppointmentSlotsFragment.newInstance(pos, day.getTime(), mDocId, mAppointments);
        getSupportFragmentManager().beginTransaction().replace(R.id.slotContainer, mFragment).commit();
    }

    /** Books the slot selected in the shown day for the patient in LocalStorage. */
    void bookSelectedSlot() {
        // Stops with a toast when no day fragment exists yet, its adapter is missing, or no slot
        // is selected.
        if (mFragment == null || mFragment.getAdapter() == null || mFragment.getAdapter().getSelectedSlot() == null) {
            Toast.makeText(this, "Select a slot", Toast.LENGTH_LONG).show();
            return;
        }
        final DoctorAppointment.Slot slot = mFragment.getAdapter().getSelectedSlot();
        // The selected hospital entry supplies the hospital id and the appointment id for the
        // request.
        DoctorAppointment hosp = mFragment.getAdapter().getSelectedHospital();
        Patient pat = LocalStorage.getInstance().getPatient();
        BookSlotRequest request = new BookSlotRequest();
        request.setDocId(mDocId);
        request.setDocName(mDocName);
        request.setDocSpeciality(mDocSpl);
        request.setHospId(hosp.getHospId());
        request.setPatId(pat.getId());
        request.setPatName(pat.getName());
        request.setPatPhone(pat.getPhone());
        request.setPatAddress(pat.getAddress());
        request.setPatGender(pat.getGender());
        request.setPatDOB(pat.getDob());
        // the slot is named by its session and id; the server refuses it when it is no longer free
        request.setDay(dayStart(mPos));
        request.setDayTime(slot.getScheduledTime());
        request.setAppoId(hosp.getAppoId());
        request.setSlotId(slot.getId());
        AppointmentManager.getInstance().bookSlot(request, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                // The dialog shows the server's response together with the slot number and the
                // slot time in 24-hour form.
                AlertSimpleDialog.show(BookMainActivity.this, "Booked", "Status: " + response + "\n Slot Number: " + slot.getSlotNum()
                        + "\n Time: " + Utils.sdfformat(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US), slot.getScheduledTime()));
                // Reloads the window so the shown slots come from the server again after the
                // booking.
                loadSlots();
            }

            @Override
            public void onError(int errorCode, String error) {
                Utils.dismissProgressDialog();
                // On failure the shown day and its selection stay as they were.
                ErrorUtils.handleError(BookMainActivity.this, errorCode, error, "Booking failed: " + error);
            }
        });
        // The dialog is shown after the request is issued; both callbacks dismiss it.
        Utils.showProgressDialog(this, "Booking...", "Booking the slot...");
    }
}
