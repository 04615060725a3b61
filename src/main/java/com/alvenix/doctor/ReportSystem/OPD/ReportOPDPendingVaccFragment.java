/*
 * Shows a table of overdue vaccinations in a WebView, with buttons to print and to change the font
 * size. onCreateView hides the controls of the shared report layout that this report does not use,
 * prepares the HTML header pieces and starts the fetch from AppointmentManager. The fetch callback
 * stores the patients in mPatients and calls loadpage, which turns webData's HTML into the page.
 * printerUtility prints the same webData output through HTMLPrinter. fontSize, the header strings
 * and mPatients are shared fields read by all of these paths.
 */
package com.alvenix.doctor.ReportSystem.OPD;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.AppointmentManager;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.print.HTMLPrinter;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportOPDPendingVaccFragment extends Fragment {

    private WebView mWebView;
    /**
     * The header is split around the font-size value so fontSize can be spliced in; mHTMLHeader
     * holds the joined result and is rebuilt in loadpage.
     */
    private String mHTMLHeader, mHTMLFOOTER, mHTMLHeader0, mHTMLHeader1;
    /**
     * Null until the first fetch response arrives, then replaced on each response.
     */
    private List<Patient> mPatients;
    /**
     * Formats dates as two-digit day, month and year, separated by slashes.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    /**
     * Percentage written into the FS style rule. It starts at 70 and the zoom buttons change it in
     * steps of 10.
     */
    private int fontSize = 70;

    public ReportOPDPendingVaccFragment() {
        // Required empty public constructor
    }

    /**
     * param1 is not read, and no argument bundle is attached.
     */
    public static ReportOPDPendingVaccFragment newInstance(String param1) {
        ReportOPDPendingVaccFragment fragment = new ReportOPDPendingVaccFragment();
        LogUtils.d("DbgTag8989", "Launched Vacc");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);
        // The layout is shared with other reports, so its option, reload, date-range, sort and
        // filter controls are hidden here.
        rootView.findViewById(R.id.option).setVisibility(View.GONE);
        rootView.findViewById(R.id.reloadRL).setVisibility(View.GONE);
        rootView.findViewById(R.id.from).setVisibility(View.GONE);
        rootView.findViewById(R.id.to).setVisibility(View.GONE);
        rootView.findViewById(R.id.sortby).setVisibility(View.GONE);
        rootView.findViewById(R.id.filterBy).setVisibility(View.GONE);

        mHTMLHeader0 = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n" +
                "" +
                "table, th, td {\n" +
                "    border: 1px solid black;\n" +
                "    border-collapse: collapse;\n" +
                "}\n" +
                "th, td {\n" +
                "    padding: 5px;\n" +
                "    text-align: left;\n" +
                "}\n" +
                "FS {\n" +
                "font-size:";

        // With fontSize 70, header0 + 70 + header1 yields "font-size:70%; ;" followed by the
        // closing brace of the FS rule and the opening of the body.
        mHTMLHeader1 = "%; ;\n}" +
                "</style>\n" +
                "</head>\n" +
                "<body><FS>";
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;

        mHTMLFOOTER = "</FS></body></html>";


        // The fetch starts before mWebView is looked up. loadpage touches mWebView only inside a
        // runnable that is posted to run 100 ms later.
        refreshReportFromServer();

        mWebView = (WebView) rootView.findViewById(R.id.details);
        // Closes the progress dialog shown by loadpage once the page has finished rendering.
        mWebView.setWebViewClient(new WebViewClient() {
                                      public void onPageFinished(WebView view, String url) {
                                          Utils.dismissProgressDialog();
                                      }
                                  }
        );

        ImageButton printerButton = (ImageButton) rootView.findViewById(R.id.print);
        printerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printerUtility();

            }
        });

        ImageButton zoomout = (ImageButton) rootView.findViewById(R.id.zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises the font size by 10 with no upper limit, so 70 becomes 80, then rebuilds
                // the page.
                fontSize = fontSize + 10;
                loadpage();

            }
        });

        ImageButton zoomin = (ImageButton) rootView.findViewById(R.id.zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subtracts 10 points, so 70 becomes 60. It does not go below 10.
                if (fontSize > 10)
                    fontSize = fontSize - 10;
                // The page is rebuilt even when fontSize stays at 10.
                loadpage();

            }
        });

        return rootView;
    }

    /**
     * Builds the HTML fresh from mPatients and the current font size, the same way the screen
     * does.
     */
    void printerUtility() {
        HTMLPrinter hp = new HTMLPrinter(ReportOPDPendingVaccFragment.this.getActivity());
        String data = webData();
        hp.print(data);
    }

    void refreshReportFromServer() {
        Utils.showProgressDialog(ReportOPDPendingVaccFragment.this.getActivity(), "Pending Reports", "Sync in Progress");
        LogUtils.d("DbgTag8989", "Launched refreshReportFromServer");
        AppointmentManager.getInstance().getPendingVaccinationReport(new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {

                // Unchecked cast: the manager's response is assumed to be a List of Patient.
                mPatients = (List<Patient>) response;

                if (mPatients != null)
                    LogUtils.d("DbgTag8989", "Size:" + mPatients.size());

                // On a null or empty list, the dialog is dismissed and the WebView keeps its
                // current content.
                if (mPatients == null || mPatients.size() == 0) {
                    Utils.dismissProgressDialog();
                    // getActivity is null once the fragment is detached, so the toast is skipped
                    // in that case.
                    if (ReportOPDPendingVaccFragment.this.getActivity() != null)
                        Toast.makeText(ReportOPDPendingVaccFragment.this.getActivity(), "No data Found", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    loadpage();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // On error only the dialog closes, and mPatients keeps its previous value.
                Utils.dismissProgressDialog();
            }
        });
    }


    void loadpage() {
        // Rebuilt here so that a fontSize change from the zoom buttons reaches the page.
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;
        Utils.showProgressDialog(ReportOPDPendingVaccFragment.this.getActivity(), "Loading..", " please wait");

        // Get the Handler for run a delay action
        Handler mHandler = new Handler();

// Create a runnable code
        mHandler.postDelayed(new Runnable() {
            public void run() {

                // webData returns null when there are no patients. The fallback is an empty
                // header-and-footer page, which still triggers onPageFinished and so closes the
                // dialog.
                String d = webData();
                if (d == null || d.isEmpty())
                    d = mHTMLHeader + mHTMLFOOTER;
                LogUtils.d("DbgTag89891", d);
                mWebView.loadDataWithBaseURL("", d, "text/html", "UTF-8", null);

            }
        }, 100); // Let the runnable get executed after 100 ms.


    }

    /**
     * Appends the header, caption and column headings, then one row per overdue entry, then the
     * footer. It returns null when mPatients is null or empty, even though the header was already
     * appended.
     */
    String webData() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(mHTMLHeader);
        LogUtils.d("DbgTag8989", "Launched webData");


        stringBuilder.append("<table style=\"width:100%\">\n" +
                "  <caption><b><font  size=2 color=\"blue\">Pending vaccination Report:</b></font><br>");


        //Table Header
        stringBuilder.append("<th>NAME</th>\n" +
                "<th>ID</th>\n" +
                "<th>DOB</th>\n" +
                "<th>VACCINATION</th>\n" +
                "<th>PROPOSED</th>\n");


        //Table rows
        if (mPatients == null || mPatients.size() == 0) {
            return null;
        }

        // Captured once, so every entry is compared against the same moment.
        Date date = new Date();

        for (Patient pat : mPatients) {

            // Check if any of the vaccination are due.
            LogUtils.d("DbgTag8989", "pat:" + pat.getName());

            List<Patient.VaccinationChart> vaccinationCharts = pat.getVaccinationChart();
            for (Patient.VaccinationChart vacChart : vaccinationCharts) {

                LogUtils.d("DbgTag8989", "vacc:" + vacChart.getName());

                // An entry whose proposed time equals the current time is kept. The status test is
                // a case-sensitive equals, so only exactly "DONE" is excluded: a vaccination
                // proposed earlier with status "PENDING" gives a row.
                if ((vacChart.getProposed().getTime() > date.getTime()) || (vacChart.getStatus().equals("DONE"))) {
                    // Skip items that are due in future or already done.
                    continue;
                }

                stringBuilder.append("<tr>");
                // There is one row per patient-and-vaccination pair, so a patient with three
                // overdue vaccinations appears three times.
                stringBuilder.append("<td>" + Utils.ToUpperCase(pat.getName()) + "</td> \n");
                stringBuilder.append("<td>" + pat.getId() + "</td> \n");
                stringBuilder.append("<td>" + Utils.sdfformat(sdf, pat.getDob()) + "</td> \n");
                stringBuilder.append("<td>" + vacChart.getName() + "</td> \n");
                stringBuilder.append("<td>" + Utils.sdfformat(sdf, vacChart.getProposed()) + "</td> \n");

                stringBuilder.append("</tr>");
            }

        }

        stringBuilder.append("</table><br>\n");


        stringBuilder.append(mHTMLFOOTER);
        String s = stringBuilder.toString();

        return (s);
    }


    public void refresh() {

    }


    @Override
    public void onDetach() {
        super.onDetach();

    }

}
