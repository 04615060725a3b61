/*
 * Shows a patient's dental chart in a WebView and lets the user edit a complaint and a procedure
 * for each tooth or whole quadrant. The dental history arrives as a JSON list in the fragment
 * arguments and is parsed in onCreate into mDentailHistory. loadData renders that list through the
 * HTML built by WebView(Activity). A tooth is chosen either from a quadrant list dialog (edit
 * button) or by tapping the chart, whose script calls toothSelectedAndroid; both routes end in
 * configureTooth, which sets histSelected. saveEdit copies the fields into histSelected, prunes
 * empty entries, redraws and returns to view mode, and callers read the edited list through
 * getData.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertInputDialogGeneral;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.MultiSelectionSearchDialog;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DentalFragment extends Fragment {
    private static final String DENTAL_HIST_JSON = "dentalHisJson";
    private static final String PATID = "patId";
    /**
     * Working list of dental entries. Every edit changes the entries in this list directly, and
     * getData hands out this same reference. It is non-null after onCreate whenever arguments were
     * supplied.
     */
    private List<PatientAppointment.DentalHistory> mDentailHistory;
    private WebView mWebView;
    private EditText complaints, procedure;
    private LinearLayout llcomplaintsAndProc, actionbar;
    private Button back, save, editBtn;
    private Button qeditBtn;
    private RadioGroup dentalQ, dentalTypeRG;
    private TextView toothIdTitle;
    /**
     * Entry currently being edited. configureTooth sets it and saveEdit writes into it; it is null
     * until a tooth is chosen.
     */
    PatientAppointment.DentalHistory histSelected = null;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");


    Patient mPatient;
    private RelativeLayout mRl, rlwebviewReport;

    /**
     * Puts the patient id and the raw history JSON into the arguments bundle, so onCreate reads
     * them back, including when the fragment is recreated.
     */
    public static DentalFragment newInstance(String patId, String json) {
        DentalFragment fragment = new DentalFragment();
        Bundle args = new Bundle();
        args.putString(PATID, patId);
        args.putString(DENTAL_HIST_JSON, json);
        fragment.setArguments(args);

        return fragment;
    }


    public DentalFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String patId = getArguments().getString(PATID);
            String dentalHisjson = getArguments().getString(DENTAL_HIST_JSON);
            mPatient = PatientDb.getInstance().getPatientById(patId);
            if (dentalHisjson != null) {
                // Gson parses the JSON array into DentalHistory objects. The anonymous TypeToken
                // subclass keeps the generic element type, which a plain List class literal would
                // lose.
                mDentailHistory = new GsonBuilder().create().fromJson(dentalHisjson,
                        new TypeToken<List<PatientAppointment.DentalHistory>>() {
                        }.getType());
            }
            // Falls back to an empty list when the JSON is absent or parses to null, so later
            // loops and add calls need no null checks.
            if (mDentailHistory == null) mDentailHistory = new ArrayList<PatientAppointment.DentalHistory>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRl = (RelativeLayout) inflater.inflate(R.layout.fragment_dental_list, container, false);
        dentalTypeRG = (RadioGroup) mRl.findViewById(R.id.dentalType);
        dentalQ = (RadioGroup) mRl.findViewById(R.id.dentalQ);
        actionbar = (LinearLayout) mRl.findViewById(R.id.actionbar);
        editBtn = (Button) mRl.findViewById(R.id.editBtn);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visibilityStat(true);
            }
        });

        // Preselects the child chart from the first entry's id only: 51–99 are primary-tooth ids
        // and anything above 104 is a child whole-quadrant id. For example, 53 or 106 checks
        // child, while 21 or 103 leaves the layout's default button checked.
        boolean isChild = (mDentailHistory != null && mDentailHistory.size() > 0 && ((mDentailHistory.get(0).getDentalId() > 50 && mDentailHistory.get(0).getDentalId() < 100) || mDentailHistory.get(0).getDentalId() > 104));
        if (isChild) {
            RadioButton rb = (RadioButton) mRl.findViewById(R.id.child);
            rb.setChecked(true);
        }
        // Switching adult/child redraws the chart, because WebView(Activity) reads the checked
        // button when building the page.
        dentalTypeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                loadData();
            }
        });
        mWebView = (WebView) mRl.findViewById(R.id.details);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on for the page's toothSelected function to reach the bridge
        // registered next under the name "Android" that the script calls.
        webSettings.setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        // configureEditChart must run before loadData and before any visibilityStat call, since it
        // looks up the views that visibilityStat shows and hides.
        configureEditChart();
        loadData();
        return mRl;
    }

    ToothType createTooth(String name, int id) {
        ToothType ret = new ToothType();
        ret.name = name;
        ret.id = id;
        return ret;
    }

    /**
     * Builds the picker choices from the two radio groups. An adult quadrant gives a
     * whole-quadrant entry (101–104) plus teeth n1–n8; a child quadrant gives 105–108 plus teeth
     * m1–m5, with m from 5 to 8. For example, child with Q2 checked yields 106 and 61–65. With no
     * quadrant checked the list is empty.
     */
    List<ToothType> toothQList() {
        List<ToothType> list = new ArrayList<ToothType>();

        if (dentalTypeRG.getCheckedRadioButtonId() == R.id.adult) {
            switch (dentalQ.getCheckedRadioButtonId()) {
                case R.id.Q1:
                    list.add(createTooth("COMPLETE Q1", 101));
                    list.add(createTooth("11-SEC INCISORS", 11));
                    list.add(createTooth("12-SEC INCISORS", 12));
                    list.add(createTooth("13-SEC CANINES", 13));
                    list.add(createTooth("14-SEC PREMOLARS", 14));
                    list.add(createTooth("15-SEC PREMOLARS", 15));
                    list.add(createTooth("16-SEC MOLARS", 16));
                    list.add(createTooth("17-SEC MOLARS", 17));
                    list.add(createTooth("18-SEC MOLARS", 18));
                    break;
                case R.id.Q2:
                    list.add(createTooth("COMPLETE  Q2", 102));
                    list.add(createTooth("21-SEC INCISORS", 21));
                    list.add(createTooth("22-SEC INCISORS", 22));
                    list.add(createTooth("23-SEC CANINES", 23));
                    list.add(createTooth("24-SEC PREMOLARS", 24));
                    list.add(createTooth("25-SEC PREMOLARS", 25));
                    list.add(createTooth("26-SEC MOLARS", 26));
                    list.add(createTooth("27-SEC MOLARS", 27));
                    list.add(createTooth("28-SEC MOLARS", 28));
                    break;
                case R.id.Q3:
                    list.add(createTooth("COMPLETE  Q3", 103));
                    list.add(createTooth("31-SEC INCISORS", 31));
                    list.add(createTooth("32-SEC INCISORS", 32));
                    list.add(createTooth("33-SEC CANINES", 33));
                    list.add(createTooth("34-SEC PREMOLARS", 34));
                    list.add(createTooth("35-SEC PREMOLARS", 35));
                    list.add(createTooth("36-SEC MOLARS", 36));
                    list.add(createTooth("37-SEC MOLARS", 37));
                    list.add(createTooth("38-SEC MOLARS", 38));
                    break;
                case R.id.Q4:
                    list.add(createTooth("COMPLETE  Q4", 104));
                    list.add(createTooth("41-SEC INCISORS", 41));
                    list.add(createTooth("42-SEC INCISORS", 42));
                    list.add(createTooth("43-SEC CANINES", 43));
                    list.add(createTooth("44-SEC PREMOLARS", 44));
                    list.add(createTooth("45-SEC PREMOLARS", 45));
                    list.add(createTooth("46-SEC MOLARS", 46));
                    list.add(createTooth("47-SEC MOLARS", 47));
                    list.add(createTooth("48-SEC MOLARS", 48));
                    break;
                default:
                    break;
            }
        } else {
            // Any state other than adult being checked, including nothing checked, uses the child
            // numbering.
            switch (dentalQ.getCheckedRadioButtonId()) {
                case R.id.Q1:
                    list.add(createTooth("COMPLETE  Q1", 105));
                    list.add(createTooth("51-PRIM INCISORS", 51));
                    list.add(createTooth("52-PRIM INCISORS", 52));
                    list.add(createTooth("53-PRIM CANINES", 53));
                    list.add(createTooth("54-SEC MOLARS", 54));
                    list.add(createTooth("55-SEC MOLARS", 55));
                    break;
                case R.id.Q2:
                    list.add(createTooth("COMPLETE  Q2", 106));
                    list.add(createTooth("61-PRIM INCISORS", 61));
                    list.add(createTooth("62-PRIM INCISORS", 62));
                    list.add(createTooth("63-PRIM CANINES", 63));
                    list.add(createTooth("64-SEC MOLARS", 64));
                    list.add(createTooth("65-SEC MOLARS", 65));
                    break;
                case R.id.Q3:
                    list.add(createTooth("COMPLETE  Q3", 107));
                    list.add(createTooth("71-PRIM INCISORS", 71));
                    list.add(createTooth("72-PRIM INCISORS", 72));
                    list.add(createTooth("73-PRIM CANINES", 73));
                    list.add(createTooth("74-SEC MOLARS", 74));
                    list.add(createTooth("75-SEC MOLARS", 75));
                    break;
                case R.id.Q4:
                    list.add(createTooth("COMPLETE  Q4", 108));
                    list.add(createTooth("81-PRIM INCISORS", 81));
                    list.add(createTooth("82-PRIM INCISORS", 82));
                    list.add(createTooth("83-PRIM CANINES", 83));
                    list.add(createTooth("84-SEC MOLARS", 84));
                    list.add(createTooth("85-SEC MOLARS", 85));
                    break;
                default:
                    break;
            }
        }


        return list;
    }

    /**
     * Enters edit mode by hiding the chart and both selectors and showing the tooth title, the
     * text fields and save/back. The false branch of visibilityStat reverses each of these.
     */
    void enableEditView() {
        rlwebviewReport.setVisibility(View.GONE);
        editBtn.setVisibility(View.GONE);
        toothIdTitle.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        save.setVisibility(View.VISIBLE);
        llcomplaintsAndProc.setVisibility(View.VISIBLE);
        dentalQ.setVisibility(View.GONE);
        dentalTypeRG.setVisibility(View.GONE);

    }

    /**
     * Makes the entry for id the edit target. Both fields are cleared first, then the first
     * history entry with that id is reused and its text loaded; if none exists, a new empty entry
     * is appended.
     */
    void configureTooth(int id) {
        histSelected = null;
        complaints.setText("");
        procedure.setText("");
        for (PatientAppointment.DentalHistory dt : mDentailHistory) {
            if (dt.getDentalId() == id) {
                histSelected = dt;
                break;
            }
        }
        if (histSelected == null) {
            histSelected = new PatientAppointment.DentalHistory();
            histSelected.setDentalId(id);
            // Appended so that saveEdit writes into a list entry. The entry stays empty in the
            // list until a saveEdit run either fills it or drops it as empty.
            mDentailHistory.add(histSelected);
        } else {
            complaints.setText(histSelected.getComplaint());
            procedure.setText(histSelected.getProcedure());
        }
        LogUtils.d("Raghu5454", "Tooth ID: " + id);
    }

    /**
     * Opens the search dialog over toothQList for the checked quadrant; choosing an item makes its
     * id the edit target and updates the title. The cancel and completion callbacks do nothing, so
     * dismissing the dialog leaves edit mode open with histSelected unchanged.
     */
    void selectToothId() {
        MultiSelectionSearchDialog.OnSearchListener listener = new MultiSelectionSearchDialog.OnSearchListener() {
            @Override
            public void OnItemSelected(MultiSelectionSearchDialog.SpinnerData Selected) {
                int id = Integer.parseInt(Selected.getId());
                configureTooth(id);
                toothIdTitle.setText("TOOTH SELECTED :" + Utils.translateToothIdText(id));

            }

            @Override
            public List<MultiSelectionSearchDialog.SpinnerData> getData(int start, String str, int lengthAllSelected) {
                List<MultiSelectionSearchDialog.SpinnerData> list = new ArrayList<MultiSelectionSearchDialog.SpinnerData>();

                List<ToothType> toothTypeList = toothQList();
                for (int i = 0; i < toothTypeList.size(); i++) {
                    MultiSelectionSearchDialog.SpinnerData spinnerData = new MultiSelectionSearchDialog.SpinnerData();
                    // Ids travel through the dialog as strings and are turned back into ints with
                    // Integer.parseInt on selection.
                    spinnerData.setId("" + toothTypeList.get(i).id);
                    spinnerData.setName(toothTypeList.get(i).name);
                    list.add(spinnerData);
                }

                return list;
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onCompleted(List<MultiSelectionSearchDialog.SpinnerData> selectedData) {

            }
        };
        MultiSelectionSearchDialog.show(0, null, false, getActivity(), false, "", 0, false, listener);

    }

    /**
     * Binds the editor fields and their buttons, then ends in view mode. The search buttons append
     * a stored template, the clear buttons empty one field, and the template buttons store a
     * field's text for later reuse.
     */
    void configureEditChart() {
        complaints = (EditText) mRl.findViewById(R.id.complaints);
        procedure = (EditText) mRl.findViewById(R.id.procedure);
        llcomplaintsAndProc = (LinearLayout) mRl.findViewById(R.id.llcomplaintsAndProc);
        rlwebviewReport = (RelativeLayout) mRl.findViewById(R.id.rlwebviewReport);
        toothIdTitle = (TextView) mRl.findViewById(R.id.toothIdTitle);

        ((ImageView) mRl.findViewById(R.id.complaintsearch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectSearchSpinner(false);
            }
        });
        ((ImageView) mRl.findViewById(R.id.procsearch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectSearchSpinner(true);
            }
        });
        ((ImageView) mRl.findViewById(R.id.complaintclear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                complaints.setText("");
            }
        });
        ((ImageView) mRl.findViewById(R.id.procclear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                procedure.setText("");
            }
        });
        ((Button) mRl.findViewById(R.id.complaintSaveAsTemplate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                saveAsTemplate(false);
            }
        });
        ((Button) mRl.findViewById(R.id.procSaveAsTemplate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                saveAsTemplate(true);
            }
        });
        save = (Button) mRl.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                saveEdit();
            }
        });
        back = (Button) mRl.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                visibilityStat(false);
            }
        });
        visibilityStat(false);
    }

    /**
     * Writes the trimmed text into histSelected, then removes every entry whose complaint and
     * procedure are both empty, including entries created by configureTooth and never filled. It
     * then redraws the chart and leaves edit mode.
     */
    void saveEdit() {
        if (histSelected != null) {
            String c = Utils.Trim(complaints.getText().toString());
            String p = Utils.Trim(procedure.getText().toString());
            histSelected.setComplaint(c);
            histSelected.setProcedure(p);

            if (histSelected.getDentalId() > 50) {
                mDentailHistory.get(0).getDentalId();
            }
        }
        if (mDentailHistory != null) {
            // drop entries that have neither complaint nor procedure
            List<PatientAppointment.DentalHistory> toDel = new ArrayList<PatientAppointment.DentalHistory>();
            // Removals are collected first and applied after the loop, because removing from a
            // list during a for-each over it throws ConcurrentModificationException.
            for (PatientAppointment.DentalHistory dt : mDentailHistory) {
                if (Utils.IsEmpty(dt.getComplaint()) && Utils.IsEmpty(dt.getProcedure())) {
                    toDel.add(dt);
                }
            }
            for (PatientAppointment.DentalHistory e : toDel) {
                mDentailHistory.remove(e);
            }
        }
        loadData();
        visibilityStat(false);

    }

    /**
     * true enters edit mode and at once opens the tooth picker; false restores the chart view.
     * Back discards unsaved field text, because only saveEdit copies the fields into histSelected.
     */
    void visibilityStat(boolean edit) {
        if (edit) {
            enableEditView();
            selectToothId();
        } else {


            rlwebviewReport.setVisibility(View.VISIBLE);
            editBtn.setVisibility(View.VISIBLE);
            toothIdTitle.setVisibility(View.GONE);
            back.setVisibility(View.GONE);
            save.setVisibility(View.GONE);
            llcomplaintsAndProc.setVisibility(View.GONE);
            dentalQ.setVisibility(View.VISIBLE);
            dentalTypeRG.setVisibility(View.VISIBLE);

        }

    }

    void loadData() {
        // Regenerates the whole page from the current list and the checked chart type, so any
        // change to the list shows only after this call.
        mWebView.loadDataWithBaseURL("", WebView(getActivity()), "text/html", "UTF-8", null);
    }

    /**
     * Returns the live list rather than a copy, so callers see later edits and their own changes
     * reach this fragment.
     */
    public List<PatientAppointment.DentalHistory> getData() {
        return mDentailHistory;
    }

    /**
     * Appends a stored observation template to the procedure field when isProc is true, otherwise
     * to complaints. Each observation in the '#name#:text' form is split so the dialog lists the
     * name while the item id carries the text.
     */
    void selectSearchSpinner(final boolean isProc) {
        MultiSelectionSearchDialog.OnSearchListener listener = new MultiSelectionSearchDialog.OnSearchListener() {

            @Override
            public void OnItemSelected(MultiSelectionSearchDialog.SpinnerData Selected) {
                if (isProc) {
                    // The chosen text goes after a newline, so a field that starts empty begins
                    // with a blank line.
                    procedure.setText(procedure.getText().toString() + "\n" + Selected.getId());
                } else complaints.setText(complaints.getText().toString() + "\n" + Selected.getId());
            }

            @Override
            public List<MultiSelectionSearchDialog.SpinnerData> getData(int start, String str, int lengthAllSelected) {
                List<MultiSelectionSearchDialog.SpinnerData> data = new ArrayList<MultiSelectionSearchDialog.SpinnerData>();
                MultiSelectionSearchDialog.SpinnerData spinnerData = new MultiSelectionSearchDialog.SpinnerData();
                List<String> datalist = PatientDb.getInstance().getObservations(str);
                for (String s : datalist) {
                    // templates are stored as "#name#:text"
                    String name = s.replaceAll("\n", " ");
                    // Keeps only the part between the hashes: '#Pain#:Sharp ache' gives name
                    // 'Pain' and value 'Sharp ache'. Newlines are replaced first because '.' in
                    // the pattern does not match line breaks.
                    name = name.replaceFirst("#(.*)#:.*", "$1");
                    String value = s.replaceFirst("(#.*#:)", "");
                    // A string without the header passes through replaceFirst unchanged, so its
                    // name is the full text. This check covers an empty name part, for example
                    // '##:text', which gives an empty name and falls back to the text.
                    if (name == null || name.equals("")) name = value;

                    spinnerData = new MultiSelectionSearchDialog.SpinnerData();
                    spinnerData.setId(value);
                    spinnerData.setName(name);
                    data.add(spinnerData);
                }

                return data;
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onCompleted(List<MultiSelectionSearchDialog.SpinnerData> selectedData) {

            }
        };
        MultiSelectionSearchDialog.show(0, null, false, getActivity(), false, "", 0, false, listener);
    }

    /**
     * Asks for a template name and stores the chosen field's current, untrimmed text as
     * '#name#:text' in PatientDb. A result of -1 is treated as an existing template and only shows
     * a toast; any other result starts DrugSyncService with action ADD_OBS to sync it. An empty
     * name stores nothing.
     */
    void saveAsTemplate(final boolean isProc) {
        AlertInputDialogGeneral.OnInputListener listener = new AlertInputDialogGeneral.OnInputListener() {
            @Override
            public void onItemInput(String input) {
                if (!Utils.IsEmpty(input)) {
                    Intent syncIntent = new Intent(getActivity(), DrugSyncService.class);
                    String inp = "#" + input + "#:" + (isProc ? procedure.getText().toString() : complaints.getText().toString());
                    long r = PatientDb.getInstance().addObservation(inp, 0);
                    if (r != -1) {
                        syncIntent.putExtra("action", "ADD_OBS");
                        syncIntent.putExtra("obs", inp);
                        getActivity().startService(syncIntent);
                    } else Toast.makeText(getActivity(), "template exists", Toast.LENGTH_LONG).show();
                }
            }
        };
        AlertInputDialogGeneral.show(getActivity(), "Enter Template Name", listener);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Label and numeric id of one choice in the tooth picker.
     */
    class ToothType {
        String name;
        int id;
    }

    /**
     * Builds the chart page from fixed CSS, a toothSelected script that forwards ids to the
     * Android bridge, and body markup from Utils.getDentalWebView for the current list.
     */
    String WebView(Activity activity) {
        String html = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n" +
                "\t\t#circle-container {\n" +
                "\t\t\tposition: relative;\n" +
                "\t\t\twidth: 18em;\n" +
                "\t\t\theight: 18em;\n" +
                "\t\t\tborder: none 1px;\n" +
                "\t\t\tborder-radius: 50%;\n" +
                "\t\t\tpadding: 1.8em;\n" +
                "\n" +
                "\t\t}\n" +
                "\n" +
                "\n" +
                "\t\t#circle-container a {\n" +
                "\t\t\tdisplay: block;\n" +
                "\t\t\tposition: absolute;\n" +
                "\t\t\ttop: 50%;\n" +
                "\t\t\tleft: 50%;\n" +
                "\t\t\twidth: 10%;\n" +
                "\t\t\theight: 10%;\n" +
                "\t\t\tmargin: 0.5%;\n" +
                "\t\t}\n" +
                "\t\t#circle-container b1 {\n" +
                "\t\t\tposition: absolute;\n" +
                "\t\t\tleft:-1.8em;\n" +
                "\t\t\ttop:-1.8em;\n" +
                "\t\t}\n" +
                "\t\t#circle-container b2 {\n" +
                "\t\t\tposition: absolute;\n" +
                "\t\t\tleft:1.8em;\n" +
                "\t\t\ttop:-1.8em;\n" +
                "\t\t}\n" +
                "\t\t#circle-container b3 {\n" +
                "\t\t\tposition: absolute;\n" +
                "\t\t\tleft:2em;\n" +
                "\t\t}\n" +
                "\t\t#circle-container b4 {\n" +
                "\t\t\tposition: absolute;\n" +
                "\t\t    left:-1em;\n" +
                "\t\t}\n" +
                "\n" +
                "\t\t#circle-container img {\n" +
                "\t\t\tdisplay: block;\n" +
                "\t\t\twidth: 80%;\n" +
                "\t\t}";
        html += "table, th, td {\n" +
                "    border: 1px solid black;\n" +
                "    border-collapse: collapse;\n" +
                "}\n" +
                "th, td {\n" +
                "    padding: 5px;\n" +
                "    text-align: left;\n" +
                "}\n" +
                "</style>\n" +
                "</head>\n" +
                "<script type=\"text/javascript\">\n" +
                "    function toothSelected(id) {\n" +
                "        Android.toothSelectedAndroid(id);\n" +
                "    }\n" +
                "</script>" +
                "<body><br><br>";
        // The chart type follows the radio group at build time, not the first-entry guess made in
        // onCreateView.
        boolean isChild = dentalTypeRG.getCheckedRadioButtonId() == R.id.child;
        html += Utils.getDentalWebView(mDentailHistory, null, isChild);

        html += "</body>\n" +
                "</html>";
        return html;
    }

    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Called from the page when a tooth is tapped; opens it for editing
         */
        @JavascriptInterface
        public void toothSelectedAndroid(final String id) {
            // Bridge calls arrive on a WebView background thread, so view changes are posted to
            // the UI thread. Edit mode opens without the picker dialog because the tapped id is
            // already known.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    enableEditView();
                    configureTooth(Integer.parseInt(id));
                    toothIdTitle.setText("TOOTH SELECTED :" + Utils.translateToothIdText(Integer.parseInt(id)));
                }
            });
        }
    }

}
