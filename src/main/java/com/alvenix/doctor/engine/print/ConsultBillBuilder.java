/*
 * Fills a consultation fee receipt HTML template with patient, fee, doctor and hospital details.
 * Callers set a slot and a doctor appointment through the chained setters, then call toHTML.
 * toHTML first copies and HTML-escapes those inputs into string fields, then streams a template
 * and replaces each $NN placeholder with the field chosen by its two-digit index. The template
 * comes from Utils.getTemplate if that returns a stream, otherwise from a non-blank database
 * template for the doctor's hospital, otherwise from the bundled raw resource. The string fields
 * persist between calls, so a reused builder given a null input keeps the earlier values.
 */
package com.alvenix.doctor.engine.print;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.DoctorAppointment;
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
import java.util.Locale;

/**
 *
 * Builds the HTML display for a consultation fee receipt.
 * Takes the appointment slot and doctor appointment and creates something presentable.
 */
public class ConsultBillBuilder {
    private static final String TAG = "ConsultBillBuilder";

    /**
     * Used here only to reach resources and to request a template refresh.
     */
    private final Context mContext;
    // Inputs from caller.
    DoctorAppointment.Slot mSlot;
    DoctorAppointment mDoctorAppo;
    // all items of following are sequential and is used to replace template elements.
    //      e.g. " $01DOC_SPL" in template will be replaced by position 1.
    final int DOC_NAME = 0;
    /**
     * These indices are constant variables, being final with constant initializers, which is what
     * lets getReplacedCode use them as case labels; each must equal the two digits in its
     * TEMPLATE_CODES entry.
     */
    final int DOC_SPL = 1;
    final int PAT_NAME = 2;
    final int CONS_DATE = 3;
    final int CONS_FEES = 4;
    final int PAT_ID = 5;
    final int PAT_DETAIL = 6;
    final int PAT_ADDRESS = 7;
    final int REG_FEES = 8;
    final int HOSP_NAME = 9;
    final int HOSP_PLACE = 10;
    final int TOTAL_FEES = 11;
    final int TOKEN = 12;
    final int CONS_FEE_ONLINE = 13;
    final int FEE_TYPE = 14;
    /**
     * Each code is $, then a two-digit index equal to its array position, then a name; loadContent
     * relies on that match to find the code from the digits alone.
     */
    final  String [] TEMPLATE_CODES = {
            "$00DOC_NAME", "$01DOC_SPL", "$02PAT_NAME", "$03CONS_DATE",
            "$04CONS_FEE" , "$05PAT_ID" , "$06PAT_DETAIL", "$07PAT_ADDRESS",
            "$08REG_FEE" , "$09HOSP_NAME" , "$10HOSP_PLACE", "$11TOTAL_FEE" ,
            "$12TOKEN" , "$13CONS_FEE_ONLINE", "$14FEE_TYPE"
    };
    // Temp variables that will be used to get replace into template.
    private String mStrDate = "";
    /**
     * Fields start empty, so a placeholder whose input was never set is replaced by nothing rather
     * than left in the output.
     */
    private String mStrDocName = "";
    private String mStrDocSpl = "";
    private String mStrPatName = "";
    private String mStrPatId = "";
    private String mStrPatDetail = "";
    private String mStrPatAddress = "";
    private String mStrConsFees = "";
    private String mStrRegFees = "";
    private String mStrTotalFees = "";
    private String mStrHospName = "";
    private String mStrHospPlace = "";
    private String mStrToken="";
   private String mStrConsFeesOnline="";

    public ConsultBillBuilder(Context context) {
        mContext = context;
    }

    /**
     * Setters only store the reference and return this for chaining; nothing is validated until
     * toHTML.
     */
    public ConsultBillBuilder setSlot(DoctorAppointment.Slot slot) {
        this.mSlot = slot;
        return this;
    }

    public ConsultBillBuilder setDoctorAppointment(DoctorAppointment doctorAppointment) {
        this.mDoctorAppo = doctorAppointment;
        return this;

    }

    public static Calendar getCalendar(Date patDOB) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTime(patDOB);
        return calendar;
    }

    /**
     * Reads only the inputs that are set: with no slot, the patient, date and fee fields keep
     * their previous values, and with no appointment, the doctor and hospital fields do.
     */
    private void processData() {
        // Process values to update member variables.
        if (mSlot != null) {
            // Data from slot.
            SimpleDateFormat defaultDF = new SimpleDateFormat("dd/MM/yyyy");
            // The receipt date prefers the consulted time, then the scheduled time, then the
            // current moment; dd/MM/yyyy pads day and month, so day 5 of month 3 starts with
            // 05/03/.
            if(mSlot.getConsultedTime() != null) mStrDate = defaultDF.format(mSlot.getConsultedTime());
            else if (mSlot.getScheduledTime() != null) mStrDate = defaultDF.format(mSlot.getScheduledTime());
             else mStrDate = defaultDF.format(Calendar.getInstance().getTime());
            // escapeHtml passes null through, and a null here makes loadContent leave that
            // placeholder unreplaced in the output.
            mStrPatName = escapeHtml(mSlot.getPatName());
            mStrPatAddress = escapeHtml(mSlot.getPatAddress());
            mStrPatId = escapeHtml(mSlot.getPatId());
            // &nbsp; is appended outside escapeHtml so it stays an entity and renders as a
            // non-breaking space between gender and age.
            mStrPatDetail = escapeHtml(String.valueOf(mSlot.getPatGender())) + ", &nbsp; "
                    + escapeHtml(String.valueOf(Utils.getAgeInStrings(mSlot.getPatDOB())));
            mStrConsFees = mSlot.getBillConsFees() + "";
            mStrRegFees = mSlot.getBillRegFees() + "";
            mStrConsFeesOnline = mSlot.getConsFeesApp() + "";
            // The total is the numeric sum of the consultation, registration and online fees,
            // converted to text afterwards; for example, fees of 300, 50 and 20 total 370.
            mStrTotalFees =(mSlot.getBillConsFees() + mSlot.getBillRegFees() + mSlot.getConsFeesApp()) + "";
       mStrToken=(mSlot.getSlotNum()) + "";
        }
        if (mDoctorAppo != null) {
            // Data from DoctorAppointment.
            mStrDocName = escapeHtml(mDoctorAppo.getDocName() +", "+ mDoctorAppo.getDocSpeciality());
            mStrHospName = escapeHtml(mDoctorAppo.getHospName());
            mStrHospPlace = escapeHtml(mDoctorAppo.getHospPlace());
        }

    }

    /**
     * TextUtils.htmlEncode escapes characters such as <, >, & and quotes; a null input returns
     * null, not an empty string.
     */
    private static String escapeHtml(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * Picks the template source, then rewrites each line's placeholders and joins the lines.
     */
    private String loadContent() {
        LogUtils.d(TAG, "Loading HTML content");
        Resources res = mContext.getResources();

        LocalStorage.getInstance().getNurse();
        // Source precedence is the Utils.getTemplate stream, then the database template for the
        // doctor's hospital, then the raw resource.
        InputStream is = Utils.getTemplate("consult_fee_receipt");

        if (is == null) {
             //look for doctors print template in db
            Doctor.Hospital hospital = LocalStorage.getInstance().getDoctorsHospital();
            LocalStorage.getInstance().getDoctor();
            PrintTemplate pt = PatientDb.getInstance().getMR_Template("ANY", hospital.getHospId(),
                    "CONSULTATION FEE RECEIPT_PRINT_TEMPLATE");
            // A template made only of whitespace counts as absent; getBytes and the
            // InputStreamReader below both use the platform default charset.
            if (pt != null && pt.getTemplate() != null && !pt.getTemplate().trim().isEmpty())
                is = new ByteArrayInputStream(pt.getTemplate().getBytes());
            else {
                // With no usable stored template, a refresh from the server is requested before
                // the code falls back to the bundled receipt layout.
                Utils.refreshTemplateListFromServer(mContext, false);
                is = res.openRawResource(R.raw.consult_fee_receipt);
            }
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder b = new StringBuilder();
        String line;
        try {
            int replaceInt;
            while ((line = reader.readLine()) != null) {
                // Visits each $ in turn; a $ that does not start a known code is skipped, and the
                // search resumes one character later.
                int pos = line.indexOf("$");
                while (pos != -1) {
                    int next = pos + 1;
                    // The two digits after "$" give the template code index.
                    replaceInt = -1;
                    // The bounds check keeps substring inside the line, so a $ in the last two
                    // characters is never parsed.
                    if (pos + 3 <= line.length()) {
                        try {
                            // At "$04CONS_FEE" the digits "04" parse to 4; non-numeric text throws
                            // and is treated as no code.
                            replaceInt = Integer.parseInt(line.substring(pos + 1, pos + 3));
                        } catch (NumberFormatException ignored) {
                            replaceInt = -1;
                        }
                    }
                    // The whole indexed code must appear at pos, so "$04" followed by other text
                    // is left alone; a null replacement also leaves the placeholder untouched.
                    if (replaceInt >= 0 && replaceInt < TEMPLATE_CODES.length
                            && line.startsWith(TEMPLATE_CODES[replaceInt], pos)
                            && getReplacedCode(replaceInt) != null) {
                        String replaced = getReplacedCode(replaceInt);
                        line = line.substring(0, pos) + replaced
                                + line.substring(pos + TEMPLATE_CODES[replaceInt].length());
                        // Scanning resumes after the inserted text, so a $ inside inserted data is
                        // never taken as a placeholder; for example, replacing the 11-character
                        // "$04CONS_FEE" at position 10 with "370" resumes the search at 13.
                        next = pos + replaced.length();
                        LogUtils.d("Alex53", line+" num= "+ replaceInt+" template code ="+TEMPLATE_CODES[replaceInt]+ " replace code "+getReplacedCode(replaceInt));
                    }
                    pos = line.indexOf("$", next);
                }
                // readLine strips line terminators, so template lines are joined without newlines.
                b.append(line);
            }

        } catch (Exception e) {
            // Any read or substitution failure is logged, and the HTML gathered up to that point
            // is still returned.
            LogUtils.e(TAG, "Exception opening file " + e);
            e.printStackTrace();
        } finally {
            try {
                // Closing the reader also closes the underlying template stream, on both success
                // and failure.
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
        // Every index from 0 to 14 has a case; the trailing empty string only covers other values,
        // which loadContent's bounds check already excludes.
        switch (replaceCode) {
            case DOC_NAME:
                return mStrDocName;
            case DOC_SPL:
                return mStrDocSpl;
            case PAT_NAME:
                return mStrPatName;
            case CONS_DATE:
                return mStrDate;
            case PAT_ID:
                return mStrPatId;
            case PAT_DETAIL:
                return mStrPatDetail;
            case HOSP_NAME:
                return mStrHospName;
            case HOSP_PLACE:
                return mStrHospPlace;
            case CONS_FEES:
                return mStrConsFees;
            case REG_FEES:
                return mStrRegFees;
            case PAT_ADDRESS:
                return mStrPatAddress;
            case TOTAL_FEES:
                return mStrTotalFees;
            case TOKEN:
                return mStrToken;
            case CONS_FEE_ONLINE:
                return mStrConsFeesOnline;
            case FEE_TYPE:
                // The fee type is a fixed label and is not taken from the slot.
                return "Registraion Fees";
        }
        return "";
    }

    /**
     * Converts the given data into a HTML presentable form.
     */
    public String toHTML() {
        // processData must run before loadContent, because substitution reads the string fields it
        // fills.
        processData();
        return  loadContent();
    }
}
