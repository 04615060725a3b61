/*
 * Produces the HTML for a consultation bill report over a date range. Callers pass the period, the
 * bill list and the hospital through chained setters and then call toHTML. toHTML builds formatted
 * dates, one table row per bill, and header and footer blocks from stored print options, then
 * copies a template, replacing each $ code with text. The template comes from Utils.getTemplate
 * when that returns a stream, otherwise from the bundled raw resource. Computed strings stay in
 * fields, so values from an earlier call remain when a later call has no input for them.
 */
package com.alvenix.doctor.engine.print;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Hospital;
import com.alvenix.doctor.engine.data.PatientConsultBill;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 *
 * Builds the HTML display for a consultation bill report.
 * Takes the list of consultation bills and creates something presentable.
 */
public class ConsultBillReportPrintBuilder {
    private static final String TAG = "DrugReportPrintBuilder";

    private final Context mContext;
    /**
     * Report period; it is formatted only when both ends are set.
     */
    private Date mFrom;
    private Date mTo;
    // Inputs from caller.
    List<PatientConsultBill> mConsultList;
    Hospital mHospital;
    private String  mHospId;
    //      e.g. " $DATE_FROM" in template will be replaced by position 1.
    final int BILL_TABLE_CONTENT =0;
    final int DATE_FROM = 1;
    final int DATE_TO = 2;
    final int CENTER_HEADER = 3;
    final int LEFT_HEADER = 4;
    final int RIGHT_HEADER = 5;
    final int FOOTER = 6;
    /**
     * These codes carry no numeric index and are replaced by plain text match; none is a prefix of
     * another, which keeps the matching unambiguous.
     */
    final String [] TEMPLATE_CODES = {
            "$BILL_TABLE_CONTENT", "$DATE_FROM", "$DATE_TO", "$CENTER_HEADER",
            "$LEFT_HEADER" , "$RIGHT_HEADER" , "$FOOTER"
    };
    // Temp variables that will be used to get replace into template.
    private String mStrFromDate="";
    private String mStrToDate="";
    private String mStrBillTable="";
    private String mStrCenterHeader="";
    private String mStrLeftHeader="";
    private String mStrRightHeader="";
    private String mStrFooter="";




    public ConsultBillReportPrintBuilder(Context context) {
        mContext = context;
    }

    /**
     * Stores both ends as given; their order is not checked.
     */
    public ConsultBillReportPrintBuilder setFromTo(Date from, Date to) {
        mFrom = from;
        mTo = to;
        return this;
    }

    public ConsultBillReportPrintBuilder setConsList(List<PatientConsultBill> consultList) {
        mConsultList = consultList;
        return this;
    }


    /**
     * mHospital must be set whenever the print options have no center header, because
     * loadHeaderCenter then reads the hospital's name and location.
     */
    public ConsultBillReportPrintBuilder setHospial(Hospital hospital) {
        mHospital = hospital;
        return this;
    }
    public ConsultBillReportPrintBuilder setHosp(String hospId) {
        mHospId = hospId;
        return this;
    }


    public static Calendar getCalendar(Date patDOB) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTime(patDOB);
        return calendar;
    }

    private void processData() {
        // Process values to update member variables.
        SimpleDateFormat defaultDF = new SimpleDateFormat("dd/MMM/yyyy");
        // If either end is missing, both date strings keep their previous values, which start out
        // empty.
        if(mFrom != null && mTo != null) {
            mStrFromDate = defaultDF.format(mFrom);
            mStrToDate = defaultDF.format(mTo);
        }
        // A null or empty list leaves mStrBillTable unchanged, so on a first call the table
        // placeholder becomes empty text.
        if(mConsultList != null && mConsultList.size() > 0) {
            StringBuilder bills = new StringBuilder();
            for(PatientConsultBill bill : mConsultList) {
                bills.append("<tr>");
                // Text columns go through String.valueOf before escaping, so a null value prints
                // as "null"; fee columns are appended without escaping. Each row holds, in order,
                // doctor, patient id, patient name, online fee, registration fee and consultation
                // fee.
                bills.append("<td> " + escapeHtml(String.valueOf(bill.getDocName())) + " </td> \n");
                bills.append("<td> " + escapeHtml(String.valueOf(bill.getPatId())) + " </td> \n");
                bills.append("<td> " + escapeHtml(String.valueOf(bill.getPatName())) + "</td> \n");
                bills.append("<td> " + bill.getConsFeesApp() + "</td> \n");
                bills.append("<td> " + bill.getRegFees() + "</td> \n");
                bills.append("<td> " + bill.getConsFees() + "</td> \n");
                bills.append("</tr> \n");
            }

            mStrBillTable = bills.toString();
        }

        // Header and footer are rebuilt on each call from the print options stored at that moment.
        loadHeaderAndFooter();
    }

    private static String escapeHtml(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    void loadHeaderCenter(PrintOptions po) {
        StringBuilder b = new StringBuilder();
        // With no options or an empty center text, the center shows the escaped hospital name and
        // location.
        if (po == null || po.getHeaderCenter().isEmpty()) {
            // Look for Hospital name.
            b.append("<div class=\"large\"> <b> "+ escapeHtml(String.valueOf(mHospital.getName())) + " , "
                    + escapeHtml(String.valueOf(mHospital.getLocation())) + " </b> </div>");
            mStrCenterHeader = b.toString() ;
        } else {
            // load user enternered content.
            String centerHeader = po.getHeaderCenter();
            // User lines are inserted without escaping, so markup typed into the print options
            // renders; the first line is bold xlarge and the rest are medium. split drops trailing
            // empty strings, so text made only of newlines yields no elements and is used as is.
            String[] values = centerHeader.split("\n");
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    if(i == 0) b.append("<div class=\"xlarge\"> <b> "+ values[i] + "</b> </div>");
                    else b.append("<div class=\"medium\"> "+ values[i] + " </div>");
                }
                mStrCenterHeader = b.toString();
            } else
                mStrCenterHeader = centerHeader;
        }
    }

    void loadHeaderLeft(PrintOptions po) {
        StringBuilder b = new StringBuilder();
        // The left header changes only when the options give non-empty text; otherwise the earlier
        // value, initially empty, is kept, and each line becomes a small div.
        if (po != null && !po.getHeaderLeft().isEmpty()) {
            // load user enternered content.
            String leftHeader = po.getHeaderLeft();
            String[] values = leftHeader.split("\n");
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    b.append("<div class=\"small\"> "+ values[i] + " </div>");
                }
                mStrLeftHeader = b.toString() ;
            } else
                mStrLeftHeader = leftHeader;
        }

    }

    void loadHeaderRight(PrintOptions po) {
        StringBuilder b = new StringBuilder();
        // Same rule as the left header: non-empty option text only, one small div per line, and
        // the earlier value is kept otherwise.
        if (po != null && !po.getHeaderRight().isEmpty()) {
            // load user enternered content.
            String rightHeader = po.getHeaderRight();
            String[] values = rightHeader.split("\n");
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    b.append("<div class=\"small\"> "+ values[i] + " </div>");
                }
                mStrRightHeader = b.toString() ;
            } else
                mStrRightHeader = rightHeader;
        }
    }
    void loadFooter(PrintOptions po) {
        StringBuilder b = new StringBuilder();
        // The footer follows the same rule as the side headers, so an empty footer option keeps
        // the earlier footer text.
        if (po != null && !po.getFooter().isEmpty()) {
            // load user enternered content.
            String footer = po.getFooter();
            String[] values = footer.split("\n");
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    b.append("<div class=\"small\"> "+ values[i] + " </div>");
                }
                mStrFooter = b.toString() ;
            } else
                mStrFooter = footer;
        }
    }
    void loadHeaderAndFooter() {
        // The print options are read once, so all four blocks use the same options; a null result
        // is handled by each loader.
        PrintOptions po = LocalStorage.getInstance().getPrintOptions();
        loadHeaderCenter(po);
        loadHeaderLeft(po);
        loadHeaderRight(po);
        loadFooter(po);

    }
    private String loadContent() {

        LogUtils.d(TAG, "Loading HTML content");
        Resources res = mContext.getResources();



        InputStream is = Utils.getTemplate("cons_bill_report");



        // Without a stored template, the bundled report layout is used.
        if (is == null) {
            is = res.openRawResource(R.raw.cons_bill_report);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder b = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                int pos = line.indexOf("$");
                // Lines without $ are copied unchanged. Other lines have every code replaced in
                // index order, and because each pass works on the updated line, text inserted for
                // an earlier code is searched for later codes as well.
                if (pos != -1 ) {

                    for(int i=0;i<TEMPLATE_CODES.length;i++)
                    {
                        line = line.replace(TEMPLATE_CODES[i], getReplacedCode(i));
                    }

                }
                // readLine drops line terminators, so the output has no newlines between template
                // lines.
                b.append(line);
            }

        } catch (Exception e) {
            // Failures are logged, and whatever HTML was built before the failure is returned.
            LogUtils.e(TAG, "Exception opening file " + e);
            e.printStackTrace();
        } finally {
            try {
                // The reader is closed on every path, which also closes the template stream.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogUtils.d(TAG, "DONE loading HTML.");
        return b.toString();
    }
    /**
     * Get the replacement string.
     */
    private String getReplacedCode(int replaceCode) {
        // Every index from 0 to 6 has a case; the empty-string default only serves other values.
        switch (replaceCode) {
            case BILL_TABLE_CONTENT:
                return mStrBillTable;
            case DATE_FROM:
                return mStrFromDate;
            case DATE_TO:
                return mStrToDate;

            case CENTER_HEADER:
                return mStrCenterHeader;
            case LEFT_HEADER:
                return mStrLeftHeader;
            case RIGHT_HEADER:
                return mStrRightHeader;
            case FOOTER:
                return mStrFooter;

        }
        return "";
    }


    public String toHTML() {
        // processData must come before loadContent, because substitution reads the fields it sets.
        processData();
        return  loadContent();
    }
}
