/*
 * Shows a pharmacy medicine sales summary as an HTML table in a WebView. The user picks from and
 * to dates and a daily or monthly grouping. The refresh button then asks
 * ReportOPDConsultSummaryFragment.getPharmaSummaryReport for data, using the hospital and doctor
 * from LocalStorage. The response's "data" array is cached in mStockAvailLst, and loadPharmacyPage
 * renders webdata() after a short delay. Search, reload and the two zoom buttons rebuild the HTML
 * from that cached list without calling the server again. Printing also regenerates webdata(), so
 * the printout matches the current filter and font size.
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
import android.widget.RadioGroup;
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

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a fragment that shows the pharmacy medicine sales summary report.
 */
public class ReportMedicinesSummaryFragment extends Fragment {

    /**
     * Days subtracted from today for the default from-date: with 1, the range starts yesterday and
     * ends today.
     */
    private static final int NUM_DAYS_SYNC = 1;

    private WebView mWebView;

    private Button btnreportStatus;
    private EditText mSearchText;
    private RelativeLayout mreloadRL;
    private Button reload;

    /**
     * sdf formats the date buttons, daily row dates and the duration line; sdfmy formats monthly
     * row dates as two-digit month and year.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    private SimpleDateFormat sdfmy = new SimpleDateFormat("MM/yy");

    /**
     * Type and subtype are sent with the request and printed in the table caption; the switches in
     * webdata only have a case for "SALES_MEDICINE".
     */
    private String mReportType = "PHARMACY" ;
    private String mReportSubType = "SALES_MEDICINE";
    private String mHTMLHeader;
    private String mHTMLFOOTER;

    private RadioGroup frequencygrp;

    private String reportStatus = "ACTIVE";
    /**
     * Percentage written into the FS font-size rule; it starts at 110 and changes by 10 per zoom
     * tap.
     */
    private int fontSize = 110;
    private String mHTMLHeader0;
    private String mHTMLHeader1;

    /**
     * Stays null until the first successful response, then each refresh replaces the whole list.
     */
    List<PharmaStockAvailSummary> mStockAvailLst ;

    /**
     * The date pickers update these Date objects in place with setTime, and the request reads them
     * when refresh is tapped.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();
    /**
     * Either "MONTHLY" or "DAILY". It is sent to the server, and webdata uses it to choose the
     * date column heading and format.
     */
    private String mFrequency =  "MONTHLY";

    /**
     * Passed through unchanged as the custom parameter of the request.
     */
    private String mCustom =  "NA";

    public static ReportMedicinesSummaryFragment newInstance(String jsonDet) {
        return new ReportMedicinesSummaryFragment();
    }

    public ReportMedicinesSummaryFragment() {

    }

    public void refresh() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout v =  (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);

        // Hides the option, sort, filter and status controls this report does not use.
        v.findViewById(R.id.option).setVisibility(View.GONE);
        v.findViewById(R.id.sortby).setVisibility(View.GONE);
        v.findViewById(R.id.filterBy).setVisibility(View.GONE);
        Button fromCal =(Button) v.findViewById(R.id.from);
        Button toCal = (Button) v.findViewById(R.id.to);
        v.findViewById(R.id.reportStatus).setVisibility(View.GONE);
        frequencygrp = v.findViewById(R.id.frequencygrp);
        frequencygrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any checked id other than daily, including monthly, maps to "MONTHLY".
                switch (i){
                    case  R.id.daily:
                        mFrequency = "DAILY";
                        break;
                    case  R.id.monthly:
                    default:
                        mFrequency = "MONTHLY";
                }
            }
        });

        ImageButton btnrefresh = (ImageButton) v.findViewById(R.id.refresh);
        mreloadRL = v.findViewById(R.id.reloadRL);
        reload = v.findViewById(R.id.reload);
        mSearchText   = v.findViewById(R.id.search);
        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);

        // The header is split in two around the font size so loadpage can rebuild it after
        // zooming; 110 yields "font-size:110%".
        mHTMLHeader0 = "<!DOCTYPE html>\n" +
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
                "FS {\n" +
                "font-size:" ;
        mHTMLHeader1 =
               "%; ;\n" +
                "}" +
                "</style>\n" +
                "</head>\n" +
                "<body><FS>";

        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;


        // Closes the FS element and the body and html tags opened by the header.
        mHTMLFOOTER = "</FS></body></html>"  ;

        final Calendar cal = Calendar.getInstance();
        // cal is captured by the picker listener, so the dialog reopens on the last chosen
        // from-date.
        cal.add(Calendar.DATE, (-1 * NUM_DAYS_SYNC));

        fromCal.setText( Utils.sdfformat(sdf, cal.getTime()) );
        mfromDate.setTime(cal.getTime().getTime());
        fromCal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only year, month and day are replaced; the time of day stays as it was
                        // when cal was created.
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        fromCal.setText( Utils.sdfformat(sdf, cal.getTime()) );
                        mfromDate.setTime(cal.getTime().getTime());

                    }

                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // The to-date defaults to the current moment and has its own Calendar, so the two pickers
        // do not share state.
        final Calendar toCalc =  Calendar.getInstance();
        toCal.setText( Utils.sdfformat(sdf, toCalc.getTime()) );
        mtoDate.setTime(toCalc.getTime().getTime());

        toCal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        toCalc.set(Calendar.YEAR, year);
                        toCalc.set(Calendar.MONTH, monthOfYear);
                        toCalc.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        toCal.setText( Utils.sdfformat(sdf, toCalc.getTime()) );
                        mtoDate.setTime(toCalc.getTime().getTime());

                    }

                }, toCalc.get(Calendar.YEAR), toCalc.get(Calendar.MONTH),
                        toCalc.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        mWebView = (WebView) v.findViewById(R.id.details);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismisses the progress dialog once the page loads, which also runs after zoom
                // and reload renders.
                Utils.dismissProgressDialog();
            }
        });
        btnrefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The only path that fetches new data; every other button re-renders
                // mStockAvailLst.
                refreshReportFromServer();
            }
        });

        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-renders with the current search text. Typing in the search box has no effect
                // until something triggers a render.
                loadpage();
            }
        });

        ImageButton printer = (ImageButton) v.findViewById(R.id.print);
        printer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printerUtility();
            }
        });

        ImageButton zoomout = (ImageButton) v.findViewById(R.id.zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enlarges the text by 10 percentage points per tap, with no upper limit.
                fontSize =  fontSize + 10;
                loadpage();
            }
        });

        ImageButton zoomin = (ImageButton) v.findViewById(R.id.zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes 10 percentage points per tap, so 110 becomes 100. It stops at 10.
                if (fontSize > 10)
                    fontSize =  fontSize - 10;
                loadpage();
            }
        });
        return v;
    }

    void printerUtility() {
        HTMLPrinter htmlPrinter = new HTMLPrinter(getActivity());
        htmlPrinter.print(webdata());
    }

    void  refreshReportFromServer(){

            // The dialog stays up until the page finishes loading, the response has no "data"
            // array, or onError fires.
            Utils.showProgressDialog(getActivity(), "Purchase Summary",
                    "Sync in Progress");

            ReportOPDConsultSummaryFragment.getPharmaSummaryReport(
                    LocalStorage.getInstance().getHospital().getHospId(),
                    LocalStorage.getInstance().getDoctor().getDocId(),
                    reportStatus, mfromDate, mtoDate, mReportType, mReportSubType,mFrequency,mCustom,

                    new IAsyncResponse() {
                        @Override
                        public void onResponse(Object response) {
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            JSONObject jsonObj = (JSONObject)response;
                            LogUtils.d("ReportLog3", " JSON"+ jsonObj.toString());

                            JSONArray apptsList = null;
                            try {
                                // If the response has no "data" array, the dialog is dismissed and
                                // the previous list and page are kept.
                                apptsList = jsonObj.getJSONArray("data");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.dismissProgressDialog();
                                return;

                            }
                            Type type = new TypeToken<List<PharmaStockAvailSummary>>(){}.getType();
                            // Uses the same date pattern as the rest of the JSON parsing, so each
                            // entry's date becomes a Date.
                            mStockAvailLst = gson.fromJson(apptsList.toString(), type);
                            loadPharmacyPage();
                        }
                        @Override
                        public void onError(int errorCode, String error) {
                            Utils.dismissProgressDialog();
                        }
                    }
            );

    }
    void  loadpage(){
        // webdata reads mHTMLHeader, so the header must be rebuilt with the new fontSize before
        // rendering.
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;
        loadPharmacyPage();
    }

    void loadPharmacyPage() {
        // The Handler is bound to the calling thread's looper, and the WebView load runs there
        // after 100 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String  webdata =  webdata();
                if (webdata == null || webdata.isEmpty()){
                    webdata = mHTMLHeader + mHTMLFOOTER;
                }
                mWebView.loadDataWithBaseURL("", webdata, "text/html", "UTF-8", null);
            }
        }, 100);

    }

    /**
     * Assembles the page in this order: header, duration line, then a table with caption, column
     * headings, totals row and data rows, and finally the footer.
     */
    String webdata(){
        StringBuilder webdata = new StringBuilder();
        StringBuilder tabledata = new StringBuilder();
        StringBuilder tablerowdata = new StringBuilder();
        // tabledata holds the outer document, while webdata collects the table that is appended
        // into it at the end.
        tabledata =  tabledata.append(mHTMLHeader);
        webdata.append("<table style=\"width:100%\">\n" +
                "  <caption><b><font  size=2 color=\"blue\">" + mReportType + ":" + mReportSubType +  "</b></font><br>");
        String date_head;
        // The date heading follows the frequency, for example "SALES Month/Year" for monthly and
        // "SALES Date" for daily.
        date_head = (mFrequency.equals("MONTHLY"))?" Month/Year":" Date";
        switch(mReportSubType) {
            case "SALES_MEDICINE":
                webdata.append("<th>"+ "SALES" + date_head +"</th>\n");
                webdata.append("<th>Medicine</th>\n");
                webdata.append("<th>Sales Qty</th>\n");
                webdata.append("<th>Cost</th>\n");
                webdata.append("<th>MFR</th>\n");
                webdata.append("<th>Group</th>\n");
                break;
        }
        float mrp_amt = 0;
        float total = 0;
        float total_qty = 0;
        // Before the first sync there is no data yet, so render an empty table
        for (PharmaStockAvailSummary pharmaStockAvailSummary : mStockAvailLst != null ? mStockAvailLst : Collections.<PharmaStockAvailSummary>emptyList()) {
            // Looks up the medicine by name in the local PatientDb to get its manufacturer and
            // group; both stay blank if it is not found.
            PharmacyMedicine mPharmacyMedicine = PatientDb.getInstance().getPharmaMedicine(pharmaStockAvailSummary.getMed());
            String mfr = "";
            String group = "";
            if (mPharmacyMedicine != null){
                mfr = mPharmacyMedicine.getManufacturer();
                group = mPharmacyMedicine.getGroupName();
            }
            // The search box holds comma-separated terms, and a row is kept if any term matches
            // its medicine, manufacturer or group through Utils.ContainsUpper. Terms are not
            // trimmed, so "a, b" searches for " b". An empty box keeps every row.
            String mSearch = mSearchText.getText().toString();
            if (!mSearch.isEmpty()){
               String[] sarray = mSearch.split(",");
               boolean match = false;
               for (String string:sarray){

                   if ( ((pharmaStockAvailSummary.getMed() != null) && Utils.ContainsUpper(pharmaStockAvailSummary.getMed(), string))
                       ||  Utils.ContainsUpper(mfr, string)
                       || Utils.ContainsUpper(group,string)){
                     match = true;
                       break;
                   };
               }
               if (!match){
                   continue;
               }
            }
            tablerowdata.append("<tr>");
            mrp_amt = pharmaStockAvailSummary.getMrp();
            mrp_amt = pharmaStockAvailSummary.getRp();
            mrp_amt = pharmaStockAvailSummary.getSr();
            mrp_amt = pharmaStockAvailSummary.getAmt();
            mrp_amt = pharmaStockAvailSummary.getPayment();
            // Totals count only rows that passed the filter: total sums getAmt and total_qty sums
            // getPqty.
            total += pharmaStockAvailSummary.getAmt();
            mrp_amt = pharmaStockAvailSummary.getAqty();
            total_qty += pharmaStockAvailSummary.getPqty();
            String date;
            date = (mFrequency.equals("MONTHLY"))? Utils.sdfformat(sdfmy, pharmaStockAvailSummary.getDate()):
                    Utils.sdfformat(sdf, pharmaStockAvailSummary.getDate());
            switch(mReportSubType) {
                case "SALES_MEDICINE":
                    tablerowdata.append("<td>" + date + "</td> \n");
                    tablerowdata.append("<td>" + pharmaStockAvailSummary.getMed() + "</td> \n");
                    tablerowdata.append("<td>" + pharmaStockAvailSummary.getPqty() + "</td> \n");
                    // Cost is the row amount shown with two decimals, for example 12.5 becomes
                    // "12.50".
                    tablerowdata.append("<td>" +  String.format("%.2f" , pharmaStockAvailSummary.getAmt()) + "</td> \n");
                    tablerowdata.append("<td>" + mfr + "</td> \n");
                    tablerowdata.append("<td>" + group + "</td> \n");
                    break;
            }
            tablerowdata.append("</tr>");

        }
        // The totals row is appended before the data rows, so it sits right under the headings.
        // Only its quantity and cost cells are filled.
        webdata.append("<tr><b>");
        switch(mReportSubType) {
            case "SALES_MEDICINE":
                webdata.append("<td> </td> \n");
                webdata.append("<td> </td> \n");
                webdata.append("<td>" +  String.format("%.2f" , total_qty) + "</td> \n");
                webdata.append("<td>" +  String.format("%.2f" , total) + "</td> \n");
                webdata.append("<td> </td> \n");
                webdata.append("<td> </td> \n");

                break;
        }
        webdata.append("</b></tr>");
        webdata.append(tablerowdata.toString());
        webdata.append("</table><br>\n");
        // The duration line uses the chosen from and to dates and is placed between the header and
        // the table.
        tabledata.append("Duration: From: " + Utils.sdfformat(sdf, mfromDate) + " To: " + Utils.sdfformat(sdf, mtoDate)  +"</b></font><br><br>");
        tabledata.append(webdata.toString());
        tabledata.append(mHTMLFOOTER);

        return tabledata.toString();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
