/*
 * Builds an HTML page that lists a doctor's appointment slots for printing. Callers set the
 * doctor, the appointment and the slots, then call toHTML. processData first fills the string
 * fields from that data. loadContent then reads an HTML template line by line and replaces each $
 * code with the matching field. The template comes from the local template store for the stored
 * hospital, or from a bundled raw resource when none is stored. Fields keep their last values
 * between toHTML calls, so a null doctor, appointment or slot list leaves the earlier text in
 * place.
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
import java.util.List;
import java.util.Locale;

public class AppointmentPrintBuilder {


    private static final String TAG = "AppointmentPrintBuilder";

    Doctor mDoctor;

    /**
     * Unlike the other setters, this one returns void, so it cannot be chained.
     */
    public void setAppointmentSlots(List<DoctorAppointment.Slot> appointmentSlots) {
        mAppointmentSlots = appointmentSlots;
    }

    private List<DoctorAppointment.Slot> mAppointmentSlots;

    public AppointmentPrintBuilder(Context context){
        mContext = context;
    }


    public AppointmentPrintBuilder setDoctor(Doctor doctor){
        mDoctor = doctor;
        return this;
    }

    public AppointmentPrintBuilder setDocAppo(DoctorAppointment appo) {
        mDoctorAppo = appo;
        return this;
    }


    /**
     * These are indexes into TEMPLATE_CODES, and getReplacedCode switches on them, so both must
     * keep the same order.
     */
    final int DOC_NAME = 0;
    final int DOC_SPL = 1;
    final int HOSP_NAME = 2;
    final int HOSP_ADDR = 3;
    final int DATE = 4;
    final int APPOINTMENTS = 5;
    final int TIME_RANGES = 6;



    /**
     * Codes are replaced in this order with plain String.replace. Text inserted for an earlier
     * code is therefore scanned again for the later codes. No code here is a prefix of another.
     */
    final String[] TEMPLATE_CODES = {
            "$DOC_NAME",/*0*/
            "$DOC_SPL",/*1*/
            "$HOSP_NAME",/*2*/
            "$HOSP_ADDR",/*3*/
            "$DATE",/*4*/
            "$APPOINTMENTS",/*5*/
            "$TIME_RANGES"/*6*/
            };

    private String mStrDate = "";
    private String mStrDocName = "";
    private String mStrDocRegnNo = "";
    private String mStrDocSpl = "";
    private String mStrHospName = "";
    private String mStrHospAddr = "";
    private String mStrAppointmentsTable = "";
    private String mStrTimeRanges = "";

    private DoctorAppointment mDoctorAppo;
    private  final Context mContext;


    private void processData() {

        // The date comes from the device clock at build time and is formatted in the default
        // locale.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        mStrDate = dateFormat.format(cal.getTime());

        if (mDoctor != null) {
            // A null name or academic part prints as the word null.
            mStrDocName = mDoctor.getName() + " , " + mDoctor.getAcademic();
            mStrDocSpl = mDoctor.getSpeciality();
            mStrDocRegnNo = mDoctor.getRegnNo();
        }

        // Locale.US keeps AM/PM in English whatever the device language is.
        SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a", Locale.US);

        if (mDoctorAppo != null) {
            mStrHospName = mDoctorAppo.getHospName();
            mStrHospAddr = mDoctorAppo.getHospPlace();

            StringBuilder ranges = new StringBuilder();
            Date tf = mDoctorAppo.getTimeFrom();
            Date tt = mDoctorAppo.getTimeTo();

            // A range needs both ends; otherwise the fixed label is printed.
            if (tf != null && tt != null){

                ranges.append("[ " + timeFormatter.format(tf) + " - " + timeFormatter.format(tt) + " ] ");
            }
            else {
                ranges.append("[ Not by bookings ] ");
            }
            mStrTimeRanges = ranges.toString();
        }

        // A stored count of 0 counts as unset and falls back to 4 columns.
        int colsPerRow = LocalStorage.getInstance().getPrintLocalOptions().getAppointmentListColCount();

        colsPerRow = (colsPerRow == 0) ? 4 : colsPerRow;
        if (mAppointmentSlots != null && mAppointmentSlots.size() > 0){
            StringBuilder apps = new StringBuilder();
            int mod = 0;

            // The header row has one Patient cell per column.
            apps.append("<tr>");
            for (int i=0;i<colsPerRow;i++){
                apps.append("<th>" + " Patient " + "</th>");
            }
            apps.append("</tr>");

            for (DoctorAppointment.Slot atime : mAppointmentSlots){

                // mod counts the cells written so far. A row opens before cells 1, cols+1,
                // 2*cols+1 and so on, and closes after every cols-th cell. With 4 columns and 6
                // slots, rows open before slots 1 and 5 and close after slot 4.
                if (mod%colsPerRow == 0){
                    apps.append("<tr>");
                }
                mod++;

                // Free-text values pass through htmlText, so markup characters in them print as
                // literal text.
                apps.append("<td>" + " <b>" + htmlText(Utils.ToUpperCase(atime.getPatName())) + "</b>" + "<br> " +
                        atime.getPatId() + ", " +
                        atime.getPatGender() + ", " +
                        Utils.getAgeInStrings(atime.getPatDOB()) + "<br> " +
                        "Ph: " + htmlText(atime.getPatPhone()) + "<br> ");
                if (atime.getPatAddress() != null && !atime.getPatAddress().isEmpty()) {
                    apps.append(htmlText(atime.getPatAddress()) + "<br> ");
                }
                if (atime.getPatNotes() != null && !atime.getPatNotes().isEmpty()) {
                    apps.append("Note: " + htmlText(atime.getPatNotes()) + "<br> ");
                }

                apps.append("<b>TOKEN: " + atime.getSlotNum() + "</b><br> ");
                apps.append("Status: ");
                // A consulted time takes precedence over a scheduled time. Consult type review is
                // labelled free, and any other or null type is labelled paid.
                if (atime.getConsultedTime() != null) {
                    if (atime.getConsultType() != null && atime.getConsultType().equals("review"))
                        apps.append("DONE(FREE CONSULTAION): " + timeFormatter.format(atime.getConsultedTime()));
                    else
                        apps.append("DONE(PAID CONSULATION): " + timeFormatter.format(atime.getConsultedTime()));
                }
                else if (atime.getScheduledTime() != null)
                    apps.append("PENDING: " + timeFormatter.format(atime.getScheduledTime()));
                else
                    apps.append("PENDING: NA");

                if (mDoctor != null)
                    apps.append("<br>( " + Utils.ToUpperCase(mDoctor.getName()) + ")");

                apps.append("<br><br>" +
                                "<br></td>"
                );
                if (mod%colsPerRow == 0)
                    apps.append("</tr>");
            }
            mStrAppointmentsTable = apps.toString();
        }
    }

    private String loadContent()
    {
        LogUtils.d(TAG, "Loading HTML content");
        Resources res = mContext.getResources();
        InputStream table = null;
        Doctor.Hospital hosp = LocalStorage.getInstance().getDoctorsHospital();
        LocalStorage.getInstance().getDoctor();

        // hosp is dereferenced here, so a stored hospital is required.
        PrintTemplate tmplate = PatientDb.getInstance().getMR_Template("ANY", hosp.getHospId(), "APPOINTMENT_LIST_PRINT_TEMPLATE");
        // A missing or blank stored template asks Utils to refresh the template list from the
        // server. This build uses the bundled raw template.
        if (tmplate == null || tmplate.getTemplate() == null || tmplate.getTemplate().trim().isEmpty()){
            Utils.refreshTemplateListFromServer(mContext, false);
            table = res.openRawResource(R.raw.appointments);
        }
        else {
            // getBytes and the InputStreamReader below both use the platform default charset, so
            // the text decodes the same way it was encoded.
            table = new ByteArrayInputStream(tmplate.getTemplate().getBytes());
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(table));
        String line = "";
        StringBuilder result = new StringBuilder();
        try {
            // Lines are appended without separators, so the template's line breaks do not appear
            // in the output.
            while (true){
                line = br.readLine();
                if (line == null) break;

                // Lines without a $ skip the replacement pass.
                if (line.indexOf("$") != -1){
                    for (int i=0; i< TEMPLATE_CODES.length; i++){
                        line = line.replace(TEMPLATE_CODES[i],getReplacedCode(i));
                    }
                }
                result.append(line);
            }
        } catch (Exception exception) {
            LogUtils.e(TAG, "Exception opening file " + exception);
            exception.printStackTrace();
        }
        finally
        {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogUtils.d(TAG,"DONE loading HTML.");
        return result.toString();
    }

    /**
     * String.valueOf turns null into the word null before escaping, so a missing value prints as
     * that word.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * An index outside 0 to 6 gives an empty string.
     */
    private String getReplacedCode(int codeIndex){
        String text = "";
        switch (codeIndex){
            case DOC_NAME:
                text = mStrDocName;
                break;
            case DOC_SPL:
                text = mStrDocSpl;
                break;
            case HOSP_NAME:
                text = mStrHospName;
                break;
            case HOSP_ADDR:
                text = mStrHospAddr;
                break;
            case DATE:
                text = mStrDate;
                break;
            case APPOINTMENTS:
                text = mStrAppointmentsTable;
                break;
            case TIME_RANGES:
                text = mStrTimeRanges;
                break;

        }
        return text;
    }

    /**
     * processData has to run first so that the fields hold current text before the codes are
     * replaced.
     */
    public String toHTML(){
        processData();
        String content = loadContent();
        return content;
    }
}
