/*
 * Builds the HTML for a patient's lab test report or lab receipt by filling an HTML template with
 * doctor, patient, date and test-table fragments. The setters store inputs; toHTML calls
 * processData, which turns them into HTML-encoded strings and table markup held in fields, then
 * loadContent, which picks a template, reads it line by line and replaces the placeholder on each
 * line. Each placeholder carries a two-digit index after the '$', which loadContent parses and
 * passes to getReplacedCode to pick the matching field. The flag passed to toHTML selects the
 * report template (0) or the receipt template (any other value).
 */
package com.alvenix.doctor.engine.print;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientLabTestRef;
import com.alvenix.doctor.engine.data.PrintTemplate;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LabPrintBuilder {

    private static final String TAG = "LabPrintBuilder";
    private final Context                          mContext;
    
    Patient mPatient;
    Date    mTime;
    List<PatientLabTestRef> mLabList;
    Doctor  mDoctor;
    
    /**
     * These values are both the TEMPLATE_CODES positions and the digits written after '$' in each
     * code, so all three must agree.
     */
    final int DOC_NAME       = 0;
    final int BASE_DIR       = 1;
    final int PAT_NAME       = 2;
    final int TEST_DATE      = 3; 
    final int TEST_TABLE_CONTENT = 4; 
    final int PAT_ID         = 5;
    final int PAT_DETAIL     = 6;
    final int PAT_ADDRESS    = 7;
    final int TEST_RECEIPT   = 8;
    final int TEST_TABLE_CONTENT_GENERAL = 9; 
    final int TEST_TABLE_CONTENT_SPECIAL = 10; 
    final int DOC_SPL        = 11;
    
    // Each code carries its index as two digits after the '$'
    final String[] TEMPLATE_CODES = { "$00DOC_NAME", "$01BASE_DIR", "$02PAT_NAME", "$03TEST_DATE" 
            , "$04TEST_TABLE_CONTENT", "$05PAT_ID", "$06PAT_DETAIL", "$07PAT_ADDRESS", 
            "$08TEST_RECEIPT", "$09TEST_TABLE_CONTENT_GENERAL", "$10TEST_TABLE_CONTENT_SPECIAL", "$11DOC_SPL"
    } ;
    /**
     * Fragments default to empty, so placeholders for unset inputs vanish. processData does not
     * clear them between calls.
     */
    private String mStrDate = "";
    private String mStrDocName = "";
    private String mStrDocSpl = "";
    private String mStrLabTable = "";
    private String mStrLabTableGeneral = "";
    private String mStrLabTableSpecial = "";
    private String mStrPatName = "";
    private String mStrPatId = "";
    private String mStrPatDetail = "";
    private String mStrPatAddress = "";
    private String mStrTestReceipt = "";

    public LabPrintBuilder(Context context) {
        mContext = context;
    }

    public LabPrintBuilder setPatient(Patient patient) {
        mPatient = patient;
        return this;
    }

    public LabPrintBuilder setTime(Date time) {
        mTime = time;
        return this;
    }

    public LabPrintBuilder setLabList(List<PatientLabTestRef> testList) {
        mLabList = testList;
        return this;
    }

    public LabPrintBuilder setDoctor(Doctor doctor) {
        mDoctor = doctor;
        return this;
    }
    
    /**
     * Returns a Calendar for the given date using Locale.US week rules.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }
    
    /**
     * Fills only the fragments whose input was set; a null doctor, patient or time leaves those
     * fields unchanged.
     */
    private void processData() {
        if (mTime != null) 
            mStrDate = new SimpleDateFormat("dd/MM/yyyy").format(mTime);
        if (mDoctor  != null) {
            mStrDocName = htmlText(mDoctor.getName());
            mStrDocSpl = htmlText(mDoctor.getSpeciality());
        }
        if (mPatient != null) {
            // The name is uppercased before encoding, so entities such as &amp; are not affected
            // by the case change.
            mStrPatName = htmlText(mPatient.getName().toUpperCase());
            mStrPatAddress = htmlText(mPatient.getAddress());
            mStrPatId = htmlText(mPatient.getId());
            // The "&nbsp;" is added after encoding so it reaches the page as markup, giving, for
            // example, the gender followed by the age string.
            mStrPatDetail = htmlText(mPatient.getGender()) + ", &nbsp; " + 
                    htmlText(Utils.getAgeInStrings(mPatient.getDob()));
        }
        // Tests whose category is exactly "GENERIC" go to the general table; every other category,
        // including different letter case, goes to the special table.
        if (mLabList != null && mLabList.size() > 0) {
            StringBuilder sbGeneral = new StringBuilder();
            StringBuilder sbSpeciality = new StringBuilder();
            for (PatientLabTestRef patLabTest: mLabList) {
                if (patLabTest.getCategory().equals("GENERIC"))
                    makeTableForReport(patLabTest,sbGeneral);
                else
                    makeTableForReport(patLabTest,sbSpeciality);
            }
            // The general table, with its Test Name / Result / Normal header row, is built only
            // when at least one non-blank row exists, so an all-special list leaves $09 empty.
            if (sbGeneral.toString() != null && !sbGeneral.toString().trim().isEmpty()) {
                mStrLabTableGeneral = "	<table cellpadding=\"6\">" + "\n" +
                        "		<tr>" + "\n" +
                        "			<th> Test Name </th>" + "\n" +
                        "			<th> Result </th>" + "\n" +
                        "			<th> Normal </th>" + "\n" +
                        "		</tr>" + "\n" + sbGeneral.toString() +
                        "</table>";
            }
            if (sbSpeciality.toString() != null && !sbSpeciality.toString().trim().isEmpty()) {
                // The special table gets no column header row; each test group's own heading row
                // is its title.
                mStrLabTableSpecial = "	<table cellpadding=\"6\">" + "\n" +
                         sbSpeciality.toString() +
                        "</table>";
            }
            // $04 receives the bare rows of both groups, general first, with no enclosing table
            // tag, for templates that supply their own table.
            mStrLabTable = sbGeneral.toString() + sbSpeciality.toString();
        }
    }
    
    private static String htmlText(Object value) {
        return value == null ? "" : TextUtils.htmlEncode(value.toString());
    }

    /**
     * For a test with two parameters, this writes one bold, underlined heading row spanning three
     * columns, then two rows of parameter, value with unit, and range. A test with no parameters
     * adds nothing.
     */
    void makeTableForReport(PatientLabTestRef patLabTest, StringBuilder sb) {
        List <PatientLabTestRef.PatientLabTest> tests = patLabTest.getTests();
        if (tests == null || tests.size() <= 0) 
            return;
        for (int i = 0; i < tests.size(); i++) {
            if (i == 0) {
                sb.append("<tr>");
                sb.append("<td colspan='3'> <u> <b>");
                sb.append(htmlText(patLabTest.getTestName().toUpperCase()) + " </b> </u> </td>\n");
                sb.append("</tr> \n");
            }
            sb.append("<tr>");
            sb.append("<td> &nbsp;&nbsp;" + htmlText(Utils.ToUpperCase(tests.get(i).getParam())) + "</td> \n");
            // A null or empty value gives a blank cell, so the unit is printed only alongside a
            // value.
            if (tests.get(i).getValue() != null && 
                    !tests.get(i).getValue().isEmpty()) {
                sb.append("<td> " + htmlText(tests.get(i).getValue()) + 
                        " " + htmlText(tests.get(i).getUnit()) + 
                        "</td> \n");
            } else {
                sb.append("<td> &nbsp; </td> \n");
            }
            // The range cell is filled when either bound is non-empty. A minimum of "4" with no
            // maximum prints "4 - ", because htmlText turns a null bound into "".
            if ((tests.get(i).getRangeMin() != null && 
                    !tests.get(i).getRangeMin().isEmpty()) ||
                    (tests.get(i).getRangeMax() != null && 
                    !tests.get(i).getRangeMax().isEmpty()
                    )) {
                sb.append("<td> " + htmlText(tests.get(i).getRangeMin()) + " - " + 
                        htmlText(tests.get(i).getRangeMax()) + "</td> \n");
            } else {
                sb.append("<td> &nbsp; </td> \n");
            }
            sb.append("</tr> \n");
        }
    }

    /**
     * Template lookup order: the named template from Utils.getTemplate, then the hospital's stored
     * template from PatientDb, then the bundled raw resource.
     */
    private String loadContent(int flag) {
        LogUtils.d(TAG, "Loading HTML content");
        Resources res = mContext.getResources();
        LocalStorage.getInstance().getNurse();
        String hospId = LocalStorage.getInstance().getDoctorsHospital().getHospId();
        InputStream is = null;
        // 0 selects the lab report template; any other value selects the receipt template.
        if (flag == 0) {
            is = Utils.getTemplate("labtest");
            if (is == null) {
                PrintTemplate template = PatientDb.getInstance().getMR_Template("ANY", hospId, "LABTEST_PRINT_TEMPLATE");
                if (template != null && template.getTemplate() != null && !template.getTemplate().trim().isEmpty()) {
                    try {
                        is = new ByteArrayInputStream(template.getTemplate().getBytes("UTF-8"));
                    } catch (Exception e) {
                    }
                } else {
                    // Starts a template refresh from the server when nothing usable is stored. The
                    // raw-resource fallback below still supplies this print.
                    Utils.refreshTemplateListFromServer(mContext, false);
                }
                // Also covers a stored template whose UTF-8 conversion threw, since is stays null
                // in that case.
                if (is == null)
                    is = res.openRawResource(R.raw.labtest_general);
            }
        } else {
            is = Utils.getTemplate("labreceipt");
            if (is == null) {
                PrintTemplate template = PatientDb.getInstance().getMR_Template("ANY", hospId, "LABTEST_RECEIPT_PRINT_TEMPLATE");
                if (template != null && template.getTemplate() != null && !template.getTemplate().trim().isEmpty()) {
                    try {
                        is = new ByteArrayInputStream(template.getTemplate().getBytes("UTF-8"));
                    } catch (Exception e) {
                    }
                } else {
                    Utils.refreshTemplateListFromServer(mContext, false);
                }
                if (is == null)
                    is = res.openRawResource(R.raw.labtest_receipt_general);
            }
        }
        // Lines are joined without line breaks, because readLine strips them.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while ( (line = bufferedReader.readLine()) != null )
            {
                int dollarIndex;
                int templateCode;
                if ( (dollarIndex = line.indexOf("$")) != -1) {
                    // Only the first '$' on a line is handled. In "$04TEST_TABLE_CONTENT", the two
                    // characters after '$' are "04", so the line gets mStrLabTable. If those
                    // characters are not a valid index, parseInt or the array access throws, which
                    // ends the loop and returns the text read so far.
                    templateCode = Integer.parseInt(line.substring(dollarIndex+1, dollarIndex+3));
                    line = line.replace(TEMPLATE_CODES[templateCode], getReplacedCode(templateCode));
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
     * Maps a parsed placeholder index to its fragment; any index outside 0–11 that reaches here
     * returns an empty string.
     */
    private String getReplacedCode(int code) {
        switch(code) {
        case DOC_NAME:
            return mStrDocName;
        case BASE_DIR :
            // Returns the external storage root path so templates can reference files stored
            // there.
            return Environment.getExternalStorageDirectory() + "";
        case PAT_NAME:
            return mStrPatName;
        case TEST_DATE:
            return mStrDate;
        case TEST_TABLE_CONTENT:
            return mStrLabTable;
        case PAT_ID:
            return mStrPatId;
        case PAT_DETAIL:
            return mStrPatDetail;
        case PAT_ADDRESS:
            return mStrPatAddress;
        case TEST_RECEIPT:
            return mStrTestReceipt;
        case TEST_TABLE_CONTENT_GENERAL:
            return mStrLabTableGeneral;
        case TEST_TABLE_CONTENT_SPECIAL:
            return mStrLabTableSpecial;
        case DOC_SPL:
            return mStrDocSpl;
        default:
            return "";
        }
    }

    /**
     * processData must run first, because loadContent only inserts the fields it fills.
     */
    public String toHTML(int flag) {
        processData();
        return loadContent(flag);
    }
    
}
