/*
 * Runs one screen in two modes, fixed once in onCreate from the "report_type" extra into
 * mIsTemplate. One ListView serves both modes, and its click handler reads from mTemplates or
 * mReports to match whichever list last fed its adapter. Template mode copies the editor text into
 * the selected PrintTemplate, uploads it through Utils and caches it in PatientDb once the server
 * accepts it. Certificate mode builds HTML by placeholder replacement, sends it to the server,
 * puts the saved report first in the list and opens it. mMainPane and mReportContainer are shown
 * one at a time: showReport swaps them one way and onBackPressed swaps them back.
 */
package com.alvenix.doctor.medicalreport;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.R;
import com.alvenix.doctor.ReportSystem.MEDICAL_REPORT.PatMedReportDetailView;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PrintTemplate;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.ErrorUtils;
import com.alvenix.doctor.engine.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Extra "report_type": "PRINT_TEMPLATE" lists the stored print templates and edits them;
 * "MEDICAL_CERTIFICATE_TEMPLATE" fills the certificate template for the patient in LocalStorage,
 * saves it and lists the patient's earlier reports, each shown in PatMedReportDetailView.
 * Certificate placeholders: $HOSP_NAME, $HOSP_ADDR, $DOC_NAME, $DOC_SPL, $DOC_REGN, $PAT_NAME,
 * $PAT_ID, $PAT_AGE, $PAT_GENDER, $DATE, $CERT_TEXT.
 */
public class MedicalReportActivity extends AppCompatActivity {
    /**
     * Template type key for the PatientDb lookup in certificateHTML, which also passes "ANY" and
     * the hospital id.
     */
    private static final String CERTIFICATE = "MEDICAL_CERTIFICATE_TEMPLATE";
    /**
     * The same date pattern is used to parse reports from the server and to write the JSON handed
     * to PatMedReportDetailView, so dates survive the round trip.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    /**
     * A missing or different extra gives false, so certificate mode is the default.
     */
    private boolean mIsTemplate;
    private List<PrintTemplate> mTemplates = new ArrayList<>();
    private List<PatMedicalReport> mReports = new ArrayList<>();
    /**
     * Null until a row is tapped, and saveTemplate refuses to run while it is null. It is the same
     * object held in mTemplates, not a copy.
     */
    private PrintTemplate mTemplate;
    /**
     * Only set in certificate mode; it stays null in template mode.
     */
    private Patient mPatient;
    private ListView mList;
    /**
     * Only assigned in template mode, which is the only mode whose click path uses it.
     */
    private EditText mEditor;
    private View mMainPane, mReportContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_report);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mIsTemplate = "PRINT_TEMPLATE".equals(getIntent().getStringExtra("report_type"));
        mList = (ListView) findViewById(R.id.list);
        mMainPane = findViewById(R.id.mainPane);
        mReportContainer = findViewById(R.id.reportContainer);
        // Both modes share this listener, so the row position must index the list that built the
        // current adapter.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mIsTemplate) {
                    mTemplate = mTemplates.get(position);
                    mEditor.setText(mTemplate.getTemplate());
                } else {
                    showReport(mReports.get(position));
                }
            }
        });
        if (mIsTemplate) {
            getSupportActionBar().setTitle("Print Templates");
            findViewById(R.id.templatePane).setVisibility(View.VISIBLE);
            mEditor = (EditText) findViewById(R.id.template);
            findViewById(R.id.saveTemplate).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveTemplate();
                }
            });
            findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loadTemplates();
                }
            });
            // fetches the stored templates and uploads the missing defaults; Refresh shows them
            Utils.refreshTemplateListFromServer(this, true);
            loadTemplates();
        } else {
            // A patient must already be in LocalStorage, because the next line calls getName on
            // it.
            mPatient = LocalStorage.getInstance().getPatient();
            getSupportActionBar().setTitle("Medical Reports: " + mPatient.getName());
            findViewById(R.id.certificatePane).setVisibility(View.VISIBLE);
            findViewById(R.id.saveCert).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveCertificate();
                }
            });
            // The list stays empty until the server answers.
            loadReports();
        }
    }

    void loadTemplates() {
        mTemplates = PatientDb.getInstance().getAllMR_Templates("");
        List<String> names = new ArrayList<>();
        // Each row shows two lines, for example "Sick note" and then
        // "MEDICAL_CERTIFICATE_TEMPLATE".
        for (PrintTemplate t : mTemplates) names.add(t.getDescription() + "\n" + t.getTempType());
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    void saveTemplate() {
        if (mTemplate == null) {
            Toast.makeText(this, "Select a template", Toast.LENGTH_LONG).show();
            return;
        }
        // Captured for the callback, so the object cached in PatientDb is the one that was sent,
        // even if another row is tapped before the reply arrives.
        final PrintTemplate template = mTemplate;
        template.setTemplate(mEditor.getText().toString());
        Utils.setPrintTemplate(template, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                // The local copy is updated only after the server accepts the template.
                PatientDb.getInstance().addMR_Template(template);
                Toast.makeText(MedicalReportActivity.this, "Template saved", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(int errorCode, String error) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(MedicalReportActivity.this, errorCode, error, "Error saving template: " + error);
            }
        });
        // Both callbacks above dismiss this dialog.
        Utils.showProgressDialog(this, "Saving...", "Saving template...");
    }

    /** The patient's earlier reports from the server. */
    void loadReports() {
        // Looks up the URL, method and tag from NetworkConstants and sends the patient id as the
        // patId query parameter, with no body.
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_PAT_MEDICAL_CERT_URL);
        NetworkManager.getInstance().request(params.url + "?patId=" + mPatient.getId(), params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // TypeToken keeps the generic List element type for Gson. A reply without a
                    // "data" array throws JSONException and ends in the error toast.
                    mReports = gson.fromJson(response.getJSONArray("data").toString(), new TypeToken<List<PatMedicalReport>>() {}.getType());
                    // mReports is replaced before the adapter is rebuilt, so list positions and
                    // mReports indexes stay matched.
                    showReports();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MedicalReportActivity.this, "Error getting reports: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(int status, String message) {
                Toast.makeText(MedicalReportActivity.this, "Error getting reports: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    void showReports() {
        List<String> titles = new ArrayList<>();
        for (PatMedicalReport r : mReports) titles.add(r.getTitle());
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /** Fills the certificate template (stored one, else the default) with this patient and text. */
    String certificateHTML(String text) {
        Doctor doc = LocalStorage.getInstance().getDoctor();
        Doctor.Hospital hosp = LocalStorage.getInstance().getDoctorsHospital();
        // If no certificate template is stored for this hospital, the raw resource
        // medical_certificate is used as the default.
        PrintTemplate pt = PatientDb.getInstance().getMR_Template("ANY", hosp.getHospId(), CERTIFICATE);
        String html = pt != null ? pt.getTemplate()
                : Utils.convertStreamToString(getResources().openRawResource(R.raw.medical_certificate));
        String[][] values = {{"$HOSP_NAME", hosp.getName()}, {"$HOSP_ADDR", hosp.getPlace()}, {"$DOC_NAME", doc.getName()},
                {"$DOC_SPL", doc.getSpeciality()}, {"$DOC_REGN", doc.getRegnNo()}, {"$PAT_NAME", mPatient.getName()},
                {"$PAT_ID", mPatient.getId()}, {"$PAT_AGE", Utils.getAgeInStrings(mPatient.getDob())},
                {"$PAT_GENDER", mPatient.getGender()}, {"$DATE", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date())},
                {"$CERT_TEXT", TextUtils.htmlEncode(text).replace("\n", "<br>")}};
        // String.replace changes every occurrence. A null value becomes an empty string, so the
        // word "null" never appears in the certificate.
        for (String[] v : values) html = html.replace(v[0], v[1] == null ? "" : v[1]);
        return html;
    }

    void saveCertificate() {
        String text = ((TextView) findViewById(R.id.certText)).getText().toString();
        // Whitespace-only text is rejected, but the title is not checked and may be empty.
        if (text.trim().isEmpty()) {
            Toast.makeText(this, "Enter the certificate text", Toast.LENGTH_LONG).show();
            return;
        }
        PatMedicalReport report = new PatMedicalReport();
        report.setPatId(mPatient.getId());
        report.setTitle(((TextView) findViewById(R.id.certTitle)).getText().toString());
        // The stored report is the fully filled HTML, not the typed text.
        report.setReport(certificateHTML(text));
        Utils.saveMedicalReportInServer(report, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                // This relies on Utils passing the saved PatMedicalReport as the response.
                PatMedicalReport saved = (PatMedicalReport) response;
                PatientDb.getInstance().addPATMR_Report(saved);
                // Inserting at index 0 keeps mReports matched with the rebuilt list rows.
                mReports.add(0, saved);
                showReports();
                showReport(saved);
            }

            @Override
            public void onError(int errorCode, String error) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(MedicalReportActivity.this, errorCode, error, "Error saving report: " + error);
            }
        });
        Utils.showProgressDialog(this, "Saving...", "Saving report...");
    }

    /** Shows one report (with its print button) in place of the list; Back returns to the list. */
    void showReport(PatMedicalReport report) {
        mMainPane.setVisibility(View.GONE);
        mReportContainer.setVisibility(View.VISIBLE);
        // The report goes to the fragment as JSON from the same gson. replace drops any earlier
        // detail fragment, and because nothing is added to the back stack, Back is left to
        // onBackPressed.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.reportContainer, PatMedReportDetailView.newInstance(gson.toJson(report))).commit();
    }

    @Override
    public void onBackPressed() {
        // While a report is shown, Back only swaps the panes back to the list. Otherwise it closes
        // the screen.
        if (mReportContainer.getVisibility() == View.VISIBLE) {
            mReportContainer.setVisibility(View.GONE);
            mMainPane.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }
}
