/*
 * Shows a lab report that is summarised per test, fetched from the server for a chosen date range
 * and frequency, as an HTML table in a WebView that can be printed and resized.
 * refreshReportFromServer sends the request, and its callback parses the "data" array into
 * mLABResponse. loadLabPage then builds the HTML off a posted Runnable through webdataforLab and
 * TxntrendView. The date range (mfromDate, mtoDate), mFrequency and fontSize are shared state,
 * read on every fetch or render. mHTMLHeader must be rebuilt through loadpage after fontSize
 * changes, or the new size is not applied.
 */
package com.alvenix.doctor.ReportSystem.LAB;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.R;
import com.alvenix.doctor.ReportSystem.OPD.ReportOPDConsultSummaryFragment;
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.print.HTMLPrinter;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportLABTestwiseSummaryFragment extends Fragment  {

    private static final String REPORT_SUBTYPE = "REPORT_SUBTYPE";
    /**
     * Offset in days added to today for the initial "from" date; at 0 the range starts and ends
     * today.
     */
    private static final int NUM_DAYS_SYNC = 0;

    Button mFreqTypeBtn;
    private String mHTMLHeader;
    private String mHTMLHeader0;

    private String mHTMLHeader1;
    private String mHTMLFOOTER;

    private WebView mWebView;
    /**
     * Two-digit-year format used only for the from/to button labels, not for the report columns.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    private List<LabStatResponse> mLABResponse;
    /**
     * Either "MONTHLY" or "DAILY"; it is sent with each request and also decides how TxntrendView
     * groups records into columns.
     */
    private String mFrequency="MONTHLY";
    /**
     * Percentage spliced into the FS style rule, so 110 renders as "font-size:110%".
     */
    private int fontSize=110;
    private Button reload;
    private RelativeLayout mreloadRL;

    public static ReportLABTestwiseSummaryFragment newInstance(String param1) {
        ReportLABTestwiseSummaryFragment fragment = new ReportLABTestwiseSummaryFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout view = (FrameLayout)inflater.inflate(R.layout.fragment_pharma_report, container, false);
        mFreqTypeBtn = view.findViewById(R.id.option);
        final Button from = view.findViewById(R.id.from);
        final Button to = view.findViewById(R.id.to);
        final ImageButton refresh = view.findViewById(R.id.refresh);
        mreloadRL=(RelativeLayout) view.findViewById(R.id.reloadRL);
        mreloadRL.setVisibility(View.GONE);
        reload = (Button) view.findViewById(R.id.reload);
        // The header is split around the font size so that loadpage can rebuild it with a new
        // fontSize without repeating the CSS.
        mHTMLHeader0="<!DOCTYPE html>\n" +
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
        mHTMLHeader1="%; ;\n" +
                "}</style>\n" +
                "</head>\n" +
                "<body><FS>";
        mHTMLHeader= mHTMLHeader0+fontSize+mHTMLHeader1;
        mHTMLFOOTER = "</FS></body></html>";
        final Calendar fromc = Calendar.getInstance();
        // With NUM_DAYS_SYNC at 0 this leaves the calendar on the current day.
        fromc.add(Calendar.DATE, NUM_DAYS_SYNC);
        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
        // The field initialisers further down run at construction, so mfromDate already exists
        // here; this copies the calendar time into the Date sent to the server.
        mfromDate.setTime(fromc.getTime().getTime());
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // Picking a date only updates the calendar, the label and mfromDate; the
                        // report is refetched only when refresh is tapped.
                        fromc.set(Calendar.YEAR, selectedyear);
                        fromc.set(Calendar.MONTH, selectedmonth);
                        fromc.set(Calendar.DATE, selectedday);
                        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
                        mfromDate.setTime(fromc.getTime().getTime());
                    }
                }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH), fromc.get(Calendar.DATE));
                mDatePicker.show();
            }
        });

        final Calendar toc = Calendar.getInstance();
        to.setText(Utils.sdfformat(sdf, toc.getTime()));
        mtoDate.setTime(toc.getTime().getTime());
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // Same pattern as the from picker, written into mtoDate; no check keeps it
                        // after the from date.
                        toc.set(Calendar.YEAR, selectedyear);
                        toc.set(Calendar.MONTH, selectedmonth);
                        toc.set(Calendar.DATE, selectedday);
                        to.setText(Utils.sdfformat(sdf, toc.getTime()));
                        mtoDate.setTime(toc.getTime().getTime());
                    }
                }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH), toc.get(Calendar.DATE));
                mDatePicker.show();
            }
        });

        mFreqTypeBtn.setText(mFrequency);
        refreshReportFromServer();
        mWebView = (WebView) view.findViewById(R.id.details);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Closes the progress dialog opened in loadLabPage once the HTML, even an empty
                // page, has finished loading.
                Utils.dismissProgressDialog();
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshReportFromServer();
            }
        });

        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-renders from the cached mLABResponse with the current fontSize, without
                // contacting the server.
                loadpage();
            }
        });

        mFreqTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportypeUtility();
            }
        });


        final Button sort = view.findViewById(R.id.sortby);
        final Button filter = view.findViewById(R.id.filterBy);
        ImageButton print = view.findViewById(R.id.print);
        sort.setVisibility(View.GONE);
        filter.setVisibility(View.GONE);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printerUtility();
            }
        });

        ImageButton zoomout = view.findViewById(R.id.zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises the font size by 10 percentage points, for example 110 to 120, then
                // rebuilds the header and page.
                fontSize+=10;
                loadpage();
            }
        });
        ImageButton zoomin = view.findViewById(R.id.zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard keeps the size at 10 or above: 20 becomes 10, while 10 stays at 10.
                if (fontSize > 10)
                    fontSize-=10;
                loadpage();
            }
        });

        return view;
    }

    void printerUtility() {
        HTMLPrinter htmlPrinter = new HTMLPrinter(getActivity());
        // Prints the same HTML the WebView shows; with no records webdataforLab gives an empty
        // string.
        htmlPrinter.print(webdataforLab());
    }

    //date range
    private Date 	mfromDate = new Date();
    private Date 	mtoDate = new Date();
    /**
     * Requests the lab report with subtype "TESTWISE" for the current hospital and doctor, date
     * range and frequency; the response arrives through the IAsyncResponse callback.
     */
    void refreshReportFromServer() {
        ReportOPDConsultSummaryFragment.getPharmaSummaryReport(LocalStorage.getInstance().getHospital().getHospId(),
                LocalStorage.getInstance().getDoctor().getDocId(), "ACTIVE",
                mfromDate, mtoDate, "LABNEW", "TESTWISE",mFrequency, "NA", new IAsyncResponse() {
                    @Override
                    public void onResponse(Object result) {

                        // The date format must match the timestamps in the JSON so that Gson can
                        // fill the date of each LabStatResponse.
                        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        JSONArray jObj = null;
                        JSONObject jobject=(JSONObject)result;
                        LogUtils.d("Trace3"," JSON"+jobject.toString());
                        // If the response has no "data" array the callback returns early, so the
                        // previous mLABResponse and the displayed page stay as they were.
                        try {
                            jObj = jobject.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        LogUtils.d("Trace3"," JSON"+jObj.toString());
                        // Replaces the whole cached list; a later reload or print works from this
                        // list until the next successful fetch.
                        mLABResponse = gson.fromJson(jObj.toString(),  new TypeToken<List<LabStatResponse>>(){}.getType());
                        loadLabPage();

                    }

                    @Override
                    public void onError(int httpreturnCode, String localisedmsg) {
                        // On failure only the progress dialog is closed; the cached data and page
                        // are left untouched.
                        Utils.dismissProgressDialog();
                    }
                });

    }

    /**
     * Choosing an entry both stores it as the frequency and refetches at once, because the server
     * result depends on it.
     */
    void reportypeUtility() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        adapter.add("MONTHLY");
        adapter.add("DAILY");
        AlertListDialog.show(getActivity(), "Report Type",
                adapter, new AlertListDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(String item) {
                        mFrequency = item;
                        mFreqTypeBtn.setText(item);
                        refreshReportFromServer();
                    }
                });
    }

    void loadpage() {
        // Rebuilt here so that the zoom buttons and reload apply the current fontSize.
        mHTMLHeader= mHTMLHeader0+fontSize+mHTMLHeader1;
        loadLabPage();
    }
    void loadLabPage() {

        // Paired with onPageFinished in the WebViewClient, which dismisses this dialog.
        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");
        // The HTML is built and loaded 100 ms later on this thread's Handler, after the dialog
        // call has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String webdata = webdataforLab();
                // An empty result still loads a blank header-and-footer page, so onPageFinished
                // fires and the dialog is closed.
                if(webdata == null || webdata.isEmpty()) {
                    webdata = mHTMLHeader + mHTMLFOOTER;
                }
                mWebView.loadDataWithBaseURL("", webdata, "text/html", "UTF-8", null);
            }
        }, 100);

    }


    String webdataforLab() {
        StringBuilder webdata = new StringBuilder();
        StringBuilder webSection = new StringBuilder();
        webdata.append(mHTMLHeader);
        // Returns an empty string, not a header-only page, when there are no records; callers
        // treat that as "nothing to show".
        if(mLABResponse == null || mLABResponse.size() == 0) {
            LogUtils.d("Trace7", "Ledger List empty");
            return "";
        }
        webSection.append(TxntrendView());
        webdata.append(webSection.toString());
        webdata.append(mHTMLFOOTER);
        return webdata.toString();
    }


    /**
     * Builds a grid where row 0 holds headings and each later row is one test. Column 0 is the
     * test name, column 1 the subtotal and each column from 2 on is one date bucket. Every column
     * after the first expands into four cells: cost, discount, GST and payment.
     */
    public String TxntrendView() {
        StringBuilder sb = new StringBuilder();

        ArrayList<String> testList = new ArrayList<String>();
        ArrayList<String> datelist = new ArrayList<String>();
        // Fixed grid bounds: 500 rows leave room for 499 tests after the heading row, and 63
        // columns leave 61 date buckets after the name and subtotal columns.
        int maxtestid = 500;
        int maxdateid = 63;
        String[][] spData = new String[maxtestid][maxdateid];
        float[] testtotal= new float[maxtestid];
        float[] taxtotal= new float[maxtestid];
        float[] discounttotal= new float[maxtestid];
        float[] paymenttotal= new float[maxtestid];
        String[][] discount = new String[maxtestid][maxdateid];
        String[][] gst = new String[maxtestid][maxdateid];
        String[][] paid = new String[maxtestid][maxdateid];
        String[] getColDate = new String[maxdateid];
        // Column 0 of the date header row is never printed, because the header loop starts at 1;
        // column 1 labels the subtotal block.
        getColDate[0]="";
        getColDate[1]="<font color=\"red\">SUB TOTAL</font>";
        spData[0][0] = "<th>Test</th>";
        spData[0][1] = "<th><font color=\"red\">Cost</font></th>";
        discount[0][1] = "<th><font color=\"red\">Discount</font></th>";
        gst[0][1] = "<th><font color=\"red\">GST</font></th>";
        paid[0][1] = "<th><font color=\"red\">Payment</font></th>";
        String monthFormat0 = "MM/yyyy";
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
        // Monthly mode formats dates as month and year only, so records from the same month share
        // one bucket key and one column.
        if(mFrequency.equals("MONTHLY")) {
            sdf2 = new SimpleDateFormat(monthFormat0);
        }

        for(LabStatResponse rs : mLABResponse) {
            // get the data and put in table
            String date = sdf2.format(rs.getDate());
            int indexidx = datelist.indexOf(date);
            if(indexidx == -1)
            { datelist.add(date);}

            // The column is the key's first position in datelist plus 2; the first distinct key
            // goes to column 2, the second to column 3.
            int colidx = datelist.indexOf(date)+2;

            // Records whose date bucket lies past the grid are skipped entirely, so they count
            // toward neither the cells nor any total.
            if(colidx >=maxdateid) continue;

            spData[0][colidx] = "<th>Cost</th>";
            discount[0][colidx] = "<th>Discount</th>";
            gst[0][colidx] = "<th>GST</th>";
            paid[0][colidx] = "<th>Payment</th>";
            getColDate[colidx]=sdf2.format(rs.getDate());
            String testName = rs.getTest().toString();
            indexidx = testList.indexOf(testName);
            if(indexidx == -1)
            { testList.add(testName);}

            // The row is the test's position plus 1, because row 0 holds the headings.
            int rowidx = testList.indexOf(testName)+1;
            if(rowidx >=maxtestid) continue;

            float py=rs.getAmountReceived();
            // A later record for the same test and bucket replaces these cell strings, while the
            // totals below add up every record.
            spData[rowidx][colidx] =  "<td>" + String.format("%.2f",rs.getCost()) + "</td>";
            discount[rowidx][colidx] =  "<td>" + String.format("%.2f",rs.getDiscount()) + "</td>";
            gst[rowidx][colidx] =  "<td>" + String.format("%.2f",rs.getGst()) + "</td>";
            paid[rowidx][colidx]="<td>"+String.format("%.2f",py)+"</td>";

            testtotal[rowidx]+=rs.getCost();
            taxtotal[rowidx]+=rs.getGst();
            discounttotal[rowidx]+=rs.getDiscount();
            paymenttotal[rowidx]+=py;

        }
        //Add Total for column

        int maxtestid1 = testList.size()+1;
        int maxdateid2 = datelist.size()+2;


        if(maxtestid1 > maxtestid) {maxtestid1 = maxtestid;};
        if(maxdateid2 > maxdateid) {maxdateid2 = maxdateid;};
        float totalcost =0;
        float totaldiscount =0;
        float totalgst =0;
        float totalpayment =0;
        // Fills the name and subtotal columns for each test row and sums the row totals into the
        // grand totals shown above the table.
        for (int p=1;p<maxtestid1;p++){
            spData[p][0] = "<td>" + testList.get(p-1) + "</td>";
            spData[p][1] ="<td>"+String.format("%.2f",testtotal[p])+"</td>";
            discount[p][1] ="<td>"+String.format("%.2f",discounttotal[p])+"</td>";
            gst[p][1] ="<td>"+String.format("%.2f",taxtotal[p])+"</td>";
            paid[p][1] ="<td>"+String.format("%.2f",paymenttotal[p])+"</td>";
            totalcost+=testtotal[p];
            totaldiscount+=discounttotal[p];
            totalgst+=taxtotal[p];
            totalpayment +=paymenttotal[p];

        }



        String gstvalue="";
        // The GST and discount lines appear only when their totals are positive.
        if ( totalgst>0)gstvalue =" <font color=\"red\"><br>GST:" + totalgst + "</font>";
        String discountamount = "";
        if (totaldiscount>0)discountamount= " <font color=\"red\"><br>DISCOUNT:" + totaldiscount + "</font>";
        // TOTAL is cost minus discount plus GST; for example cost 1000, discount 100 and GST 50
        // give 950. The floats are concatenated without the two-decimal formatting used in the
        // cells.
        sb.append("<font color=\"red\"><b>TEST CHARGE:" + totalcost + discountamount+gstvalue+" <br> TOTAL= "+(totalcost-totaldiscount+totalgst) + " <br> PAYMENT= "+ totalpayment+"</b></font>");


        sb.append("<table style=\"width:100%\">\n  <caption><b>LAB TEST SUMMARY</b>");

        sb.append("<tr>");
        sb.append("<th> TEST </th>");
        // Each heading spans four cells to sit over the cost, discount, GST and payment cells of
        // its column.
        for(int c=1;c<maxdateid2;c++ ) {
            sb.append("<th colspan='4'>" + getColDate[c] + " </th>");
        }
        sb.append("</tr>");


        for(int s=0; s<maxtestid1; s++) {
            sb.append("<tr>");
            for(int t=0; t<maxdateid2; t++) {
                String val = spData[s][t];
                // Empty cells, such as a test with no record in a bucket, are shown as "-".
                if(val == null || val.trim().isEmpty()) {
                    val = "<td>-</td>";
                }
                sb.append(val+"\n");
                // Column 0 holds only the test name, so the three extra cells are written only for
                // the subtotal and date columns.
                if(t>0) {
                    val = discount[s][t];
                    if(val == null || val.trim().isEmpty()) {
                        val = "<td>-</td>";
                    }
                    sb.append(val+"\n");
                    val = gst[s][t];
                    if(val == null || val.trim().isEmpty()) {
                        val = "<td>-</td>";
                    }
                    sb.append(val+"\n");
                    val = paid[s][t];
                    if(val == null || val.trim().isEmpty()) {
                        val = "<td>-</td>";
                    }
                    sb.append(val+"\n");
                }
            }
            sb.append("</tr>");
        }

        sb.append("</table>\n");

        return sb.toString();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {

    }
}
