/*
 * Static helpers for the doctor app that talk to the server, fill the local PatientDb and
 * LocalStorage, and build HTML and PDF output for printing and sharing. Network helpers look up an
 * endpoint in NetworkConstants.urlMap, send it through NetworkManager, decode the JSON reply with
 * Gson and report through an IAsyncResponse callback, so any boolean they return says nothing
 * about the server's answer. Sync helpers write downloaded appointments, patients, drugs and
 * medicines to PatientDb off the UI thread, then close the progress dialog and report "DONE".
 * Three static fields are shared by every caller: one progress dialog, the messaging package name
 * in whatsAppURI, and the cached advanceSettings.
 */
package com.alvenix.doctor.engine.util;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.ConfirmDialog;
import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertInputDialogGeneral;
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.alert.AlertSimpleDialog;
import com.alvenix.doctor.chat.PatientChatCreateSessionActivity;
import com.alvenix.doctor.consultation.PatientConsultActivity;
import com.alvenix.doctor.engine.AppointmentManager;
import com.alvenix.doctor.engine.DrugManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.UserProfileManager;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.DrugRef;
import com.alvenix.doctor.engine.data.HospPatCredit;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.data.PatientLabTestRef;
import com.alvenix.doctor.engine.data.PharmacyMedicine;
import com.alvenix.doctor.engine.data.PrintTemplate;
import com.alvenix.doctor.engine.data.SyncTimer;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.PatientResponse;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.print.HTMLPrinter;
import com.alvenix.doctor.engine.print.PrescriptionPrintBuilder;
import com.alvenix.doctor.engine.print.PrintOptions;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.engine.sync.PatientLabTestSyncService;
import com.alvenix.doctor.medicalreport.MedicalReportActivity;
import com.alvenix.doctor.medicalreport.PatMedicalReport;
import com.alvenix.doctor.mypatients.AppointmentHistoryActivity;
import com.alvenix.doctor.mypatients.PatientRechargeActivity;
import com.alvenix.doctor.settings.AdvanceSettings;
import com.alvenix.doctor.splash.RegistrationActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are static; only takeImageOrig, resizeBitmap and savebitmapWorking need an instance,
 * and every other member is reached through the class.
 */
public class Utils {
    /**
     * The one progress dialog shared by all callers. showProgressDialog replaces it,
     * dismissProgressDialog closes it and sets it to null, and the sync helpers dismiss it when
     * their work ends, so two overlapping syncs share and close the same dialog.
     */
    private static ProgressDialog dlgProgress;
    /**
     * Package name of the messaging app used by sendWhatsAppTo and sendFileThruWhatsAppTo, read
     * once when the class loads. setDefaultMessage rereads it after the user saves, so a change
     * stored in LocalStorage by other code is not seen here until then.
     */
    private static String whatsAppURI= LocalStorage.getInstance().getWhatsAppURI();

    /**
     * Read when the class loads and again by getPharmaMedicine. Other changes to the stored
     * advanced settings are not seen by the pharmacy and dental code here until then.
     */
    static AdvanceSettings advanceSettings = LocalStorage.getInstance().getAdvanceSettings();

    /**
     * Maps the first three characters of id to a city name, e.g. "KCH1234" gives "Kochi". An id of
     * three characters or fewer, a null id, or an unlisted prefix falls through to the location of
     * the stored hospital, and a null or blank location becomes "KERALA".
     */
    public static String getLocation(String id){
        if (id!=null && id.length()>3) {
            String city = id.substring(0, 3);
            if (city.equals("BNG"))
                return "Bangalore";
            if (city.equals("MLP"))
                return "Malappuram";
            if (city.equals("CHN"))
                return "Chennai";
            if (city.equals("KCH"))
                return "Kochi";
            if (city.equals("CHN"))
                return "Chennai";
            if (city.equals("PGT"))
                return "Palakkad";
            if (city.equals("TCR"))
                return "Trichur";
            if (city.equals("ALZ"))
                return "Alapuzha";
            if (city.equals("CLT"))
                return "Calicut";
            if (city.equals("TVM"))
                return "Trivandrum";
        }
        // Reached for null or short ids and for any prefix not matched above.
        String location = LocalStorage.getInstance().getHospital().getLocation();
        if (location==null || location.trim().isEmpty()){
            location= "KERALA";
        }
        return location;
    }

    public static void sendSmsMsgFnc(Activity activity, String smsNumber, String smsMsg) {
    }

    /**
     * Opens a messaging app on a new message to phnoneNo with smsMsg already in the body.
     * requestPermissions does not wait for the user's answer, so the intent is sent whether or not
     * the six permissions are granted; the answer arrives later in the activity's
     * onRequestPermissionsResult with request code 1.
     */
    public static void launchSMS(Activity activity, String phnoneNo, String smsMsg){
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    },
                    1);
        }
        // The smsto: scheme with ACTION_SENDTO limits the handlers to messaging apps, and
        // "sms_body" is the extra they read for the prefilled text.
        Uri smsUri = Uri.parse("smsto:"+phnoneNo);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
        smsIntent.putExtra("sms_body", smsMsg);
        activity.startActivity(smsIntent);
    }

    /**
     * Places a call straight away with ACTION_CALL rather than opening the dialer. It asks for the
     * same six permissions as launchSMS without waiting; if CALL_PHONE is not yet granted,
     * startActivity throws a SecurityException, which the catch turns into a long toast.
     */
    public static void launchCallingApp(Activity activity, String phnoneNo){
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    },
                    1);
        }
        try{
            Intent i = new Intent(Intent.ACTION_CALL);
            i.setData(Uri.parse("tel:" + phnoneNo));
            activity.startActivity(i);
        }
        catch(Exception e){
            Toast.makeText(activity,"Call Permission to be enabled for this feature",Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Returns true when a package with the given name is installed, by asking PackageManager for
     * its info; NameNotFoundException means it is absent. The uri parameter is a package name,
     * such as the value held in whatsAppURI.
     */
    public static boolean whatsappInstalledOrNot(Activity activity, String uri) {
        PackageManager pm = activity.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

    /**
     * Fetches all print templates for the doctor and hospital from endpoint 56, passing both ids
     * in the query string with an empty JSON body. On success the "data" array becomes a List of
     * PrintTemplate given to onResponse; a reply without that array gives onError(-1, ...). The
     * method returns true at once, before any reply.
     */
    public static boolean getPrintTemplateAll(String hospId, String docId, final IAsyncResponse callback){
        NetworkManager networkManager = NetworkManager.getInstance();

        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(56);

        final Gson gson = new Gson();

        String urlParam = "?docId=" + docId + "&hospId=" + hospId;

        JSONObject jsonObject = new JSONObject();
        networkManager.request(urlParams.url + urlParam, urlParams.method, null, jsonObject,
                urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        LogUtils.d("Sam","JSON :"+obj.toString());
                        try {
                            JSONArray jArray = obj.getJSONArray("data");

                            // A plain Gson with no date format is used here, unlike the uploads
                            // below, so date fields in PrintTemplate, if any, are parsed with
                            // Gson's defaults.
                            List<PrintTemplate> printTemplates = gson.fromJson(jArray.toString(), new TypeToken<List<PrintTemplate>>() {}.getType());
                            callback.onResponse(printTemplates);

                        } catch (JSONException e) {
                            callback.onError(-1, e.toString());
                            e.printStackTrace();
                        }

                    }
                    @Override
                    public void onError(int status, String message) {
                        callback.onError(status,message);
                    }
                });
        return true;
    }

    /**
     * Uploads one template to endpoint 55. The template is serialised with the app's date format
     * and rebuilt as a JSONObject because NetworkManager takes a JSONObject body. A reply whose
     * "status" is 200 yields onResponse("Success"); any other status gives onError(status,
     * "Error"). If the payload cannot become a JSONObject, no request is sent and the callback is
     * not called, though true is still returned.
     */
    public static boolean setPrintTemplate(PrintTemplate pt, final IAsyncResponse callback){

        NetworkManager networkManager = NetworkManager.getInstance();

        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(55);

        Gson gson = new GsonBuilder().setDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ).create();
        String payload = gson.toJson(pt);

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(payload);

            networkManager.request(urlParams.url, urlParams.method, null, jsonObj,
                    urlParams.tag, new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject obj) {
                            LogUtils.d("Sam","JSON :"+obj.toString());
                            try {
                                int status = obj.getInt("status");
                                if (status == 200){
                                    callback.onResponse("Success");
                                }else{
                                    callback.onError(status, "Error");
                                }
                            } catch (JSONException e) {
                                callback.onError(-1, e.toString());
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onError(int status, String message) {
                            LogUtils.d("Devz","setPrintTemplate in server error  "+message);
                            callback.onError(status,message);
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Uploads a medical report to endpoint 70 and hands back the server's copy, decoded from
     * "data" with the same date format used to send it. The status value is read but not compared;
     * getInt still throws when "status" is missing, which sends the caller onError(-1, ...).
     */
    public static boolean saveMedicalReportInServer(PatMedicalReport report, final IAsyncResponse callback){

        NetworkManager networkManager = NetworkManager.getInstance();

        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(70);

        Gson gson = new GsonBuilder().setDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ).create();
        String payload = gson.toJson(report);

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(payload);

            networkManager.request(urlParams.url, urlParams.method, null, jsonObj,
                    urlParams.tag, new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject obj) {
                            LogUtils.d("Sam","JSON :"+obj.toString());
                            try {
                                obj.getInt("status");
                                JSONObject jObj = obj.getJSONObject("data");
                                PatMedicalReport rep = gson.fromJson(jObj.toString(), new TypeToken<PatMedicalReport>() {}.getType());
                                callback.onResponse(rep);
                            } catch (JSONException e) {
                                callback.onError(-1, e.toString());
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onError(int status, String message) {
                            LogUtils.d("Devz","setPrintTemplate in server error  "+message);
                            callback.onError(status,message);
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Reads the whole stream line by line with the platform default charset and joins the lines
     * with '\n', so "a\r\nb" becomes "a\nb\n", with a newline after the last line too. The stream
     * is closed in the finally block, and on a read error the text read so far is returned.
     * inputStreamToString differs: it keeps line endings and decodes as UTF-8.
     */
    public static String convertStreamToString(java.io.InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * The six template type keys every doctor is expected to have; refreshTemplateListFromServer
     * compares them with the stored types, and CreateMissingTemplate turns each missing key into
     * an upload. Only the prescription key is per doctor, built as docId +
     * "_PRESCRIPTION_PRINT_TEMPLATE".
     */
    public static List<String> getDefaultTempList(){

        List<String> tList = new ArrayList<>();
        tList.add(LocalStorage.getInstance().getDoctor().getDocId()+"_PRESCRIPTION_PRINT_TEMPLATE");
        tList.add("CONSULTATION FEE RECEIPT_PRINT_TEMPLATE");
        tList.add("MEDICAL_CERTIFICATE_TEMPLATE");
        tList.add("LABTEST_PRINT_TEMPLATE");
        tList.add("LABTEST_RECEIPT_PRINT_TEMPLATE");
        tList.add("APPOINTMENT_LIST_PRINT_TEMPLATE");
        return tList;
    }

    /**
     * Dispatches a key from getDefaultTempList to the method that uploads its bundled raw
     * template. The prescription key depends on the doctor id, so it is tested before the switch,
     * whose cases must be constants; a key matching nothing does nothing.
     */
    public static void CreateMissingTemplate(String med, Context context){
        if (med.equals(LocalStorage.getInstance().getDoctor().getDocId()+"_PRESCRIPTION_PRINT_TEMPLATE")) {
            addPrescriptionTemplate(context);
            return;
        }
        switch (med) {
            case "LABTEST_PRINT_TEMPLATE":
                addLabReportTemplate(context);
                break;
            case "LABTEST_RECEIPT_PRINT_TEMPLATE":
                addLabReceiptTemplate(context);
                break;
            case "CONSULTATION FEE RECEIPT_PRINT_TEMPLATE":
                addConsulationFeeRecieptTemplate(context);
                break;
            case "MEDICAL_CERTIFICATE_TEMPLATE":
                addMedicalCertificateTemplate(context);
                break;
            case "APPOINTMENT_LIST_PRINT_TEMPLATE":
                addAppointmentListTemplate(context);
                break;
        }
    }

    /**
     * Each add...Template method opens its raw resource and passes it to addTemplate with the
     * owner "ANY", except the prescription template, which is owned by the current doctor's id.
     */
    public static void addAppointmentListTemplate(Context context){
        InputStream stream = context.getResources().openRawResource(R.raw.appointments);
        addTemplate("ANY","APPOINTMENT_LIST_PRINT_TEMPLATE", "Apponitment List Template", stream);
    }

    /**
     * The type built here and the first key in getDefaultTempList must stay the same string, or
     * refreshTemplateListFromServer will treat this template as missing whenever it checks.
     */
    public static void addPrescriptionTemplate(Context context){
        InputStream stream = context.getResources().openRawResource(R.raw.prescription_general);
        String templType = LocalStorage.getInstance().getDoctor().getDocId()+"_PRESCRIPTION_PRINT_TEMPLATE";
        addTemplate(LocalStorage.getInstance().getDoctor().getDocId(), templType,
                LocalStorage.getInstance().getDoctor().getName()+" Prescription Template", stream);
    }

    public static void addConsulationFeeRecieptTemplate(Context context){
        InputStream stream = context.getResources().openRawResource(R.raw.consult_fee_receipt);
        String templType = "CONSULTATION FEE RECEIPT_PRINT_TEMPLATE";
        addTemplate("ANY", templType, "Consultation Fee Template", stream);
    }

    public static void addMedicalCertificateTemplate(Context context){
        InputStream stream = context.getResources().openRawResource(R.raw.medical_certificate);
        String templType = "MEDICAL_CERTIFICATE_TEMPLATE";
        addTemplate("ANY", templType, "Medical Certificate Template", stream);
    }

    public static void addLabReportTemplate(Context context){
        InputStream stream = context.getResources().openRawResource(R.raw.labtest_general);
        String templType = "LABTEST_PRINT_TEMPLATE";
        addTemplate("ANY", templType, "Labtest Template", stream);
    }
    public static void addLabReceiptTemplate(Context context){
        InputStream stream = context.getResources().openRawResource(R.raw.labtest_receipt_general);
        String templType = "LABTEST_RECEIPT_PRINT_TEMPLATE";
        addTemplate("ANY", templType, "Labtest Receipt Template", stream);
    }




        /**
         * Builds a PrintTemplate for the doctor's hospital from a raw resource and hands it to
         * saveTemplate. convertStreamToString reads the resource to the end and closes the stream,
         * so callers need not close it.
         */
        public static void addTemplate(String docId, String templateType, String description, InputStream stream){
        PrintTemplate pt = new PrintTemplate();
        pt.setHospId(LocalStorage.getInstance().getDoctorsHospital().getHospId());
        pt.setDocId(docId);
        pt.setTempType(templateType);
        pt.setDescription(description);
        String sPrescription = convertStreamToString(stream);
        pt.setTemplate(sPrescription);
        saveTemplate(pt);
    }

    /**
     * Stores pt in PatientDb only after the server accepts it, so the local list holds only
     * templates the server took; on error nothing is stored and nothing is reported to the caller.
     */
    public static void saveTemplate(PrintTemplate pt){
        Utils.setPrintTemplate(pt, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                PatientDb.getInstance().addMR_Template(pt);
            }
            @Override
            public void onError(int code, String msg) {
            }
        });
    }

    /**
     * Downloads templates only when PatientDb holds none. With creatNeeded false no default
     * template is uploaded, so an account with no templates on the server stays empty until
     * refreshTemplateListFromServer runs with true.
     */
    public static void loadTemplateList(Context context){
        if (PatientDb.getInstance().medicalTemplateCount()==0) {
            refreshTemplateListFromServer(context, false);
            return;
        }
    }

    /**
     * Pulls every template for the current doctor and hospital into PatientDb. It stops without a
     * word when the doctor, the hospital or either id is missing. With creatNeeded true it then
     * compares the stored template types with getDefaultTempList and uploads a bundled template
     * for each absent type; each upload reaches PatientDb only after the server accepts it.
     */
    public static void refreshTemplateListFromServer(Context context, boolean creatNeeded){
        Doctor doctor = LocalStorage.getInstance().getDoctor();
        Doctor.Hospital hosp = LocalStorage.getInstance().getDoctorsHospital();
        if (doctor==null)
            return;
        if (hosp==null) return; if (hosp.getHospId()==null) return;
        if (doctor.getDocId()==null) return;

        Utils.getPrintTemplateAll(hosp.getHospId(), doctor.getDocId(), new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                List<PrintTemplate> pList = (List<PrintTemplate>) response;
                for (PrintTemplate p : pList){
                    PatientDb.getInstance().addMR_Template(p);
                    LogUtils.d("Devxx", "Template "+p.getDescription()+" Added to DB");
                }
                // The comparison reads the list back from PatientDb after the inserts, so
                // templates stored by earlier runs count as present as well as the ones just
                // downloaded.
                if (creatNeeded) {
                    List<String> myTempList = getDefaultTempList();
                    List<PrintTemplate> myTemplate = PatientDb.getInstance().getAllMR_Templates("");
                    List<String> hasTempList = new ArrayList<>();
                    for (PrintTemplate pt : myTemplate) {
                        hasTempList.add(pt.getTempType());
                    }
                    for (String m : myTempList) {
                        if (!hasTempList.contains(m)) {
                            CreateMissingTemplate(m, context);
                        }
                    }
                }
            }
            @Override
            public void onError(int code, String msg) {
            }
        });
    }

    /**
     * Looks up a patient's credit at the hospital through endpoint 57, with hospId and patPhone in
     * the query string and no body. Only status 200 produces onResponse with a HospPatCredit
     * decoded from "data"; any other status or a JSON error ends in onError(-1, "Unknown Server
     * Error!"). Network failures pass their own status and message through.
     */
    public static boolean getCreditInfo(String nurId, String hospId, String patPhone, final IAsyncResponse callback){
        NetworkManager networkManager = NetworkManager.getInstance();

        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(57);

        String urlParam="?hospId="+hospId+"&patPhone="+patPhone;

        networkManager.request(urlParams.url + urlParam, urlParams.method, null, null,
                urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        Gson gson = new GsonBuilder().setDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ).create();
                        try {
                            int status = obj.getInt("status");
                            if (status == 200){
                                String data = obj.getString("data");
                                HospPatCredit credit = gson.fromJson(data, HospPatCredit.class);
                                callback.onResponse(credit);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onError(-1, "Unknown Server Error!");
                    }
                    @Override
                    public void onError(int status, String message) {
                        callback.onError(status, message);
                    }
                });

        return true;
    }


    /**
     * Builds a rough age text from whole days, counting 30-day months and 12 such months to a
     * year, so a year here is 360 days. For 1000 days: 33 months, 2 years, 9 months left, giving
     * "2 Yr 9 months". From ten years on the months are dropped (3700 days gives "10 Yr "), and
     * under 30 days the result is "". A null birthday returns "".
     */
    public static String getAgeInStrings(Date birthday){
        String ageStr="";
        String monthStr="";
        if (birthday==null)
            return "";
        Date today = new Date();
        long diff = today.getTime() - birthday.getTime();
        // 1000*60*60*24 is 86,400,000 ms, one day; the division truncates, so a partial day does
        // not count.
        int days = (int) (diff / (1000*60*60*24));
        int months = days/30;
        int age = months/12;
        months = months - age*12;
        if (age>0)
            ageStr= age+" Yr ";
        if (months>0 && age<10)
            monthStr=months+" months";
        LogUtils.d("Dev454", "Age: "+age+ " AgeStr:"+ageStr+" month:"+months+" monthStr:"+monthStr);
        return ageStr+monthStr;
    }

    /**
     * Moves the amount mrp to the patient's credit through endpoint 58, sending nurId, hospId,
     * patPhone, amount and remarks in a JSON body. Replies are handled like getCreditInfo: status
     * 200 returns a HospPatCredit decoded from "data", anything else gives onError(-1, "Unknown
     * Server Error!"). It returns false only when building the body fails, and then no request is
     * sent.
     */
    public static boolean transferCredit(String nurId, String hospId, String patPhone, float mrp, String note, final IAsyncResponse callback){
        NetworkManager networkManager = NetworkManager.getInstance();

        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(58);

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("nurId", nurId);
            jsonObj.put("hospId", hospId);
            jsonObj.put("patPhone", patPhone);
            jsonObj.put("amount", mrp);
            jsonObj.put("remarks", note);

            LogUtils.d("Dev44", "URL "+urlParams.url+ " method "+urlParams.method+" jason "+jsonObj.toString());
            networkManager.request(urlParams.url, urlParams.method, null, jsonObj,
                    urlParams.tag, new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject obj) {
                            Gson gson = new GsonBuilder().setDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ).create();
                            try {
                                int status = obj.getInt("status");
                                LogUtils.d("Dev44", "Status"+ status+ "Obj "+obj.toString());
                                if (status == 200){
                                    String data = obj.getString("data");
                                    HospPatCredit credit = gson.fromJson(data, HospPatCredit.class);
                                    callback.onResponse(credit);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onError(-1, "Unknown Server Error!");
                        }
                        @Override
                        public void onError(int status, String message) {
                            callback.onError(status, message);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Shows a dialog to edit the default message and to choose between the two package names. The
     * box starts ticked when the stored package is "com.whatsapp.w4b". SAVE stores both values in
     * LocalStorage and copies the package into whatsAppURI, so the next send uses it without a
     * restart; DISCARD changes nothing.
     */
    public static void setDefaultMessage(final Activity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Default Whatsapp Message");
        final EditText input = new EditText(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(lp);
        final CheckBox cb = new CheckBox(activity);
        cb.setTextColor(Color.BLACK);
        cb.setText("Use Buisness Whatsapp");
        layout.addView(cb);
        layout.addView(input);
        alert.setView(layout);
        // equals is called on the stored value directly, so getWhatsAppURI must return a non-null
        // string here.
        if (LocalStorage.getInstance().getWhatsAppURI().equals("com.whatsapp.w4b")){
            cb.setChecked(true);
        }
        input.setText(LocalStorage.getInstance().getDefaultWhatsAppmessge());
        alert.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                LocalStorage.getInstance().setDefaultWhatsAppmessge(input.getText().toString());
                if (cb.isChecked()){
                    LocalStorage.getInstance().setWhatsAppURI("com.whatsapp.w4b");
                }else{
                    LocalStorage.getInstance().setWhatsAppURI("com.whatsapp");
                }
                whatsAppURI = LocalStorage.getInstance().getWhatsAppURI();
                LogUtils.d("Dev66", whatsAppURI);
            }
        });

        alert.setNegativeButton("DISCARD", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }


    /**
     * Can be called when no dialog exists or is showing. The reference is cleared in every case,
     * so a dialog whose window has gone is not reused, and exceptions from dismissing it are
     * swallowed.
     */
    public static void dismissProgressDialog() {
        try {
            if (dlgProgress != null && dlgProgress.isShowing()) {
                dlgProgress.dismiss();
            }
            dlgProgress = null;
        }catch(Exception x){}
    }

    /**
     * Closes any earlier dialog first so only one is tracked, then shows an indeterminate,
     * cancelable one. A null activity leaves no dialog at all. Cancelling with back runs
     * dismissProgressDialog to clear the shared reference; the work that opened the dialog goes
     * on.
     */
    public static void showProgressDialog(Activity activity, String title, String msg) {
        dismissProgressDialog();
        if (activity==null)
            return;
        try {
            dlgProgress = ProgressDialog.show(activity,
                    title, msg, true, true,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            dismissProgressDialog();
                        }
                    });
        }catch(Exception x){}
    }

    /**
     * Changes the text of the dialog opened by showProgressDialog and does nothing when none is
     * showing; exceptions are swallowed as in the other dialog helpers.
     */
    public static void UpdateProgressBarTitle(Activity activity, String title, String msg){
        try {
            if (dlgProgress != null && dlgProgress.isShowing()) {
                dlgProgress.setTitle(title);
                dlgProgress.setMessage(msg);
            }
        }catch(Exception x){}
    }

    /**
     * Asks PatientLabTestSyncService to fetch lab tests for the patient currently held in
     * LocalStorage; the work happens in the service, so this returns at once.
     */
    public static void syncLabTestData(Activity activity){
        Intent intent = new Intent(activity, PatientLabTestSyncService.class);
        intent.putExtra("action", "GET_LAB_TESTS");
        intent.putExtra("patId", LocalStorage.getInstance().getPatient().getId());
        activity.startService(intent);
    }

    /**
     * The test record travels as an Intent extra for the service's UPD_LAB_TEST action, which does
     * the upload.
     */
    public static void updateLabTestServer(Activity activity, PatientLabTestRef labTestRef){
        Intent intent = new Intent(activity, PatientLabTestSyncService.class);
        intent.putExtra("action", "UPD_LAB_TEST");
        intent.putExtra("LAB_TEST_DETAILS",labTestRef);
        activity.startService(intent);
    }

    /**
     * Starts DrugSyncService's stock sync from offset 0 only when the cached settings link to the
     * pharmacy; otherwise nothing happens.
     */
    public static void getPharmaAvailableStock(Activity activity){
        if (advanceSettings.isLinkwithPharmaDB()) {
            Intent intent = new Intent(activity, DrugSyncService.class);
            intent.putExtra("skip", 0);
            intent.putExtra("action", "PHARMA_AVAILABLESTOCK_SYNC");
            activity.startService(intent);
        }
    }

    /**
     * Fetches medicines changed since the last sync from endpoint 69 when the pharmacy link is on;
     * otherwise it reports "NOT Enabled" through onResponse, not onError. The hospital id is sent
     * as both hospId and pharmacyId. callback may be null in every branch.
     */
    public static boolean getPharmaMedicine(final IAsyncResponse callback){
        // reread: the settings dialog calls this right after switching the link on
        advanceSettings = LocalStorage.getInstance().getAdvanceSettings();
        if (!advanceSettings.isLinkwithPharmaDB()){
            if (callback!=null)
                callback.onResponse("NOT Enabled");
            return true;
        }
        NetworkManager networkManager = NetworkManager.getInstance();

        String hospId = LocalStorage.getInstance().getDoctorsHospital().getHospId();
        String urlParm= "?hospId="+hospId+"&pharmacyId="+hospId;
        String lastSyncTime =null;
        SyncTimer syncTimer = LocalStorage.getInstance().getPharmaSyncTime();
        if (syncTimer!=null)
            lastSyncTime = syncTimer.getLastSyncMedicine();
        // Without a stored time the request carries no lastSyncTime, so the first run asks for the
        // whole list.
        if (lastSyncTime!=null && !lastSyncTime.isEmpty()) {
            urlParm += "&lastSyncTime=" + lastSyncTime;
        }
        LogUtils.d("Dev222","getPharmaMedicine :"+urlParm);

        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(69);
        networkManager.request(urlParams.url + urlParm, urlParams.method, null,
                null, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        LogUtils.d("Dev222","JSON :"+obj.toString());
                        try {
                            JSONArray jArray = obj.getJSONArray("data");
                            // This syncTime becomes the next call's lastSyncTime, so each reply is
                            // taken as covering every change up to it.
                            String syncTime = obj.getString("syncTime");
                            SyncTimer syncTimer = LocalStorage.getInstance().getPharmaSyncTime();
                            if (syncTimer==null)
                                syncTimer = new SyncTimer();
                            syncTimer.setLastSyncMedicine(syncTime);
                            LocalStorage.getInstance().setPharmaSyncTime(syncTimer);

                            Gson gson = new GsonBuilder().setDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ).create();
                            final List<PharmacyMedicine> list = gson.fromJson(jArray.toString(), new TypeToken<List<PharmacyMedicine>>() {}.getType());
                            LogUtils.d("Dev222","Pharma Medcine Record Length :"+list.size());
                            // Rows are written on a plain thread so the network callback returns
                            // at once; the callback below does not wait for it, so "success" can
                            // arrive while rows are still being written.
                            new Thread(new Runnable() {
                                public void run() {
                                    for (PharmacyMedicine p : list){
                                        PatientDb.getInstance().updateMedicine(p);
                                    }
                                }
                            }).start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Sits outside the try, so a reply without "data" or "syncTime" also ends
                        // in onResponse("success").
                        if (callback!=null)
                            callback.onResponse("success");
                    }
                    @Override
                    public void onError(int status, String message) {
                        if (callback!=null)
                            callback.onError(status, message);
                    }
                });
        return true;
    }

    /**
     * Formats date with the given format, returning "" for null so callers can concatenate the
     * result without a check.
     */
    public static String sdfformat(SimpleDateFormat simpleDateFormat, Date date) {
        if (date != null)
            return simpleDateFormat.format(date);
        else
            return "";
    }

    /**
     * Shows a dialog of checkboxes for clearing local data. OK with "allclear" ticked wipes all
     * app data and returns to registration, ignoring the other boxes. Otherwise each ticked box
     * empties its PatientDb tables and, for most, resets the matching sync time in LocalStorage so
     * the next sync fetches that data again from the start.
     */
    public static void ClearCacheAlert(final Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View dlgLayout= inflater.inflate(R.layout.dialog_clear_cache, null);

        alertDialog.setView(dlgLayout);
        alertDialog.setTitle("Clear Cache");
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CheckBox cca = (CheckBox)dlgLayout.findViewById(R.id.cc_appointmentData);
                CheckBox cpd = (CheckBox)dlgLayout.findViewById(R.id.cc_patientData);

                CheckBox csda = (CheckBox)dlgLayout.findViewById(R.id.cc_drugStatData);
                CheckBox ccxs = (CheckBox)dlgLayout.findViewById(R.id.cc_consultStatData);

                CheckBox cdD = (CheckBox)dlgLayout.findViewById(R.id.drugdb);
                CheckBox cdOb = (CheckBox)dlgLayout.findViewById(R.id.csdbcb);
                CheckBox cdPN = (CheckBox)dlgLayout.findViewById(R.id.patNotesdbcb);
                CheckBox cdFq = (CheckBox)dlgLayout.findViewById(R.id.freqdbcb);
                CheckBox cdDu = (CheckBox)dlgLayout.findViewById(R.id.durdbcb);
                CheckBox cdDi = (CheckBox)dlgLayout.findViewById(R.id.diagnosticscb);
                CheckBox cdda = (CheckBox)dlgLayout.findViewById(R.id.drugAvailabledb);

                CheckBox cbIPDdb = (CheckBox)dlgLayout.findViewById(R.id.ipddata);
                CheckBox cbLABdb = (CheckBox)dlgLayout.findViewById(R.id.cc_labdata);
                // Checked first and returns early, because clearApplicationData finishes this
                // activity and wipes the LocalStorage the other branches read.
                boolean cca1 = ((CheckBox)dlgLayout.findViewById(R.id.allclear)).isChecked();
                if (cca1){
                    LogUtils.d("Dev8","Clearing Cache of app");
                    clearApplicationData(activity);
                    return;
                }

                if (cbIPDdb.isChecked()){
                    LogUtils.d("Dev8","Clearing IPD data");
                    IPPatientDb.getInstance().clearAllIPPaitents();
                }


                if (cca.isChecked()){
                    LogUtils.d("Dev8","Clearing appointment data");
                    LocalStorage.getInstance().setLastAppointmentsSyncTime("");
                    PatientDb.getInstance().clearDocAppo();
                    PatientDb.getInstance().clearPatAppo();
                }

                // These sync times are kept per docId, so only the current doctor's patient sync
                // is reset.
                if (cpd.isChecked()){
                    LogUtils.d("Dev8","Clearing patient data");
                    Doctor doctor = LocalStorage.getInstance().getDoctor();
                    LocalStorage.getInstance().setPatientsSyncTime(doctor.getDocId(),"");
                    LocalStorage.getInstance().setPatientsSkipSyncTime(doctor.getDocId(),"");
                    PatientDb.getInstance().clearPaitents();
                }

                if (csda.isChecked()){
                    LocalStorage.getInstance().setLastDrugStatsSyncTime("");
                    LogUtils.d("Dev8","Clearing drug data");
                    PatientDb.getInstance().clearDrugStats();
                }

                // The drug box also empties the pharmacy medicine and stock tables, so ticking it
                // covers what cdda clears as well.
                if (cdD.isChecked()){
                    LogUtils.d("Dev8","Clearing Drug data");
                    PatientDb.getInstance().clearDrug();
                    LocalStorage.getInstance().setLastDrugSyncTime(null);
                    PatientDb.getInstance().clearPharmaMedicineDb();
                    PatientDb.getInstance().clearStockAvailableDB();
                }

                if (cdda.isChecked()){
                    LogUtils.d("Dev8","Clearing Available Drug data");
                    PatientDb.getInstance().clearStockAvailableDB();
                }

                if (cbLABdb.isChecked()){
                    LogUtils.d("Dev8","Clearing Lab DB");
                    PatientDb.getInstance().clearPatLabTestRef();
                    PatientDb.getInstance().clearLabTemplates();
                }

                if (cdOb.isChecked()){
                    LocalStorage.getInstance().setLastObsSyncTime(null);
                    LogUtils.d("Dev8","Clearing Observation data");
                    PatientDb.getInstance().clearObs();
                }

                if (cdPN.isChecked()){
                    LocalStorage.getInstance().setLastNotesSyncTime("");
                    LogUtils.d("Dev8","Clearing Patient Notes data");
                    PatientDb.getInstance().clearNotes();
                }

                if (cdFq.isChecked()){
                    LogUtils.d("Dev8","Clearing Frequency data");
                    PatientDb.getInstance().clearFrequency();
                }

                if (cdDu.isChecked()){
                    LogUtils.d("Dev8","Clearing Duration data");
                    PatientDb.getInstance().clearDuraion();
                }

                if (cdDi.isChecked()){
                    LogUtils.d("Dev8","Clearing Duration data");
                    PatientDb.getInstance().clearDiagnosticTemplates();
                    LocalStorage.getInstance().setLastDiagnosticTemplateSyncTime(null);
                }

                if (ccxs.isChecked()){
                    LocalStorage.getInstance().setLastStatsSyncTime("");
                    LogUtils.d("Dev8","Clearing Consults data");
                    PatientDb.getInstance().clearConsultStats();
                }

                //Sync and read new data into database

                Intent intent = new Intent(activity, DrugSyncService.class);
                // Runs whenever OK is pressed without allclear, even when no box was ticked; e.g.
                // ticking only Frequency empties that table and then starts this action.
                intent.putExtra("action", "GET_TEMPLATES_SEQUENCIALLY");
                activity.startService(intent);
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        alertDialog.show();
    }

    /**
     * Empties both databases and LocalStorage, blanks the token, then replaces the current screen
     * with RegistrationActivity. CLEAR_TOP with SINGLE_TOP drops activities above an existing
     * RegistrationActivity and reuses it instead of creating a second one.
     */
    static void clearApplicationData(Activity activity) {
        PatientDb.getInstance().clearAll();
        // before LocalStorage is wiped: it reads the stored hospital
        IPPatientDb.getInstance().clearAll();
        LocalStorage.getInstance().clearAll();
        LocalStorage.getInstance().setToken("");
        activity.finish();
        Intent intent = new Intent(activity, RegistrationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }



    /**
     * Deletes a file, or a directory after deleting its contents depth first. It stops and returns
     * false at the first entry that cannot be removed, leaving the rest in place. The directory
     * itself is deleted last because File.delete fails on a non-empty directory.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Searches the server for patients matching queryStr, stores each in PatientDb on a worker
     * thread, then on the UI thread of activty passes the reply's count to callback and closes the
     * progress dialog. When the reply has no data, or the request fails, callback is not called
     * and the dialog is left as it is.
     */
    public static void queryPatientFromServer(final Activity activty, String queryStr,  final IAsyncResponse callback) {
        final UserProfileManager upm = UserProfileManager.getInstance();
        upm.getPatientBySearchQuery(queryStr, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                final PatientResponse rr = (PatientResponse) response;
                final List<Patient> patients = rr.getData();
                if (patients != null) {
                    new Thread(new Runnable() {
                        public void run() {
                            PatientDb db = PatientDb.getInstance();
                            for (Patient patient : patients) {
                                db.updatePatient(patient,1);
                            }
                            // dismissProgressDialog works on a dialog, which Android allows only
                            // on the UI thread, so the end of the work is posted back there.
                            activty.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null)
                                        callback.onResponse(rr.getCount());
                                    dismissProgressDialog();
                                }
                            });
                        }
                    }).start();
                }

            }

            @Override
            public void onError(int errorcode, String error) {

            }
        });
    }

    /**
     * Same flow as queryPatientFromServer for a list of ids, reporting "DONE" instead of a count.
     * addPatientsFromAppointment calls it with a null callback to fetch patients named in
     * appointment slots.
     */
    public static void queryPatientsByIdListFromServer(final Activity activty, final List<String> patientIds,  final IAsyncResponse callback) {
        final UserProfileManager upm = UserProfileManager.getInstance();
        upm.getPatientByIdList(patientIds, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                PatientResponse rr = (PatientResponse) response;
                final List<Patient> patients = rr.getData();
                if (patients != null) {
                    new Thread(new Runnable() {
                        public void run() {
                            PatientDb db = PatientDb.getInstance();
                            for (Patient patient : patients) {
                                db.updatePatient(patient,1);
                            }
                            activty.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null)
                                        callback.onResponse("DONE");
                                    dismissProgressDialog();
                                }
                            });
                        }
                    }).start();
                }
            }
            @Override
            public void onError(int errorcode, String error) {

            }
        });
    }

    /**
     * Writes x to a file in a folder named after today's date in yyyy-MM-dd form on external
     * storage, only when LogUtils.DEBUG is set. The FileOutputStream is opened without append, so
     * each call replaces the file and only the latest text is kept for that day.
     */
    public static void writeIntoLogFile(String x) {
        if (LogUtils.DEBUG) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String datefolder = sdfformat(simpleDateFormat, new Date());
            String root = Environment.getExternalStorageDirectory() + "/c/alvenix/"+datefolder;
            File myDir1 = new File(root);
            File newfile1 = new File(root + "/AlvenixDoctorLogOutput.html");
            if (!myDir1.exists()) {
                myDir1.mkdirs();
            }
            try {
                if (!newfile1.exists()) {
                    newfile1.createNewFile();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(newfile1);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                outputStreamWriter.write(x);
                outputStreamWriter.flush();
                outputStreamWriter.close();
                LogUtils.d("Devzzyy","File Output done:"+newfile1.getAbsolutePath());
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads OPD appointments from now to 1000 days ahead through getAppointmentsFromServer, with
     * the same progress and callback handling.
     */
    public static void getAllOPDAppointmentsFromServer(final Activity activity,  final IAsyncResponse callback) {
        Date fromDate;
        Date toDate=null ;

        Calendar now = Calendar.getInstance();
        // Adding 0 days leaves fromDate at the present moment, time of day included.
        now.add(Calendar.DATE, 0);
        fromDate = now.getTime();

        now = Calendar.getInstance();
        now.add(Calendar.DATE, 1000);
        toDate = now.getTime();
        getAppointmentsFromServer(activity, fromDate, toDate, true,  callback);
    }

    /**
     * Downloads appointments in the range and stores them. The first dialog covers the download; a
     * second covers the database update done by PatientListUpdateTask, which ends with "DONE". An
     * empty result also gives "DONE". Failures arrive as onResponse("ERROR") rather than onError,
     * so callers must check the string.
     */
    public static void getAppointmentsFromServer(final Activity context, final Date fromDate, final Date toDate, final boolean onlyOPD,  final IAsyncResponse callback) {
        try {
            showProgressDialog(context, "Syncing...", "Syncing Data from Server...");
        }catch(Exception x){};
        AppointmentManager.getInstance().getAppointments(fromDate, toDate, onlyOPD, true,  new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                ArrayList<DoctorAppointment> appointmentsList = (ArrayList<DoctorAppointment>) response;
                dismissProgressDialog();
                if (appointmentsList != null && appointmentsList.size() > 0) {
                    try {
                        showProgressDialog(context, "Updating...", "Updating Local Data base...");
                        updateDateMapAll(context, appointmentsList, callback);
                    } catch (Exception e) {
                        if (callback!=null)
                            callback.onResponse("ERROR");
                    }
                } else {
                    if (callback!=null)
                        callback.onResponse("DONE");
                }
            }

            @Override
            public void onError(int errorcode, String error) {
                dismissProgressDialog();
                if (callback!=null)
                    callback.onResponse("ERROR");
            }
        });
    }
    /**
     * Runs PatientListUpdateTask on the list; the task closes the progress dialog and reports
     * "DONE" when it finishes. With a null or empty list it reports "DONE" at once.
     */
    static void updateDateMapAll(final Activity activity, final ArrayList<DoctorAppointment> appointmentsList,  final IAsyncResponse callback) {
        if (appointmentsList != null && appointmentsList.size() > 0) {
            PatientListUpdateTask fetchDfTask = new PatientListUpdateTask(activity, appointmentsList, callback);
            fetchDfTask.execute();
        }else{
            if (callback!=null)
                callback.onResponse("DONE");
        }
    }

    /**
     * Collects slot patient ids that are missing from PatientDb and asks the server for them. It
     * runs from the task's background thread while that request completes on its own, so the
     * downloaded patients may be stored after the task has already reported "DONE".
     */
    static void addPatientsFromAppointment(final Activity activity, DoctorAppointment docAppoinment) {
        List<DoctorAppointment.Slot> slots = docAppoinment.getSlots();
        List<String> pList = new ArrayList<>();
        if (slots != null && slots.size() > 0) {
            LocalStorage.getInstance().getAutoUpdateContactDBStatus();
            for (DoctorAppointment.Slot s : slots) {
                if (s.getPatId() != null && !s.getPatId().isEmpty() && !PatientDb.getInstance().isPatientExist(s.getPatId())) {
                    pList.add(s.getPatId());
                }
            }
            LogUtils.d("Dev99", "downloading Patient List from Server() :");
            queryPatientsByIdListFromServer(activity, pList, null);
        }
    }

    /**
     * Creates a PatientAppointment record for each slot that has a patient id, has no consulted
     * time, and has no record yet for that patient, doctor, hospital and day. The record is stored
     * as Gson JSON, together with the same patient, doctor, hospital and date the existence check
     * uses.
     */
    static void addPatientAppointmentsFromAppointment(DoctorAppointment docAppoinment) {
        LogUtils.d("Dev", "addPatientAppointmentsFromAppointment() :");
        List<DoctorAppointment.Slot> slots = docAppoinment.getSlots();
        if (slots!=null && slots.size()>0) {
            Gson gson = new GsonBuilder().setDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ).create();
            for (DoctorAppointment.Slot s : slots) {
                // The date is rebuilt for each slot from the appointment's fields; getMonth() goes
                // straight into Calendar.MONTH, which counts from 0.
                Calendar appCal = Calendar.getInstance();
                appCal.set(Calendar.DAY_OF_MONTH, docAppoinment.getDay());
                appCal.set(Calendar.MONTH, docAppoinment.getMonth());
                appCal.set(Calendar.YEAR, docAppoinment.getYear());
                appCal.set(Calendar.HOUR_OF_DAY, 0);
                appCal.set(Calendar.MINUTE, 0);
                appCal.set(Calendar.SECOND, 0);

                // A slot with a consulted time is skipped, so only pending appointments get a
                // booking record.
                if (s.getConsultedTime()==null && s.getPatId()!=null && !s.getPatId().isEmpty() && !PatientDb.getInstance().isConsultaionExist(s.getPatId(), docAppoinment.getDocId(), docAppoinment.getHospId(), appCal.getTime())) {
                    // Add To patient Appointment Record
                    PatientAppointment patientAppointment = new PatientAppointment();
                    patientAppointment.setPatId(s.getPatId());
                    patientAppointment.setAppointmentTime(s.getScheduledTime());
                    patientAppointment.setAppointmentSlotNum(s.getSlotNum());
                    patientAppointment.setAppointmentId(s.getId());
                    patientAppointment.setDocId(docAppoinment.getDocId());
                    patientAppointment.setDocName(docAppoinment.getDocName());
                    patientAppointment.setDocSpeciality(docAppoinment.getDocSpeciality());
                    patientAppointment.setHospId(docAppoinment.getHospId());
                    patientAppointment.setHospName(docAppoinment.getHospName());
                    patientAppointment.setHospPlace(docAppoinment.getHospPlace());
                    patientAppointment.setTimeRangeId(docAppoinment.getTimeRangeId());
                    patientAppointment.setDay(docAppoinment.getDay());
                    patientAppointment.setMonth(docAppoinment.getMonth());
                    patientAppointment.setStatus(s.getStatus());
                    patientAppointment.setYear(docAppoinment.getYear());
                    patientAppointment.setConsultDay(docAppoinment.getAppoDate());

                    String pAdata = gson.toJson(patientAppointment);
                    LogUtils.d("Dev33", "addPatientAppointmentsFromAppointment() : adding " + s.getPatId());
                    PatientDb.getInstance().addPatAppoBooking(s.getPatId(), docAppoinment.getDocId(), docAppoinment.getHospId(), pAdata, appCal.getTime());
                }
            }
        }
    }

    /**
     * The result comes back with request code CAPTURE_IMAGE_ACTIVITY. The camera writes the photo
     * to gettemppath. A file:// Uri may not leave the app from
     * targetSdk 24 on, so the app's FileProvider hands out the file.
     */
    public static void takeImage(Activity activity,String gettemppath) {
        Uri output = FileProvider.getUriForFile(activity, "com.alvenix.doctor.provider", new File(gettemppath));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        activity.startActivityForResult(intent, PatientConsultActivity.CAPTURE_IMAGE_ACTIVITY);
    }
    /**
     * Decodes the image at spath and writes it to dpath as JPEG at quality 40, shrinking the file
     * while keeping the pixel size. Errors are only printed; the File for dpath is returned either
     * way, so the result does not show whether it was written.
     */
    public static  File savebitmap(String spath,String dpath) {
        Bitmap bitmap;
        File newfile = new File(dpath);
        try {
            bitmap= BitmapFactory.decodeFile(spath);
            OutputStream outputStream = null;
            outputStream = new FileOutputStream(newfile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newfile;
    }

    /**
     * NEW_TASK lets the viewer open in its own task; the read grant lets it open the content:// Uri.
     */
    public static  void LaunchGallary(Activity activity,String filepath) {
        Uri uri = FileProvider.getUriForFile(activity, "com.alvenix.doctor.provider", new File(filepath));
        LogUtils.d("Devxx3",uri.toString());
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);

    }

    void takeImageOrig(Activity activity) {
        String root = Environment.getExternalStorageDirectory() + "/c/alvenix/Mypics/";
        File myDir = new File(root);
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        Uri output;
        File file;
       file = new File(root+"photo" + new Date().getTime() + ".jpg");
        output=Uri.fromFile(file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        activity.startActivityForResult(intent, PatientConsultActivity.CAPTURE_IMAGE_ACTIVITY);
    }

    /**
     * Decodes photoPath at reduced size. A first pass with inJustDecodeBounds reads only the
     * dimensions; the sample size is then the smaller whole-number ratio. Example: a 4000x3000
     * photo for 800x500 gives min(5, 6) = 5, which the decoder rounds down to a power of two, 4,
     * giving 1000x750. A zero target decodes the full image.
     */
    public Bitmap resizeBitmap(String photoPath, int inTargetW, int inTargetH) {
        int targetW = inTargetW;
        int targetH = inTargetH;

        // Get the dimensions of the image
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        int scaleFactor = 1;

        if (targetW > 0 && targetH > 0) {
            // Determine how much to scale down the image
            scaleFactor = Math.min(photoW/targetW, photoH/targetH);
        }
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        // Decode the image file into a Bitmap sized to fill the view
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);

        return bitmap;
    }

    /**
     * Re-encodes the fixed file photo1.jpg in Mypics as a new timestamped JPEG at quality 40 and
     * returns that File whether or not the write worked.
     */
    private File savebitmapWorking() {
        String root = Environment.getExternalStorageDirectory() + "/c/alvenix/Mypics/";
        File newfile = new File(root+"photo" + new Date().getTime() + ".jpg");
        String nfile=Environment.getExternalStorageDirectory()+"/c/alvenix/Mypics/photo1.jpg";
        Bitmap bitmap;

        try {
            bitmap=BitmapFactory.decodeFile(nfile);
            OutputStream outputStream = null;
            outputStream = new FileOutputStream(newfile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newfile;
    }

    /**
     * Requests new medicines for the doctor's hospital from endpoint 73 and passes the raw "data"
     * JSONArray to callback without decoding it. The hospital id again doubles as pharmacyId. A
     * reply without "data" is only printed, so callback hears nothing in that case.
     */
    public static void newPharmaListFromServer(final IAsyncResponse callback) {
        final String docId = LocalStorage.getInstance().getDoctor().getDocId();
        final String hospId = LocalStorage.getInstance().getDoctorsHospital().getHospId();

        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(73);
        String urlParm= "?docId="+docId+"&hospId="+hospId+"&pharmacyId="+hospId;

        LogUtils.d("Dev222","new Medicine size: Request Query:"+urlParm);
        networkManager.request(urlParams.url + urlParm, urlParams.method, null,
                null, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        LogUtils.d("dev7","JSON :"+obj.toString());
                        try {
                            JSONArray jArray = obj.getJSONArray("data");
                            if (callback!=null)
                                callback.onResponse(jArray);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(int status, String message) {
                        if (callback!=null)
                            callback.onError(status, message);
                    }
                });
    }

    /**
     * Sends printOptions to the server through DrugManager; neither success nor failure is
     * reported back.
     */
    public static void saveAdvanceSettingInServer(final PrintOptions printOptions){
        DrugManager.getInstance().setPrintOption(printOptions, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
            }
            @Override
            public void onError(int errorcode, String error) {
            }
        });
    }

    /**
     * Reads the doctor's advanced settings, which the server keeps as JSON text in the headerLeft
     * field of the "ADVANCE_SETTING" print option, and decodes them into AdvanceSettings. callback
     * must not be null. The result is only passed on; the cached advanceSettings field is not
     * updated here.
     */
    public static void getAdvanceSettingFromServer(final IAsyncResponse callback) {
        final String docId = LocalStorage.getInstance().getDoctor().getDocId();
        DrugManager.getInstance().getPrintOption(docId, "ADVANCE_SETTING", new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                PrintOptions printOptionsR = (PrintOptions) response;
                String jsonstr = printOptionsR.getHeaderLeft();

                Gson gson = new GsonBuilder().setDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ).create();
                AdvanceSettings as = gson.fromJson(jsonstr, new TypeToken<AdvanceSettings>() {}.getType());
                callback.onResponse(as);
            }
            @Override
            public void onError(int errorcode, String error) {
                LogUtils.e("DEV", "Error: "+error);
                callback.onError(errorcode, error);
            }
        });
    }

    /**
     * Builds HTML for a circular tooth chart beside a table of complaints and procedures. Each
     * tooth is an anchor that calls toothSelected(id) in the page, placed on the circle by
     * rotating, translating by the radius and rotating back. Teeth matched by a dental history
     * entry get a red background. In quadrant mode only five teeth per quadrant are drawn and 40
     * is added to each number. The chart takes 95 minus the table width percent, e.g. a table of
     * 40 leaves 55%.
     */
    public static String getDentalWebView(List<PatientAppointment.DentalHistory> dentalHistories,
                                          PrescriptionPrintBuilder.localConfig localConfig,
                                          boolean quadrant){
        StringBuilder sbDental = new StringBuilder();

        // Radius and table width come from the cached advanceSettings; a non-null localConfig
        // replaces both, using half of its radius for the translation.
        int rad = Utils.advanceSettings.getDental_radius();
        int tableWidth = Utils.advanceSettings.getDentalTableWidth();
        String trans="translate("+rad+"em)";
        LogUtils.d("Dev444",trans+" rad:"+rad+" width:"+tableWidth);
        if (localConfig!=null){
            trans="translate("+localConfig.getDentalRadius()/2+"em)";
            tableWidth = localConfig.getDentalTableWidth();
        }
        int chartWidth=95-tableWidth;
        // In every template $DENTALnn appears twice, in the click handler and in the label, and
        // $IMGBGnn once in the image style; the loop below fills all three.
        String tooth11 = "<a href='#' OnClick=toothSelected('$DENTAL18') style='transform: rotate(190deg)  "+trans+" rotate(-190deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(100deg);$IMGBG18'><b1 style='transform:rotate(23deg)'>$DENTAL18</b1></a>";
        String tooth12 = "<a href='#' OnClick=toothSelected('$DENTAL17') style='transform: rotate(200deg)  "+trans+" rotate(-200deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(110deg);$IMGBG17'><b1 style='transform:rotate(23deg)'>$DENTAL17</b1></a>";
        String tooth13 = "<a href='#' OnClick=toothSelected('$DENTAL16') style='transform: rotate(210deg)  "+trans+" rotate(-210deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(120deg);$IMGBG16'><b1 style='transform:rotate(23deg)'>$DENTAL16</b1></a>";
        String tooth14 = "<a href='#' OnClick=toothSelected('$DENTAL15') style='transform: rotate(220deg)  "+trans+" rotate(-220deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(130deg);$IMGBG15'><b1 style='transform:rotate(23deg)'>$DENTAL15</b1></a>";
        String tooth15 = "<a href='#' OnClick=toothSelected('$DENTAL14') style='transform: rotate(230deg)  "+trans+" rotate(-230deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(140deg);$IMGBG14'><b1 style='transform:rotate(23deg)'>$DENTAL14</b1></a>";
        String tooth16 = "<a href='#' OnClick=toothSelected('$DENTAL13') style='transform: rotate(240deg)  "+trans+" rotate(-240deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(150deg);$IMGBG13'><b1 style='transform:rotate(23deg)'>$DENTAL13</b1></a>";
        String tooth17 = "<a href='#' OnClick=toothSelected('$DENTAL12') style='transform: rotate(250deg)  "+trans+" rotate(-250deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(160deg);$IMGBG12'><b1 style='transform:rotate(23deg)'>$DENTAL12</b1></a>";
        String tooth18 = "<a href='#' OnClick=toothSelected('$DENTAL11') style='transform: rotate(260deg)  "+trans+" rotate(-260deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(170deg);$IMGBG11'><b1 style='transform:rotate(23deg)'>$DENTAL11</b1></a>";

        String tooth41 = "<a href='#' OnClick=toothSelected('$DENTAL38') style='transform: rotate(10deg)  "+trans+" rotate(-10deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(-80deg);$IMGBG38'><b3 style='transform:rotate(23deg)'>$DENTAL38</b3></a>";
        String tooth42 = "<a href='#' OnClick=toothSelected('$DENTAL37') style='transform: rotate(20deg)  "+trans+" rotate(-20deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(-70deg);$IMGBG37'><b3 style='transform:rotate(23deg)'>$DENTAL37</b3></a>";
        String tooth43 = "<a href='#' OnClick=toothSelected('$DENTAL36') style='transform: rotate(30deg)  "+trans+" rotate(-30deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(-60deg);$IMGBG36'><b3 style='transform:rotate(23deg)'>$DENTAL36</b3></a>";
        String tooth44 = "<a href='#' OnClick=toothSelected('$DENTAL35') style='transform: rotate(40deg)  "+trans+" rotate(-40deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(-50deg);$IMGBG35'><b3 style='transform:rotate(23deg)'>$DENTAL35</b3></a>";
        String tooth45 = "<a href='#' OnClick=toothSelected('$DENTAL34') style='transform: rotate(50deg)  "+trans+" rotate(-50deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(-40deg);$IMGBG34'><b3 style='transform:rotate(23deg)'>$DENTAL34</b3></a>";
        String tooth46 = "<a href='#' OnClick=toothSelected('$DENTAL33') style='transform: rotate(60deg)  "+trans+" rotate(-60deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(-30deg);$IMGBG33'><b3 style='transform:rotate(23deg)'>$DENTAL33</b3></a>";
        String tooth47 = "<a href='#' OnClick=toothSelected('$DENTAL32') style='transform: rotate(70deg)  "+trans+" rotate(-70deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(-20deg);$IMGBG32'><b3 style='transform:rotate(23deg)'>$DENTAL32</b3></a>";
        String tooth48 = "<a href='#' OnClick=toothSelected('$DENTAL31') style='transform: rotate(80deg)  "+trans+" rotate(-80deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(-10deg);$IMGBG31'><b3 style='transform:rotate(23deg)'>$DENTAL31</b3></a>";

        String tooth21 = "<a href='#' OnClick=toothSelected('$DENTAL21') style='transform: rotate(280deg)  "+trans+" rotate(-280deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(190deg);$IMGBG21'><b2 style='transform:rotate(23deg)'>$DENTAL21</b2></a>";
        String tooth22 = "<a href='#' OnClick=toothSelected('$DENTAL22') style='transform: rotate(290deg)  "+trans+" rotate(-290deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(200deg);$IMGBG22'><b2 style='transform:rotate(23deg)'>$DENTAL22</b2></a>";
        String tooth23 = "<a href='#' OnClick=toothSelected('$DENTAL23') style='transform: rotate(300deg)  "+trans+" rotate(-300deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(210deg);$IMGBG23'><b2 style='transform:rotate(23deg)'>$DENTAL23</b2></a>";
        String tooth24 = "<a href='#' OnClick=toothSelected('$DENTAL24') style='transform: rotate(310deg)  "+trans+" rotate(-310deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(220deg);$IMGBG24'><b2 style='transform:rotate(23deg)'>$DENTAL24</b2></a>";
        String tooth25 = "<a href='#' OnClick=toothSelected('$DENTAL25') style='transform: rotate(320deg)  "+trans+" rotate(-320deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(230deg);$IMGBG25'><b2 style='transform:rotate(23deg)'>$DENTAL25</b2></a>";
        String tooth26 = "<a href='#' OnClick=toothSelected('$DENTAL26') style='transform: rotate(330deg)  "+trans+" rotate(-330deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(240deg);$IMGBG26'><b2 style='transform:rotate(23deg)'>$DENTAL26</b2></a>";
        String tooth27 = "<a href='#' OnClick=toothSelected('$DENTAL27') style='transform: rotate(340deg)  "+trans+" rotate(-340deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(250deg);$IMGBG27'><b2 style='transform:rotate(23deg)'>$DENTAL27</b2></a>";
        String tooth28 = "<a href='#' OnClick=toothSelected('$DENTAL28') style='transform: rotate(350deg)  "+trans+" rotate(-350deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(260deg);$IMGBG28'><b2 style='transform:rotate(23deg)'>$DENTAL28</b2></a>";

        String tooth31 = "<a href='#' OnClick=toothSelected('$DENTAL41') style='transform: rotate(100deg)  "+trans+" rotate(-100deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(10deg);$IMGBG41'><b4 style='transform:rotate(23deg)'>$DENTAL41</b></a>";
        String tooth32 = "<a href='#' OnClick=toothSelected('$DENTAL42') style='transform: rotate(110deg)  "+trans+" rotate(-110deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(20deg);$IMGBG42'><b4 style='transform:rotate(23deg)'>$DENTAL42</b4></a>";
        String tooth33 = "<a href='#' OnClick=toothSelected('$DENTAL43') style='transform: rotate(120deg)  "+trans+" rotate(-120deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(30deg);$IMGBG43'><b4 style='transform:rotate(23deg)'>$DENTAL43</b4></a>";
        String tooth34 = "<a href='#' OnClick=toothSelected('$DENTAL44') style='transform: rotate(130deg)  "+trans+" rotate(-130deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(40deg);$IMGBG44'><b4 style='transform:rotate(23deg)'>$DENTAL44</b4></a>";
        String tooth35 = "<a href='#' OnClick=toothSelected('$DENTAL45') style='transform: rotate(140deg)  "+trans+" rotate(-140deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(50deg);$IMGBG45'><b4 style='transform:rotate(23deg)'>$DENTAL45</b4></a>";
        String tooth36 = "<a href='#' OnClick=toothSelected('$DENTAL46') style='transform: rotate(150deg)  "+trans+" rotate(-150deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(60deg);$IMGBG46'><b4 style='transform:rotate(23deg)'>$DENTAL46</b4></a>";
        String tooth37 = "<a href='#' OnClick=toothSelected('$DENTAL47') style='transform: rotate(160deg)  "+trans+" rotate(-160deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(70deg);$IMGBG47'><b4 style='transform:rotate(23deg)'>$DENTAL47</b4></a>";
        String tooth38 = "<a href='#' OnClick=toothSelected('$DENTAL48') style='transform: rotate(170deg)  "+trans+" rotate(-170deg)'><img src='file:///android_asset/tooth.png' width=24px height=24px style='transform:rotate(80deg);$IMGBG48'><b4 style='transform:rotate(23deg)'>$DENTAL48</b4></a>";

        sbDental.append("<div style='width:100%;margin:10px'>\n<div style='float:left;margin-left:40px;width:"+chartWidth+"%;'>\n");

        sbDental.append(" <div id='circle-container'>\n");

        // Ordered by tooth number: 11-18, 21-28, 31-38, 41-48
        String[] teeth = {tooth18, tooth17, tooth16, tooth15, tooth14, tooth13, tooth12, tooth11,
               tooth21, tooth22, tooth23, tooth24, tooth25, tooth26, tooth27, tooth28,
                tooth48, tooth47, tooth46, tooth45, tooth44, tooth43, tooth42, tooth41,
                tooth31, tooth32, tooth33, tooth34, tooth35, tooth36, tooth37, tooth38};
        // Five teeth from each quadrant, in the same quadrant order as teeth; after the offset of
        // 40 they are numbered 51-55, 61-65, 71-75 and 81-85.
        String[] teeth_quadrant = { tooth18, tooth17, tooth16, tooth15, tooth14,
                tooth21, tooth22, tooth23, tooth24, tooth25,
                tooth48, tooth47, tooth46, tooth45, tooth44,
                tooth31, tooth32, tooth33, tooth34, tooth35};


        int offset=0;
        if (quadrant) {
            teeth = teeth_quadrant;
            offset=40;
        }

        // Example: tooth18 holds $DENTAL11, so id is 11, or 51 in quadrant mode. Both $DENTAL11
        // occurrences become that number, and $IMGBG11 becomes "background-color:red" when
        // IsToothUnderTreatment matches it, or "" otherwise.
        for (String tooth : teeth) {
            int ido = tooth.indexOf("$DENTAL");
            // "$DENTAL" is seven characters long, so the two characters after it are the tooth
            // number; it is read once and both placeholders get the same value.
            String id00 = tooth.substring(ido+7, ido+9);
            int id = Integer.parseInt(id00);
            id+=offset;

            // replaceAll takes a regex, so the dollar sign is escaped; the replacement is a plain
            // number with no $ or backslash and needs no escaping.
            tooth = tooth.replaceAll("\\$DENTAL([0-9][0-9])", "" + id);
            String bgImg = "";
            if (IsToothUnderTreatment(dentalHistories, id)){
                bgImg="background-color:red";
            }
            tooth = tooth.replaceAll("\\$IMGBG([0-9][0-9])", bgImg);
            LogUtils.d("Dev121",id+":modified:"+tooth);
            sbDental.append(tooth+"\n");
        }

        sbDental.append("</div></div>\n");

        sbDental.append("<div style='float:right;width:"+tableWidth+"%'>\n");
        sbDental.append("<table style='border: 1px solid black'><tr><th>TOOTH</th><th>COMPLAINT</th><th>PROCEDURE</th></tr>\n");
        // A null list still yields the chart and a table holding only its header row.
        if (dentalHistories!=null) {
            for (PatientAppointment.DentalHistory dh : dentalHistories) {
                sbDental.append("<tr><td>" + translateToothIdText(dh.getDentalId()) + "</td>\n");
                sbDental.append("<td>" + htmlText(dh.getComplaint()) + "</td>\n");
                sbDental.append("<td>" + htmlText(dh.getProcedure()) + "</td></tr>\n");

            }
        }
        // The chart floats left and the table right; the closing clear:both div ends both floats
        // so following content starts below them.
        sbDental.append("</table> </div></div><div style=\"clear: both;\"><br>\n");
        LogUtils.d("Dev1211", sbDental.toString());
        return sbDental.toString();
    }


    /**
     * String.valueOf turns null into the text "null", so a missing complaint prints as "null";
     * everything is HTML-escaped so stored text cannot add markup to the page.
     */
    private static String htmlText(Object value){
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Matches either a single tooth or a whole group. For gid above 100 the match runs over
     * (gid-100)*10+1 to (gid-100)*10+8: 101 covers 11 to 18, and 105 covers 51 to 58, the numbers
     * the quadrant chart uses. A null list matches nothing.
     */
    static boolean IsToothUnderTreatment(List<PatientAppointment.DentalHistory> dentalHistories, int sectionGandToothNo){
        if (dentalHistories!=null) {
            for (PatientAppointment.DentalHistory dh : dentalHistories) {
                int gid = dh.getDentalId();
                // Ids above 100 stand for a whole quadrant
                if (gid>100 && sectionGandToothNo>(gid-100)*10 && sectionGandToothNo<(gid-100)*10+9)
                    return true;
                if (gid==sectionGandToothNo)
                    return true;
            }
        }
        return false;
    }

    /**
     * Turns a stored dental id into table text: below 100 the number itself, 101 to 104 give
     * "SEC-Q1" to "SEC-Q4", and from 105 up "PRIM-Q" is counted from 105, so 105 gives "PRIM-Q1"
     * and 108 "PRIM-Q4".
     */
    public static String translateToothIdText(int id){
        String a="";
        if (id<100)
            a+=id;
        else if (id<105) {
            a+="SEC-Q" +(id-100);
        }
        else {
            a+="PRIM-Q" +(id-104);
        }
        LogUtils.d("DEV7777",id+": "+a);
        return a;
    }

    /**
     * Only the table part of getDentalWebView, without the chart or layout wrappers; a null or
     * empty list returns "" rather than an empty table.
     */
    public static String getDentalTableOnlyChartWebView(List<PatientAppointment.DentalHistory> dentalHistories){
        StringBuilder sbDental = new StringBuilder();

        if (dentalHistories!=null && dentalHistories.size()!=0) {
           sbDental.append("<table><tr><th>TOOTH</th><th>COMPLAINT</th><th>PROCEDURE</th></tr>\n");
           for (PatientAppointment.DentalHistory dh : dentalHistories) {
                sbDental.append("<tr><td>"+translateToothIdText(dh.getDentalId())+"</td>\n");
                sbDental.append("<td>"+htmlText(dh.getComplaint())+"</td>\n");
                sbDental.append("<td>"+htmlText(dh.getProcedure())+"</td></tr>\n");

            }
            sbDental.append("</table>");
        }
        LogUtils.d("Dev1211", sbDental.toString());
        return sbDental.toString();
    }

    /**
     * Returns null for null rather than throwing.
     */
    public static String Trim(String str){
        if (str==null)
            return null;
        return str.trim();
    }
    /**
     * Treats null, blank text and the literal "null" as empty. The "null" test runs before
     * trimming, so " null " trims to "null" and counts as not empty.
     */
    public static boolean IsEmpty(String str){
        if (str==null)
            return true;
        if (str.equals("null"))
            return true;
        str = str.trim();
        return str.isEmpty();
    }
    /**
     * Trims and then upper-cases with the default locale; null stays null.
     */
    public static String ToUpperCase(String str){
        if (str==null)
            return null;
        str = str.trim();
        str = str.toUpperCase();
        return str;
    }
    /**
     * Case-insensitive, trimmed substring test. A null on either side gives false, and a blank
     * substr gives true for any non-null str.
     */
    public static boolean ContainsUpper(String str, String substr){
        if (str==null || substr==null)
            return false;
        str = str.trim();
        str = str.toUpperCase();
        substr = substr.trim();
        substr = substr.toUpperCase();
        return str.contains(substr);
    }
    /**
     * Compares after trimming and upper-casing both sides, so " abc" equals "ABC "; a null on
     * either side gives false, even when both are null.
     */
    public static boolean EqualsUpper(String str, String substr){
        if (str==null || substr==null)
            return false;
        str = str.trim();
        str = str.toUpperCase();
        substr = substr.trim();
        substr = substr.toUpperCase();
        return str.equals(substr);
    }

    /**
     * Midnight at the start of date's day in the device time zone.
     */
    public static Date beginOfDay(Date date) {
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(date);
        calStart.set(Calendar.HOUR_OF_DAY, 0);
        calStart.set(Calendar.MINUTE, 0);
        calStart.set(Calendar.SECOND, 0);
        calStart.set(Calendar.MILLISECOND, 0);
        return calStart.getTime();
    }
    /**
     * The last millisecond of date's day in the device time zone, 23:59:59.999; paired with
     * beginOfDay it bounds a whole day inclusively.
     */
    public static Date endOfDay(Date date) {
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(date);
        calStart.set(Calendar.HOUR_OF_DAY, 23);
        calStart.set(Calendar.MINUTE, 59);
        calStart.set(Calendar.SECOND, 59);
        calStart.set(Calendar.MILLISECOND, 999);
        return calStart.getTime();
    }

    /**
     * Sets the picker's earliest date to the start of cal's day. cal is changed in place, so a
     * caller reusing it afterwards sees midnight.
     */
    public static void setMinDate(DatePickerDialog dialog, Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));

        dialog.getDatePicker().setMinDate(cal.getTimeInMillis());
    }

    /**
     * Sets the picker's latest date to the end of cal's day, 23:59:59.999, also changing cal in
     * place.
     */
    public static void setMaxDate(DatePickerDialog dialog, Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY,cal.getMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
        dialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
    }

    /**
     * Background step of getAppointmentsFromServer: stores each appointment with its patients and
     * bookings, then closes the progress dialog and reports "DONE" on the UI thread.
     */
    static class PatientListUpdateTask extends AsyncTask {
        private final List<DoctorAppointment> appointments;
        private IAsyncResponse mCallback;
        private Activity mActivity;

        /**
         * activity is held for the whole run because addPatientsFromAppointment passes it on to
         * post results to its UI thread.
         */
        PatientListUpdateTask(Activity activity, final List<DoctorAppointment> appointments, IAsyncResponse callback) {
            this.appointments = appointments;
            mActivity = activity;
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * For each appointment: request missing patients, add patient bookings unless isNonSlot()
         * is true, then save the appointment with its full-slots flag. Returns the number
         * processed, or 0 for a null list.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            Gson gson = new GsonBuilder().setDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ).create();
            if (appointments!=null) {
                for (DoctorAppointment a : appointments) {
                    Utils.addPatientsFromAppointment(mActivity, a);
                    if (!a.isNonSlot()) {
                        Utils.addPatientAppointmentsFromAppointment(a);
                    }
                    Calendar appCal = Calendar.getInstance();
                    appCal.set(Calendar.DAY_OF_MONTH, a.getDay());
                    appCal.set(Calendar.MONTH, a.getMonth());
                    appCal.set(Calendar.YEAR, a.getYear());

                    //Add To DB
                    PatientDb.getInstance().updateDocAppo(a, a.isHasFullSlots());
                }
                return appointments.size();
            }
            return 0;
        }

        /**
         * Runs on the UI thread after doInBackground, so the dialog can be dismissed here; "DONE"
         * is sent whatever the count.
         */
        protected void onPostExecute(Object msg) {
            super.onPostExecute(msg);
            dismissProgressDialog();
            if (mCallback!=null)
                mCallback.onResponse("DONE");
            LogUtils.d("Dev9", "Slots Updated from Server");
        }

        /**
         * A cancelled task closes the dialog but does not call back, so a caller waiting for
         * "DONE" gets nothing.
         */
        protected void onCancelled() {
            super.onCancelled();
            dismissProgressDialog();
        }
    }

    /**
     * Opens pdfName in the print folder on external storage, replacing any earlier file of that
     * name and creating the folder when needed. Returns null when the file cannot be opened.
     */
    public static FileOutputStream getFileStream(String pdfName){
        String filePath = Environment.getExternalStorageDirectory() + "/c/alvenix/print/";
        File myDir = new File(filePath);
        File newfile = new File(filePath+pdfName);
        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(newfile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fos;
    }

    /**
     * Renders the current content of mView into a one-page PDF. The view is drawn to a bitmap of
     * its own size, then scaled to fit the page with its aspect ratio kept and centred. Example: a
     * 500x1000 view on a 1000x1400 canvas gives scale min(2.0, 1.4) = 1.4, a 700x1400 image, left
     * 150 and top 0. The view must already be laid out, or its width and height are zero.
     */
    public static void createPDF(Context context, WebView mView, String pdfName){
        FileOutputStream fos = getFileStream(pdfName);

        PrintedPdfDocument doc = new PrintedPdfDocument(context, getPrintAttributes());

        PdfDocument.Page page = doc.startPage(1);

        Bitmap bitmap = Bitmap.createBitmap(
                mView.getWidth(),
                mView.getHeight(),
                Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                mView.draw(canvas);


        Rect from = new Rect(
                0,
                0,
                mView.getWidth(),
                mView.getHeight());
        Canvas c = page.getCanvas();

        float scale = Math.min(
                c.getWidth() / (float) from.width(),
                c.getHeight() / (float) from.height());

        float left = c.getWidth() / 2f - (from.width() * scale) / 2f;
        float top = c.getHeight() / 2f - (from.height() * scale) / 2f;
        float right = c.getWidth() / 2f + (from.width() * scale) / 2f;
        float bottom = c.getHeight() / 2f + (from.height() * scale) / 2f;

        RectF to = new RectF(
                left,
                top,
                right,
                bottom);

        LogUtils.d("WHATSAPP PARAMS1","mView.getWidth() "+mView.getWidth()+" mView.getHeight(): "+mView.getHeight());
        LogUtils.d("WHATSAPP PARAMS2","pageWidth "+c.getWidth()+" pageHeight: "+c.getHeight()+" scale:"+scale);
        LogUtils.d("WHATSAPP PARAMS3","left:"+left+" top:"+top+" right: "+right+" bottom: "+bottom);

        c.drawBitmap(bitmap, from, to, null);
        LogUtils.d("DevPrint", "Before Finish Page called");
        // The page must be finished before writeTo, and the document closed afterwards to free its
        // resources; the stream is closed here whether or not the write worked.
        doc.finishPage(page);
        try {
            doc.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        doc.close();
    }

    /**
     * Page set-up for createPDF: ISO A2 paper at 50 by 50 dpi with 5-mil margins on each side.
     */
    private static PrintAttributes getPrintAttributes() {

        return new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A2)
                .setResolution(new PrintAttributes.Resolution("res1", "Resolution", 50, 50))
                .setMinMargins(new PrintAttributes.Margins(5, 5, 5, 5))
                .build();
    }

    /**
     * Shows html in a dialog for a phone number and offers actions. PRINT sends the unmodified
     * html to HTMLPrinter; WHATSAPP turns the on-screen preview into prescription.pdf and sends it
     * to "91" plus phoneNumber; the neutral button, added only when callback is non-null, runs
     * callback. The preview shows a copy whose CSS has been reworked for the screen.
     */
    public static void makeHTMLToPDF(final Activity activity,
                                     final String html,
                                     final String phoneNumber,
                                     String neutralButtonText,
                                     final Runnable callback) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        View dlgLayout = LayoutInflater.from(activity).inflate(R.layout.pdf, null);

        alertDialog.setView(dlgLayout);
        alertDialog.setTitle("Phone Number:" + phoneNumber);

        WebView mWebView = (WebView) dlgLayout.findViewById(R.id.webview);
        // Each replaceFirst renames the first rule for a selector so it no longer matches,
        // switching that style off in the preview. The .mybody rule is disabled before
        // .whatsappconfig is renamed to .mybody; in the other order the newly named rule could
        // itself be the one disabled.
        String newHtml = html.replaceFirst("body[    ]*\\{", "updatedbody1 {");
        newHtml = newHtml.replaceFirst("#footer[     ]*\\{", "#updatedfooter1 {");
        newHtml = newHtml.replaceFirst("#wrapper[    ]*\\{", "#updatedwrapper1 {");
        newHtml = newHtml.replaceFirst("\\.mybody[    ]*\\{", "#mybodynotused {");
        newHtml = newHtml.replaceFirst("\\.rotate[    ]*\\{", "#rotatenotused {");
        newHtml = newHtml.replaceFirst("\\.whatsappconfig[    ]*\\{", ".mybody {");
        newHtml = newHtml.replaceFirst("\\.footer[    ]*\\{", "#footernotused {");

        LogUtils.d("WHATSAPP", newHtml);
        // The asset base URL lets relative paths such as tooth.png load from the app's assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/", newHtml, "text/HTML", "UTF-8", null);

        alertDialog.setPositiveButton("PRINT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                HTMLPrinter printer = new HTMLPrinter(activity);
                printer.print(html);
                dialog.cancel();
            }
        });

        alertDialog.setNegativeButton("WHATSAPP", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // createPDF draws the WebView as it is at the tap, so the preview must have
                // finished loading. The fixed file name means each send overwrites the previous
                // PDF.
                createPDF(activity,mWebView,  "prescription.pdf");
                // This path must match the folder getFileStream writes to, or the sent file will
                // not be the one just created.
                String filePath = Environment.getExternalStorageDirectory() + "/c/alvenix/print/";
                sendFileThruWhatsAppTo(activity,"91"+phoneNumber, filePath+"prescription.pdf");
                dialog.cancel();
            }
        });

        if (callback!=null){
            alertDialog.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    callback.run();

                    dialog.cancel();
                }
            });
        }

        alertDialog.show();
    }

    /**
     * Stores patient as the current one in LocalStorage, then lists four actions. Medical reports
     * first starts a template refresh without default creation and opens MedicalReportActivity
     * without waiting for it; chat passes the patient as the "data" extra.
     */
    public static void handleActions(final Activity activity, final Patient patient){
        LocalStorage.getInstance().setPatient(patient);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("Fund Transfer");
        arrayAdapter.add("Booking History");
        arrayAdapter.add("Make Medical Reports");
        arrayAdapter.add("Create Chat Session");
        String title = "Action";
        AlertListDialog.OnItemSelectListener onItemSelectListener = new AlertListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem) {
                if (selectedItem.equals("Fund Transfer")) {
                    Intent intent = new Intent(activity, PatientRechargeActivity.class);
                    activity.startActivity(intent);
                } else if (selectedItem.equals("Booking History")) {

                    showPatientBookingHistory(activity, patient.getId());

                } else if (selectedItem.equals("Make Medical Reports")) {
                    Utils.refreshTemplateListFromServer(activity, false);
                    Intent intent1 = new Intent(activity, MedicalReportActivity.class);
                    intent1.putExtra("report_type", "MEDICAL_CERTIFICATE_TEMPLATE");
                    activity.startActivity(intent1);
                } else if (selectedItem.equals("Create Chat Session")) {
                    Intent intent = new Intent(activity, PatientChatCreateSessionActivity.class);
                    intent.putExtra("data", patient);
                    activity.startActivity(intent);
                } else if (selectedItem.equals("Account Migration")) {
                    handleAccountMigration(activity, patient.getPhone());
                }
            }
        };
        AlertListDialog.show(activity, title, arrayAdapter, onItemSelectListener);
    }

    /**
     * Confirms, then asks for the new number, which is accepted only when its trimmed length is
     * exactly 10; anything else shows an "Invalid" dialog and stops.
     */
    static void handleAccountMigration(final Activity activity, final String oldAcc){
        ConfirmDialog.show(activity, "Change Phone Number?",
                "This will delete old account and move all patients to new Number? \n Are You Sure to proceed?",
                false, new ConfirmDialog.OnConfirmationListener() {
                    @Override
                    public void onConfirmed() {
                        AlertInputDialogGeneral.OnInputListener onItemSelectListener = new AlertInputDialogGeneral.OnInputListener() {
                            @Override
                            public void onItemInput(String inputStr) {
                                if (!IsEmpty(inputStr) && inputStr.trim().length()==10) {
                                    migrateAccount(activity, oldAcc, inputStr);
                                }else{
                                    AlertSimpleDialog.show(activity, "Invalid", "Invalid Number. Enter 10 Digit phone number");
                                }
                            }
                        };
                        AlertInputDialogGeneral.show(activity,"Enter New Number", onItemSelectListener);
                    }
                    @Override
                    public void onConfirmedAll() {
                    }
                });
    }

    /**
     * Loads the patient's appointments through UserProfileManager and opens
     * AppointmentHistoryActivity when they arrive. The progress dialog is opened right after the
     * request is sent and closed by either callback. On an error the calling activity is finished
     * after the toast.
     */
    static void showPatientBookingHistory(final Activity activity, String patId) {
        LogUtils.d("Dev", "showPatientBookingHistory");
        UserProfileManager.getInstance().getPatientAppointmentsServer(patId, new IAsyncResponse() {

            @Override
            public void onResponse(Object response) {
                dismissProgressDialog();
                Intent intent = new Intent(activity, AppointmentHistoryActivity.class);
                activity.startActivity(intent);
            }

            @Override
            public void onError(int errorCode, String error) {
                dismissProgressDialog();
                LogUtils.d("Dev", "Error: " + error);
                Toast.makeText(activity, "Server running? Error:" + error, Toast.LENGTH_LONG).show();
                activity.finish();
            }
        });
        dismissProgressDialog();
        showProgressDialog(activity, "Loading...", "Loading patient details...");
    }

    /**
     * Asks endpoint 85 to move oldAcc's data to newAccount, sending oldAcc both as phone and as
     * oldAccount. On status 200 it pulls the new account's patients into PatientDb with
     * queryPatientFromServer and shows the success dialog when that search reports back. A non-200
     * status or a bad reply shows the failure dialog; network errors show nothing.
     */
    public static void migrateAccount(final Activity activity, final String oldAcc, final String newAccount){
        NetworkManager networkManager = NetworkManager.getInstance();

        String urlParm = "?phone="+oldAcc+"&oldAccount="+oldAcc+"&newAccount="+newAccount;

        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(85);
        networkManager.request(urlParams.url + urlParm, urlParams.method, null,
                null, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        LogUtils.d("Dev35","JSON :"+obj.toString());
                        try {
                            int status = obj.getInt("status");
                            if (status!=200){
                                AlertSimpleDialog.show(activity, "Migration Not Succeeded.", "Try Another Time");
                                return;
                            }
                            queryPatientFromServer(activity, newAccount, new IAsyncResponse() {
                                @Override
                                public void onResponse(Object response) {
                                    AlertSimpleDialog.show(activity, "Migration Successfull", "Use Forget Password option to retrieve the password");
                                }
                                @Override
                                public void onError(int errorcode, String error) {
                                    AlertSimpleDialog.show(activity, "Migration Successfull", "Use Forget Password option to retrieve the password");
                                }
                            });
                        } catch (JSONException e) {
                            AlertSimpleDialog.show(activity, "Migration Not Succeeded.", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(int status, String message) {
                    }
                });
    }

    // 91 and the phone number.
    public static void sendFileThruWhatsAppTo(final Activity mactivity,
                                              final String smsNumber,
                                              final String pdfFilePath) {
        // Sends the PDF at pdfFilePath to smsNumber through the package in whatsAppURI. If the
        // number is not in the phone's contacts, a contact named "patient" is added, the send
        // waits 2000 ms instead of 500, and the contact is deleted 10 s after the send. When the
        // package is missing, a toast appears and its store page opens. new Handler() binds to the
        // calling thread's looper, so this must run on a thread with one, such as the UI thread.
        boolean isWhatsappInstalled = whatsappInstalledOrNot(mactivity, whatsAppURI);
        long delay=500;
        final boolean newcontact;

        LogUtils.d("Dev66", whatsAppURI);
        if (!isContactExistsInPhone(mactivity, smsNumber)) {
            addContactToPhone(mactivity, "patient", smsNumber);
            LogUtils.d("Dev666","Adding contacts:"+smsNumber);
            delay=2000;
            newcontact=true;
        }else {
            newcontact=false;
        }

        final boolean isWhatsappInstalledFin = isWhatsappInstalled;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isWhatsappInstalledFin) {
                    Intent sendIntent = new Intent("android.intent.action.MAIN");
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("application/pdf");

                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "ALVENIX");
                    File file = new File(pdfFilePath);
                    // The file must lie in a folder the "com.alvenix.doctor.provider" FileProvider
                    // is set up to share, or getUriForFile throws IllegalArgumentException.
                    Uri fileUri = FileProvider.getUriForFile(
                            mactivity,
                            "com.alvenix.doctor.provider",
                            file);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    sendIntent.putExtra("jid", smsNumber + "@s.whatsapp.net"); //phone number without "+" prefix
                    sendIntent.setPackage(whatsAppURI);
                    mactivity.startActivity(sendIntent);
                } else {
                    Uri uri = Uri.parse("market://details?id=" + whatsAppURI);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    Toast.makeText(mactivity, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
                    mactivity.startActivity(goToMarket);
                }
                // The contact is removed only when this call added it, by deleteContact matching
                // the number and the name "patient".
                if (newcontact) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deleteContact(mactivity, smsNumber, "patient");
                        }
                    }, 10000);
                }
            }
        }, delay);
    }

    /**
     * Text version of sendFileThruWhatsAppTo: the same contact handling, delays and store
     * fallback, but msg goes as plain text.
     */
    public static void sendWhatsAppTo(final Activity mactivity,
                                          final String smsNumber,
                                          final String msg) {
        boolean isWhatsappInstalled = whatsappInstalledOrNot(mactivity, whatsAppURI);
        long delay=500;
        final boolean newcontact;
        if (!isContactExistsInPhone(mactivity, smsNumber)) {
            addContactToPhone(mactivity, "patient", smsNumber);
            LogUtils.d("Dev666","Adding contacts:"+smsNumber);
            delay=2000;
            newcontact=true;
        }else {
            newcontact=false;
        }

        final boolean isWhatsappInstalledFin = isWhatsappInstalled;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isWhatsappInstalledFin) {
                    Intent sendIntent = new Intent("android.intent.action.MAIN");
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "ALVENIX");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    sendIntent.putExtra("jid", smsNumber + "@s.whatsapp.net"); //phone number without "+" prefix
                    sendIntent.setPackage(whatsAppURI);
                    mactivity.startActivity(sendIntent);
                } else {
                    Uri uri = Uri.parse("market://details?id=" + whatsAppURI);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    Toast.makeText(mactivity, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
                    mactivity.startActivity(goToMarket);
                }
                if (newcontact) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deleteContact(mactivity, smsNumber, "patient");
                        }
                    }, 10000);
                }
            }
        }, delay);
    }

    /**
     * Adds a contact named name with number cut to its last ten digits, e.g. "919876543210"
     * becomes "9876543210". It uses the older Contacts.People provider: one insert creates the
     * person and a second adds the phone row under it. The permission request does not wait, so on
     * first use the inserts may fail; every exception is swallowed.
     */
    public static void addContactToPhone(Activity activity, String name, String number){
        if (number.length()>10)
            number = number.substring(number.length()-10, number.length());
        LogUtils.d("Dev666", " number in adding conatct:"+number);
        ContentResolver cr = activity.getContentResolver();

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    },
                    1);
        }

        try {
            ContentValues values = new ContentValues();
            values.put(Contacts.People.NUMBER, number);
            values.put(Contacts.People.TYPE, Contacts.People.TYPE_CUSTOM);
            values.put(Contacts.People.LABEL, name);
            values.put(Contacts.People.NAME, name);
            Uri dataUri = cr.insert(Contacts.People.CONTENT_URI, values);
            Uri phoneUri = Uri.withAppendedPath(dataUri, Contacts.People.Phones.CONTENT_DIRECTORY);
            values.clear();

            values.put(Contacts.People.Phones.TYPE, Contacts.People.TYPE_MOBILE);
            values.put(Contacts.People.NUMBER, number);

            cr.insert(phoneUri, values);
        }catch(Exception cegg){}
    }

    /**
     * Returns true when the contacts lookup for the last ten digits finds any row. Any exception,
     * such as a missing contacts permission, leads to a permission request and false, so callers
     * then treat the number as new.
     */
    public static boolean isContactExistsInPhone(Activity activity, String number) {
        if (number.length()>10)
            number = number.substring(number.length()-10, number.length());
        try {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.DISPLAY_NAME };


            Cursor cur = activity
                    .getContentResolver()
                    .query(lookupUri, mPhoneNumberProjection, null, null,null);
            try {
                if (cur.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
        }catch (Exception e){
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.CALL_PHONE,
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_CONTACTS,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                        1);
            }
        }
        return false;
    }

    /**
     * Deletes the first contact matching inPhone's last ten digits whose display name equals name
     * ignoring case, and returns true once one is found, even if the delete itself threw. false
     * means no such contact, or the lookup failed.
     */
    public static boolean deleteContact(Activity activity, String inPhone, String name) {
        if (inPhone.length()>10)
            inPhone = inPhone.substring(inPhone.length()-10, inPhone.length());
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, "READ and WRITE CONTACT PERMISSION TO BE ENABLED", Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                    },
                    1);
        }

        // The lookup runs straight after the permission request, which does not wait for the
        // answer.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(inPhone));
        Cursor cursor = activity.getContentResolver().query(contactUri, null, null, null, null);
        try {
            // Walks every matching row until one has the wanted name; numbers shared by several
            // contacts are checked one by one.
            if (cursor.moveToFirst()) {
                do {
                    String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    if (displayName.equalsIgnoreCase(name)){
                        String currentContactLookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        Uri currentContactUri = Uri.withAppendedPath(
                                ContactsContract.Contacts.CONTENT_LOOKUP_URI, currentContactLookupKey);
                        try {
                            activity.getContentResolver().delete(currentContactUri, null, null);
                        }catch(Exception gg){}
                        return true;
                    }
                } while (cursor.moveToNext());
            }
            return false;
        }catch(Exception g){
            System.out.println(g.getStackTrace());
            return false;
        }finally {
            cursor.close();
        }
    }

   /**
    * Reads the stream to its end as UTF-8 in 1024-character chunks, keeping line endings
    * unchanged. The stream is not closed here, and on an error the text read so far is returned.
    */
   public static String inputStreamToString(final InputStream is) {
        final int n = 1024;
        final char[] buffer = new char[n];
        final StringBuilder out = new StringBuilder();
        try {
            final Reader in = new InputStreamReader(is, "UTF-8");
            for (; ; ) {
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0)
                    break;
                out.append(buffer, 0, rsz);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return out.toString();
    }

    /**
     * Shows dateinput as "dd/MM/yy HH:mm" shifted by 5:30. The device-local wall time is
     * formatted, read back as if it were UTC, then printed in GMT+5:30, so the result is local
     * time plus 5:30 whatever the device zone: 10:00 local prints 15:30. Seconds are dropped; null
     * or a parse failure returns "Unknown".
     */
    public static String getLocalFormattedTime(Date dateinput){
        String time ="Unknown";
        if (dateinput!=null) {
            SimpleDateFormat simpl = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            String utcTi = simpl.format(dateinput);
            simpl.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date inputDate= null;
            try {
                inputDate = simpl.parse(utcTi);
                simpl = new SimpleDateFormat("dd/MM/yy HH:mm");
                simpl.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));
                time = simpl.format(inputDate);
            } catch (ParseException e) {
                e.printStackTrace();
                return "Unknown";
            }
        }
        return  time;
    }

    /**
     * Clears the drug sync time, then stores the full list on a background task. The callback gets
     * "DONE" only after every row is written. Errors show a toast and go to onError.
     */
    public static void getAllDrugTemplates(final Activity activity, final IAsyncResponse callback){
        // The drug sync time is cleared before the request, so it stays cleared even when the
        // download fails.
        LocalStorage.getInstance().setLastDrugSyncTime(null);
        final String docId = LocalStorage.getInstance().getDoctor().getDocId();
        LogUtils.d("Dev", "Getting drug list from server");
        showProgressDialog(activity,"Loading..","please wait..");
        DrugManager.getInstance().getDrugs(docId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d("Dev", "Received drug list from server");
                final List<DrugRef> list = (List<DrugRef>) response;
                // A null list skips the background task and reports "DONE" straight away.
                if (list!=null) {
                    LogUtils.d("Dev", "Received drug list from server, total: "+list.size());
                    AsyncTask<Void, Void, Void> run1 = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            LogUtils.d("Dev", "Before inserting data to Database");
                            PatientDb db = PatientDb.getInstance();
                            for (DrugRef d : list) {
                                db.updateDrugRef(d);
                                LogUtils.d("Dev77777", "After inserting data to Database");
                            }
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void code) {
                            super.onPostExecute(code);
                            Utils.dismissProgressDialog();
                            if (callback!=null)
                                callback.onResponse("DONE");
                        }
                    };
                    run1.execute();
                } else {
                    Utils.dismissProgressDialog();
                    if (callback!=null)
                        callback.onResponse("DONE");
                }
            }

            // Errors reach the caller through onError here, unlike getAppointmentsFromServer,
            // which reports them as onResponse("ERROR").
            @Override
            public void onError(int errorcode, String error) {
                LogUtils.e("Dev","Error: "+error);
                Utils.dismissProgressDialog();
                Toast.makeText(activity, "Error syncing drug templates", Toast.LENGTH_LONG).show();
                if (callback!=null)
                    callback.onError(errorcode, error);
            }
        });
    }

    public static InputStream getTemplate(String tempName){
        return null;
    }
}
