/*
 * Shows a billing summary for a date range as an HTML table in a WebView, with a totals row, a
 * comma-separated text filter, font scaling and printing. onCreateView wires the date buttons and
 * controls and sends the first request. getBillingSummaryFromServer sends the query and, on
 * success, fills mBills through Gson and calls loadpage. loadpage rebuilds the header for the
 * current fontSize and, after a short delay, renders the HTML that webdata builds from mBills and
 * the search box; printerUtility reuses that HTML. The header and footer strings are only assigned
 * in onCreateView, so rendering and printing depend on the view having been created first.
 */
package com.alvenix.doctor.ReportSystem.BILLING;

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
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.print.HTMLPrinter;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the {@link ReportBillingSummaryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReportBillingSummaryFragment extends Fragment {
    private static final int NUM_DAYS_SYNC = 1;

    /**
     * One row of the server's data array; Gson fills these fields by matching JSON keys to the
     * field names, and parses date with the pattern set on the GsonBuilder in onSuccess.
     */
    class billingResponse {
        String billingBeneficiary;
        String module;
        float totalCost;
        float totalDiscount;
        float netTotalPaymentReceived;
        int count;
        Date date;
    }

    private WebView mWebView;
    /**
     * Day format with a two-digit year, used for the date buttons, the caption and the Date
     * column; it uses the default locale and time zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    private SimpleDateFormat sdfmonth = new SimpleDateFormat("MM/yy");
    /**
     * Percentage spliced into the FS rule between mHTMLHeader0 and mHTMLHeader1; 100 renders at
     * normal size, and each zoom tap moves it by 10.
     */
    private int fontSize = 100;
    /**
     * Both dates are changed in place with setTime by the pickers rather than replaced, and are
     * read when a request is sent and when the caption is built.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();
    /**
     * Read from LocalStorage when the fragment object is constructed, so a doctor must already be
     * stored by then; it is sent as billingBeneficiary.
     */
    private String mDocId = LocalStorage.getInstance().getDoctor().getDocId();
    private String mModule = "ANY";
    private String mSstatus = "ACTIVE";
    /**
     * Null until the first successful response; each success replaces the whole list.
     */
    List<billingResponse> mBills;
    /**
     * Maps a doctor id to its display name and is filled by getDoctorName; an id that is not the
     * logged-in doctor maps to itself.
     */
    private HashMap<String, String> doctorHasp = new HashMap<String, String>();
    private EditText mSearchText;
    private Button reload;
    private RelativeLayout mreloadRL;


    /**
     * The section argument is not read, and no arguments bundle is set.
     */
    public static ReportBillingSummaryFragment newInstance(String section) {
        ReportBillingSummaryFragment fragmentFirst = new ReportBillingSummaryFragment();
        return fragmentFirst;

    }

    public ReportBillingSummaryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses a shared report layout: the option, frequency, sort and filter controls are
        // hidden, while the search box and the reload row are shown.
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);
        rootView.findViewById(R.id.option).setVisibility(View.GONE);

        Button from = (Button) rootView.findViewById(R.id.from);
        Button to = (Button) rootView.findViewById(R.id.to);
        ImageButton search = (ImageButton) rootView.findViewById(R.id.refresh);
        mreloadRL = (RelativeLayout) rootView.findViewById(R.id.reloadRL);
        reload = (Button) rootView.findViewById(R.id.reload);
        rootView.findViewById(R.id.frequencygrp).setVisibility(View.GONE);
        mSearchText = (EditText) rootView.findViewById(R.id.search);

        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);

        // The header is split around the font-size value so loadpage can rebuild it; with fontSize
        // 100 the joined text reads font-size:100% inside the FS rule, and the page body is
        // wrapped in FS.
        mHTMLHeader0 =
                "<!DOCTYPE html>\n" +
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

        mHTMLHeader1 =
                "%; ;\n" +
                        "}" +
                        "</style>\n" +
                        "</head>\n" +
                        "<body><FS>";
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;
        mHTMLFOOTER =
                "</FS></body></html>";

        // The default range starts one day back at the current time of day; opened at 14:30 on the
        // 10th, from is the 9th at 14:30 and to is the 10th at 14:30.
        Calendar fromc = Calendar.getInstance();
        fromc.add(Calendar.DATE, -1);
        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
        mfromDate.setTime(fromc.getTime().getTime());
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker reports a zero-based month, which matches Calendar.MONTH. Only year,
                // month and day change, so the time of day is kept. Because the listener captures
                // fromc, each pick starts from the last chosen date.
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        fromc.set(Calendar.YEAR, year);
                        fromc.set(Calendar.MONTH, month);
                        fromc.set(Calendar.DATE, day);
                        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
                        mfromDate.setTime(fromc.getTime().getTime());
                    }
                }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH), fromc.get(Calendar.DATE));
                datePickerDialog.show();
            }
        });

        // Works like the start button, but defaults to now.
        Calendar toc = Calendar.getInstance();
        to.setText(Utils.sdfformat(sdf, toc.getTime()));
        mtoDate.setTime(toc.getTime().getTime());
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        toc.set(Calendar.YEAR, year);
                        toc.set(Calendar.MONTH, month);
                        toc.set(Calendar.DATE, day);
                        to.setText(Utils.sdfformat(sdf, toc.getTime()));
                        mtoDate.setTime(toc.getTime().getTime());
                    }
                }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH), toc.get(Calendar.DATE));
                datePickerDialog.show();
            }
        });

        // Sends the first request with the default range as soon as the view is built.
        refreshReportFromServer();

        mWebView = (WebView) rootView.findViewById(R.id.details);
        // Closes the progress dialog each time the WebView finishes a page, on top of the
        // dismissal at the end of loadpage's runnable.
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();
            }
        });

        // The search button fetches again with the current dates. Reload only re-renders mBills
        // with the current search text and font size, without a network call.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshReportFromServer();
            }
        });

        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadpage();
            }
        });
        rootView.findViewById(R.id.sortby).setVisibility(View.GONE);
        rootView.findViewById(R.id.filterBy).setVisibility(View.GONE);

        ImageButton print = (ImageButton) rootView.findViewById(R.id.print);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printerUtility();
            }
        });

        ImageButton zoomout = (ImageButton) rootView.findViewById(R.id.zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Raises fontSize by 10 with no upper bound; loadpage then rebuilds the header so
                // the new size takes effect.
                ReportBillingSummaryFragment.this.fontSize += 10;
                loadpage();
            }
        });

        ImageButton zoomin = (ImageButton) rootView.findViewById(R.id.zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap subtracts 10, down to 10.
                if (ReportBillingSummaryFragment.this.fontSize > 10)
                    ReportBillingSummaryFragment.this.fontSize -= 10;
                loadpage();
            }
        });

        return rootView;
    }

    /**
     * Prints the same HTML that is shown; webdata returns null when no bills are loaded.
     */
    void printerUtility() {
        HTMLPrinter printer = new HTMLPrinter(getActivity());
        String data = webdata();
        printer.print(data);
    }

    void refreshReportFromServer() {
        getBillingSummaryFromServer(mDocId, mfromDate, mtoDate, mModule, mSstatus);
    }


    /**
     * Builds the query from the arguments, shows a progress dialog and sends the request. The
     * callback either fills mBills and renders it, or closes the dialog.
     */
    void getBillingSummaryFromServer(String billingBeneficiary, Date fromDate, Date toDate,
                                     String module, String status) {

        // This local formatter shadows the field sdf. The quoted Z is literal text, and no time
        // zone is set on the formatter, so the date fields come from the device's default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        final String hospId = LocalStorage.getInstance().getHospital().getHospId();
        Utils.showProgressDialog(getActivity(), "Biiling Summary", "Sync in Progress");

        NetworkManager instance = NetworkManager.getInstance();
        // hospId comes from the stored hospital and the other values from the parameters; both
        // dates use the pattern above.
        String query = "?hospId=" + hospId + "&billingBeneficiary=" + billingBeneficiary
                + "&from=" + Utils.sdfformat(sdf, fromDate) + "&to=" + Utils.sdfformat(sdf, toDate)
                + "&module=" + module + "&status=" + status;
        // endpoint entry for the billing summary request
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(90);
        LogUtils.d("Alexz", params.url + query);
        instance.request(
                params.url + query,
                params.method,
                null,
                null,
                params.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The date pattern matches the one used for the request, so Gson can parse
                        // each row's date field.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        JSONArray data = null;
                        LogUtils.d("Alex3", " JSON" + response.toString());
                        try {
                            // If the response has no data array, mBills keeps its old value and
                            // only the dialog is closed.
                            data = response.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.dismissProgressDialog();
                            return;
                        }
                        TypeToken<List<billingResponse>> typeToken = new TypeToken<List<billingResponse>>() {
                        };
                        // The TypeToken carries the generic List type, which Gson needs in order
                        // to build billingResponse elements.
                        mBills = gson.fromJson(data.toString(), typeToken.getType());
                        loadpage();
                    }

                    @Override
                    public void onError(int statusCode, String response) {
                        Utils.dismissProgressDialog();
                    }
                }
        );
    }

    void loadpage() {
        // Rebuilt here so that a changed fontSize shows both on screen and in a later print.
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;
        Handler handler = new Handler();
        // Rendering runs 100 ms later on the looper of the thread that calls loadpage; a null or
        // empty result shows a page with only the header and footer.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String data = webdata();
                if ((data != null) && (!data.isEmpty())) {
                    mWebView.loadDataWithBaseURL("", data, "text/html", "UTF-8", null);
                } else {
                    mWebView.loadDataWithBaseURL("", mHTMLHeader + mHTMLFOOTER, "text/html", "UTF-8", null);
                }
                Utils.dismissProgressDialog();
            }
        }, 100);

    }

    /**
     * Returns null when no bills are loaded. Otherwise it returns a full page even when the filter
     * keeps no rows, in which case the totals are zero.
     */
    String webdata() {
        StringBuilder sb = new StringBuilder();
        StringBuilder dstr = new StringBuilder();
        // Opens the table with a caption that names the chosen range in dd/MM/yy form, followed by
        // one heading row; the table is closed after the detail rows.
        String header =
                mHTMLHeader + "<table style=\"width:100%\">\n" +
                        "  <caption><b><font  size=2 color=\"blue\">Billing Report:" + Utils.sdfformat(sdf, mfromDate) + "-" +
                        Utils.sdfformat(sdf, mtoDate) + "</b></font><br>" +
                        "<th>Billing Month</th>\n" +
                        "<th>Date</th>\n" +
                        "<th>Module</th>\n" +
                        "<th>Refered By</th>\n" +
                        "<th>Cost</th>\n" +
                        "<th>Discount</th>\n" +
                        "<th>Payment Received</th>\n" +
                        "<th>Count</th>\n";

        if (mBills == null) return null;

        if (mBills.size() == 0) return null;

        float ftotalCost = 0;
        float ftotalDiscount = 0;
        float fnetTotalPaymentReceived = 0;
        float fcount = 0;
        for (billingResponse resp : mBills) {
            boolean found = false;
            String searchString = mSearchText.getText().toString();
            // The search text is split on commas, and a row is kept when any term matches its
            // doctor name or its module through Utils.ContainsUpper; "lab,pharma" keeps rows
            // matching either term. String.split drops trailing empty terms, so "lab," acts like
            // "lab".
            if (!searchString.isEmpty()) {
                String[] searchAr = searchString.split(",");
                for (String search : searchAr) {
                    if (!Utils.ContainsUpper(getDoctorName(resp.billingBeneficiary), search) && !Utils.ContainsUpper(resp.module, search))
                        continue;
                    found = true;
                    break;
                }
                if (!found) {
                    continue;
                }
            }
            sb.append("<tr>");
            sb.append("<td>" + Utils.sdfformat(sdfmonth, resp.date) + "</td> \n");
            sb.append("<td>" + Utils.sdfformat(sdf, resp.date) + "</td> \n");
            sb.append("<td>" + resp.module + "</td> \n");
            sb.append("<td>" + getDoctorName(resp.billingBeneficiary) + "</td> \n");
            sb.append("<td>" + String.format("%.2f", resp.totalCost) + "</td> \n");
            sb.append("<td>" + String.format("%.2f", resp.totalDiscount) + "</td> \n");
            sb.append("<td>" + String.format("%.2f", resp.netTotalPaymentReceived) + "</td> \n");
            sb.append("<td>" + resp.count + "</td> \n");
            // Only rows that passed the filter are added up; costs of 100.50 and 49.50 give a
            // TOTAL cost of 150.00.
            ftotalCost += resp.totalCost;
            ftotalDiscount += resp.totalDiscount;
            fnetTotalPaymentReceived += resp.netTotalPaymentReceived;
            fcount += resp.count;
            sb.append("</tr>");
        }
        sb.append("</table><br>\n");
        // The totals row is written right after the heading row and above the detail rows, so dstr
        // gets the header and totals first and sb is appended after them.
        dstr.append(header);
        dstr.append("<tr>");
        dstr.append("<td></td> \n");
        dstr.append("<td></td> \n");
        dstr.append("<td></td> \n");
        dstr.append("<td>TOTAL</td> \n");
        dstr.append("<td>" + String.format("%.2f", ftotalCost) + "</td> \n");
        dstr.append("<td>" + String.format("%.2f", ftotalDiscount) + "</td> \n");
        dstr.append("<td>" + String.format("%.2f", fnetTotalPaymentReceived) + "</td> \n");
        // fcount is a float, so counts of 5 and 7 show here as 12.0, while each row shows its int
        // count.
        dstr.append("<td>" + fcount + "</td> \n");
        dstr.append("</tr>");

        dstr.append(sb.toString());
        dstr.append(mHTMLFOOTER);
        return dstr.toString();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {
    }

    /**
     * Looks up a display name once per id and caches it; a null id returns null without touching
     * the cache.
     */
    String getDoctorName(String docId) {
        if (docId == null) return null;
        String docName = doctorHasp.get(docId);
        if (docName != null) return docName;
        docName = getDocById(docId);
        doctorHasp.put(docId, docName);
        return docName;
    }

    /**
     * Only the logged-in doctor from LocalStorage is resolved to a name; any other id is returned
     * as its own name.
     */
    String getDocById(String docId) {
        Doctor doctor = LocalStorage.getInstance().getDoctor();
        if (doctor.getDocId().equals(docId)) {
            return doctor.getName();
        }
        return docId;
    }

    /**
     * Set in onCreateView and read by loadpage and webdata; mHTMLHeader is header0, fontSize and
     * header1 joined together.
     */
    private String mHTMLHeader0;
    private String mHTMLHeader1;
    private String mHTMLHeader;
    private String mHTMLFOOTER;

}
