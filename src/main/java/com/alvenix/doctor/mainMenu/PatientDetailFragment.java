/*
 * Shows one patient's consultation history and slot for the current doctor, built from arguments
 * that carry the patient, slot id, slot time, notes and slot number. LocalPatientDetailReadTask
 * reads stored appointments from PatientDb in the background. If none of them has a consulted
 * time, the fragment first uploads pending local consultations one at a time, then fetches
 * appointments from the server, stores them and reads the table again. Buttons start a new
 * consultation through the host's OnPatientCconsultListener, print the first listed appointment,
 * refresh, replace stored records, or refer the patient to another doctor. refreshData reuses the
 * created view for another patient, so mPatId, mAdapter and the text views are shared by every
 * path.
 */
package com.alvenix.doctor.mainMenu;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.engine.AppointmentManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.PatientAppointmentResponse;
import com.alvenix.doctor.engine.json.UpdateConsultationRequest;
import com.alvenix.doctor.engine.print.HTMLPrinter;
import com.alvenix.doctor.engine.print.PrescriptionPrintBuilder;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.SearchDialog;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.settings.AdvanceSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class PatientDetailFragment extends Fragment {

    /**
     * Log tag passed to LogUtils for the messages in this class.
     */
    private static final String TAG = "PatientDetailFrag";
    // the fragment initialization parameters
    private static final String ARG_PAT = "PAT";
    /**
     * Holds the slot time as epoch milliseconds; -1 marks that no time was given.
     */
    private static final String ARG_SLOT = "SLOT_TIME";
    private static final String ARG_PAT_ID = "PAT_ID";
    /**
     * Holds an empty string when no slot id was given; onCreate turns it back into null.
     */
    private static final String ARG_SLOT_ID = "SLOT_ID";
    private static final String ARG_NOTES = "NOTES";
    private static final String ARG_SLOT_NUM = "SLOT_NUM";
    /**
     * Key for every PatientDb lookup and server call here; set in onCreate and replaced in
     * refreshData.
     */
    private String mPatId;
    private String mSlotId;
    /**
     * Null means no slot, which is displayed as "<<Slot NA>>"; updateSlotTime may overwrite it
     * with today's stored appointment time.
     */
    private Date mSlotTime;
    /**
     * Prefers the copy stored in PatientDb over the one passed in the arguments.
     */
    private Patient mPatient;
    /**
     * Set in onAttach; used by the new-consultation button and handed to the list adapter.
     */
    private OnPatientCconsultListener mCallback;
    /**
     * Created in onCreateView and filled by LocalPatientDetailReadTask; printing uses its first
     * item.
     */
    private PatientDetailListAdapter mAdapter;
    /**
     * Read in onCreateView; updateSlotTime and every setData call need it, so those must run after
     * the view exists.
     */
    private Doctor mDoctor;
    private String mNotes;
    private TextView txtName;
    private TextView txtSlot;
    private TextView txtNotes;
    /**
     * Root of the inflated layout, kept so refreshData can find the print button again.
     */
    private LinearLayout ll;
    /**
     * Shown as a prefix such as "3 - " only when greater than zero.
     */
    private int mSlotNum;
    private AdvanceSettings mAdvanceSetting;
    
    /**
     * Android recreates fragments through this no-argument constructor, so all input arrives
     * through the arguments set in newInstance.
     */
    public PatientDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the values into the arguments Bundle so they survive recreation. pat must not be null
     * because its id is read here. For example, a null slot and a null slotdate are stored as ""
     * and -1.
     */
    public static PatientDetailFragment newInstance(Patient pat,String slot,Date slotdate, String notes,int slotNum) {
        PatientDetailFragment fragment = new PatientDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PAT, pat);
        args.putString(ARG_PAT_ID, pat.getId());
        if(slot!=null){args.putString(ARG_SLOT_ID, slot);}
        else {args.putString(ARG_SLOT_ID, "");}
        if(slotdate!=null){args.putLong(ARG_SLOT, slotdate.getTime());}
        else{args.putLong(ARG_SLOT,-1);}
        args.putString(ARG_NOTES,notes);
        args.putInt(ARG_SLOT_NUM,slotNum);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores the state from the arguments. A missing Bundle leaves every field null or zero, and
     * onCreateView would then fail on mPatient.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPatient = getArguments().getParcelable(ARG_PAT);
            mPatId=getArguments().getString(ARG_PAT_ID);
           // The database copy replaces the parcelled patient when one exists for this id.
           Patient pat=PatientDb.getInstance().getPatientById(mPatId);
            if(pat!=null)
                mPatient=pat;
            mSlotId = getArguments().getString(ARG_SLOT_ID);
            // Collapses "" to null, so "no slot" has one form after this point.
            if(mSlotId!=null&&mSlotId.isEmpty())mSlotId=null;

            // Only a value other than the -1 marker becomes a Date; otherwise mSlotTime stays
            // null.
            if(getArguments().getLong(ARG_SLOT)!=-1){
                mSlotTime=new Date(getArguments().getLong(ARG_SLOT));
            }
            mNotes=getArguments().getString(ARG_NOTES);
            mSlotNum=getArguments().getInt(ARG_SLOT_NUM);
        }
        mAdvanceSetting=LocalStorage.getInstance().getAdvanceSettings();
    }
    /**
     * Looks up today's appointment for this patient with the signed-in doctor at the doctor's
     * hospital and shows its time in 24-hour form. For example, slot 3 at 14:05 is shown as "3 -
     * 14:05". This needs mDoctor and txtSlot, so it must run only after onCreateView.
     */
    void updateSlotTime(){

        Doctor.Hospital hosp=LocalStorage.getInstance().getDoctorsHospital();
        String hospId=hosp.getHospId();
        // new Date() limits the lookup to the current day.
        PatientAppointment patientAppointment=PatientDb.getInstance().getPatAppo(mPatId,mDoctor.getDocId(),hospId,new Date());
        if(patientAppointment!=null&&patientAppointment.getAppointmentTime()!=null){
            mSlotTime=patientAppointment.getAppointmentTime();
            int slotNum=patientAppointment.getAppointmentSlotNum();
            SimpleDateFormat format=new SimpleDateFormat("HH:mm", Locale.US);
            if(mSlotTime!=null){
                if(slotNum>0){
                    txtSlot.setText(slotNum+" - "+format.format(mSlotTime));
                }else{
                    txtSlot.setText(format.format(mSlotTime));
                }
            }else{
                txtSlot.setText("<<Slot NA>>");
            }
        }else{
            txtSlot.setText("<<Slot NA>>");
        }
    }
    /**
     * With false, a local read runs that may call back here with true when nothing has been
     * consulted. With true, pending uploads are drained first, and the server fetch happens only
     * after the queue is empty.
     */
    void getPatientAppointments(boolean checkServer) {
        if(!checkServer){new LocalPatientDetailReadTask(true).execute();}
        else{
            // upload pending local consultations first, then fetch from server
            List<UpdateConsultationRequest> requestList=PatientDb.getInstance().getPendingPatAppoReqauet(mPatId);
            if(requestList!=null&&requestList.size()>0){
                // Starts the upload chain at position 1 of the original queue length, which the
                // progress text reports.
                sendPendingRequestForPatient(requestList.get(0),1,requestList.size());
            }else{
                getPatientsFromServer();
            }
            LogUtils.d(TAG,"Getting patient appointments from server");

        }


    }

    /**
     * Asks AppointmentManager for this patient's appointments. A worker thread serialises each one
     * to JSON with Gson and stores it by patient, doctor, hospital and day, then records the
     * server's last sync time. It then rereads the table with server checking off, so the local
     * read cannot trigger this fetch again.
     */
    void getPatientsFromServer(){

        final Gson gson =
                new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        AppointmentManager.getInstance().getPatientAppointments(mPatId, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                Utils.dismissProgressDialog();
                final PatientAppointmentResponse patApii=(PatientAppointmentResponse)data;
                final java.util.List<PatientAppointment> appointments=patApii.getData();
                // An empty or null list stores nothing and triggers no reread; the progress dialog
                // has already been dismissed.
                if(appointments!=null&&appointments.size()>0){
                    // Database writes run on a plain thread so the UI thread is not blocked.
                    new Thread(new Runnable(){
                        public void run() {
                            LogUtils.d(TAG,"Updating the patient appo in thread");
                            for(PatientAppointment pa:appointments){
                                String s=gson.toJson(pa);
                                LogUtils.d("Dev3456 ","inside :"+s);
                                // Builds the storage date from the appointment's day, month and
                                // year fields with the time of day set to 00:00:00.
                                Calendar cal=Calendar.getInstance();
                                cal.set(Calendar.DATE,pa.getDay());
                                cal.set(Calendar.MONTH,pa.getMonth());
                                cal.set(Calendar.YEAR,pa.getYear());
                                cal.set(Calendar.HOUR_OF_DAY,0);
                                cal.set(Calendar.MINUTE,0);
                                cal.set(Calendar.SECOND,0);
                                // Uses update rather than add, so existing local rows for the same
                                // key are kept in step instead of deleted first.
                                PatientDb.getInstance().updatePatAppo(mPatId,pa.getDocId(),pa.getHospId(),s,cal.getTime(),null);

                            }
                            PatientDb.getInstance().setPatientAppoSyncTime(mPatId,patApii.getLastSyncTime());
                            // The fragment can be detached while the thread runs; in that case the
                            // list is not reread.
                            Activity activity=getActivity();
                            if(activity!=null)activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // false keeps the reread from calling the server again, even
                                    // if no consulted time is present yet.
                                    new LocalPatientDetailReadTask(false).execute();
                                }
                            });
                        }
                    }).start();
                }
            }

            @Override
            public void onError(final int code, final String msg) {
                Utils.dismissProgressDialog();
                if(getActivity()!=null)
                    Toast.makeText(getActivity(), "Error receiving data " + msg, Toast.LENGTH_LONG).show();

            }
        });
        // Any open dialog is closed before the loading dialog is shown; the callbacks above
        // dismiss this one.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(getActivity(),"Loading...","Loading patient information...");
    }

    /**
     * Uploads one pending consultation. On success, or on code 422 or 500, it marks the request as
     * synced with status 1, reads the pending list again and sends the new head. When the list is
     * empty it fetches from the server. current counts the uploads made and size keeps the
     * original total.
     */
    private void sendPendingRequestForPatient(final UpdateConsultationRequest request, final int current, final int size) {
                AppointmentManager.getInstance().updateConsultation(request, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object data) {
                        LogUtils.d(TAG,"Synced consulatation data for patient "+request.getPatId());
                        // Marked by patient, doctor, hospital and consulted time, so the next
                        // pending read is based on the updated rows.
                        PatientDb.getInstance().updatePatAppoSyncStaus(request.getPatId(),
                                request.getDocId(), request.getHospId(), request.getConsultedTime(), 1, "");
                        Utils.dismissProgressDialog();
                       List<UpdateConsultationRequest> requestList=PatientDb.getInstance().getPendingPatAppoReqauet(mPatId);
                        if(requestList!=null&&requestList.size()>0){
                            sendPendingRequestForPatient(requestList.get(0),current+1,size);
                        }else{
                            getPatientsFromServer();
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        // 422 and 500 are treated as synced so the queue keeps moving
                        if(code==422||code==500){
                            PatientDb.getInstance().updatePatAppoSyncStaus(request.getPatId(), request.getDocId(), request.getHospId(), request.getConsultedTime(), 1, "");
                            Utils.dismissProgressDialog();
                            List<UpdateConsultationRequest> requestList=PatientDb.getInstance().getPendingPatAppoReqauet(mPatId);
                            if(requestList!=null&&requestList.size()>0){
                                sendPendingRequestForPatient(requestList.get(0),current+1,size);
                            }else{
                                getPatientsFromServer();
                            }
                        }else{
                            // Any other error stops the chain: the remaining requests stay pending
                            // and no server fetch follows.
                            Utils.dismissProgressDialog();
                            if(getActivity()!=null)
                                Toast.makeText(getActivity(),"Error syncing data " + msg, Toast.LENGTH_LONG).show();
                            LogUtils.d(TAG,"Received error while syncing consultation data "+msg);
                        }

                    }
                });
                Utils.dismissProgressDialog();
                // For example, the second of five uploads shows "Syncing local changes [ 2 / 5 ]".
                Utils.showProgressDialog(getActivity(),"Syncing...","Syncing local changes [ "+current+" / "+size+" ]");

    }

    /**
     * mDoctor and the adapter are set before the local read starts, because its onPostExecute uses
     * both. That callback runs on the UI thread after this method returns, so the text views found
     * below exist by then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDoctor=LocalStorage.getInstance().getDoctor();
        ll= (LinearLayout) inflater.inflate(R.layout.fragment_patient_detail, container, false);
        ListView consultList = (ListView)ll.findViewById(R.id.consult_list);

        // The adapter gets the callback so list rows can report consultations to the host.
        mAdapter =new  PatientDetailListAdapter(getActivity(),mCallback);
        consultList.setAdapter(mAdapter);
        getPatientAppointments(false);

        txtName=(TextView)ll.findViewById(R.id.patient);
        txtSlot=(TextView)ll.findViewById(R.id.slotTime);
        txtNotes=(TextView)ll.findViewById(R.id.patient_notes);
        txtName.setText(mPatient.getName());
        // 14:05 shows "02:05 PM". updateSlotTime later rewrites it as "14:05".
        SimpleDateFormat format=new SimpleDateFormat("hh:mm a", Locale.US);
        if(mSlotTime!=null){
            if(mSlotNum>0){
                txtSlot.setText(mSlotNum+" - "+format.format(mSlotTime));
            }else{
                txtSlot.setText(format.format(mSlotTime));
            }
        }else{
            txtSlot.setText("<<Slot NA>>");
        }
        txtNotes.setText(mNotes);

        ImageButton btnNew=(ImageButton)ll.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          // Asks the host to start a new consultation; the null
                                          // appointment and the "NEW" action mark it as a fresh
                                          // one.
                                          mCallback.onPatientConsulted(mPatient,null,mSlotId,mNotes,"NEW");

                                      }
                                  });
        Button btnBack=(Button)ll.findViewById(R.id.patient_history);

        ImageButton btnReferal=(ImageButton)ll.findViewById(R.id.referDoctor);
        btnReferal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serachDoctors();
            }
        });


        // final so the click handler can recolour the same button after printing.
        final ImageButton btnPrint=(ImageButton)ll.findViewById(R.id.btnPrint);

        // Dark green marks "not printed yet" for the shown patient; printing turns it yellow and
        // refreshData resets it.
        btnPrint.setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkGreen));
        btnPrint.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                            public void onClick(View view) {
                                            // Does nothing while the list is empty; otherwise it
                                            // prints the adapter's first appointment.
                                            if(mAdapter!=null&&mAdapter.getData()!=null&&mAdapter.getData().size()>0){
                                                // Any value other than 2 goes straight to
                                                // printPrescription as the print type. The chooser
                                                // maps "Patient Copy" to 0 and "Case Sheet" to 1.
                                                int printType=LocalStorage.getInstance().getPrintLocalOptions().isCaseSheetNeeded();
                                                // 2 lets the user choose between patient copy and case sheet
                                                if(printType==2){
                                                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>
                                                            (getActivity(),android.R.layout.select_dialog_singlechoice);
                                                    adapter.add("Patient Copy");
                                                    adapter.add("Case Sheet");

                                                    AlertListDialog.show(getActivity(), "Choose the print Doc", adapter
                                                            , new AlertListDialog.OnItemSelectListener() {
                                                                @Override
                                                                public void onItemSelected(String itemName) {
                                                                   if(itemName.equals("Patient Copy")){
                                                                       printPrescription((PatientAppointment)mAdapter.getData().get(0),0);
                                                                       Toast.makeText(getActivity(),"Printing Patient copy..",Toast.LENGTH_LONG).show();

                                                                   } else if(itemName.equals("Case Sheet")){
                                                                       printPrescription((PatientAppointment)mAdapter.getData().get(0),1);
                                                                       Toast.makeText(getActivity(),"Printing Case Sheet..",Toast.LENGTH_LONG).show();

                                                                   }
                                                                }
                                                            });

                                                }else{
                                                    printPrescription((PatientAppointment)mAdapter.getData().get(0),printType);
                                                }

                                                // Turns yellow as soon as printing is requested, or
                                                // while the chooser dialog is still open in the
                                                // choice case.
                                                btnPrint.setColorFilter(Color.YELLOW);
                                            }
                                          }
                                  });

            ImageButton btnRefresh=(ImageButton)ll.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the local read and goes straight to draining uploads and fetching from the
                // server.
                getPatientAppointments(true);
            }
        });

        ImageButton btnRefreshForce=(ImageButton)ll.findViewById(R.id.btnRefreshForce);
        btnRefreshForce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Short press replaces all stored records with the server's list, without the
                // archive.
                getPatientConsultationRecordsIncludingReffered(false);
            }
        });
        // long press pulls the records from the archive server
        btnRefreshForce.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                getPatientConsultationRecordsIncludingReffered(true);
                return true;
            }
        });


        // Row taps do nothing here.
        consultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            }
        });

        return ll;
    }

    /**
     * Fetches consultation records, including referred ones, optionally from the archive. A
     * non-empty reply deletes every stored appointment for this patient and adds the received
     * ones, then rereads the list without checking the server. Unlike getPatientsFromServer, it
     * does not save a sync time.
     */
    void getPatientConsultationRecordsIncludingReffered(boolean isFromArchive) {
        final Gson gson =
                new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        if(isFromArchive)
        Utils.showProgressDialog(getActivity(),"Syncing..", " Data is syncing from Archive Server, May be a little slow. Please wait.");
        AppointmentManager.getInstance().getPatientConsultationRecordsIncludingReffeed(mPatId,isFromArchive,new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                Utils.dismissProgressDialog();
                final PatientAppointmentResponse patApii=(PatientAppointmentResponse)data;
                final  java.util.List<PatientAppointment> appointments=patApii.getData();
                if(appointments!=null&&appointments.size()>0){
                    new Thread(new Runnable(){
                        public void run() {
                            LogUtils.d(TAG,"Updating the patient appo in thread");
                            if(appointments.size()>0){
                                // Deletion happens only when data arrived, so an empty reply never
                                // wipes the local history.
                                PatientDb.getInstance().deletePatAllAppo(mPatId);
                            }
                            for(PatientAppointment pa:appointments){
                                String s=gson.toJson(pa);
                                LogUtils.d("Dev3456 ","inside :"+s);
                                Calendar cal=Calendar.getInstance();
                                cal.set(Calendar.DATE,pa.getDay());
                                cal.set(Calendar.MONTH,pa.getMonth());
                                cal.set(Calendar.YEAR,pa.getYear());
                                cal.set(Calendar.HOUR_OF_DAY,0);
                                cal.set(Calendar.MINUTE,0);
                                cal.set(Calendar.SECOND,0);
                                // Uses add because all earlier rows for the patient were just
                                // deleted.
                                PatientDb.getInstance().addPatAppo(mPatId,pa.getDocId(),pa.getHospId(),s,cal.getTime(),null);

                            }
                            Activity activity=getActivity();
                            if(activity!=null)activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // false so an empty consulted history cannot start the
                                    // upload-and-fetch path.
                                    new LocalPatientDetailReadTask(false).execute();
                                }
                            });
                        }
                    }).start();
                }
            }

            @Override
            public void onError(final int code, final String msg) {
                Utils.dismissProgressDialog();
                if(getActivity()!=null)
                    Toast.makeText(getActivity(), "Error receiving data " + msg, Toast.LENGTH_LONG).show();

            }
        });
        // Closes any open dialog, including the archive message above, before showing the loading
        // dialog.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(getActivity(),"Loading...","Loading patient information...");

    }


    /**
     * Closes a progress dialog still open from a pending request so it does not outlive the
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.dismissProgressDialog();
    }

    /**
     * Switches the existing view to another patient without new arguments. It needs onCreateView
     * to have run, since it uses the text views, ll, mAdapter and mDoctor. Unlike onCreate, an
     * empty slot string is kept as given.
     */
    public void refreshData(Patient pat, String slot, Date slotTime, String notes,int slotNum) {

        mPatId=pat.getId();
        Patient patient=PatientDb.getInstance().getPatientById(mPatId);
        if(patient!=null)
            mPatient=patient;
        else
            mPatient=pat;
        // The saved arguments are not updated, so only these fields describe the new patient.
        mSlotId=slot;
        mSlotTime=slotTime;
        mNotes=notes;
        mSlotNum=slotNum;
        txtName.setText(mPatient.getName());
        SimpleDateFormat format=new SimpleDateFormat("hh:mm a", Locale.US);
        if(mSlotTime!=null){
            if(mSlotNum>0){
                txtSlot.setText(mSlotNum+" - "+format.format(mSlotTime));
            }else{
                txtSlot.setText(format.format(mSlotTime));
            }

        }else{
            txtSlot.setText("<<Slot NA>>");
        }
        txtNotes.setText(mNotes);

        final ImageButton btnPrint=(ImageButton)ll.findViewById(R.id.btnPrint);

        btnPrint.setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkGreen));
        LogUtils.d("Devx", "setting color for "+mPatient.getName()+" as green");
        // Clears the previous patient's rows by setting a null list, then the local read below
        // fills the adapter.
        mAdapter.setData(mPatient,null,mSlotId,mNotes,mDoctor.getDocId());
        mAdapter.notifyDataSetChanged();
        getPatientAppointments(false);

    }

    /**
     * Builds prescription HTML from one appointment and sends it to HTMLPrinter. The first doctor
     * observation becomes the observation text, or "" if there is none. The hospital patient id
     * comes from the appointment, or else from the patient's entry for the appointment's hospital.
     */
    private void printPrescription(PatientAppointment pa, int printType){
        PrescriptionPrintBuilder builder=new PrescriptionPrintBuilder(getActivity());
        String obs="";
        if(pa.getDocObservations().size()>0){
            obs=(String)pa.getDocObservations().get(0);
        }
        // fall back to the patient's id at the appointment's hospital
        String pid=pa.getHospPatId();
        // If no hospital matches, pid stays null or empty and is passed on unchanged.
        if(pid==null||pid.isEmpty()){
            List<Patient.PatHospital> hpl=mPatient.getHospitals();
            if(hpl!=null){
                for(Patient.PatHospital ph:hpl){
                    if(ph.getHospId().equals(pa.getHospId())){
                        pid=ph.getHospPatId();
                        break;
                    }
                }
            }
        }
        // printType selects patient copy, 0, or case sheet, 1, as chosen in the print button
        // handler.
        builder.setPatient(mPatient).setHosp(pa.getHospId()).setHospPatId(pid)
                .setDrugList(pa.getDrugPrescriptions()).setNotes(pa.getDocNotes())
                .setObserv(obs).setTime(pa.getConsultedTime()).setprintType(printType)
                .setDentalHist(pa.getDentalHistory()).setDoctor(mDoctor);

        String html=builder.prescriptionHTML();
        LogUtils.d("DEV9999", " HTML : " + html);
        new HTMLPrinter(getActivity()).print(html);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnPatientCconsultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPatientCconsultListener");
        }
    }


    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Implemented by the host activity. This fragment sends the action "NEW" with a null
     * appointment.
     */
    public interface OnPatientCconsultListener {
        public void onPatientConsulted(Patient pat,PatientAppointment patA,String slot,String notes,String action);
    }

    /**
     * Cached result of the last doctor search refresh; getData filters this list.
     */
    private List<Doctor> mAlvenixDoctors;
    /**
     * Upper-cased text last typed in the search dialog, sent with the next refresh request.
     */
    private String mAlvenixDoctorsSearchStr;
    /**
     * The dialog filters a cached doctor list. mAlvenixDoctors starts empty, so there are no
     * matches until a refresh fetches doctors for the last typed query. The result of a referral
     * is not shown; only the progress dialog is dismissed.
     */
    void serachDoctors(){
        // Reset each time the dialog opens, so results from an earlier search are not shown.
        mAlvenixDoctors=new ArrayList<>();

        SearchDialog.showwithRefresh(getActivity(), "Search Doctors", 0, new SearchDialog.OnSearchListener() {
            @Override
            public void OnItemSelected(SearchDialog.SpinnerData item) {
                // Refers this patient from the signed-in doctor to the selected doctor's id, which
                // getData stored in each entry.
                Utils.showProgressDialog(getActivity(),"updating","please wait");
                AppointmentManager.getInstance().referDoctor(mPatId,mDoctor.getDocId(),item.getId(),new IAsyncResponse() {

                    @Override
                    public void onResponse(Object data) {
                        Utils.dismissProgressDialog();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        Utils.dismissProgressDialog();
                    }
                });
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onSearchRefresh(final IAsyncResponse response) {
                LogUtils.d("namaz","seaching for "+mAlvenixDoctorsSearchStr);
                Utils.showProgressDialog(getActivity(),"Loading..","Please wait..");
                AppointmentManager.getInstance().getAlvenixDoctors(mAlvenixDoctorsSearchStr, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object data) {
                        // Replaces the whole cache, so only doctors from the latest fetch can
                        // match.
                        mAlvenixDoctors=(List<Doctor>)data;
                        response.onResponse("DONE");
                        Utils.dismissProgressDialog();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        Utils.dismissProgressDialog();
                    }
                });

            }

            @Override
            public List<SearchDialog.SpinnerData> getData(String queryStr,int size) {
                queryStr=queryStr.toUpperCase();
                // Stored so the next refresh searches the server for the same text.
                mAlvenixDoctorsSearchStr=queryStr;
                List<SearchDialog.SpinnerData> data=new ArrayList<SearchDialog.SpinnerData>();
                for (Doctor doc:mAlvenixDoctors) {
                    String name=Utils.ToUpperCase(doc.getName().toUpperCase());
                    String speciality=Utils.ToUpperCase(doc.getSpeciality());
                    String academic=Utils.ToUpperCase(doc.getAcademic());
                    String phone=Utils.ToUpperCase(doc.getPhone());
                     if(name.contains(queryStr)|| speciality.contains(queryStr)||academic.contains(queryStr)||
                             phone.contains(queryStr)){
                        SearchDialog.SpinnerData spd=new SearchDialog.SpinnerData();
                        spd.setName(name+"\nSpecilisation:"+speciality+"\nAccademic:"+academic+"\nPhone:"+phone);
                        spd.setId(doc.getDocId());
                        data.add(spd);
                     }
                }
                return data;
            }
        });
    }

    /**
     * Reads every stored appointment for mPatId in the background. On the UI thread it either
     * hands the list to the adapter or, when asked to check the server and nothing was consulted,
     * switches to the server path.
     */
    class LocalPatientDetailReadTask extends AsyncTask {
        /**
         * true only for the first read from getPatientAppointments(false); rereads after a server
         * fetch pass false.
         */
        boolean mCheckServer;

        LocalPatientDetailReadTask(boolean checkServer) {
            this.mCheckServer = checkServer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
            // Reads by mPatId at run time, so a refreshData call before this runs changes which
            // patient is read.
            return PatientDb.getInstance().getPatAppo(mPatId);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            List list = (List) result;
            // nothing consulted locally yet, so ask the server
            if (mCheckServer && isEmptyAppointment(list)) {
                LogUtils.d(TAG, "getPatientAppointments(): To get data from server");
                getPatientAppointments(true);
            } else {
                // Fills the list, then rewrites the slot text from today's stored appointment.
                mAdapter.setData(mPatient, list, mSlotId, mNotes, mDoctor.getDocId());
                updateSlotTime();
            }
        }

        /**
         * Returns true for a null list, an empty list, or one where no appointment has a consulted
         * time. For example, two stored entries with null consulted times give true, which starts
         * the upload and server fetch.
         */
        boolean isEmptyAppointment(List<PatientAppointment> list) {
            if (list != null) {
                for (PatientAppointment appointment : list) {
                    if (appointment.getConsultedTime() != null) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
