/*
 * Builds a report of medicines dispensed in the OPD for one doctor and hospital over a chosen date
 * range, and shows it as an HTML table in a WebView. The date buttons update mfromDate and
 * mtoDate, and refresh sends them to the server through
 * ReportOPDConsultSummaryFragment.getPharmaSummaryReport. The JSON "data" array is parsed into
 * mStockAvailLst, and webdata() renders that list. Each row gets its MRP, manufacturer and group
 * from the local PatientDb, and the search box can narrow the rows. Reload, the zoom buttons and
 * print all re-render the list already held, so none of them contact the server.
 */
package com.alvenix.doctor.ReportSystem.MEDICINE;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.R;
import com.alvenix.doctor.ReportSystem.OPD.ReportOPDConsultSummaryFragment;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.PharmaStockAvailSummary;
import com.alvenix.doctor.engine.data.PharmacyMedicine;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.print.HTMLPrinter;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportOPDMedicineSummaryFragment extends Fragment {
    /**
     * Shared by the date button labels and the report caption, so both show dates such as
     * 05/03/24.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    private WebView mWebView;
    private String mHTMLHeader;
    /**
     * The HTML header is split around the font-size value so fontSize can be placed between the
     * two halves; with 100 the style reads "font-size:100%".
     */
    private String mHTMLHeader0;
    private String mHTMLHeader1;


    private String mHTMLFOOTER;
    private String mReportType = "OPD_MEDICINE";
    private String mReportSubType = "OPD_MEDICINE";
    private String reportStatus = "ACTIVE";
    private EditText mSearchText;
    private Button reload;
    private RelativeLayout mreloadRL;
    private static final int NUM_DAYS_SYNC = 1;

    /**
     * Stays null until the first successful response, and each later response replaces the whole
     * list.
     */
    List<PharmaStockAvailSummary> mStockAvailLst;
    /**
     * Percentage used in the FS style. It starts at 100, one zoom button adds 10, and the other
     * subtracts 10 but stops at 10.
     */
    private int fontSize = 100;
    /**
     * mfromDate and mtoDate are changed in place with setTime, so the request and the caption
     * always read the latest picked dates.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();

    public ReportOPDMedicineSummaryFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method that creates a new instance of this fragment.
     *
     * @param param1 Unused.
     * @return A new instance of fragment ReportOPDMedicineSummaryFragment.
     */
    public static ReportOPDMedicineSummaryFragment newInstance(String param1) {
        ReportOPDMedicineSummaryFragment fragment = new ReportOPDMedicineSummaryFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);
        Utils.getPharmaMedicine(null);

        layout.findViewById(R.id.option).setVisibility(View.GONE);
        final Button from, to;
        from = (Button) layout.findViewById(R.id.from);
        to = (Button) layout.findViewById(R.id.to);
        ImageButton refresh = (ImageButton) layout.findViewById(R.id.refresh);

        mreloadRL = (RelativeLayout) layout.findViewById(R.id.reloadRL);
        reload = (Button) layout.findViewById(R.id.reload);


        layout.findViewById(R.id.frequencygrp).setVisibility(View.GONE);
        mSearchText = (EditText) layout.findViewById(R.id.search);
        // The search box and Reload button are shown because Reload re-renders with the current
        // filter text.
        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);

        mHTMLHeader0 = "<!DOCTYPE html>\n"
                + "<html>\n"
                + "<head>\n"
                + "<style>\n"
                + "table, th, td {\n"
                + "    border: 1px solid black;\n"
                + "    border-collapse: collapse;\n"
                + "}\n"
                + "th, td {\n"
                + "    padding: 5px;\n"
                + "    text-align: left;\n"
                + "}\n"
                + "FS {\n"
                + "font-size:";
        mHTMLHeader1 = "%; ;\n"
                + "}"
                + "</style>\n"
                + "</head>\n"
                + "<body>"
                + "<FS>";
        // Uses the starting fontSize of 100. loadpage rebuilds this string after each zoom.
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;
        mHTMLFOOTER = "</FS></body></html>";

        // The from date defaults to this time yesterday. The time of day is kept, because the
        // picker only ever changes year, month and day.
        final Calendar fromc = Calendar.getInstance();
        fromc.add(Calendar.DATE, -1);
        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
        mfromDate.setTime(fromc.getTime().getTime());

        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // DatePicker reports a zero-based month, which matches Calendar.MONTH, so
                        // it is stored without adjustment.
                        fromc.set(Calendar.YEAR, year);
                        fromc.set(Calendar.MONTH, month);
                        fromc.set(Calendar.DAY_OF_MONTH, day);
                        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
                        mfromDate.setTime(fromc.getTime().getTime());
                    }
                }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH), fromc.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // The to date defaults to the current moment.
        final Calendar toc = Calendar.getInstance();
        to.setText(Utils.sdfformat(sdf, toc.getTime()));
        mtoDate.setTime(toc.getTime().getTime());

        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        toc.set(Calendar.YEAR, year);
                        toc.set(Calendar.MONTH, month);
                        toc.set(Calendar.DAY_OF_MONTH, day);
                        to.setText(Utils.sdfformat(sdf, toc.getTime()));
                        mtoDate.setTime(toc.getTime().getTime());
                    }
                }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH), toc.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // The first fetch starts at once with the default range of yesterday to now.
        refreshReportFromServer();


        mWebView = (WebView) layout.findViewById(R.id.details);
        // The progress dialog from refreshReportFromServer is closed here when a page finishes
        // loading, which is how it ends on the success path.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();
            }

        });
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshReportFromServer();
            }
        });
        // Reload re-renders the list already held with the current search text and font size,
        // without calling the server.
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadpage();
            }
        });
        layout.findViewById(R.id.sortby).setVisibility(View.GONE);
        layout.findViewById(R.id.filterBy).setVisibility(View.GONE);

        ((ImageButton) layout.findViewById(R.id.print)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printerUtility();
            }
        });
        ((ImageButton) layout.findViewById(R.id.zoomout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fontSize += 10;
                loadpage();
            }
        });
        ((ImageButton) layout.findViewById(R.id.zoomin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fontSize > 10) fontSize -= 10;
                loadpage();

            }
        });

        return layout;
    }

    /**
     * Prints the same HTML that webdata() builds for the WebView, including the current filter and
     * font size.
     */
    void printerUtility() {
        HTMLPrinter htmlprinter = new HTMLPrinter(getActivity());
        htmlprinter.print(webdata());
    }


    /**
     * Sends hospital id, doctor id, status ACTIVE, the date range, report type and subtype,
     * "MONTHLY" and "NA". The dialog shown here is closed on error, when the response has no data
     * array, or by onPageFinished once the page loads.
     */
    void refreshReportFromServer() {
        Utils.showProgressDialog(getActivity(), "Purchase Summary", "Sync in Progress");
        ReportOPDConsultSummaryFragment.getPharmaSummaryReport(LocalStorage.getInstance().getHospital().getHospId(),
                LocalStorage.getInstance().getDoctor().getDocId(),
                reportStatus,
                mfromDate, mtoDate,
                mReportType, mReportSubType,
                "MONTHLY", "NA", new IAsyncResponse() {
                    @Override
                    public void onResponse(Object object) {
                        mReportSubType = "OPD_MEDICINE";
                        // The date pattern matches UTC timestamps with milliseconds, such as
                        // 2024-03-05T10:15:30.000Z, for any Date fields in
                        // PharmaStockAvailSummary.
                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                .create();
                        JSONObject te = (JSONObject) object;
                        LogUtils.d("Raghu3", " JSON" + te.toString());
                        JSONArray jarray = null;
                        // A response without a "data" array makes getJSONArray throw. jarray then
                        // stays null, the dialog is closed, and the previous list and page are
                        // left as they were.
                        try {
                            jarray = te.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (jarray == null) {
                            Utils.dismissProgressDialog();
                            return;
                        }
                        LogUtils.d("Raghu3", " JSON" + jarray.toString());
                        // The whole list is replaced, and it is rendered straight away with the
                        // current filter.
                        mStockAvailLst = gson.fromJson(jarray.toString(), new TypeToken<List<PharmaStockAvailSummary>>() {
                        }.getType());

                        loadPharmacyPage();
                    }

                    @Override
                    public void onError(int code, String err) {
                        mReportSubType = "OPD_MEDICINE";
                        Utils.dismissProgressDialog();
                    }

                });
    }

    /**
     * Rebuilds the header with the current fontSize before rendering; after one zoom-out step from
     * 100 it reads "font-size:110%".
     */
    void loadpage() {
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;

        loadPharmacyPage();

    }

    void loadPharmacyPage() {
        // The render runs 100 ms later on the looper of the thread that created the Handler.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                String page = webdata();
                // webdata returns null when no rows are loaded, so an empty page with only header
                // and footer is shown instead. Its onPageFinished still closes the progress
                // dialog.
                if (page == null || page.isEmpty()) {
                    page = mHTMLHeader + mHTMLFOOTER;
                }
                mWebView.loadDataWithBaseURL("", page, "text/html", "UTF-8", null);
            }
        }, 100);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {
    }

    /**
     * Builds the table body first and then puts the header, the red total line and the footer
     * around it, so the total sits above the table.
     */
    String webdata() {
        StringBuilder sb1 = null;
        StringBuilder sb = new StringBuilder();

        float amt = 0;
        sb.append("<table style=\"width:100%\">\n" +
                "  <caption><b><font  size=2 color=\"blue\">OPD MEDCINES:" +
                Utils.sdfformat(sdf, mfromDate) + "-" + Utils.sdfformat(sdf, mtoDate) + "</b>" +
                "</font><br>");


        sb.append("<th>Dr.</th>\n");
        sb.append("<th>Medicine</th>\n");
        sb.append("<th>Pur Qty</th>\n");
        sb.append("<th>MRP</th>\n");
        sb.append("<th>Cost</th>\n");
        sb.append("<th>MFR</th>\n");
        sb.append("<th>Group</th>\n");

        // This check comes after the headers are appended, so for a null or empty list that work
        // is thrown away and null is returned.
        if (mStockAvailLst == null || mStockAvailLst.size() == 0)
            return null;
        for (PharmaStockAvailSummary pharmaPOData : mStockAvailLst) {

            float mrp = 0;
            float cost = 0;
            String group = "";
            String mfr = "";
            // Looks up the medicine by the name in the report row. If it is not found, the row is
            // still shown with MRP and cost of 0 and with empty manufacturer and group.
            PharmacyMedicine medObj = PatientDb.getInstance().getPharmaMedicine(pharmaPOData.getMed());
            if (medObj != null) {
                mrp = medObj.getMrp();
                // Cost is purchased quantity times the local MRP; for example, 3 × 12.50 gives
                // 37.50.
                cost = pharmaPOData.getPqty() * mrp;
                group = medObj.getGroupName();
                mfr = medObj.getManufacturer();
            } else {
                LogUtils.d("Raghu443", "No medicine " + pharmaPOData.getMed() + " found in DB");
            }
            // Comma separated search terms; a row is kept if any term matches
            String filter = mSearchText.getText().toString();
            if (!filter.isEmpty()) {
                boolean found = false;
                // Terms are not trimmed, so in "para, cold" the second term keeps its leading
                // space. Trailing empty terms from a final comma are dropped by split.
                for (String f : filter.split(",")) {
                    // Each term is checked against the medicine name, group and manufacturer, and
                    // the first hit keeps the row.
                    if (Utils.ContainsUpper(pharmaPOData.getMed(), f) || Utils.ContainsUpper(group, f)
                            || Utils.ContainsUpper(mfr, f)) {
                        found = true;
                        break;
                    }
                }
                // Rows that are filtered out add nothing to the total.
                if (!found) continue;
            }

            sb.append("<tr>");
            sb.append("<td>" + pharmaPOData.getDocId() + "</td> \n");

            sb.append("<td>" + pharmaPOData.getMed() + "</td> \n");
            sb.append("<td>" + pharmaPOData.getPqty() + "</td> \n");
            // MRP and cost use two decimals in the default locale.
            sb.append("<td>" + String.format("%.2f", mrp) + "</td> \n");
            sb.append("<td>" + String.format("%.2f", cost) + "</td> \n");
            sb.append("<td>" + mfr + "</td> \n");
            sb.append("<td>" + group + "</td> \n");
            // The total covers only the rows shown, so it changes with the search text.
            amt += cost;

            sb.append("</tr>");
        }

        sb.append("</table><br>\n");
        sb1 = new StringBuilder(mHTMLHeader);
        // The total uses float's default text form, so 37.5 appears without the second decimal
        // shown in the cells.
        sb1.append("<b><font color=\"red\">Total Amount:" + amt + "</b></font><br>");
        sb1.append(sb.toString());
        sb1.append(mHTMLFOOTER);

        return sb1.toString();
    }
}
