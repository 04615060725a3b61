/*
 * Drives the doctor app's consultation screen end to end under Robolectric, against the HTTP API
 * reached through api(). Each test books a fresh patient on the server, logs in, opens the
 * patient's history in MainActivity and then the consultation screen. It steers tabs, dialogs and
 * child activities with the helpers here, then checks the local PatientDb and the server's
 * records. Three shadows are shared by every test: a copy taken of each started service intent,
 * PDF pages drawn on bitmaps, and a record of the last WebView that loaded a page. Service work
 * runs only when a test calls runServices, so uploads happen at points the test chooses.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.AppointmentSyncService;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.engine.util.MultiSelectionSearchDialog;
import com.alvenix.doctor.mainMenu.MainActivity;
import com.alvenix.doctor.mainMenu.PatientDetailListAdapter;
import com.alvenix.doctor.settings.AdvanceSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs C1-C4 and C9 (the consultation screen opened from a patient's history, from the program's start) and the input rules they rest on. */
@Config(shadows = {ConsultationJobsTest.ParcelledServiceIntents.class, ConsultationJobsTest.LastWebView.class, ConsultationJobsTest.PagePdf.class})
public class ConsultationJobsTest extends AppTestBase {
    /** Android hands a service a copy of the intent made at startService (the app changes extras afterwards). */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ParcelledServiceIntents extends ShadowContextImpl {
        /**
         * Round-trips the intent through a Parcel before the normal startService runs, so the
         * queued intent is a snapshot. Extras the app sets on the same Intent object later do not
         * show in what the service or getNextStartedService returns.
         */
        @Implementation
        protected ComponentName startService(Intent service) {
            // The Parcel is rewound before reading, because createFromParcel reads from the
            // current position, which sits at the end after writing; it is recycled once the copy
            // exists.
            Parcel p = Parcel.obtain();
            service.writeToParcel(p, 0);
            p.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(p);
            p.recycle();
            return super.startService(copy);
        }
    }

    /**
     * Android's PDF engine is native and absent under Robolectric (its document reads as closed): here each page is
     * drawn on a bitmap and the document is written with its page boxes.
     */
    @Implements(PdfDocument.class)
    public static class PagePdf {
        /**
         * PageInfo of every page started, in order; writeTo turns each entry into one page object
         * with this width and height, and its size becomes the page Count.
         */
        final List<PdfDocument.PageInfo> pages = new ArrayList<>();

        /**
         * Empty so that no native document is created; this shadow's own list is the whole state
         * of the document.
         */
        @Implementation
        protected void __constructor__() {
        }

        /**
         * PdfDocument.Page has no public constructor, so reflection builds one around a Canvas on
         * an ARGB_8888 bitmap of the page's size. The app's drawing calls then land on real
         * pixels.
         */
        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            pages.add(info);
            Constructor<PdfDocument.Page> c = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            c.setAccessible(true);
            return c.newInstance(new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888)), info);
        }

        /**
         * Nothing to flush: the bitmap canvas already holds the drawing, and writeTo uses only
         * page sizes.
         */
        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        /**
         * No native handle exists to release, so closing does nothing.
         */
        @Implementation
        protected void close() {
        }

        /**
         * Writes the smallest valid PDF for the recorded pages: a catalog, a page tree and one
         * empty page object per page with its MediaBox, then an xref table and trailer.
         */
        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            List<String> objs = new ArrayList<>();
            StringBuilder kids = new StringBuilder();
            // Object 1 is the catalog and points at object 2; slot 2 is left empty because the
            // Kids list is known only after the page loop.
            objs.add("<</Type/Catalog/Pages 2 0 R>>");
            objs.add("");
            for (PdfDocument.PageInfo i : pages) {
                // Object numbers are list index plus one, so the first page, added at index 2, is
                // "3 0 R" and a second is "4 0 R".
                kids.append(objs.size() + 1).append(" 0 R ");
                objs.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + i.getPageWidth() + " " + i.getPageHeight() + "]>>");
            }
            // For two pages slot 2 becomes "<</Type/Pages/Kids[3 0 R 4 0 R ]/Count 2>>".
            objs.set(1, "<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>");
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder();
            for (int n = 0; n < objs.size(); n++) {
                // Each xref entry holds the object's offset, taken before the object is appended,
                // padded to ten digits; with "00000 n \n" every entry is exactly 20 characters, as
                // the format requires.
                xref.append(String.format("%010d 00000 n \n", pdf.length()));
                pdf.append(n + 1).append(" 0 obj ").append(objs.get(n)).append(" endobj\n");
            }
            // Offset where the xref keyword starts; startxref must give it so a reader can find
            // the table.
            int at = pdf.length();
            // Size counts the free entry 0 as well, so one page gives three objects and Size 4.
            pdf.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n").append(xref)
                    .append("trailer <</Size ").append(objs.size() + 1).append("/Root 1 0 R>>\nstartxref\n").append(at).append("\n%%EOF\n");
            // US_ASCII keeps one byte per character, so the character offsets recorded above are
            // also byte offsets.
            out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
        }
    }

    /**
     * Keeps the WebView that loaded a page last (HTMLPrinter's is on no screen). Robolectric's WebView leaves measure and
     * frame to a page engine it lacks; here it takes the room its parent gives, as a page on a device would.
     */
    @Implements(WebView.class)
    public static class LastWebView extends ShadowWebView {
        /**
         * Static so a test can reach a WebView the app made off any screen; it is never cleared
         * and keeps the last load from any earlier test.
         */
        static WebView last;

        /**
         * setMeasuredDimension cannot be reached from here directly, so reflection calls it with
         * the sizes from the specs. An UNSPECIFIED spec of size 0 therefore measures as 0.
         */
        @Implementation
        protected void onMeasure(int width, int height) throws Exception {
            Method m = View.class.getDeclaredMethod("setMeasuredDimension", int.class, int.class);
            m.setAccessible(true);
            m.invoke(realView, View.MeasureSpec.getSize(width), View.MeasureSpec.getSize(height));
        }

        /**
         * Writes the four bound fields of View directly, in the order left, top, right, bottom,
         * and reports the frame as changed.
         */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) throws Exception {
            int[] v = {left, top, right, bottom};
            String[] f = {"mLeft", "mTop", "mRight", "mBottom"};
            for (int i = 0; i < 4; i++) {
                Field field = View.class.getDeclaredField(f[i]);
                field.setAccessible(true);
                field.setInt(realView, v[i]);
            }
            return true;
        }

        /**
         * The parent's method runs first, so the shadow's record of the last loaded data is set
         * before the view is kept.
         */
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            last = (WebView) realView;
        }
    }

    // Counts bookings in this JVM, so each patient gets session times of its own. Patient 1 gets
    // 04:11 to 04:41 and patient 2 gets 04:12 to 04:42; Calendar is lenient by default, so minutes
    // of 60 or more roll into the next hour.
    private static int patients;

    // Same call as the user the tests log in with.
    JsonObject call(String path, JsonObject body) throws Exception {
        return call(path, body, USER, PASSWORD);
    }

    /** A call to the stand-in server's HTTP API with a token of its own, logged in as this user. */
    JsonObject call(String path, JsonObject body, String user, String password) throws Exception {
        // Only login and doctor registration go without a token. Every other call first logs in
        // again and uses the returned token, so each call is two requests.
        boolean open = path.equals("login/") || path.equals("doctorRegister/");
        return api(path, open ? null : call("login/", o("user", user, "password", password)).get("token").getAsString(), body);
    }

    // Today's date at the given hour and minute in the default time zone, with seconds and
    // milliseconds zeroed so equal arguments give equal strings.
    static String at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(c.getTime());
    }

    /** A new patient of hospital H1 booked into a session of its own today; returns the patient's id. */
    String bookNewPatient(String name) throws Exception {
        // Its value offsets the session times below and keeps one session per booked patient.
        int n = ++patients;
        JsonObject hosp = new JsonObject();
        hosp.addProperty("hospId", "H1");
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        // "97" followed by the last eight digits of nanoTime; leading zeros of that remainder are
        // dropped, so the number can be shorter than ten digits.
        p.addProperty("phone", "97" + System.nanoTime() % 100000000L);
        p.addProperty("gender", "F");
        p.addProperty("dob", "1985-02-03T00:00:00.000Z");
        p.addProperty("address", "1 Test Street");
        p.add("hospital", hosp);
        // The patient's id comes back in data._id and is the key for the slot and for PatientDb
        // lookups.
        String patId = call("patientSave/", p).getAsJsonObject("data").get("_id").getAsString();

        JsonObject s = new JsonObject();
        s.addProperty("docId", "D1");
        s.addProperty("hospId", "H1");
        s.addProperty("hospName", "City Clinic");
        // dayFrom and dayTo are both today's midnight, so the session exists on today only.
        s.addProperty("dayFrom", at(0, 0));
        s.addProperty("dayTo", at(0, 0));
        s.addProperty("timeFrom", at(4, 10 + n));
        s.addProperty("timeTo", at(4, 40 + n));
        // A single slot in the session, which the booking below takes.
        s.addProperty("slots", 1);
        s.addProperty("appoType", "P");
        JsonArray week = new JsonArray();
        // All seven week days are switched on, so the session applies whatever weekday today is.
        for (int i = 0; i < 7; i++) week.add(1);
        s.add("weekDays", week);
        assertEquals(200, call("doctorMakeSlots/", s).get("status").getAsInt());

        JsonObject b = new JsonObject();
        b.addProperty("docId", "D1");
        b.addProperty("hospId", "H1");
        b.addProperty("day", at(0, 0));
        // dayTime equals the session's timeFrom, which is the start of its only slot.
        b.addProperty("dayTime", at(4, 10 + n));
        b.addProperty("patId", patId);
        b.addProperty("patName", name);
        b.addProperty("patGender", "F");
        assertEquals(200, call("patientRegisterSlot/", b).get("status").getAsInt());
        return patId;
    }

    // Collects, depth first and root included, every view that is an instance of the type, in the
    // order of the view tree.
    static void views(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** Taps the patient's row in MainActivity's day list, which opens the patient's history. */
    void tapSlot(MainActivity main, String patId) {
        // The lambda is retried by waitUntil until the day list holds the patient's slot; lists is
        // cleared on each try so views from an earlier layout are not searched again.
        List<View> lists = new ArrayList<>();
        waitUntil(() -> {
            lists.clear();
            views(main.getWindow().getDecorView(), ExpandableListView.class, lists);
            for (View v : lists) {
                ExpandableListView l = (ExpandableListView) v;
                ExpandableListAdapter a = l.getExpandableListAdapter();
                for (int g = 0; a != null && g < a.getGroupCount(); g++)
                    for (int c = 0; c < a.getChildrenCount(g); c++) {
                        Object child = a.getChild(g, c);
                        if (child instanceof DoctorAppointment.Slot && patId.equals(((DoctorAppointment.Slot) child).getPatId())) {
                            // The group is expanded first because a child of a collapsed group has
                            // no flat list position.
                            l.expandGroup(g);
                            int flat = l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                            // The click gets a fresh child view built by the adapter, with the
                            // flat position and child id the list's listener expects.
                            l.performItemClick(a.getChildView(g, c, false, null, l), flat, a.getChildId(g, c));
                            return true;
                        }
                    }
            }
            return false;
        });
    }

    /** Opens the tab with this title and returns the view of the container it shows. */
    static View tab(Activity a, String title, int container) {
        // Selects every tab whose text equals the title; tabs with other titles are left alone.
        TabLayout tabs = a.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        // Running the main looper lets the tab's switch happen before the container is looked up
        // and its visibility checked.
        shadowOf(Looper.getMainLooper()).idle();
        View v = a.findViewById(container);
        assertEquals(View.VISIBLE, v.getVisibility());
        return v;
    }

    // Replaces the whole text of the container's outputText field; nothing is appended.
    static void type(View container, String text) {
        ((EditText) container.findViewById(R.id.outputText)).setText(text);
    }

    /** Waits for the consultation screen to end and hands its result to MainActivity. */
    void finishInto(MainActivity main, Activity consult) {
        // Checks that the screen ended with RESULT_OK, then passes its starting intent, so the
        // result matches the request MainActivity made.
        waitUntil(consult::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(consult).getResultCode());
        shadowOf(main).receiveResult(consult.getIntent(), Activity.RESULT_OK, shadowOf(consult).getResultIntent());
    }

    // The adapter behind the history list; it is null until the history has been shown.
    static PatientDetailListAdapter history(MainActivity main) {
        return (PatientDetailListAdapter) ((ListView) main.findViewById(R.id.consult_list)).getAdapter();
    }

    /** The doctor's consultations of the patient stored on the server. */
    List<JsonObject> serverConsultations(String patId) throws Exception {
        // Asks the server for the appointments of this patient with doctor D1 and returns the
        // objects of its data array in server order.
        JsonObject q = new JsonObject();
        q.addProperty("patId", patId);
        q.addProperty("docId", "D1");
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : call("patientAppointment/", q).getAsJsonArray("data")) l.add(e.getAsJsonObject());
        return l;
    }

    /** Waits for the activity to end and hands its result to the one that started it. */
    static void deliver(Activity from, Activity to) {
        // Passes on whatever result code the activity set, unlike finishInto, which demands
        // RESULT_OK.
        waitUntil(from::isFinishing);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    // The most recent AlertDialog shown; helpers below act on it, so each must run right after the
    // dialog it means opens.
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the open dialog (its click arrives through the main looper). */
    static void press(int button) {
        // The click listener's work is posted, so the main looper is run before the caller looks
        // at the result.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the open input dialog and presses its OK. */
    static void input(String text) {
        // Only the first EditText found, depth first, receives the text.
        List<View> edits = new ArrayList<>();
        views(dialog().getWindow().getDecorView(), EditText.class, edits);
        ((EditText) edits.get(0)).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the entry with this name in the open search dialog (MultiSelectionSearchDialog). */
    static void pick(String name) {
        // Compares each entry's name for exact equality and clicks the first match; with no match
        // it fails the test at once.
        ListView l = dialog().findViewById(R.id.searchlst);
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (name.equals(((MultiSelectionSearchDialog.SpinnerData) l.getAdapter().getItem(i)).getName())) {
                // A null view is passed, so the list's listener gets only position and id.
                l.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no " + name);
    }

    // Builds a new row view from the adapter for this position. Clicks on it reach the adapter's
    // listeners, not a row on screen.
    static View row(Activity consult, int pos) {
        ListView l = consult.findViewById(R.id.presc_list);
        return l.getAdapter().getView(pos, null, l);
    }

    // The adapter's own data list, so the test sees the prescription exactly as the adapter holds
    // it.
    static List<DrugDetails> drugs(Activity consult) {
        return ((PrescriptionEditListAdapter) ((ListView) consult.findViewById(R.id.presc_list)).getAdapter()).getData();
    }

    /** The FAB of the prescription tab: PrescriptionEditActivity, which opens SearchActivity at once. */
    SearchActivity addDrug(Activity consult) {
        // The FAB starts PrescriptionEditActivity, which starts SearchActivity, so both are taken
        // off the queue in that order.
        consult.findViewById(R.id.fab).performClick();
        PrescriptionEditActivity edit = next(PrescriptionEditActivity.class);
        SearchActivity search = next(SearchActivity.class);
        searches.put(search, edit);
        return search;
    }

    // Maps each open SearchActivity to the PrescriptionEditActivity under it, so searched knows
    // where to send the search result.
    private final Map<Activity, Activity> searches = new HashMap<>();

    /** Ends a search started by addDrug: its result goes through PrescriptionEditActivity to the consultation. */
    void searched(SearchActivity search, Activity consult) {
        // The entry is removed, so each search can be ended once. The search's result reaches the
        // edit screen before the edit screen's result reaches the consultation, the order in which
        // they stack.
        Activity edit = searches.remove(search);
        deliver(search, edit);
        deliver(edit, consult);
    }

    /** The doctor's records of these template collections on the server (drug/, drugFrequency/...), as text. */
    String serverText(String... paths) {
        // The data arrays of all given paths are joined as JSON text, so callers test for
        // substrings, quotes included.
        StringBuilder t = new StringBuilder();
        try {
            for (String path : paths) t.append(call(path, json("{docId:'D1'}")).getAsJsonArray("data"));
        } catch (Exception e) {
            // Checked exceptions are wrapped because this runs inside waitUntil's lambdas.
            throw new RuntimeException(e);
        }
        return t.toString();
    }

    /** Waits for the next started activity that has this action. */
    Intent next(String action) {
        // A one-element array lets the lambda hand back the intent; each poll takes the next
        // started activity off the queue, so intents with other actions are dropped.
        Intent[] i = new Intent[1];
        waitUntil(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null && action.equals(i[0].getAction()));
        return i[0];
    }

    /** The actions of the DrugSyncService intents started so far (taken off the queue). */
    List<String> drugSyncActions() {
        // Drains the whole started-service queue: intents of other services are dropped as well,
        // so a call also clears what came before it.
        List<String> l = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (i.getComponent().getClassName().equals(DrugSyncService.class.getName())) l.add(i.getStringExtra("action"));
        return l;
    }

    /** The patient's history and its NEW: the consultation screen. */
    PatientConsultActivity openNewConsult(String patId) {
        // btnNew in MainActivity's history opens a consultation screen with no consultation to
        // start from.
        openHistory(patId).findViewById(R.id.btnNew).performClick();
        return next(PatientConsultActivity.class);
    }

    /** Log-in, the day list, the patient's row: MainActivity showing the patient's history. */
    MainActivity openHistory(String patId) {
        // Both trackers are turned on in the stored advance settings before the history is opened.
        startAndLogIn(USER, PASSWORD);
        MainActivity main = next(MainActivity.class);
        AdvanceSettings settings = LocalStorage.getInstance().getAdvanceSettings();
        settings.setGeneralActivityTracker(true);
        settings.setDiagnosisTracker(true);
        LocalStorage.getInstance().setAdvanceSettingsLocalAlone(settings);
        // the day's patients come into PatientDb with the day's slots
        waitUntil(() -> PatientDb.getInstance().getPatientById(patId) != null);
        tapSlot(main, patId);
        // The history is ready only once its list exists and has an adapter.
        waitUntil(() -> main.findViewById(R.id.consult_list) != null && history(main) != null);
        return main;
    }

    // JsonParser.parseString reads leniently, so the single-quoted, unquoted-name JSON written in
    // the tests is accepted.
    static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /** The rows of a template list (SearchCSCommonFragment, SearchDiagnosticTemplateFragment) as shown. */
    static List<String> rows(View container) {
        // The template lists show their text in R.id.observation.
        return rows(container, R.id.observation);
    }

    // Builds every row from the adapter and reads the chosen TextView, giving the texts in adapter
    // order.
    static List<String> rows(View container, int text) {
        ListView l = container.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            out.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(text)).getText().toString());
        return out;
    }

    // Finds the row by its shown text and confirms the delete dialog; a text not shown gives index
    // -1, and getView fails on it.
    static void deleteRow(View container, String shown) {
        ListView l = container.findViewById(R.id.list);
        l.getAdapter().getView(rows(container).indexOf(shown), null, l).findViewById(R.id.imgDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    // Clicks the row by its shown text with a newly built view, position and id both set to its
    // index.
    static void tapRow(View container, String shown) {
        ListView l = container.findViewById(R.id.list);
        int i = rows(container).indexOf(shown);
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
    }

    // Walks a consultation from the history through local save, upload, server refresh, edit, save
    // on leaving, and a copy left unsaved.
    @Test
    public void c1ConsultFromHistory() throws Exception {
        String patId = bookNewPatient("Consult Patient C1");
        MainActivity main = openHistory(patId);
        main.findViewById(R.id.btnNew).performClick();
        PatientConsultActivity consult = next(PatientConsultActivity.class);
        // Each tab is opened before typing, because tab asserts its container is visible and
        // returns it.
        type(tab(consult, "HISTORY", R.id.searchHistFragContainer), "Asthma since 2010");
        type(tab(consult, "CASE SHEET", R.id.searchObsFragContainer), "Wheezing for 3 days");
        type(tab(consult, "NOTES TO PATIENTS", R.id.searchNotesFragContainer), "Avoid dust");
        type(tab(consult, "GENERAL", R.id.searchGeneralActivityFragContainer), "Walks daily");
        ((RadioButton) consult.findViewById(R.id.radReview)).setChecked(true);
        shadowOf(consult).clickMenuItem(R.id.confirm);
        finishInto(main, consult);

        // stored locally and waiting for the upload
        PatientAppointment local = PatientDb.getInstance().getPatAppo(patId, "D1", "H1", new Date());
        assertEquals("Wheezing for 3 days", local.getDocObservations().get(0));
        assertEquals("Avoid dust", local.getDocNotes());
        assertEquals("review", local.getConsultType());
        assertEquals(1, PatientDb.getInstance().getPendingPatAppoReqauet(patId).size());
        // the history shows it
        waitUntil(() -> history(main).getCount() == 1);
        assertEquals("Avoid dust", history(main).getData().get(0).getDocNotes());

        // Running the appointment sync empties the queue; the pending lookup then returns null,
        // not an empty list.
        runServices(AppointmentSyncService.class);
        assertNull(PatientDb.getInstance().getPendingPatAppoReqauet(patId));
        List<JsonObject> onServer = serverConsultations(patId);
        assertEquals(1, onServer.size());
        assertEquals("Wheezing for 3 days", onServer.get(0).getAsJsonArray("docObservations").get(0).getAsString());
        assertEquals("review", onServer.get(0).get("consultType").getAsString());
        JsonObject q = new JsonObject();
        q.addProperty("id", patId);
        // History and GENERAL text are stored on the patient record, not on the consultation:
        // history as docNotes, and the GENERAL text somewhere in the same record.
        JsonObject pat = call("patient/", q).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("Asthma since 2010", pat.get("docNotes").getAsString());
        assertTrue(pat.toString().contains("Walks daily"));

        // the history refreshed from the server, then its EDIT
        main.findViewById(R.id.btnRefresh).performClick();
        // A non-null id shows the row now comes from the server, which the edit below relies on.
        waitUntil(() -> history(main).getCount() == 1 && history(main).getData().get(0).getId() != null);
        ListView list = main.findViewById(R.id.consult_list);
        history(main).getView(0, null, list).findViewById(R.id.btnEdit).performClick();
        PatientConsultActivity edit = next(PatientConsultActivity.class);
        View notes = tab(edit, "NOTES TO PATIENTS", R.id.searchNotesFragContainer);
        assertEquals("Avoid dust", ((EditText) notes.findViewById(R.id.outputText)).getText().toString());
        type(notes, "Avoid dust and smoke");
        shadowOf(edit).clickMenuItem(R.id.confirm);
        finishInto(main, edit);
        // Still one consultation on the server: EDIT changes the existing one instead of adding
        // another.
        onServer = serverConsultations(patId);
        assertEquals(1, onServer.size());
        assertEquals("Avoid dust and smoke", onServer.get(0).get("docNotes").getAsString());
        assertEquals("Avoid dust and smoke", PatientDb.getInstance().getPatAppo(patId, "D1", "H1", new Date()).getDocNotes());

        // leaving an edit with SAVE modifies it too (no new consultation)
        waitUntil(() -> history(main).getData() != null && "Avoid dust and smoke".equals(history(main).getData().get(0).getDocNotes()));
        history(main).getView(0, null, list).findViewById(R.id.btnEdit).performClick();
        edit = next(PatientConsultActivity.class);
        type(tab(edit, "CASE SHEET", R.id.searchObsFragContainer), "Wheezing for 4 days");
        edit.onBackPressed();
        // The positive button of the leave dialog saves, so leaving an edit this way behaves like
        // confirm.
        press(DialogInterface.BUTTON_POSITIVE);
        finishInto(main, edit);
        onServer = serverConsultations(patId);
        assertEquals(1, onServer.size());
        assertEquals("Wheezing for 4 days", onServer.get(0).getAsJsonArray("docObservations").get(0).getAsString());
        assertNull(PatientDb.getInstance().getPendingPatAppoReqauet(patId));

        // COPY starts from the consultation shown; leaving without saving stores nothing new
        waitUntil(() -> history(main).getData() != null && "Avoid dust and smoke".equals(history(main).getData().get(0).getDocNotes()));
        // btnNew on a history row copies that consultation into a new screen.
        history(main).getView(0, null, list).findViewById(R.id.btnNew).performClick();
        PatientConsultActivity copy = next(PatientConsultActivity.class);
        View cs = tab(copy, "CASE SHEET", R.id.searchObsFragContainer);
        assertEquals("Wheezing for 4 days", ((EditText) cs.findViewById(R.id.outputText)).getText().toString());
        copy.onBackPressed();
        // The negative button leaves without saving; the screen ends and no request is queued.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(copy.isFinishing());
        assertNull(PatientDb.getInstance().getPendingPatAppoReqauet(patId));
    }

    // Builds a prescription from a typed new drug and a server template, then sets schedule,
    // duration and remarks through dialogs. It reorders the list, edits a row, saves the list as a
    // template and confirms the consultation.
    @Test
    public void c2PrescriptionOnPhone() throws Exception {
        String patId = bookNewPatient("Consult Patient C2");
        // A server template with one syrup taken once at night for five days, found later by
        // searching "C2 COUGH".
        JsonObject tmpl = json("{docId:'D1',refName:'C2 COUGH PACK',drugs:[{name:'C2 SYRUP TUSQ',drugType:'syrup',"
                + "schedule:[{frequency:'0-0-1',guide:'AFTER FOOD',duration:'5 days',days:5,dailyCount:1,totalCount:0}]}]}");
        call("drugAddData/", tmpl);
        MainActivity main = openHistory(patId);
        main.findViewById(R.id.btnNew).performClick();
        PatientConsultActivity consult = next(PatientConsultActivity.class);
        tab(consult, "PRESCRIPTION", R.id.drugListContainer);
        // The templates menu item fetches the doctor's drug templates, which the wait below sees
        // arriving in PatientDb.
        shadowOf(consult).clickMenuItem(R.id.drugTemplates);
        waitUntil(() -> !PatientDb.getInstance().getDrugDetails("C2 COUGH").isEmpty());

        // a new drug typed into the search, then the template from the server
        SearchActivity search = addDrug(consult);
        ((EditText) search.findViewById(R.id.searchText)).setText("C2 Tab Newmycin");
        // btnNewDrug takes the typed text as a new drug's name.
        search.findViewById(R.id.btnNewDrug).performClick();
        searched(search, consult);
        search = addDrug(consult);
        ((EditText) search.findViewById(R.id.searchText)).setText("C2 COUGH");
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = search.findViewById(R.id.list);
        // Exactly one search match, the template, so position 0 is its row.
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        searched(search, consult);
        // Drugs are listed in the order they were added: the typed drug, then the template's
        // syrup.
        assertEquals(2, drugs(consult).size());
        assertEquals("C2 Tab Newmycin", drugs(consult).get(0).getName());
        assertEquals("C2 SYRUP TUSQ", drugs(consult).get(1).getName());

        // frequency, duration and remarks of the new drug through the dialogs' {ADD NEW}
        row(consult, 0).findViewById(R.id.txtDaySchedule0).performClick();
        pick("{ADD NEW}");
        View f = dialog().getWindow().getDecorView();
        ((EditText) f.findViewById(R.id.schedule)).setText("1-1-1-C2");
        ((EditText) f.findViewById(R.id.dailyCount)).setText("3");
        ((CheckBox) f.findViewById(R.id.saveSchedule)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        row(consult, 0).findViewById(R.id.txtDays0).performClick();
        pick("{ADD NEW}");
        View d = dialog().getWindow().getDecorView();
        ((EditText) d.findViewById(R.id.duration)).setText("2");
        ((Spinner) d.findViewById(R.id.durationUnit)).setSelection(1);
        ((CheckBox) d.findViewById(R.id.saveSchedule)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        row(consult, 0).findViewById(R.id.remarks).performClick();
        pick("{ADD NEW}");
        input("C2 after breakfast");
        DrugDetails.Schedule sch = drugs(consult).get(0).getSchedule().get(0);
        assertEquals("1-1-1-C2", sch.getFrequency());
        assertEquals(3f, sch.getDailyCount(), 0);
        assertEquals("2 weeks", sch.getDuration());
        assertEquals(14, sch.getDays());
        assertEquals("C2 after breakfast", drugs(consult).get(0).getRemarks());

        // order: the syrup moves to the top
        row(consult, 1).findViewById(R.id.move).performClick();
        // Choosing the first item of the move dialog sends the row to the top.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("C2 SYRUP TUSQ", drugs(consult).get(0).getName());

        // a row edited on its own screen: type changed
        ListView presc = consult.findViewById(R.id.presc_list);
        // After the move the typed drug is at position 1, so its row opens its own edit screen.
        presc.performItemClick(row(consult, 1), 1, 1);
        PrescriptionEditActivity edit = next(PrescriptionEditActivity.class);
        ((RadioButton) edit.findViewById(R.id.drugOthers)).setChecked(true);
        shadowOf(edit).clickMenuItem(R.id.save);
        deliver(edit, consult);
        assertEquals("others", drugs(consult).get(1).getDrugType());
        // Changing the drug type on the edit screen keeps the schedule set earlier.
        assertEquals("1-1-1-C2", drugs(consult).get(1).getSchedule().get(0).getFrequency());

        // the whole list saved as a template
        consult.findViewById(R.id.btnAddRef).performClick();
        // The template name is stored in capitals, so "C2 Asthma Pack" is found as "C2 ASTHMA
        // PACK".
        input("C2 Asthma Pack");
        runServices(DrugSyncService.class);
        // Waits until drug templates, frequencies, durations and notes on the server all hold what
        // was saved.
        waitUntil(() -> {
            String t = serverText("drug/", "drugFrequency/", "drugDuration/", "patientNotes/");
            return t.contains("C2 ASTHMA PACK") && t.contains("C2 TAB NEWMYCIN") && t.contains("1-1-1-C2") && t.contains("2 weeks")
                    && t.contains("C2 after breakfast");
        });
        assertEquals(2, PatientDb.getInstance().getDrugDetails("C2 ASTHMA").get(0).getDrugs().size());

        shadowOf(consult).clickMenuItem(R.id.confirm);
        finishInto(main, consult);
        // The confirmed consultation keeps the reordered list: syrup first, then the typed drug
        // with its two-week schedule.
        List<DrugDetails> saved = PatientDb.getInstance().getPatAppo(patId, "D1", "H1", new Date()).getDrugPrescriptions();
        assertEquals("C2 SYRUP TUSQ", saved.get(0).getName());
        assertEquals("2 weeks", saved.get(1).getSchedule().get(0).getDuration());
    }

    // Renames one drug template and deletes another from the search screen, then checks both on
    // the server and in PatientDb.
    @Test
    public void c2DrugTemplatesRenamedAndDeleted() throws Exception {
        String patId = bookNewPatient("Consult Patient C2b");
        for (String name : new String[]{"C2B OLD NAME", "C2B GONE"})
            call("drugAddData/", json("{docId:'D1',refName:'" + name + "',drugs:[{name:'" + name + " TAB',drugType:'tablet',"
                    + "schedule:[{frequency:'1-0-1',guide:'NA',duration:'3 days',days:3,dailyCount:2,totalCount:0}]}]}"));
        PatientConsultActivity consult = openNewConsult(patId);
        tab(consult, "PRESCRIPTION", R.id.drugListContainer);
        shadowOf(consult).clickMenuItem(R.id.drugTemplates);
        // Both server templates must be local before the search can list them.
        waitUntil(() -> PatientDb.getInstance().getDrugDetails("C2B").size() == 2);
        SearchActivity search = addDrug(consult);
        ((EditText) search.findViewById(R.id.searchText)).setText("C2B");
        ListView found = search.findViewById(R.id.list);
        assertEquals(2, found.getAdapter().getCount());
        // The list order of the two templates is not assumed; the row starting with "C2B OLD" is
        // picked by its text.
        int old = ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.drugName)).getText().toString().startsWith("C2B OLD") ? 0 : 1;
        found.getAdapter().getView(old, null, found).findViewById(R.id.imgedit).performClick();
        // A lowercase name is stored in capitals, as the check of "C2B NEW NAME" shows.
        input("c2b new name");
        ((EditText) search.findViewById(R.id.searchText)).setText("C2B GONE");
        // After filtering to "C2B GONE" only that template is listed, so position 0 is the one
        // deleted.
        found.getAdapter().getView(0, null, found).findViewById(R.id.imgDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        runServices(DrugSyncService.class);
        waitUntil(() -> {
            String t = serverText("drug/");
            // The closing quote makes the checks match only a whole JSON value: "C2B OLD NAME
            // TAB", the drug inside the template, still contains "C2B OLD NAME" and must not
            // count.
            return t.contains("C2B NEW NAME") && !t.contains("C2B OLD NAME\"") && !t.contains("C2B GONE\"");
        });
        assertEquals(1, PatientDb.getInstance().getDrugDetails("C2B").size());
        assertEquals("C2B NEW NAME", PatientDb.getInstance().getDrugDetails("C2B").get(0).getRefName());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void c3TemplatesOnTablet() throws Exception {
        String patId = bookNewPatient("Consult Patient C3");
        // Templates stored as "#name#:text"; they exist before login, so the first template fetch
        // brings them in.
        call("observationAddData/", json("{docId:'D1',obs:'#C3 SRV CS#:Server case sheet'}"));
        call("patientNotesAddData/", json("{docId:'D1',notes:'#C3 SRV NOTE#:Server note'}"));
        call("addDiagnosticTemplate/", json("{docId:'D1',diagnostics:'C3 SRV DIAGNOSIS'}"));
        MainActivity main = openHistory(patId);
        // MainActivity's first start fetches the doctor's templates (empty tables)
        runServices(DrugSyncService.class);
        waitUntil(() -> !PatientDb.getInstance().getDiagnosticTemplates("C3 SRV").isEmpty());
        main.findViewById(R.id.btnNew).performClick();
        PatientConsultActivity consult = next(PatientConsultActivity.class);

        View cs = tab(consult, "CASE SHEET", R.id.searchObsFragContainer);
        type(cs, "Cough with fever");
        cs.findViewById(R.id.saveAsTemplate).performClick();
        input("C3 Fever CS");
        ((EditText) cs.findViewById(R.id.searchText)).setText("C3");
        assertTrue(rows(cs).containsAll(Arrays.asList("C3 Fever CS", "C3 SRV CS")));
        tapRow(cs, "C3 SRV CS");
        // Tapping a template appends its text on a new line after what was typed.
        assertEquals("Cough with fever\nServer case sheet", ((EditText) cs.findViewById(R.id.outputText)).getText().toString());
        deleteRow(cs, "C3 SRV CS");
        // Deleting the server's case-sheet template leaves only the one saved here, in its
        // "#name#:text" form.
        assertEquals(Collections.singletonList("#C3 Fever CS#:Cough with fever"), PatientDb.getInstance().getObservations("C3"));

        View notes = tab(consult, "NOTES TO PATIENTS", R.id.searchNotesFragContainer);
        type(notes, "Drink warm water");
        notes.findViewById(R.id.saveAsTemplate).performClick();
        input("C3 Water");
        ((EditText) notes.findViewById(R.id.searchText)).setText("C3");
        deleteRow(notes, "C3 SRV NOTE");
        assertEquals(Collections.singletonList("#C3 Water#:Drink warm water"), PatientDb.getInstance().getPatientNotes("C3"));

        tab(consult, "DIAGNOSIS", R.id.patDiagnosticListContainer);
        View diag = consult.findViewById(R.id.diagnosticTemplateSearchContainer);
        ((EditText) diag.findViewById(R.id.searchText)).setText(" c3 migraine ");
        diag.findViewById(R.id.save).performClick();
        ((EditText) diag.findViewById(R.id.searchText)).setText("C3");
        assertTrue(rows(diag).contains("C3 MIGRAINE"));
        deleteRow(diag, "C3 SRV DIAGNOSIS");
        assertEquals(Collections.singletonList("C3 MIGRAINE"), PatientDb.getInstance().getDiagnosticTemplates("C3"));

        runServices(DrugSyncService.class);
        // After the sync the server holds the three new templates and none of the deleted "C3 SRV"
        // ones.
        waitUntil(() -> {
            String t = serverText("observation/", "patientNotes/", "diagnosticTemplate/");
            return t.contains("#C3 Fever CS#:Cough with fever") && t.contains("#C3 Water#:Drink warm water") && t.contains("C3 MIGRAINE")
                    && !t.contains("C3 SRV");
        });

        // templates made elsewhere come in with the menu's refresh
        call("observationAddData/", json("{docId:'D1',obs:'#C3 SRV CS2#:Second'}"));
        call("patientNotesAddData/", json("{docId:'D1',notes:'#C3 SRV NOTE2#:Second note'}"));
        // Each refresh item fetches its kind of template, so the two added on the server after the
        // screen opened arrive locally.
        shadowOf(consult).clickMenuItem(R.id.csTemplates);
        shadowOf(consult).clickMenuItem(R.id.patNoteTemplates);
        waitUntil(() -> PatientDb.getInstance().getObservations("C3 SRV CS2").size() == 1
                && PatientDb.getInstance().getPatientNotes("C3 SRV NOTE2").size() == 1);
    }

    // Saves diagnoses and history with the diagnosis menu item and checks that another doctor's
    // diagnoses are shown but kept apart on the server.
    @Test
    public void c4DiagnosesSavedWithHistory() throws Exception {
        String patId = bookNewPatient("Consult Patient C4");
        // A user name unique per run, so registration always creates a new doctor.
        String other = "c4doc" + System.nanoTime();
        String otherId = call("doctorRegister/", json("{user:'" + other + "',password:'pw',name:'Dr. C4 Other'}"), other, "pw").get("docId").getAsString();
        call("savePatientDH/", json("{docId:'" + otherId + "',patId:'" + patId + "',diagnostics:['C4 ASTHMA BY OTHER']}"), other, "pw");
        PatientConsultActivity consult = openNewConsult(patId);

        // nothing to save yet: the server is not asked and the screen stays
        shadowOf(consult).clickMenuItem(R.id.saveDiagHist);
        assertEquals("Error receiving notes : Nothing new to save", ShadowToast.getTextOfLatestToast());
        assertFalse(consult.isFinishing());

        View list = tab(consult, "DIAGNOSIS", R.id.patDiagnosticListContainer);
        list.findViewById(R.id.refresh).performClick();
        // The refresh shows a progress dialog; its closing marks the other doctors' diagnoses as
        // loaded.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        TextView others = list.findViewById(R.id.otherDrsGiagnosis);
        // Other doctors' diagnoses are shown one per line as "doctor name: diagnosis" under a
        // heading.
        assertEquals("Other Doctors Diagnosis\nDr. C4 Other: C4 ASTHMA BY OTHER", others.getText().toString());
        list.findViewById(R.id.btnotherDrsGiagnosis).performClick();
        assertEquals(View.VISIBLE, others.getVisibility());

        list.findViewById(R.id.search).performClick();
        View search = consult.findViewById(R.id.diagnosticTemplateSearchContainer);
        assertEquals(View.VISIBLE, search.getVisibility());
        ((EditText) search.findViewById(R.id.searchText)).setText("C4 Hypertension");
        // The typed diagnosis is saved as a template, then found by a search on its prefix.
        search.findViewById(R.id.save).performClick();
        ((EditText) search.findViewById(R.id.searchText)).setText("C4 HYPER");
        // Tapping the template adds it to the patient's list and brings the list back into view.
        tapRow(search, "C4 HYPERTENSION");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(Collections.singletonList("C4 HYPERTENSION"), rows(list, R.id.name));
        type(tab(consult, "HISTORY", R.id.searchHistFragContainer), "C4 smoker for 10 years");

        // Saving with diagnoses and history ends the screen, which is what the wait looks for.
        shadowOf(consult).clickMenuItem(R.id.saveDiagHist);
        waitUntil(consult::isFinishing);
        JsonObject pat = call("patient/", json("{id:'" + patId + "'}")).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("[\"C4 HYPERTENSION\"]", pat.get("diagnostics").toString());
        assertEquals("C4 smoker for 10 years", pat.get("docNotes").getAsString());
        assertEquals("Dr. C4 Other: C4 ASTHMA BY OTHER", pat.get("otherDoctorsDiagnostics").getAsString());
        assertEquals(Collections.singletonList("C4 HYPERTENSION"), PatientDb.getInstance().getPatientById(patId).getDiagnostics());
        // the other doctor still sees only its own
        pat = call("patient/", json("{id:'" + patId + "'}"), other, "pw").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("[\"C4 ASTHMA BY OTHER\"]", pat.get("diagnostics").toString());
    }

    // Prints the prescription into a WebView, then shares it as a PDF through a messaging app
    // after a preview.
    @Test
    public void c9PrescriptionPrintedAndShared() throws Exception {
        String patId = bookNewPatient("Consult Patient C9");
        PatientConsultActivity consult = openNewConsult(patId);
        type(tab(consult, "CASE SHEET", R.id.searchObsFragContainer), "C9 sore throat");
        tab(consult, "PRESCRIPTION", R.id.drugListContainer);
        SearchActivity search = addDrug(consult);
        ((EditText) search.findViewById(R.id.searchText)).setText("C9 Lozenge");
        search.findViewById(R.id.btnNewDrug).performClick();
        searched(search, consult);

        shadowOf(consult).clickMenuItem(R.id.print);
        // The print page is not on screen, so the WebView is taken from the shadow's record.
        WebView printed = LastWebView.last;
        String html = shadowOf(printed).getLastLoadDataWithBaseURL().data;
        // The printed HTML holds the patient name in capitals, the drug with its default frequency
        // "1-0-0" and duration "1 month", the case sheet and the doctor's name.
        for (String part : new String[]{"CONSULT PATIENT C9", "C9 Lozenge", "1-0-0", "1 month", "C9 sore throat", "Dr. Asha Menon"})
            assertTrue(part, html.contains(part));
        assertEquals("file:///android_asset/", shadowOf(printed).getLastLoadDataWithBaseURL().baseUrl);
        // No page engine runs here, so the page's finish is signalled by hand with the asset base
        // URL.
        shadowOf(printed).getWebViewClient().onPageFinished(printed, "file:///android_asset/");

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing this package gives the share something to target.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        shadowOf(consult).clickMenuItem(R.id.whatsapp);
        android.support.v7.app.AlertDialog preview = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        WebView shown = preview.findViewById(R.id.webview);
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("C9 Lozenge"));
        File pdf = new File(Environment.getExternalStorageDirectory() + "/c/alvenix/print/prescription.pdf");
        // Deleted first, so the file's presence after the share proves it was written now.
        pdf.delete();
        // The preview's negative button goes on to the share.
        preview.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        // The file starts with "%PDF-" because PagePdf's writeTo writes it.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII).startsWith("%PDF-"));
        Intent share = next(Intent.ACTION_SEND);
        assertEquals("com.whatsapp", share.getPackage());
        // The share is addressed by "91", the patient's stored phone and a fixed suffix.
        assertEquals("91" + PatientDb.getInstance().getPatientById(patId).getPhone() + "@s.whatsapp.net", share.getStringExtra("jid"));
        // The PDF is handed over through the app's content provider authority, not as a file path.
        assertEquals("com.alvenix.doctor.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    // Checks the prescription screen's refusals and defaults: empty template, unnamed drug,
    // unnamed frequency, blank remarks and removing a drug.
    @Test
    public void prescriptionInputRules() throws Exception {
        PatientConsultActivity consult = openNewConsult(bookNewPatient("Consult Patient R1"));
        tab(consult, "PRESCRIPTION", R.id.drugListContainer);
        // an empty prescription makes no template
        consult.findViewById(R.id.btnAddRef).performClick();
        input("R1 Empty Pack");
        assertEquals("No drugs found", ShadowToast.getTextOfLatestToast());
        assertTrue(PatientDb.getInstance().getDrugDetails("R1 EMPTY").isEmpty());
        // no name, no new drug
        SearchActivity search = addDrug(consult);
        // With no name typed the search screen stays open.
        search.findViewById(R.id.btnNewDrug).performClick();
        assertFalse(search.isFinishing());
        ((EditText) search.findViewById(R.id.searchText)).setText("R1 Tab");
        search.findViewById(R.id.btnNewDrug).performClick();
        searched(search, consult);
        // Clears the service queue, so the check at the end sees only requests made after this
        // point.
        drugSyncActions();
        DrugDetails.Schedule sch = drugs(consult).get(0).getSchedule().get(0);

        // a frequency needs a name; with no counts it is taken once; unsaved it stays out of the templates
        row(consult, 0).findViewById(R.id.txtDaySchedule0).performClick();
        pick("{ADD NEW}");
        // Confirming with no name shows an "Incomplete Values" dialog, and the frequency stays at
        // its default "1-0-0".
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Incomplete Values", shadowOf(dialog()).getTitle().toString());
        assertEquals("1-0-0", sch.getFrequency());
        row(consult, 0).findViewById(R.id.txtDaySchedule0).performClick();
        pick("{ADD NEW}");
        ((EditText) dialog().findViewById(R.id.schedule)).setText("R1-SOS");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("R1-SOS", sch.getFrequency());
        // A frequency with no daily count is taken once in total: total 1, daily 0.
        assertEquals(1f, sch.getTotalCount(), 0);
        assertEquals(0f, sch.getDailyCount(), 0);
        // The save box was left unchecked, so PatientDb has no frequency of that name.
        assertNull(PatientDb.getInstance().getFrequency("R1-SOS").getName());
        // one week reads "1 week", 7 days
        row(consult, 0).findViewById(R.id.txtDays0).performClick();
        pick("{ADD NEW}");
        ((EditText) dialog().findViewById(R.id.duration)).setText("1");
        ((Spinner) dialog().findViewById(R.id.durationUnit)).setSelection(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 week", sch.getDuration());
        // One unit of weeks gives "1 week" and seven days.
        assertEquals(7, sch.getDays());
        // blank remarks are not taken
        row(consult, 0).findViewById(R.id.remarks).performClick();
        pick("{ADD NEW}");
        input("  ");
        // Remarks of only spaces are ignored and stay null.
        assertNull(drugs(consult).get(0).getRemarks());
        // None of the steps since the queue was cleared started DrugSyncService work.
        assertTrue(drugSyncActions().isEmpty());
        // X takes the drug off
        row(consult, 0).findViewById(R.id.btnCancel).performClick();
        assertTrue(drugs(consult).isEmpty());
    }

    // Checks the case-sheet template's name rules and the diagnosis template's trimming, capitals
    // and duplicates.
    @Test
    public void templateInputRules() throws Exception {
        PatientConsultActivity consult = openNewConsult(bookNewPatient("Consult Patient R2"));
        View cs = tab(consult, "CASE SHEET", R.id.searchObsFragContainer);
        type(cs, "R2 joint pain");
        cs.findViewById(R.id.saveAsTemplate).performClick();
        // A blank template name stores nothing.
        input(" ");
        assertTrue(PatientDb.getInstance().getObservations("R2").isEmpty());
        // Saving the same name twice keeps one template and shows the duplicate toast.
        for (int i = 0; i < 2; i++) {
            cs.findViewById(R.id.saveAsTemplate).performClick();
            input("R2 Joints");
        }
        assertEquals("template exists", ShadowToast.getTextOfLatestToast());
        assertEquals(1, PatientDb.getInstance().getObservations("R2").size());

        View list = tab(consult, "DIAGNOSIS", R.id.patDiagnosticListContainer);
        list.findViewById(R.id.search).performClick();
        View search = consult.findViewById(R.id.diagnosticTemplateSearchContainer);
        // Saving with an empty search field adds nothing.
        search.findViewById(R.id.save).performClick();
        // " r2 gout " and "R2 GOUT" both become "R2 GOUT", so the second save is a duplicate.
        for (String d : new String[]{" r2 gout ", "R2 GOUT"}) {
            ((EditText) search.findViewById(R.id.searchText)).setText(d);
            search.findViewById(R.id.save).performClick();
        }
        assertEquals(Collections.singletonList("R2 GOUT"), PatientDb.getInstance().getDiagnosticTemplates("R2"));
        // Of all DrugSyncService starts still queued, exactly one is ADD_OBS, for the single
        // case-sheet template saved.
        assertEquals(1, Collections.frequency(drugSyncActions(), "ADD_OBS"));
    }
}
