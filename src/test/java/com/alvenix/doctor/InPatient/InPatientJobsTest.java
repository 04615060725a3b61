/*
 * Drives the in-patient screens end to end under Robolectric against the local clinic server,
 * checking both what the screens show and what the server stored. Each test logs in as inpatient1
 * through openList. openList waits for the list and its reference tables, then runs the queued
 * DrugSyncService intents. openRecord then opens one patient's record and keeps its record id for
 * phr(). Screen helpers find fragments, views and HTML loaded into WebViews. The server helpers
 * call the HTTP API with the app's current token, so they only work after log-in.
 */
package com.alvenix.doctor.InPatient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.InPatient.engine.phr.DrugSyncService;
import com.alvenix.doctor.InPatient.phr.caseSheet.SearchOBSFragment;
import com.alvenix.doctor.InPatient.phr.caseSheet.phrObsFragment;
import com.alvenix.doctor.InPatient.phr.drugs.DrugScheduleEditFragment;
import com.alvenix.doctor.InPatient.phr.drugs.SearchDrugFragment;
import com.alvenix.doctor.InPatient.phr.drugs.phrDrugListFragment;
import com.alvenix.doctor.InPatient.phr.phrViewHistoryFragment;
import com.alvenix.doctor.InPatient.phr.phrVitalFragment;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.mainMenu.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs F1, F2: the in-patient list and one in-patient's record, on the data file's doctor inpatient1 (hospital HI1),
 * whose in-patients and templates only these tests use.
 */
@Config(shadows = AppTestBase.PrintedWebView.class)
public class InPatientJobsTest extends AppTestBase {
    /**
     * Written by openRecord and read by phr(); each test that opens a record overwrites it.
     */
    static String recordId;

    @Test
    public void listLoadsInPatientsAndTemplatesFiltersAndSearches() throws Exception {
        // openList leaves the list on its starting filter, which this first check shows holds only
        // the admitted patient.
        InPatientListActivity list = openList();
        // The admitted list leaves out the reserved Sara Philip.
        assertEquals(Arrays.asList("Mary George"), names(list));
        // openList waited for the room and vital templates and ran the drug sync, so these reads
        // see what start-up stored.
        IPPatientDb db = IPPatientDb.getInstance();
        assertEquals("Ward B-2", db.getRoomTemplateList("").get(0).getRoomName());
        assertTrue(db.getDrugDetails("").stream().anyMatch(d -> d.getRefName().equals("FEVER")));
        assertEquals("1-0-1", db.getFrequencies().get(0).getName());
        assertEquals("5 days", db.getDurations().get(0).getName());
        assertEquals("Afebrile, chest clear", db.getCSList("GENERAL", "").get(0).getCs());
        // The vital templates sit in PatientDb, not in the in-patient database.
        assertEquals(2, PatientDb.getInstance().getVitalTemplate().size());

        // The list changes as soon as a filter button is checked, with no wait, so filtering runs
        // on local data.
        check(list, R.id.discharged);
        assertEquals(Arrays.asList("Thomas Kurian"), names(list));
        check(list, R.id.reserved);
        assertEquals(Arrays.asList("Sara Philip"), names(list));
        check(list, R.id.admitted);
        ((EditText) list.findViewById(R.id.patSearch)).setText("9900000091");
        assertEquals(Arrays.asList("Mary George"), names(list));
        // Pressing search leaves the same row and no progress dialog left showing.
        list.findViewById(R.id.imgSearch).performClick();
        assertEquals(Arrays.asList("Mary George"), names(list));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) list.findViewById(R.id.patSearch)).setText("kurian");
        assertTrue(names(list).isEmpty());
        ((EditText) list.findViewById(R.id.patSearch)).setText("");
        // The menu's refresh asks the server for the changes since the last sync (none); clearing empties the list.
        shadowOf(list).clickMenuItem(R.id.refresh);
        // Gives the refresh reply time to arrive on the main looper before the list is read.
        idle(300);
        assertEquals(Arrays.asList("Mary George"), names(list));
        shadowOf(list).clickMenuItem(R.id.cleardb);
        assertTrue(names(list).isEmpty());
        assertEquals("Db cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordTakesVitalsCaseSheetAndDrugsSavesAndPrintsTheSummary() throws Exception {
        // The record screen is titled with the patient's name.
        IPPatientDetailsActivity rec = openRecord(R.id.admitted, "Mary George");
        assertEquals("Mary George", rec.getSupportActionBar().getTitle());

        // Vitals: entered in the dialog (→228), shown in the trend once the record's PHR is read again (→232).
        rec.findViewById(R.id.btnVitals).performClick();
        fragment(rec, phrVitalFragment.class).getView().findViewById(R.id.btnvital).performClick();
        android.support.v7.app.AlertDialog vd = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Lets the dialog's vital list fill before its first row is read.
        idle(50);
        View pulse = ((ListView) vd.findViewById(R.id.vs_list)).getChildAt(0);
        assertEquals("Pulse", ((TextView) pulse.findViewById(R.id.vsName)).getText().toString());
        EditText value = pulse.findViewById(R.id.vsValue);
        value.setText("88");
        // The value is handed over by calling the focus-loss listener, as leaving the field would.
        value.getOnFocusChangeListener().onFocusChange(value, false);
        press(vd.getButton(DialogInterface.BUTTON_POSITIVE));
        // Waits on the server's copy of the record.
        waitUntil(() -> phr().getAsJsonArray("vitals").size() == 1);
        // Opening the vitals again makes the screen read the record back, so the trend shows the
        // stored value.
        rec.findViewById(R.id.btnVitals).performClick();
        // String.valueOf turns a null html result into "null", so the wait keeps polling until the
        // trend WebView has loaded a page.
        waitUntil(() -> String.valueOf(html(fragment(rec, phrVitalFragment.class).getView(), R.id.vitalTrend)).contains("<td>88</td>"));
        assertTrue(html(fragment(rec, phrVitalFragment.class).getView(), R.id.vitalTrend).contains("<td>Pulse</td>\n<td>88</td>"));

        // Case sheet: a template picked, a new one added (→230) and deleted again (→231).
        rec.findViewById(R.id.btnCaseSheet).performClick();
        View cs = fragment(rec, SearchOBSFragment.class).getView();
        ListView templates = cs.findViewById(R.id.list);
        // Clicking the first template copies its text into the observations field.
        templates.performItemClick(null, 0, 0);
        ((EditText) cs.findViewById(R.id.query)).setText("Crepitations right base");
        // Adding the typed text both appends it to the observations on a new line and stores it on
        // the server as a template.
        cs.findViewById(R.id.add).performClick();
        waitUntil(() -> cases().contains("Crepitations right base"));
        EditText obs = fragment(rec, phrObsFragment.class).getView().findViewById(R.id.phrObservation);
        assertEquals("Afebrile, chest clear\nCrepitations right base", obs.getText().toString());
        ((EditText) cs.findViewById(R.id.query)).setText("");
        waitUntil(() -> templates.getAdapter().getCount() == 2);
        // Rows are matched by their text, because the position of the new template in the list
        // isn't fixed.
        for (int i = 0; i < templates.getAdapter().getCount(); i++) {
            View t = templates.getAdapter().getView(i, null, templates);
            if (((TextView) t.findViewById(R.id.csName)).getText().toString().equals("Crepitations right base")) t.findViewById(R.id.imgDelete).performClick();
        }
        waitUntil(() -> templates.getAdapter().getCount() == 1 && !cases().contains("Crepitations right base"));

        // Drugs: a new drug added from the search, its schedules edited with a custom frequency saved as a template
        // (→216) and a duration template, the list kept as a drug template (→214).
        rec.findViewById(R.id.btnDrugs).performClick();
        View search = fragment(rec, SearchDrugFragment.class).getView();
        ((EditText) search.findViewById(R.id.query)).setText("AMOXYCLAV 625");
        search.findViewById(R.id.add).performClick();
        ListView drugs = fragment(rec, phrDrugListFragment.class).getView().findViewById(R.id.phr_drug_list);
        assertEquals(1, drugs.getAdapter().getCount());
        drugs.performItemClick(null, 0, 0);
        idle(50);
        View edit = fragment(rec, DrugScheduleEditFragment.class).getView();
        // Adds a second schedule row; the spinners used next belong to that row.
        edit.findViewById(R.id.add).performClick();
        ListView schedules = edit.findViewById(R.id.lstDrugSchedule);
        View second = schedules.getAdapter().getView(1, null, schedules);
        second.findViewById(R.id.spnDaySchedule).performClick();
        // Entry 0 of the frequency drop-down opens the dialog for a custom frequency, which the
        // next line picks up.
        pick(0);
        AlertDialog fd = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) fd.findViewById(R.id.schedule)).setText("1-1-1");
        ((EditText) fd.findViewById(R.id.dailyCount)).setText("3");
        ((CheckBox) fd.findViewById(R.id.saveSchedule)).setChecked(true);
        press(fd.getButton(DialogInterface.BUTTON_POSITIVE));
        // The template save is queued as a DrugSyncService intent, so it reaches the server only
        // once the service runs here.
        runServices(DrugSyncService.class);
        assertTrue(call("ipphrDrugFrequency/?hospId=HI1").toString().contains("\"name\":\"1-1-1\""));
        second.findViewById(R.id.spnDayCount).performClick();
        // Entry 1 of the duration drop-down.
        pick(1);
        edit.findViewById(R.id.save).performClick();
        idle(50);
        TextView row = (TextView) drugs.getAdapter().getView(0, null, drugs).findViewById(R.id.txtDaySchedule1);
        assertEquals("1-1-1", row.getText().toString());
        // Saving the drug list as a template asks for a name in a dialog, which again only reaches
        // the server through DrugSyncService.
        fragment(rec, phrDrugListFragment.class).getView().findViewById(R.id.btnAddRef).performClick();
        android.support.v7.app.AlertDialog name = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        first(name.getWindow().getDecorView(), EditText.class).setText("CHEST INFECTION");
        press(name.getButton(DialogInterface.BUTTON_POSITIVE));
        runServices(DrugSyncService.class);
        assertTrue(call("IPHospDrugTemplate/?hospId=HI1").toString().contains("CHEST INFECTION"));

        // The entry saved (→221) shows in the history.
        rec.findViewById(R.id.btnSavePhr).performClick();
        // Saving writes one PHR entry to the server; the checks below read that entry back.
        waitUntil(() -> phr().getAsJsonArray("phrs").size() == 1);
        JsonObject entry = phr().getAsJsonArray("phrs").get(0).getAsJsonObject();
        assertEquals("Afebrile, chest clear\nCrepitations right base", entry.get("observations").getAsString());
        assertEquals("Dr. Isaac John", entry.get("staffID").getAsString());
        // The two schedule rows of the drug are both saved.
        assertEquals(2, entry.getAsJsonArray("drugs").get(0).getAsJsonObject().getAsJsonArray("schedule").size());
        waitUntil(() -> String.valueOf(html(fragment(rec, phrViewHistoryFragment.class).getView(), R.id.phr_historyWV)).contains("AMOXYCLAV 625"));
        String history = html(fragment(rec, phrViewHistoryFragment.class).getView(), R.id.phr_historyWV);
        assertTrue(history, history.contains("Attended By: Dr. Isaac John") && history.contains("Crepitations right base"));
        assertTrue(history, history.contains("<td> 1-1-1</td> \n<td> 5 days</td>"));

        // The discharge summary of the drugs on the list.
        rec.findViewById(R.id.btnPrint).performClick();
        // printed() fires the page-finished event that starts the print job and returns the HTML
        // handed to the printer.
        String printed = printed();
        // Doctor and patient names are printed in capitals.
        assertTrue(printed, printed.contains("<b>DR. ISAAC JOHN</b>") && printed.contains("<b>Patient:</b> MARY GEORGE"));
        assertTrue(printed, printed.contains("<b>Admitted on:</b> 14/12/2026"));
        assertTrue(printed, printed.contains("1. AMOXYCLAV 625</td> \n<td> 1-0-0</td> \n<td> 1 month</td>"));
        assertTrue(printed, printed.contains("<td> 1-1-1</td> \n<td> 5 days</td>"));
        assertFalse(printed, printed.contains("$"));
    }

    @Test
    public void recordRefusesEmptyInputsAndKeepsTemplatesUnderANewCategory() throws Exception {
        // Uses the reserved patient, who has no saved entries.
        IPPatientDetailsActivity rec = openRecord(R.id.reserved, "Sara Philip");
        rec.findViewById(R.id.btnSavePhr).performClick();
        // Saving with neither case sheet nor drugs is refused with a toast.
        assertEquals("Enter the case sheet or drugs", ShadowToast.getTextOfLatestToast());
        rec.findViewById(R.id.btnCaseSheet).performClick();
        View cs = fragment(rec, SearchOBSFragment.class).getView();
        cs.findViewById(R.id.add).performClick();
        // Adding with an empty query opens a dialog titled "Empty String" instead of adding a
        // template.
        assertEquals("Empty String", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        rec.findViewById(R.id.btnDrugs).performClick();
        fragment(rec, SearchDrugFragment.class).getView().findViewById(R.id.add).performClick();
        assertEquals("Empty String", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        idle(50);
        // After the refused inputs, the server still holds no entry for this record.
        assertTrue(phr().getAsJsonArray("phrs").size() == 0);

        // A new category typed in the category chooser takes the next template.
        rec.findViewById(R.id.btnCaseSheet).performClick();
        cs.findViewById(R.id.category).performClick();
        ListView categories = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.searchlst);
        // Item 0 of the category chooser opens a dialog for typing a new category.
        categories.performItemClick(null, 0, 0);
        AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(typed).getView()).setText("CARDIAC");
        press(typed.getButton(DialogInterface.BUTTON_POSITIVE));
        // The typed category becomes the category button's text and so the one new templates are
        // stored under.
        assertEquals("CARDIAC", ((Button) cs.findViewById(R.id.category)).getText().toString());
        ((EditText) cs.findViewById(R.id.query)).setText("Murmur grade 2");
        cs.findViewById(R.id.add).performClick();
        ((EditText) cs.findViewById(R.id.query)).setText("");
        // The new template is stored under CARDIAC, and the list shows only its one template, so
        // the list filters on the chosen category.
        waitUntil(() -> cases().contains("\"category\":\"CARDIAC\",\"cs\":\"Murmur grade 2\"")
                && ((ListView) cs.findViewById(R.id.list)).getAdapter().getCount() == 1);
    }

    // ---- the app's screens

    /** From the start to the in-patient list of inpatient1, with the reference tables the list seeds. */
    InPatientListActivity openList() throws Exception {
        // Logs in through the splash and registration screens of the base class.
        startAndLogIn("inpatient1", "secret1");
        MainActivity main = next(MainActivity.class);
        // The menu is used only once the hospital is in LocalStorage.
        waitUntil(() -> LocalStorage.getInstance().getHospital() != null);
        shadowOf(main).clickMenuItem(R.id.inPatients);
        InPatientListActivity list = next(InPatientListActivity.class);
        // Waits until the list shows one row and the room and vital template tables hold 1 and 2
        // entries.
        waitUntil(() -> names(list).size() == 1 && IPPatientDb.getInstance().getRoomTemplateList("").size() == 1
                && PatientDb.getInstance().getVitalTemplate() != null && PatientDb.getInstance().getVitalTemplate().size() == 2);
        // Runs the DrugSyncService intents started so far, so the drug tables are filled before
        // the tests read them.
        runServices(DrugSyncService.class);
        return list;
    }

    /**
     * Opens the list, switches it to the given filter and clicks the named patient's row.
     */
    IPPatientDetailsActivity openRecord(int filter, String patName) throws Exception {
        InPatientListActivity list = openList();
        check(list, filter);
        ListView lv = list.findViewById(R.id.inPatientlstPatients);
        // The row position comes from the displayed names; a name not in the list gives position
        // -1.
        lv.performItemClick(null, names(list).indexOf(patName), 0);
        IPPatientDetailsActivity rec = next(IPPatientDetailsActivity.class);
        // The record id travels in the intent's "record_id" extra; phr() needs it.
        recordId = rec.getIntent().getStringExtra("record_id");
        // Lets the record screen load its data before the test starts.
        idle(200);
        return rec;
    }

    /**
     * Builds each row with the adapter's getView and reads its patient text, so it works even when
     * the ListView has laid out no rows.
     */
    static List<String> names(InPatientListActivity list) {
        ListAdapter a = ((ListView) list.findViewById(R.id.inPatientlstPatients)).getAdapter();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) l.add(((TextView) a.getView(i, null, null).findViewById(R.id.patient)).getText().toString());
        return l;
    }

    /**
     * Checking the button sets off the list's filter, as a tap would.
     */
    static void check(InPatientListActivity list, int id) {
        ((RadioButton) list.findViewById(id)).setChecked(true);
    }

    /**
     * Returns the first fragment of the given type held by the activity's fragment manager, or
     * null if there is none.
     */
    static <T extends Fragment> T fragment(IPPatientDetailsActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Picks the entry at pos of the drop-down list the schedule row opened. */
    static void pick(int pos) {
        // The drop-down the last spinner click opened is the latest ListPopupWindow.
        ListPopupWindow p = ShadowListPopupWindow.getLatestListPopupWindow();
        p.getListView().performItemClick(null, pos, 0);
        idle(50);
    }

    /**
     * Depth-first search that returns the view itself or its first match in child order; null if
     * nothing matches.
     */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T t = first(((android.view.ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    static void press(Button b) {
        b.performClick();
        // Running the main looper lets the dialog's click handler and any work it posts finish
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String html(View v, int webView) {
        ShadowWebView.LoadDataWithBaseURL l = shadowOf((WebView) v.findViewById(webView)).getLastLoadDataWithBaseURL();
        // Null while the WebView has had no page loaded through loadDataWithBaseURL.
        return l == null ? null : l.data;
    }

    // ---- the server's records of HI1

    /** The PHR of the record opened last. */
    static JsonObject phr() {
        // Only the "data" member of the reply is returned; the checks read its "vitals" and "phrs"
        // arrays.
        return call("ipPHRData/?hospId=HI1&recordId=" + recordId).getAsJsonObject("data");
    }

    /**
     * The whole reply as JSON text, for checks that look for a substring.
     */
    static String cases() {
        return call("ipGetCSTemplats/?hospId=HI1").toString();
    }

    static JsonObject call(String path) {
        // Uses the logged-in doctor's token from LocalStorage; a null token sends the request
        // without one.
        return api(path, LocalStorage.getInstance().getToken(), null);
    }
}
