/*
 * Backs a list of a doctor's hospitals in which each row shows a hospital's name and place and
 * lets the user edit its availability and fees in place. Edits are written straight into the
 * Doctor.Hospital objects of the list passed to setData, so getData returns that same list with
 * the user's changes. Rows are recycled through a ViewHolder whose index tracks the row currently
 * shown.
 */
package com.alvenix.doctor;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.alvenix.doctor.engine.data.Doctor;

import java.util.List;

/**
 * Hospital listview hanlder class
 */
public class HospitalListAdapter extends BaseAdapter {

    // private variables
    private Activity activity;
    /**
     * Inflater obtained from this adapter's activity.
     */
    private LayoutInflater inflater;
    /**
     * Null until setData is called; getCount reports 0 in the meantime, so getView is not asked
     * for any rows.
     */
    private List<Doctor.Hospital> mHospitals;

    // constructor
    public HospitalListAdapter(Activity a) {
        activity = a;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * index is rewritten on every getView, so the text watchers attached once to a recycled row
     * always update the hospital that row now displays.
     */
    class ViewHolder {
        int index;
        EditText editAvailability;
        EditText editFees;
    }

    @Override
    public int getCount() {
        if (mHospitals != null)
            return mHospitals.size();
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void setData(List<Doctor.Hospital> hospitals) {
        mHospitals = hospitals;
        notifyDataSetChanged();
    }

    public List<Doctor.Hospital> getData() {
        return mHospitals;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        boolean isNew = view == null;

        if (view == null) {
            view = inflater.inflate(R.layout.list_row_hospital, null);
            vh = new ViewHolder();
            vh.editAvailability = (EditText) view.findViewById(R.id.availability);
            vh.editFees = (EditText) view.findViewById(R.id.fees);
            view.setTag(vh);
        } else
            vh = (ViewHolder) view.getTag();

        // The index is set before the fields are filled because setText on a recycled row fires
        // the watchers; with the new index they write the row's own values back rather than into
        // the previous hospital.
        vh.index = i;

        TextView txtHospital = (TextView) view.findViewById(R.id.hospital);
        TextView txtPlace = (TextView) view.findViewById(R.id.place);
        txtHospital.setText(mHospitals.get(i).getName());
        txtPlace.setText(mHospitals.get(i).getPlace());

        vh.editAvailability.setText(mHospitals.get(i).getAvailability());
        // Fees are shown through String.valueOf, so 250.0f becomes "250.0", which the watcher
        // parses back to the same value.
        vh.editFees.setText(String.valueOf(mHospitals.get(i).getFees()));


        // Watchers are added only to newly inflated rows; adding them on every bind would stack
        // several watchers on one field.
        if (isNew) vh.editFees.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // An empty fees field stores 0 rather than keeping the old fee.
                if (!str.isEmpty()) {
                    mHospitals.get(vh.index).setFees(Float.valueOf(str));
                } else {
                    mHospitals.get(vh.index).setFees(0);
                }

            }
        });

        if (isNew) vh.editAvailability.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                mHospitals.get(vh.index).setAvailability(str);
            }
        });

        return view;
    }


}
