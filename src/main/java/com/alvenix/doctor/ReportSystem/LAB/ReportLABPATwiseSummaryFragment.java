/*
 * Shows a one-day, patient-wise lab test summary as an HTML table in a WebView. onCreateView
 * builds the HTML header and footer, wires the date picker and buttons, and fetches data at once.
 * The server reply is parsed by Gson into mLABResponse, and loadLabPage renders it through
 * webdataforLab and TxntrendView. Search, zoom and reload re-render the cached list without a
 * network call. Refresh fetches again for the chosen date, and print sends the same HTML to
 * HTMLPrinter.
 */
package com.alvenix.doctor.ReportSystem.LAB;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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

public class ReportLABPATwiseSummaryFragment extends Fragment {

    /**
     * Offset in days added to today for the initial date; at 0 the report starts on today.
     */
    private static final int NUM_DAYS_SYNC = 0;
    private WebView mWebView;
    private List<LabStatResponse> mLABResponse;
    /**
     * The header is split so the font size can be spliced between the two halves: mHTMLHeader0 +
     * 110 + mHTMLHeader1 yields the style rule font-size:110% for the FS element.
     */
    private String mHTMLHeader0, mHTMLHeader1, mHTMLHeader, mHTMLFOOTER;

    private RelativeLayout mreloadRL;
    private Button reload;
    private EditText mSearchText;

    /**
     * Used only to format button labels as two-digit day/month/year.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    /**
     * Percentage for the FS style rule. A change reaches the page only after loadpage rebuilds
     * mHTMLHeader.
     */
    private int fontSize = 110;

    /**
     * The same Date object is mutated by the picker and passed as both the start and the end of
     * the request, so the report always covers a single day.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();
    private float mLedgerIncomeTotal = 0;

    public ReportLABPATwiseSummaryFragment() {
    }

    /**
     * The report argument is ignored and no arguments bundle is set.
     */
    public static ReportLABPATwiseSummaryFragment newInstance(String report) {
        ReportLABPATwiseSummaryFragment fragment = new ReportLABPATwiseSummaryFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);

        Button mBtnOption = (Button) view.findViewById(R.id.option);
        final Button fromButton = (Button) view.findViewById(R.id.from);
        final Button toButton = (Button) view.findViewById(R.id.to);
        ImageButton refresh = (ImageButton) view.findViewById(R.id.refresh);
        mreloadRL = (RelativeLayout) view.findViewById(R.id.reloadRL);
        reload  = (Button) view.findViewById(R.id.reload);
        mSearchText = (EditText)view.findViewById(R.id.search);
        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);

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
                "font-size:";
        mHTMLHeader1 = "%; ;\n" +
                "}" +
                "</style>\n" +
                "</head>\n" +
                "<body>" +
                "<FS>";
        // Initial header built with the starting font size of 110.
        mHTMLHeader =  mHTMLHeader0 + fontSize + mHTMLHeader1;
        mHTMLFOOTER = "</FS>" + "</body>" + "</html>";

        // Date selection
        final Calendar fromc = Calendar.getInstance();
        fromc.add(Calendar.DATE, NUM_DAYS_SYNC);
        fromButton.setText(
                Utils.sdfformat(sdf, fromc.getTime()));
        // Copies the calendar's millisecond time into the existing Date rather than replacing it.
        mfromDate.setTime(fromc.getTime().getTime());
        fromButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new DatePickerDialog(getActivity(),
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker datePicker, int pyear, int pmonthOfYear,
                                                          int pdayOfMonth) {
                                        // Picking a date updates only the label and mfromDate. No
                                        // fetch happens until refresh is tapped.
                                        fromc.set(Calendar.YEAR, pyear);
                                        fromc.set(Calendar.MONTH, pmonthOfYear);
                                        fromc.set(Calendar.DATE, pdayOfMonth);
                                        fromButton.setText(Utils.sdfformat(sdf, fromc.getTime()));
                                        mfromDate.setTime(fromc.getTime().getTime());
                                    }
                                }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH),
                                fromc.get(Calendar.DATE)).show();
                    }
                });
        // Used only for the label of a button that is hidden just below.
        final Calendar toCalendar = Calendar.getInstance();
        toButton.setText(
                Utils.sdfformat(sdf, toCalendar.getTime()));

        toButton.setVisibility(View.GONE);
        mBtnOption.setVisibility(View.GONE);



        // Fetches the report for today as soon as the view is created.
        refreshReportFromServer();


        mWebView = (WebView) view.findViewById(R.id.details);
        // Each finished page load dismisses the progress dialog opened by loadLabPage.
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();
            }
        });
        refresh.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Fetches again using the current mfromDate.
                        refreshReportFromServer();
                    }
                });


        reload.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Re-renders the cached list with the current search text and font size.
                        // No request is made.
                        loadpage();
                    }
                });
        Button sort = (Button) view.findViewById(R.id.sortby);
        sort.setVisibility(View.GONE);

        Button filter = (Button) view.findViewById(R.id.filterBy);
        filter.setVisibility(View.GONE);

        ImageButton print = (ImageButton) view.findViewById(R.id.print);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printerUtility();
            }
        });

        ImageButton zoomout = (ImageButton) view.findViewById(R.id.zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enlarges text by 10 points per tap, for example from 110 to 120, with no upper
                // limit.
                fontSize = fontSize + 10;
                loadpage();
            }
        });

        ImageButton zoomin = (ImageButton) view.findViewById(R.id.zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap subtracts 10, down to 10.
                if (fontSize > 10)
                    fontSize = fontSize - 10;
                loadpage();
            }
        });



        return view;
    }

    /**
     * Prints the output of webdataforLab. When there is no data that output is an empty string,
     * because the empty-page fallback exists only in loadLabPage.
     */
    void printerUtility()
    {
        HTMLPrinter hpn = new HTMLPrinter(getActivity());
        hpn.print(webdataforLab());
    }

    /**
     * Hospital and doctor ids come from LocalStorage. The remaining arguments are fixed strings
     * selecting a daily, patient-wise LABNEW report.
     */
    void refreshReportFromServer() {

        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        String docId = LocalStorage.getInstance().getDoctor().getDocId();

        ReportOPDConsultSummaryFragment.getPharmaSummaryReport(hospId, docId, "ACTIVE", mfromDate,
                mfromDate, "LABNEW",
                "PATWISE", "DAILY", "NA",
                new IAsyncResponse() {
                    @Override
                    public void onResponse(Object data) {
                        // The quoted 'Z' is matched as a literal character, so no zone offset is
                        // parsed and the time is read in the device's default time zone.
                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        JSONArray jsonArrayData = null;
                        JSONObject jsonObjData = (JSONObject) data;
                        LogUtils.d("Kestrel3", " JSON" + jsonObjData.toString());


                        try {
                            // Without a data array the handler stops after dismissing any progress
                            // dialog, leaving the previous list and page unchanged.
                            jsonArrayData = jsonObjData.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.dismissProgressDialog();
                            return;
                        }
                        LogUtils.d("Kestrel3", " JSON" + jsonArrayData.toString());
                        // Replaces the cached list, which every later re-render reads, then draws
                        // it.
                        mLABResponse = gson.fromJson(jsonArrayData.toString(),
                                new TypeToken<List<LabStatResponse>>() {
                                }.getType());
                        loadLabPage();

                    }

                    @Override
                    public void onError(int errorCode, String errorTxt) {
                        // On error the previous list and page stay as they were. Only the dialog
                        // is dismissed.
                        Utils.dismissProgressDialog();
                    }
                });
    }

    /**
     * Rebuilds the header with the current fontSize before rendering. Calling loadLabPage alone
     * reuses whatever header was built last.
     */
    void loadpage() {
        mHTMLHeader =  mHTMLHeader0 + fontSize + mHTMLHeader1;
        loadLabPage();
    }

    void loadLabPage() {

        // This dialog is closed by onPageFinished once the WebView has loaded the page.
        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");

        // A Handler made with no looper posts to the calling thread's looper. The 100 ms delay
        // lets the dialog appear before the HTML is built.
        final Handler ha = new Handler();
        ha.postDelayed(new Runnable() {

            @Override
            public void run() {

                String htmlData = webdataforLab();
                // webdataforLab returns an empty string when there are no rows. The bare header
                // and footer make the WebView still load a page, so onPageFinished fires and
                // dismisses the dialog.
                if (htmlData == null || htmlData.isEmpty())
                    htmlData = mHTMLHeader + mHTMLFOOTER;
                mWebView.loadDataWithBaseURL("", htmlData, "text/html", "UTF-8", null);
            }
        }, 100);
    }


    /**
     * Returns the empty string for a null or empty list. Otherwise it wraps the caption and the
     * table from TxntrendView in the current header and the footer.
     */
    String webdataforLab()
    {
        StringBuilder html = new StringBuilder(mHTMLHeader);
        StringBuilder htmlBuilder = new StringBuilder();
        if (mLABResponse == null || mLABResponse.size() == 0) {
            LogUtils.d("Kestrel7", "Ledger List empty");
            return "";
        }
        htmlBuilder.append("<table style=\"width:100%\">\n" )
                .append("  <caption><b>LAB TEST SUMMARY -PATIENT WISE</b>" + TxntrendView()+ "<br><br>");

        html.append(htmlBuilder.toString())
                .append(mHTMLFOOTER);
        return html.toString();
    }


    /**
     * Filters rows by the search box, writes one table row per kept record and sums the money
     * columns. The totals row is placed above the detail rows because the totals are known only
     * after the loop.
     */
    public String TxntrendView()
    {
        StringBuilder css = new StringBuilder();

        StringBuilder htmlBuilder = new StringBuilder();
        // Reset per row when a query is present. It is left unchanged and unused when the query is
        // empty.
        boolean matchWord = false;
        float subTotal = 0f;
        float totalSubTotal = 0f;
        float totalCost = 0f;
        float totalDiscount = 0f;
        float totalGst = 0f;
        float AmountReceived = 0f;
        float totalAmountReceived = 0f;
        for (LabStatResponse response : mLABResponse) {
            // Read on every iteration, but it returns the same text for the whole pass.
            String query = mSearchText.getText().toString();
            // Comma-separated search terms; a row is kept if any term matches
            if (!query.isEmpty()) {
                // Terms are compared case-insensitively with contains against docId, the patient
                // name or the test list's text. An empty term, such as the first one in ",x",
                // matches every row whose docId is non-null.
                final String[] words = query.split(",");
                matchWord = false;
                for (String word : words) {
                    if ((response.getDocId() != null && response.getDocId().toUpperCase().contains(word.toUpperCase()))
                            || Utils.ContainsUpper(response.getPatName(), word)
                            || (response.getTest() != null && response.getTest().toString().toUpperCase().contains(word.toUpperCase()))) {
                        matchWord = true;
                        break;
                    }
                }
                // A skipped row is left out of the totals as well as the table, so the red totals
                // always describe only the visible rows.
                if (!matchWord) {
                    continue;
                }
            }

            // The amount received is shown as given. It is not compared with the subtotal.
            AmountReceived = response.getAmountReceived();
            htmlBuilder.append("<tr>");
            htmlBuilder.append("<td>" + escapeHtml(response.getDocId()) + "</td>");
            htmlBuilder.append("<td>" + escapeHtml(response.getPatName()) + "</td>");
            htmlBuilder.append("<td>" + escapeHtml(response.getTest() != null ? response.getTest().toString() : "") + "</td>");
            // Worked example: cost 500, discount 50 and GST 25 give a subtotal of 500 - 50 + 25 =
            // 475.00.
            subTotal = response.getCost() - response.getDiscount() + response.getGst();
            // %.2f formats with two decimals in the default locale, so the decimal separator
            // follows the device settings.
            htmlBuilder.append("<td>" + String.format("%.2f", response.getCost()) + "</td>");
            htmlBuilder.append("<td>" + String.format("%.2f", response.getDiscount()) + "</td>");
            htmlBuilder.append("<td>" + String.format("%.2f", response.getGst()) + "</td>");
            htmlBuilder.append("<td>" + String.format("%.2f", subTotal) + "</td>");
            htmlBuilder.append("<td>" + String.format("%.2f", AmountReceived) + "</td>");

            // Float sums can carry small rounding error across many rows. The error is hidden only
            // by the two-decimal display.
            totalSubTotal = totalSubTotal + subTotal;
            totalCost = totalCost + response.getCost();
            totalGst = totalGst + response.getGst();
            totalDiscount = totalDiscount + response.getDiscount();
            htmlBuilder.append("</tr>");
            totalAmountReceived = totalAmountReceived + AmountReceived;
        }

        // Order of the output: column headings, then the red totals row with three empty cells
        // under the text columns, then the detail rows built above.
        css.append("<table style=\"width:100%\">\n")
                .append("<tr>")
                .append("<th>Refered By</th>")
                .append("<th>Patient</th>")
                .append("<th>Tests</th>")
                .append("<th>Cost</th>")
                .append("<th>Discount</th>")
                .append("<th>GST</th>")
                .append("<th>SubTotal</th>")
                .append("<th>PAYMENT RECEIVED</th>")
                .append("</tr>")
                .append("<tr>")
                .append("<td></td>")
                .append("<td></td>")
                .append("<td></td>")
                .append("<td><font color=\"red\">" + String.format("%.2f", totalCost) + "</font></td>")
                .append("<td><font color=\"red\">" + String.format("%.2f", totalDiscount) + "</font></td>")
                .append("<td><font color=\"red\">" + String.format("%.2f", totalGst) + "</font></td>")
                .append("<td><font color=\"red\">" + String.format("%.2f", totalSubTotal) + "</font></td>")
                .append("<td><font color=\"red\">" + String.format("%.2f", totalAmountReceived) + "</font></td>")
                .append("</tr>")
                .append(htmlBuilder.toString())
                .append("</table>\n");

        return css.toString();

    }

    /**
     * String.valueOf turns null into the text "null", so a missing doctor id or patient name
     * appears as "null". htmlEncode escapes characters such as <, >, & and quotes, so names cannot
     * inject markup.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {

    }
}
