/*
 * Shows one patient's vaccination chart as an HTML table in a WebView and lets the user edit it,
 * build it from a template, reload it from the server and save it. The patient is looked up in the
 * local PatientDb by the id in the fragment arguments, and edits change the chart inside mPatient
 * before vaccinationWebView redraws it. To edit an entry, the edit button opens a search dialog
 * listing the chart's entries. The chosen entry becomes selectedvacc, and the date picker and the
 * status spinner then both call updateData, which copies the shared completion date and the
 * spinner's status into the chart entry with the same name. Save sends mPatient to the server, and
 * refresh replaces mPatient with the server's copy and writes that copy to the local database.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.AppointmentManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.UserProfileManager;
import com.alvenix.doctor.engine.data.CommonData;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.Patient.VaccinationChart;
import com.alvenix.doctor.engine.data.PatientLabTestRef;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.MultiSelectionSearchDialog;
import com.alvenix.doctor.engine.util.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class VaccinationFragment extends Fragment {
    /**
     * The patient whose chart is shown and edited; the refresh handler replaces it with the copy
     * returned by the server.
     */
    Patient mPatient;
    private static final String PATID = "patId";
    private WebView mWebView;
    /**
     * Completion date shared by the date picker and updateData. It starts at the current time in
     * onCreateView and is applied to whichever vaccination is selected.
     */
    private Calendar selectedVaccCompletion;
    /**
     * A copy rebuilt from JSON in the selection dialog, not the list element itself, so updateData
     * uses only its name to find the real entry.
     */
    private VaccinationChart selectedvacc;
    private TextView vaccTv,completeDateTv;
    private ImageButton completeDate;
    private Spinner status;
    private LinearLayout vaccEdit;
    /**
     * Single dd/MM/yyyy format used for every date the fragment displays.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    List<PatientLabTestRef> mtestRefs;

    /**
     * Only the patient id goes into the arguments; onCreate resolves it to a Patient from
     * PatientDb each time the fragment is created.
     */
    public static VaccinationFragment newInstance(String patientId) {
        VaccinationFragment fragment = new VaccinationFragment();

        Bundle args = new Bundle();
        args.putString(PATID, patientId);
        fragment.setArguments(args);
        return fragment;
    }

    public VaccinationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String patId = getArguments().getString(PATID);
            mPatient = PatientDb.getInstance().getPatientById(patId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        FrameLayout theView = (FrameLayout) inflater.inflate(R.layout.vaccination, container, false);

        mWebView = (WebView) theView.findViewById(R.id.details);
        ImageButton edit = (ImageButton) theView.findViewById(R.id.edit);
        ImageButton refresh = (ImageButton) theView.findViewById(R.id.refresh);
        ImageButton save = (ImageButton) theView.findViewById(R.id.save);
        save.setVisibility(View.VISIBLE);
        vaccTv=(TextView)theView.findViewById(R.id.vaccNameTv);
        completeDateTv=(TextView)theView.findViewById(R.id.completeDateTv);
        completeDate = (ImageButton) theView.findViewById(R.id.completeDate);
        status = (Spinner) theView.findViewById(R.id.status);
        vaccEdit=(LinearLayout)theView.findViewById(R.id.vaccEdit);
        // The completion date defaults to today. Choosing a vaccination or a status without
        // opening the picker therefore records today's date as the completion date.
        selectedVaccCompletion=Calendar.getInstance();
        completeDateTv.setText("Completed on: "+Utils.sdfformat(sdf,selectedVaccCompletion.getTime()));


        completeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current selectedVaccCompletion. Calendar months and the
                // picker's monthOfYear are both zero-based, so the values are copied across
                // without adjustment.
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        selectedVaccCompletion.set(Calendar.YEAR, year);
                        selectedVaccCompletion.set(Calendar.MONTH, monthOfYear);
                        selectedVaccCompletion.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        completeDateTv.setText("Completed on: "+Utils.sdfformat(sdf,selectedVaccCompletion.getTime()));
                        // The new date is written into the selected entry right away, but it only
                        // reaches the server when save is pressed.
                        updateData();
                    }
                }, selectedVaccCompletion.get(Calendar.YEAR), selectedVaccCompletion.get(Calendar.MONTH),
                        selectedVaccCompletion.get(Calendar.DAY_OF_MONTH)).show();

            }
        });


        // This also fires for the spinner's first selection, before any vaccination is chosen;
        // updateData ignores that call because selectedvacc is still null.
        status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {

                LogUtils.d("Trace5656",status.getSelectedItem().toString());
                // A status change also rewrites the completion date with the current
                // selectedVaccCompletion.
                updateData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("Trace5656"," save called");
                Utils.showProgressDialog(getActivity(),"Saving Vaccination Chart","please wait");
                // The whole patient is sent. Both outcomes close the progress dialog, a failure is
                // also shown to the user, and local edits stay in mPatient either way.
                AppointmentManager.getInstance().updateVaccinationChart(mPatient,new IAsyncResponse(){
                    @Override
                    public void onResponse(Object object) {

                        Utils.dismissProgressDialog();

                    }

                    @Override
                    public void onError(int errorCode, String msg) {

                        Utils.dismissProgressDialog();
                        final String errorText = "Saving Vaccination Chart failed: " + msg;
                        // getActivity() returns null once the fragment is detached, so the toast
                        // is skipped in that case. The toast is posted to the UI thread because
                        // this callback's thread is not set here.
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    }
                });
            }
        });

        Button btnGen = (Button) theView.findViewById(R.id.btnGen);
        btnGen.setVisibility(View.VISIBLE);
        btnGen.setText("CREATE FROM TEMPLATE");
        btnGen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Template rows are read as generic1 = vaccine name, generic2 = milestone, and
                // generic3 = day offset from the date of birth.
                List<CommonData> cdata=PatientDb.getInstance().getAllCommonData("VACCINATION_TRACKER");
                // With no local template, the template is requested from the server and this tap
                // ends. The response is not used here, so the chart is built only on a later tap,
                // when getAllCommonData returns entries.
                if (cdata == null || cdata.size()==0){
                    LogUtils.d("Trace5656"," No Vaccination template Data");
                    Utils.showProgressDialog(getActivity(),"Vaccination temaplate"," retrriving pl wait");
                    AppointmentManager.getInstance().getCommonData("VACCINATION_TRACKER",new IAsyncResponse(){

                        @Override
                        public void onResponse(Object response) {
                            LogUtils.d("Trace222","common Data  DOne");
                            Utils.dismissProgressDialog();
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            Utils.dismissProgressDialog();
                        }
                    });
                    return;
                }

               List<Patient.VaccinationChart>vaccs=mPatient.getVaccinationChart();

                // An existing non-empty chart is never replaced by the template.
                if (vaccs!=null  && vaccs.size()>0) {
                    Toast.makeText(getActivity(),"Data Exists. Preloading not required" ,Toast.LENGTH_LONG).show();
                    return;
                }
                if (vaccs==null) {
                    vaccs = new ArrayList<Patient.VaccinationChart>();
                }
                Date dob=mPatient.getDob();
                long t=dob.getTime();
                LogUtils.d("Trace56561"," DOB:"+Utils.sdfformat(sdf,dob)+ " Time: "+t);
                for (CommonData c:cdata){
                    VaccinationChart vacc=new VaccinationChart();
                    vacc.setName(c.getGeneric1());
                    Calendar cc = Calendar.getInstance();
                    Date d = new Date();
                    // proposed date = date of birth plus the template's offset in days
                    int ndays = Integer.parseInt(c.getGeneric3());
                    // 24L makes the multiplication long. For example, 3650 days gives
                    // 315,360,000,000 ms, which would overflow int; 42 days adds 3,628,800,000 ms
                    // to the date of birth. parseInt throws on a non-numeric generic3.
                    long proposedMillis=t+(ndays*24L*3600*1000);
                    d.setTime(proposedMillis);
                    LogUtils.d("Trace56561"," t:"+proposedMillis+" from prop:"+d.getTime()+"Derived days:"+(proposedMillis-t)/(24*3600*1000)+" Actual Days:"+ndays) ;
                    vacc.setProposed(d);
                    // Every generated entry starts as PENDING with no completion date.
                    vacc.setStatus("PENDING");
                    vacc.setMileStone(c.getGeneric2());
                    vaccs.add(vacc);
                }

                // The new chart lives only in mPatient until the save button sends it.
                mPatient.setVaccinationChart(vaccs);
                mWebView.loadDataWithBaseURL("", vaccinationWebView(getActivity()), "text/html", "UTF-8", null);

            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LogUtils.d("Trace5656"," edit called");
                selectVaccinationSpinner();

            }
        });


        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // pid from LocalStorage appears only in the progress message; the request itself
                // uses mPatient's id.
                String pid = LocalStorage.getInstance().getPatient().getId();
                Utils.showProgressDialog(getActivity(), "Getting Patient Info for  " + pid, "please wait");
                UserProfileManager.getInstance().getPatient(mPatient.getId(), new IAsyncResponse() {

                    @Override
                    public void onResponse(Object object) {

                        Utils.dismissProgressDialog();
                        // selectedvacc is kept, and later edits find the entry by name in the new
                        // patient's chart.
                        mPatient = (Patient) object;
                        PatientDb.getInstance().updatePatient(mPatient, 1);

                        // The WebView has to be updated on the UI thread, so the redraw is posted
                        // there from the callback.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadDataWithBaseURL("", vaccinationWebView(getActivity()), "text/html", "UTF-8", null);
                            }
                        });
                        Utils.dismissProgressDialog();
                    }

                    @Override
                    public void onError(int errorCode, String msg) {

                        Utils.dismissProgressDialog();
                    }
                });

            }
        });



        mWebView.loadDataWithBaseURL("", vaccinationWebView(getActivity()), "text/html", "UTF-8", null);
        return theView;
    }

    /**
     * Writes the completion date and the spinner status into the first chart entry whose name
     * equals the selected one, then redraws. Later entries with the same name are not changed, and
     * a name with no match changes nothing. The date is set whatever the status is.
     */
    void updateData(){

        if (selectedvacc==null)
            return;

        for(VaccinationChart v:mPatient.getVaccinationChart()){
            if (v.getName().equals(selectedvacc.getName())){
                v.setCompleted(selectedVaccCompletion.getTime());
                v.setStatus(status.getSelectedItem().toString());
                mWebView.loadDataWithBaseURL("", vaccinationWebView(getActivity()), "text/html", "UTF-8", null);
                break;
            }

        }

    }

    /**
     * Opens the selection dialog over the current chart. Each row's id holds the entry serialized
     * as JSON, so the selection handler can rebuild it.
     */
    void selectVaccinationSpinner() {
        MultiSelectionSearchDialog.show(0, null, false, getActivity(),
                false, "SELECT VACCINATION", 0,true, new MultiSelectionSearchDialog.OnSearchListener() {

                    @Override
                    public void OnItemSelected(MultiSelectionSearchDialog.SpinnerData object) {

                        vaccEdit.setVisibility(View.VISIBLE);
                        Gson gson = new GsonBuilder().create();
                        Type type = new TypeToken<VaccinationChart>() {
                        }.getType();
                        // The result is a detached copy of the entry, not a reference into
                        // mPatient's list.
                        selectedvacc = (VaccinationChart)gson.fromJson(object.getId(), type);
                        vaccTv.setText(selectedvacc.getName());
                     // As soon as a vaccination is picked, it receives the current date and the
                     // spinner status.
                     updateData();
                    }

                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onCompleted(List<MultiSelectionSearchDialog.SpinnerData> list) {

                    }

                    @Override
                    public List<MultiSelectionSearchDialog.SpinnerData> getData(int index, String query, int limit) {

                        List<MultiSelectionSearchDialog.SpinnerData> data = new ArrayList<MultiSelectionSearchDialog.SpinnerData>();
                        // index, query and limit are ignored, so every call returns all chart
                        // entries.
                        List<VaccinationChart> vaccs = mPatient.getVaccinationChart();
                        if (vaccs == null)
                            return data;
                        for (VaccinationChart theData : vaccs) {
                            MultiSelectionSearchDialog.SpinnerData toAdd = new MultiSelectionSearchDialog.SpinnerData();
                            Gson gson = new GsonBuilder().create();
                            toAdd.setId(gson.toJson(theData));
                            toAdd.setName(theData.getName());
                            data.add(toAdd);
                        }
                        return data;

                    }

                }
        );

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Builds the HTML page for the chart, or returns null when the patient has no chart. It sorts
     * mPatient's own list in place, so the proposed-date order also applies to later edits and to
     * what save sends.
     */
    String vaccinationWebView(Activity activity) {
        StringBuilder b = new StringBuilder();


        if (mPatient.getVaccinationChart() == null) {
            return null;
        }
        Collections.sort(mPatient.getVaccinationChart(), new Comparator<Patient.VaccinationChart>() {
            @Override
            public int compare(Patient.VaccinationChart lhs, Patient.VaccinationChart rhs) {

                long t1=lhs.getProposed().getTime();
                long t2=rhs.getProposed().getTime();
                // Explicit comparisons avoid casting a long difference to an int result, which
                // would overflow for dates far apart. For example, entries with proposed dates at
                // 1000 ms and 2000 ms sort as -1, placing the earlier one first.
                if (t1 > t2)
                    return 1;
                else if (t1 < t2)
                    return -1;
                else return 0;

            }
        });

        b.append("<!DOCTYPE html>\n" +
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

        b.append("");
        // The patient name is upper-cased and HTML-encoded. The date of birth goes in as formatted
        // text.
        b.append("<table style=\"width:100%\">\n" +
                "  <caption>Vaccination Chart for :" + htmlText(Utils.ToUpperCase(mPatient.getName())) + " DOB:"+ Utils.sdfformat(sdf,mPatient.getDob()));

        b.append("<tr>" + "<th>" +
                "NAME" + "</th>" +
                "<th>MILESTONE</th>");

        b.append("<th>PROPOSED DATE</th>");
        b.append("<th>COMPLETED DATE</th>");
        b.append("<th>STATUS</th>");
        b.append("</tr>");


        // One row per entry, in ascending proposed-date order from the sort above.
        for (Patient.VaccinationChart vacc : mPatient.getVaccinationChart()) {
            b.append("<tr>");

            b.append("<td>"+htmlText(vacc.getName())+"</td>");
            b.append("<td>"+htmlText(vacc.getMileStone())+"</td>");
            b.append("<td>"+ Utils.sdfformat(sdf,vacc.getProposed() )+"</td>");
            b.append("<td>"+ Utils.sdfformat(sdf,vacc.getCompleted())+"</td>");
            b.append("<td>"+htmlText(vacc.getStatus())+"</td>");
            b.append("</tr>");
        }


        b.append("</table>\n" +
                "</body>\n" +
                "</html>");

        return b.toString();
    }

    /**
     * String.valueOf renders null as the text "null", and htmlEncode escapes characters such as <,
     * >, & and quotes so field values cannot change the table markup.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }





}
