/*
 * Drives the app's billing and hospital-report screens end to end under Robolectric, with records
 * placed on the server through api() and results read back from rendered WebView HTML, dialogs,
 * toasts and server queries. consultedSlot creates a one-slot session, books it for the patient
 * and records a consultation, so that the main screen's day list shows a slot row with a bill
 * button. bill() builds a bill in the shape the bill screen posts, and bills() reads a doctor's
 * bills back; bill() needs slotOnServer to find the patient's slot, so consultedSlot must run
 * first. linkPharmacy replaces Utils' static settings object, so callers restore the returned
 * object in a finally block, as the report test does.
 */
package com.alvenix.doctor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.R;
import com.alvenix.doctor.ReportSystem.HospReportActivity;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.mainMenu.MainActivity;
import com.alvenix.doctor.settings.AdvanceSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs E1-E3: billing a consulted slot, a bill's details, the hospital reports. Billing runs on the data file's
 * doctor billing1 (hospital HB1), each test on its own session and patient; the reports on reports1 (HR1), whose
 * records only the report test makes.
 */
@Config(shadows = AppTestBase.PrintedWebView.class)
public class BillingReportJobsTest extends AppTestBase {
    /**
     * Formats instants with milliseconds and a literal trailing Z; no time zone is set, so the
     * clock time written is in the JVM's default zone.
     */
    static final SimpleDateFormat P = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    @Test
    public void billsAConsultedSlotWithServicesAndAsksOnADuplicate() throws Exception {
        // A slot on the day before (fromToday -1) gives the bill screen's previous-visit table a
        // row dated yesterday with consult type new.
        consultedSlot("billing1", "PBE1", "Bill Patient One", 5, -1);
        // Today's slot at hour 5; its _id is later checked as the stored bill item's mapping_id.
        JsonObject slot = consultedSlot("billing1", "PBE1", "Bill Patient One", 5);
        MainActivity main = mainOf("billing1");
        View row = slotRow(main, "Bill Patient One");
        row.findViewById(R.id.consBill).performClick();
        BillSlotActivity bill = next(BillSlotActivity.class);
        assertEquals("Bill Patient One, PBE1", text(bill, R.id.txtPatient));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // The previous visits are read from the last loadDataWithBaseURL call the WebView shadow
        // recorded.
        String visits = shadowOf((WebView) bill.findViewById(R.id.previousVisit)).getLastLoadDataWithBaseURL().data;
        assertTrue(visits, visits.contains("<tr><td>" + new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()) + "</td>"));
        assertTrue(visits, visits.contains("<td>Dr. Binu Paul</td>\n<td>0.0</td>\n<td>new</td></tr>"));
        // The service templates (→223) reach the dialog after its refresh.
        shadowOf(bill).clickMenuItem(R.id.add);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The first add dialog only serves to load the templates: once the database holds both
        // service types, refresh rebuilds the dialog's choices.
        waitUntil(() -> IPPatientDb.getInstance().getServiceType() != null && IPPatientDb.getInstance().getServiceType().size() == 2);
        d.findViewById(R.id.refresh).performClick();
        idle(300);
        // Cancelling closes this first dialog without adding an item, so the list is still empty
        // for the two additions below.
        press(d.getButton(DialogInterface.BUTTON_NEGATIVE));
        // Position 1 fills in 150.0 and position 0 fills in 300.0, so the bill totals 150 + 300 =
        // 450.
        addService(bill, 1, "150.0");
        addService(bill, 0, "300.0");
        assertEquals(2, ((ListView) bill.findViewById(R.id.svclist)).getAdapter().getCount());
        ((EditText) bill.findViewById(R.id.patNotes)).setText("paid cash");
        shadowOf(bill).clickMenuItem(R.id.save);
        waitUntil(bill::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bill).getResultCode());
        List<JsonObject> bills = bills("billing1", "PBE1");
        assertEquals(1, bills.size());
        JsonObject b = bills.get(0);
        // The totals are computed from the two items: 150 + 300 = 450. The received amount must
        // also be 450.
        assertEquals(450, b.get("totalCost").getAsInt());
        assertEquals(450, b.get("netTotalPaymentReceived").getAsInt());
        assertEquals("paid cash", b.get("remarks").getAsString());
        assertEquals("ACTIVE", b.get("reportStatus").getAsString());
        // The first stored item is Dressing, the service added first, and it is tied to today's
        // slot through mapping_id.
        JsonObject item = b.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("Dressing", item.get("billType").getAsString());
        assertEquals(slot.get("_id").getAsString(), item.get("mapping_id").getAsString());

        // The same bill again for the slot (the day's list is not reloaded yet): the server refuses, the user confirms.
        row.findViewById(R.id.consBill).performClick();
        BillSlotActivity again = next(BillSlotActivity.class);
        addService(again, 1, "150.0");
        addService(again, 0, "300.0");
        ((EditText) again.findViewById(R.id.patNotes)).setText("paid cash");
        shadowOf(again).clickMenuItem(R.id.save);
        // The save is refused as a duplicate, and the app asks with a dialog titled "Duplicate
        // Entry?"; the positive button confirms.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Duplicate Entry?".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        press(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        bills = bills("billing1", "PBE1");
        assertEquals(2, bills.size());
        // "paid cash" is 9 characters, so the confirmed duplicate's remarks must carry extra text
        // after the notes typed in.
        assertTrue(bills.get(1).get("remarks").getAsString().startsWith("paid cash") && bills.get(1).get("remarks").getAsString().length() > 9);
    }

    @Test
    public void billScreenAddsOnlyParsedAmountsAndShowsRefusals() throws Exception {
        // Hour 6 and patient PBE2 keep this test's slot and bills apart from the other billing
        // tests on the same doctor.
        consultedSlot("billing1", "PBE2", "Bill Patient Two", 6);
        MainActivity main = mainOf("billing1");
        View row = slotRow(main, "Bill Patient Two");
        row.findViewById(R.id.consBill).performClick();
        BillSlotActivity bill = next(BillSlotActivity.class);
        // An empty amount adds nothing; a bill without items is refused by the server.
        shadowOf(bill).clickMenuItem(R.id.add);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.amount)).setText("");
        press(d.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, ((ListView) bill.findViewById(R.id.svclist)).getAdapter().getCount());
        shadowOf(bill).clickMenuItem(R.id.save);
        // The title must match exactly, including its trailing space; the activity stays open
        // after the refusal.
        waitUntil(() -> "Server Error ".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        assertFalse(bill.isFinishing());
        assertTrue(bills("billing1", "PBE2").isEmpty());

        // Someone else billed the slot meanwhile: the duplicate is refused and NO leaves without a bill.
        api("hospAddBillingData/", token("billing1"), bill("billing1", "PBE2", 150));
        // A null amount only opens the dialog and picks position 0, so the amount is typed in and
        // the dialog confirmed here.
        addService(bill, 0, null);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.amount)).setText("150");
        press(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        shadowOf(bill).clickMenuItem(R.id.save);
        waitUntil(() -> "Duplicate Entry?".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        // Declining the duplicate closes the screen without RESULT_OK, and the server keeps only
        // the bill posted above.
        press(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(bill.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(bill).getResultCode());
        assertEquals(1, bills("billing1", "PBE2").size());
    }

    @Test
    public void billDetailsShowPrintAndDeleteTheBill() throws Exception {
        consultedSlot("billing1", "PBE3", "Bill Patient Three", 7);
        // The bill's id comes from data._id in the server's answer and is used later to poll its
        // status.
        String billId = api("hospAddBillingData/", token("billing1"), bill("billing1", "PBE3", 250)).getAsJsonObject("data").get("_id").getAsString();
        MainActivity main = mainOf("billing1");
        View row = slotRow(main, "Bill Patient Three");
        row.findViewById(R.id.consBill).performClick();
        // Because the slot already has a bill, the bill button opens a support-library details
        // dialog instead of BillSlotActivity.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        String shown = shadowOf((WebView) d.findViewById(R.id.details)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("<td>CONSULTATION</td> \n<td>250.0</td>"));
        // The receipt shows the patient's name in upper case with a title prefix, and the amount
        // received is the bill's 250.0.
        assertTrue(shown, shown.contains("Received Rs/- 250.0 from <b>Mr./Mrs BILL PATIENT THREE</b>"));
        // The positive button prints the bill; printed() then yields the printed page, whose name,
        // patient id, item and total are checked.
        press(d.getButton(DialogInterface.BUTTON_POSITIVE));
        String printed = printed();
        assertTrue(printed, printed.contains("<b>BILL PATIENT THREE</b> (PBE3)"));
        assertTrue(printed, printed.contains("<td>CONSULTATION</td> \n<td>250.0</td>") && printed.contains("TOTAL:250.0"));
        assertTrue(printed, printed.contains("<b>DR. BINU PAUL</b>") && !printed.contains("$"));

        row.findViewById(R.id.consBill).performClick();
        // The first details dialog is still the latest one until the new dialog shows, so the wait
        // excludes d.
        waitUntil(() -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The neutral button deletes the bill on the server.
        press(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        // The token is fetched once so that the polling lambda does not log in again on every
        // check.
        String token = token("billing1");
        waitUntil(() -> "DELETED".equals(api("hospBillById/?_id=" + billId, token, null).getAsJsonObject("data").get("reportStatus").getAsString()));
        // slotOnServer's second element is the slot; after the deletion it carries no billId.
        assertNull(slotOnServer("billing1", "PBE3")[1].get("billId"));
    }

    @Test
    public void reportTabsShowTheStoredRecordsWithTotalsAndPrint() throws Exception {
        // Records of the day: a booked and consulted slot, two lab tests, a bill of 300 + 150.
        consultedSlot("reports1", "PR1", "Tessa Mathew", 8);
        String token = token("reports1");
        // Two lab tests of 300 and 80 give the lab reports' total of 380.
        for (String[] t : new String[][]{{"Complete Blood Count", "300"}, {"Fasting Blood Sugar", "80"}}) {
            JsonObject lab = new JsonObject();
            lab.addProperty("hospId", "HR1");
            lab.addProperty("patId", "PR1");
            lab.addProperty("patName", "Tessa Mathew");
            lab.addProperty("docId", "DR1");
            lab.addProperty("testName", t[0]);
            lab.addProperty("cost", Integer.parseInt(t[1]));
            api("patientLabTestAddData/", token, lab);
        }
        JsonObject bill = bill("reports1", "PR1", 300);
        // A second item of 150 makes the day's bill 300 + 150 = 450 in the billing summary.
        bill.getAsJsonArray("items").add(item("Dressing", 150));
        api("hospAddBillingData/", token, bill);

        MainActivity main = mainOf("reports1");
        // The pharmacy link is on only while the report tabs run; the finally block puts back
        // Utils' previous settings object, even when an assertion fails.
        Object unlinked = linkPharmacy(true);
        try {
            reportTabs(main);
        } finally {
            linkPharmacy(unlinked);
        }
    }

    /**
     * Walks the report screen's tabs in order: medicine, lab, OPD, billing. Each tab's page is
     * awaited before its asserts.
     */
    void reportTabs(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.reports);
        HospReportActivity rep = next(HospReportActivity.class);
        idle(300);

        // MEDICINE: the data file's pharmacy sale of 10.12.2026, from a chosen start day.
        tab(rep, R.id.medicinesReportsubTab, 1);
        View opdMed = rep.findViewById(R.id.opdMedicineSummary);
        pickFrom(opdMed);
        opdMed.findViewById(R.id.refresh).performClick();
        String page = page(opdMed, "IBUPROFEN");
        // The total is 10 × 3.00 + 5 × 7.00 = 30.00 + 35.00 = 65.0.
        assertTrue(page, page.contains("Total Amount:65.0"));
        assertTrue(page, page.contains("<td>IBUPROFEN 400MG</td> \n<td>10.0</td> \n<td>3.00</td> \n<td>30.00</td> \n<td>Acme Pharma</td>"));
        assertTrue(page, page.contains("<td>PANTOPRAZOLE 40MG</td> \n<td>5.0</td> \n<td>7.00</td> \n<td>35.00</td>"));
        tab(rep, R.id.medicinesReportsubTab, 0);
        View sales = rep.findViewById(R.id.pharmaReportsSalesListContainer);
        pickFrom(sales);
        sales.findViewById(R.id.refresh).performClick();
        page = page(sales, "IBUPROFEN");
        // The sales totals row sums the quantities, 10 + 5 = 15.00, and the amounts, 30 + 35 =
        // 65.00.
        assertTrue(page, page.contains("<tr><b><td> </td> \n<td> </td> \n<td>15.00</td> \n<td>65.00</td>"));
        assertTrue(page, page.contains("<td>12/26</td> \n<td>IBUPROFEN 400MG</td> \n<td>10.0</td> \n<td>30.00</td> \n<td>Acme Pharma</td> \n<td>NSAID</td>"));
        sales.findViewById(R.id.print).performClick();
        assertTrue(printed().contains("PANTOPRAZOLE 40MG"));

        // LAB: today's tests, per patient and per test.
        tab(rep, R.id.maintabs, 1);
        page = page(rep.findViewById(R.id.labPatientListContainer), "Tessa");
        // The patient's row lists both tests and their sum, 300 + 80 = 380.00, which is also shown
        // in red as the total.
        assertTrue(page, page.contains("<td>DR1</td><td>Tessa Mathew</td><td>[Complete Blood Count, Fasting Blood Sugar]</td><td>380.00</td>"));
        assertTrue(page, page.contains("<td><font color=\"red\">380.00</font></td>"));
        tab(rep, R.id.labsubTab, 1);
        page = page(rep.findViewById(R.id.labTestListContainer), "TEST CHARGE");
        assertTrue(page, page.contains("TEST CHARGE:380.0 <br> TOTAL= 380.0 <br> PAYMENT= 380.0"));
        assertTrue(page, page.contains("<td>[Fasting Blood Sugar]</td>\n<td>80.00</td>"));
        // Searching the patient's name keeps the patient's row.
        View labPatients = rep.findViewById(R.id.labPatientListContainer);
        ((EditText) labPatients.findViewById(R.id.search)).setText("tessa");
        labPatients.findViewById(R.id.reload).performClick();
        idle(200);
        assertTrue(html(labPatients), html(labPatients).contains("<td>DR1</td><td>Tessa Mathew</td>"));

        // OPD: the booked and consulted slot of today; the patient's overdue vaccination.
        tab(rep, R.id.maintabs, 2);
        page = page(rep.findViewById(R.id.opdConsultSummary), "TOTAL");
        assertTrue(page, page.contains("<td> DR1</td> \n<td>HR1</td> \n"));
        // The single booked and consulted slot gives the three red totals 1.0, 0.0 and 1.0.
        assertTrue(page, page.contains("TOTAL </td> \n<td><b> <font color=\"red\">1.0</td> \n<td><b> <font color=\"red\">0.0</td> \n<td><b> <font color=\"red\">1.0</td>"));
        tab(rep, R.id.opdsubTab, 1);
        page = page(rep.findViewById(R.id.opdPendingVacc), "OPV");
        // Only the overdue OPV dose is listed for the patient; no BCG row appears.
        assertTrue(page, page.contains("<td>TESSA MATHEW</td> \n<td>PR1</td> \n<td>01/06/26</td> \n<td>OPV 1</td> \n<td>13/07/26</td>"));
        assertFalse(page.contains("BCG"));

        // BILLING: the day's bill, summed and itemised.
        tab(rep, R.id.maintabs, 3);
        page = page(rep.findViewById(R.id.billingSummary), "TOTAL");
        // The day's single bill is summed as 450.00 in the TOTAL row.
        assertTrue(page, page.contains("<td>TOTAL</td> \n<td>450.00</td> \n<td>0.00</td> \n<td>450.00</td> \n<td>1.0</td>"));
        assertTrue(page, page.contains("<td>OPD</td> \n<td>Dr. Rekha Nair</td>"));
        tab(rep, R.id.billingsubTab, 1);
        View details = rep.findViewById(R.id.billingDetails);
        page = page(details, "DAILY BILLING");
        assertTrue(page, page.contains("<td>DR. REKHA NAIR</td><td>Tessa Mathew</td><td>OPD</td>"));
        assertTrue(page, page.contains("<td>Dressing</td><td>150.0</td>"));
        // Printing the details sends a page with the daily billing heading to the printer.
        details.findViewById(R.id.print).performClick();
        assertTrue(printed().contains("DAILY BILLING REPORT"));
        assertFalse(page.contains("\"</FS>"));
    }

    @Test
    public void reportsWithoutRecordsSayNoDataAndDeletedBillsShowUnderTheirFilter() throws Exception {
        consultedSlot("billing1", "PBE4", "Bill Patient Four", 9);
        // A bill is made and deleted at once through the server, so the reports hold only a
        // deleted bill for this patient.
        String billId = api("hospAddBillingData/", token("billing1"), bill("billing1", "PBE4", 120)).getAsJsonObject("data").get("_id").getAsString();
        JsonObject del = new JsonObject();
        del.addProperty("_id", billId);
        del.addProperty("remarks", "NA");
        api("hospDeleteBillingData/", token("billing1"), del);
        MainActivity main = mainOf("billing1");
        shadowOf(main).clickMenuItem(R.id.reports);
        HospReportActivity rep = next(HospReportActivity.class);
        // No patient of HB1 has a vaccination due.
        tab(rep, R.id.maintabs, 2);
        tab(rep, R.id.opdsubTab, 1);
        // With nothing due, the report shows the "No data Found" toast, and its latest dialog is
        // no longer showing.
        waitUntil(() -> "No data Found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The deleted bill shows only under DELETED.
        tab(rep, R.id.maintabs, 3);
        tab(rep, R.id.billingsubTab, 1);
        View details = rep.findViewById(R.id.billingDetails);
        // Waiting for a page before checking for the name keeps the absence check from passing
        // only because nothing has loaded yet.
        waitUntil(() -> html(details) != null);
        assertFalse(String.valueOf(html(details)).contains("Bill Patient Four"));
        details.findViewById(R.id.filterBy).performClick();
        // Filter choice 1 selects deleted bills, and the page reloads with the deleted bill and
        // its amount of 120.00.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String page = page(details, "Bill Patient Four");
        assertTrue(page, page.contains("<td>Bill Patient Four</td><td>OPD</td>"));
        assertTrue(page, page.contains("<td>DELETED</td><td>120.00</td>"));
    }

    // ---- the app's screens

    MainActivity mainOf(String user) {
        // Logs in with the same password that login() posts to the server.
        startAndLogIn(user, "secret1");
        MainActivity main = next(MainActivity.class);
        // Waits until the app has stored the doctor's hospital after login, which the later
        // screens need.
        waitUntil(() -> LocalStorage.getInstance().getHospital() != null);
        return main;
    }

    /** The row of the patient's slot on the main screen's day page, once the day's slots are loaded. */
    static View slotRow(MainActivity main, String patName) {
        // A one-element array lets the lambda store the row it finds. The scan covers every group
        // and child, so a later match replaces an earlier one.
        View[] row = new View[1];
        waitUntil(() -> {
            ExpandableListView list = main.findViewById(R.id.slot_list);
            ExpandableListAdapter a = list == null ? null : list.getExpandableListAdapter();
            for (int g = 0; a != null && g < a.getGroupCount(); g++)
                for (int c = 0; c < a.getChildrenCount(g); c++) {
                    // Asks the adapter for the child view with no view to reuse, then matches the
                    // patient's name shown in it.
                    View v = a.getChildView(g, c, false, null, list);
                    if (patName.equals(((TextView) v.findViewById(R.id.patient)).getText().toString())) row[0] = v;
                }
            return row[0] != null;
        });
        return row[0];
    }

    /** Opens the add-service dialog, picks the service at pos, checks the amount it fills in and adds it. */
    static void addService(BillSlotActivity bill, int pos, String amount) {
        shadowOf(bill).clickMenuItem(R.id.add);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) d.findViewById(R.id.svcspinner)).setSelection(pos);
        // A short idle lets the spinner's selection fill in the amount field before it is read.
        idle(50);
        if (amount == null) return;
        assertEquals(amount, ((EditText) d.findViewById(R.id.amount)).getText().toString());
        press(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Presses a dialog button; dialogs hand the click on through the main looper. */
    static void press(Button b) {
        b.performClick();
        // Dialog button clicks go on through the main looper, so idling it runs their handlers
        // before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String title(Dialog d) {
        // Returns null when no dialog exists yet, so polling lambdas can call it before any dialog
        // appears.
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    static void tab(HospReportActivity rep, int tabs, int pos) {
        ((TabLayout) rep.findViewById(tabs)).getTabAt(pos).select();
        // Selecting a tab triggers the report load; the short idle lets the switch take effect.
        idle(50);
    }

    /** Sets the report's start day to 1 December 2026, before the data file's pharmacy sale. */
    static void pickFrom(View report) {
        report.findViewById(R.id.from).performClick();
        // The from field opens a DatePickerDialog, which is the latest dialog right after the
        // click.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(2026, Calendar.DECEMBER, 1);
        press(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    static String html(View report) {
        // Null until the report's WebView has loaded any page.
        ShadowWebView.LoadDataWithBaseURL l = shadowOf((WebView) report.findViewById(R.id.details)).getLastLoadDataWithBaseURL();
        return l == null ? null : l.data;
    }

    /** The report's page once it holds the text. */
    static String page(View report, String text) {
        // Polls until the report's WebView shows a page that contains the text, then returns that
        // page.
        waitUntil(() -> html(report) != null && html(report).contains(text));
        return html(report);
    }

    /**
     * Turns the doctor's advance setting "link with pharmacy" on, as after a restart of the app with it saved (Utils and
     * PatientDb read the settings once per process), or puts back Utils' settings object given; returns the one it replaced.
     */
    static Object linkPharmacy(Object settings) throws Exception {
        // Only a literal Boolean true switches the setting on; a settings object, or null, goes
        // straight to the swap of Utils' field below.
        if (Boolean.TRUE.equals(settings)) {
            AdvanceSettings s = LocalStorage.getInstance().getAdvanceSettings();
            s.setLinkwithPharmaDB(true);
            // Saves the changed settings in local storage, then sets PatientDb's own copy by
            // reflection, because its instance field was filled earlier.
            LocalStorage.getInstance().setAdvanceSettingsLocalAlone(s);
            Field db = PatientDb.class.getDeclaredField("advanceSettings");
            db.setAccessible(true);
            db.set(PatientDb.getInstance(), s);
            settings = s;
        }
        Field f = Utils.class.getDeclaredField("advanceSettings");
        f.setAccessible(true);
        // The field is static, so it is read and written with a null target; the old value is
        // returned for restoring.
        Object old = f.get(null);
        f.set(null, settings);
        return old;
    }

    // ---- records on the server

    static JsonObject login(String user) throws Exception {
        JsonObject l = new JsonObject();
        l.addProperty("user", user);
        l.addProperty("password", "secret1");
        // Login is posted with no token; the answer carries the token and, under data, the
        // doctor's record.
        return api("login/", null, l);
    }

    static String token(String user) throws Exception {
        return login(user).get("token").getAsString();
    }

    /** A session of one slot today at hour:00 for the user's doctor, booked by the patient and consulted. */
    static JsonObject consultedSlot(String user, String patId, String patName, int hour) throws Exception {
        return consultedSlot(user, patId, patName, hour, 0);
    }

    static JsonObject consultedSlot(String user, String patId, String patName, int hour, int fromToday) throws Exception {
        JsonObject in = login(user), doc = in.getAsJsonObject("data");
        // The slot is made at the doctor's first hospital.
        String token = in.get("token").getAsString(), hospId = doc.getAsJsonArray("hospitals").get(0).getAsJsonObject().get("hospId").getAsString();
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Midnight of today, moved by fromToday days; -1 gives yesterday's midnight.
        day.add(Calendar.DATE, fromToday);
        // The slot starts hour hours after that midnight, for example hour 5 gives 5 × 3,600,000 =
        // 18,000,000 ms.
        long from = day.getTimeInMillis() + hour * 3600000L;
        JsonObject s = new JsonObject();
        s.addProperty("hospId", hospId);
        s.add("docId", doc.get("docId"));
        s.add("docName", doc.get("name"));
        s.addProperty("timeFrom", P.format(from));
        // A 600,000 ms, or ten-minute, slot; the session spans a single day, with a single slot.
        s.addProperty("timeTo", P.format(from + 600000));
        s.addProperty("dayFrom", P.format(day.getTime()));
        s.addProperty("dayTo", P.format(day.getTime()));
        s.addProperty("slots", 1);
        s.addProperty("consFees", 200);
        s.addProperty("appoType", "N");
        JsonArray week = new JsonArray();
        // All seven weekday flags are 1, so the session's day is covered whatever weekday it falls
        // on.
        for (int i = 0; i < 7; i++) week.add(1);
        s.add("weekDays", week);
        api("doctorMakeSlots/", token, s);
        JsonObject b = new JsonObject();
        b.addProperty("hospId", hospId);
        b.add("docId", doc.get("docId"));
        b.addProperty("day", P.format(day.getTime()));
        b.addProperty("dayTime", P.format(from));
        b.addProperty("patId", patId);
        b.addProperty("patName", patName);
        // The phone number differs by hour, like the patient ids, so each test's booking is
        // distinct.
        b.addProperty("patPhone", "98470" + hour);
        // The booking's answer carries the slot, whose _id ties the consultation below to it.
        JsonObject slot = api("patientRegisterSlotQuick/", token, b).getAsJsonObject("slot");
        JsonObject c = new JsonObject();
        c.addProperty("hospId", hospId);
        c.add("docId", doc.get("docId"));
        c.add("docName", doc.get("name"));
        c.addProperty("patId", patId);
        c.addProperty("patName", patName);
        c.add("slotId", slot.get("_id"));
        // The consultation is recorded one minute (60,000 ms) after the slot starts, with consult
        // type new.
        c.addProperty("consultedTime", P.format(from + 60000));
        c.addProperty("dayTime", P.format(day.getTime()));
        c.addProperty("consultType", "new");
        api("patientUpdateConsult/", token, c);
        return slot;
    }

    /** The patient's slot as the server holds it now, with its appointment day. */
    static JsonObject[] slotOnServer(String user, String patId) throws Exception {
        JsonObject in = login(user);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        // Reads today's appointments of the doctor with their slots and returns the first
        // appointment and slot that carry the patient's id.
        for (JsonElement a : api("doctorModifiedAppointmentDoctor/?includeSlots=1&fromDate=" + today + "&toDate=" + today + "&id="
                + in.getAsJsonObject("data").get("docId").getAsString(), in.get("token").getAsString(), null).getAsJsonArray("data"))
            for (JsonElement sl : a.getAsJsonObject().getAsJsonArray("slots"))
                if (sl.getAsJsonObject().has("patId") && patId.equals(sl.getAsJsonObject().get("patId").getAsString()))
                    return new JsonObject[]{a.getAsJsonObject(), sl.getAsJsonObject()};
        // Null when no slot of today carries the patient's id; bill() would then fail on x[0].
        return null;
    }

    /** A bill of the user's doctor for the patient's slot with one CONSULTATION item of the amount, as BillSlotActivity makes it. */
    static JsonObject bill(String user, String patId, int amount) throws Exception {
        JsonObject[] x = slotOnServer(user, patId);
        JsonObject bill = new JsonObject(), it = item("CONSULTATION", amount);
        bill.add("hospId", x[0].get("hospId"));
        bill.addProperty("module", "OPD");
        // recordId is the appointment's _id, while the item's mapping_id below is the slot's _id.
        bill.add("recordId", x[0].get("_id"));
        bill.addProperty("patId", patId);
        bill.add("patName", x[1].get("patName"));
        bill.addProperty("remarks", "");
        bill.add("billingBeneficiary", x[0].get("docId"));
        it.add("mapping_id", x[1].get("_id"));
        JsonArray items = new JsonArray();
        items.add(it);
        bill.add("items", items);
        return bill;
    }

    static JsonObject item(String type, int amount) {
        JsonObject it = new JsonObject();
        it.addProperty("billType", type);
        it.addProperty("cost", amount);
        // The amount received equals the cost, so each item is fully paid.
        it.addProperty("amt_received", amount);
        it.addProperty("category", 3);
        return it;
    }

    /** The bills of the user's doctor for the patient today, oldest first. */
    static List<JsonObject> bills(String user, String patId) throws Exception {
        JsonObject in = login(user), doc = in.getAsJsonObject("data");
        // The same formatted instant is sent as both from and to.
        String now = P.format(new java.util.Date());
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : api("hospGetBillingData/?hospId=" + doc.getAsJsonArray("hospitals").get(0).getAsJsonObject().get("hospId").getAsString()
                + "&billingBeneficiary=" + doc.get("docId").getAsString() + "&from=" + now + "&to=" + now, in.get("token").getAsString(), null).getAsJsonArray("data"))
            if (patId.equals(e.getAsJsonObject().get("patId").getAsString())) l.add(e.getAsJsonObject());
        return l;
    }
}
