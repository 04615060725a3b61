/*
 * Fetches a consultation bill, displays it, and lets the user print or delete it. show calls
 * getBillFromServer, which parses the response's "data" object into the static mHospBill. show
 * then renders buildHTML into a WebView inside a dialog whose buttons print or delete the bill.
 * Printing goes through loadContent, which takes the hospital's stored template or a bundled one,
 * and preprocessStr, which fills the template's placeholders. buildHTML, preprocessStr and the
 * delete button all read the bill that was fetched most recently.
 */
package com.alvenix.doctor.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.PrintTemplate;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.print.HTMLPrinter;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BillDetailsDialog {

    /**
     * Null until a fetch succeeds, and overwritten by every later successful fetch.
     */
    private static HospBilling mHospBill;

    /**
     * Prints the template-based receipt from loadContent, not the table shown in the dialog.
     */
    private static void printIPBill(Activity activity,
                                    DoctorAppointment docApp,
                                    DoctorAppointment.Slot _slot) {
        String data = loadContent(activity, docApp, _slot);

        HTMLPrinter hp = new HTMLPrinter(activity);
        hp.print(data);
    }

    // Deletes the bill on the server
    public static boolean DeleteBill(String id,
                                    IAsyncResponse callback) {

        NetworkManager networkManager = NetworkManager.getInstance();
        // The URL, HTTP method and tag come from a NetworkConstants.urlMap entry.
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(98);
        try {
            JSONObject reqBody = new JSONObject();
            // The body carries only the bill id and a fixed "NA" in remarks.
            reqBody.put("_id", id);
            reqBody.put("remarks","NA");

            networkManager.request(urlParams.url,
                    urlParams.method,
                    null,
                    reqBody,
                    urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            LogUtils.d("BillNet", "JSON :" + data.toString());

                            // The caller gets the literal string "success"; the response JSON is
                            // only logged.
                            callback.onResponse("success");
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            callback.onError(errCode, errMsg);
                        }
                    });


        } catch (JSONException e) {
            // If building the JSON fails, the request is not sent and neither callback method
            // runs.
            e.printStackTrace();
        }

        // Returns true before the request completes; the outcome comes later through the callback.
        return true;
    }

    // Reads the consultation bill from the server into mHospBill
    public static boolean getBillFromServer(String id,
                                            final IAsyncResponse callback) {

        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(49);

        // The id is appended as-is; for example, id abc gives the query "?_id=abc".
        String qParams = "?_id=" + id;

        networkManager.request(urlParams.url + qParams,
                urlParams.method,
                null,
                null,
                urlParams.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        LogUtils.d("BillNet", "JSON :" + data.toString());

                        // The pattern matches timestamps with milliseconds and a literal trailing
                        // Z.
                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                .create();
                        try {
                            // Only the "data" object is parsed. If it is missing, the exception is
                            // printed and neither callback method runs.
                            mHospBill = gson.fromJson(data.getJSONObject("data").toString(),
                                    new TypeToken<HospBilling>() {
                                    }.getType());

                            // The callback fires only after mHospBill has been replaced, so
                            // buildHTML in show sees the new bill.
                            callback.onResponse("ODNE");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        callback.onError(errCode, errMsg);
                    }
                });

        return true;
    }

    /**
     * The builder and its three buttons are prepared here, but the dialog appears only after the
     * bill arrives. On error, only the progress dialog is closed.
     */
    public static void show(final Activity activity,
                            final DoctorAppointment.Slot slot,
                            final DoctorAppointment da) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.webview_gen, null);
        alert.setView(dialogView);

        alert.setTitle("Consultation Bill");

        final WebView mWebView = (WebView) dialogView.findViewById(R.id.details);

        Utils.showProgressDialog(activity, "Loading", "Loading from Server");
        BillDetailsDialog.getBillFromServer(slot.getBillId(), new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                // Renders the freshly fetched mHospBill at 100% font size.
                String dt = buildHTML(activity, da, slot, false);
                mWebView.loadDataWithBaseURL(null, dt, "text/html", "UTF-8", null);
                Utils.dismissProgressDialog();
                alert.show();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Utils.dismissProgressDialog();
            }
        });

        alert.setPositiveButton("PRINT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Printing goes through the template path in loadContent.
                printIPBill(activity, da, slot);
                dialog.cancel();
            }
        });

        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        alert.setNeutralButton("DELETE BILL", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                Utils.showProgressDialog(activity, "Deleting record"," is in progress. please wait..");
                // Deletes the bill fetched most recently. The dialog is closed whether the request
                // succeeds or fails.
                DeleteBill(mHospBill.get_id(), new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        Utils.dismissProgressDialog();
                        dialog.cancel();
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Utils.dismissProgressDialog();
                        dialog.cancel();
                    }
                });
            }
        });
    }

    /**
     * Builds the on-screen receipt: a table of bill items, then a sentence naming the amount, the
     * patient, the appointment date and the doctor. fontSizePer is fixed, so the header always
     * reads font-size:100%.
     */
    static String buildHTML(Activity activity,
                            DoctorAppointment docApp,
                            DoctorAppointment.Slot _slot,
                            boolean blank) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yy");

        int fontSizePer = 100;

        String HTMLHeader0 = "<!DOCTYPE html>\n" +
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

        String HTMLHeader1 = "%; ;\n}" +
                "</style>\n" +
                "</head>\n" +
                "<body><FS>";

        String mHTMLHeader = HTMLHeader0 + fontSizePer + HTMLHeader1;

        String mHTMLFOOTER = "</FS></body></html>";

        // If no bill has been fetched yet, an empty page is returned instead of a table.
        if (mHospBill == null) {
            return mHTMLHeader + mHTMLFOOTER;
        }

        StringBuilder mStringBuilder = new StringBuilder();

        mStringBuilder.append(mHTMLHeader);

        mStringBuilder.append("<br><table style=\"width:100%\">\n" +
                " <caption>PAYMENT RECEIPT");


        //Table Header
        mStringBuilder.append("<th>Description</th>\n" +
                "<th>Amount</th>\n");

        //Table rows

        for (HospBilling.HospBillItem b : mHospBill.getItems()) {
            // One row per bill item, holding its bill type and the amount received.
            mStringBuilder.append("<tr>");
            mStringBuilder.append("<td>" + b.getBillType() + "</td> \n");
            mStringBuilder.append("<td>" + b.getAmt_received() + "</td> \n");
            mStringBuilder.append("</tr>");
        }

        mStringBuilder.append("</table><br>\n");



        // The names are upper-cased directly with String.toUpperCase, and the appointment date
        // uses the dd/MM/yy format.
        String tc = "<br><p>Received Rs/- " + mHospBill.getNetTotalPaymentReceived() +
                " from <b>Mr./Mrs " + _slot.getPatName().toUpperCase() + "</b> for the consulation made on "
                + Utils.sdfformat(sdf1,docApp.getAppoDate()) + "." +
                " Details as shown above." +
                "<br><b>" + docApp.getDocName().toUpperCase()+"</b>" + "</p>";

        mStringBuilder.append(tc);

        mStringBuilder.append(mHTMLFOOTER);

        return (mStringBuilder.toString());
    }

    /**
     * Replaces each known placeholder in the template with bill, patient and doctor values and
     * returns the result. It reads mHospBill directly, so a bill must have been fetched first.
     */
    static String preprocessStr(String inStr, DoctorAppointment docApp, DoctorAppointment.Slot _slot) {
        // The consultation time is written as four-digit year, month and day joined by dashes.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");

        StringBuilder mStringBuilder = new StringBuilder();

        mStringBuilder.append("<br><table style=\"width:100%\">\n" +
                " <caption>PAYMENT RECEIPT");


        //Table Header
        mStringBuilder.append("<th>Description</th>\n" +
                "<th>Amount</th>\n");

        //Table rows

        for (HospBilling.HospBillItem b : mHospBill.getItems()) {
            mStringBuilder.append("<tr>");
            mStringBuilder.append("<td>" + b.getBillType() + "</td> \n");
            mStringBuilder.append("<td>" + b.getAmt_received() + "</td> \n");
            mStringBuilder.append("</tr>");
        }

        mStringBuilder.append("</table><br>\n");

        // A bold total line follows the table, taken from the bill's net payment received.
        mStringBuilder.append("<br><b>TOTAL:" + mHospBill.getNetTotalPaymentReceived() +"<br>");

        // String.replace substitutes every literal occurrence without regex. Placeholders that the
        // template lacks are simply skipped.
        inStr = inStr.replace("$CONSULT_FEE_TABLE_CONTENT",mStringBuilder.toString());

        inStr = inStr.replace("$PAT_NAME", Utils.ToUpperCase(_slot.getPatName()));

        inStr = inStr.replace("$PAT_ID", Utils.ToUpperCase(_slot.getPatId()));

        inStr = inStr.replace("$PAT_PHONE_NUM", Utils.ToUpperCase(_slot.getPatPhone()));

        inStr = inStr.replace("$CONS_DATE", Utils.sdfformat(sdf1,_slot.getConsultedTime()));

        inStr = inStr.replace("$DOC_NAME",Utils.ToUpperCase(docApp.getDocName()));

        // The signature path is <external storage>/c/alvenix/signature/<docId>.jpg. The directory
        // is created if missing; the file itself is never checked.
        String signatureFileLoc = Environment.getExternalStorageDirectory() + "/c/alvenix/signature";
        String signatureFileName = signatureFileLoc + "/" + docApp.getDocId() + ".jpg";
        File file = new File(signatureFileLoc);
        if (!file.exists()) {
            // The result of mkdirs is not checked.
            file.mkdirs();
        }

        inStr = inStr.replace("$SIGNATURE", signatureFileName);

        // Replaced by a right-aligned block holding a 36-pixel logo image and a grey text label.
        inStr = inStr.replace("$ALVENIX_LOGO",
                "\t\t<div class=\"right\">\n" +
                        "\t\t\t<img style=\"vertical-align:middle\" src=\"./alvenix.png\" width=\"36px\"  height=\"36px\"/> <span style=\"font-size:medium;color:#999999\"> AlveNix &nbsp;   </span>\n" +
                        "\t\t\t<br>\n" +
                        "\t\t\t<br>\n" +
                        "\t\t</div>");

        return inStr;
    }

    /**
     * Uses the template stored in PatientDb for the doctor's hospital under a fixed key. If that
     * template is missing or blank, it asks for a template refresh from the server and falls back
     * to the bundled consult_fee_receipt resource for this print.
     */
    static String loadContent(Activity act,
                              DoctorAppointment docApp,
                              DoctorAppointment.Slot avs) {

        Resources res = act.getResources();

        LocalStorage ls = LocalStorage.getInstance();

        Doctor.Hospital hosp = ls.getDoctorsHospital();
        PatientDb pdb = PatientDb.getInstance();

        // The "ANY" argument and the key string select which stored template is looked up.
        PrintTemplate pt = pdb.getMR_Template("ANY", hosp.getHospId(),
                "CONSULTATION FEE RECEIPT_PRINT_TEMPLATE");
        String inStr = null;

        if (pt == null || pt.getTemplate() == null || pt.getTemplate().trim().isEmpty()) {
            Utils.refreshTemplateListFromServer(act, false);
            // The bundled resource is read fully into a String before placeholders are filled.
            InputStream discif = res.openRawResource(R.raw.consult_fee_receipt);
            inStr = Utils.inputStreamToString(discif);
        } else {
            inStr = pt.getTemplate();
        }

        return preprocessStr(inStr, docApp, avs);
    }
}
