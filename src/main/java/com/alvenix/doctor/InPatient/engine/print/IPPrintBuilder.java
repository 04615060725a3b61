/*
 * Fills an HTML discharge-summary template with an in-patient's doctor, patient, dates, drug
 * schedule table and summary text. Callers pass data through the setters, most of which chain,
 * then call DischargeSummaryHTML. That method runs processData to turn the inputs into the mStr*
 * strings, then loads the template: the hospital's copy from PatientDb when it is non-blank,
 * otherwise the bundled raw resource. Both loaders read the two digits after each "$", ask
 * getReplacedCode for that code's text and replace the matching TEMPLATE_CODES entry. The builder
 * keeps its state between calls; processData refreshes the strings on each run, but a null input
 * leaves its earlier string in place.
 */
package com.alvenix.doctor.InPatient.engine.print;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import com.alvenix.doctor.InPatient.engine.InPatientAppointment;
import com.alvenix.doctor.InPatient.engine.manage.IPUtils;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PrintTemplate;
import com.alvenix.doctor.engine.drug.PatientDb;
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
import java.util.TimeZone;

public class IPPrintBuilder {

    private static final String TAG = "IPPrintBuilder";
    Doctor mDoctor;
    Patient mPatient;
    /**
     * Date at which the patient was admitted in IP
     */
    private Date mAdmissionDate;
    /**
     * Date of discharge
     */
    private Date mDischargeDate;
    List<DrugDetails> mDrugList = null;
    private final Context mContext;

    //These values are used as index for loading the template resources
    final int NO_SYMBOL = 0;
    /**
     * Each constant is the two-digit number after "$" in a template placeholder and also the index
     * of that placeholder's full text in TEMPLATE_CODES, so the two must stay in step.
     */
    final int DOC_NAME = 1;
    final int DOC_ACCADEMIC = 2;
    final int DOC_SPL = 3;
    final int DR_REGN_NO = 4;
    final int PAT_NAME = 5;
    final int PAT_ID = 6;
    final int PAT_DETAIL = 7;
    final int PAT_ADDRESS = 8;
    final int PAT_MRD = 9;
    final int PAT_PHONE_NUM = 10;
    final int ADMISSION_DATE = 11;
    final int DISCHARGE_DATE = 12;
    final int PRESC_TABLE_CONTENT = 13;
    final int CASE_HISTORY = 14;
    final int FONT_SIZE = 15;
    final int IP_BILL_DATE = 16;
    final int IP_BILL_NUM = 17;
    final int IP_BILL_ITEMS = 18;
    final int IP_INS_REQUEST = 19;
    private String mStrPatPhoneNum;

    /**
     * Full placeholder text per code; for example, index 5 is "$05PAT_NAME". The loaders replace
     * this whole string, so a template must spell the name exactly. Index 0 has no case in
     * getReplacedCode and so expands to a single space.
     */
    final String[] TEMPLATE_CODES = {"$00" + "NO_SYMBOL",
            "$01" + "DOC_NAME",
            "$02" + "DOC_ACCADEMIC",
            "$03" + "DOC_SPL",
            "$04" + "DR_REGN_NO",
            "$05" + "PAT_NAME",
            "$06" + "PAT_ID",
            "$07" + "PAT_DETAIL",
            "$08" + "PAT_ADDRESS",
            "$09" + "PAT_MRD",
            "$10" + "PAT_PHONE_NUM",
            "$11" + "ADMISSION_DATE",
            "$12" + "DISCHARGE_DATE",
            "$13" + "PRESC_TABLE_CONTENT",
            "$14" + "CASE_HISTORY",
            "$15" + "FONT_SIZE",
            "$16" + "IP_BILL_DATE",
            "$17" + "IP_BILL_NUM",
            "$18" + "IP_BILL_ITEMS",
            "$19" + "IP_INS_REQUEST"};

    private String mStrDocName = "";
    private String mStrDocRegnNo = "";
    private String mStrDocSpl = "";
    private String mStrDocAccademic = "";
    private String mStrDrugsTable = "";
    private String mStrPatName = "";
    private String mStrPatId = "";
    private String mStrPatDetail = "";
    private String mStrPatAddress = "";
    private String mStrMRD = "";
    private String mDischargeSummary = "";
    private String mStrIPBillDate = "";
    private String mStrIPBillNumber = "";
    private String mStrIPBillItems = "";
    private String mStrIPInsReqestTask = "";

    private String mAdmissionDateStr;
    private String mDischargeDateStr;

    /**
     * Rough row count behind the FONT_SIZE value; processData resets it, and each FONT_SIZE
     * expansion adds to it.
     */
    private int mTotDrugLineCount;
    private InPatientAppointment.IPInsuranceTasks mInsuranceRequestTsk;

    public IPPrintBuilder(Context context) {
        mContext = context;
    }

    public IPPrintBuilder setPatient(Patient mPatient) {
        this.mPatient = mPatient;
        return this;
    }

    /**
     * Unlike the other setters, this one returns nothing, so it cannot be chained.
     */
    public void setInsTask(InPatientAppointment.IPInsuranceTasks request) {
        mInsuranceRequestTsk = request;
    }

    public IPPrintBuilder setAdmissionDate(Date admissionDate) {
        this.mAdmissionDate = admissionDate;
        return this;
    }

    public IPPrintBuilder setDischarge(Date dischargeDate) {
        this.mDischargeDate = dischargeDate;
        return this;
    }

    public IPPrintBuilder setDrugList(List<DrugDetails> drugsList) {
        this.mDrugList = drugsList;
        return this;
    }

    /**
     * The stored text is what code 16 expands to; Utils.getLocalFormattedTime produces it from the
     * given date.
     */
    public IPPrintBuilder setIPBillDate(Date billDate) {
        SimpleDateFormat greenwichDate = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
        greenwichDate.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));
        mStrIPBillDate = Utils.getLocalFormattedTime(billDate);
        return this;
    }

    public IPPrintBuilder setDoctor(Doctor doctor) {
        this.mDoctor = doctor;
        return this;
    }

    /**
     * A null argument keeps the earlier summary (initially ""), so CASE_HISTORY and FONT_SIZE
     * never work on null.
     */
    public IPPrintBuilder setDischargeSummary(String strDisSummary) {
        if (strDisSummary != null){
            mDischargeSummary = strDisSummary.trim();
        }
        return this;
    }

    /**
     * Gets the calendar object of the date specified
     *
     * @param date date of the calendar
     * @return calendar instance
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    private void processData() {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

        // Reset so a repeat build does not carry over counts from an earlier run or from FONT_SIZE
        // expansions.
        mTotDrugLineCount = 0;
        // A null date leaves its string unset; the null that getReplacedCode then returns becomes
        // a single space in the output.
        if (mAdmissionDate != null){
            mAdmissionDateStr = Utils.sdfformat(df,mAdmissionDate);
        }
        if (mDischargeDate != null) {
            mDischargeDateStr = Utils.sdfformat(df, mDischargeDate);
        }

        if (mDoctor != null) {
            mStrDocName = mDoctor.getName();
            mStrDocSpl = mDoctor.getSpeciality();
            mStrDocRegnNo = mDoctor.getRegnNo();
            mStrDocAccademic = mDoctor.getAcademic();
        }

        if (mPatient != null) {
            mStrPatName = mPatient.getName();
            mStrPatAddress = mPatient.getAddress();
            mStrPatId = mPatient.getId();
            // The hospital record number becomes the MRD only when it is non-empty; otherwise the
            // earlier value (initially "") stays.
            String hospid = PatientDb.getInstance().getPatientHospID(mPatient.getId());
            if (hospid != null && !hospid.isEmpty())
                mStrMRD = hospid;

            // The text goes straight into the HTML, so &nbsp; renders as a space between gender
            // and age.
            mStrPatDetail = mPatient.getGender() + ", &nbsp; " +
                    Utils.getAgeInStrings(mPatient.getDob());
            mStrPatPhoneNum = mPatient.getPhone();
        }

        if (mDrugList != null && mDrugList.size() > 0) {
            StringBuilder drugStr = new StringBuilder();
            mTotDrugLineCount = mDrugList.size();
            List<DrugDetails.Schedule> schedList;
            int slNo = 1;
            for (DrugDetails drug : mDrugList) {
                schedList = drug.getSchedule();
                // A bracketed part moves to its own line inside rfs tags: "Drug (500 mg)" becomes
                // "Drug <br><rfs>(500 mg)</rfs>".
                String drugName = drug.getName().replace("(","<br><rfs>(");
                drugName = drugName.replace(")",")</rfs>");
                LogUtils.d("Raghu11","Drug Name "+ drugName);
                if (schedList != null && schedList.size() > 0) {
                    // The count starts at the number of drugs. A drug with n > 1 schedules adds n
                    // more, so 3 drugs where one has 2 schedules give 3 + 2 = 5.
                    if (schedList.size() > 1)
                        mTotDrugLineCount += schedList.size();
                    // One table row per schedule, and the first row also carries the numbered name
                    // cell spanning all of them. A drug with no schedules adds no row and takes no
                    // serial number.
                    for (int sInt = 0; sInt < schedList.size(); sInt++) {
                        drugStr.append("<tr>");
                        if (sInt == 0) {
                            drugStr.append("<td rowspan='" + schedList.size() + "'> ");
                            drugStr.append((slNo++) + ". " + drugName + "</td> \n");

                        }
                        drugStr.append("<td> " + schedList.get(sInt).getFrequency() + "</td> \n");
                        drugStr.append("<td> " + schedList.get(sInt).getDuration() + "</td> \n");
                        drugStr.append("</tr> \n");
                    }
                }
            }
            mStrDrugsTable = drugStr.toString();
        }
    }

    /**
     * Builds an insurance cost-estimate block: the date and remarks as bold text, then a table
     * with one row per task giving its description and estimated cost.
     */
    String buildInsRequestTaskHTML(InPatientAppointment.IPInsuranceTasks request) {
        StringBuilder insTaskStr = new StringBuilder();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        //Header
        insTaskStr.append("Date: <b> " +
                Utils.sdfformat(df, request.getDate()) + "</b>");
        insTaskStr.append("<br><br>Description:<b>"+request.getRemarks()+"</b><br><br>");
        //Table
        insTaskStr.append("<table style=\"width:100%\">\n" +
                "  <caption><b><font  size=2 color=\"blue\"> COST ESITMATE </b></font><br>");
        insTaskStr.append("<th>Description</th>\n");
        insTaskStr.append("<th>Estimated Cost</th>\n");
        for (InPatientAppointment.IPInsTask task : request.getTask()) {
            insTaskStr.append("<tr>");
            insTaskStr.append("<td>" + task.getDescription() + "</td> \n");
            insTaskStr.append("<td>" + task.getEstimatedCost() + "</td> \n");
            insTaskStr.append("</tr>");
        }
        insTaskStr.append("</table><br>\n");

        return insTaskStr.toString();
    }
    private String loadContentForDischargeSummary() {
        Resources res = mContext.getResources();
        String hospitalId = IPUtils.getIPHospId();
        /* Get the discharge print from local DB*/
        PrintTemplate template =
                PatientDb.getInstance()
                        .getMR_Template("ANY", hospitalId, "DISCHARGE_SUMMARY_PRINT_TEMPLATE");
        // A template that is null or only whitespace counts as absent.
        if (template != null &&
                template.getTemplate() != null &&
                !template.getTemplate().trim().isEmpty())
           return loadContentFromString(template.getTemplate());
        else{
            // Asks for the template list to be refreshed; this call still renders with the bundled
            // default.
            Utils.refreshTemplateListFromServer(mContext,false);
            //Local DB template absent, load default template
            InputStream bodyStream = res.openRawResource(R.raw.discharge_summary);
            return loadContent(bodyStream);
        }
    }

    /**
     * Load HTML from file
     *
     * @param is stream to load
     * @return content of the HTML file
     */
    private String loadContent(InputStream is) {
        LogUtils.d("IPPrintBuilder", "Loading HTML content");
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder buf = new StringBuilder();
        String str;

        try {
            while (((str = reader.readLine()) != null)) {
                // Only the first "$" of a line is read, so a line should hold one placeholder
                // code; every copy of that code in the line is replaced.
                int Sindex = str.indexOf("$");
                if (Sindex != -1) {
                    int str1 = Sindex + 1;
                    int str2 = Sindex + 3;
                    int code = 0;
                    try {
                        // The two characters after "$" give the code; for example, "$07PAT_DETAIL"
                        // yields 7.
                        code = Integer.parseInt(str.substring(str1, str2));
                    } catch (Exception e) {
                        LogUtils.d("Raghu1", str.replace(str.substring(Sindex, str2), ""));
                        continue;
                    }
                    String rSym = getReplacedCode(code);
                    if (rSym == null)
                        rSym = " ";
                    // Codes above 90 handle only "$99_BASE_DIR", which becomes the external
                    // storage path.
                    if (code > 90) {
                        str = str.replace("$99_BASE_DIR", "" + Environment.getExternalStorageDirectory());
                    } else
                        str = str.replace(TEMPLATE_CODES[code], rSym);
                }
                // readLine drops line breaks, so the lines are joined with none.
                buf.append(str);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception opening file " + e);
            e.printStackTrace();
        } finally {
            try {
                // Closing the reader also closes the wrapped resource stream.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        LogUtils.d("Raghu4", "DONE loading HTML." + buf.toString());
        // convert to string
        return buf.toString();
    }
    private String loadContentFromString(String body) {
        int loopCount = 0;
        // Unlike loadContent, this walks every "$" in the whole body, not just the first one per
        // line.
        int Sindex = body.indexOf("$");
        while (Sindex != -1) {
            // Stops after 500 passes. A value that itself contains "$" can make a "$" match again.
            if (loopCount++ > 500) {
                LogUtils.d("Raghu44", " Exiting out of safe check");
                LogUtils.d("Raghu44", body);
                break;
            }
            int str1 = Sindex + 1;
            int str2 = Sindex + 3;
            int code = 0;
            try {
                code = Integer.parseInt(body.substring(str1, str2));
            } catch (Exception e) {
                // Drops the "$" and up to two following characters wherever that same text
                // appears. Math.min keeps substring inside the body when "$" is near the end.
                body = body.replace(body.substring(Sindex, Math.min(str2, body.length())), "");
                LogUtils.d("Raghu44", body);
                Sindex = body.indexOf("$");
                continue;
            }
            String rSym = getReplacedCode(code);
            if (rSym == null)
                rSym = " ";
            String prevBody = body;
            if (code > 90) {
                body = body.replace("$99_BASE_DIR", "" + Environment.getExternalStorageDirectory());
            } else if (code >= 0 && code < TEMPLATE_CODES.length)
                body = body.replace(TEMPLATE_CODES[code], rSym);
            // After a change the scan restarts from the beginning, because the inserted text
            // shifts positions. When nothing changed (a code from 20 to 90, a negative code, or
            // placeholder text that does not match), the scan moves past this "$", so the loop
            // still advances.
            Sindex = body.equals(prevBody) ? body.indexOf("$", Sindex + 1) : body.indexOf("$");
        }
        return body;
    }

    /**
     * Codes without a case, including NO_SYMBOL, return null, which both loaders turn into a
     * single space.
     */
    private String getReplacedCode(int code) {
        switch (code) {
            case PAT_NAME:
                return mStrPatName.toUpperCase();
            case PAT_ID:
                return mStrPatId;
            case PAT_ADDRESS:
                return mStrPatAddress;
            case PAT_PHONE_NUM:
                return mStrPatPhoneNum;
            case PAT_DETAIL:
                return mStrPatDetail;
            case PRESC_TABLE_CONTENT:
                return mStrDrugsTable;
            case DOC_NAME:
                return mStrDocName.toUpperCase();
            case DOC_SPL:
                return mStrDocSpl;
            case DOC_ACCADEMIC:
                return mStrDocAccademic;
            case DR_REGN_NO:
                return mStrDocRegnNo;
            case CASE_HISTORY:
                return mDischargeSummary;
            case ADMISSION_DATE:
                return mAdmissionDateStr;
            case DISCHARGE_DATE:
                return mDischargeDateStr;
            case FONT_SIZE:
                // Estimates text lines: the newline-separated lines (split with -1 keeps trailing
                // empty ones) plus one per 60 characters. A 300-character summary of 4 lines gives
                // 4 + 5 = 9. With 5 drug lines the total is 14, and 14 / 4 = 3, so the result is
                // "3".
                int totStrLen = mDischargeSummary.length();
                int totStrLineCount = mDischargeSummary.split("\n", -1).length;
                //60 is taken as the average line length in the history

                totStrLineCount += (totStrLen / 60);
                LogUtils.d("Raghuzz", " new lines in Obser " + totStrLineCount + " Medicine count " + mTotDrugLineCount);
                // This adds into the field itself, so a second $15 in the same template returns a
                // larger value until processData resets the count.
                mTotDrugLineCount += totStrLineCount;
                totStrLineCount = mTotDrugLineCount / 4;
                LogUtils.d("Raghuzz", " mode " + totStrLineCount);

                // Values from 0 to 5 pass through, and anything larger is capped at "5".
                if (totStrLineCount < 6) return totStrLineCount + "";
                else return "5";
            case IP_BILL_DATE:
                return mStrIPBillDate;
            case IP_BILL_NUM:
                return mStrIPBillNumber;
            case IP_BILL_ITEMS:
                return mStrIPBillItems;
            case PAT_MRD:
                return mStrMRD;
            case IP_INS_REQUEST:
                return mStrIPInsReqestTask;

        }
        return null;
    }

    /**
     * processData runs first so that every code expands to the data given through the setters.
     */
    public String DischargeSummaryHTML() {
        processData();
        return loadContentForDischargeSummary();
    }
}
