/*
 * Robolectric tests that drive a consultation from start to finish. Each test creates a patient
 * and a same-day slot through the server API, logs in, finds the patient in the day's slot list
 * and opens a new consultation on a chosen tab. It then uses one chart or menu action and checks
 * both the screen (WebView HTML, toasts, list rows) and what the server or the local PatientDb
 * stored. The helpers share the cached token and the static session counter, which gives each
 * booking its own minute of the morning. Background IntentService work only runs when a test calls
 * runService, so checks on synced data must come after that call.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.R;
import com.alvenix.doctor.chat.ChatListActivity;
import com.alvenix.doctor.chat.PatientChatCreateSessionActivity;
import com.alvenix.doctor.drawArt.drawArtActivity;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.sync.AppointmentSyncService;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.engine.sync.PatientLabTestSyncService;
import com.alvenix.doctor.mainMenu.MainActivity;
import com.alvenix.doctor.mainMenu.PatientSlotsFragment;
import com.alvenix.doctor.medicalreport.MedicalReportActivity;
import com.alvenix.doctor.settings.AdvanceSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs C5-C8 and C10-C13: vaccination and dental charts, vitals, lab tests, images, pharmacy
 * sales, medical certificates and chat sessions of a consultation opened from the day's slot list.
 */
public class ConsultChartsJobsTest extends AppTestBase {
    /**
     * Count of slot sessions made so far. book turns it into the start and end minute of a new
     * session, so two bookings never ask for the same time window.
     */
    static int sessions;
    /**
     * Token from the first login, reused by every later api call of the same test instance.
     */
    String token;

    /** Calls the stand-in server as the clinic's other systems would; pairs of key and value make the body. */
    JsonObject api(String path, Object... kv) throws Exception {
        // Logs in lazily: the first call for any other path recurses once with "login/" and keeps
        // the returned token. The login request itself skips this branch, so it is sent with a
        // null token.
        if (token == null && !path.equals("login/"))
            token = api("login/", "user", USER, "password", PASSWORD).get("token").getAsString();
        // The key/value pairs go to the base class's o and the three-argument api along with the
        // current token.
        return api(path, token, o(kv));
    }

    /**
     * Builds a server timestamp for today shifted by offset days, at the given HH:mm. The date
     * comes from the local calendar, and the "Z" is literal text, not a zone conversion. For
     * example, offset -3 and "00:00" gives the local date three days back followed by
     * "T00:00:00.000Z".
     */
    static String day(int offset, String time) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()) + "T" + time + ":00.000Z";
    }

    /** A new patient of H1 born the given number of days ago; returns its id. */
    String newPatient(String name, int ageDays) throws Exception {
        // Nested hospital object that ties the patient to H1.
        JsonObject hosp = new JsonObject();
        hosp.addProperty("hospId", "H1");
        // The phone is "97" plus the last up-to-eight digits of nanoTime, so patients made one
        // after another get different numbers. The birth date is midnight ageDays ago, and the new
        // id is read from data._id.
        return api("patientSave/", "name", name, "phone", "97" + (System.nanoTime() % 100000000), "gender", "F",
                "dob", day(-ageDays, "00:00"), "address", "1 Test Lane", "hospital", hosp)
                .getAsJsonObject("data").get("_id").getAsString();
    }

    /** Books the patient into one of D1's slots today at H1, after a small session of its own is made. */
    void book(String patId) throws Exception {
        // Each call takes two minutes of the 03:00 hour: with sessions at 2 this gives from
        // "03:04" and to "03:05", and leaves sessions at 3.
        String from = String.format(Locale.US, "03:%02d", 2 * sessions), to = String.format(Locale.US, "03:%02d", 2 * sessions++ + 1);
        // dayFrom equals dayTo, so the session covers only today. It has 3 slots from token 1,
        // every weekday flag is set, and it is visible to patients, so today's weekday is always
        // included.
        api("doctorMakeSlots/", "docId", "D1", "docName", "Dr. Asha Menon", "hospId", "H1", "hospName", "City Clinic",
                "dayFrom", day(0, "00:00"), "dayTo", day(0, "00:00"), "timeFrom", day(0, from), "timeTo", day(0, to),
                "slots", 3, "startToken", 1, "appoType", "N", "weekDays", new int[]{1, 1, 1, 1, 1, 1, 1}, "visibleToPatients", true);
        // Registers the patient at the slot that starts at from. The full response is the
        // assertion message, so a failed booking shows what the server said.
        JsonObject r = api("patientRegisterSlot/", "docId", "D1", "hospId", "H1", "patId", patId, "day", day(0, "00:00"),
                "dayTime", day(0, from));
        assertEquals(r.toString(), 200, r.get("status").getAsInt());
    }

    /**
     * From the start: log-in, the charts switched on in the advance settings (as the settings
     * screen stores them), the patient's slot of today, a NEW consultation on the given tab.
     */
    PatientConsultActivity consult(String patId, String tab) {
        // Each call starts a fresh login through the base class's start screen and waits for
        // MainActivity.
        startAndLogIn(USER, PASSWORD);
        MainActivity main = next(MainActivity.class);
        // All four trackers are switched on and the default tab is chosen before the slot is
        // picked and the consultation started.
        AdvanceSettings s = LocalStorage.getInstance().getAdvanceSettings();
        s.setVaccinationTracker(true);
        s.setDentalTracker(true);
        s.setLabTracker(true);
        s.setVitalTracker(true);
        s.setDefaultTab(tab);
        LocalStorage.getInstance().setAdvanceSettingsLocalAlone(s);
        // Group and child index of the patient's slot, with -1 meaning not found yet. One-element
        // arrays let the polling lambda write results that it cannot assign to captured locals.
        final int[] at = {-1, -1};
        final ExpandableListView[] list = new ExpandableListView[1];
        // Polls until the patient shows up in a visible slots fragment and is also stored in the
        // local PatientDb. Every group and child is scanned, so the last matching slot wins, and
        // the list view is kept for the clicks below.
        waitUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof PatientSlotsFragment && f.getView() != null) {
                    ExpandableListAdapter ad = (list[0] = f.getView().findViewById(R.id.slot_list)).getExpandableListAdapter();
                    for (int g = 0; g < ad.getGroupCount(); g++)
                        for (int c = 0; c < ad.getChildrenCount(g); c++)
                            if (patId.equals(((DoctorAppointment.Slot) ad.getChild(g, c)).getPatId())) {
                                at[0] = g;
                                at[1] = c;
                            }
                }
            return at[0] >= 0 && PatientDb.getInstance().isPatientExist(patId);
        });
        ExpandableListView l = list[0];
        // The group is clicked first so that it expands and its child gets a flat list position.
        // The child is then clicked with a real child view built by the adapter, as a tap on that
        // row would be.
        l.performItemClick(null, l.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(at[0])), at[0]);
        l.performItemClick(l.getExpandableListAdapter().getChildView(at[0], at[1], false, null, l),
                l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1])), at[1]);
        idle(100);
        // With the slot selected, the New button starts the consultation activity that next
        // returns.
        main.findViewById(R.id.btnNew).performClick();
        return next(PatientConsultActivity.class);
    }

    /** Runs an IntentService intent the app started, as Android would: on its own thread while the main looper runs. */
    void runService(Class<? extends IntentService> type, String action, boolean wait) throws Exception {
        // Holder that lets the polling lambda hand back the matched intent.
        final Intent[] i = new Intent[1];
        // Each poll takes the next started service off Robolectric's queue. Intents of other
        // services or actions seen while waiting are therefore consumed and lost, and the wait
        // ends at the first intent whose class and "action" extra both match.
        waitUntil(() -> (i[0] = shadowOf(app).getNextStartedService()) != null
                && i[0].getComponent().getClassName().equals(type.getName()) && action.equals(i[0].getStringExtra("action")));
        // handleIntent runs the service on its own thread. With wait false the test goes on at
        // once and must wait on some visible effect itself, as c7 does with the vital template
        // table.
        Thread t = handleIntent(type, i[0]);
        if (wait) waitUntil(() -> !t.isAlive());
    }

    /** The row of the list whose text holds the given text; clicked as a user taps it. */
    static void tapRow(ListView list, String text) {
        // Builds every row afresh from the adapter (no convertView) and matches on the row's
        // gathered text. The first row containing the text is clicked with the adapter's item id,
        // and an AssertionError is thrown if no row matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /**
     * Depth-first text of a view tree: each TextView (EditTexts included) adds its text and a
     * newline, groups add their children in order, and other views add nothing.
     */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Returns the HTML last loaded into the WebView, preferring loadDataWithBaseURL over loadData.
     * It returns null when neither was called, which c5 uses to mean that no chart has been drawn
     * yet.
     */
    static String html(View root, int id) {
        ShadowWebView w = shadowOf((WebView) root.findViewById(id));
        return w.getLastLoadDataWithBaseURL() != null ? w.getLastLoadDataWithBaseURL().data
                : w.getLastLoadData() != null ? w.getLastLoadData().data : null;
    }

    /** The item of the MultiSelectionSearchDialog / AlertListDialog on screen with this text is tapped. */
    static void pick(String item) {
        // The search dialog keeps its rows in searchlst; a plain list dialog has no such view, so
        // the AlertDialog's own list is used instead.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView l = d.findViewById(R.id.searchlst);
        tapRow(l != null ? l : d.getListView(), item);
    }

    /** The file a content:// Uri of the app's FileProvider (external-path "ext") stands for. */
    static File file(Uri uri) {
        // The first 42 characters must be the provider's content authority followed by "/ext/".
        assertEquals("content://com.alvenix.doctor.provider/ext/", uri.toString().substring(0, 42));
        // getPath() starts with "/ext", so substring(4) keeps the rest. For example, "/ext/a.jpg"
        // becomes "/a.jpg" under external storage.
        return new File(android.os.Environment.getExternalStorageDirectory(), uri.getPath().substring(4));
    }

    /**
     * Today in the dd/MM/yyyy form that the chart and certificate HTML print.
     */
    static String today() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
    }

    /**
     * Vaccination chart: empty at first, built from the hospital template and the birth date,
     * refused a second time, then one dose is marked done and the chart is saved locally and on
     * the server.
     */
    @Test
    public void c5_vaccinationChartFromTemplateEditedAndSaved() throws Exception {
        // A 60-day-old patient, so the chart has real due dates to check.
        String patId = newPatient("Baby Vaccine C5", 60);
        book(patId);
        PatientConsultActivity a = consult(patId, "VACCINATION");
        View chart = a.findViewById(R.id.vaccinationContainer);
        // Nothing has been loaded into the chart view before a chart exists.
        assertNull(html(chart, R.id.details));
        // the edit list of a patient without a chart is empty
        chart.findViewById(R.id.edit).performClick();
        // The edit dialog must be closed before the generate button is used.
        assertEquals(0, ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.searchlst)).getAdapter().getCount());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // the first tap fetches the hospital's template (->96), the next one builds the chart from the birth date
        chart.findViewById(R.id.btnGen).performClick();
        // Three template entries in the local table mean the template download has finished.
        waitUntil(() -> PatientDb.getInstance().getAllCommonData("VACCINATION_TRACKER").size() == 3);
        chart.findViewById(R.id.btnGen).performClick();
        String h = html(chart, R.id.details);
        assertTrue(h, h.indexOf("BCG") < h.indexOf("DPT 1") && h.indexOf("DPT 1") < h.indexOf("Measles"));
        Date dob = PatientDb.getInstance().getPatientById(patId).getDob();
        // DPT 1's due date is the birth date plus 42 days (6 weeks at 86400000 ms per day), with
        // an empty given date and PENDING status. For example, a child born 60 days ago is due on
        // day 42.
        assertTrue(h, h.contains("<td>" + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(dob.getTime() + 42 * 86400000L))
                + "</td><td></td><td>PENDING</td>"));
        // A third tap, with the chart already there, only shows a toast.
        chart.findViewById(R.id.btnGen).performClick();
        assertEquals("Data Exists. Preloading not required", ShadowToast.getTextOfLatestToast());

        // Picking DPT 1 from the edit list marks it COMPLETED with today's date and shows its name
        // and due age.
        chart.findViewById(R.id.edit).performClick();
        pick("DPT 1");
        assertEquals("DPT 1", ((TextView) chart.findViewById(R.id.vaccNameTv)).getText().toString());
        assertTrue(html(chart, R.id.details).contains("<td>DPT 1</td><td>6 weeks</td>"));
        assertTrue(html(chart, R.id.details).contains(today() + "</td><td>COMPLETED"));

        chart.findViewById(R.id.save).performClick();
        // The save is asynchronous; the local chart being set marks its end.
        waitUntil(() -> PatientDb.getInstance().getPatientById(patId).getVaccinationChart() != null);
        JsonArray saved = api("patient/", "id", patId).getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonArray("vaccinationChart");
        assertEquals(3, saved.size());
        // On the server, DPT 1 is the one entry marked COMPLETED and the other two stay PENDING.
        // The loop below checks the same for the local copy.
        for (int i = 0; i < 3; i++) {
            JsonObject v = saved.get(i).getAsJsonObject();
            assertEquals(v.get("name").getAsString().equals("DPT 1") ? "COMPLETED" : "PENDING", v.get("status").getAsString());
        }
        for (com.alvenix.doctor.engine.data.Patient.VaccinationChart v : PatientDb.getInstance().getPatientById(patId).getVaccinationChart())
            assertEquals(v.getName().equals("DPT 1") ? "COMPLETED" : "PENDING", v.getStatus());
    }

    /**
     * Dental chart: one tooth with text is kept, an empty one is dropped, and the entry travels
     * with the confirmed consultation to the server.
     */
    @Test
    public void c6_dentalChartSavedWithTheConsultation() throws Exception {
        String patId = newPatient("Dental Patient C6", 9000);
        book(patId);
        PatientConsultActivity a = consult(patId, "DENTAL");
        View dental = a.findViewById(R.id.dentalContainer);
        dental.findViewById(R.id.editBtn).performClick();
        // Picking a tooth opens its form; tooth 16 gets a complaint and a procedure.
        pick("16-SEC MOLARS");
        ((EditText) dental.findViewById(R.id.complaints)).setText("Pain while chewing");
        ((EditText) dental.findViewById(R.id.procedure)).setText("Composite filling");
        dental.findViewById(R.id.save).performClick();
        // a tooth opened and saved without text is dropped
        dental.findViewById(R.id.editBtn).performClick();
        pick("17-SEC MOLARS");
        dental.findViewById(R.id.save).performClick();
        // The chart shows the saved complaint.
        assertTrue(html(dental, R.id.details).contains("Pain while chewing"));

        // Confirming finishes the activity and stores the appointment locally for today.
        shadowOf(a).clickMenuItem(R.id.confirm);
        waitUntil(a::isFinishing);
        PatientAppointment local = PatientDb.getInstance().getPatAppo(patId, "D1", "H1", new Date());
        // Only tooth 16 remains, so tooth 17, saved with no text, was not kept.
        assertEquals(1, local.getDentalHistory().size());
        assertEquals(16, local.getDentalHistory().get(0).getDentalId());
        assertEquals("Composite filling", local.getDentalHistory().get(0).getProcedure());

        // The queued sync is run here and awaited. The server names the field complaint, while the
        // screen calls it complaints.
        runService(AppointmentSyncService.class, "SYNC_PENDING_PAT_APPOS", true);
        JsonObject phr = api("patientAppointment/", "patId", patId, "docId", "D1").getAsJsonArray("data").get(0).getAsJsonObject();
        JsonObject tooth = phr.getAsJsonArray("dentalHistory").get(0).getAsJsonObject();
        assertEquals(16, tooth.get("dentalId").getAsInt());
        assertEquals("Pain while chewing", tooth.get("complaint").getAsString());
    }

    /**
     * Vitals: an older reading from the server, a template fetched later, and a new reading typed
     * in must all appear in one trend table.
     */
    @Test
    public void c7_vitalsRecordedAndShownAsTrend() throws Exception {
        String patId = newPatient("Vita Kurian C7", 18000);
        book(patId);
        // One PULSE reading of 88 built as the server's vitals array.
        JsonObject old = new JsonObject();
        old.addProperty("vitalName", "PULSE");
        old.addProperty("vitalValue", "88");
        JsonArray olds = new JsonArray();
        olds.add(old);
        // a reading taken three days ago on another of the clinic's devices
        api("patientVitalSignUpdate/", "patId", patId, "measureDate", day(-3, "00:00").substring(0, 10), "vitals", olds);

        PatientConsultActivity a = consult(patId, "VITALS");
        View vitals = a.findViewById(R.id.vitalDetailsContainer);
        // no vital templates yet: nothing to record
        vitals.findViewById(R.id.edit).performClick();
        assertEquals("No Vital templates Created. Contact Vitalcare Customer Care.", ShadowToast.getTextOfLatestToast());

        // the doctor's templates arrive with the template download MainActivity starts on a first start
        api("addVitalTemplate/", "id", "D1", "vitalName", "PULSE", "vitalUnit", "bpm", "vitalDescription", "Pulse rate");
        // The service thread is left running; the wait below watches the template table instead.
        runService(DrugSyncService.class, DrugSyncService.GET_TEMPLATES_SEQUENCIALLY, false);
        waitUntil(() -> PatientDb.getInstance().getVitalTemplate().size() > 0);

        // Refresh reloads the trend, which must now show the older 88 reading.
        vitals.findViewById(R.id.refresh).performClick();
        waitUntil(() -> html(vitals, R.id.details) != null && html(vitals, R.id.details).contains("<td>88</td>"));

        vitals.findViewById(R.id.edit).performClick();
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = d.findViewById(R.id.vs_list);
        // Row 0 is the PULSE template's input field.
        EditText value = rows.getAdapter().getView(0, null, rows).findViewById(R.id.vsValue);
        value.setText("72");
        // Leaving the field is imitated by calling its focus listener with hasFocus false, as
        // moving out of the field would.
        value.getOnFocusChangeListener().onFocusChange(value, false);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> html(vitals, R.id.details).contains("<td>72</td>"));
        String trend = html(vitals, R.id.details);
        // The trend keeps the old value and adds a column headed by today's yyyy-MM-dd date. The
        // server then holds the new value 72.
        assertTrue(trend, trend.contains("<td>PULSE</td>") && trend.contains("<td>88</td>")
                && trend.contains("<th>" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "</th>"));
        assertTrue(api("patientVitalSign/", "patId", patId).toString().contains("\"vitalValue\":\"72\""));
    }

    /**
     * Lab tests: templates are downloaded, added to a cart without duplicates and saved, then the
     * reports are fetched, a remark is added and a date-wise page is printed. The PrintedWebView
     * shadow's static last holds the WebView used for printing, which is read at the end.
     */
    @Test
    @Config(shadows = PrintedWebView.class)
    public void c8_labTestsFromTemplatesReportsRemarksAndPrint() throws Exception {
        String patId = newPatient("Lab Patient C8", 12000);
        book(patId);
        PatientConsultActivity a = consult(patId, "LAB TEST");
        // The menu item downloads the lab templates; two in the local table mean the download is
        // done.
        shadowOf(a).clickMenuItem(R.id.labTemplates);
        waitUntil(() -> PatientDb.getInstance().getAllLabTestTemplates("").size() == 2);

        ((TabLayout) a.findViewById(R.id.labTestsubTab)).getTabAt(1).select();
        idle(100);
        ListView templates = a.findViewById(R.id.labTemplateListContainer).findViewById(R.id.listview);
        tapRow(templates, "CBC");
        idle(100);
        // A second tap on the same template adds nothing and shows a toast.
        tapRow(templates, "CBC");
        assertEquals("Test Already added", ShadowToast.getTextOfLatestToast());
        tapRow(templates, "FBS");
        idle(100);
        View cart = a.findViewById(R.id.selectedlabTestContainer);
        // The cart holds CBC and FBS.
        assertEquals(2, ((ListView) cart.findViewById(R.id.listview)).getAdapter().getCount());
        cart.findViewById(R.id.save).performClick();
        // The view container becomes visible once the save succeeds, and the server then stores
        // both tests.
        waitUntil(() -> a.findViewById(R.id.LabTestViewContainer).getVisibility() == View.VISIBLE);
        JsonArray stored = api("patientLabTest/", "patId", patId).getAsJsonArray("data");
        assertEquals(2, stored.size());

        View reports = a.findViewById(R.id.labTestListContainer);
        ListView list = reports.findViewById(R.id.ipLabTestlist);
        // The report list is empty until a refresh queues GET_LAB_TESTS, which is run here and
        // awaited.
        assertEquals(0, list.getAdapter().getCount());
        reports.findViewById(R.id.refreshPatLabTest).performClick();
        runService(PatientLabTestSyncService.class, "GET_LAB_TESTS", true);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        tapRow(list, "COMPLETE BLOOD COUNT");
        idle(100);
        View details = a.findViewById(R.id.labTestDetailsContainer);
        // Opening CBC shows its parameters, such as Haemoglobin.
        assertTrue(html(details, R.id.details).contains("Haemoglobin"));

        details.findViewById(R.id.edit).performClick();
        AlertDialog remarks = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(remarks).getView()).setText("Repeat after two weeks");
        remarks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runService(PatientLabTestSyncService.class, "UPD_LAB_TEST", true);
        // The last stored test that has docRemarks is taken as the one remarked.
        JsonObject cbc = null;
        for (JsonElement e : api("patientLabTest/", "patId", patId).getAsJsonArray("data"))
            if (e.getAsJsonObject().has("docRemarks")) cbc = e.getAsJsonObject();
        assertEquals("Repeat after two weeks", cbc.get("docRemarks").getAsString());
        // the remark keeps the test's cost and patient
        assertEquals(300, cbc.get("cost").getAsInt());
        assertEquals("Lab Patient C8", cbc.get("patName").getAsString());

        ((android.widget.RadioButton) reports.findViewById(R.id.dateWise)).setChecked(true);
        View day = list.getAdapter().getView(0, null, list);
        day.findViewById(R.id.print).performClick();
        // The printed page has the test names, parameter and patient name upper-cased.
        String printed = shadowOf(PrintedWebView.last).getLastLoadDataWithBaseURL().data;
        assertTrue(printed, printed.contains("COMPLETE BLOOD COUNT") && printed.contains("HAEMOGLOBIN")
                && printed.contains("FASTING BLOOD SUGAR") && printed.contains("LAB PATIENT C8"));
        // once the page is loaded the job goes to Android's PrintManager
        shadowOf(PrintedWebView.last).getWebViewClient().onPageFinished(PrintedWebView.last, "file:///android_asset/");
    }

    /**
     * Saving the cart as a named template, searching templates, adding a template whose test is
     * already in the cart, and a save that fails before one that succeeds.
     */
    @Test
    public void c8_labTestsSavedAsTemplateAndSearched() throws Exception {
        String patId = newPatient("Lab Patient C8b", 12000);
        book(patId);
        PatientConsultActivity a = consult(patId, "LAB TEST");
        shadowOf(a).clickMenuItem(R.id.labTemplates);
        waitUntil(() -> PatientDb.getInstance().getAllLabTestTemplates("").size() == 2);
        ((TabLayout) a.findViewById(R.id.labTestsubTab)).getTabAt(1).select();
        idle(100);
        ListView templates = a.findViewById(R.id.labTemplateListContainer).findViewById(R.id.listview);
        tapRow(templates, "CBC");
        tapRow(templates, "FBS");
        idle(100);
        // Save-as-template asks for a name in a dialog whose view is an EditText.
        a.findViewById(R.id.selectedlabTestContainer).findViewById(R.id.saveAsTemplate).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Fever panel");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        ListView list = a.findViewById(R.id.labTemplateListContainer).findViewById(R.id.listview);
        // Three templates: the two downloaded and the new one.
        assertEquals(3, list.getAdapter().getCount());
        EditText search = a.findViewById(R.id.labTemplateListContainer).findViewById(R.id.search);
        // The search filters as it is typed, ignoring case: "ZZZ" matches none, and "fever"
        // matches FEVER PANEL.
        search.setText("ZZZ");
        assertEquals(0, list.getAdapter().getCount());
        search.setText("fever");
        assertEquals(1, list.getAdapter().getCount());
        // A template row shows its name upper-cased, then each test with its cost in brackets, one
        // per line.
        assertEquals("FEVER PANEL\nCBC ( 300.0)\nFBS ( 80.0)",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.labTestRef)).getText().toString());

        // With only FBS in the cart the panel adds CBC, stops at FBS, and the cart's list is told of CBC.
        ListView cart = a.findViewById(R.id.selectedlabTestContainer).findViewById(R.id.listview);
        // Deleting row 0 (CBC) needs the confirm dialog's positive button.
        cart.getAdapter().getView(0, null, cart).findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        tapRow(list, "FEVER PANEL");
        assertEquals("Test Already added", ShadowToast.getTextOfLatestToast());
        // The cart holds CBC again along with FBS.
        assertEquals(2, cart.getCount());
        idle(100);

        // A failed send is shown, and the tests are not taken as saved.
        NetworkConstants.UrlParams add = NetworkConstants.urlMap.get(93);
        String url = add.url;
        add.url = url + "unknown/";
        try {
            a.findViewById(R.id.selectedlabTestContainer).findViewById(R.id.save).performClick();
            waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Error saving tests: "));
        } finally {
            add.url = url;
        }
        // After the failure the tests view stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.LabTestViewContainer).getVisibility());
        a.findViewById(R.id.selectedlabTestContainer).findViewById(R.id.save).performClick();
        waitUntil(() -> a.findViewById(R.id.LabTestViewContainer).getVisibility() == View.VISIBLE);
        JsonArray stored = api("patientLabTest/", "patId", patId).getAsJsonArray("data");
        // Exactly two stored tests after the retry, so the failed send stored nothing.
        assertEquals(2, stored.size());
    }

    /**
     * Images: a drawing and a camera photo are attached, listed, opened, and saved with the
     * consultation in the order they were added.
     */
    @Test
    public void c10_drawingAndCameraImageAttachedAndListed() throws Exception {
        String patId = newPatient("Image Patient C10", 11000);
        book(patId);
        PatientConsultActivity a = consult(patId, "PRESCRIPTION");

        shadowOf(a).clickMenuItem(R.id.drawing);
        Intent drawReq = shadowOf(app).getNextStartedActivity();
        // The drawing screen is built from the very intent the consultation started, so its result
        // can be handed back to it.
        drawArtActivity draw = Robolectric.buildActivity(drawArtActivity.class, drawReq).setup().get();
        View canvas = ((ViewGroup) draw.findViewById(R.id.canvas)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A press and a move on the canvas's first child draw one stroke before saving.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        draw.findViewById(R.id.saveDrawing).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        // The drawing's file name comes back in the FileName extra.
        String drawing = shadowOf(draw).getResultIntent().getStringExtra("FileName");
        shadowOf(a).receiveResult(drawReq, Activity.RESULT_OK, shadowOf(draw).getResultIntent());

        shadowOf(a).clickMenuItem(R.id.camera);
        Intent shot = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // the camera app writes the photo to the file behind the FileProvider Uri it was given
        try (OutputStream o = new FileOutputStream(file((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);

        shadowOf(a).clickMenuItem(R.id.viewDrawing);
        AlertDialog images = ShadowAlertDialog.getLatestAlertDialog();
        // Both images are listed, and Image:2 is the photo.
        assertEquals(2, images.getListView().getAdapter().getCount());
        pick("Image:2");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        String photo = view.getData().getLastPathSegment();
        assertTrue(photo, photo.startsWith(patId) && file(view.getData()).length() > 0);

        shadowOf(a).clickMenuItem(R.id.confirm);
        waitUntil(a::isFinishing);
        // The drawing comes first and the photo second, both locally and on the server after the
        // sync runs.
        assertEquals(java.util.Arrays.asList(drawing, photo), PatientDb.getInstance().getPatAppo(patId, "D1", "H1", new Date()).getImageList());
        runService(AppointmentSyncService.class, "SYNC_PENDING_PAT_APPOS", true);
        assertEquals("[\"" + drawing + "\",\"" + photo + "\"]", api("patientAppointment/", "patId", patId, "docId", "D1")
                .getAsJsonArray("data").get(0).getAsJsonObject().get("imageList").toString());
    }

    /**
     * Backing out of the drawing screen returns its result as is, and no image list dialog appears
     * afterwards.
     */
    @Test
    public void c10_cancelledDrawingAttachesNothing() throws Exception {
        String patId = newPatient("Image Patient C10b", 11000);
        book(patId);
        PatientConsultActivity a = consult(patId, "PRESCRIPTION");
        shadowOf(a).clickMenuItem(R.id.drawing);
        Intent drawReq = shadowOf(app).getNextStartedActivity();
        drawArtActivity draw = Robolectric.buildActivity(drawArtActivity.class, drawReq).setup().get();
        draw.onBackPressed();
        shadowOf(a).receiveResult(drawReq, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(a).clickMenuItem(R.id.viewDrawing);
        // The latest dialog is unchanged, so viewDrawing opened nothing new.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Pharmacy sales: for an id that is booked but not created here, the sales dialog shows the
     * bill header and one sold line item.
     */
    @Test
    public void c11_pharmacySalesOfThePatient() throws Exception {
        book("PC1");
        PatientConsultActivity a = consult("PC1", "PRESCRIPTION");
        shadowOf(a).clickMenuItem(R.id.pharmaSales);
        // The dialog's WebView appears once the sales arrive.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.details) != null);
        String sales = html(ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.content), R.id.details);
        assertTrue(sales, sales.contains("Date:03/11/2026") && sales.contains("BillNo:PH-C11") && sales.contains("Amount: 98")
                && sales.contains("<td>AMOXICILLIN 250MG</td>") && sales.contains("<td>15.0</td>") && sales.contains("<td>97.50</td>"));
    }

    /**
     * Medical certificate: empty text is refused, then a certificate is saved to the server,
     * listed again on a later visit, and a new one is drawn with the clinic template set
     * afterwards.
     */
    @Test
    public void c12_medicalCertificateMadeSavedAndListed() throws Exception {
        String patId = newPatient("Certificate Patient C12", 14000);
        book(patId);
        PatientConsultActivity a = consult(patId, "PRESCRIPTION");
        shadowOf(a).clickMenuItem(R.id.more);
        pick("Make Medical Reports");
        MedicalReportActivity mr = next(MedicalReportActivity.class);
        mr.findViewById(R.id.saveCert).performClick();
        // Saving with no text only shows a toast.
        assertEquals("Enter the certificate text", ShadowToast.getTextOfLatestToast());

        ((EditText) mr.findViewById(R.id.certTitle)).setText("Fitness certificate");
        ((EditText) mr.findViewById(R.id.certText)).setText("Fit to resume work from tomorrow.");
        mr.findViewById(R.id.saveCert).performClick();
        waitUntil(() -> mr.findViewById(R.id.reportContainer).getVisibility() == View.VISIBLE);
        idle(100);
        // The certificate shows the patient name, the text, the doctor's name and today's date.
        String cert = html(mr.findViewById(R.id.reportContainer), R.id.details);
        assertTrue(cert, cert.contains("Certificate Patient C12") && cert.contains("Fit to resume work from tomorrow.")
                && cert.contains("Dr. Asha Menon") && cert.contains(today()));
        JsonArray onServer = api("getPatMedicalCerti/", "patId", patId).getAsJsonArray("data");
        assertEquals(1, onServer.size());
        assertEquals("Fitness certificate", onServer.get(0).getAsJsonObject().get("title").getAsString());

        // a later visit lists it and shows it again; the clinic's own template (stored on the server) is used from then on
        mr.finish();
        // The template is stored for docId ANY and uses $PAT_NAME and $CERT_TEXT as placeholders.
        api("printTemplateSet/", "hospId", "H1", "docId", "ANY", "tempType", "MEDICAL_CERTIFICATE_TEMPLATE",
                "description", "Medical Certificate Template", "template", "<h1>CITY CLINIC CERTIFICATE</h1>$PAT_NAME: $CERT_TEXT");
        shadowOf(a).clickMenuItem(R.id.more);
        pick("Make Medical Reports");
        MedicalReportActivity again = next(MedicalReportActivity.class);
        ListView reports = again.findViewById(R.id.list);
        // The second visit waits for the saved certificate in the list and for the template in the
        // local table.
        waitUntil(() -> reports.getAdapter() != null && reports.getAdapter().getCount() == 1
                && PatientDb.getInstance().getMR_Template("ANY", "H1", "MEDICAL_CERTIFICATE_TEMPLATE") != null);
        tapRow(reports, "Fitness certificate");
        idle(100);
        assertTrue(html(again.findViewById(R.id.reportContainer), R.id.details).contains("Fit to resume work from tomorrow."));
        // After back, a second certificate is typed into the same activity.
        again.onBackPressed();
        ((EditText) again.findViewById(R.id.certTitle)).setText("Leave certificate");
        ((EditText) again.findViewById(R.id.certText)).setText("Rest for 3 days.");
        again.findViewById(R.id.saveCert).performClick();
        waitUntil(() -> reports.getAdapter().getCount() == 2);
        idle(100);
        // The new certificate is the template with both placeholders filled, for example
        // "$PAT_NAME: $CERT_TEXT" becomes "Certificate Patient C12: Rest for 3 days.".
        assertEquals("<h1>CITY CLINIC CERTIFICATE</h1>Certificate Patient C12: Rest for 3 days.",
                html(again.findViewById(R.id.reportContainer), R.id.details));
    }

    /**
     * Chat session: created from the consultation menu, stored locally and on the server, and
     * shown in the chat list.
     */
    @Test
    public void c13_chatSessionCreated() throws Exception {
        String patId = newPatient("Chat Patient C13", 10000);
        book(patId);
        PatientConsultActivity a = consult(patId, "PRESCRIPTION");
        shadowOf(a).clickMenuItem(R.id.more);
        pick("Create Chat Session");
        PatientChatCreateSessionActivity s = next(PatientChatCreateSessionActivity.class);
        s.findViewById(R.id.create).performClick();
        // One local message under the patient's name means the session was created; the chat list
        // is opened next.
        waitUntil(() -> PatientDb.getInstance().getAllChatMessage("Chat Patient C13").size() == 1);
        ChatListActivity chats = next(ChatListActivity.class);
        assertEquals("Chat session created", ShadowToast.getTextOfLatestToast());
        JsonArray onServer = api("chatDocMessageList/", "docId", "D1").getAsJsonArray("data");
        String chatId = null;
        // The server's list for D1 must hold an entry for this patient that carries a chatId.
        for (int i = 0; i < onServer.size(); i++)
            if (onServer.get(i).getAsJsonObject().get("patId").getAsString().equals(patId))
                chatId = onServer.get(i).getAsJsonObject().get("chatId").getAsString();
        assertNotNull(chatId);
        ListView rows = chats.findViewById(R.id.lstChats);
        // The list fills in asynchronously, so the wait comes before the tap.
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        tapRow(rows, "Chat Patient C13");
        // Tapping the patient's row sets the action bar title to "Chat Sessions:" followed by the
        // name.
        assertEquals("Chat Sessions:Chat Patient C13", chats.getSupportActionBar().getTitle());
    }
}
