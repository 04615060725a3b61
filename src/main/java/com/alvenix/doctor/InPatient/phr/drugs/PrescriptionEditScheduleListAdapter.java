/*
 * Backs the schedule ListView: each row shows one Schedule's duration and its frequency label as
 * tappable text, plus a remove icon. Tapping either text opens a ListPopupWindow over durations or
 * frequencies loaded from IPPatientDb, with a "{Custom}" entry inserted first. A normal pick
 * writes that entry's values into the row's Schedule. "{Custom}" opens a duration or frequency
 * dialog through getCustomData, and a dialog result flagged fromServer is also sent to
 * DrugSyncService. mList is the caller's own list object, so every add, remove and edit lands in
 * it, while mPrescription only supplies the drug type used in labels and dialog titles.
 */
package com.alvenix.doctor.InPatient.phr.drugs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.InPatient.engine.phr.DrugDuration;
import com.alvenix.doctor.InPatient.engine.phr.DrugFrequency;
import com.alvenix.doctor.InPatient.engine.phr.DrugSyncService;
import com.alvenix.doctor.InPatient.phr.DrugDurationDialog;
import com.alvenix.doctor.InPatient.phr.DrugFrequencyDialog;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class PrescriptionEditScheduleListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * These ids select which dialog getCustomData opens.
     */
    static final int DRUG_SCHEDULE = 0;
    static final int DRUG_DAYS = 1;
    /**
     * Per instance, so each adapter uses the inflater of its own activity.
     */
    private LayoutInflater inflater = null;
    /**
     * The caller's list, not a copy; null until setData, and getCount reports 0 for null.
     */
    private List<DrugDetails.Schedule> mList;
    ArrayAdapter<String> daysAdapter;

    private List<DrugDuration> listDrugDaysInfo;
    private List<DrugFrequency> listDrugScheduleInfo;
    /**
     * getView reads its drug type for each row label, so it must be set before any row is drawn.
     */
    private DrugDetails mPrescription;

    public PrescriptionEditScheduleListAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(DrugDetails pres, final List<DrugDetails.Schedule> list) {
        mPrescription = pres;
        mList = list;
        notifyDataSetChanged();
    }

    public List<DrugDetails.Schedule> getData() {
        return mList;
    }

    public void addData(DrugDetails.Schedule d) {
        mList.add(d);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mList != null) ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Schedule at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = inflater.inflate(R.layout.list_item_prescription_edit, parent, false);
        }
        ImageView imgRemove = (ImageView) vi.findViewById(R.id.imgRemove);
        // Views are recycled, so the tag and listener are reset on every bind to point at the row
        // currently shown.
        imgRemove.setTag(position);
        imgRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unboxing to int makes mList.remove pick the index overload rather than
                // remove-by-object.
                int pos = (Integer) view.getTag();
                mList.remove(pos);
                notifyDataSetChanged();
            }
        });

        final TextView spnDays = (TextView) vi.findViewById(R.id.spnDayCount);
        // The duration list is reloaded from the database on each bind and again when the popup
        // opens.
        listDrugDaysInfo = IPPatientDb.getInstance().getDurations();

        spnDays.setTag(position);
        spnDays.setText(mList.get(position).getDuration());
        final int pos1 = position;
        spnDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("Namaz", "Clicked spinner days");
                setDaysListSpinnerView(pos1, spnDays);
            }
        });
        LogUtils.d("Namaz", "Presc days getView " + position + " : " + mList.get(position).getDuration());

        final TextView spnDaySchedule = (TextView) vi.findViewById(R.id.spnDaySchedule);
        listDrugScheduleInfo = IPPatientDb.getInstance().getFrequencies();
        spnDaySchedule.setTag(position);
        DrugDetails.Schedule pres = mList.get(position);
        // Example: frequency "1-0-1" for "tablet" with total 0 gives "1-0-1"; for "syrup" with
        // total 5 it gives "1-0-1 [syrup (5.0 qty)]".
        spnDaySchedule.setText(getFrequencyDescription(pres.getFrequency(), mPrescription.getDrugType(), pres.getTotalCount()));
        final int pos = position;
        spnDaySchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("Namaz", "Clicked spinner days");
                setScheduleListSpinnerView(pos, spnDaySchedule);
            }
        });

        return vi;
    }

    /**
     * The dialog callbacks write into the Schedule at the row position captured when the popup
     * opened and set the tapped text view directly, without notifyDataSetChanged.
     */
    void getCustomData(final TextView spnText, final int pos, final int listId, String title) {
        switch (listId) {
            case DRUG_DAYS:
                DrugDurationDialog.show(activity, title, new DrugDurationDialog.OnDurationAddListener() {
                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onDurationAdded(DrugDuration duration, boolean fromServer) {
                        if (fromServer) {
                            addDrugDurationToServer(duration);
                        }
                        mList.get(pos).setDuration(duration.getName());
                        mList.get(pos).setDays(duration.getDays());
                        spnText.setText(duration.getName());
                    }
                });
                break;
            case DRUG_SCHEDULE:
                DrugFrequencyDialog.show(activity, title, true, new DrugFrequencyDialog.OnFrequencyAddListener() {
                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onFrequencyAdd(DrugFrequency frequency, boolean fromServer) {
                        // The custom frequency takes the current drug type before it is synced and
                        // labelled.
                        frequency.setDrugType(mPrescription.getDrugType());
                        if (fromServer) {
                            addDrugFrequencyToServer(frequency);
                        }
                        mList.get(pos).setFrequency(frequency.getName());
                        mList.get(pos).setDailyCount(frequency.getDailyCount());
                        mList.get(pos).setTotalCount(frequency.getTotalCount());
                        spnText.setText(getFrequencyDescription(frequency.getName(), frequency.getDrugType(), frequency.getTotalCount()));
                    }
                });
                break;
        }

    }

    void setScheduleListSpinnerView(final int pos, final TextView spnSchedule) {
        // A new popup is built on every tap; it is dismissed after any pick, including "{Custom}",
        // whose dialog then takes over.
        final ListPopupWindow popupDaysList = new ListPopupWindow(activity);
        popupDaysList.setAnchorView(spnSchedule);
        popupDaysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                DrugFrequency d = (DrugFrequency) adapterView.getItemAtPosition(position);
                // Defaulting the drug type here ensures the custom dialog title and later labels
                // show a type.
                if ((mPrescription.getDrugType() == null) || (mPrescription.getDrugType().isEmpty()))
                    mPrescription.setDrugType("tablet");

                // Matches the sentinel entry that ScheduleAdapter.setData puts at index 0.
                if (d.getName().equals("{Custom}")) {
                    getCustomData(spnSchedule, pos, DRUG_SCHEDULE, "Custom schedule [" + mPrescription.getDrugType() + "]");
                } else {
                    LogUtils.d("Namaz", "Pos " + pos);
                    mList.get(pos).setFrequency(d.getName());
                    mList.get(pos).setDailyCount(d.getDailyCount());
                    mList.get(pos).setTotalCount(d.getTotalCount());
                    spnSchedule.setText(getFrequencyDescription(d.getName(), d.getDrugType(), d.getTotalCount()));
                }

                popupDaysList.dismiss();
            }
        });
        ScheduleAdapter adapter = new ScheduleAdapter(activity);
        // Frequencies are reloaded from the database on each opening; setData then inserts the
        // "{Custom}" entry at the front of the list it receives.
        listDrugScheduleInfo = IPPatientDb.getInstance().getFrequencies();
        adapter.setData(listDrugScheduleInfo);
        popupDaysList.setAdapter(adapter);
        popupDaysList.show();
    }

    void setDaysListSpinnerView(final int pos, final TextView spnDays) {
        final ListPopupWindow popupDaysList = new ListPopupWindow(activity);
        popupDaysList.setAnchorView(spnDays);
        popupDaysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                if ((mPrescription.getDrugType() == null) || (mPrescription.getDrugType().isEmpty()))
                    mPrescription.setDrugType("tablet");
                DrugDuration d = (DrugDuration) adapterView.getItemAtPosition(position);
                if (d.getName().equals("{Custom}")) {
                    getCustomData(spnDays, pos, DRUG_DAYS, "Custom days [" + mPrescription.getDrugType() + "]");
                } else {
                    LogUtils.d("Namaz", "Pos " + pos);
                    mList.get(pos).setDuration(d.getName());
                    mList.get(pos).setDays(d.getDays());
                    spnDays.setText(d.getName());
                }
                popupDaysList.dismiss();
            }
        });
        DaysAdapter adapter = new DaysAdapter(activity);
        listDrugDaysInfo = IPPatientDb.getInstance().getDurations();
        adapter.setData(listDrugDaysInfo);
        popupDaysList.setAdapter(adapter);
        popupDaysList.show();

    }

    /**
     * Replaces only the drug used for types and labels; the row list is kept.
     */
    public void setPrescription(DrugDetails p) {
        mPrescription = p;
        notifyDataSetChanged();
    }

    /**
     * Starts DrugSyncService with action "ADD_DURATION" and the duration as an extra.
     */
    void addDrugDurationToServer(DrugDuration d) {
        Intent intent = new Intent(activity, DrugSyncService.class);
        intent.putExtra("action", "ADD_DURATION");
        intent.putExtra("DRUG_DURATION", d);
        activity.startService(intent);
    }

    /**
     * Same as for durations, with action "ADD_FREQUENCY".
     */
    void addDrugFrequencyToServer(DrugFrequency d) {
        Intent intent = new Intent(activity, DrugSyncService.class);
        intent.putExtra("action", "ADD_FREQUENCY");
        intent.putExtra("DRUG_FREQUENCY", d);
        activity.startService(intent);
    }

    /**
     * Tablets ("Tab" or "tablet") show a quantity only when it is above 0; every other type also
     * shows the type in brackets, with or without a quantity.
     */
    String getFrequencyDescription(String name, String drugType, float totalQty) {

        if (drugType != null && (drugType.equals("Tab") || drugType.equals("tablet"))) {
            if ((totalQty > 0)) {
                name += " (" + totalQty + " qty)";
            }
        } else {
            if (totalQty > 0) {
                name += " [" + drugType + " (" + totalQty + " qty)]";
            } else {
                name += " [" + drugType + "]";
            }
        }
        return name;
    }

    /**
     * Shorter label for popup rows: the type is never shown, and non-tablet quantities appear only
     * above 1, so a syrup with total 1 gives just the name, and total 2 gives "name (2.0 qty)".
     */
    String getFrequencyListDescription(String name, String drugType, float totalQty) {

        if (drugType != null && (drugType.equals("Tab") || drugType.equals("tablet"))) {
            if ((totalQty > 0)) {
                name += " (" + totalQty + " qty)";
            }
        } else {
            if (totalQty > 1) {
                name += " (" + totalQty + " qty)";
            }
        }
        return name;
    }

    /**
     * Popup adapter over durations, each drawn as a plain text row.
     */
    class DaysAdapter extends BaseAdapter {
        Activity activity;
        List<DrugDuration> mData;

        DaysAdapter(Activity a) {
            activity = a;
        }

        void setData(List<DrugDuration> md) {
            mData = md;
            // A null list is replaced by an empty one, so "{Custom}" is still offered and is
            // always first.
            if (mData == null) {
                mData = new ArrayList<>();
            }

            DrugDuration d = new DrugDuration();
            d.setName("{Custom}");
            d.setDays(0);
            mData.add(0, d);
            notifyDataSetChanged();
        }

        public List<DrugDuration> getData() {
            return mData;
        }

        @Override
        public int getCount() {
            return (mData == null) ? 0 : mData.size();
        }

        @Override
        public Object getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            TextView v;
            // A recycled view is reused, and text, size, padding and colour are reapplied each
            // time.
            if (view == null) {
                v = new TextView(activity);
            } else {
                v = (TextView) view;
            }
            DrugDuration d = mData.get(pos);
            v.setText(d.getName());
            v.setTextSize(20);
            v.setPadding(10, 20, 10, 20);
            v.setTextColor(Color.BLACK);
            return v;
        }
    }

    /**
     * Popup adapter over frequencies, each labelled by getFrequencyListDescription.
     */
    class ScheduleAdapter extends BaseAdapter {
        Activity activity;
        List<DrugFrequency> mData;

        ScheduleAdapter(Activity a) {
            activity = a;
        }

        void setData(List<DrugFrequency> md) {
            mData = md;
            DrugFrequency d = new DrugFrequency();
            if (mData == null) {
                mData = new ArrayList<>();
            }
            d.setName("{Custom}");
            d.setDailyCount(0);
            d.setTotalCount(0);
            // With type "tablet" and total 0, the sentinel's list label is just "{Custom}".
            d.setDrugType("tablet");
            mData.add(0, d);
            notifyDataSetChanged();
        }

        public List<DrugFrequency> getData() {
            return mData;
        }

        @Override
        public int getCount() {
            return (mData == null) ? 0 : mData.size();
        }

        @Override
        public Object getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            TextView v;
            if (view == null) {
                v = new TextView(activity);
            } else {
                v = (TextView) view;
            }
            DrugFrequency d = mData.get(pos);
            v.setText(getFrequencyListDescription(d.getName(), d.getDrugType(), d.getTotalCount()));
            v.setTextSize(20);
            v.setPadding(10, 20, 10, 20);
            v.setTextColor(Color.BLACK);
            return v;
        }
    }
}
