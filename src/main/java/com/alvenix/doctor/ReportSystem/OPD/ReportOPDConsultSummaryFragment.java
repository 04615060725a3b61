/*
 * Shows an outpatient consultation or online-booking report in a WebView. onCreateView wires the
 * date pickers and the report-type, refresh, reload, zoom and print buttons, then sends a first
 * request covering yesterday to now. refreshReportFromServer calls getPharmaSummaryReport, caches
 * the parsed list and calls loadpage. Whether mReportSubType contains "ONLINE_BOOKING" picks the
 * list (mOPDConsultStats or monlineBookingStats) and the HTML builder (webdataforConsult or
 * webdataforOnlineBooking). mReportSubType, mSuperUser and fontSize are read at render time, so
 * reload and print use the latest selection on whatever data is cached.
 */
package com.alvenix.doctor.ReportSystem.OPD;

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
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.IAsyncResponse;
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
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportOPDConsultSummaryFragment  extends Fragment {



    /**
     * Short day/month/year format used for the date-button labels and for each online-booking row
     * date.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    /**
     * Sent to the server as reportSubType, and also picks which list is filled and which HTML
     * builder runs.
     */
    private String mReportSubType = "TILL_YESTERDAY";
    /**
     * Sent as reportStatus; reportypeUtility sets it back to "ACTIVE" on every choice.
     */
    private String reportStatus = "ACTIVE";
    /**
     * CSS font size in percent, placed between mHTMLHeader0 and mHTMLHeader1; the zoom buttons
     * change it in steps of 10.
     */
    private int fontSize = 70;
    /**
     * Becomes true only when a chosen label has text before "@". It adds the booking-fee column
     * and shows online-booking rows of every status.
     */
    private boolean mSuperUser = false;
    /**
     * Dates last chosen in the from/to dialogs; mFromFinal and mToFinal are the values actually
     * passed to the request.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();
    /**
     * For "TODAY", reportypeUtility replaces these with fresh current-time objects; for other
     * types it copies the picker dates into them.
     */
    private Date mFromFinal = new Date();
    private Date mToFinal = new Date();

    private RelativeLayout mreloadRL;

    private WebView mWebView;
    private Button reload;

    private static final int NUM_DAYS_SYNC = 1;

    /**
     * Cache of the last parsed consult rows; null before any reply and after a failed request.
     */
    List<OPDConsultStats> mOPDConsultStats;
    /**
     * Cache of the last parsed online-booking rows; unlike mOPDConsultStats, it is not cleared by
     * onError.
     */
    List<onlineBookingStats> monlineBookingStats;
    /**
     * The page head is split at the font-size value so loadpage can rebuild mHTMLHeader with the
     * current fontSize; e.g. 70 yields "font-size:70%; ;".
     */
    private String mHTMLHeader0;
    private String mHTMLHeader1;
    private String mHTMLHeader;
    private String mHTMLFOOTER;



    private String mHospId;
    private String mDocId;

    /**
     * Maps a doctor id to a display name; a row falls back to the raw id when its id has no entry.
     */
    private HashMap<String, String> doctorHasp = new HashMap<>();

    public static ReportOPDConsultSummaryFragment newInstance(String param1) {

        ReportOPDConsultSummaryFragment fragment = new ReportOPDConsultSummaryFragment();
        return fragment;
    }

    public ReportOPDConsultSummaryFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        // Uses a shared report layout; the sort and filter buttons it contains are hidden further
        // down.
        final FrameLayout mOuterLayout = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);
        // Defaults to the doctor's own hospital and to all doctors ("ANY").
        mHospId = LocalStorage.getInstance().getDoctorsHospital().getHospId();
        mDocId = "ANY";

        final Button mReporType = (Button) mOuterLayout.findViewById(R.id.option);
        final Button mfrom = (Button) mOuterLayout.findViewById(R.id.from);
        final Button mto = (Button) mOuterLayout.findViewById(R.id.to);
        ImageButton mrefresh = (ImageButton) mOuterLayout.findViewById(R.id.refresh);


        mreloadRL = (RelativeLayout)mOuterLayout.findViewById(R.id.reloadRL);
        // The reload bar starts hidden and is hidden again whenever the report-type list opens.
        mreloadRL.setVisibility(View.GONE);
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
        mHTMLHeader1="%; ;\n" +
                "}</style>\n" +
                "</head>\n" +
                "<body><FS>";
        mHTMLHeader=mHTMLHeader0+fontSize+mHTMLHeader1;
        mHTMLFOOTER="</FS></body></html>";


        // The from date starts one day back, so the first request covers yesterday at the current
        // time up to now.
        final Calendar fromc = Calendar.getInstance();
        fromc.add(Calendar.DATE, -1);
        mfrom.setText(Utils.sdfformat(sdf, fromc.getTime()));
        mfromDate.setTime(fromc.getTime().getTime());

        mfrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DatePickerDialog fromDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

                        // Only year, month and day are replaced, so the date sent keeps the time
                        // of day captured when the Calendar was created.
                        fromc.set(Calendar.YEAR, year);
                        fromc.set(Calendar.MONTH, month);
                        fromc.set(Calendar.DATE, dayOfMonth);
                        mfrom.setText(Utils.sdfformat(sdf, fromc.getTime()));
                        mfromDate.setTime(fromc.getTime().getTime());


                        // The new from date is used on the next refresh or report-type choice; no
                        // request is sent here.
                        mFromFinal.setTime(mfromDate.getTime());


                    }
                }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH), fromc.get(Calendar.DATE));
                fromDatePicker.show();

            }
        });

        final Calendar toc = Calendar.getInstance();
        mto.setText(Utils.sdfformat(sdf, toc.getTime()));
        mtoDate.setTime(toc.getTime().getTime());

        // Both request dates start equal to the picker dates, so the first request below matches
        // the button labels.
        mFromFinal.setTime(mfromDate.getTime());
        mToFinal.setTime(mtoDate.getTime());

        mto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DatePickerDialog toDatePicker = new android.app.DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        toc.set(Calendar.YEAR, year);
                        toc.set(Calendar.MONTH, month);
                        toc.set(Calendar.DATE, dayOfMonth);
                        mto.setText(Utils.sdfformat(sdf, toc.getTime()));
                        mtoDate.setTime(toc.getTime().getTime());

                        mToFinal.setTime(mtoDate.getTime());


                    }
                }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH), toc.get(Calendar.DATE));
                toDatePicker.show();

            }
        });
        mReporType.setText("Report Type");


        // The first load uses the defaults: TILL_YESTERDAY, ACTIVE, all doctors of the current
        // hospital.
        refreshReportFromServer(mHospId, mDocId, reportStatus, mFromFinal, mToFinal, mReportSubType);



        mWebView = (WebView) mOuterLayout.findViewById(R.id.details);
        mWebView.setWebViewClient(new WebViewClient() {
            /**
             * Hides the progress dialog once the page has finished loading.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();

            }
        });



        mrefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a new request with the current selection; the date pickers update
                // mFromFinal and mToFinal, so new dates take effect here.
                refreshReportFromServer(mHospId, mDocId, reportStatus, mFromFinal, mToFinal, mReportSubType);

            }
        });

        reload = (Button) mOuterLayout.findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renders the cached list again without a network call.
                loadpage();

            }
        });

        mReporType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                reportypeUtility();


            }
        });

        Button mSortBy = (Button) mOuterLayout.findViewById(R.id.sortby);
        mSortBy.setVisibility(View.GONE);
        Button mfilterBy = (Button) mOuterLayout.findViewById(R.id.filterBy);
        mfilterBy.setVisibility(View.GONE);




        ImageButton printpreview = (ImageButton) mOuterLayout.findViewById(R.id.print);
        printpreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                printerUtility();
            }
        });

        ImageButton mzoomout = (ImageButton) mOuterLayout.findViewById(R.id.zoomout);
        mzoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each press enlarges the text by 10 percentage points with no upper limit; e.g.
                // 70 becomes 80.
                fontSize = fontSize + 10;
                loadpage();
            }
        });

        ImageButton mzoomin = (ImageButton) mOuterLayout.findViewById(R.id.zoomin);
        mzoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Keeps a floor of 10: 20 becomes 10, and at 10 the size stays 10 while the page
                // is still reloaded.
                if (fontSize > 10)
                    fontSize = fontSize - 10;
                loadpage();
            }
        });


        return mOuterLayout;
    }


    /**
     * Builds the same HTML the WebView would show, chosen by mReportSubType, and hands it to
     * HTMLPrinter.
     */
    void printerUtility() {

        HTMLPrinter printer = new HTMLPrinter(getActivity());
        String mhtml = "";
        if (mReportSubType.contains("ONLINE_BOOKING")) {
            mhtml = webdataforOnlineBooking();


        } else {
            mhtml = webdataforConsult();

        }
        printer.print(mhtml);


    }


    /**
     * Builds the report query string from the parameters and appends it to the endpoint URL from
     * NetworkConstants.urlMap. The JSON reply or the error code goes to callback when it is
     * non-null. pharmacyId is taken from the stored hospital, not from hospId.
     */
    public static void getPharmaSummaryReport(String hospId, String docId, String Status, Date from, Date to, String reportType, String reportSubType, String frequency, String custom, final IAsyncResponse callback) {
        NetworkManager mNetworkManager = NetworkManager.getInstance();

        String pharmaId = LocalStorage.getInstance().getDoctorsHospital().getHospId();


        String url;
        // Both dates are sent in a pattern with milliseconds and a literal Z, formatted in the
        // zone set on the next line.
        java.text.SimpleDateFormat sdf1 = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf1.setTimeZone(TimeZone.getTimeZone("GMT+5.30"));
        // Values are joined without URL encoding, so each must already be a valid query component.
        url = "?hospId=" + hospId + "&docId=" + docId + "&pharmacyId=" + pharmaId + "&from=" + Utils.sdfformat(sdf1, from) + "&to=" + Utils.sdfformat(sdf1, to)
                + "&reportType=" + reportType + "&reportSubType=" + reportSubType + "&frequency=" + frequency + "&reportStatus=" + Status + "&custom=" + custom;


        NetworkConstants.UrlParams URL = NetworkConstants.urlMap.get(86);
        LogUtils.d("Reportz", URL.url + url);


        // The request passes null for the last two data arguments; the method and tag come from
        // the same endpoint entry as the URL.
        mNetworkManager.request(
                URL.url + url,
                URL.method,
                null,
                null,
                URL.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        LogUtils.d("report7", "JSON :" + response.toString());
                        if (null != callback) {
                            callback.onResponse(response);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (null != callback) {
                            callback.onError(errorCode, message);
                        }
                    }

                }
        );

    }


    /**
     * Shows a progress dialog and requests an OPD_CONSULT report with frequency MONTHLY and custom
     * NA. On success it replaces one cached list and calls loadpage, whose page-load callback
     * closes the dialog.
     */
    void refreshReportFromServer(String hospId, String docId, String status, Date from, Date to, final String ReportSubType) {
        Utils.showProgressDialog(getActivity(), "Purchase Summary", "Sync in Progress");
        getPharmaSummaryReport(hospId, docId, status, from, to, "OPD_CONSULT", ReportSubType, "MONTHLY", "NA", new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {

                GsonBuilder gsonb = new GsonBuilder();
                // Matches the server's timestamp pattern so that onlineBookingStats.date can be
                // parsed.
                gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                Gson gson = gsonb.create();
                final JSONObject json = (JSONObject) result;
                LogUtils.d("Report3", " JSON" + json.toString());

                JSONArray data = null;
                try {
                    // A reply without a "data" array stops here: the dialog is closed and the
                    // previous cache is left unchanged.
                    data = json.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.dismissProgressDialog();
                    return;
                }
                LogUtils.d("Report3", " JSON" + data.toString());


                // The sub-type captured for this request picks the list, not the current field, so
                // a late reply fills the list that matches its own request.
                if (ReportSubType.contains("ONLINE_BOOKING")) {
                    monlineBookingStats = gson.fromJson(data.toString(), new TypeToken<List<onlineBookingStats>>() {
                    }.getType());

                } else {
                    mOPDConsultStats = gson.fromJson(data.toString(), new TypeToken<List<OPDConsultStats>>() {
                    }.getType());
                }

                loadpage();


            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Only the consult list is cleared; the online-booking cache keeps its old rows
                // and the page is not rendered again.
                mOPDConsultStats = null;
                Utils.dismissProgressDialog();

            }
        });
    }


    public void refresh() {

    }

    /**
     * Offers five report types in a single-choice list. It first resets the hospital to the stored
     * one and turns the super-user view off; on selection it sets the status to ACTIVE, applies
     * the choice and requests data.
     */
    void reportypeUtility() {

        mreloadRL.setVisibility(View.GONE);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("TODAY");
        arrayAdapter.add("TILL_YESTERDAY");

        arrayAdapter.add("ONLINE_BOOKING_DAILY");
        arrayAdapter.add("ONLINE_BOOKING_MONTHLY");
        arrayAdapter.add("ONLINE_BOOKING_CONSOLIDATED");

        mHospId = LocalStorage.getInstance().getDoctorsHospital().getHospId();
        mSuperUser = false;

        AlertListDialog.show(getActivity(), "Report Type", arrayAdapter, new AlertListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(String string) {
                reportStatus = "ACTIVE";
                int index = string.indexOf("@");
                // Without "@" the index is -1, so substring(0) keeps the whole label; e.g. "TODAY"
                // stays "TODAY" and the hospital is left unchanged.
                mReportSubType = string.substring(index + 1);
                // A prefix before "@" selects the report across all hospitals
                if (index > 0) {
                    mHospId = "ANY";
                    mSuperUser = true;
                }

                // TODAY sends the current instant as both ends; every other type sends the dates
                // last picked.
                if (mReportSubType.equals("TODAY")) {
                    mFromFinal = new Date();
                    mToFinal = new Date();
                } else {
                    mFromFinal.setTime(mfromDate.getTime());
                    mToFinal.setTime(mtoDate.getTime());
                }

                refreshReportFromServer(mHospId, mDocId, reportStatus, mFromFinal, mToFinal, mReportSubType);
            }


        });


    }

    /**
     * Rebuilds the header with the current fontSize and shows a dialog. After 100 ms it builds
     * HTML from the cache and loads it; an empty result becomes a page with only the header and
     * footer.
     */
    void loadpage() {
        mHTMLHeader=mHTMLHeader0+fontSize+mHTMLHeader1;
        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");


        final int time_to_wait = 100;
        // new Handler() binds to the calling thread's Looper, so the Runnable runs on that same
        // thread.
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String mResult = "";
                if (mReportSubType.contains("ONLINE_BOOKING")) {
                    mResult = webdataforOnlineBooking();


                } else {
                    mResult = webdataforConsult();

                }


                if ((null == mResult) || mResult.isEmpty()) {
                    mResult = mHTMLHeader + mHTMLFOOTER;
                }
                // Loads with an empty base URL as UTF-8 HTML; when loading finishes,
                // onPageFinished closes the progress dialog.
                mWebView.loadDataWithBaseURL("", mResult, "text/html", "UTF-8", null);
            }
        }, time_to_wait);


    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Returns null when there are no consult rows; otherwise a full page with one row per entry
     * plus a TOTAL row for the six counters.
     */
    String webdataforConsult() {
        String message = null;
        StringBuilder mTableRows = new StringBuilder();
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb0 = new StringBuilder();
        sb0.append(mHTMLHeader);

        // Totals are floats, so they print with a decimal part: walk-ins of 3 and 4 total "7.0"
        // while the rows show 3 and 4.
        float thruBookingt = 0, walkInt = 0, consultt = 0, reviewt = 0, noshowt = 0, cancelledt = 0;

        sb1.append("<table style=\"width:100%\">\n" +
                "  <caption><b><font  size=2 color=\"blue\">Consultation Stats:" + mReportSubType + "</b></font><br>");


        String DR = "DR";
        String HOSP = "HOSP";

        String THRUBOOKING = "THRUBOOKING";
        String WALKIN = "WALKIN";
        String CONSULT = "CONSULT";
        String REVIEW = "REVIEW";
        String NOSHOW = "NOSHOW";
        String CANCELLED = "CANCELLED";
        String date = "Year/Month";


        sb1.append("<th>" + DR + "</th>\n");
        sb1.append("<th>" + HOSP + "</th>\n");

        sb1.append("<th>" + date + "</th>\n");


        sb1.append("<th>" + THRUBOOKING + "</th>\n");
        sb1.append("<th>" + WALKIN + "</th>\n");
        sb1.append("<th>" + CONSULT + "</th>\n");
        sb1.append("<th>" + REVIEW + "</th>\n");
        sb1.append("<th>" + NOSHOW + "</th>\n");
        sb1.append("<th>" + CANCELLED + "</th>\n");


        if ((null == mOPDConsultStats) || (0 == mOPDConsultStats.size())) {
            message = null;

        } else {

            for (OPDConsultStats elem : mOPDConsultStats) {
                mTableRows.append("<tr>");

                // Falls back to the raw doctor id when doctorHasp has no name for it.
                String docname=doctorHasp.get(elem.getDocId());
                if(docname==null){
                    docname=elem.getDocId();
                }

                mTableRows.append("<td> " + docname + "</td> \n");
                mTableRows.append("<td>" + elem.getHospId() + "</td> \n");
                mTableRows.append("<td>" + elem.getYear() + "/" + elem.getMonth() + "</td> \n");
                mTableRows.append("<td>" + elem.getThruBooking() + "</td> \n");
                mTableRows.append("<td>" + elem.getWalkin() + "</td> \n");
                mTableRows.append("<td>" + elem.getConsult() + "</td> \n");
                mTableRows.append("<td>" + elem.getReview() + "</td> \n");
                mTableRows.append("<td>" + elem.getNoshow() + "</td> \n");
                mTableRows.append("<td>" + elem.getCancelled() + "</td> \n");

                thruBookingt += elem.getThruBooking();
                walkInt += elem.getWalkin();
                consultt += elem.getConsult();
                reviewt += elem.getReview();
                noshowt += elem.getNoshow();
                cancelledt += elem.getCancelled();

                mTableRows.append("</tr>");

            }

                          // The TOTAL row goes into sb1 before the entry rows, so it appears
                          // directly under the headings.
                          sb1.append(
                            "<tr>" +
                                    "<td>  </td> \n" +
                                    "<td>  </td> \n" +
                                    "<td><b> <font color=\"red\"> TOTAL </td> \n" +
                                    "<td><b> <font color=\"red\">" + thruBookingt +"</td> \n"+
                                  "<td><b> <font color=\"red\">" + walkInt +"</td> \n"+
                                    "<td><b> <font color=\"red\">" + consultt +"</td> \n"+
                                    "<td><b> <font color=\"red\">" + reviewt +"</td> \n"+
                                    "<td><b> <font color=\"red\">" + noshowt +"</td> \n"+
                                    "<td><b> <font color=\"red\">" + cancelledt +"</td> </b>\n"+
                                    "</tr>");



            sb1.append(mTableRows.toString());
            sb1.append("</table><br>\n");
            sb0.append(sb1.toString());


            return sb0.toString() + mHTMLFOOTER;
        }

        return message;


    }


    /**
     * Builds the same layout for online-booking rows and returns null when the list is null or
     * empty. A non-empty list whose rows are all filtered out still yields a table with zero
     * totals.
     */
    String webdataforOnlineBooking() {
        String message = null;
        StringBuilder mTableRows = new StringBuilder();
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb0 = new StringBuilder();
        sb0.append(mHTMLHeader);


        sb1.append("<table style=\"width:100%\">\n" +
                "  <caption><b><font  size=2 color=\"blue\">Consultation Stats:" + mReportSubType + "</b></font><br>");


        String DR = "DR";
        String HOSP = "HOSP";

        String BOOKING_FEES = "BOOKING FEE";
        String CONSULT_FEES = "CONSULT FEE";
        String DATES = "Date";
        String COUNT = "COUNT";
        String STATUS = "STATUS";


        sb1.append("<th>" + DR + "</th>\n");
        sb1.append("<th>" + HOSP + "</th>\n");

        sb1.append("<th>" + DATES + "</th>\n");
        // The booking-fee heading, its cells and its total appear only for super users, so the
        // column counts stay aligned.
        if (mSuperUser)
            sb1.append("<th>" + BOOKING_FEES + "</th>\n");
        sb1.append("<th>" + CONSULT_FEES + "</th>\n");

        sb1.append("<th>" + COUNT + "</th>\n");
        sb1.append("<th>" + STATUS + "</th>\n");


        if ((null == monlineBookingStats) || (0 == monlineBookingStats.size())) {
            message = null;

        } else {
            // Totals are floats, so counts of 2 and 5 show as 7.0 in the TOTAL row.
            float bookingFeest = 0;
            float consultFeest = 0;
            float countt = 0;
            for (onlineBookingStats elem : monlineBookingStats) {

                // Other users see only rows whose status is exactly "consulted", and totals add up
                // only the rows shown.
                if (mSuperUser || elem.getStatus().equals("consulted")) {
                    mTableRows.append("<tr>");
                    String docname=doctorHasp.get(elem.getDocId());
                    if(docname==null){
                        docname=elem.getDocId();
                    }
                    mTableRows.append("<td> " + docname + "</td> \n");
                    mTableRows.append("<td>" + elem.getHospId() + "</td> \n");
                    // Row dates use the short sdf format, not the server's timestamp pattern.
                    mTableRows.append("<td>" + Utils.sdfformat(sdf, elem.getDate()) + "</td> \n");

                    if (mSuperUser)
                        mTableRows.append("<td>" + elem.getBookFeesApp() + "</td> \n");
                    mTableRows.append("<td>" + elem.getConsFeesApp() + "</td> \n");
                    mTableRows.append("<td>" + elem.getCount() + "</td> \n");
                    mTableRows.append("<td>" + elem.getStatus() + "</td> \n");

                    bookingFeest += elem.getBookFeesApp();
                    consultFeest += elem.getConsFeesApp();
                    countt += elem.getCount();


                    mTableRows.append("</tr>");
                }
            }



            // As in webdataforConsult, the TOTAL row comes before the entry rows.
            sb1.append("<tr>");


            sb1.append("<td>  </td> \n");

            sb1.append("<td>  </td> \n");

            sb1.append("<td> <b><font color=\"red\"> TOTAL  </td> \n");
            if (mSuperUser)
                sb1.append("<td> <b><font color=\"red\">" + bookingFeest + "</td> \n");
            sb1.append("<td><b> <font color=\"red\">" + consultFeest + "</td> \n");
            sb1.append("<td><b> <font color=\"red\">" + countt + "</td></font> \n");
            sb1.append("<td> </td> \n");
            sb1.append("</tr>");


            sb1.append(mTableRows.toString());
            sb1.append("</table><br>\n");
            sb0.append(sb1.toString());


            return sb0.toString() + mHTMLFOOTER;
        }

        return message;


    }


    /**
     * One online-booking row as parsed by Gson from the "data" array. date uses the pattern set in
     * refreshReportFromServer, and the two fees are floats added into the TOTAL row.
     */
    public class onlineBookingStats {
        String hospId;
        String docId;
        Date date;
        String status;
        float bookFeesApp;
        float consFeesApp;
        int count;

        public String getHospId() {
            return hospId;
        }

        public void setHospId(String hospId) {
            this.hospId = hospId;
        }

        public String getDocId() {
            return docId;
        }

        public void setDocId(String docId) {
            this.docId = docId;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public float getBookFeesApp() {
            return bookFeesApp;
        }

        public void setBookFeesApp(float bookFeesApp) {
            this.bookFeesApp = bookFeesApp;
        }

        public float getConsFeesApp() {
            return consFeesApp;
        }

        public void setConsFeesApp(float consFeesApp) {
            this.consFeesApp = consFeesApp;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
