/*
 * Groups a day's doctor appointments into header rows and patient-slot rows for an
 * ExpandableListView and renders both. setData rebuilds two parallel structures: mSlots maps each
 * header string to its SlotHolder, and mPositionList gives the headers in display order. Grouping
 * is by session time range or by patient status, depending on the advance settings view option,
 * and the list is then asked to redraw. The group and child getters read those structures by
 * position. The row views bind buttons that report actions through the OnPatientSelectListener
 * callback or start printing, billing, calling, messaging and the patient profile, and only one
 * group is kept expanded at a time.
 */
package com.alvenix.doctor.mainMenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.billing.BillDetailsDialog;
import com.alvenix.doctor.billing.BillSlotActivity;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.print.AppointmentPrintBuilder;
import com.alvenix.doctor.engine.print.HTMLPrinter;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.settings.AdvanceSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 *
 * Adapter for the patient slot ExpandableListView within fragment
 *
 */

public class PatientSlotListAdapter extends BaseExpandableListAdapter {

    /**
     * Receives the header and slot actions (cancel all, mark delete, announcement, status change);
     * it is called only from click listeners, never while a row is being bound.
     */
    PatientSlotsFragment.OnPatientSelectListener mCallback;

    /**
     * Header keys in group order; group position n maps into mSlots through the n-th key. Both
     * builders add a key here exactly when it first goes into mSlots, so the size of this list
     * matches mSlots.size(), which getGroupCount returns.
     */
    private ArrayList<String> mPositionList = new ArrayList<String>();
    /**
     * Header string to its group: a time range such as 09:00 - 12:00, or NA, in session mode;
     * ARRIVED, BOOKED or CONSULTED in status mode.
     */
    private HashMap<String,SlotHolder> mSlots = new HashMap<String,SlotHolder>();
    private LayoutInflater inflater;

    private static final String TAG = "PatientSlotListAdapter";
    private FragmentActivity activity;
    private AdvanceSettings mAdvanceSettings;

    /**
     * The list last passed to setData, kept so getActualAppo can find which appointment really
     * holds a slot when a bill is opened.
     */
    private List<DoctorAppointment> mAppoList;

    /**
     *
     * Data holder used in patient slots
     */

    class SlotHolder {
        DoctorAppointment appo;             // appointment
        List<DoctorAppointment.Slot> slots; // patient slots
        String header;                      // header for specific session
        /**
         * In session mode this counts the non-available slots with no consulted time. In status
         * mode it stays 0 for ARRIVED and BOOKED and counts review consultations for CONSULTED.
         * getGroupView shows it before the slash of the booking count.
         */
        int pendingCount;                   // pending consulation count
    }


    /**
     * Held only so that onGroupExpanded can collapse the previously opened group.
     */
    private ExpandableListView mListView;

    /**
     * -1 means no group has been expanded yet.
     */
    private int lastExpandedGroupPosition = -1;

    /**
     * Keeps a single group open: expanding group 2 while group 0 is open collapses 0 first and
     * then records 2. Re-expanding the group already recorded skips the collapse.
     */
    @Override
     public void onGroupExpanded(int groupPosition) {
        if (groupPosition != lastExpandedGroupPosition) {
            mListView.collapseGroup(lastExpandedGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        lastExpandedGroupPosition = groupPosition;
    }


    /**
     * Keeps the activity for inflating rows, launching intents and showing dialogs, and keeps the
     * list view so expanded groups can be collapsed.
     */
    public PatientSlotListAdapter(FragmentActivity act, PatientSlotsFragment.OnPatientSelectListener cb, ExpandableListView listView) {
        activity = act;
        mCallback = cb;
        // Each adapter keeps its own inflater, built from its own activity.
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListView = listView;
        // Fetched once; this settings object supplies the view option, the hidden-consult-list
        // flag and the cleanup flag on every rebuild and bind.
        mAdvanceSettings = LocalStorage.getInstance().getAdvanceSettings();

    }


    /**
     * Print Appointments
     * @param groupPos
     */
    private void printAppointments(int groupPos) {
        // Prints group groupPos: its appointment, the doctor from LocalStorage and the group's
        // slots (already filtered by the current query) go into AppointmentPrintBuilder, and the
        // resulting HTML is handed to HTMLPrinter.
        Doctor su = LocalStorage.getInstance().getDoctor();
        SlotHolder sh = mSlots.get(mPositionList.get(groupPos));

        AppointmentPrintBuilder builder = new AppointmentPrintBuilder (activity);
        builder.setDocAppo(sh.appo).setDoctor(su).setAppointmentSlots(sh.slots);

        String html = builder.toHTML();
        LogUtils.d(TAG, " HTML : " + html);

        new HTMLPrinter(activity).print(html);

    }

    /**
     *
     * Set new data into list adapter for rendering the data
     * @param appo
     * @param date
     */

    public void setData(ArrayList<DoctorAppointment> appo, Date  date, String query) {
        // mAppoList takes the new list before validation. On a null date or null list the method
        // returns without rebuilding the groups or notifying the list.
        mAppoList = appo;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        LogUtils.d("Raghu8888","Patient slot list adapter setData  Called. Date :" + Utils.sdfformat(sdf, date)
        + " Query:" + query);

        if(date == null || appo == null) {
            LogUtils.e(TAG, "setData() received null data ");
            return;
        }
        Calendar ca = Calendar.getInstance();
        ca.setTime(date);

        // SESSION_WISE groups by time range; any other value groups by status. Both builders clear
        // and refill mSlots and mPositionList, and notifyDataSetChanged then makes the list
        // re-query counts and views.
        if(mAdvanceSettings.getViewOptions().equals("SESSION_WISE")) {
            createSessionWiseHashMap(appo, query);
        } else {
            createStatusWiseHashMap(appo, query);
        }
        notifyDataSetChanged();
    }

    /**
     * Organize the appointment into a structure suitable of rendering in ExpandableListView
     * DoctorAppointment  = header details
     * Slots = inner(children) details
     * @param appo
     */
    void createSessionWiseHashMap(ArrayList<DoctorAppointment> appo, String query) {
        // Rebuilds the groups from scratch. Appointments with the same from-to range merge into
        // one group. For two appointments both at 09:00 - 12:00, once the first is stored, the
        // second finds its holder, adds its slots and becomes the group's appo, so the header
        // shows the second one's hospital.
        mSlots.clear();
        mPositionList.clear();

        int  i = 0;

        // Locale.US keeps the HH:mm digits ASCII whatever the device locale is.
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm", Locale.US);

        for (DoctorAppointment d : appo) {
            // Set once a slot of this appointment matched
            boolean filterMatched = false;

            // Lowercased once per appointment; each field below is lowercased before comparison,
            // so matching ignores case.
            query = query.toLowerCase();
            String hstr = null;

            // Without both times the key is NA, so all such appointments share one group.
            if(d.getTimeFrom() != null && d. getTimeTo() != null) {
                hstr = sdf1.format(d.getTimeFrom())  + " - " + sdf1.format(d.getTimeTo());
            } else {
                hstr = "NA";
            }

            // If header alrealdy created use it
            SlotHolder sh = mSlots.get(hstr);
            if(sh == null) {
                sh = new SlotHolder();
                sh.header = hstr;
                sh.slots = new ArrayList<>();
            }

            int pendingCount = 0;
            // For a slot
            for(DoctorAppointment.Slot s: d.getSlots()) {

                // Skip empty or available slots
                if(s == null ||  Utils.EqualsUpper(s.getStatus(), "AVAILABLE")) {
                    // Null entries, and slots whose status Utils.EqualsUpper matches with
                    // AVAILABLE, are neither listed nor counted as pending.
                    continue;
                }

                // The hospital id from PatientDb is searchable too; a missing id becomes an empty
                // string, so the indexOf below never sees null.
                String uhid  = PatientDb.getInstance().getPatientHospID(s.getPatId());
                if ( uhid == null) uhid = "";

                // No filter - use all patients
                if (query.isEmpty()) {
                    sh.slots.add(s);
                    filterMatched = true;

                }  else {
                    // with filter. See patient details matching with filter (a booking may have no address)
                    String paddr = s.getPatAddress() == null ? "" : s.getPatAddress();
                    // The name must begin with the query, whereas phone, patient id, address and
                    // hospital id match if they contain it anywhere. With the query 98, a phone
                    // containing 98 at any position matches.
                    if (s.getPatName().toLowerCase().startsWith(query) ||
                            s.getPatPhone().toLowerCase().indexOf(query) != -1 ||
                            s.getPatId().toLowerCase().indexOf(query) != -1 ||
                            paddr.toLowerCase().indexOf(query) != -1 ||
                            uhid.toLowerCase().indexOf(query) != -1) {

                        sh.slots.add(s);
                        filterMatched = true;
                    }
                }

                // The pending count includes slots the query rejected. If 3 pending slots exist
                // and 1 matches, the header reads 3 / 1 booking.
                if(s.getConsultedTime() == null) {
                    pendingCount++;
                }

            }

            // Because i always equals the list size, add(i, hstr) appends, so groups keep the
            // order of the appointment list; a range already listed is not added again.
            if(filterMatched) {
                if (!mSlots.containsKey(hstr)) {
                    mPositionList.add(i, hstr);
                    i++;
                }
                mSlots.put(hstr, sh);
                sh.appo = d;
            }

            // The count is written after the holder may already be in mSlots. Since the map holds
            // the same object, the stored group sees it. A later appointment with the same time
            // range reuses this holder and adds its own count to it.
            sh.pendingCount += pendingCount;
        }
    }


    /**
     * Organize the appointment into a structure suitable of rendering in ExpandableListView
     * DoctorAppointment  = header details
     * Slots = inner(children) details
     * @param appo
     */
    void createStatusWiseHashMap(ArrayList<DoctorAppointment> appo, String query) {
        // Builds the fixed groups ARRIVED and BOOKED, plus CONSULTED unless the consult list is
        // hidden, at positions 0, 1 and 2. It then files each slot under the group named by its
        // upper-cased status. Every group's appo is the list's first appointment, so the list must
        // hold at least one, and each header row shows that appointment's hospital and message.
        LogUtils.d("Raghu8888", "createStatusWiseHashMap Started");
        mSlots.clear();
        mPositionList.clear();

        // Name, id, address and hospital id are lowercased before matching while the phone is
        // compared as is. Unlike session mode, the name may contain the query anywhere.
        query = query.toLowerCase();
        // Temporary appointments with only Header Data
        SlotHolder sh = new SlotHolder();
        sh.header = "ARRIVED";
        sh.slots = new ArrayList<>();
        mSlots.put(sh.header, sh);
        mPositionList.add(0, sh.header);
        sh.appo = appo.get(0);

        sh = new SlotHolder();
        sh.header = "BOOKED";
        sh.slots = new ArrayList<>();
        mSlots.put(sh.header, sh);
        mPositionList.add(1, sh.header);
        sh.appo = appo.get(0);

        // With the consult list hidden there is no CONSULTED key, so consulted slots find no group
        // in the lookup below and are dropped.
        if(!mAdvanceSettings.isConsultListHiden()) {
            sh = new SlotHolder();
            sh.header = "CONSULTED";
            sh.pendingCount = 0;
            sh.slots = new ArrayList<>();
            mSlots.put(sh.header, sh);
            mPositionList.add(2, sh.header);
            sh.appo = appo.get(0);
        }

        // Start traversing all the slots and choose the slots based on status
        for (DoctorAppointment d : appo) {
            LogUtils.d("Raghu3434", " DAs in HASH creation: " + d.getAppoId());

            for(DoctorAppointment.Slot s: d.getSlots()) {
                // Skip empty slots
                if(s == null)  continue;
                String status = Utils.ToUpperCase(s.getStatus());
                // check status and add to correct category
                sh = (SlotHolder)mSlots.get(status);
                if(sh == null)  continue;
                if(sh.slots == null) continue;
                // The CONSULTED count rises for each review slot whose status has a group, before
                // the query filter. Review slots filed under ARRIVED or BOOKED are therefore
                // counted too; the hidden-list check keeps the consulted lookup from running when
                // that group does not exist.
                if(s.getConsultType() != null && s.getConsultType().equals("review")
                        && !mAdvanceSettings.isConsultListHiden()){
                        SlotHolder consulted = (SlotHolder)mSlots.get("CONSULTED");
                        consulted.pendingCount++;
                }

                LogUtils.d("Raghu888", " Name: " + s.getPatName()  + " Phone: " + s.getPatPhone() +  " Slot staus: " + status +
                        " Is deleted " + s.isMarkDelete() + " date: " + s.getConsultedTime());

                String uhid  = PatientDb.getInstance().getPatientHospID(s.getPatId());
                if ( uhid == null) uhid = "";

                // Each field becomes an empty string when null, so the matching below has a value
                // to search.
                String pname = s.getPatName();
                if(pname == null) pname  = "";

                String ppho = s.getPatPhone();
                if(ppho == null) ppho = "";

                String pid = s.getPatId();
                if(pid == null) pid = "";

                String paddr = s.getPatAddress();
                if(paddr == null) paddr = "";

                // No filter - use all patients
                if (query.isEmpty()) {
                    // An empty query keeps every slot whose status has a group.
                    sh.slots.add(s);

                }  else {
                    // with filter. See patient details matching with filter
                    if (pname.toLowerCase().indexOf(query) != -1 ||
                            ppho.indexOf(query) != -1 ||
                            pid.toLowerCase().indexOf(query) != -1 ||
                            paddr.toLowerCase().indexOf(query) != -1 ||
                            uhid.toLowerCase().indexOf(query) != -1) {

                        sh.slots.add(s);
                    }
                }

            }
        }
        LogUtils.d("Raghu8888", "createStatusWiseHashMap End");
    }

    /**
     *
     * @return number of groups
     */
    @Override
    public int getGroupCount() {
        // Equals mPositionList.size() after either builder, and 0 before the first setData, since
        // both structures start empty.
        LogUtils.d(TAG, "getGroupCount called");
        if(mSlots != null)
            return mSlots.size();
        return 0;
    }

    /**
     *
     * @param groupPosition
     * @return child count of specific header
     */
    @Override
    public int getChildrenCount(int groupPosition) {

        // Resolves the position to a header key through mPositionList, then to the holder in
        // mSlots; the count is the size of the group's filtered slot list.
        String hstr = mPositionList.get(groupPosition);
        SlotHolder sh = mSlots.get(hstr);
        if(sh != null) {
            return sh.slots.size();
        }
        return 0;
    }

    /**
     * @param groupPosition
     * @return  Header data at specific position
     */
    @Override
    public Object getGroup(int groupPosition) {
        // Returns the SlotHolder, giving callers the header, appointment, slots and pending count
        // together.
        String hstr = mPositionList.get(groupPosition);
        SlotHolder sh = mSlots.get(hstr);
        if(sh != null) {
            return sh;
        }
        return null;
    }

    /**
     *
     * @param groupPosition
     * @param childPosition
     * @return Child inner data at specific position
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the Slot at childPosition in the group's filtered list.
        String hstr = mPositionList.get(groupPosition);
        SlotHolder sh = mSlots.get(hstr);
        if(sh != null) {
            return sh.slots.get(childPosition);
        }

        return null;
    }


    /**
     *
     * @param groupPosition
     * @param childPosition
     * @return get child id
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is its position within the group.
        return childPosition;
    }

    /**
     *
     * @param groupPosition
     * @return get header id
     */

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is its position in mPositionList.
        return groupPosition;
    }

    /**
     *
     * @param groupPosition - position in header
     * @param convertView   - view for rendering
     * @return - inflated view
     */

    @Override
    public View getGroupView(final int groupPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        // Rebinds a header row. A recycled convertView is reused, so every text, listener and
        // visibility below is set again on each call.
        LogUtils.d(TAG, "getGroupView called");

        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_item_patient_slot, null);
        }

        String hstr = mPositionList.get(groupPosition);

        SlotHolder sh = mSlots.get(hstr);

        TextView hname = vi.findViewById(R.id.txtHospital);
        // Hospital, place and message come from sh.appo, which in status mode is the first
        // appointment for every group.
        hname.setText(sh.appo.getHospName());

        TextView place = vi.findViewById(R.id.txtPlace);
        place.setText(sh.appo.getHospPlace());

        // Shown as pending / total: pendingCount 2 with 5 slots gives 2 / 5 bookings, and exactly
        // one slot gives the singular booking.
        int patientCount = getChildrenCount(groupPosition);
        int pendgingCount = sh.pendingCount;
        TextView patCount = vi.findViewById(R.id.patCount);
        if(patientCount == 1)
            patCount.setText(pendgingCount + " / " + patientCount + " booking");
        else
            patCount.setText(pendgingCount + " / " + patientCount + " bookings");

        TextView session = vi.findViewById(R.id.session);
        // A non-empty header is shown as is; an empty one falls back to the 1-based position, so
        // group 0 shows Session 1.
        if(!sh.header.isEmpty()) {
            session.setText(sh.header);
        } else {
            session.setText("Session " + (groupPosition+1));
        }

        TextView msg = vi.findViewById(R.id.txtAnnouncement);
        String message = sh.appo.getMessage();
        if(message != null && !message.isEmpty()) {
            msg.setText(message);
        } else {
            msg.setText("No Message!");
        }

        // The listeners capture this call's groupPosition and holder, so setting them on every
        // bind keeps a recycled row pointing at its current group.
        ImageView printBtn = vi.findViewById(R.id.btnPrint);
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printAppointments(groupPosition);
            }
        });


        // Cancel, announce and mark-delete-all pass only the group's appointment to the callback,
        // not its slots.
        ImageView cancelBtn = vi.findViewById(R.id.btnCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onAllPatientsCancelled(sh.appo);
            }
        });



        ImageView annoBtn = vi.findViewById(R.id.btnAnnounce);
        annoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onAppointmentMessage(sh.appo);
            }
        });

        ImageView markDeleteAllBtn = vi.findViewById(R.id.btnMarkDeleteAll);
        markDeleteAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onAllPatientsMarkDeleted(sh.appo);
            }
        });


        annoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onAppointmentMessage(sh.appo);
            }
        });

        // In status mode the cancel and announce buttons and the message become invisible but
        // still take space. The visibility of print and mark-delete-all is never changed here.
        if(mAdvanceSettings.getViewOptions().equals("SESSION_WISE")){
            cancelBtn.setVisibility(View.VISIBLE);
            annoBtn.setVisibility(View.VISIBLE);
            msg.setVisibility(View.VISIBLE);
        }else{
            cancelBtn.setVisibility(View.INVISIBLE);
            annoBtn.setVisibility(View.INVISIBLE);
            msg.setVisibility(View.INVISIBLE);
        }

        return vi;
    }

    /**
     * Get Actual Appointment for Cropped appointment
     * @param slot
     * @return
     */
    DoctorAppointment getActualAppo(DoctorAppointment.Slot slot) {
        // Status-mode groups all carry the first appointment, so the slot's owner is found by
        // scanning mAppoList for a non-null slot with the same id. The first match wins and null
        // means none; mAppoList must already have been set by setData.
        for(final DoctorAppointment da : mAppoList) {
            LogUtils.d("Raghu3434", "DAs:" + da.getAppoId());
            for (DoctorAppointment.Slot ds : da.getSlots()) {
                if (ds != null && ds.getId().equals(slot.getId())) {
                    return da;
                }
            }
        }
        return null;
    }

    /**
     * Start Bill Slot Activity
     * @param slot
     * @param appo
     */
    void handleConsBill(DoctorAppointment.Slot slot, DoctorAppointment appo) {
        // Falls back to the group's appo when the slot is not found. Without a bill id, the slot
        // and appointment go to BillSlotActivity through startActivityForResult with request code
        // 2, so the result returns to this activity's onActivityResult. With a bill id, the
        // existing bill opens in BillDetailsDialog.
        DoctorAppointment realAppo = getActualAppo(slot);
        if(realAppo != null) {
            LogUtils.d("Raghu3434", "DA ORIG:" + appo.getAppoId() + " Got new:" + realAppo.getAppoId());
        } else {
            realAppo = appo;
        }
        LogUtils.d("Raghu3434", "DA ORIG:" + appo.getAppoId() + " Got:" + realAppo.getAppoId());

        String billId = slot.getBillId();
        if(billId == null || billId.isEmpty()) {
            Intent in = new Intent(activity, BillSlotActivity.class);
            in.putExtra("slot", slot);
            in.putExtra("appo", realAppo);
            activity.startActivityForResult(in, 2);
        } else {
            BillDetailsDialog.show(activity, slot, realAppo);
        }
    }
    /**
     *
     * @param groupPosition
     * @return inflate view at specific chid position
     */

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Binds one patient row. Because convertView may be recycled, each optional view is first
        // reset (hidden or given default text) and then shown only when its data is present.
        LogUtils.d(TAG, "getChildView called");

        LogUtils.d(TAG, "SlotGridAdapter::getView called");
        View gridView = convertView;
        if (gridView == null) {
            // get layout from grid_item_patient.xml
            gridView = inflater.inflate(R.layout.grid_item_patient, null);
        }


        final String hstr = mPositionList.get(groupPosition);

        final SlotHolder sh = mSlots.get(hstr);


        TextView tv = (TextView) gridView
                .findViewById(R.id.patient);

        tv.setText(sh.slots.get(childPosition).getPatName());
        TextView regstat = (TextView) gridView
                .findViewById(R.id.regStatus);

        // Patient name colour by booking kind
        if (sh.slots.get(childPosition).isPriorityBooking()) {
            // Priority is tested first, so a priority booking that the patient made is still
            // magenta rather than blue.
            tv.setTextColor(Color.MAGENTA);
        } else if (sh.slots.get(childPosition).isPatientBooked()) {
            tv.setTextColor(Color.BLUE);
        } else {
            tv.setTextColor(Color.BLACK);
        }

        final ImageButton cons_status = (ImageButton)gridView
                .findViewById(R.id.status);

        final ImageButton consBill = (ImageButton) gridView.findViewById(R.id.consBill);

        ImageButton thumbnail = (ImageButton)gridView
                .findViewById(R.id.thumbnail);
        final ImageButton callButton = (ImageButton) gridView
                .findViewById(R.id.callButton);
        final ImageButton smsButton = (ImageButton)gridView
                .findViewById(R.id.smsButton);
        final ImageButton whatsApp = (ImageButton)gridView
                .findViewById(R.id.whatsappButton);

        final ImageButton mark_delete = (ImageButton)gridView
                .findViewById(R.id.mark_delete);
        // Hidden first, then shown only when the status is exactly lowercase consulted, the
        // cleanup feature is enabled and the slot was not booked by the patient.
        mark_delete.setVisibility(View.GONE);
        if((sh.slots.get(childPosition).getStatus().equals("consulted"))&&
                (mAdvanceSettings.isCleanupFeatureEnabled())&&(!sh.slots.get(childPosition).isPatientBooked())) {
            mark_delete.setVisibility(View.VISIBLE);
        }
        final String phone = sh.slots.get(childPosition).getPatPhone();
        // Registration comes from PatientDb by patient id: red NOT Registered or black Registered.
        boolean status  = PatientDb.getInstance().isPatientRegisteredInCloudMD(sh.slots.get(childPosition).getPatId());
        if (!status) {
            regstat.setText("NOT Registered");
            regstat.setTextColor(Color.RED);
            String name = sh.slots.get(childPosition).getPatName();
            String drname = LocalStorage.getInstance().getDoctor().getDocId();
        } else {
            regstat.setText("Registered");
            regstat.setTextColor(Color.BLACK);
            String name = sh.slots.get(childPosition).getPatName();
            String drname = LocalStorage.getInstance().getDoctor().getDocId();
        }

        // Read once per bind and used as the text for both SMS and WhatsApp.
        final String defWhatsappMsg = LocalStorage.getInstance().getDefaultWhatsAppmessge();

        callButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // Call and SMS put +91 before the stored number, while WhatsApp puts 91 without
                // the plus, so a stored number n becomes +91n or 91n.
                Utils.launchCallingApp(activity, "+91"+phone);
            }
        });
        smsButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                Utils.launchSMS(activity, "+91"+phone, defWhatsappMsg);
            }
        });

        whatsApp.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                Utils.sendWhatsAppTo(activity, "91"+phone, defWhatsappMsg);
            }
        });

        // Billing option 1 hides the bill button; other values leave its visibility unchanged
        // here.
        if(LocalStorage.getInstance().getBillingOption() == 1) {
            consBill.setVisibility(View.GONE);
        }
        consBill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bill opens only after the server reload of all OPD appointments
                    // succeeds. onError is empty, so a failed load leaves the click without
                    // effect. The slot is read by childPosition when the response arrives.
                    Utils.getAllOPDAppointmentsFromServer(activity, new IAsyncResponse() {
                        @Override
                        public void onResponse(Object result) {
                            handleConsBill(sh.slots.get(childPosition), sh.appo);
                        }

                        @Override
                        public void onError(int errorCode, String errorString) {

                        }
                    });
                }
            });


        thumbnail.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // The patient built from the slot is stored in LocalStorage before
                // PatientProfileActivity starts, because the intent carries no extras.
                Patient pat = createPatientFromSlot(sh.slots.get(childPosition));
                LocalStorage.getInstance().setPatient(pat);
                showPatientProfile();
            }
        });

        mark_delete.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // Passes the group's appo with the slot; in status mode that appo is the first
                // appointment, not necessarily the slot's own.
                mCallback.onSelectedPatientMarkDelete(sh.appo, sh.slots.get(childPosition));
            }
        });

        TextView txt = (TextView) gridView
                .findViewById(R.id.consPaid);

        // An online fee of 250 shows Paid Online [ 250 ]; zero or less clears the text.
        if(sh.slots.get(childPosition).getConsFeesApp() > 0) {
            txt.setText("Paid Online [ "+sh.slots.get(childPosition).getConsFeesApp() + " ]");
        } else {
            txt.setText("");
        }

        // Statuses are matched in lowercase here, while the status builder looks them up
        // upper-cased. Any status not listed leaves the icon as it was.
        String stat = sh.slots.get(childPosition).getStatus();
        switch(stat) {
            case "booked":
                cons_status.setImageResource(R.drawable.ic_yet_to_come);
                cons_status.setColorFilter(ContextCompat.getColor(activity, R.color.caldroid_light_red));
                break;
            case "arrived":
                cons_status.setImageResource(R.drawable.ic_arrived_green);
                cons_status.setColorFilter(ContextCompat.getColor(activity, R.color.darkGreen));
                break;
            case "consulted":
                // Date.getYear counts from 1900, so adding 1900 gives the calendar year. A
                // consulted time in 1980 or earlier leaves the icon unchanged. Review
                // consultations get the note icon and the others get the done icon.
                if(sh.slots.get(childPosition).getConsultedTime() != null && sh.slots.get(childPosition).getConsultedTime().getYear()+1900 > 1980) {
                    String consType = sh.slots.get(childPosition).getConsultType();
                    if(consType != null && consType.equals("review")) {
                        cons_status.setImageResource(R.drawable.ic_note_done);
                    } else {
                        cons_status.setImageResource(R.drawable.ic_done);
                    }
                    cons_status.setColorFilter(ContextCompat.getColor(activity, R.color.darkGreen));
                }
                break;
            case "cancelled":
                 cons_status.setImageResource(R.drawable.ic_cancel);
                 break;
        }

        // The status picker is offered only for an appointment dated today; on other days the
        // listener is cleared so a recycled row cannot keep an old one.
        if(isToday(sh.appo)) {
            cons_status.setOnClickListener(new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    ArrayAdapter<String> statArr = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice);
                    // Arrived and booked slots may also switch between arrived and yet to come,
                    // and every slot can be marked consulted, paid or not paid.
                    if(sh.slots.get(childPosition).getStatus().equals("arrived") ||
                            sh.slots.get(childPosition).getStatus().equals("booked")) {
                        statArr.add("Patient Arrived");
                        statArr.add("Patient Yet to Come");
                    }
                    statArr.add("Consulted(Paid)");
                    statArr.add("Consulted(Not Paid)");
                    AlertListDialog.show(activity, "Choose Status", statArr, new AlertListDialog.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(String sel) {
                            // The icon changes at once, before the callback. The four choices send
                            // arrived, booked, Consultaion Done and Review Done.
                            cons_status.clearColorFilter();
                            switch(sel) {
                                case "Patient Arrived":
                                    cons_status.setImageResource(R.drawable.ic_arrived_green);
                                    cons_status.setColorFilter(ContextCompat.getColor(activity, R.color.darkGreen));
                                    mCallback.onPatientStausChange(sh.appo, sh.slots.get(childPosition), "arrived");
                                    break;
                                case "Patient Yet to Come":
                                    cons_status.setImageResource(R.drawable.ic_yet_to_come);
                                    cons_status.setColorFilter(ContextCompat.getColor(activity, R.color.caldroid_light_red));
                                    mCallback.onPatientStausChange(sh.appo, sh.slots.get(childPosition), "booked");
                                    break;
                                case "Consulted(Paid)":
                                    cons_status.setImageResource(R.drawable.ic_done);
                                    cons_status.setColorFilter(ContextCompat.getColor(activity, R.color.darkGreen));
                                    mCallback.onPatientStausChange(sh.appo,sh.slots.get(childPosition),"Consultaion Done");
                                    break;
                                case "Consulted(Not Paid)":
                                    cons_status.setImageResource(R.drawable.ic_note_done);
                                    cons_status.setColorFilter(ContextCompat.getColor(activity, R.color.darkGreen));
                                    mCallback.onPatientStausChange(sh.appo,sh.slots.get(childPosition),"Review Done");
                                    break;
                            }
                        }
                    });
                }
            });
        } else {
            cons_status.setOnClickListener(null);
        }


        // Slot number, scheduled time and arrival time
        TextView textView = (TextView) gridView
                .findViewById(R.id.slotTime);
        // The text starts as <<NA>> in black and is replaced only when the slot has a scheduled
        // time.
        int nSlotNum = sh.slots.get(childPosition).getSlotNum();
        StringBuffer sb = new StringBuffer();

        textView.setTextColor(Color.BLACK);
        textView.setText("  <<NA>>");
        if (sh.slots.get(childPosition).isMarkDelete()){
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            textView.setTextColor(Color.RED);
        }
        // Parts are appended only when present: slot 4, scheduled at 10:30 and arriving at 10:50
        // gives 4 - 10:30 ( 10:50 ).
        if(nSlotNum > 0) {
            sb.append("" + nSlotNum);
        }

        String scheduledTime = null;
        if(sh.slots.get(childPosition).getScheduledTime() != null)
            scheduledTime = (new SimpleDateFormat("HH:mm", Locale.US)).format(sh.slots.get(childPosition).getScheduledTime());
        String arrivalTime = null;
        Date arTime  = null;
        if(sh.slots.get(childPosition).getArrivalTime() != null) {
            arrivalTime = (new SimpleDateFormat("HH:mm", Locale.US)).format(sh.slots.get(childPosition).getArrivalTime());
            arTime = sh.slots.get(childPosition).getArrivalTime();
        }
        if(scheduledTime != null && ! scheduledTime.isEmpty()) {
            sb.append(" - " + scheduledTime);
        }
        if(arrivalTime != null && ! arrivalTime.isEmpty()) {
            sb.append(" ( " + arrivalTime + " )");
        }

        // The text turns brown (#A52A2A) when arrival is later than the scheduled time plus the
        // consultation delay in minutes. Scheduled at 10:30 with a delay of 15 gives 10:45, so a
        // 10:50 arrival is late and a 10:40 arrival is not.
        if (!sb.equals("") && sh.slots.get(childPosition).getScheduledTime() != null) {
            Date expectedTime = new Date();
            expectedTime.setTime(sh.slots.get(childPosition).getScheduledTime().getTime() + LocalStorage.getInstance().getConsulationDelay() *60*1000);
            if(arTime != null && expectedTime.compareTo(arTime) < 0) {
                textView.setTextColor(Color.parseColor("#A52A2A"));
            }
            textView.setText(sb);
        }

        textView = (TextView) gridView
                .findViewById(R.id.patId);

        String patId = sh.slots.get(childPosition).getPatId();
        String uhid  = PatientDb.getInstance().getPatientHospID(patId);
        LogUtils.d("Raghu6", "MRID: "+ uhid + " patid "+ patId );
        // The hospital id is appended when PatientDb has a non-empty one: patient id P1 with
        // hospital id 55 shows P1(mrid: 55).
        if ( uhid == null || uhid.isEmpty()) {
            textView.setText(patId);
        } else {
            textView.setText(patId + "(mrid: "+ uhid +")");
        }

        textView = (TextView) gridView
                .findViewById(R.id.patientAddress);
        // The address and notes rows are hidden first and shown only when their text is non-blank
        // after trimming.
        textView.setVisibility(View.GONE);
        final String address = sh.slots.get(childPosition).getPatAddress();
        if(address != null && !address.trim().isEmpty()) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(address);
        }

        textView = (TextView) gridView
                .findViewById(R.id. patientDetail);
        // The age text comes from Utils.getAgeInStrings applied to the date of birth.
        textView.setText( sh.slots.get(childPosition).getPatGender() + ", " +
                Utils.getAgeInStrings(sh.slots.get(childPosition).getPatDOB()) +
                        " . Ph: " + sh.slots.get(childPosition).getPatPhone());

        textView = (TextView) gridView
                .findViewById(R.id.patient_notes);
        textView.setVisibility(View.GONE);
        String patientNotes = sh.slots.get(childPosition).getPatNotes();
        if(patientNotes != null && !patientNotes.trim().isEmpty()) {
            textView.setVisibility(View.VISIBLE);
            textView.setText( patientNotes);
        }



        Date rdate =  sh.slots.get(childPosition).getBookedOn();
        TextView bb = (TextView) gridView
                .findViewById(R.id.bookedOn);


        // The fee text starts with a newline and shows the billed consultation fee as returned.
        String actualFEES = "\nFee Paid:"+sh.slots.get(childPosition).getBillConsFees();
        TextView feeC = gridView.findViewById(R.id.feePaid);
        feeC.setText(actualFEES);

        // The booked-on date uses dd/MM/yyyy in the default locale and is hidden when absent.
        if(rdate != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

            bb.setVisibility(View.VISIBLE);
            bb.setText("Booked On :" + formatter.format(rdate));
        } else {
            bb.setVisibility(View.GONE);

        }
        return gridView;
    }

    /**
     * Check whether appointment is for today
     * @param da
     * @return
     */
    private boolean isToday(DoctorAppointment da) {
        // Compares today's day, month and year with the appointment's. Calendar.MONTH is 0-based
        // (January is 0), so getMonth must use the same numbering for a match.
        Calendar ca = Calendar.getInstance();
        if ((ca.get(Calendar.DAY_OF_MONTH) == da.getDay())
                && (ca.get(Calendar.MONTH) == da.getMonth())
                && (ca.get(Calendar.YEAR) == da.getYear())) {
            return true;
        }

        return false;
    }

    /**
     *
     * @param groupPosition
     * @param childPosition
     * @return always true
     */

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     *
     * @return always true
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }


    private void showPatientProfile() {
        // Starts the profile with a bare intent; callers store the patient in LocalStorage first,
        // as the thumbnail listener does.
        Intent in = new Intent(activity, PatientProfileActivity.class);
        activity.startActivity(in);
    }

    /**
     * Create patient iinstance from slot
     * @param slot
     * @return
     */
    Patient createPatientFromSlot(DoctorAppointment.Slot slot) {
        // Copies id, address, date of birth, name, gender and phone from the slot; every other
        // Patient field keeps whatever the constructor gives it.
        Patient pat = new Patient();

        pat.setId(slot.getPatId());
        pat.setAddress(slot.getPatAddress());
        pat.setDob(slot.getPatDOB());
        pat.setName(slot.getPatName());
        pat.setGender(slot.getPatGender());
        pat.setPhone(slot.getPatPhone());
        return pat;
    }
}
