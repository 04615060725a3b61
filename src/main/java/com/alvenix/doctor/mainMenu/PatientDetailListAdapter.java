/*
 * Shows a patient's past consultations, one row per consulted appointment, newest first. setData
 * keeps only appointments with status "consulted" and a consulted time, sorts them with
 * ConsultationComparator and redraws. getView builds each row from that list: the patient's name,
 * the doctor, the time, the hospital, coloured note, history and observation boxes styled from
 * AdvanceSettings, a nested PrescListAdapter for the drugs, and an HTML dental table in a WebView.
 * The patient is read from PatientDb. If it is missing there, getPatient fetches it through
 * UserProfileManager, stores it and redraws. The copy and edit buttons send the row's patient and
 * appointment, plus the slot id and notes, to mCallback.
 */
package com.alvenix.doctor.mainMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.UserProfileManager;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.settings.AdvanceSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PatientDetailListAdapter extends BaseAdapter {

    private FragmentActivity activity;

    /**
     * Receives the row's patient, the appointment, mSlotId and mNotes, together with "COPY" or
     * "EDIT" depending on which button was pressed.
     */
    PatientDetailFragment.OnPatientCconsultListener mCallback;
    /**
     * Set by the constructor; PrescListAdapter inflates its rows with it too.
     */
    private LayoutInflater inflater=null;
    private Patient mPatient;
    /**
     * The unfiltered list given to setData. Rows come from mAppointments, which holds its
     * consulted entries in sorted order.
     */
    private List<PatientAppointment> mData;
    private List<PatientAppointment> mAppointments;
    private String mSlotId, mNotes;
    /**
     * Holds the patient of the row drawn most recently and is overwritten by every getView. Each
     * row's buttons capture their own copy in rowPatient.
     */
    private Patient mPatFromAppo = null;
    /**
     * Set by setData to the consulted time of the newest consultation.
     */
    private Date firstAppoId;
    private View selectedView;
    private AdvanceSettings mAdvanceSetting;

    public PatientDetailListAdapter(FragmentActivity activity,PatientDetailFragment.OnPatientCconsultListener patientConsulted) {
        this.activity = activity;
        mCallback = patientConsulted;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Zero rows when setData was given null.
        return mAppointments != null ? mAppointments.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position number itself, not the appointment at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        StringBuilder webString;
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_item_patient_consult, null);


        // A new prescription adapter is created on every bind, so a recycled row never shows the
        // drugs of its previous appointment.
        ListView prescList = (ListView)vi.findViewById(R.id.presc_list);
        PrescListAdapter adapter = new PrescListAdapter(activity);
        prescList.setAdapter(adapter);

        adapter.setData(mAppointments.get(position).getDrugPrescriptions());

        // Settings are read again for every row, so colour changes appear on the next redraw.
        mAdvanceSetting = LocalStorage.getInstance().getAdvanceSettings();

        if(mAppointments!=null && mAppointments.get(position)!=null) {
            String patId = mAppointments.get(position).getPatId();
            if(patId != null) {
                // When the patient is not stored locally, getPatient fetches it. This pass leaves
                // mPatFromAppo null, so the name and history are skipped until the fetch triggers
                // notifyDataSetChanged and the row is drawn again.
                mPatFromAppo = PatientDb.getInstance().getPatientById(patId);
                if (mPatFromAppo == null) {

                    getPatient(patId);


                }
            }
        }

        TextView patName = (TextView) vi.findViewById(R.id.patName);

        // The name is upper-cased. Only a row whose patient id equals the id of the patient passed
        // to setData gets black text.
        if(mPatFromAppo != null && mPatFromAppo.getName() != null) {
            patName.setText(Utils.ToUpperCase(mPatFromAppo.getName()));
            if(mPatFromAppo.getId().equals(mPatient.getId())) {
                patName.setTextColor(Color.BLACK);
            }
        }

        TextView doctor = (TextView) vi.findViewById(R.id.doctor);
        doctor.setText(mAppointments.get(position).getDocName());

        TextView lastVisit = (TextView) vi.findViewById(R.id.lastVisit);

        // hh is a 12-hour field, followed by an AM/PM marker, so 14:05 shows as "02:05 PM".
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);
        String startDate = formatter.format(mAppointments.get(position).getConsultedTime());
        lastVisit.setText(startDate);
        TextView speciality = (TextView) vi.findViewById(R.id.speciality);
        speciality.setText(mAppointments.get(position).getDocSpeciality());
        TextView txtHospital = (TextView) vi.findViewById(R.id.txtHospital);
        // The hospital shows as "name, place".
        txtHospital.setText(mAppointments.get(position).getHospName() +
                                ", " + mAppointments.get(position).getHospPlace());

        TextView docObs = (TextView) vi.findViewById(R.id.docObs);

        TextView patNote = (TextView) vi.findViewById(R.id.patient_notes);
        // The stored int is turned into hex, e.g. 0xFFFFEB3B gives "#ffffeb3b". A colour without
        // alpha keeps six digits, so 0x0000FF gives "#0000ff", parsed as opaque blue.
        patNote.setBackgroundColor(Color.parseColor(String.format(Locale.US, "#%06x", mAdvanceSetting.getPatientNoteBg())));
        LogUtils.d("RAGHU454", mAdvanceSetting.getPatientNoteBg() + " : " + Integer.toHexString(mAdvanceSetting.getPatientNoteBg()));
        if(mAdvanceSetting.isPatientNoteIsBlack())
            patNote.setTextColor(Color.BLACK);
        else
            patNote.setTextColor(Color.WHITE);

        String patientNote = mAppointments.get(position).getDocNotes();
        if(patientNote != null && !patientNote.trim().isEmpty()) {
            patNote.setVisibility(View.VISIBLE);
            patNote.setText("Notes to patient:\n==========\n" + patientNote.trim());
        } else {
            patNote.setVisibility(View.GONE);
        }

        String consultTyp = mAppointments.get(position).getConsultType();

        TextView patientHistory = (TextView)vi.findViewById(R.id.patient_history);
        // Uses the same "#%06x" conversion as the notes box, this time with the history colour
        // setting.
        patientHistory.setBackgroundColor(Color.parseColor(String.format(Locale.US, "#%06x", mAdvanceSetting.getPatientHistoryBg())));
        if(mAdvanceSetting.isPatientHistoryIsBlack())
            patientHistory.setTextColor(Color.BLACK);
        else
            patientHistory.setTextColor(Color.WHITE);


        ImageView btnRefreshDiag = (ImageView) vi.findViewById(R.id.btnRefreshDiag);
        // Fetches the row's patient again, which refreshes the stored diagnostics and redraws the
        // list.
        btnRefreshDiag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPatFromAppo != null) {
                    getPatient(mPatFromAppo.getId());
                }

            }
        });
        lastVisit.getText().toString();

        // Patient-level history goes only on the first row, which after sorting is the newest
        // consultation. A recycled row is reset first, as are the optional views below.
        btnRefreshDiag.setVisibility(View.GONE);
        patientHistory.setVisibility(View.GONE);
        if(mPatFromAppo != null && (position == 0)) {

            String selfNote = mPatFromAppo.getDocNotes();
            String otherNote = mPatFromAppo.getOtherDoctorsNote();
            String otherDiags = mPatFromAppo.getOtherDoctorsDiagnostics();

            List<String> diags = mPatFromAppo.getDiagnostics();
           StringBuilder diagBuilder = new StringBuilder();
            StringBuilder noteBuilder = new StringBuilder();

            // The sections are appended in a fixed order: other doctors' diagnosis, the numbered
            // own diagnoses, other doctors' discussion, then own discussion. Sections that are
            // missing or blank are left out.
            if(otherDiags != null && !otherDiags.trim().isEmpty()) {
                noteBuilder.append("Diagnosis From Other Doctors\n======\n" + otherDiags);
            }

            if(diags != null && diags.size() > 0) {
                // Numbering starts at 1, so a list of "Fever" and "Cough" becomes
                // "1.Fever\n2.Cough\n".
                int i= 1;
                for(String diag : diags) {
                    diagBuilder.append(i + "." + diag + "\n");
                    i++;
                }
            }

            if(!diagBuilder.toString().isEmpty()) {
                noteBuilder.append("\n\nDiagnosis(Self)\n======\n" + diagBuilder.toString());
            }

            if(otherNote != null  && !otherNote.trim().isEmpty()) {
                noteBuilder.append("\n\nDiscussion From Other Doctors\n======\n" + otherNote);
            }

            if(selfNote != null  && !selfNote.trim().isEmpty()) {
                noteBuilder.append("\nDiscussions(self):\n======\n" + selfNote);
            }

            // On the first row the refresh button shows whenever the patient is known, even when
            // the history text is empty and the box stays hidden.
            btnRefreshDiag.setVisibility(View.VISIBLE);

            // The history box is shown only when at least one section was added, and its text
            // passes through Utils.Trim first.
            if(!Utils.IsEmpty(noteBuilder.toString())) {
                String trimStr = Utils.Trim(noteBuilder.toString());
                patientHistory.setVisibility(View.VISIBLE);
                patientHistory.setText(trimStr);
            }
        }

        // Hidden by default so that a recycled row does not keep an earlier appointment's dental
        // table.
        vi.findViewById(R.id.dentalHistoryRl).setVisibility(View.GONE);
        List<PatientAppointment.DentalHistory> dentalHistory = mAppointments.get(position).getDentalHistory();
        if(dentalHistory != null && dentalHistory.size() > 0) {
            webString = new StringBuilder();

            // Opens an HTML page whose CSS gives the table, headers and cells collapsed one-pixel
            // black borders and 5 pixels of left-aligned padding.
            webString.append("<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "<style>\n" +
                    "table, th, td {\n" +
                    "    border: 1px solid black;\n" +
                    "    border-collapse: collapse;\n" +
                    "}\n" +
                    "th, td {\n" +
                    "    padding: 5px;\n" +
                    "    text-align: left;\n" +
                    "}\n" +
                    "</style>\n" +
                    "</head>\n" +
                    "<body>");

            webString.append("<table style='border: 1px solid black'><tr><th>TOOTH</th><th>COMPLAINT</th><th>PROCEDURE</th></tr>\n");

            for(PatientAppointment.DentalHistory hist : dentalHistory) {
                String compl = hist.getComplaint();
                String proc = hist.getProcedure();

                if(compl == null)
                    compl = "";
                if(proc == null)
                    proc = "";
                // escape free text before inserting it into the HTML table
                compl = TextUtils.htmlEncode(compl).replaceAll("\n","<br>");
                proc = TextUtils.htmlEncode(proc).replaceAll("\n", "<br>");

                // The tooth id column is filled with the text returned by
                // Utils.translateToothIdText for the stored id.
                webString.append("<tr><td>"+ Utils.translateToothIdText(hist.getDentalId()) +"</td>\n");
                webString.append("<td>" + compl + "</td>\n");
                webString.append("<td>" + proc + "</td></tr>\n");
            }

           webString.append("</table> </body></html>");

            View rl  = vi.findViewById(R.id.dentalHistoryRl);
            rl.setVisibility(View.VISIBLE);
            WebView wv  = (WebView)vi.findViewById(R.id.dentalwebview);
            // The page is loaded from the string with an empty base URL and UTF-8 encoding.
            wv.loadDataWithBaseURL("", webString.toString(), "text/html", "UTF-8", null);
        }

        docObs.setVisibility(View.VISIBLE);
        // A consult type that matches "CONSULT" through Utils.EqualsUpper shows PAID, and any
        // other non-empty value shows NOT PAID. A null or empty type hides the line.
        if(consultTyp != null && !consultTyp.isEmpty()) {
            if(Utils.EqualsUpper(consultTyp,"CONSULT"))
                docObs.setText("Consult Type: [PAID]");
            else
                docObs.setText("Consult Type: [NOT PAID]");
        } else
            docObs.setVisibility(View.GONE);

        TextView obs = (TextView) vi.findViewById(R.id.docObservation);
        obs.setBackgroundColor(Color.parseColor(String.format(Locale.US, "#%06x", mAdvanceSetting.getPatientObsBg())));
        if(mAdvanceSetting.isPatientObsIsBlack())
            obs.setTextColor(Color.BLACK);
        else
            obs.setTextColor(Color.WHITE);

        obs.setVisibility(View.VISIBLE);
        // Only the first observation is shown. If there is none, the box is hidden.
        if(mAppointments.get(position).getDocObservations() != null && mAppointments.get(position).getDocObservations().size() > 0)
            obs.setText("Observation\n" + mAppointments.get(position).getDocObservations().get(0));
        else
            obs.setVisibility(View.GONE);


        ImageButton btnNew = (ImageButton)vi.findViewById(R.id.btnNew);
        // The position is stored in the button tag and read back on click, so a recycled row
        // reports the appointment it currently shows. The patient is captured as a final local for
        // the same reason.
        btnNew.setTag(position);
        final Patient rowPatient = mPatFromAppo;

        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int)v.getTag();
                mCallback.onPatientConsulted(rowPatient, mAppointments.get(pos), mSlotId, mNotes, "COPY");
            }
        });

        ImageButton btnEdit = (ImageButton)vi.findViewById(R.id.btnEdit);
        btnEdit.setTag(position);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int)v.getTag();
                mCallback.onPatientConsulted(rowPatient, mAppointments.get(pos), mSlotId, mNotes, "EDIT");
            }
        });

        return vi;
    }

    /**
     * Fetches the patient asynchronously. On success it stores the patient with updatePatient(pat,
     * 1) and redraws, so getView finds it in PatientDb. Both callbacks close the progress dialog
     * that is opened once the request has been issued.
     */
    void getPatient(String pat_id) {
        UserProfileManager.getInstance().getPatient(pat_id, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                Utils.dismissProgressDialog();
                Patient pat = (Patient)data;
                PatientDb.getInstance().updatePatient(pat, 1);
                notifyDataSetChanged();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Utils.dismissProgressDialog();
            }
        });
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(activity, "Loading...", "Loading patient Diagnostic");
    }

    /**
     * Draws one appointment's drugs inside a row, using the outer adapter's inflater.
     */
    class PrescListAdapter extends BaseAdapter {

        private Activity activity;
        private List<DrugDetails> mData;

        public PrescListAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi=convertView;

            if(vi==null)
                vi = inflater.inflate(R.layout.list_item_presc, null);

            TextView drugName = (TextView) vi.findViewById(R.id.drugName);
            drugName.setText(mData.get(position).getName());

            TextView drugSchedule = (TextView) vi.findViewById(R.id.schedule0);
            TextView drugNoDays = (TextView) vi.findViewById(R.id.drugNoDays0);

            TextView instruction = (TextView) vi.findViewById(R.id.instruction);

            StringBuilder remarksStr = new StringBuilder();
            StringBuilder remarksTime = new StringBuilder();

            // Each schedule entry gives one frequency line and one duration line. The guide is
            // added only to the first entry, and only if it is not null, blank or "NA". Entries
            // "1-0-1" with guide "after food" and "0-0-1" give "1-0-1 [ after food]\n0-0-1\n".
            if(mData.get(position).getSchedule() != null) {
                for (int i = 0; i < mData.get(position).getSchedule().size(); i++) {
                    String guideStr = "";
                    if(i == 0) {
                        String guide = mData.get(position).getSchedule().get(0).getGuide();
                        if(guide != null && !guide.equals("NA") && !guide.trim().isEmpty()) {
                            guideStr = " [ " + guide +"]";
                        }
                    }

                    remarksStr.append(mData.get(position).getSchedule().get(i).getFrequency() + guideStr + "\n");
                    remarksTime.append(mData.get(position).getSchedule().get(i).getDuration() + "\n");
                }
                drugSchedule.setText(remarksStr.toString());
                drugNoDays.setText(remarksTime.toString());
            }
            String instructionStr = mData.get(position).getRemarks();
            // The instruction is cleared first so a recycled row does not show old text. Remarks
            // that are null, empty or "NA" in any letter case stay blank.
            instruction.setText("");
            if(instructionStr != null && !instructionStr.isEmpty() && !instructionStr.toUpperCase().equals("NA")) {
                instruction.setText(instructionStr);
            }

            return vi;
        }

        public void setData(List<DrugDetails> data) {
            mData = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the slot id and notes that the copy and edit buttons pass on. A null list leaves
     * mAppointments null, which gives zero rows.
     */
    public void setData(Patient pat, List<PatientAppointment> data, String slotId, String notes, String consultType) {
        mPatient = pat;
        mData = data;
        mSlotId = slotId;
        mNotes = notes;
        if(mData != null) {
            mAppointments = new ArrayList<>();
            LocalStorage.getInstance().getDoctorsHospital();
            for(PatientAppointment a : mData) {
                // Only appointments marked "consulted" that also have a consulted time become
                // rows, so the comparator always compares consulted times here.
                if(a.getStatus().equals("consulted")
                        && a.getConsultedTime() != null) {
                    mAppointments.add(a);
                }
            }

            // After this sort position 0 is the newest consultation, which is the row that shows
            // the patient history.
            Collections.sort(mAppointments, new ConsultationComparator());
            if(mAppointments != null && mAppointments.size() > 0)
                firstAppoId = mAppointments.get(0).getConsultedTime();
        }
        else
            mAppointments = null;
        notifyDataSetChanged();
    }

    /**
     * Returns the filtered, sorted list, not the list given to setData.
     */
    public List<PatientAppointment> getData() {
        return mAppointments;
    }

    /**
     * Orders by consulted time, later first, when both appointments have one. Otherwise it orders
     * by appointment time, later first, when both have that. If neither pair is complete, the two
     * count as equal.
     */
    public class ConsultationComparator implements Comparator<PatientAppointment>
    {
        @Override
        public int compare(PatientAppointment o1, PatientAppointment o2) {
            if (o1.getConsultedTime() != null && o2.getConsultedTime() != null) {
                return o2.getConsultedTime().compareTo(o1.getConsultedTime());
            } else if (o1.getAppointmentTime() != null && o2.getAppointmentTime() != null) {
                return o2.getAppointmentTime().compareTo(o1.getAppointmentTime());
            }
            return 0;
        }
    }

}
