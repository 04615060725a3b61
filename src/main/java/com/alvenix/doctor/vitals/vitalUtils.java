/*
 * Helpers for patient vital signs. They fetch vital templates from the server into PatientDb. They
 * build an entry dialog from the stored templates and send what was entered: vitalDialogIP goes
 * through addIPVitals, and vitalDialog goes through setVitalSignsServer, which caches the returned
 * record. VitaltrendTable turns stored records into an HTML trend table, which VitaltrendView
 * wraps into a page and webview shows in a dialog. addVitalTemplate and removeVitalTemplate change
 * a template on the server and mirror the change in PatientDb only after a 200 status. Both
 * dialogs need templates already stored locally and use the current patient from LocalStorage.
 */
package com.alvenix.doctor.vitals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.alvenix.doctor.InPatient.engine.IPPHRData;
import com.alvenix.doctor.InPatient.engine.phr.IPPhrManager;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LabManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and only static methods; all state lives in PatientDb, LocalStorage and the
 * network singletons.
 */
public class vitalUtils {

    /**
     * Asks LabManager for the templates and stores the result in PatientDb on a background thread.
     * callback may be null. It gets "DONE" after the store finishes, or onError(0, "Failed") on a
     * server error.
     */
    public static void getVitalTemplatesFromServer(IAsyncResponse callback) {

        LabManager.getInstance().getVitalTemplate(new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d("VitalTag3", "Received response from server, total: ");
                final List<vitalTemplate> mvitalTemplates;
                // The response is cast unchecked to a list of templates, so a different response
                // type fails here with ClassCastException.
                mvitalTemplates = (List<vitalTemplate>) response;
                // A null or empty list ends the method here, and callback is never called in that
                // case.
                if (mvitalTemplates == null || mvitalTemplates.size() <= 0) {
                    return;
                }


                // The database writes run in doInBackground, off the UI thread. onPostExecute then
                // reports "DONE" on the UI thread, so the caller is told only after the templates
                // are stored.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {

                        PatientDb.getInstance().addVitalTemplates(mvitalTemplates);

                        if (mvitalTemplates == null || mvitalTemplates.size() == 0) {
                            List<vitalTemplate> vitals = new ArrayList<vitalTemplate>();
                            vitalTemplate vt1 = new vitalTemplate();
                            vt1.setVitalDescription("BP");
                            vt1.setVitalName("BP");
                            vt1.setVitalUnit("BP");
                            vt1.setVitalValue("");
                            vitals.add(vt1);
                            PatientDb.getInstance().addVitalTemplates(vitals);
                        } else {
                            PatientDb.getInstance().addVitalTemplates(mvitalTemplates);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (callback != null) {
                            callback.onResponse("DONE");
                        }
                    }
                }.execute();

            }

            @Override
            public void onError(int errCode, String errMessage) {
                LogUtils.d("VitalTag3", "error from server, on vital template retrieval ");

                if (callback != null) {
                    // The server's error code and message are not passed on; the caller always
                    // sees code 0 and "Failed".
                    callback.onError(0, "Failed");
                }


            }
        });
    }

    /**
     * The shared progress dialog is dismissed on success and on error. On error the failure is
     * only logged and nothing is reported back.
     */
    public static void   addIPVitals(String reqId, IPPHRData.IPVitals vitals) {
            IPPhrManager.getInstance().IP_addVital(reqId, vitals, new IAsyncResponse() {
                @Override
                public void onResponse(Object response) {
                    LogUtils.d("VitalTag3", "Received response from server, total: ");
                    Utils.dismissProgressDialog();

                }

                @Override
                public void onError(int errCode, String errMessage) {
                    LogUtils.d("VitalTag6", " error in Vital set in server " + errMessage);
                    Utils.dismissProgressDialog();
                }
            });
    }

    /**
     * callback must be non-null. It gets "DONE" even when the response carries no patVitals, in
     * which case nothing is cached. On error the progress dialog is dismissed and onError is passed on.
     */
    public static void setVitalSignsServer(final Activity activity, patVitals vts, final IAsyncResponse callback) {
        // The progress dialog is shown before the request so the user cannot act while the save is
        // in flight.
        Utils.showProgressDialog(activity, "Saving Vital Info  ", "please wait");


        LabManager.getInstance().updatePatVitalSign(vts, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                // The response is expected to be the saved patVitals. It is cached only when
                // non-null, so a null response still reports "DONE".
                patVitals vts = (patVitals) response;
                if (vts != null) {
                    PatientDb.getInstance().addVitalSign(vts);

                }
                callback.onResponse("DONE");
                LogUtils.d("VitalTag6", " Vital set in server " + response);
            }

            @Override
            public void onError(int errCode, String errMessage) {
                LogUtils.d("VitalTag6", " error in Vital set in server " + errMessage);
                Utils.dismissProgressDialog();
                callback.onError(errCode, errMessage);
            }


        });
    }


    /**
     * Shows the entry dialog for in-patient vitals. On OK it sends only the filled-in values, as
     * an IPVitals for reqID, through addIPVitals. ovfile and msgtype are not read here.
     */
    public static void vitalDialogIP(Activity activity, String ovfile, String msgtype, String reqID) {

        // The dialog rows come from the locally stored templates, so templates must have been
        // fetched or added first.
        final List<vitalTemplate> mvitalTemplates = PatientDb.getInstance().getVitalTemplate();


        if (mvitalTemplates == null || mvitalTemplates.size() == 0) {
            Toast.makeText(activity, "No Vital template found. Go to Settings->Vital Template to create new template.", Toast.LENGTH_LONG).show();
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout vslayout = (LinearLayout) inflater.inflate(R.layout.dialog_vitals, null);

        final ListView list_view = (ListView) vslayout.findViewById(R.id.vs_list);
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        final VitalSignListAdapter mVitalAdapter = new VitalSignListAdapter(activity);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = Utils.sdfformat(df, new Date());
        // Loads the current patient's records for today, as "yyyy-MM-dd" (for example
        // "2024-03-05"), with 500 as the third argument. The adapter receives them together with
        // the templates.
        final List<patVitals> patVitalsList = PatientDb.getInstance().getPatVitalSigns(LocalStorage.getInstance().getPatient().getId(), strDate, 500);
        builder.setView(vslayout);
        builder.setTitle("Vitals");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                list_view.requestFocus();
                patVitals vt = new patVitals();
                vt.setPatId(LocalStorage.getInstance().getPatient().getId());
                Date dd = new Date();

                String fmtdate = Utils.sdfformat(new SimpleDateFormat("yyyy-MM-dd"), dd);


                vt.setMeasuredDate(fmtdate);

                List<vitalTemplate> vitals = new ArrayList<vitalTemplate>();
                HashMap<String, String> vmap = mVitalAdapter.getData();
                // only vitals with an entered value are sent
                for (vitalTemplate vs : mvitalTemplates) {
                    String name = vs.getVitalName();
                    String value = vmap.get(name);
                    // Values that are null or only whitespace are dropped. For example, a map of
                    // {BP:"120/80", Pulse:"  "} sends only BP.
                    if (value != null && !value.trim().isEmpty()) {
                        vitalTemplate vt1 = new vitalTemplate();
                        vt1.setVitalName(name);
                        vt1.setVitalValue(value);
                        vitals.add(vt1);
                    }
                }

                vt.setVitals(vitals);
                IPPHRData.IPVitals vsign = new IPPHRData.IPVitals();
                // The event time is when OK was pressed, not the measured-date string built above.
                vsign.setEtime(new Date());
                List<IPPHRData.IPVital> vlist = new ArrayList<IPPHRData.IPVital>();
                for (vitalTemplate vs : vitals) {
                    IPPHRData.IPVital ipv = new IPPHRData.IPVital();
                    ipv.setName(vs.getVitalName());
                    ipv.setValue(vs.getVitalValue());
                    vlist.add(ipv);
                }
                vsign.setVital(vlist);
                addIPVitals(reqID, vsign);

                // The soft keyboard is toggled again on OK and on Cancel, to reverse the toggle
                // made when the dialog opened.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                dialog.cancel();
            }
        });


        Dialog d = builder.create();
        d.show();
        // The dialog window is created without IME focus, so these flags are cleared after show()
        // to let text fields in the list receive the soft keyboard.
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        // The adapter is attached after the dialog is shown. setData is then called with the
        // templates and today's records.
        list_view.setAdapter(mVitalAdapter);

        mVitalAdapter.setData(mvitalTemplates, patVitalsList);

    }


    /**
     * Same entry dialog for regular patient vitals. On OK it builds a patVitals dated today and
     * saves it through setVitalSignsServer. callback receives that method's result, so it must be
     * non-null.
     */
    public static void vitalDialog(Activity activity, final IAsyncResponse callback) {

        final List<vitalTemplate> mvitalTemplates = PatientDb.getInstance().getVitalTemplate();


        if (mvitalTemplates == null || mvitalTemplates.size() == 0) {
            Toast.makeText(activity, "No Vital templates Created. Contact Vitalcare Customer Care.", Toast.LENGTH_LONG).show();
            return;
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout vslayout = (LinearLayout) inflater.inflate(R.layout.fragment_vital_sign, null);

        final ListView list_view = (ListView) vslayout.findViewById(R.id.vs_list);
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        final VitalSignListAdapter mVitalAdapter = new VitalSignListAdapter(activity);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = df.format(new Date());
        // Loads only today's records for the current patient, with 5 as the third argument.
        final List<patVitals> patVitalsList = PatientDb.getInstance().getPatVitalSigns(LocalStorage.getInstance().getPatient().getId(), strDate, 5);
        builder.setView(vslayout);
        builder.setTitle("Vitals");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                list_view.requestFocus();
                patVitals vt = new patVitals();
                vt.setPatId(LocalStorage.getInstance().getPatient().getId());
                Date dd = new Date();

                String fmtdate = (new SimpleDateFormat("yyyy-MM-dd")).format(dd);


                vt.setMeasuredDate(fmtdate);

                List<vitalTemplate> vitals = new ArrayList<vitalTemplate>();
                HashMap<String, String> vmap = mVitalAdapter.getData();
                // Unlike vitalDialogIP, every template is sent. A vital with no entry in the
                // adapter map gets a null value.
                for (vitalTemplate vs : mvitalTemplates) {
                    vitalTemplate vt1 = new vitalTemplate();
                    vt1.setVitalName(vs.getVitalName());
                    vt1.setVitalValue(vmap.get(vs.getVitalName()));
                    vitals.add(vt1);
                }

                vt.setVitals(vitals);
                // The result reaches the caller only through setVitalSignsServer, which reports
                // success and failure.
                vitalUtils.setVitalSignsServer(activity, vt, callback);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                dialog.cancel();
            }
        });


        Dialog d = builder.create();
        d.show();
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        list_view.setAdapter(mVitalAdapter);

        mVitalAdapter.setData(mvitalTemplates, patVitalsList);

    }

    /**
     * Builds an HTML table from the current patient's stored records, with one row per vital name
     * and one column per record. Returns null when there are no records.
     */
    public static String VitaltrendTable() {
        List<patVitals> vltList = PatientDb.getInstance().getPatVitalSigns(LocalStorage.getInstance().getPatient().getId(), null, 5);
        if (vltList == null || vltList.size() == 0) {
            return null;
        }

        StringBuilder htmlTable = new StringBuilder();
        List<String> vName = new ArrayList<String>();

        // rows are vital names, columns are measurement dates; row/column 0 hold the headers
        String[][] mTemp = new String[50][11];
        mTemp[0][0] = "<th>Vitals</th>";
        int colmName = 1;
        for (patVitals vl : vltList) {
            // Columns 1 to 10 take one record each. From the 11th record on, records are skipped,
            // although the loop keeps running.
            if (colmName >= 11)
                continue;
            // A record without vitals still gets its date column.
            List<vitalTemplate> vts = vl.getVitals() != null ? vl.getVitals() : new ArrayList<vitalTemplate>();
            for (vitalTemplate vt : vts) {

                String name = vt.getVitalName();
                // Rows follow the order in which a name first appears across records. The same
                // name always maps to the same row.
                if (vName.indexOf(name) == -1) {
                    vName.add(name);
                }
                int rowName = vName.indexOf(name) + 1;
                // Names whose row would be 50 or more have no cells, but they are still added to
                // vName.
                if (rowName >= 50)
                    continue;
                String value = vt.getVitalValue();
                if (value == null || value.trim().isEmpty()) {
                    value = "-";
                }
                // A second vital with the same name in the same record overwrites the earlier
                // cell. Values and names are HTML-escaped before being placed.
                mTemp[rowName][colmName] = "<td>" + htmlText(value) + "</td>";
                mTemp[rowName][0] = "<td>" + htmlText(name) + "</td>";


            }
            mTemp[0][colmName] = "<th>" + htmlText(vl.getMeasuredDate()) + "</th>";
            colmName++;

        }

        // Only the used part of the matrix is printed. For example, records [BP, Pulse] and
        // [Pulse, Temp] give vName [BP, Pulse, Temp], so irNum is 4 and rcNum is 3. The caps keep
        // both counts inside the 50 by 11 array.
        int irNum = vName.size()+ 1;
        int rcNum = vltList.size()+ 1;
        if (irNum > 50)
            irNum = 50;
        if (rcNum > 11)
            rcNum = 11;

        htmlTable.append("<table style=\"width:100%\">\n" + "  <caption>Trend Chart" + "-");
        String cellValue;
        for (int rw = 0; rw < irNum; rw++) {
            htmlTable.append("<tr>");
            for (int clm = 0; clm < rcNum; clm++) {

                cellValue = mTemp[rw][clm];
                // A cell that was never filled, such as Temp for the first record, prints as "-".
                if (cellValue == null || cellValue.trim().isEmpty())
                    cellValue = "<td>-</td>";
                htmlTable.append(cellValue + "\n");
            }
            htmlTable.append("</tr>");
        }

        htmlTable.append("</table>\n");


        return htmlTable.toString();
    }

    /**
     * String.valueOf turns a null into the text "null" before escaping, so the table never holds a
     * raw null.
     */
    private static String htmlText(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    /**
     * Wraps the trend table in a full HTML page with bordered, padded cells. When there is no
     * data, it shows a toast and returns null, so callers must check before calling webview.
     */
    public static String VitaltrendView(Activity activity) {
        String htmlTable = VitaltrendTable();
        if (htmlTable == null) {
            Toast.makeText(activity, "No Vitals available", Toast.LENGTH_LONG).show();
            return null;
        }

        return "<!DOCTYPE html>\n<html>\n<head>\n<style>\ntable, th, td {\n    border: 1px solid black;\n    border-collapse: collapse;\n}\nth, td {\n    padding: 5px;\n    text-align: left;\n}\n</style>\n</head>\n<body>"
                + htmlTable + "</body>\n</html>";
    }


    /**
     * Shows the given HTML in a WebView inside a plain dialog that has only a Close button.
     */
    public static void webview(Activity activity, String htmlTable) {

        android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(activity);

        WebView webView = new WebView(activity);
        // Loaded with a null base URL and an explicit UTF-8 charset, so non-ASCII text in the HTML
        // renders correctly.
        webView.loadDataWithBaseURL(null, htmlTable, "text/html; charset=utf-8", "UTF-8", null);

        builder1.setView(webView);

        builder1.setNegativeButton(
                "Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });


        builder1.show();

    }

    /**
     * Sends the template to the server as its Gson JSON, with "id" set to pid. callback must be
     * non-null. If building the JSON throws, only the stack trace is printed and callback is never
     * called.
     */
    public static void addVitalTemplate(String pid,  final vitalTemplate vt, final IAsyncResponse callback) {
        final NetworkManager manager = NetworkManager.getInstance();
        // Uses the URL, method and tag registered under key 83 in NetworkConstants.urlMap.
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(83);
        Gson gson = new Gson();

        String json = gson.toJson(vt);
        JSONObject request;
        try {
            request = new JSONObject(json);
            request.put("id", pid);

            LogUtils.d("VitalTag3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag + " Json " + request.toString());

            manager.request(urlParams.url, urlParams.method, null, request, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("VitalTag3", "JSON :" + response.toString());
                    try {
                        int status = response.getInt("status");
                        // Only status 200 counts as success. It stores the template locally under
                        // pid and then reports "DONE".
                        if(status == 200) {
                            PatientDb.getInstance().addVitalTemplate(vt, pid);
                            callback.onResponse("DONE");
                            return;
                        }
                        } catch(JSONException e){
                            e.printStackTrace();

                        }

                        // Reached for any status other than 200 or a missing status field. The
                        // caller gets code -1 in both cases.
                        callback.onError(-1, "failure while parsing json");
                    }
                @Override
                public void onError(int errorCode, String errorString) {
                    // Transport errors are passed on with the manager's own code and message.
                    callback.onError(errorCode, errorString);
                }

            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of addVitalTemplate for deletion. It uses key 84 and removes the template from
     * PatientDb only after a 200 status, and has the same callback and exception rules.
     */
    public static void removeVitalTemplate(String pid,  final vitalTemplate vt, final IAsyncResponse callback) {
        final NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(84);
        Gson gson = new Gson();

        String json = gson.toJson(vt);
        JSONObject request;
        try {
            request = new JSONObject(json);
            request.put("id", pid);

            LogUtils.d("VitalTag3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag + " Json " + request.toString());

            manager.request(urlParams.url, urlParams.method, null, request, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("VitalTag3", "JSON :" + response.toString());
                    try {
                        int status = response.getInt("status");
                        if(status == 200) {
                            PatientDb.getInstance().removeVitalTemplate(vt, pid);
                            callback.onResponse("DONE");
                            return;
                        }
                    } catch(JSONException e){
                        e.printStackTrace();

                    }

                    // Any status other than 200, or a response without a status, reports -1 here,
                    // and the local template is kept.
                    callback.onError(-1, "failure while parsing json");
                }
                @Override
                public void onError(int errorCode, String errorString) {
                    callback.onError(errorCode, errorString);
                }

            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
