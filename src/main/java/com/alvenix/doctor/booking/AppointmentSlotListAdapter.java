/*
 * Shows a list of hospital appointment entries, one row each, with the hospital's name, place,
 * remarks, an optional fee, a priority label, a message, and a nested grid of that entry's
 * available slots. Tapping a slot in any row's grid highlights it and records that slot and its
 * entry in adapter fields, which callers read through getSelectedSlot and getSelectedHospital. The
 * highlighted view is held in one shared field, so a new tap first clears the slot highlighted
 * before it, even in another row. setData must supply the list before rows appear; until then
 * getCount reports zero.
 */
package com.alvenix.doctor.booking;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.DoctorAppointment.Slot;
import com.alvenix.doctor.engine.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AppointmentSlotListAdapter extends BaseAdapter {

    private static final String TAG = AppointmentSlotListAdapter.class.getSimpleName();
    /**
     * Per instance; each constructor call sets it to the inflater of its own activity.
     */
    private LayoutInflater inflater = null;
    private String mDocId;
    /**
     * Source of every row, read by position in getView; when it is null the list is empty.
     */
    private List<DoctorAppointment> mHospitalList;

    /**
     * Entry and slot chosen by the last grid tap; both are reset to null when the highlighted slot
     * is tapped again.
     */
    private DoctorAppointment mSelectedHospital;
    private DoctorAppointment.Slot mSelectedSlot;
    /**
     * The single highlighted slot view across all rows' grids; it is cleared before any new
     * highlight so that at most one stays green.
     */
    private TextView selectedView;
    private HashMap<String, Boolean> nurseHospMap = new HashMap<String, Boolean>();


    private Activity activity;

    /**
     * The activity is kept so each row's nested grid adapter can be built with it.
     */
    public AppointmentSlotListAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only swaps the references and does not notify the list, so the caller must call
     * notifyDataSetChanged afterwards.
     */
    public void setData(String docId,List<DoctorAppointment> hospitals) {
        mDocId = docId;
        mHospitalList = hospitals;
    }

    public DoctorAppointment getSelectedHospital() {
        return mSelectedHospital;
    }

    public DoctorAppointment.Slot getSelectedSlot() {
        return mSelectedSlot;
    }

    public int getCount() {
        return mHospitalList != null ? mHospitalList.size() : 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        // Reuses a recycled row when one is given; otherwise it inflates a new row with no parent.
        if (convertView == null)
            vi = inflater.inflate(R.layout.list_item_appo_slot, null);

        TextView txtHospName = (TextView) vi.findViewById(R.id.txtHospital);
        TextView txtPlace = (TextView) vi.findViewById(R.id.txtPlace);
        TextView txtMessage = (TextView) vi.findViewById(R.id.txtMessage);
        TextView txtFees = (TextView) vi.findViewById(R.id.txtFees);
        txtHospName.setText(mHospitalList.get(position).getHospName());
        txtPlace.setText(mHospitalList.get(position).getHospPlace());
        String remarks = mHospitalList.get(position).getRemarks();
        TextView txtRemarks = (TextView) vi.findViewById(R.id.txtRemarks);
        txtRemarks.setText(remarks);
        double fees = mHospitalList.get(position).getConsFees();
        // A fee of zero hides the fee view; a fee of 250.0 shows "Rs. 250.0", because the double
        // is appended as it is. Both branches set the visibility because rows are recycled.
        if (fees != 0) {
            txtFees.setVisibility(View.VISIBLE);
            txtFees.setText("Rs. " + fees );
            txtFees.setTextColor(Color.BLUE);
        } else {
            txtFees.setVisibility(View.GONE);
        }

        TextView txtPrioritySlot = (TextView) vi.findViewById(R.id.txtPrioritySlot);

        String appoType = mHospitalList.get(position).getAppoType();
        // Only the type "P" shows the priority label; null or any other type hides it.
        if (appoType != null && appoType.equals("P")) {
            txtPrioritySlot.setText("PRIORITY BOOKING");
            txtPrioritySlot.setTextColor(Color.MAGENTA);
            txtPrioritySlot.setVisibility(View.VISIBLE);
        } else {

            txtPrioritySlot.setVisibility(View.GONE);
        }

        // A null message hides the view, so a recycled row never keeps an earlier row's message.
        if ((mHospitalList.get(position).getMessage()) != null) {
            txtMessage.setVisibility(View.VISIBLE);
            txtMessage.setText(mHospitalList.get(position).getMessage());
        }
        else{
            txtMessage.setVisibility(View.GONE);
        }

        GridView slotGrid = (GridView) vi.findViewById(R.id.slot_grid);
        // A fresh grid adapter is built on every getView call from this row's entry, so the grid
        // lists only that entry's available slots.
        SlotGridAdapter adapter = new SlotGridAdapter(activity);
        adapter.setData(mHospitalList.get(position));
        slotGrid.setAdapter(adapter);
        slotGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView)view;
                // The state is read before the previous highlight is cleared, because clearing
                // would reset it when the tapped view is the highlighted one. For example, tapping
                // A selects it, tapping A again clears both fields, and tapping B after A moves
                // the highlight to B.
                boolean wasSelected = tv.isSelected();
                if (selectedView != null) {
                    selectedView.setSelected(false);
                    selectedView.setBackgroundColor(Color.WHITE);
                    selectedView.setTextColor(Color.BLACK);
                    selectedView = null;
                }
                if (wasSelected) {
                    tv.setSelected(false);
                    tv.setBackgroundColor(Color.WHITE);
                    tv.setTextColor(Color.BLACK);
                    mSelectedSlot = null;
                    mSelectedHospital = null;
                }
                else {
                    tv.setSelected(true);
                    tv.setBackgroundColor(Color.rgb(0x00, 0x88, 0x44));
                    tv.setTextColor(Color.WHITE);
                    selectedView = tv;
                    // The grid's own adapter is used, so the position indexes its filtered list of
                    // available slots, not the entry's full slot list.
                    SlotGridAdapter adapter = (SlotGridAdapter)parent.getAdapter();
                    mSelectedSlot = adapter.getSlots().get(position);
                    mSelectedHospital = adapter.getHospital();

                }
            }
        });
        return vi;
    }

    /**
     * Lists one appointment entry's bookable slots as text cells; LayoutInflater is not used,
     * because each cell is a plain TextView.
     */
    class SlotGridAdapter extends BaseAdapter {

        private List<Slot> mSlots;
        DoctorAppointment mHospital;

        private Activity activity;

        public SlotGridAdapter(Activity a) {
            activity = a;
        }

        @Override
        public int getCount() {
            return mSlots != null ? mSlots.size() : 0;
        }

        public DoctorAppointment getHospital() {
            return mHospital;
        }
        public List<Slot> getSlots() {
            return mSlots;
        }

        /**
         * Keeps only the slots whose status is "available", in their original order; a null slot
         * list gives an empty grid.
         */
        public void setData(DoctorAppointment hospital) {
            mHospital = hospital;
            List<Slot> slots = hospital.getSlots();
            mSlots = new ArrayList<Slot>();
            if (slots != null) {
                for(Slot slot : slots) {
                    if (slot.getStatus().equals("available"))
                        mSlots.add(slot);
                }
            }
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v;
            // Reuses the recycled TextView if there is one, and otherwise creates a bare one.
            if (convertView==null) {
                v = new TextView(parent.getContext());
            }
            else {
                v = (TextView) convertView;
            }
            Date date = mSlots.get(position).getScheduledTime();
            // Uses a 24-hour time with a fixed US locale, so the digits do not change with the
            // device language.
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", Locale.US);
            String slotTime = sdf2.format(date);
            // Shows the slot number in bold above the time; slot 7 at 09:30 shows a bold "7" with
            // "09:30" below it.
            String dat =  "<b> " + mSlots.get(position).getSlotNum() + " </b> <br> " + slotTime;
            v.setText(Html.fromHtml(dat));
            // This full timestamp format is used only for the log line below.
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            String timeIn = sdf1.format(date);
            LogUtils.d("Namaz", "Slot time " + timeIn);
            v.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT));
            v.setPadding(10, 10, 10, 10);
            v.setTextSize(15);
            v.setTag(position);
            v.setGravity(Gravity.CENTER);
            // The background is first reset to white, because recycled views may carry an earlier
            // highlight; it turns green only if the view is still marked selected.
            v.setBackgroundColor(Color.WHITE);
            if (v.isSelected()) {
                v.setBackgroundColor(Color.rgb(0x00,0x88,0x44));
                v.setTextColor(Color.WHITE);
            }
            return v;
        }
    }
}
