/*
 * Builds the HTML for a drug usage report by filling a raw HTML template with a date range, a
 * table of drug names and counts, and header and footer blocks. The setters only store inputs;
 * toHTML first runs processData, which turns the inputs into HTML fragments held in string fields,
 * then loadContent, which reads the template and swaps each "$NAME" placeholder for its fragment.
 * The int constants and TEMPLATE_CODES are linked by position: getReplacedCode receives an array
 * index and returns the matching field.
 */
package com.alvenix.doctor.engine.print;

import android.content.Context;
import android.text.TextUtils;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.DrugStats;
import com.alvenix.doctor.engine.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DrugReportPrintBuilder {

    private static final String TAG = "DrugReportPrintBuilder";
    private final Context                          mContext;
    /**
     * Each value is the index of its placeholder in TEMPLATE_CODES, so reordering either one
     * changes which fragment replaces which placeholder.
     */
    final         int DRUG_TABLE_CONTENT = 0;
    final         int DATE_FROM          = 1;
    final         int DATE_TO            = 2;
    final         int CENTER_HEADER      = 3;
    final         int LEFT_HEADER        = 4;
    final         int RIGHT_HEADER       = 5;
    final         int FOOTER             = 6;
    final         String [] TEMPLATE_CODES          = { "$DRUG_TABLE_CONTENT",
                                                        "$DATE_FROM",
                                                        "$DATE_TO",
                                                        "$CENTER_HEADER",
                                                        "$LEFT_HEADER",
                                                        "$RIGHT_HEADER",
                                                        "$FOOTER" } ;
    private Date mFrom, mTo;
    List<DrugStats> mDrugList;
    Doctor mDoctor;
    private String mHospId;
    /**
     * Fragments start empty, so a placeholder whose input was never set disappears from the
     * output. They are never reset, so a later toHTML call with an input cleared keeps the earlier
     * text.
     */
    private String mStrFromDate = "";
    private String mStrToDate = "";
    private String mStrDrugsTable = "";
    private String mStrCenterHeader = "";
    private String mStrLeftHeader = "";
    private String mStrRightHeader = "";
    private String mStrFooter = "";

    public DrugReportPrintBuilder(Context context) {
        mContext = context;
    }

    /**
     * Both dates are needed. If either one is null, both date placeholders stay empty.
     */
    public DrugReportPrintBuilder setFromTo(Date from, Date to) {
        mFrom = from;
        mTo   = to  ;
        return this;
    }

    public DrugReportPrintBuilder setDrugList(List<DrugStats> list) {
        mDrugList = list;
        return this;
    }
    
    public DrugReportPrintBuilder setDoctor(Doctor doctor) {
        mDoctor = doctor;
        return this;
    }

    public DrugReportPrintBuilder setHosp(String hospId) {
        mHospId = hospId;
        return this;
    }

    /**
     * Returns a Calendar set to the given date; Locale.US fixes the calendar's week rules
     * regardless of the device locale.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    /**
     * Must run before loadContent, because loadContent only reads the fragment fields that this
     * method fills.
     */
    private void processData() {
        String dateFormat="dd/MMM/yyyy" ;
        // No locale is passed, so the abbreviated month name follows the device's default locale.
        SimpleDateFormat sdf=new SimpleDateFormat(dateFormat);
        if (mFrom != null && mTo != null) {
            mStrFromDate = sdf.format(mFrom);
            mStrToDate   = sdf.format(mTo);
        }
        // Only the <tr> rows are built here; the enclosing table comes from the template. The name
        // is HTML-encoded, and the count is appended as it is.
        if (mDrugList != null && mDrugList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (DrugStats stat: mDrugList) {
                sb.append("<tr>");
                sb.append("<td> " + htmlText(stat.getName()) + " </td> \n");
                sb.append("<td> " + stat.getCount() + "</td> \n");
                sb.append("</tr> \n");
            }
            mStrDrugsTable = sb.toString();
        }
        // Header and footer text is taken from the stored print options, not from the builder's
        // setters.
        loadHeaderAndFooter();
    }

    /**
     * Escapes HTML special characters so names cannot break the markup.
     */
    private static String htmlText(Object value) {
        // Null becomes an empty string.
        return value == null ? "" : TextUtils.htmlEncode(value.toString());
    }

    /**
     * Without options or custom center text, shows the doctor's name, qualification, registration
     * number and speciality, so mDoctor must be set before toHTML. Otherwise the first line of the
     * custom text becomes the extra-large title and each later line a medium line.
     */
    void loadHeaderCenter(PrintOptions options) {
        StringBuilder sb = new StringBuilder();
        if (options == null || options.getHeaderCenter().isEmpty()) {
            sb.append("<div class=\"large\"> <b>" + "  " + htmlText(mDoctor.getName()) + " , " +
                    htmlText(mDoctor.getAcademic()) +  " </b> </div>");
            sb.append("<div class=\"medium\"> Regn. No: " + htmlText(mDoctor.getRegnNo()) + " </div>");
            sb.append("<div class=\"large\"> <b>" + htmlText(mDoctor.getSpeciality()) + " </b> </div>");
            mStrCenterHeader = sb.toString();
            return;
        } 
        // First line is the title, the remaining lines are sub-headings
        String s = options.getHeaderCenter(); 
        // split drops trailing empty strings, so text made only of newlines, such as "\n", gives a
        // zero-length array and the raw text is used instead.
        String [] array = s.split("\n");
        if (array != null && array.length > 0) {
            for (int i=0; i < array.length; i++) {
                if (i == 0) 
                    sb.append("<div class=\"xlarge\"> <b> " + array[i] + "</b> </div>");
                else 
                    sb.append("<div class=\"medium\"> " + array[i] + " </div>");
            }
            mStrCenterHeader = sb.toString();
            return;
        } 
        mStrCenterHeader = s;
    }
    
    /**
     * With no custom text, returns early and leaves the field unchanged. Each line of custom text
     * becomes a small div; loadHeaderRight and loadFooter follow the same pattern.
     */
    void loadHeaderLeft(PrintOptions options) {
        StringBuilder sb = new StringBuilder();
        if (options == null || options.getHeaderLeft().isEmpty()) {
            return;
        } 
        String s = options.getHeaderLeft(); 
        String [] array = s.split("\n");
        if (array != null && array.length > 0) {
            for (int i=0; i < array.length; i++) {
                sb.append("<div class=\"small\"> " + array[i] + " </div>");
            }
            mStrLeftHeader = sb.toString();
            return;
        } 
        mStrLeftHeader = s;
    }
    
    void loadHeaderRight(PrintOptions options) {
        StringBuilder sb = new StringBuilder();
        if (options == null || options.getHeaderRight().isEmpty()) {
            return;
        } 
        String s = options.getHeaderRight(); 
        String [] array = s.split("\n");
        if (array != null && array.length > 0) {
            for (int i=0; i < array.length; i++) {
                sb.append("<div class=\"small\"> " + array[i] + " </div>");
            }
            mStrRightHeader = sb.toString();
            return;
        } 
        mStrRightHeader = s;
    }
    
    void loadFooter(PrintOptions options) {
        StringBuilder sb = new StringBuilder();
        if (options == null || options.getFooter().isEmpty()) {
            return;
        } 
        String s = options.getFooter(); 
        String [] array = s.split("\n");
        if (array != null && array.length > 0) {
            for (int i=0; i < array.length; i++) {
                sb.append("<div class=\"small\"> " + array[i] + " </div>");
            }
            mStrFooter = sb.toString();
            return;
        } 
        mStrFooter = s;
    }
    
    /**
     * Reads the options from LocalStorage on every call, so changes to the print settings apply to
     * the next report.
     */
    void loadHeaderAndFooter() {
        PrintOptions options = LocalStorage.getInstance().getPrintOptions();
        loadHeaderCenter(options);
        loadHeaderLeft(options);
        loadHeaderRight(options);
        loadFooter(options);
    }

    /**
     * Streams the raw drug_report resource line by line. Any line containing '$' gets all seven
     * replacements applied. readLine strips line breaks and none are added back, so the HTML comes
     * out as one line. After an exception, the text read so far is returned.
     */
    private String loadContent() {
        LogUtils.d(TAG, "Loading HTML content");
        InputStream is = mContext.getResources().openRawResource(R.raw.drug_report);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while ( (line = bufferedReader.readLine()) != null )
            {
                int code;
                if ( (code = line.indexOf("$")) != -1) {
                    for (int i = 0; i < TEMPLATE_CODES.length; i++) {
                        line = line.replace(TEMPLATE_CODES[i], getReplacedCode(i));
                    }
                }
                text.append(line);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception opening file " + e);
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogUtils.d(TAG, "DONE loading HTML.");
        return text.toString();
    }

    /**
     * Maps a TEMPLATE_CODES index to its fragment; an unknown index yields an empty string.
     */
    private String getReplacedCode(int code) {
        switch(code) {
        case DRUG_TABLE_CONTENT:
            return mStrDrugsTable;
        case DATE_FROM :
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
        default:
            return "";
        }
    }

    /**
     * The order matters: processData fills the fragments that loadContent inserts.
     */
    public String toHTML() {
        processData();
        return loadContent();
    }
    
}
