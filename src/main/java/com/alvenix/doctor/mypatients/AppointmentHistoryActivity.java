/*
 * Shows a booking-history list for the patient held in LocalStorage. The toolbar title carries
 * that patient's name, and the list shows the appointments LocalStorage holds at creation time.
 */
package com.alvenix.doctor.mypatients;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;

/**
 * Booking history of the patient in LocalStorage: the appointments the caller stored with
 * LocalStorage.setAppointments, shown through MyAppointmentListAdapter.
 */
public class AppointmentHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_history);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Needs a patient already stored in LocalStorage before this screen starts, because its
        // name is read here.
        getSupportActionBar().setTitle("Booking History: " + LocalStorage.getInstance().getPatient().getName());
        MyAppointmentListAdapter adapter = new MyAppointmentListAdapter(this);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        // The data is read once here, so appointments stored later are not shown until the
        // activity is created again.
        adapter.setData(LocalStorage.getInstance().getAppointments());
    }
}
