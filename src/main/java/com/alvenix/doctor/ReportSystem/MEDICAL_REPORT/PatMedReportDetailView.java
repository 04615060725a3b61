/*
 * Shows one patient medical report that arrives as a JSON string in the fragment arguments.
 * onCreate parses the string with Gson into mPatMR. onCreateView shows its title in upper case and
 * loads its report HTML into a WebView. The print button passes the same HTML to HTMLPrinter.
 * onCreateView and printing read mPatMR, which is set only when arguments exist, so the fragment
 * must be built through newInstance.
 */
package com.alvenix.doctor.ReportSystem.MEDICAL_REPORT;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.print.HTMLPrinter;
import com.alvenix.doctor.medicalreport.PatMedicalReport;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;

/**
 * Fragment to show Medical Report -- Detailed View
 */
public class PatMedReportDetailView extends Fragment {

    private PatMedicalReport mPatMR;

    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Bundle key under which newInstance stores the report JSON and onCreate reads it back.
     */
    private static final String MR_REPORT_JSON = "mr_report_json";

    /**
     * Stores the raw JSON string as an argument, so the report survives the fragment being
     * recreated and is parsed again in onCreate.
     */
    public static PatMedReportDetailView newInstance(String mr) {
        PatMedReportDetailView fragment = new PatMedReportDetailView();
        Bundle args = new Bundle();
        args.putString(MR_REPORT_JSON, mr);
        fragment.setArguments(args);
        return fragment;
    }

    public PatMedReportDetailView() {
    }

    public void refresh() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mrJson = getArguments().getString(MR_REPORT_JSON);
            // Date fields in the JSON are expected as ISO-style UTC text with milliseconds and a
            // literal Z.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
            Type type = new TypeToken<PatMedicalReport>() {}.getType();
            mPatMR = gson.fromJson(mrJson, type);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.pharma_common, container, false);

        ((TextView) v.findViewById(R.id.title)).setText(mPatMR.getTitle().toUpperCase());
        v.findViewById(R.id.edit).setVisibility(View.GONE);

        ImageButton print = (ImageButton) v.findViewById(R.id.print);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printerUtility();
            }
        });

        WebView web_details = (WebView) v.findViewById(R.id.details);
        // A null base URL means the report HTML is loaded as inline data, with no page to resolve
        // relative links against.
        web_details.loadDataWithBaseURL(null, mPatMR.getReport(), "text/html", "UTF-8", null);

        return v;
    }
    void printerUtility() {
        HTMLPrinter htmlPrinter = new HTMLPrinter(getActivity());
        // Prints the same HTML string the WebView shows, not a capture of the rendered view.
        htmlPrinter.print(mPatMR.getReport());
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
