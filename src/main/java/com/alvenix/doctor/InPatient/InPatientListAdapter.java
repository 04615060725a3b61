/*
 * Turns a list of in-patient appointment records into rows showing the name, the patient id and a
 * multi-line detail text. The activity supplies the list through setData, which triggers a redraw,
 * and getCount reports zero until a list has been set. The book button appears only when the
 * adapter was created with the purpose "Booking".
 */
package com.alvenix.doctor.InPatient;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvenix.doctor.InPatient.engine.InPatientAppointment;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InPatientListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Stays null until setData is called; getCount treats null as empty, so getView is not asked
     * for rows before then.
     */
    private List<InPatientAppointment> mPatients;

    /**
     * Read once from LocalStorage when the adapter is constructed.
     */
    private final Doctor mDoctor;
    /**
     * Each instance holds its own inflater, taken from its own activity.
     */
    private LayoutInflater inflater = null;
    private String purpose;

    public InPatientListAdapter(Activity activity, String purpose) {
        this.activity = activity;
        this.purpose = purpose;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDoctor = LocalStorage.getInstance().getDoctor();
    }

    @Override
    public int getCount() {
        return mPatients != null ? mPatients.size() : 0;
    }

    @Override
    public Object getItem(int location) {
        return location;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the caller's reference instead of a copy, so the activity's mPatients and this field
     * are the same list.
     */
    public void setData(List<InPatientAppointment> patients) {
        mPatients = patients;
        notifyDataSetChanged();
    }

    /**
     * Returns a US-locale calendar set to dt, or left at the current time when dt is null.
     */
    public static Calendar getCalendar(Date dt) {
        Calendar cal = Calendar.getInstance(Locale.US);

        if (null != dt) {
            cal.setTime(dt);
        }

        return cal;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused and only new ones are inflated, so any per-row state, such as
        // the book button's visibility, must be reset on every call.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_row_in_patient, null);

        TextView patName = (TextView) convertView.findViewById(R.id.patient);
        TextView patId = (TextView) convertView.findViewById(R.id.patId);
        TextView patDetails = (TextView) convertView.findViewById(R.id.patDetails);
        ImageButton bookNow = (ImageButton) convertView.findViewById(R.id.btnBook);
        ImageButton thumbnail = (ImageButton) convertView.findViewById(R.id.thumbnail);
        final View ip = convertView.findViewById(R.id.btnBook);
        // Reset to GONE first, so a recycled row that showed the button never keeps it when
        // purpose is not "Booking".
        ip.setVisibility(View.GONE);
        if (purpose != null && purpose.equals("Booking"))
            ip.setVisibility(View.VISIBLE);
        // getting IP data for the row
        patName.setText(mPatients.get(position).getPatName());

        mPatients.get(position).getHospID();
        patId.setText(mPatients.get(position).getPatId());

        Date dob = mPatients.get(position).getPatDOB();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date admDate = mPatients.get(position).getAdmissionDate();
        // A missing admission or discharge date is rendered as an empty string after its label,
        // and the format gives year-month-day with zero-padded digits.
        String adm = admDate != null ? sdf.format(admDate.getTime()) : "";
        Date disc = mPatients.get(position).getDischargedDate();
        String discDate = disc != null ? sdf.format(disc.getTime()) : "";
        Doctor primDoc = mPatients.get(position).getPrimaryDoctor();
        // The Doctor line is appended only when a primary doctor is set, and it is always placed
        // last.
        String pd = primDoc != null ? "\nDoctor: " + primDoc.getName() : "";

        // For a record with no discharge date and no primary doctor, the text ends with "Discharge
        // date: " followed by nothing, and no Doctor line is added.
        String str = "Ph: " + mPatients.get(position).getPatPhone() + "\n" + Utils.getAgeInStrings(dob) + "\nAdmission on: " + adm + "\nRoom No. " + mPatients.get(position).getCurrentRoomNumber() + "\nStatus: " + mPatients.get(position).getIPstatus() + "\nDischarge date: " + discDate + pd;
        patDetails.setText(str);

        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        bookNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return convertView;
    }


}
