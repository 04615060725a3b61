/*
 * Feeds a list view with one row per PatientAppointment, showing doctor, hospital, slot, a
 * timestamp, status and booking date. setData stores the caller's list, sorts it with
 * AppointmentsComparator and notifies the view. getView then reads rows by position from that same
 * list. Until setData is called the count is zero, so no rows are drawn.
 */
package com.alvenix.doctor.mypatients;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyAppointmentListAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Held per instance. Each new adapter sets it to an inflater from its own activity.
	 */
	private LayoutInflater inflater = null;

	/**
	 * After setData both list fields hold the same reference, and rows are read through this one.
	 */
	private List<PatientAppointment> mPatientAppointment ;
	private List<PatientAppointment> mPatientAppoList;
	public MyAppointmentListAdapter(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows rather than an error.
		return mPatientAppointment != null ? mPatientAppointment.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the row index itself, not the appointment object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row is reused as it is, so every field below is set on each call to replace
		// values left from the row it showed before.
		if (convertView == null)
			vi = inflater.inflate(R.layout.list_item_appo, null);

		TextView name = (TextView) vi.findViewById(R.id.name);
		TextView special = (TextView) vi.findViewById(R.id.special);
		TextView location = (TextView) vi.findViewById(R.id.location);
		TextView timestamp = (TextView) vi.findViewById(R.id.timestamp);
		TextView status = (TextView) vi.findViewById(R.id.BookingStatus);
		TextView slotNum = (TextView) vi.findViewById(R.id.slotNum);

		name.setText(mPatientAppointment.get(position).getDocName());

		special.setText(mPatientAppointment.get(position).getDocSpeciality());

		location.setText(mPatientAppointment.get(position).getHospName()+", "+mPatientAppointment.get(position).getHospPlace());

		int num = mPatientAppointment.get(position).getAppointmentSlotNum();

		// A slot number of zero or below shows blank text; slot 7 shows "Slot: 7".
		if (num > 0) {
			slotNum.setText("Slot: " + num);
		} else {
			slotNum.setText("");
		}

		SimpleDateFormat sdfin = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		// The consulted time is preferred over the appointment time. When both are null the row
		// shows "NA".
		if (mPatientAppointment.get(position).getConsultedTime() != null) {
			Date  consenddate = mPatientAppointment.get(position).getConsultedTime();
			timestamp.setText(new SimpleDateFormat("E, MMM d 'at' hh:mm a", Locale.US).format(consenddate));
		} else if (mPatientAppointment.get(position).getAppointmentTime() != null) {
			Date  appendate = mPatientAppointment.get(position).getAppointmentTime();			
			timestamp.setText(new SimpleDateFormat("E, MMM d 'at' hh:mm a", Locale.US).format(appendate));
		} else
			timestamp.setText("NA");

		status.setText(Utils.ToUpperCase( mPatientAppointment.get(position).getStatus()));

		TextView bookedon = (TextView) vi.findViewById(R.id.bookedOn);
		Date bookedOn = mPatientAppointment.get(position).getBookedOn();
		// Visibility is set in both branches because a recycled row may arrive with the label
		// either hidden or shown.
		if(bookedOn != null)
		{
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
			bookedon.setVisibility(View.VISIBLE);
			bookedon.setText("Booked On :"+format.format(bookedOn));
		}
		else
			bookedon.setVisibility(View.GONE);

		return vi;
	}

	// Appointments without a consulted time come first; otherwise newest first.
	public class AppointmentsComparator implements Comparator<PatientAppointment> {
		@Override
		public int compare(PatientAppointment left, PatientAppointment right) {
			if(left.getConsultedTime() == null && right.getConsultedTime() != null)
				return -1;
			if(left.getConsultedTime() != null && right.getConsultedTime() == null)
				return 1;
			if(left.getConsultedTime() != null && right.getConsultedTime() != null)
				return right.getConsultedTime().compareTo(left.getConsultedTime());
			else if(left.getAppointmentTime() == null || right.getAppointmentTime() == null)
				return (left.getAppointmentTime() == null ? 1 : 0) - (right.getAppointmentTime() == null ? 1 : 0);
			else
				return right.getAppointmentTime().compareTo(left.getAppointmentTime()); 		 	   
		}
	}

	public void setData(final List<PatientAppointment> patAppos) {
		mPatientAppoList = patAppos;
		mPatientAppointment = mPatientAppoList;
		// A non-empty list is sorted in place, so the caller's list is reordered too.
		if (mPatientAppoList != null && mPatientAppoList.size() > 0) {
			Collections.sort(mPatientAppointment, new AppointmentsComparator());
		}
		// Runs even for a null or empty list, so the view redraws with the new count.
		notifyDataSetChanged();
	}


}
