/*
 * Binds a list of patients to rows that show identity, registration state, and booked and
 * consulted counts at the doctor's hospital. The doctor and hospital are read once from
 * LocalStorage in the constructor. Each row's buttons do different jobs: contact the patient by
 * call, WhatsApp or SMS, open the profile, delete the patient, or book. Booking either opens the
 * date-based booking screen or sends a quick booking request through AppointmentManager, with a
 * progress dialog that each callback dismisses. setData keeps the caller's list by reference, and
 * deleting a row removes the patient from that same list.
 */
package com.alvenix.doctor.mypatients;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.alert.AlertSimpleDialog;
import com.alvenix.doctor.booking.BookMainActivity;
import com.alvenix.doctor.engine.AppointmentManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.BookSlotRequest;
import com.alvenix.doctor.engine.util.ErrorUtils;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.mainMenu.PatientProfileActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PatientListAdapter extends BaseAdapter {

	/**
	 * Held per instance. Each constructor sets it to an inflater from its own activity.
	 */
	private LayoutInflater         inflater = null;

	private Activity activity;
	/**
	 * Holds the caller's list. A delete removes entries from it directly.
	 */
	private List<Patient> mPatients;
	private Doctor mDoctor = null;
	private Doctor.Hospital mHosp = null;
	/**
	 * The doctor and hospital are cached here. A later change in LocalStorage is not seen by rows
	 * or by showBooking until a new adapter is built.
	 */
	public PatientListAdapter(Activity activity) {
		this.activity = activity;
		mDoctor = LocalStorage.getInstance().getDoctor();
		mHosp = LocalStorage.getInstance().getDoctorsHospital(); 
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// A null list gives zero rows.
		return mPatients != null ? mPatients.size(): 0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) { return position; }

	public  void setData(final List<Patient> patList) {
		mPatients = patList;
		notifyDataSetChanged();
	}

	/**
	 * A null date leaves the calendar at the current time.
	 */
	public static Calendar getCalendar(Date date) {
		Calendar cal = Calendar.getInstance(Locale.US);
		if(date != null)
			cal.setTime(date);
		return cal;
	}

	private static final int EDIT_PATIENT = 0x2d;

	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null){
			// Recycled rows keep their old text, colours and visibility, so each field below is
			// set or reset on every bind.
			view = inflater.inflate(R.layout.list_row_patient, null);
		}

		TextView patient = (TextView)view.findViewById(R.id.patient);

		TextView regstatus = (TextView) view.findViewById(R.id.regStatus);
		SimpleDateFormat timestampformat = new SimpleDateFormat("yyyy-MM-dd");

		TextView patId = (TextView) view.findViewById(R.id.patId);
		TextView  address = (TextView) view.findViewById(R.id.address);
		TextView patDetails = (TextView) view.findViewById(R.id.patDetails);
		TextView bookedandconsultedCount = (TextView) view.findViewById(R.id.bookedConsultCount);
		TextView lastupdate = (TextView) view.findViewById(R.id.lastupdate);

		final Button contact = (Button) view.findViewById(R.id.btnContact);
		final Button book = (Button) view.findViewById(R.id.btnBook);
		final Button others = (Button) view.findViewById(R.id.btnOthers);

		// Captured once per bind; the contact dialog uses this number and message even if the
		// patient changes later.
		final String phone = mPatients.get(position).getPhone();
		final String msg = LocalStorage.getInstance().getDefaultWhatsAppmessge();

		contact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				final ArrayAdapter<String> adapter = new ArrayAdapter<String>( activity, android.R.layout.select_dialog_singlechoice);

				adapter.add("CALL");
				adapter.add("WHATS APP");
				adapter.add("SMS");

				AlertListDialog.show(activity, "Action", adapter, new AlertListDialog.OnItemSelectListener() {
					@Override
					public void onItemSelected(String item) {
						if( item.equals("CALL")) {
							// Calls and SMS use the "+91" prefix. The WhatsApp send below passes
							// "91" without the plus.
							Utils.launchCallingApp(activity, "+91" + phone);
						} else if( item.equals("WHATS APP")) {
							// add the contact to the phone if missing, then send the WhatsApp message
							if(!Utils.isContactExistsInPhone(activity, "+91"+phone)) {
								String name ="";
								// The saved contact name is "pt <name>_<docId>". An "NR_" marker
								// goes after "pt " when PatientDb does not report the patient as
								// registered. The contact is only added when the number is not
								// already in the phone.
								if(!PatientDb.getInstance().isPatientRegisteredInCloudMD(mPatients.get(position).getId())){
									name ="pt NR_"+ mPatients.get(position).getName()+"_"+
											LocalStorage.getInstance().getDoctor().getDocId();
								}
								else{
									name ="pt "+ mPatients.get(position).getName()+"_"+
											LocalStorage.getInstance().getDoctor().getDocId();
								}
								Utils.addContactToPhone(activity, name, "+91"+phone);
							}
							Utils.sendWhatsAppTo(activity, "91"+phone, msg);
						} else if( item.equals("SMS")) {
							Utils.launchSMS(activity, "+91"+phone, msg);
						}
					}});
			}
		});

		others.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.handleActions(activity, mPatients.get(position));
			}
		});

		final ImageButton thumbnail = (ImageButton)view.findViewById(R.id.thumbnail);

		patient.setText(mPatients.get(position).getName());

		if(mPatients.get(position).isHasLogin()){
			regstatus.setText("Registered");
			regstatus.setTextColor(Color.BLACK);
		}
		else{
			regstatus.setText("NOT Registered");
			regstatus.setTextColor(Color.RED);
		}

		String patHospId = "";
		String consultedCountStr = "";

		Patient.PatHospital patHosp = null;
		List<Patient.PatHospital> hospArray = mPatients.get(position).getHospitals();

		// These three are reset before the hospital lookup. A row with no matching hospital or
		// with unparsable counts therefore shows no last-update text and plain black counts.
		lastupdate.setText("");
		bookedandconsultedCount.setTextColor(Color.BLACK);
		bookedandconsultedCount.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

		if(hospArray != null && hospArray.size() > 0)
		{
			if(mHosp != null)
			{
				// The patient's hospitals are searched for the doctor's hospital by id, and the
				// first match is used. With no doctor hospital there is never a match.
				for(Patient.PatHospital hosp : hospArray)
				{
					if(hosp.getHospId().equals(mHosp.getHospId()))
					{
						patHosp = hosp;
						break;
					}
				}
			}
			if(patHosp != null)
			{
				patHospId = patHosp.getHospPatId();
				try
				{
					// Counts arrive as strings. If either fails to parse, the count text stays
					// empty and the last-update text is never set.
					int numBooked = Integer.parseInt(patHosp.getBookedCount());

					int numConsulted = Integer.parseInt(patHosp.getConsultedCount());

					consultedCountStr = "Booked:"+numBooked + " Consulted:"+numConsulted;
					lastupdate.setText("LAST UPDATE:"+ Utils.sdfformat( timestampformat, mPatients.get(position).getLastUpdated()));
					// The count turns red and bold italic when more than two bookings are
					// unconsulted. For example, 5 booked and 2 consulted gives 3, which is red; 4
					// and 2 gives 2, which stays black.
					if(numBooked - numConsulted > 2) {
						bookedandconsultedCount.setTextColor(Color.RED);
						bookedandconsultedCount.setTypeface(bookedandconsultedCount.getTypeface(), Typeface.BOLD_ITALIC);
					} else {
						bookedandconsultedCount.setTextColor(Color.BLACK);
						bookedandconsultedCount.setTypeface(bookedandconsultedCount.getTypeface(), Typeface.NORMAL);
					}
				}
				catch(NumberFormatException e)
				{
					LogUtils.d("DevLog33"," Parse error for "+mPatients.get(position).getName()+" Booked "+patHosp.getBookedCount()+" consulted "+patHosp.getConsultedCount());
				}

			}
			else
			{
				LogUtils.d("DevLog33"," no matching hosp for  "+mPatients.get(position).getName());
				for(int i = 0; i < hospArray.size(); i++)
				{
					LogUtils.d("DevLog33"," hosp "+hospArray.get(i).getHospId()+" Booked count "+hospArray.get(i).getBookedCount());
				}
			}
		}
		else
		{
			LogUtils.d("DevLog33"," No hosp for patient"+mPatients.get(position).getName());
		}

		// Shows "<patient id> | <hospital patient id>". The second part is blank when no hospital
		// matched.
		patId.setText(mPatients.get(position).getId() + " | "+patHospId);


		bookedandconsultedCount.setText(consultedCountStr);

		Date dob = mPatients.get(position).getDob();
		patDetails.setText(mPatients.get(position).getGender()+", "+Utils.getAgeInStrings(dob)+" Ph: "+ mPatients.get(position).getPhone());

		// Hidden first, then shown only for a non-blank address, so recycled rows do not keep an
		// old address.
		address.setVisibility(View.GONE);
		String addr = mPatients.get(position).getAddress();
		if(addr != null && !addr.trim().isEmpty()) {
			address.setVisibility(View.VISIBLE);
			address.setText(addr);
		}

		thumbnail.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Stores the tapped patient in LocalStorage before starting the profile screen.
				LocalStorage.getInstance().setPatient(mPatients.get(position));
				showPatientProfile();
			}
		});

		ImageButton btnDelete = (ImageButton)view.findViewById(R.id.delete);
		btnDelete.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {    
				// Deletes from PatientDb, then removes the patient from the shared list and
				// refreshes so every row rebinds with new positions.
				PatientDb.getInstance().deletePaitent(mPatients.get(position).getId());
				mPatients.remove(mPatients.get(position));
				notifyDataSetChanged();
			}
		});

		book.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LocalStorage.getInstance().setPatient(mPatients.get(position));

				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice);
				adapter.add("Booking by Date");
				adapter.add("QuickBook for Today");
				adapter.add("QuickBook for Tomorrow");
				adapter.add("QuickBook for Day after tomorrow");

				String title = "Choose a day to book";
				AlertListDialog.show(activity, title, adapter, new AlertListDialog.OnItemSelectListener() {
					@Override
					public void onItemSelected(String item) {
						// Sets the time to midnight of today. "QuickBook for Today" therefore
						// passes a time already past, and doQuickBook replaces it with the current
						// time.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						if( item.equals("Booking by Date")) {
							showBooking();
						} else if( item.equals("QuickBook for Today")) {
							doQuickBook(cal.getTime(), position);
						} else if( item.equals("QuickBook for Tomorrow")) {
							cal.add(Calendar.DATE, 1);
							doQuickBook(cal.getTime(), position);
						} else {
							cal.add(Calendar.DATE, 2);
							doQuickBook(cal.getTime(), position);
						}
					}});
			}
		});

		return view;
	}

	private void showPatientProfile()
	{
		Intent i = new Intent(activity,PatientProfileActivity.class);
		activity.startActivity(i);
	}

	/**
	 * Passes the doctor's name, speciality and id, cached at construction, to the booking screen.
	 */
	void showBooking() {
		Intent i = new Intent(activity,BookMainActivity.class);
		i.putExtra("drname", mDoctor.getName());
		i.putExtra("drspl", mDoctor.getSpeciality());
		i.putExtra("drid", mDoctor.getDocId());
		activity.startActivity(i);
	}

	/**
	 * Builds a BookSlotRequest from the stored doctor and hospital and the patient at this
	 * position, then sends it for the given day.
	 */
	void doQuickBook(Date date, int position) {
		Doctor doctor = LocalStorage.getInstance().getDoctor();

		BookSlotRequest request = new BookSlotRequest();
		request.setDocId(doctor.getDocId());
		request.setDocName(doctor.getName());
		request.setDocSpeciality(doctor.getSpeciality());
		request.setHospId(LocalStorage.getInstance().getHospital().getHospId());

		Patient pat = mPatients.get(position);
		request.setPatId(pat.getId());
		request.setPatName(pat.getName());
		request.setPatPhone(pat.getPhone());
		request.setPatAddress(pat.getAddress());
		request.setPatGender(pat.getGender());
		request.setPatDOB(pat.getDob());

		request.setDay(date);


		Date now = new Date();

		// A negative difference means the day has already begun. For example, today's midnight is
		// a few hours in the past, so the current time is used; tomorrow's midnight is in the
		// future and is used as is.
		long time_diff = date.getTime() - now.getTime();

		LogUtils.d("DevLog22", "diff:"+ time_diff);

		// a day already started books from the current time
		if(time_diff > 0)
			request.setDayTime(date);
		else
			request.setDayTime(now);

		// Both callbacks dismiss the progress dialog shown after the request is sent.
		IAsyncResponse listener = new IAsyncResponse() {

			@Override
			public void onResponse(Object data) {
				Utils.dismissProgressDialog();

				// The success toast is shown only for a Slot. Any reply that is not a Slot is
				// reported as no slot or already booked.
				if (data instanceof DoctorAppointment.Slot) {
					Toast.makeText(activity, "Booking Succeeded", Toast.LENGTH_LONG).show();
					DoctorAppointment.Slot slot = (DoctorAppointment.Slot) data;

					// The confirmation lists the patient name, slot number and scheduled time from
					// the returned slot.
					SimpleDateFormat timestampformat = new SimpleDateFormat("dd/MM/yyyy hh:mm a");

					String patName = "\n\nNAME:" + slot.getPatName();
					String slotnum = "\n Slot Number: " + slot.getSlotNum();
					String time    = "\n Time: " + Utils.sdfformat( timestampformat, slot.getScheduledTime());
					String success = "Status: " + " success";
					String message = success + patName + slotnum + time ;
					AlertSimpleDialog.show(activity, "Booked", message);
				} else {
					Toast.makeText(activity, "Booking slot not found or patient booked already", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onError(int errorCode, String errMessage) {
				Utils.dismissProgressDialog();
				// Hands the code and message to ErrorUtils with a "Booking failed" prefix.
				ErrorUtils.handleError(activity, errorCode, errMessage, "Booking failed: " + errMessage);
			}
		};
		// The request is sent first. Any open progress dialog is then closed and a new booking
		// dialog is shown.
		AppointmentManager.getInstance().bookQuickSlot(request, listener);
		Utils.dismissProgressDialog();
		Utils.showProgressDialog(activity, "Booking...", "Booking the slot...");
	}
}
