/*
 * Drives the doctor app's patient screens under Robolectric against a ClinicServer running in the
 * same JVM, then checks what the views show and what the server and the local PatientDb hold
 * afterwards. Before each test, newDoctor registers a fresh doctor and clinic through api. Each
 * test then seeds patients, slots and consultations the same way, walks the UI through logIn,
 * openPatientList or openHistory, and polls with waitUntil because server replies arrive on other
 * threads. The static token is fetched lazily by api and reused by later calls. store reads the
 * server's collections by reflection, holding the server's lock, to check writes that no endpoint
 * returns.
 */
package com.alvenix.doctor.mypatients;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.mainMenu.MainActivity;
import com.alvenix.doctor.mainMenu.PatientDetailFragment;
import com.alvenix.doctor.mainMenu.PatientProfileActivity;
import com.alvenix.doctor.settings.AdvanceSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.ClinicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs B5 (a patient's consultation history, upload of pending ones, referral), B6 (patient profile), B9 (the patient
 * list), B10 (booking history) and B11 (patient credit). Each test registers its own doctor with his own clinic and
 * patients on the stand-in server, so the tests hold in any order and beside other classes.
 */
public class PatientJobsTest extends AppTestBase {
    /**
     * Password of every doctor registered here, used both by newDoctor and by logIn.
     */
    private static final String PW = "pw1";
    /**
     * The 'Z' is literal text and no time zone is set, so times are written in the JVM default
     * zone's wall-clock values.
     */
    private static final SimpleDateFormat P = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Static, so after the first api call every later call in the run reuses the same login
     * instead of logging in again.
     */
    private static String token;
    /**
     * Reassigned by newDoctor before every test, so no test sees another's doctor or clinic.
     */
    private String user, docId, hospId;

    /** A new doctor with one clinic (credit 100), as the server's other clients would make them. */
    @Before
    public void newDoctor() throws IOException {
        // The nanoTime suffix makes each user name unique, so registrations never clash with
        // earlier tests or other classes on the same server.
        user = "pj" + System.nanoTime();
        docId = api("doctorRegister/", o("user", user, "password", PW, "name", "Dr. " + user, "speciality", "ENT",
                "academic", "MBBS", "regnNo", "R-" + user, "phone", "9811111111", "location", "Kochi")).get("docId").getAsString();
        // The reply is the doctor document; since the doctor was just created, its hospitals array
        // starts with the clinic registered here.
        JsonObject doc = api("hospitalRegister/?docId=" + docId, o("name", "Clinic " + user, "place", "Kochi", "location", "Kochi"));
        hospId = doc.getAsJsonArray("hospitals").get(0).getAsJsonObject().get("hospId").getAsString();
    }

    // ---- B5 patient history

    @Test
    public void patientHistoryListsUploadsPendingAndRefers() throws Exception {
        // Saved through the server, so the app only learns of this patient by fetching it.
        JsonObject pat = patient("Hist Ammu", "9822000001");
        String patId = pat.get("_id").getAsString();
        // An older consultation with no observation, so its row hides docObservation (checked two
        // statements below the wait).
        consultOnServer(pat, docId, hospId, daysAgo(10), null);
        // The slot booked today is the one openHistory taps, and pending ties the local record to
        // it.
        String slotId = bookToday(pat);

        PatientDetailFragment detail = openHistory(patId);
        ListView consults = detail.getView().findViewById(R.id.consult_list);
        // One row: the ten-day-old consultation fetched from the server.
        waitUntil(() -> consults.getChildCount() == 1);
        assertEquals(View.GONE, consults.getChildAt(0).findViewById(R.id.docObservation).getVisibility());
        // Slot number 1 of the session bookToday opens at 06:00.
        assertEquals("1 - 06:00", ((TextView) detail.getView().findViewById(R.id.slotTime)).getText().toString());

        // Advance settings hold a history background typed as RRGGBB with a leading zero (blue).
        AdvanceSettings adv = LocalStorage.getInstance().getAdvanceSettings();
        // Given without an alpha byte; the drawn colour checked below is 0xFF0000FF, so the row is
        // painted fully opaque.
        adv.setPatientHistoryBg(0x0000FF);
        LocalStorage.getInstance().setAdvanceSettingsLocalAlone(adv);
        // Consulted today while the server was out of reach: the record waits in the local database.
        pending(pat, slotId, new Date());
        detail.getView().findViewById(R.id.btnRefresh).performClick();
        // Both conditions are needed: the pending list becomes null (not empty) once sent, and the
        // adapter grows to 2 only after the re-read.
        waitUntil(() -> PatientDb.getInstance().getPendingPatAppoReqauet(patId) == null && consults.getAdapter().getCount() == 2);
        // The newest first, drawn in the row the older one had on the screen.
        TextView today = consults.getChildAt(0).findViewById(R.id.docObservation);
        // The observation is drawn under an "Observation" heading line, and the row becomes
        // visible because the list is non-empty.
        assertEquals("Observation\nSore throat", today.getText().toString());
        assertEquals(View.VISIBLE, today.getVisibility());
        assertEquals(0xFF0000FF, ((ColorDrawable) consults.getChildAt(0).findViewById(R.id.patient_history).getBackground()).getColor());
        // Two records for this doctor: the earlier consultation and today's booking, both now
        // marked consulted.
        JsonArray onServer = api("patientAppointment/?patId=" + patId + "&docId=" + docId, null).getAsJsonArray("data");
        assertEquals(2, onServer.size());
        for (JsonElement e : onServer) assertEquals("consulted", e.getAsJsonObject().get("status").getAsString());

        // Refer to another doctor found by the server's search.
        detail.getView().findViewById(R.id.referDoctor).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) search.findViewById(R.id.searchitem)).setText("cardio");
        // This button starts the search with the typed text.
        search.findViewById(R.id.selectAllBtn).performClick();
        ListView doctors = search.findViewById(R.id.searchlst);
        waitUntil(() -> doctors.getAdapter().getCount() > 0);
        // The server's "cardio" match is the data file's doctor, whose name is drawn in upper
        // case.
        assertTrue(((TextView) doctors.getAdapter().getView(0, null, doctors)).getText().toString().startsWith("DR. RAVI KUMAR"));
        shadowOf(doctors).performItemClick(0);
        // Polled through store because no endpoint here returns the referral, and the write
        // arrives asynchronously.
        waitUntil(() -> store("referrals").stream().anyMatch(r -> patId.equals(s(r, "patId"))));
        JsonObject referral = store("referrals").stream().filter(r -> patId.equals(s(r, "patId"))).findFirst().get();
        assertEquals(docId, s(referral, "referedByDr"));
        // "D2" is the id of the doctor picked from the search list.
        assertEquals("D2", s(referral, "referedToDr"));
    }

    @Test
    public void historyUploadRefusedKeepsPendingAndForceRefreshReadsEveryDoctor() throws Exception {
        JsonObject pat = patient("Hist Biju", "9822000002");
        String patId = pat.get("_id").getAsString();
        // A consultation by another doctor at another clinic, which only the forced refresh brings
        // in.
        consultOnServer(pat, "D2", "H2", daysAgo(3), "Chest pain");
        String slotId = bookToday(pat);
        PatientDetailFragment detail = openHistory(patId);
        ListView consults = detail.getView().findViewById(R.id.consult_list);

        // The clinic's credit is used up: the server refuses the consultation and it stays pending.
        api("hospitalTransferCredit/", o("hospId", hospId, "patPhone", "9822000002", "amount", 100));
        pending(pat, slotId, new Date());
        detail.getView().findViewById(R.id.btnRefresh).performClick();
        waitUntil(() -> ("Error syncing data No credit left").equals(ShadowToast.getTextOfLatestToast()));
        // The refused request stays in the local database, one entry for today's consultation.
        assertEquals(1, PatientDb.getInstance().getPendingPatAppoReqauet(patId).size());
        JsonArray onServer = api("patientAppointment/?patId=" + patId + "&docId=" + docId, null).getAsJsonArray("data");
        assertEquals(1, onServer.size());
        // The refused consultation never reached the server, so the booking keeps its "booked"
        // status.
        assertEquals("booked", onServer.get(0).getAsJsonObject().get("status").getAsString());

        // The forced refresh (→3) replaces the local records, the unsent one too, by every doctor's records of the patient.
        detail.getView().findViewById(R.id.btnRefreshForce).performClick();
        // The row's doctor is "Dr. Ravi Kumar" because consultOnServer names D2 that way.
        waitUntil(() -> consults.getAdapter().getCount() == 1 && "Dr. Ravi Kumar".equals(text(consults, 0, R.id.doctor)));
        // The unsent local record is gone too, as the forced refresh overwrote it.
        assertNull(PatientDb.getInstance().getPendingPatAppoReqauet(patId));
    }

    // ---- B6 patient profile

    @Test
    public void profileSavesEditedPatient() throws Exception {
        String patId = patient("Prof Chinnu", "9822000003").get("_id").getAsString();
        PatientListActivity list = openPatientList();
        ListView rows = search(list, "Prof Chinnu");
        // Tapping the thumbnail opens the profile screen.
        row(rows, "Prof Chinnu").findViewById(R.id.thumbnail).performClick();
        PatientProfileActivity profile = next(PatientProfileActivity.class);
        assertEquals("Prof Chinnu", ((TextView) profile.findViewById(R.id.txtpatName)).getText().toString());
        // A date of birth picked and then cancelled is not saved.
        profile.findViewById(R.id.btnEdit).performClick();
        profile.findViewById(R.id.dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so 1 means February 2001.
        picker.updateDate(2001, 1, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picker's callback run and write the date into the field.
        idle(50);
        assertTrue(((TextView) profile.findViewById(R.id.dob)).getText().toString().contains("2001"));
        // Cancel throws the picked date away; the server check below still finds the 1990-05-01
        // birth date.
        profile.findViewById(R.id.btnCancel).performClick();
        profile.findViewById(R.id.btnEdit).performClick();

        EditText name = profile.findViewById(R.id.reg_name);
        // Only spaces, so the save is refused with the same message as an empty name.
        name.setText("  ");
        profile.findViewById(R.id.btnSave).performClick();
        assertEquals("Name can not be empty!", ShadowToast.getTextOfLatestToast());

        name.setText("Prof Chinnu Mol");
        ((EditText) profile.findViewById(R.id.address)).setText("9 Canal Road");
        ((EditText) profile.findViewById(R.id.editHospPatId)).setText("MR-77");
        profile.findViewById(R.id.btnSave).performClick();
        // The read-only container returns only after the save completes, so the checks below see
        // the saved values.
        waitUntil(() -> profile.findViewById(R.id.patientContainerRead).getVisibility() == View.VISIBLE);
        assertEquals("Prof Chinnu Mol", ((TextView) profile.findViewById(R.id.txtpatName)).getText().toString());
        assertEquals("MR-77", ((TextView) profile.findViewById(R.id.txtHospPatId)).getText().toString());
        // The save reaches the local database as well as the server.
        assertEquals("9 Canal Road", PatientDb.getInstance().getPatientById(patId).getAddress());
        JsonObject saved = api("patient/?id=" + patId, null).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("Prof Chinnu Mol", s(saved, "name"));
        assertEquals("9 Canal Road", s(saved, "address"));
        // The message argument is the stored dob, so a failure shows what was saved.
        assertTrue(s(saved, "dob"), s(saved, "dob").startsWith("1990-05-01"));
        profile.onBackPressed();
        // Leaving after a save reports RESULT_OK to the screen that opened the profile.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
    }

    // ---- B9 the patient list

    @Test
    public void patientListSearchesServerAndLocallyContactsAndDeletes() throws Exception {
        patient("List Deepa", "9822000004");
        String otherId = patient("List Elias", "9822000005").get("_id").getAsString();
        PatientListActivity list = openPatientList();
        ListView rows = search(list, "");
        assertNotNull(row(rows, "List Elias"));
        // Exactly 2, since the clinic is new and holds only these two patients.
        assertEquals(2, rows.getAdapter().getCount());

        // The local search answers at once, before the server's reply.
        ((EditText) list.findViewById(R.id.editSearch)).setText("Deepa");
        list.findViewById(R.id.imgSearch).performClick();
        // Checked with no wait, so the filter runs on the device without waiting for the server.
        assertEquals(1, rows.getAdapter().getCount());
        // Drops everything up to "Ph: ", leaving the bare phone number.
        assertEquals("9822000004", text(rows, 0, R.id.patDetails).replaceAll(".*Ph: ", ""));

        View deepa = row(rows, "List Deepa");
        deepa.findViewById(R.id.btnContact).performClick();
        // Item 0 of the contact dialog places a call.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The ten-digit number is dialled with the +91 prefix added.
        assertEquals("tel:+919822000004", call.getDataString());
        deepa.findViewById(R.id.btnContact).performClick();
        // Item 2 opens SMS with the stored default message as its body.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals("smsto:+919822000004", sms.getDataString());
        assertEquals(LocalStorage.getInstance().getDefaultWhatsAppmessge(), sms.getStringExtra("sms_body"));
        deepa.findViewById(R.id.btnContact).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Runs main-looper tasks queued up to 3 seconds ahead, so the delayed toast and store
        // intent both fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
        // With the messaging app absent, its store page is opened instead.
        assertEquals("market://details?id=com.whatsapp", shadowOf(list).getNextStartedActivity().getDataString());

        ((EditText) list.findViewById(R.id.editSearch)).setText("");
        // An empty search lists both patients again, so Elias's row can be found.
        list.findViewById(R.id.imgSearch).performClick();
        row(rows, "List Elias").findViewById(R.id.delete).performClick();
        // The row goes at once, with no server wait, and the patient leaves the local database.
        assertEquals(1, rows.getAdapter().getCount());
        assertNull(PatientDb.getInstance().getPatientById(otherId));
    }

    // ---- B10 booking history

    @Test
    public void bookingHistoryShowsThePatientsBookings() throws Exception {
        JsonObject pat = patient("Book Fathima", "9822000006");
        // Gives the booking history one entry.
        bookToday(pat);
        PatientListActivity list = openPatientList();
        ListView rows = search(list, "Book Fathima");
        row(rows, "Book Fathima").findViewById(R.id.btnOthers).performClick();
        // Item 1 of the "others" dialog opens booking history; item 0 opens recharge.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppointmentHistoryActivity history = next(AppointmentHistoryActivity.class);
        ListView bookings = history.findViewById(R.id.list);
        assertEquals(1, bookings.getAdapter().getCount());
        assertEquals("Dr. " + user, text(bookings, 0, R.id.name));
        // The location joins the clinic name and place with a comma.
        assertEquals("Clinic " + user + ", Kochi", text(bookings, 0, R.id.location));
        assertEquals("BOOKED", text(bookings, 0, R.id.BookingStatus));
        assertEquals("Slot: 1", text(bookings, 0, R.id.slotNum));
        // Booked today, so the date is today's in dd/MM/yyyy.
        assertEquals("Booked On :" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(bookings, 0, R.id.bookedOn));
    }

    // ---- B11 patient credit

    @Test
    public void rechargeShowsAndTransfersCredit() throws Exception {
        patient("Credit Gopi", "9822000007");
        PatientListActivity list = openPatientList();
        ListView rows = search(list, "Credit Gopi");
        row(rows, "Credit Gopi").findViewById(R.id.btnOthers).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        PatientRechargeActivity recharge = next(PatientRechargeActivity.class);
        TextView patCredit = recharge.findViewById(R.id.patCredit), hospCredit = recharge.findViewById(R.id.hospCredit);
        // Empty until the server's credits arrive.
        waitUntil(() -> patCredit.getText().length() > 0);
        assertEquals("Patient credit: 0.0", patCredit.getText().toString());
        // 100 is the credit newDoctor's clinic starts with.
        assertEquals("Hospital credit: 100.0", hospCredit.getText().toString());

        recharge.findViewById(R.id.transfer).performClick();
        assertEquals("Enter the amount", ShadowToast.getTextOfLatestToast());
        ((EditText) recharge.findViewById(R.id.amount)).setText(".");
        recharge.findViewById(R.id.transfer).performClick();
        // "." is not a number, so it is refused before any call.
        assertEquals("Enter a valid amount", ShadowToast.getTextOfLatestToast());

        ((EditText) recharge.findViewById(R.id.amount)).setText("30");
        ((EditText) recharge.findViewById(R.id.remarks)).setText("advance");
        recharge.findViewById(R.id.transfer).performClick();
        // 30 moves: the patient's 0 becomes 30 and the clinic's 100 becomes 70.
        waitUntil(() -> patCredit.getText().toString().equals("Patient credit: 30.0"));
        assertEquals("Hospital credit: 70.0", hospCredit.getText().toString());
        // The server's own record agrees with the screen.
        assertEquals(30, api("hospitalCredit/?hospId=" + hospId + "&patPhone=9822000007", null).getAsJsonObject("data").get("patCredit").getAsInt());

        // More than the clinic holds: refused, nothing moves.
        ((EditText) recharge.findViewById(R.id.amount)).setText("500");
        recharge.findViewById(R.id.transfer).performClick();
        // 500 exceeds the clinic's 70, so the server refuses and the screen shows a generic
        // failure.
        waitUntil(() -> "Transfer failed: Unknown Server Error!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Patient credit: 30.0", patCredit.getText().toString());
        // The clinic keeps 70, so nothing moved.
        assertEquals(70, api("hospitalCredit/?hospId=" + hospId + "&patPhone=9822000007", null).getAsJsonObject("data").get("hospCredit").getAsInt());
    }

    // ---- the way there

    /** Logs in as the test's doctor, waits for the clinic the main screen fetches, opens the patient list from its menu. */
    private PatientListActivity openPatientList() {
        MainActivity main = logIn();
        // The menu's patients item is what starts the list screen.
        shadowOf(main).clickMenuItem(R.id.patients);
        return next(PatientListActivity.class);
    }

    private MainActivity logIn() {
        // Runs the base class's login flow with this test's doctor.
        startAndLogIn(user, PW);
        MainActivity main = next(MainActivity.class);
        // Callers need the clinic in LocalStorage before they read patients or slots.
        waitUntil(() -> LocalStorage.getInstance().getHospital() != null);
        return main;
    }

    /** Types the text, presses Search and waits until the server's patients are listed. */
    private ListView search(Activity list, String text) {
        ((EditText) list.findViewById(R.id.editSearch)).setText(text);
        list.findViewById(R.id.imgSearch).performClick();
        ListView rows = list.findViewById(R.id.lstPatients);
        // Returns as soon as any row is present; callers pass names that match an existing
        // patient.
        waitUntil(() -> rows.getAdapter().getCount() > 0);
        return rows;
    }

    /** The row of the patient with that name, as the list draws it. */
    private static View row(ListView rows, String name) {
        // getView with a null convertView builds a fresh row for each index, so the returned View
        // is not on screen, though its listeners still run when clicked.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View v = rows.getAdapter().getView(i, null, rows);
            if (((TextView) v.findViewById(R.id.patient)).getText().toString().equals(name)) return v;
        }
        // Null when no row shows that exact name.
        return null;
    }

    /**
     * Builds a fresh row for the position and reads one TextView from it.
     */
    private static String text(ListView list, int pos, int id) {
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    /** From the log-in to the main screen's day page of today, a tap on the patient's slot: his history. */
    private PatientDetailFragment openHistory(String patId) {
        MainActivity main = logIn();
        // One-element arrays let the polling lambda hand back the list view and position it found.
        final ExpandableListView[] days = new ExpandableListView[1];
        final long[] at = new long[1];
        waitUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Skips fragments with no view or no slot list, since the day pages attach over
                // time.
                if (f.getView() == null || f.getView().findViewById(R.id.slot_list) == null) continue;
                ExpandableListView elv = f.getView().findViewById(R.id.slot_list);
                ExpandableListAdapter a = elv.getExpandableListAdapter();
                // The null check on the adapter covers a day page whose slots have not loaded yet.
                for (int g = 0; a != null && g < a.getGroupCount(); g++)
                    for (int c = 0; c < a.getChildrenCount(g); c++)
                        if (patId.equals(((DoctorAppointment.Slot) a.getChild(g, c)).getPatId())) {
                            days[0] = elv;
                            // The group is expanded so the child has a flat position for the click
                            // below.
                            elv.expandGroup(g);
                            // Group and child are packed into one long and unpacked again after
                            // the wait.
                            at[0] = ExpandableListView.getPackedPositionForChild(g, c);
                            return true;
                        }
            }
            return false;
        });
        ExpandableListView elv = days[0];
        int g = ExpandableListView.getPackedPositionGroup(at[0]), c = ExpandableListView.getPackedPositionChild(at[0]);
        // The click carries the child's view, flat position and id, just as a real tap on the row
        // would.
        elv.performItemClick(elv.getExpandableListAdapter().getChildView(g, c, false, null, elv),
                elv.getFlatListPosition(at[0]), elv.getExpandableListAdapter().getChildId(g, c));
        final PatientDetailFragment[] detail = new PatientDetailFragment[1];
        // Waits until the history fragment is in detailContainer and has built its view.
        waitUntil(() -> (detail[0] = (PatientDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.detailContainer)) != null
                && detail[0].getView() != null);
        return detail[0];
    }

    // ---- data on the server and in the local database

    /** A new patient of the test's clinic, saved as the server's other clients would. */
    private JsonObject patient(String name, String phone) throws IOException {
        // The dob here is what the profile test expects to survive its cancelled edit; accountId
        // reuses the phone.
        return api("patientSave/", o("name", name, "phone", phone, "gender", "M", "dob", "1990-05-01T00:00:00.000Z",
                "address", "1 Test Street", "place", "Kochi", "state", "Kerala", "accountId", phone,
                "hospital", o("hospId", hospId, "name", "Clinic " + user, "place", "Kochi"))).getAsJsonObject("data");
    }

    /** Makes today's session 06:00-07:00 (4 slots) of the test's doctor and books the patient into its first slot. */
    private String bookToday(JsonObject pat) throws IOException {
        // Today at local midnight; the session times below are offsets from it.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long d = day.getTimeInMillis();
        JsonArray week = new JsonArray();
        // One entry for each of the seven weekdays, each set to 1.
        for (int i = 0; i < 7; i++) week.add(1);
        // 6 × 3,600,000 ms after midnight is 06:00 and 7 × is 07:00; dayFrom and dayTo are both
        // today, so only today's session is made.
        api("doctorMakeSlots/", o("hospId", hospId, "hospName", "Clinic " + user, "hospLoc", "Kochi", "docId", docId,
                "docName", "Dr. " + user, "docSpeciality", "ENT", "timeFrom", P.format(new Date(d + 6 * 3600000L)),
                "timeTo", P.format(new Date(d + 7 * 3600000L)), "dayFrom", P.format(new Date(d)), "dayTo", P.format(new Date(d)),
                "slots", 4, "consFees", 200, "startToken", 1, "visibleToPatients", true, "appoType", "P", "cutoffMin", 0, "weekDays", week));
        JsonObject booked = api("patientRegisterSlotQuick/", o("docId", docId, "docName", "Dr. " + user, "docSpeciality", "ENT",
                "hospId", hospId, "patId", s(pat, "_id"), "patName", s(pat, "name"), "patPhone", s(pat, "phone"),
                "patAddress", s(pat, "address"), "patGender", "M", "day", P.format(new Date(d)), "dayTime", P.format(new Date(d))));
        // The booked slot's id, which pending attaches to the local request.
        return booked.getAsJsonObject("slot").get("_id").getAsString();
    }

    /** A consultation another device sent to the server earlier. */
    private void consultOnServer(JsonObject pat, String doc, String hosp, Date when, String obs) throws IOException {
        JsonObject c = consultation(pat, doc, hosp, when, obs);
        // Consultations by "D2" carry "Dr. Ravi Kumar", the name the forced refresh test looks
        // for.
        c.addProperty("docName", "D2".equals(doc) ? "Dr. Ravi Kumar" : "Dr. " + user);
        api("patientUpdateConsult/", c);
    }

    private JsonObject consultation(JsonObject pat, String doc, String hosp, Date when, String obs) {
        // Splits the date into day, zero-based month and year fields.
        Calendar c = Calendar.getInstance();
        c.setTime(when);
        JsonArray observations = new JsonArray();
        // Null gives an empty observations array, so the history row hides its observation.
        if (obs != null) observations.add(obs);
        return o("patId", s(pat, "_id"), "patName", s(pat, "name"), "patPhone", s(pat, "phone"), "docId", doc,
                "docName", "Dr. " + user, "docSpeciality", "ENT", "hospId", hosp, "hospName", "Clinic " + user, "hospPlace", "Kochi",
                "day", c.get(Calendar.DATE), "month", c.get(Calendar.MONTH), "year", c.get(Calendar.YEAR), "consultType", "CONSULT",
                "consultedTime", P.format(when), "consultStartTime", P.format(when), "dayTime", P.format(when),
                "docObservations", observations, "status", "consulted");
    }

    /** A consultation confirmed on this device and not sent yet, stored as the consultation screen stores it. */
    private void pending(JsonObject pat, String slotId, Date when) {
        JsonObject appo = consultation(pat, docId, hospId, when, "Sore throat");
        // The request is a deep copy, so adding slotId leaves the stored appointment unchanged.
        JsonObject request = appo.deepCopy();
        request.addProperty("slotId", slotId);
        JsonArray requests = new JsonArray();
        requests.add(request);
        Calendar day = Calendar.getInstance();
        day.setTime(when);
        // Only the hour is reset; minutes and seconds of the given time remain.
        day.set(Calendar.HOUR_OF_DAY, 0);
        // Writes the appointment and its unsent requests in the shape the history refresh later
        // uploads.
        PatientDb.getInstance().updatePatAppo(s(pat, "_id"), docId, hospId, appo.toString(), day.getTime(), requests.toString());
    }

    private static Date daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -n);
        // 10:00 on that day, so the consultation sits inside the day, whatever the current hour.
        c.set(Calendar.HOUR_OF_DAY, 10);
        return c.getTime();
    }

    /** Calls the stand-in server over HTTP as another client (the data file's doctor) would. */
    private static JsonObject api(String path, JsonObject body) {
        // The first call logs in as the base class's USER; the path check keeps that login call
        // from recursing.
        if (token == null && !path.equals("login/"))
            token = api("login/", o("user", USER, "password", PASSWORD)).get("token").getAsString();
        return api(path, token, body);
    }

    /** A collection of the server's store. */
    @SuppressWarnings("unchecked")
    private static List<JsonObject> store(String name) {
        try {
            // The server's private "db" field maps collection names to lists of documents.
            Field db = ClinicServer.class.getDeclaredField("db");
            db.setAccessible(true);
            // Copied under the server's lock so the caller iterates a snapshot, not a list the
            // server may be changing.
            synchronized (server) {
                // A collection the server never created reads as an empty list.
                return new ArrayList<>(((Map<String, List<JsonObject>>) db.get(server)).getOrDefault(name, new ArrayList<>()));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static String s(JsonObject o, String k) {
        // Null for an absent key or a JSON null; any other value is read as a string.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }
}
