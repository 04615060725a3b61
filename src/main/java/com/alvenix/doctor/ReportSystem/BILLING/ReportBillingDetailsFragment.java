/*
 * Fetches one day's hospital bills for the logged-in doctor, turns the JSON into HospBilling
 * objects and shows them as an HTML table in a WebView, with a status filter, comma-separated text
 * search, zoom and printing. onCreateView wires the controls and starts refreshReportFromServer,
 * which calls IP_GetBillingDataForADay; its callback parses the array into mBillingResponse and
 * calls loadLabPage, which renders webdataforLab and prepareData into the WebView after a short
 * delay. The cached list, the status filter, the search text and the font size are shared state:
 * filter, search, reload and zoom only re-render the cached list, while a new request happens only
 * on first display or on the refresh button. loadLabPage shows a progress dialog that the WebView
 * client dismisses when the page finishes, and the error paths dismiss it too.
 */
package com.alvenix.doctor.ReportSystem.BILLING;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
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
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.print.HTMLPrinter;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportBillingDetailsFragment extends Fragment {



    /**
     * Number of days subtracted from today for the starting report day; at 0 the report opens on
     * today.
     */
    private static final int NUM_DAYS_SYNC = 0 ;


    /**
     * Null until the first successful response; the renderers return an empty page while it is
     * null or empty.
     */
    private List<HospBilling> mBillingResponse ;


    /**
     * Formats the date buttons' labels as day/month/two-digit year.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");

    private WebView mWebView;

    /**
     * mHTMLHeader0 stops right after "font-size:" and mHTMLHeader1 starts with "%", so joining
     * them around fontSize yields, for 110, "font-size:110%" inside the FS style; mHTMLHeader must
     * be rebuilt after every fontSize change.
     */
    private String mHTMLHeader0;
    private String mHTMLHeader1;
    private String mHTMLHeader;
    private String mHTMLFOOTER;
    private RelativeLayout mreloadRL;
    private EditText mSearchText;
    private Button reload;
    /**
     * Percentage for the FS text size, starting at 110 and moved in steps of 10 by the zoom
     * buttons.
     */
    private int fontSize=110;



    /**
     * Changed in place with setTime by the date picker; IP_GetBillingDataForADay sends this one
     * instant as both the from and to parameter.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();


    /**
     * Holds the exact text ACTIVE or DELETED that a bill's status must equal to be listed.
     */
    private String mReportStatusFilter = "ACTIVE"; // OR DELETED




    /**
     * The argument is not stored, so every instance starts with the same defaults.
     */
    public static ReportBillingDetailsFragment newInstance(String param1) {
        ReportBillingDetailsFragment fragment = new ReportBillingDetailsFragment();
        return fragment;
    }

    public ReportBillingDetailsFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout view = (FrameLayout) inflater.inflate(
                R.layout.fragment_pharma_report, container, false);

        Button optionBT = (Button) view.findViewById(R.id.option);
        Button fDateBT = (Button) view.findViewById(R.id.from);
        Button tDateBT = (Button) view.findViewById(R.id.to);
        ImageButton refreshBT = (ImageButton) view.findViewById(R.id.refresh);
        mreloadRL = (RelativeLayout) view.findViewById(R.id.reloadRL);
        reload  = (Button) view.findViewById(R.id.reload);
        mSearchText = (EditText) view.findViewById(R.id.search);

        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);

        mHTMLHeader0 = ("<!DOCTYPE html>\n" +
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
                "font-size:");
        mHTMLHeader1= ( "%; ;\n" +
                "}" +
                "</style>\n" +
                "</head>\n" +
                "<body>");
        // Initial header at the starting font size; loadpage rebuilds it the same way after
        // zooming.
        mHTMLHeader = mHTMLHeader0+fontSize+mHTMLHeader1+"<FS>";
        mHTMLFOOTER = ("</FS></body></html>");


        // Kept as a captured variable so the picker reopens on the last chosen day and its edits
        // carry over between picks.
        Calendar fromC     = Calendar.getInstance();
        fromC.add(Calendar.DATE, (-1*NUM_DAYS_SYNC));

        fDateBT.setText(Utils.sdfformat(sdf, fromC.getTime()));
        mfromDate.setTime(fromC.getTime().getTime());
        fDateBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Picking a day only updates the label and mfromDate; no new data is fetched until
                // the refresh button is pressed.
                DatePickerDialog datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener(){
                    public void onDateSet(DatePicker view, int selectedyear, int selectedmonth, int selectedday) {
                        fromC.set(Calendar.YEAR, selectedyear);
                        fromC.set(Calendar.MONTH, selectedmonth);
                        fromC.set(Calendar.DAY_OF_MONTH, selectedday);
                        fDateBT.setText(Utils.sdfformat(sdf, fromC.getTime()));
                        mfromDate.setTime(fromC.getTime().getTime());
                    }
                }, fromC.get(Calendar.YEAR), fromC.get(Calendar.MONTH), fromC.get(Calendar.DAY_OF_MONTH));
                datePicker.show();
            }
        });

        // Only labels the to button, which is hidden; the request never reads this calendar.
        final Calendar tCal = Calendar.getInstance();

        tDateBT.setText(Utils.sdfformat(sdf, tCal.getTime()));
        tDateBT.setVisibility(View.GONE);


        optionBT.setVisibility(View.GONE);

        refreshReportFromServer();



        mWebView = (WebView) view.findViewById(R.id.details);
        // Pairs with loadLabPage, which shows the progress dialog before loading HTML; finishing
        // the page is what closes it.
        mWebView.setWebViewClient(new WebViewClient() { // Dismiss the progress dialog once the page has loaded
            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();
            }
        });

        refreshBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshReportFromServer();
            }
        });

        // Re-renders the cached list with the current search text and font size, without a network
        // call.
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadpage();
            }
        });


        Button sortBy = (Button) view.findViewById(R.id.sortby);
        sortBy.setVisibility(View.GONE);

        Button filterNotifications = (Button) view.findViewById(R.id.filterBy);
        filterNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportypeUtility();

            }
        });

        ImageButton print = (ImageButton) view.findViewById(R.id.print);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printerUtility();

            }
        });

        // Raises the size by 10 per tap, for example 110 to 120, with no upper bound.
        ImageButton zoomOut = (ImageButton) view.findViewById(R.id.zoomout);
        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontSize=fontSize+10;
                loadpage();

            }
        });

        ImageButton zoomIn = (ImageButton) view.findViewById(R.id.zoomin);
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowers by 10 only while above 10, so repeated taps from 110 stop at 10 and never
                // reach 0.
                if (fontSize > 10)
                    fontSize=fontSize-10;
                loadpage();

            }
        });


        return view;
    }


    /**
     * Hides the reload bar, then offers ACTIVE or DELETED; the picked text becomes the filter and
     * the cached list is re-rendered.
     */
    void reportypeUtility(){


        mreloadRL.setVisibility(View.GONE);

        final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        adapter.add("ACTIVE");
        adapter.add("DELETED");
        AlertListDialog.show (getActivity(), "Report Type", adapter
                , new AlertListDialog.OnItemSelectListener() {
                    public void onItemSelected(String selectedText){
                        mReportStatusFilter =  selectedText;
                        loadpage();
                    }
                });
    }


    /**
     * Prints the same HTML the WebView shows at the current font size, filter and search; with no
     * cached bills the printer receives an empty string.
     */
    void printerUtility(){
        HTMLPrinter   mHTMLPrinter = new HTMLPrinter(getActivity());
        String mHtmlString = webdataforLab() ;

        mHTMLPrinter.print(mHtmlString);
    }


    /**
     * Asks for bills where the logged-in doctor is the beneficiary on mfromDate; a JSON array
     * replaces mBillingResponse and triggers a render, while a null response or an error only
     * dismisses the progress dialog and keeps the previous list.
     */
    void refreshReportFromServer(){


        IP_GetBillingDataForADay(LocalStorage.getInstance().getDoctor().getDocId(), mfromDate,
                new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {

                        // This pattern has to match the server's timestamp strings, or Gson fails
                        // on date fields such as logTime.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

                        if (response == null) {
                            Utils.dismissProgressDialog();
                            return;
                        }
                        JSONArray    responseJsonArray  = (JSONArray)  response;
                        // The TypeToken keeps the List<HospBilling> element type so Gson builds
                        // HospBilling objects rather than maps.
                        Type listType = new TypeToken<List<HospBilling>>() {}.getType();
                        mBillingResponse = gson.fromJson(responseJsonArray.toString(), listType);

                        loadLabPage();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Utils.dismissProgressDialog();
                    }
                });
    }

    /**
     * Rebuilds the header at the current fontSize before rendering; loadLabPage alone would reuse
     * the old size.
     */
    void loadpage(){
        mHTMLHeader = mHTMLHeader0+fontSize+mHTMLHeader1+"<FS>";
        loadLabPage();

    }

    /**
     * Shows the progress dialog, then builds and loads the HTML 100 ms later through a Handler on
     * the calling thread; an empty result is replaced by just the header and footer, so the
     * WebView shows a blank page instead of keeping the old table.
     */
    void loadLabPage() {

        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String webDataString =  webdataforLab();

                if(webDataString==null || webDataString.isEmpty()){
                    webDataString  =  mHTMLHeader+ mHTMLFOOTER;
                }

                // Loaded as UTF-8 HTML with an empty base URL, so the page has no base for
                // relative links.
                mWebView.loadDataWithBaseURL("",webDataString,"text/html", "UTF-8",null);
            }
        }, 100);
    }




    /**
     * Returns an empty string when there is no cached list, leaving the fallback page to
     * loadLabPage; otherwise wraps prepareData in the header, a captioned table and the footer.
     */
    String webdataforLab(){



        StringBuilder builder = new StringBuilder();
        StringBuilder DataBuilder = new StringBuilder();
        String  data = mHTMLHeader;

        if(mBillingResponse==null || mBillingResponse.size()==0) {
            LogUtils.d("Tracer7", "Ledger List empty");
            return "";
        }

        builder.append(data);
        builder.append(DataBuilder.append("<table style=\"width:100%\">\n"
                +"  <caption><b>"+ "DAILY BILLING REPORT "+"</b>"+
                prepareData()+"<br><br>"));

        builder.append(mHTMLFOOTER);




        return (builder.toString());
    }




    /**
     * Walks the cached bills, skips those failing the status filter or the search, and writes one
     * row per remaining bill while summing its amounts; the header and totals rows are written
     * last into a separate builder, then the bill rows are appended, so the totals appear directly
     * under the header and cover only the rows shown.
     */
    public String prepareData() {


        StringBuilder strBuilder = new StringBuilder();
        StringBuilder Builder = new StringBuilder();


        float creditedAmount = 0;

        float totalCost = 0;
        float totalDiscount = 0;
        float totalSubTotal = 0;
        float totalGST = 0;


        HospBilling data;


        float subTotal = 0;

        for (int i = 0; i < mBillingResponse.size(); i++) {

            data = mBillingResponse.get(i);
            // Bills with another status are skipped before the search and never reach the totals.
            if(!data.getReportStatus().equals(mReportStatusFilter))
                continue;


            // Resolved once per bill and used both for matching and for the first column.
            String beneficiaryName = getDocName( data.getBillingBeneficiary());

            // Comma-separated search terms; a bill is shown if any term matches
            String strng = mSearchText.getText().toString();
            if (!(strng.isEmpty())) {

                // Each comma-separated term is tested on its own, so "ram,OPD" keeps a bill whose
                // patient name contains RAM or whose module contains OPD; terms are not trimmed,
                // so a space after a comma becomes part of the next term.
                String[] strArray = strng.split(",");
                boolean chkCondition = false;
                for(String s : strArray) {

                    // Field comparisons uppercase both sides, so matching ignores case; null
                    // module, patient, status or bill id fields are skipped rather than compared.
                    if (Utils.ContainsUpper(beneficiaryName, s)
                            || Utils.ContainsUpper("", s)
                            || (data.getModule() !=null && data.getModule().toString().toUpperCase().contains(s.toUpperCase()))
                            || (data.getPatName() !=null && data.getPatName().toString().toUpperCase().contains(s.toUpperCase()))
                            || (data.getReportStatus() !=null && data.getReportStatus().toString().toUpperCase().contains(s.toUpperCase()))
                            || (data.getBillId() !=null && data.getBillId().toString().toUpperCase().contains(s.toUpperCase()))
                            ) {

                        chkCondition = true;
                        break;}
                }
                if (!chkCondition)
                    continue;
            }


            // Net payment received for this bill; it fills the PAYMENT RECEIVED cell and is summed
            // into creditedAmount.
            float temp = data.getNetTotalPaymentReceived() ;
            strBuilder.append("<tr>");

            // htmlText escapes characters such as < and & so text cannot break the table markup; a
            // null field prints as the word null.
            strBuilder.append("<td>" + htmlText(beneficiaryName) + "</td>");
            strBuilder.append("<td>" + htmlText(data.getPatName()) + "</td>");
            strBuilder.append("<td>" + htmlText(data.getModule()) + "</td>");
            strBuilder.append("<td>" + htmlText(data.getBillId()) + "</td>");
            strBuilder.append("<td>" + htmlText(data.getReportStatus()) + "</td>");


            // Derived from the bill totals, not the items: cost 1000, discount 100 and GST 180
            // give 1080.
            subTotal = data.getTotalCost() -   data.getTotalDiscount()  +   data.getTotalGST() ;
            creditedAmount = creditedAmount +   temp;


            // Formatted to two decimals with String.format, which uses the device's default locale
            // for the decimal separator.
            strBuilder.append("<td>" + String.format("%.2f", data.getTotalCost()) + "</td>");
            strBuilder.append("<td>" + String.format("%.2f", data.getTotalDiscount()) + "</td>");
            strBuilder.append("<td>" + String.format("%.2f", data.getTotalGST()) + "</td>");
            strBuilder.append("<td>" + String.format("%.2f", subTotal) + "</td>");
            strBuilder.append("<td>" + String.format("%.2f", temp) + "</td>");



            // Starts a nested item table for this bill; it lands in the Details column.
            String row1 = "<tr>" +"<th>Item</th><th>Payment</th><th>Discount</th><th>Remarks</th>"+"</tr>";
            for(HospBilling.HospBillItem h:data.getItems())
            {
                // Discount and roundOff are combined into one figure shown in the Discount column
                // and taken off cost plus GST; these per-item floats are concatenated unformatted,
                // so 539.5 prints as 539.5 rather than 539.50.
                float subTotal1 = (h.getDiscount()+h.getRoundOff());
                float paymentReceived1 = (h.getCost()+ h.getGst()  -subTotal1);
                row1 = row1+ "<tr>" + "<td>" + htmlText(h.getBillType()) + "</td>" +  "<td>" +paymentReceived1 + "</td>"
                        +  "<td>" + subTotal1 + "</td>"
                        +  "<td>" + htmlText(h.getRemarks()) + "</td>"
                        +  "</tr>";



            }

            strBuilder.append("<td>"+" <table> "+  row1 +"</table>"+ "</td>");

            // Running sums over shown bills only; they feed the red totals row.
            totalSubTotal = totalSubTotal + subTotal;
            totalCost = totalCost + data.getTotalCost();

            totalGST = totalGST + data.getTotalGST();

            totalDiscount = totalDiscount + data.getTotalDiscount();


            strBuilder.append("</tr>");
        }


        // Built after the loop because the totals row needs the finished sums, yet it must sit
        // above the bill rows.
        Builder.append("<table style=\"width:100%\">\n");

        Builder.append("<tr>");
        Builder.append("<th>Refered By</th>");
        Builder.append("<th>Patient</th>");
        Builder.append("<th>Module</th>");
        Builder.append("<th>Bill ID</th>");
        Builder.append("<th>Status</th>");


        Builder.append("<th>Cost</th>");

        Builder.append("<th>Discount</th>");

        Builder.append("<th>GST</th>");
        Builder.append("<th>SubTotal</th>");


        Builder.append("<th>PAYMENT RECEIVED</th>");
        Builder.append("<th>Details</th>");

        Builder.append("</tr>");

        // Totals row in red, aligned with the money columns; the text columns stay blank.
        Builder.append("<tr>");

        Builder.append("<td>" + "</td>");
        Builder.append("<td>" + "</td>");
        Builder.append("<td>" + "</td>");
        Builder.append("<td>" + "</td>");
        Builder.append("<td>" + "</td>");
        Builder.append("<td>" + "<font color=\"red\">" + String.format("%.2f", totalCost) + "</font>" + "</td>");
        Builder.append("<td>" + "<font color=\"red\">" + String.format("%.2f", totalDiscount) + "</font>" + "</td>");

        Builder.append("<td>" + "<font color=\"red\">" + String.format("%.2f", totalGST) + "</font>" + "</td>");
        Builder.append("<td>" + "<font color=\"red\">" + String.format("%.2f", totalSubTotal) + "</font>" + "</td>");
        Builder.append("<td>" + "<font color=\"red\">" + String.format("%.2f", creditedAmount) + "</font>" + "</td>");
        Builder.append("<td>" + "</td>");
        Builder.append("</tr>");

        Builder.append(strBuilder.toString());

        Builder.append("</table>\n");



        return (Builder.toString());
    }



    /**
     * String.valueOf turns null into "null" before encoding, so this never receives a null string.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }




    /**
     * Builds the query from the logged-in hospital id, the given beneficiary and one timestamp
     * used for both from and to, then sends it with the endpoint settings looked up in
     * NetworkConstants.urlMap. On status 200 the data array goes to onResponse, on a JSON parsing
     * exception onResponse gets null, and network errors go to onError. Any other status only logs
     * and calls neither callback. It returns true once the request is handed to NetworkManager.
     */
    boolean IP_GetBillingDataForADay(String forBillingBeneficiary, Date what,
                                     final IAsyncResponse callback) {


        // The 'Z' in the pattern is a literal character, and the date fields are written in the
        // formatter's default time zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(91);


        String params = "?hospId="+ LocalStorage.getInstance().getHospital().getHospId();
        params += ("&billingBeneficiary=" + forBillingBeneficiary);
        // Values are appended to the query without URL encoding.
        params += ("&from=" + Utils.sdfformat(sdf, what));

        params += ("&to=" + Utils.sdfformat(sdf, what));



        String url = (urlParams.url + params);
        LogUtils.d("Tracer33", "request :" + url);

        networkManager.request(url, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Tracer33", "On Success :" +response.toString());
                try {

                    //{"status":200,"data":[]}
                    int status = response.getInt("status");
                    LogUtils.d("Tracer33", "On Success status :" +status);
                    // Only this status hands data on; for any other status control falls through
                    // to the log line below and the callback is not called.
                    if (status == 200) {
                        JSONArray    data  = (JSONArray) response.getJSONArray("data");

                        LogUtils.d("Tracer33", "JSON :" +data.toString());

                        if(callback != null) callback.onResponse(data);
                        return;
                    }
                } catch (JSONException e) {
                    LogUtils.d("Tracer33", "On exception error status :" +e.toString());
                    e.printStackTrace();
                    callback.onResponse(null);
                }

                LogUtils.d("Tracer33", "On success but throwing exception :");

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LogUtils.d("Tracer33", "On error :"  + errorMessage);
                callback.onError(errorCode, errorMessage);
            }
        });

        return true;
    }



    /**
     * Maps a beneficiary id to the logged-in doctor's uppercased name when the ids are equal; any
     * other id, or any id when no doctor is stored, comes back unchanged.
     */
    String getDocName(String docId){

        Doctor doctor = LocalStorage.getInstance().getDoctor();
        if(doctor==null) return docId;
        LogUtils.d("Tracer345", "DocId:"+docId+" Local DocId:"+doctor.getDocId() +" Local Doc Name:"+doctor.getName());

        if(docId.equals(doctor.getDocId())){

            return doctor.getName().toUpperCase();
        }

        return docId;
    }

    public void refresh() {

    }
}
