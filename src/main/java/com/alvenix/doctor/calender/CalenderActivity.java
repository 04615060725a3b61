/*
 * Shows a doctor's appointment slots as an HTML table in a WebView, and lets the user create
 * slots, delete them and set consultation fees. getCalendarInfo fetches the server's records into
 * mCalInfoList, processCalList builds the shared date, time, time-range and hospital lists from
 * them, and loadpage renders the table that getChart builds from those lists. Creating goes
 * through CalenderEditFragment, which calls back onSlotSaved. Deleting goes through deleteDialog,
 * which refetches its own date range, builds checkboxes and radio buttons in step with
 * timeRangeList and hospList, and sends a CalDeleteReq. A successful create or delete refetches
 * the main range, and setviewmode switches between the table and the fragment holder.
 */
package com.alvenix.doctor.calender;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.AppointmentManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.json.AppointmentCreateRequest;
import com.alvenix.doctor.engine.json.DoctorConsFeesRequest;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalenderActivity extends AppCompatActivity implements CalenderEditFragment.OnSlotSaveListener {
    /**
     * Kept as a field so refreshReportFromServer can show the clamped end date after it shortens
     * the range.
     */
    private Button toBtn;
    private WebView mWebView;
    private Doctor mDoctor;
    /**
     * The page header is split around the font size: mHTMLHeader0 ends with "font-size:" and
     * mHTMLHeader1 begins with "%", so joining them with fontSize 100 gives "font-size:100%".
     */
    private String mHTMLHeader0;
    private String mHTMLHeader1;
    private String mHTMLHeader;
    private String mHTMLFOOTER;
    private CalenderEditFragment mEditFragment;
    /**
     * Sent as the hospId query value of every calendar fetch, so the main table asks for all
     * hospitals, not only the current one.
     */
    private String mHospForCal = "ANY";
    /**
     * Offsets in days from today for the initial range: 0 past days makes the start today, and 7
     * future days makes the default end one week ahead.
     */
    final int MAX_PAST_DAYS_TO_LOAD = 0;
    final int MAX_FUTURE_DAYS_TO_LOAD = 7;
    /**
     * Longest span in days allowed between the start and end dates; refreshReportFromServer cuts
     * the end date to start plus this value.
     */
    final int MAX_RECORDS_ALLOWED = 32;
    /**
     * Both dates are changed in place through setTime by the pickers and the range clamp, so every
     * reader sees the current range.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();
    /**
     * Used only for dates shown to the user, such as button labels, the table's date column and
     * the caption, with the device's default locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy");
    /**
     * Gives the 24-hour "HH:mm" text that processCalList and getCol both use as a key, so both
     * must keep this exact format for indexOf to match.
     */
    SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Percentage put into the header's font-size rule each time loadpage runs.
     */
    private int fontSize = 100;
    /**
     * Raw records from the latest fetch; replaced by either the main fetch or the delete dialog's
     * fetch, whichever finished last.
     */
    private List<CalInfo> mCalInfoList;
    /**
     * Unique "HH:mm-HH:mm" strings that become the table's column headers, sorted by
     * processCalList.
     */
    private List<String> timeFromToList = new ArrayList<>();
    /**
     * Unique time-range ids, sorted. mCBList's checkboxes follow this order index by index, and
     * the delete button relies on that.
     */
    private List<String> timeRangeList = new ArrayList<>();
    /**
     * Unique hospital ids in the order first met. The radio buttons in mHospRadiogp follow this
     * order index by index.
     */
    private List<String> hospList = new ArrayList<>();
    /**
     * Unique record dates in server order, not sorted; each becomes one table row.
     */
    private List<Date> DateList = new ArrayList<>();
    private RadioGroup mHospRadiogp;
    /**
     * Checkboxes in the delete dialog; entry i stands for timeRangeList entry i.
     */
    private List<CheckBox> mCBList = new ArrayList<>();

    @Override
    public void onSlotSaved(AppointmentCreateRequest request) {
        // Closes the edit fragment and reloads the table once the server confirms. The progress
        // dialog is opened after the request is issued, and each callback dismisses it.
        AppointmentManager.getInstance().createAppointments(request, new IAsyncResponse() {
            @Override
            public void onResponse(Object object) {
                // Popping leaves the fragment holder showing; refreshReportFromServer then calls
                // setviewmode(false) to bring the table back.
                getSupportFragmentManager().popBackStack();
                Utils.dismissProgressDialog();
                refreshReportFromServer();
            }

            @Override
            public void onError(int reason, String msg) {
                Utils.dismissProgressDialog();
                Toast.makeText(CalenderActivity.this, "Error " + msg, Toast.LENGTH_LONG).show();
            }
        });
        // Any earlier progress dialog is dismissed first so that only one is on screen.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Creating...", "Creating booking slot details...");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_schedule);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The doctor stored locally provides the docId for every fetch, fee update and delete
        // request in this screen.
        mDoctor = LocalStorage.getInstance().getDoctor();
        final Button fromBtn = (Button) findViewById(R.id.fromBtn);
        toBtn = (Button) findViewById(R.id.toBtn);
        ImageView deleteBtn = (ImageView) findViewById(R.id.deleteBtn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteDialog();
            }
        });
        Button createNew = (Button) findViewById(R.id.createNew);
        mWebView = (WebView) findViewById(R.id.webview);
        createNew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onNewEvent();
            }
        });
        ImageView refreshIB = (ImageView) findViewById(R.id.refresh);
        refreshIB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshReportFromServer();
            }
        });
        // fromc and toc are captured by the picker listeners below and stay in step with mfromDate
        // and mtoDate. Picking dates does not fetch; the user presses refresh to reload with the
        // new range.
        final Calendar fromc = Calendar.getInstance();
        fromc.add(Calendar.DAY_OF_MONTH, MAX_PAST_DAYS_TO_LOAD);
        fromBtn.setText(Utils.sdfformat(sdf, fromc.getTime()));
        final Calendar toc = Calendar.getInstance();
        toc.add(Calendar.DAY_OF_MONTH, MAX_FUTURE_DAYS_TO_LOAD);
        toBtn.setText(Utils.sdfformat(sdf, toc.getTime()));
        mtoDate.setTime(toc.getTime().getTime());
        mfromDate.setTime(fromc.getTime().getTime());
        fromBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new DatePickerDialog(CalenderActivity.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        fromc.set(Calendar.YEAR, year);
                        fromc.set(Calendar.MONTH, month);
                        fromc.set(Calendar.DAY_OF_MONTH, day);
                        fromBtn.setText(Utils.sdfformat(sdf, fromc.getTime()));
                        mfromDate.setTime(fromc.getTime().getTime());
                        // Moving the start past the end pulls the end up to the same date, so the
                        // range is never reversed.
                        if (mfromDate.getTime() > mtoDate.getTime()) {
                            mtoDate.setTime(mfromDate.getTime());
                            toBtn.setText(Utils.sdfformat(sdf, mfromDate));
                        }
                    }
                }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH),
                        fromc.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        toBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog tpd = new DatePickerDialog(CalenderActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                toc.set(Calendar.YEAR, year);
                                toc.set(Calendar.MONTH, month);
                                toc.set(Calendar.DAY_OF_MONTH, day);
                                toBtn.setText(Utils.sdfformat(sdf, toc.getTime()));
                                mtoDate.setTime(toc.getTime().getTime());
                            }
                        }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH), toc.get(Calendar.DAY_OF_MONTH));
                // The end picker cannot go before the current start, which keeps the range from
                // reversing from this side.
                Utils.setMinDate(tpd, fromc);
                tpd.show();
            }
        });
        // The header must be built before the first fetch, because loadpage joins mHTMLHeader0 and
        // mHTMLHeader1.
        setHeader();
        refreshReportFromServer();
    }

    /**
     * Builds the HTML head with a table style and a custom FS element whose font size is spliced
     * in. mHTMLFOOTER closes the FS, body and html tags opened here.
     */
    void setHeader() {
        mHTMLHeader0 = "<!DOCTYPE html>\n" + "<html>\n" + "<head>\n"
                + "<style>\n"
                + "table, th, td {\n"
                + "    border: 1px solid black;\n"
                + "    border-collapse: collapse;\n"
                + "}\n"
                + "th, td {\n"
                + "    padding: 5px;\n"
                + "    text-align: left;\n"
                + "}\n"
                + "FS {\n" + "font-size:";
        mHTMLHeader1 = "%; ;\n" + "}" + "</style>\n" + "</head>\n"
                + "<body><FS>";
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;
        mHTMLFOOTER = "</FS></body></html>";
    }

    /**
     * Returns to table mode, clamps the range and fetches it. For example, a start on the 1st with
     * an end 40 days later is cut to start plus 32 days, and the end button is updated to match.
     */
    void refreshReportFromServer() {
        setviewmode(false);
        Calendar tmpc = Calendar.getInstance();
        tmpc.setTime(mfromDate);
        tmpc.add(Calendar.DAY_OF_MONTH, MAX_RECORDS_ALLOWED);
        if (mtoDate.getTime() > tmpc.getTime().getTime()) {
            Toast.makeText(this, "Max 30 days only Allowed", Toast.LENGTH_LONG).show();
            mtoDate.setTime(tmpc.getTime().getTime());
            toBtn.setText(Utils.sdfformat(sdf, mtoDate));
        }
        // With a null callback, getCalendarInfo redraws the page itself when data arrives.
        getCalendarInfo(mDoctor.getDocId(), mfromDate, mtoDate, null);
    }

    /**
     * Rebuilds the header with the current fontSize and loads the page into the WebView after a
     * 100 ms delay posted to a Handler on this thread. With no records, webdata returns null and a
     * blank page of just header and footer is loaded. The delay is also where the loading dialog
     * gets dismissed.
     */
    void loadpage() {
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String encodedHtml = webdata();
                if (encodedHtml == null || encodedHtml.isEmpty())
                    encodedHtml = mHTMLHeader + mHTMLFOOTER;
                mWebView.loadDataWithBaseURL("", encodedHtml, "text/html", "UTF-8", null);
                Utils.dismissProgressDialog();
            }
        }, 100);
    }

    /**
     * Opens a dialog for the normal (type 0) or priority (any other type) fee. The remarks field
     * is prefilled with a fixed fee and text the user can edit before saving.
     */
    void createSetFeeDialog(final int type) {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_cons_fee, null);
        final EditText feesET = (EditText) layout.findViewById(R.id.fees);
        final EditText remarksET = (EditText) layout.findViewById(R.id.remarks);

        String title;
        if (type == 0) {
            title = "Normal Fee Setting";
            remarksET.setText("Consultation fee:" + 300 + "\n" + "പണം ക്ലിനിക്കിൽ അടച്ചാൽ മതി");
        } else {
            title = "Priority Fee Setting";
            remarksET.setText("Consultation fee:" + 400 + "\n" + "ഇത് അത്യാവശ്യം വേണ്ടവർക്ക് കൂടുതൽ കാത്തുനിൽക്കാതെ കാണാൻ വേണ്ടിയാണ്." + "\n" + "ഫീസ് സാധാരണ ബുക്കിനേക്കൾ കൂടുതലാണ്" +
                    "\n" + "പണം ക്ലിനിക്കിൽ അടച്ചാൽ മതി");
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(layout).setTitle(title)
                .setPositiveButton(android.R.string.ok, null) //Set to null. We override the onclick
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Text that does not parse as a number, including an empty field, leaves
                        // the fee at 0 and is still sent.
                        float consFee = 0f;

                        try {
                            consFee = Float.parseFloat(feesET.getText().toString());
                        } catch (NumberFormatException nfe) {

                        }
                        String appoType;
                        if (type == 0) appoType = "N";
                        else appoType = "P";
                        // The "Fees Set" toast shows right away, before the server answers;
                        // setConsultFees shows its own result toast later.
                        setConsultFees(consFee, appoType, remarksET.getText().toString());
                        Toast.makeText(CalenderActivity.this, "Fees Set", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cal, menu);
        return true;
    }

    /**
     * Both fee menu items open the same dialog, told apart only by the type argument.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.setNormalFees:
                createSetFeeDialog(0);
                return true;
            case R.id.setPrioFees:
                createSetFeeDialog(1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends a fee for the current local hospital, effective from today, for appointment type "P"
     * or "N". Any value other than "P" is sent as "N".
     */
    void setConsultFees(float consFees, String appoType, String remarks) {
        DoctorConsFeesRequest ucfr = new DoctorConsFeesRequest();
        ucfr.setConsFees(consFees);
        // Starts from today's midnight; milliseconds are kept.
        final Calendar tempc = Calendar.getInstance();
        tempc.set(Calendar.HOUR_OF_DAY, 0);
        tempc.set(Calendar.MINUTE, 0);
        tempc.set(Calendar.SECOND, 0);
        ucfr.setFromDate(tempc.getTime());
        ucfr.setDocId(mDoctor.getDocId());
        ucfr.setRemarks(remarks);
        if (appoType.equals("P")) ucfr.setAppoType("P");
        else
            ucfr.setAppoType("N");
        // The hospital comes from local storage, unlike calendar fetches, which use mHospForCal.
        ucfr.setHospId(LocalStorage.getInstance().getHospital().getHospId());
        AppointmentManager.getInstance().setDocConsFees(ucfr, new IAsyncResponse() {
            @Override
            public void onResponse(Object object) {
                Utils.dismissProgressDialog();
                Toast.makeText(CalenderActivity.this, "Consultation fees set!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int reason, String msg) {
                Utils.dismissProgressDialog();
                Toast.makeText(CalenderActivity.this, "Error setting fees " + msg, Toast.LENGTH_LONG).show();
            }
        });
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Setting...", "Setting Consult Fees...");
    }

    /**
     * Fetches records for docId between the two dates, shared by the main table and the delete
     * dialog. The URL adds the query hospId, docId, from and to, with dates as yyyy-MM-dd, for
     * example "&from=2020-01-05&to=2020-01-12". The response must hold a "data" array of objects
     * whose fields match CalInfo; dates are parsed in the ISO style with milliseconds and a
     * trailing Z.
     */
    void getCalendarInfo(String docId, Date fromDate, Date toDate, final IAsyncResponse response) {
        Utils.showProgressDialog(this, "Loading", "Please wait..");
        final NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(7);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String urlstr = "?hospId=" + mHospForCal + "&docId=" + docId + "&from="
                + Utils.sdfformat(sdf, fromDate) + "&to=" + Utils.sdfformat(sdf, toDate);
        networkManager.request(urlParams.url + urlstr,
                urlParams.method, null, null, urlParams.tag, new IResponseCallback() {

                    @Override
                    public void onSuccess(JSONObject jsonResponse) {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        LogUtils.d("Dbg3", " JSON" + jsonResponse.toString());
                        JSONArray jsonArray = null;
                        try {
                            jsonArray = jsonResponse.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // When "data" is missing, the exception is logged and mCalInfoList and the
                        // derived lists keep their earlier contents.
                        if (jsonArray != null) {
                            String jstr = jsonArray.toString();
                            LogUtils.d("Dbg3aa", jstr);
                            mCalInfoList = gson.fromJson(jstr,
                                    new TypeToken<List<CalInfo>>() {
                                    }.getType());
                            // Derived lists must be rebuilt here, before loadpage or the caller's
                            // callback reads them.
                            processCalList();
                        }
                        if (response == null) loadpage();
                        // Only a fetch without a caller callback redraws the table. On error the
                        // callback's onError is called instead, and the delete dialog's checkboxes
                        // are not rebuilt after a failed fetch.
                        if (response != null) {
                            response.onResponse("DONE");
                        }
                        Utils.dismissProgressDialog();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Utils.dismissProgressDialog();
                        // A failed fetch always shows a toast. Only when a caller passed a
                        // callback is its onError also called.
                        Toast.makeText(CalenderActivity.this, "Error " + errorMessage, Toast.LENGTH_LONG).show();
                        if (response != null) {
                            response.onError(errorCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * True shows the edit fragment's holder and hides the WebView and the bar with the buttons;
     * false does the reverse.
     */
    void setviewmode(boolean editMode) {
        if (editMode == true) {
            mWebView.setVisibility(View.GONE);
            findViewById(R.id.actionbar).setVisibility(View.GONE);
            findViewById(R.id.fragment_holder).setVisibility(View.VISIBLE);
        } else {
            mWebView.setVisibility(View.VISIBLE);
            findViewById(R.id.actionbar).setVisibility(View.VISIBLE);
            findViewById(R.id.fragment_holder).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super pops the fragment back stack first; if entries remain, the screen stays in edit
        // mode, otherwise the table comes back.
        setviewmode(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    /**
     * Opens the edit fragment with a default slot starting at the current hour. For example, at
     * 14:37 the slot is 14:00 to 16:00; at 22:10 it is 22:00 to 23:00; at 23:05 it is 23:00 to
     * 23:50. The shorter lengths late at night keep the end on the same day.
     */
    void onNewEvent() {
        setviewmode(true);
        Calendar tempCalendar = Calendar.getInstance();
        // Subtracting the current minutes and seconds moves back to the start of the hour;
        // milliseconds are not cleared.
        tempCalendar.add(Calendar.MINUTE, -tempCalendar.get(Calendar.MINUTE));
        tempCalendar.add(Calendar.SECOND, -tempCalendar.get(Calendar.SECOND));
        Date fromDate = tempCalendar.getTime();
        if (tempCalendar.get(Calendar.HOUR_OF_DAY) < 22)
            tempCalendar.add(Calendar.HOUR, 2);
        else if (tempCalendar.get(Calendar.HOUR_OF_DAY) == 22)
            tempCalendar.add(Calendar.HOUR, 1);
        else tempCalendar.add(Calendar.MINUTE, 50);
        Date toDate = tempCalendar.getTime();
        mEditFragment = CalenderEditFragment.newInstance(fromDate, toDate, "", null);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Adding to the back stack lets back, or the pop in onSlotSaved, remove the fragment.
        transaction.add(R.id.fragment_holder, mEditFragment).addToBackStack("slots_list");
        transaction.commit();
    }

    /**
     * Returns the full page, or null when there are no records, and loadpage then draws a blank
     * page.
     */
    String webdata() {
        StringBuilder strb = new StringBuilder(this.mHTMLHeader);
        if (mCalInfoList == null || mCalInfoList.size() == 0) {
            return null;
        }
        strb.append(getChart());
        strb.append(mHTMLFOOTER);
        return strb.toString();
    }

    /**
     * Rebuilds the lookup lists from mCalInfoList, keeping one copy of each value. Sorting the
     * "HH:mm-HH:mm" strings gives time order because the hours are zero-padded 24-hour values;
     * dates and hospitals keep the order they arrived in.
     */
    void processCalList() {
        timeFromToList.clear();
        timeRangeList.clear();
        DateList.clear();
        hospList.clear();
        for (CalInfo calInfo : this.mCalInfoList
                ) {
            String timestr = Utils.sdfformat(sdf2, calInfo.timeFrom) + "-" + Utils.sdfformat(sdf2, calInfo.timeTo);
            if (timeFromToList.contains(timestr) == false)
                timeFromToList.add(timestr);
            if (DateList.contains(calInfo.date) == false)
                DateList.add(calInfo.date);
            if (timeRangeList.contains(calInfo.timeRangeId) == false)
                timeRangeList.add(calInfo.timeRangeId);
            if (hospList.contains(calInfo.hospId) == false)
                hospList.add(calInfo.hospId);
        }

        Collections.sort(timeFromToList);
        Collections.sort(timeRangeList);
    }

    /**
     * Column index of a record's time range in the table; entries start at 1 because column 0
     * holds dates. A time not in timeFromToList gives indexOf -1 and so column 0.
     */
    int getCol(CalInfo ci) {
        String timestr = Utils.sdfformat(sdf2, ci.timeFrom) + "-" + Utils.sdfformat(sdf2, ci.timeTo);

        return timeFromToList.indexOf(timestr) + 1;//0 is for row
    }

    /**
     * Row index of a record's date, shifted by 1 because row 0 holds the time headers.
     */
    int getRow(CalInfo ci) {
        String timestr = Utils.sdfformat(sdf2, ci.timeFrom) + "-" + Utils.sdfformat(sdf2, ci.timeTo);
        return DateList.indexOf(ci.date) + 1;//0 is for column
    }

    /**
     * Builds the cell text for one record. Color is chosen in this order: deleted is red, then
     * priority type "P" is green, then hidden from patients is blue, otherwise black. So a deleted
     * priority record shows red.
     */
    String getInfo(CalInfo ci) {
        StringBuilder sb = new StringBuilder();
        // appoType must not be null here, or equals throws.
        String color = ci.isDeleted ? "red" : (ci.appoType.equals("P") ? "green" : (ci.isVisibleToPatients == false ? "blue" : "black"));
        String fonttag = "<font  size=2 color=" + color + ">";
        sb.append(fonttag);
        sb.append("Total: " + ci.totalSlots);
        sb.append("<br>Available: " + ci.available);
        sb.append("<br>Booked: " + ci.booked);
        // Optional lines appear only when useful: counts above 0, and a starting slot above 1.
        if (ci.consulted > 0)
            sb.append("<br>Consulted: " + ci.consulted);
        if (ci.cancelled > 0)
            sb.append("<br>Cancelled: " + ci.cancelled);
        if (ci.startSlot > 1)
            sb.append("<br>Starting Slot: " + ci.startSlot);
        if (ci.consFees > 0)
            sb.append("<br>Fees: " + ci.consFees);
        if (ci.cutoffMin > 0)
            sb.append("<br>Booking Slot CutOff: " + ci.cutoffMin);
        sb.append("<br>Hosp: " + ci.hospId);
        sb.append("</font>");
        return sb.toString();
    }

    /**
     * Builds the table as a grid of at most 50 rows by 11 columns. Row 0 holds the time headers,
     * column 0 holds the dates, and each record is placed at getRow and getCol. With 3 dates and 2
     * times the output has 4 rows and 3 columns, and empty cells show "-".
     */
    String getChart() {
        if (mCalInfoList == null || mCalInfoList.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        List<String> dateList = new ArrayList<>();
        int maxCol = 11;
        int maxRow = 50;
        String chart[][] = new String[50][11];
        chart[0][0] = "<th>Calender</th>";
        // Only the first 49 dates fit below the header row; later dates get no label.
        for (int i = 0; i < DateList.size(); i++) {
            if (i < (maxRow - 1)) {
                Date d = DateList.get(i);
                chart[i + 1][0] = "<td>" + Utils.sdfformat(sdf, d) + "</td>";
            }
        }
        // Only the first 10 time ranges fit beside the date column.
        for (int timei = 0; timei < timeFromToList.size(); timei++) {
            if (timei < (maxCol - 1)) {
                String calInfo = timeFromToList.get(timei);
                chart[0][timei + 1] = "<td>" + calInfo + "</td>";
            }
        }
        for (CalInfo ci : this.mCalInfoList) {
            int row = getRow(ci);
            int col = getCol(ci);
            // Records whose row or column is past the grid are left out.
            if (col < maxCol && row < maxRow) {
                String cinfo = chart[row][col];
                if (Utils.IsEmpty(cinfo)) {
                    chart[row][col] = "<td>" + getInfo(ci) + "</td>";
                } else {
                    // When two records share a cell, the new one goes on top with a rule between
                    // them. For example, "<td>A</td>" becomes "<br><hr>A<br>", and the cell
                    // becomes "<td>" + new info + "<br><hr>A<br></td>".
                    cinfo = cinfo.replace("<td>", "<br><hr>");
                    chart[row][col] = "<td>" + getInfo(ci) + cinfo.replace("</td>", "<br>") + "</td>";
                }
            }
        }
        int cols = timeFromToList.size() + 1;
        int rows = DateList.size() + 1;
        LogUtils.d("dbg1122", "Col:" + cols + " Row:" + rows + " TimeList:" + timeFromToList.toString() + " Date List:" + DateList.toString());
        // Clamps the rows and columns written to the grid's size. A count above 50 rows is cut to
        // 49, while exactly 50 rows is kept.
        if (rows > 50) rows = maxRow - 1;
        if (cols > 11) cols = 11;
        sb.append("*RED: DELETED APPOINTMENTS,&nbsp&nbsp GREEN: PRIORITY, &nbsp&nbsp BLUE:INTERNAL");

        // The caption shows the main range from mfromDate and mtoDate, even when the lists came
        // from the delete dialog's fetch.
        sb.append("<table style=\"width:100%\">\n  <caption>Calendar-" +
                Utils.sdfformat(sdf, mfromDate) + "--" + Utils.sdfformat(sdf, mtoDate));

        for (int row = 0; row < rows; row++) {
            sb.append("<tr>");
            for (int col = 0; col < cols; col++) {
                String t = chart[row][col];
                if (t == null || t.trim().isEmpty()) {
                    t = "<td>-</td>";
                }
                sb.append(t + "\n");
            }
            sb.append("</tr>");
        }
        sb.append("</table>\n");
        return sb.toString();
    }

    /**
     * Shows a dialog for choosing a date range, the time ranges to delete and one hospital. It
     * fetches records for that range, which replaces the shared lists, and rebuilds the checkboxes
     * and radio buttons from them.
     */
    void deleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_caledar_delete, null);
        builder.setView(v);
        builder.setTitle("Delete Calendar");
        final Button fromBtn = (Button) v.findViewById(R.id.fromBtn);
        final LinearLayout ll = (LinearLayout) v.findViewById(R.id.ll);
        final Calendar fromc = Calendar.getInstance();
        fromBtn.setText(Utils.sdfformat(sdf, fromc.getTime()));
        final Button toBtn = (Button) v.findViewById(R.id.toBtn);
        final Calendar toc = Calendar.getInstance();
        toBtn.setText(Utils.sdfformat(sdf, toc.getTime()));
        fromBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Changing a date removes the checkboxes, so choices made for the old range cannot
                // be sent; refresh rebuilds them for the new range.
                for (CheckBox cb : mCBList
                        ) {
                    ll.removeView(cb);
                }
                mCBList.clear();
                DatePickerDialog tpd = new DatePickerDialog(CalenderActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                fromc.set(Calendar.YEAR, year);
                                fromc.set(Calendar.MONTH, month);
                                fromc.set(Calendar.DAY_OF_MONTH, day);
                                fromBtn.setText(Utils.sdfformat(sdf, fromc.getTime()));
                                if (fromc.getTime().getTime() > toc.getTime().getTime()) {
                                    toc.setTime(fromc.getTime());
                                    toBtn.setText(Utils.sdfformat(sdf, toc.getTime()));
                                }
                            }
                        }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH), fromc.get(Calendar.DAY_OF_MONTH));
                tpd.show();
                // The start date cannot be before today. The minimum is set after show, on the
                // dialog that is already open.
                Utils.setMinDate(tpd, Calendar.getInstance());
            }
        });
        toBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for (CheckBox cb : mCBList
                        ) {
                    ll.removeView(cb);
                }
                mCBList.clear();
                DatePickerDialog tpd = new DatePickerDialog(CalenderActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                toc.set(Calendar.YEAR, year);
                                toc.set(Calendar.MONTH, month);
                                toc.set(Calendar.DAY_OF_MONTH, day);
                                toBtn.setText(Utils.sdfformat(sdf, toc.getTime()));
                            }
                        }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH), toc.get(Calendar.DAY_OF_MONTH));
                Utils.setMinDate(tpd, fromc);
                tpd.show();
            }
        });
        // The first fetch covers today only, because both calendars start at now.
        getCalendarInfo(mDoctor.getDocId(), fromc.getTime(), toc.getTime(), new IAsyncResponse() {
            @Override
            public void onResponse(Object object) {
                processCB(ll);
            }

            // A failed fetch leaves the dialog without checkboxes; getCalendarInfo already shows
            // the error toast.
            @Override
            public void onError(int reason, String msg) {

            }
        });
        Button refreshIB = (Button) v.findViewById(R.id.refresh);
        refreshIB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getCalendarInfo(mDoctor.getDocId(), fromc.getTime(), toc.getTime(), new IAsyncResponse() {
                    @Override
                    public void onResponse(Object object) {
                        processCB(ll);
                    }

                    @Override
                    public void onError(int reason, String msg) {

                    }
                });
            }
        });
        builder.setPositiveButton("DELETE SELECTED", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // mHospRadiogp is null until the first successful processCB, so deleting is
                // blocked until then.
                if (hospList == null || hospList.size() == 0 || mHospRadiogp == null) {
                    Toast.makeText(CalenderActivity.this, "No Hospital  Selected", Toast.LENGTH_LONG).show();
                    return;
                }
                // The first hospital is the default; the checked radio button's index among its
                // siblings picks the same index in hospList.
                String hospId = hospList.get(0);
                int selectedId = mHospRadiogp.getCheckedRadioButtonId();
                View rb = mHospRadiogp.findViewById(selectedId);
                int position = mHospRadiogp.indexOfChild(rb);
                if (position != -1) hospId = hospList.get(position);
                List<String> selectedTR = new ArrayList<>();
                // Checkbox i maps to timeRangeList entry i, which holds only if no fetch has
                // changed timeRangeList since processCB ran.
                for (int i = 0; i < mCBList.size(); i++)
                    if (mCBList.get(i).isChecked())
                        selectedTR.add(timeRangeList.get(i));
                if (selectedTR.size() == 0) {
                    Toast.makeText(CalenderActivity.this, "No Slote  Selected", Toast.LENGTH_LONG).show();
                    return;
                }
                // The selected dates are passed as is; makeDeleteRequest widens them to whole
                // days.
                CalDeleteReq dreq = makeDeleteRequest(hospId, fromc.getTime(), toc.getTime(), selectedTR);
                deleteAllCalFromServer(dreq);
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Builds the delete request for the current doctor. The start goes through Utils.beginOfDay
     * and the end through Utils.endOfDay, with the list of time-range ids given.
     */
    CalDeleteReq makeDeleteRequest(String hospId, Date fromDate, Date toDate, List<String> timeRanges) {
        CalDeleteReq nd = new CalDeleteReq();
        nd.setDocId(mDoctor.getDocId());
        nd.setHospId(hospId);
        nd.setFrom(Utils.beginOfDay(fromDate));
        nd.setTo(Utils.endOfDay(toDate));
        nd.setTimeRangeIdList(timeRanges);
        return nd;
    }

    /**
     * Plain holder for the delete request given to AppointmentManager.deleteAppointments.
     */
    static public class CalDeleteReq {
        private String docId;
        private String hospId;
        private Date from;
        private Date to;
        private List<String> timeRangeIdList;

        public String getDocId() {
            return docId;
        }

        public void setDocId(String docId) {
            this.docId = docId;
        }

        public String getHospId() {
            return hospId;
        }

        public void setHospId(String hospId) {
            this.hospId = hospId;
        }

        public Date getFrom() {
            return from;
        }

        public void setFrom(Date from) {
            this.from = from;
        }

        public Date getTo() {
            return to;
        }

        public void setTo(Date to) {
            this.to = to;
        }

        public List<String> getTimeRangeIdList() {
            return timeRangeIdList;
        }

        public void setTimeRangeIdList(List<String> timeRangeIdList) {
            this.timeRangeIdList = timeRangeIdList;
        }
    }

    /**
     * Rebuilds the delete dialog's controls from the current lists: one checkbox per timeRangeList
     * entry, in the same order, then one radio group with a button per hospList entry, with the
     * first one checked. The old checkboxes and group are removed first so repeated refreshes do
     * not stack controls.
     */
    void processCB(LinearLayout ll) {
        for (CheckBox cb : mCBList
                ) {
            ll.removeView(cb);
        }
        mCBList.clear();
        for (int j = 0; j < timeRangeList.size(); j++) {
            CheckBox cb = new CheckBox(getApplicationContext());
            cb.setTextColor(Color.BLACK);
            // Each "N" in the id becomes " (Normal Slots)" and then each "P" becomes " (Priority
            // Slots)"; the first replacement text has no "P", so it is not changed by the second.
            cb.setText(timeRangeList.get(j).replace("N", " (Normal Slots)").replace("P", " (Priority Slots)"));
            mCBList.add(cb);
            ll.addView(cb);
        }
        if (mHospRadiogp != null)
            ll.removeView(mHospRadiogp);
        mHospRadiogp = new RadioGroup(this.getApplicationContext()); //create the RadioGroup
        mHospRadiogp.setOrientation(RadioGroup.HORIZONTAL);//or RadioGroup.VERTICAL
        mHospRadiogp.setPadding(0, 20, 0, 20);
        for (int i = 0; i < hospList.size(); i++) {
            RadioButton rb = new RadioButton(getApplicationContext()); // create the RadioButton
            rb.setTextColor(Color.BLACK);
            mHospRadiogp.addView(rb); // add RadioButton to RadioGroup
            String hosp = hospList.get(i);
            rb.setText(hosp);
        }
        ll.addView(mHospRadiogp);
        RadioButton rb = (RadioButton) mHospRadiogp.getChildAt(0);
        if (rb != null)
            rb.setChecked(true);
    }

    /**
     * Sends the delete request, then reloads the main table on success. The later dismiss and show
     * replace the first progress dialog with the deletion message while the request runs.
     */
    public void deleteAllCalFromServer(CalDeleteReq dreq) {
        Utils.showProgressDialog(this, "Deletion in progress", "please wait..");
        AppointmentManager.getInstance().deleteAppointments(dreq, new IAsyncResponse() {
            @Override
            public void onResponse(Object object) {
                Utils.dismissProgressDialog();
                refreshReportFromServer();
            }

            @Override
            public void onError(int reason, String msg) {
                Utils.dismissProgressDialog();
                Toast.makeText(CalenderActivity.this, "Error " + msg, Toast.LENGTH_LONG).show();
            }
        });

        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Deleting...", "Deleting all booking slot details...");
    }

    /**
     * One record from the "data" array, filled by Gson by field name. The counts are floats, and
     * getInfo prints them as they are.
     */
    class CalInfo {
        String docId;
        String hospId;
        Date date;
        Date timeFrom;
        Date timeTo;
        String timeRangeId;
        String recordId;
        boolean isVisibleToPatients;
        String appoType;
        float available;
        float booked;
        float consulted;
        float cutoffMin;
        float startSlot;
        float cancelled;
        float consFees;
        float totalSlots;
        boolean isDeleted;
    }

}
