/*
 * Shows one day's appointment entries for a doctor as a list backed by AppointmentSlotListAdapter.
 * newInstance puts the position, the day in milliseconds and the doctor id into the arguments, and
 * passes the entry list through the constructor field. onCreate reads the arguments, then
 * onCreateView builds the adapter and calls refreshData, which keeps only usable entries for that
 * day. refreshData relies on mDay and mAdapter both being set, so it works only after onCreate and
 * onCreateView have run.
 */
package com.alvenix.doctor.booking;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.DoctorAppointment.Slot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppointmentSlotsFragment extends Fragment {

    private static final String ARG_POS = "POS";
    private static final String ARG_DAY = "DAY";
    private static final String ARG_DOC_ID = "DOC_ID";
    private int mPos;
    private Date mDay;
    private String mDocId;
    private AppointmentSlotListAdapter mAdapter;
    /**
     * Held only in this field, never in the arguments Bundle.
     */
    private List<DoctorAppointment> mDoctorAppointment;

    public AppointmentSlotsFragment(){

    }
    public AppointmentSlotsFragment(List<DoctorAppointment> doctorAppointment)
    {
        this.mDoctorAppointment=doctorAppointment;
    }


    public static AppointmentSlotsFragment newInstance(int pos, long day,String docId,List<DoctorAppointment> doctorAppointment) {
        AppointmentSlotsFragment fragment = new AppointmentSlotsFragment(doctorAppointment);
        Bundle args = new Bundle();
        args.putInt(ARG_POS, pos);
        args.putLong(ARG_DAY, day);
        args.putString(ARG_DOC_ID, docId);
        fragment.setArguments(args);
        return fragment;
    }


    public AppointmentSlotListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The day arrives as epoch milliseconds and is rebuilt into a Date here.
            mDay = new Date(getArguments().getLong(ARG_DAY));
            mPos = getArguments().getInt(ARG_POS);
            mDocId = getArguments().getString(ARG_DOC_ID);

        }
    }

    public int getPos() {
        return mPos;
    }

    /**
     * Only changes the day used by later refreshData calls; it does not refilter the list itself.
     */
    public void setDate(Date day) {
        mDay = day;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_appo_slots, container, false);
        ListView listView = (ListView) v.findViewById(R.id.slot_list);
        mAdapter = new AppointmentSlotListAdapter(getActivity());
        listView.setAdapter(mAdapter);
        // Refilters only when a list was given through the constructor or an earlier refreshData
        // call.
        if (mDoctorAppointment != null) {
            refreshData(mDoctorAppointment);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        return v;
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
     * Keeps an entry only if it is not deleted, is not non-slot, falls on mDay and has an
     * available slot. Date.getYear counts from 1900, hence the added 1900. Date.getMonth is
     * zero-based and is compared directly, so an entry's January must be stored as 0. Date.getDate
     * is the day of the month.
     */
    public void refreshData(List<DoctorAppointment> hospitals) {
        mDoctorAppointment=hospitals;
        List<DoctorAppointment> validAppointments = new ArrayList<DoctorAppointment>();
        if (hospitals != null && hospitals.size() > 0) {
           for (int i = 0; i < hospitals.size(); i++) {
        	    if (!hospitals.get(i).isDeleted() &&
        	    		!hospitals.get(i).isNonSlot() &&
               		hospitals.get(i).getYear() == mDay.getYear() + 1900 &&
                    hospitals.get(i).getMonth() == ((mDay.getMonth())) &&
                    hospitals.get(i).getDay() == mDay.getDate() &&
                    checkValidSlots(hospitals.get(i))) {
                    validAppointments.add(hospitals.get(i));
                }
            }
            // The doctor id is taken from the first entry of the unfiltered list; a null or empty
            // list leaves the adapter unchanged.
            mAdapter.setData(hospitals.get(0).getDocId(), validAppointments);
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Applies the same "available" test as the slot grid, so every row that passes has a non-empty
     * grid. A null or empty slot list gives false.
     */
    public boolean checkValidSlots(DoctorAppointment app) {
    	List<Slot> slots = app.getSlots();
    	if (slots == null)
    		return false;
    	for (Slot s : slots) {
    		if (s.getStatus().equals("available"))
    			return true;
    	}
    	return false;
    }

    public void onButtonPressed(Uri uri) {
    }
}
