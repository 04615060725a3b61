/*
 * Drives the app's calendar, the main day pages, booking from the patient list, arrival status,
 * cancelling, mark-delete and printing under Robolectric against a test server. Each test first
 * makes sure the shared doctor and hospital exist through direct API calls. It then seeds
 * sessions, patients and bookings with session, patient and book, and works the screens through
 * helpers that build views from their adapters. Results are checked on screen, on the server
 * through booked and days, and in the app's local rows through local. docId, hospId and token are
 * static and shared by every test in the JVM, so each test keeps apart by using its own hours and
 * patients. Data that loads in the background is awaited by polling waitUntil on helpers that
 * return null, false or an empty list until the screen is ready.
 */
package com.alvenix.doctor.mainMenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.R;
import com.alvenix.doctor.booking.BookMainActivity;
import com.alvenix.doctor.calender.CalenderActivity;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.mypatients.PatientListActivity;
import com.alvenix.doctor.settings.AdvanceSettings;
import com.alvenix.doctor.splash.SplashActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs B1-B4, B7, B8: calendar, day slots on the main screen, booking, arrival status, cancelling and printing.
 * Every test works on its own doctor and hospital (made once per JVM through the server's API) and its own sessions.
 */
public class AppointmentJobsTest extends AppTestBase {
    /**
     * These credentials both register the doctor on the server and log in through the app's start
     * screens, so the two uses must stay the same.
     */
    static final String DOC_USER = "appojobs", DOC_PASS = "appopass";
    /**
     * The Z is a literal character, so times are formatted in the formatter's own time zone, the
     * JVM default, and given a fixed Z suffix. Seeded requests and the server's appoDate strings
     * are compared through this one format.
     */
    static final SimpleDateFormat P = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * ownDoctor fills these once per JVM. token authorises every direct API call made through api.
     */
    static String docId, hospId, token;

    @Test
    public void calendarCreatesSlotsShowsThemSetsFeesAndDeletes() throws Exception {
        CalenderActivity cal = openCalendar();
        cal.findViewById(R.id.createNew).performClick();
        idle(50);
        // The end date is two days ahead, so the range from today covers three days, and the test
        // checks for three appointment days.
        pickDate(cal, R.id.btnDateTo, 2);
        pickTime(cal, R.id.btnTimeFrom, 5, 0);
        pickTime(cal, R.id.btnTimeTo, 6, 0);
        ((CheckBox) cal.findViewById(R.id.chkSun)).setChecked(true);
        ((EditText) cal.findViewById(R.id.days)).setText("5");
        ((EditText) cal.findViewById(R.id.consFees)).setText("200");
        // After the form is filled with a 05:00 to 06:00 range, 5 in the days field and a fee of
        // 200, submitting should leave 5 slots on each day, as the asserts below expect.
        cal.findViewById(R.id.btnSetSlots).performClick();
        waitUntil(() -> html(cal).contains("05:00-06:00"));
        // A session's time range id is its hours followed by N for normal, so this picks out the
        // days this form created.
        List<JsonObject> days = days("05:00-06:00N");
        assertEquals(3, days.size());
        assertEquals(5, days.get(0).getAsJsonArray("slots").size());
        // Each of the three days must appear as its own table cell, with the date written as
        // dd/MMM/yyyy.
        for (int d = 0; d < 3; d++) assertTrue(html(cal).contains("<td>" + new SimpleDateFormat("dd/MMM/yyyy").format(day(d).getTime()) + "</td>"));
        // This summary shows the counts as decimals, with all 5 slots free, the fee just entered
        // and the hospital id.
        assertTrue(html(cal).contains("Total: 5.0<br>Available: 5.0<br>Booked: 0.0<br>Fees: 200.0<br>Hosp: " + hospId));

        shadowOf(cal).clickMenuItem(R.id.setNormalFees);
        idle(50);
        android.support.v7.app.AlertDialog fee = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) fee.findViewById(R.id.fees)).setText("350");
        fee.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Consultation fees set!".equals(ShadowToast.getTextOfLatestToast()));
        // Once the normal-fees dialog is saved with 350, the third created day on the server must
        // carry that fee.
        assertEquals(350, days("05:00-06:00N").get(2).get("consFees").getAsInt());
        assertTrue(days("05:00-06:00N").get(2).get("remarks").getAsString().startsWith("Consultation fee:300"));
        // The page keeps its old summary until refresh reloads it, so the wait looks for the new
        // fee of 350.
        cal.findViewById(R.id.refresh).performClick();
        waitUntil(() -> html(cal).contains("Available: 5.0<br>Booked: 0.0<br>Fees: 350.0"));

        // the delete dialog lists today's sessions; deleting one cancels its day
        cal.findViewById(R.id.deleteBtn).performClick();
        android.support.v7.app.AlertDialog del = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout ll = del.findViewById(R.id.ll);
        // The session check boxes in the delete dialog fill in after it opens, so the wait polls
        // for the labelled box.
        waitUntil(() -> box(ll, "05:00-06:00 (Normal Slots)") != null);
        box(ll, "05:00-06:00 (Normal Slots)").setChecked(true);
        del.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A cancelled day is drawn in red, with its 5 slots moved from Available to Cancelled.
        waitUntil(() -> html(cal).contains("color=red>Total: 5.0<br>Available: 0.0<br>Booked: 0.0<br>Cancelled: 5.0<br>Fees: 350.0"));
        days = days("05:00-06:00N");
        // Only today's day is deleted and the next one stays, so the delete works on one day and
        // not on the whole range. This relies on the server listing today first.
        assertTrue(days.get(0).get("isDeleted").getAsBoolean());
        assertFalse(days.get(1).get("isDeleted").getAsBoolean());
    }

    @Test
    public void slotFormChecksItsInputAndReportsServerRefusal() throws Exception {
        ownDoctor();
        // An existing session today from 04:00 to 05:00 with 5 slots makes the form's last submit
        // collide on the server.
        session(0, 4, 5, 5);
        CalenderActivity cal = openCalendar();
        cal.findViewById(R.id.createNew).performClick();
        idle(50);
        pickTime(cal, R.id.btnTimeFrom, 4, 0);
        pickTime(cal, R.id.btnTimeTo, 5, 0);
        ((EditText) cal.findViewById(R.id.days)).setText("4");
        cal.findViewById(R.id.btnSetSlots).performClick();
        assertEquals("Min Slots", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((EditText) cal.findViewById(R.id.days)).setText("5");
        int[] week = {R.id.chkSun, R.id.chkMon, R.id.chkTue, R.id.chkWed, R.id.chkThu, R.id.chkFri, R.id.chkSat};
        // With every weekday unchecked the form stops with "Empty week days". All boxes are
        // checked again afterwards, so the later checks test only their own field.
        for (int box : week) ((CheckBox) cal.findViewById(box)).setChecked(false);
        cal.findViewById(R.id.btnSetSlots).performClick();
        assertEquals("Empty week days", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        for (int box : week) ((CheckBox) cal.findViewById(box)).setChecked(true);
        // An end time of 03:00, before the 04:00 start, gives the "Date range" alert.
        pickTime(cal, R.id.btnTimeTo, 3, 0);
        cal.findViewById(R.id.btnSetSlots).performClick();
        assertEquals("Date range", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // None of the rejected submits reached the server, so only the seeded day exists.
        assertEquals(1, days("04:00-05:00N").size());

        // today's 04:00-05:00 session exists: the server refuses, the form stays open
        pickTime(cal, R.id.btnTimeTo, 5, 0);
        cal.findViewById(R.id.btnSetSlots).performClick();
        // The server's refusal shows up as this toast, and the form stays visible so its values
        // can be corrected.
        waitUntil(() -> "Error failure".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, cal.findViewById(R.id.fragment_holder).getVisibility());
        assertEquals(1, days("04:00-05:00N").size());

        ((EditText) cal.findViewById(R.id.startToken)).setText("");
        cal.findViewById(R.id.btnSetSlots).performClick();
        assertEquals("Start token", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Back closes the form and shows the calendar web view again.
        cal.onBackPressed();
        assertEquals(View.VISIBLE, cal.findViewById(R.id.webview).getVisibility());
        assertEquals(View.GONE, cal.findViewById(R.id.fragment_holder).getVisibility());
    }

    @Test
    public void mainScreenShowsTheDaysRefreshesAndSearches() throws Exception {
        ownDoctor();
        // Sessions today and tomorrow at the same hours, with one booking in each, test whether
        // the page for each day shows only its own bookings.
        session(0, 7, 8, 6);
        session(1, 7, 8, 6);
        book(patient("Bindu Ravi"), 0, 7);
        book(patient("Chacko Mathew"), 1, 7);
        MainActivity first = startMain();
        waitUntil(() -> shown(first, 0).contains("BOOKED: Bindu Ravi"));
        // a window of today and the next two days: tomorrow, booked before the last sync, shows
        MainActivity main = restart(s -> s.setBookingStatusWindowFutureDays(2));
        ViewPager pager = main.findViewById(R.id.slotPager);
        assertEquals(3, pager.getAdapter().getCount());
        waitUntil(() -> shown(main, 1).contains("BOOKED: Chacko Mathew"));
        // Page titles show the day name and the date as dd/MM/yyyy.
        assertEquals(new SimpleDateFormat("EEE dd/MM/yyyy").format(day(1).getTime()), pager.getAdapter().getPageTitle(1));
        assertTrue(shown(main, 0).contains("BOOKED: Bindu Ravi"));
        assertFalse(shown(main, 0).contains("BOOKED: Chacko Mathew"));

        // This booking is made after the screen has synced, so it only shows after the refresh
        // menu item is used.
        book(patient("Deepa Jose"), 0, 7);
        shadowOf(main).clickMenuItem(R.id.refresh);
        waitUntil(() -> shown(main, 0).contains("BOOKED: Deepa Jose"));
        assertTrue(shown(main, 0).contains("BOOKED: Bindu Ravi"));

        View page = page(main, 0).getView();
        ((EditText) page.findViewById(R.id.editSearch)).setText("deepa");
        page.findViewById(R.id.imgSearch).performClick();
        assertTrue(shown(main, 0).contains("BOOKED: Deepa Jose"));
        assertFalse(shown(main, 0).contains("BOOKED: Bindu Ravi"));
        // The cancel icon clears the filter and shows the full list again.
        page.findViewById(R.id.imgCancel).performClick();
        assertTrue(shown(main, 0).contains("BOOKED: Bindu Ravi"));
    }

    @Test
    public void bookingByDateFromThePatientListShowsOnTheMainScreen() throws Exception {
        ownDoctor();
        session(0, 9, 10, 5);
        // Normal and priority sessions at the same hours give the booking screen two rows with the
        // same slot times.
        session(0, 9, 10, 5, "P");
        String esha = patient("Esha Thomas");
        MainActivity main = startMain();
        Activity list = openPatients(main, "Esha Thomas");
        chooseBooking(list, "Booking by Date");
        BookMainActivity book = next(BookMainActivity.class);
        // The booking screen's title is the doctor's name as it was registered in ownDoctor.
        assertEquals("Dr. Meera Slot", book.getSupportActionBar().getTitle());
        // One hour cut into 5 slots gives 12 minutes each: 09:00, 09:12, 09:24, 09:36 and 09:48.
        // So 09:12 is slot index 1, the same slot the next lines take on the server. pickSlot
        // returns false until the grid exists, so the wait retries.
        waitUntil(() -> pickSlot(book, false, "09:12"));

        // another client takes the normal session's 09:12 while the screen still shows it free: refused
        JsonObject taken = days("09:00-10:00N").get(0).getAsJsonArray("slots").get(1).getAsJsonObject();
        // The extra key and value pairs name the exact day, slot and time, so this booking lands
        // on the slot the screen still shows as free.
        book(patient("Other Client"), 0, 9, "appoId", days("09:00-10:00N").get(0).get("_id").getAsString(),
                "slotId", taken.get("_id").getAsString(), "dayTime", taken.get("scheduledTime").getAsString());
        book.findViewById(R.id.book).performClick();
        waitUntil(() -> "The slot picked is no longer free".equals(ShadowToast.getTextOfLatestToast()));
        // Once the stale slot is refused, the patient has no booking for today.
        assertTrue(booked(esha, 0).isEmpty());

        // 09:24 of the priority session, at the same time as the normal one
        assertTrue(pickSlot(book, true, "09:24"));
        book.findViewById(R.id.book).performClick();
        waitUntil(() -> dialog("Booked") != null);
        // 09:24 is the third 12-minute slot, index 2, so the confirmation shows Slot Number: 3 and
        // the server holds the patient in slots[2] of the priority day.
        assertTrue(shadowOf(dialog("Booked")).getMessage().toString().contains("Slot Number: 3"));
        JsonObject slot = days("09:00-10:00P").get(0).getAsJsonArray("slots").get(2).getAsJsonObject();
        assertEquals(esha, slot.get("patId").getAsString());
        assertEquals("booked", slot.get("status").getAsString());
        assertEquals(1, booked(esha, 0).size());

        shadowOf(main).clickMenuItem(R.id.refresh);
        waitUntil(() -> shown(main, 0).contains("BOOKED: Esha Thomas"));
    }

    @Test
    public void quickBookingFromThePatientList() throws Exception {
        ownDoctor();
        // Only tomorrow has a session, so the quick booking must go to that day.
        session(1, 10, 11, 5);
        String farah = patient("Farah Ali");
        Activity list = openPatients(startMain(), "Farah Ali");
        chooseBooking(list, "QuickBook for Tomorrow");
        waitUntil(() -> dialog("Booked") != null);
        // The confirmation text contains the patient's name, and the server has exactly one
        // booking for the patient tomorrow.
        assertTrue(shadowOf(dialog("Booked")).getMessage().toString().contains("NAME:Farah Ali"));
        assertEquals(1, booked(farah, 1).size());

        // a second booking of the patient that day: the server's refusal is shown
        chooseBooking(list, "QuickBook for Tomorrow");
        waitUntil(() -> "The patient has a booking for this day".equals(ShadowToast.getTextOfLatestToast()));
        // The refused second booking leaves the count at one.
        assertEquals(1, booked(farah, 1).size());
    }

    @Test
    public void arrivalStatusReachesTheServerAndTheDayList() throws Exception {
        ownDoctor();
        session(0, 11, 12, 5);
        String gopal = patient("Gopal Das");
        book(gopal, 0, 11);
        MainActivity main = startMain();
        waitUntil(() -> shown(main, 0).contains("BOOKED: Gopal Das"));
        // setStatus opens the row's status list and picks the option by its label. The wait then
        // looks for the row's new ARRIVED label.
        setStatus(main, "Gopal Das", "Patient Arrived");
        waitUntil(() -> shown(main, 0).contains("ARRIVED: Gopal Das"));
        JsonObject slot = booked(gopal, 0).get(0);
        // Arrival sets both the status and an arrival time, on the server and in the local rows
        // the day pages read.
        assertEquals("arrived", slot.get("status").getAsString());
        assertTrue(slot.has("arrivalTime"));
        assertEquals("arrived", local(gopal, 0).getStatus());
        assertTrue(local(gopal, 0).getArrivalTime() != null);

        setStatus(main, "Gopal Das", "Consulted(Not Paid)");
        waitUntil(() -> shown(main, 0).contains("CONSULTED: Gopal Das"));
        slot = booked(gopal, 0).get(0);
        assertEquals("consulted", slot.get("status").getAsString());
        // The option "Consulted(Not Paid)" gives status consulted with consultType review, both on
        // the server and locally.
        assertEquals("review", slot.get("consultType").getAsString());
        assertEquals("review", local(gopal, 0).getConsultType());
    }

    @Test
    public void cancellingOneBookingAndTheWholeSession() throws Exception {
        ownDoctor();
        // Two sessions today, with two patients in the first and one in the second, show that
        // cancelling one session leaves the other alone.
        session(0, 13, 14, 6);
        session(0, 14, 15, 5);
        String hari = patient("Hari Nair"), indu = patient("Indu Menon");
        book(hari, 0, 13);
        book(indu, 0, 13);
        book(patient("Ivy Mathai"), 0, 14);
        MainActivity first = startMain();
        waitUntil(() -> shown(first, 0).contains("BOOKED: Hari Nair"));
        // In the SESSION_WISE view the groups are labelled with the session's hours, such as
        // "13:00 - 14:00", and not with a status.
        MainActivity main = restart(s -> s.setViewOptions("SESSION_WISE"));
        waitUntil(() -> shown(main, 0).contains("13:00 - 14:00: Hari Nair"));
        // a search lists only the sessions holding a match
        View page = page(main, 0).getView();
        ExpandableListView lv = page.findViewById(R.id.slot_list);
        ((EditText) page.findViewById(R.id.editSearch)).setText("hari");
        page.findViewById(R.id.imgSearch).performClick();
        assertEquals(Arrays.asList("13:00 - 14:00: Hari Nair"), shown(main, 0));
        // The search leaves only the group that holds a match, so the group count drops to 1.
        assertEquals(1, lv.getExpandableListAdapter().getGroupCount());
        page.findViewById(R.id.imgCancel).performClick();

        int[] at = find(main, "Hari Nair");
        // The long-click listener is called directly, with the packed child position as the id, as
        // an ExpandableListView reports it for a child row.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, ExpandableListView.getPackedPositionForChild(at[0], at[1]));
        confirmYes();
        waitUntil(() -> !shown(main, 0).contains("13:00 - 14:00: Hari Nair"));
        // Cancelling one booking removes the patient from the server's slot and from the local
        // rows. The other patient in the same session keeps their slot.
        assertTrue(booked(hari, 0).isEmpty());
        assertNull(local(hari, 0));
        assertTrue(shown(main, 0).contains("13:00 - 14:00: Indu Menon"));

        // The group's cancel button cancels the whole session. The server marks that day deleted
        // and drops the local rows, while the 14:00 session is untouched.
        group(main, "13:00 - 14:00").findViewById(R.id.btnCancel).performClick();
        confirmYes();
        waitUntil(() -> !shown(main, 0).contains("13:00 - 14:00: Indu Menon"));
        assertTrue(days("13:00-14:00N").get(0).get("isDeleted").getAsBoolean());
        assertNull(local(indu, 0));
        assertTrue(shown(main, 0).contains("14:00 - 15:00: Ivy Mathai"));
    }

    @Test
    public void markingDeletedAndTheSessionMessage() throws Exception {
        ownDoctor();
        session(0, 15, 16, 6);
        String jaya = patient("Jaya Paul"), kiran = patient("Kiran Raj"), lal = patient("Lal Joseph");
        book(jaya, 0, 15);
        book(kiran, 0, 15);
        book(lal, 0, 15);
        // Marking this patient consulted through the API before the app starts gives the row the
        // state that the mark-delete check below needs.
        JsonObject done = new JsonObject();
        done.addProperty("slotId", booked(jaya, 0).get(0).get("_id").getAsString());
        done.addProperty("status", "Consultaion Done");
        done.addProperty("arrivalTime", P.format(new Date()));
        api("patientSetArrivalStatus/", done);
        MainActivity first = startMain();
        waitUntil(() -> shown(first, 0).contains("CONSULTED: Jaya Paul"));
        // Both settings are changed in one restart: session-wise groups, and the cleanup feature
        // that shows the mark-delete control.
        MainActivity main = restart(s -> {
            s.setViewOptions("SESSION_WISE");
            s.setCleanupFeatureEnabled(true);
        });
        waitUntil(() -> shown(main, 0).contains("15:00 - 16:00: Jaya Paul"));

        group(main, "15:00 - 16:00").findViewById(R.id.btnAnnounce).performClick();
        AlertDialog msg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(msg).getView()).setText("Doctor is late by 30 minutes");
        msg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ((TextView) group(main, "15:00 - 16:00").findViewById(R.id.txtAnnouncement)).getText().toString().equals("Doctor is late by 30 minutes"));
        assertEquals("Doctor is late by 30 minutes", days("15:00-16:00N").get(0).get("message").getAsString());

        // a consulted patient (cleanup on) is marked deleted; marked slots leave the list
        child(main, "Jaya Paul").findViewById(R.id.mark_delete).performClick();
        waitUntil(() -> !shown(main, 0).contains("15:00 - 16:00: Jaya Paul"));
        assertTrue(booked(jaya, 0).get(0).get("markDelete").getAsBoolean());
        // A slot that was never marked has no markDelete field at all, not a false one.
        assertFalse(booked(kiran, 0).get(0).has("markDelete"));

        // Mark-delete-all flags every remaining booked slot in the group. Unlike cancelling, it
        // leaves the day's isDeleted false.
        group(main, "15:00 - 16:00").findViewById(R.id.btnMarkDeleteAll).performClick();
        confirmYes();
        waitUntil(() -> !shown(main, 0).contains("15:00 - 16:00: Kiran Raj"));
        assertTrue(booked(kiran, 0).get(0).get("markDelete").getAsBoolean());
        assertTrue(booked(lal, 0).get(0).get("markDelete").getAsBoolean());
        assertFalse(days("15:00-16:00N").get(0).get("isDeleted").getAsBoolean());
    }

    @Test
    @Config(shadows = PrintedWebView.class)
    public void printingTheDayList() throws Exception {
        // last is static and shared by all tests, so it is reset here, before the print action
        // fills it in.
        PrintedWebView.last = null;
        ownDoctor();
        session(0, 17, 18, 5);
        book(patient("Mini Varghese"), 0, 17);
        book(patient("Noel Babu"), 0, 17);
        MainActivity main = startMain();
        waitUntil(() -> shown(main, 0).contains("BOOKED: Noel Babu"));
        // In the default view the groups are labelled by status, so the print button is taken from
        // the "BOOKED" group.
        group(main, "BOOKED").findViewById(R.id.btnPrint).performClick();
        String html = shadowOf(PrintedWebView.last).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h2>Slot Clinic</h2><p>Thrissur</p>"));
        assertTrue(html.contains("<b>Dr. Meera Slot , MBBS</b><br>ENT"));
        assertTrue(html.contains("<b>MINI VARGHESE</b>"));
        assertTrue(html.contains("<b>NOEL BABU</b>"));
        // The second token of a 17:00 to 18:00 session with 5 slots of 12 minutes each falls at
        // 17:12, printed as 05:12 PM.
        assertTrue(html.contains("TOKEN: 2</b><br> Status: PENDING: 05:12 PM"));
        // The page-finished callback is fired by hand, as if the web view had loaded the asset
        // page, so the printing step after the load runs.
        shadowOf(PrintedWebView.last).getWebViewClient().onPageFinished(PrintedWebView.last, "file:///android_asset/");
    }

    // ---- the app's screens

    CalenderActivity openCalendar() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.calender);
        CalenderActivity cal = next(CalenderActivity.class);
        // html returns null until the web view has loaded its first data, so this waits for the
        // calendar page itself.
        waitUntil(() -> html(cal) != null);
        return cal;
    }

    /** From the start to the main screen. */
    MainActivity startMain() throws Exception {
        // The doctor must exist on the server before the login screens can use its credentials.
        ownDoctor();
        startAndLogIn(DOC_USER, DOC_PASS);
        return next(MainActivity.class);
    }

    /** A change of the advance settings (the settings screen's dialog), seen at the app's next start. */
    MainActivity restart(Consumer<AdvanceSettings> change) {
        // The settings are read, changed and written back to LocalStorage. Then a fresh
        // SplashActivity runs the start flow, which reads them, and the newest MainActivity is
        // returned.
        AdvanceSettings s = LocalStorage.getInstance().getAdvanceSettings();
        change.accept(s);
        LocalStorage.getInstance().setAdvanceSettings(s);
        Robolectric.buildActivity(SplashActivity.class).setup();
        return next(MainActivity.class);
    }

    /** The patient list from the main menu, searched for the name (local, then the server). */
    Activity openPatients(MainActivity main, String name) {
        shadowOf(main).clickMenuItem(R.id.patients);
        Activity list = next(PatientListActivity.class);
        ((EditText) list.findViewById(R.id.editSearch)).setText(name);
        list.findViewById(R.id.imgSearch).performClick();
        // The search may have to ask the server, so this waits until exactly one patient row is
        // listed.
        waitUntil(() -> ((ListView) list.findViewById(R.id.lstPatients)).getAdapter().getCount() == 1);
        return list;
    }

    static void chooseBooking(Activity list, String choice) {
        ListView lv = list.findViewById(R.id.lstPatients);
        // The row view is built from the adapter instead of being looked up among the list's child
        // views, so it does not depend on layout having run.
        View row = lv.getAdapter().getView(0, null, lv);
        // The row must belong to the patient that was searched for before its book button is
        // tapped.
        assertEquals(((EditText) list.findViewById(R.id.editSearch)).getText().toString(), ((TextView) row.findViewById(R.id.patient)).getText().toString());
        row.findViewById(R.id.btnBook).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        int i = 0;
        while (!d.getListView().getAdapter().getItem(i).equals(choice)) i++;
        shadowOf(d).clickOnItem(i);
        idle(20);
    }

    /** Taps the grid cell of the free slot at this time in the booking screen's normal or priority session (false: none there yet). */
    static boolean pickSlot(BookMainActivity book, boolean priority, String time) {
        Fragment f = book.getSupportFragmentManager().findFragmentById(R.id.slotContainer);
        // false is returned while the slot fragment or its view does not exist yet, so a waitUntil
        // can keep polling.
        if (f == null || f.getView() == null) return false;
        ListView lv = f.getView().findViewById(R.id.slot_list);
        for (int r = 0; r < lv.getAdapter().getCount(); r++) {
            View row = lv.getAdapter().getView(r, null, lv);
            // The priority label's visibility tells priority rows from normal ones, and rows of
            // the other kind are skipped.
            if ((row.findViewById(R.id.txtPrioritySlot).getVisibility() == View.VISIBLE) != priority) continue;
            GridView grid = row.findViewById(R.id.slot_grid);
            for (int c = 0; c < grid.getAdapter().getCount(); c++) {
                View v = grid.getAdapter().getView(c, null, grid);
                // performItemClick returns true only if an item-click listener handled the tap.
                if (((TextView) v).getText().toString().contains(time)) return grid.performItemClick(v, c, 0);
            }
        }
        return false;
    }

    /** The day page of today + d. */
    static PatientSlotsFragment page(MainActivity main, int d) {
        ViewPager pager = main.findViewById(R.id.slotPager);
        // The pager is moved to day d first, so that page's fragment gets created before the
        // search below.
        if (pager.getCurrentItem() != d) {
            pager.setCurrentItem(d);
            idle(20);
        }
        String key = new SimpleDateFormat("yyyy-MM-dd").format(day(d).getTime());
        // Fragments are matched by the date they show, formatted as yyyy-MM-dd, because the order
        // of the fragment manager's list is not tied to pager position.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PatientSlotsFragment && f.getView() != null
                    && new SimpleDateFormat("yyyy-MM-dd").format(((PatientSlotsFragment) f).getDate()).equals(key)) return (PatientSlotsFragment) f;
        return null;
    }

    /** What the day page of today + d lists: "group: patient" for each row, as its views show it. */
    static List<String> shown(MainActivity main, int d) {
        List<String> l = new ArrayList<>();
        PatientSlotsFragment f = page(main, d);
        // An empty list, instead of an exception, lets wait conditions keep polling until the page
        // exists.
        if (f == null) return l;
        ExpandableListView lv = f.getView().findViewById(R.id.slot_list);
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            // Each child is listed under its group's label, such as "BOOKED: name" in the default
            // view or "13:00 - 14:00: name" when session-wise.
            String group = ((TextView) a.getGroupView(g, false, null, lv).findViewById(R.id.session)).getText().toString();
            for (int c = 0; c < a.getChildrenCount(g); c++)
                l.add(group + ": " + ((TextView) a.getChildView(g, c, false, null, lv).findViewById(R.id.patient)).getText());
        }
        return l;
    }

    /** Group and row of the patient on today's page. */
    static int[] find(MainActivity main, String name) {
        ExpandableListView lv = page(main, 0).getView().findViewById(R.id.slot_list);
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                if (((DoctorAppointment.Slot) a.getChild(g, c)).getPatName().equals(name)) return new int[]{g, c};
        return null;
    }

    static View child(MainActivity main, String name) {
        int[] at = find(main, name);
        ExpandableListView lv = page(main, 0).getView().findViewById(R.id.slot_list);
        // A fresh child view is built through the adapter, so clicks on it run the same listeners
        // as the rows on screen.
        return lv.getExpandableListAdapter().getChildView(at[0], at[1], false, null, lv);
    }

    static View group(MainActivity main, String session) {
        ExpandableListView lv = page(main, 0).getView().findViewById(R.id.slot_list);
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            View v = a.getGroupView(g, false, null, lv);
            // Group labels must match exactly, so "BOOKED" and "13:00 - 14:00" are looked up as
            // the header shows them.
            if (((TextView) v.findViewById(R.id.session)).getText().toString().equals(session)) return v;
        }
        return null;
    }

    /** The status icon of the patient's row on today's page, and a choice in its list. */
    static void setStatus(MainActivity main, String name, String choice) {
        child(main, name).findViewById(R.id.status).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        int i = 0;
        while (!d.getListView().getAdapter().getItem(i).equals(choice)) i++;
        shadowOf(d).clickOnItem(i);
    }

    /** The dialog with this title among those shown. */
    static AlertDialog dialog(String title) {
        // All shown dialogs are searched, not only the latest, because another dialog may have
        // opened after the one wanted.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        return null;
    }

    static void confirmYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
    }

    /** The patient's slot of the day today + d in the local rows the day pages read, or null. */
    static DoctorAppointment.Slot local(String patId, int d) {
        // The range starts and ends at midnight of day d, so only that day's entry can come back.
        // It is then looked up by its yyyy-MM-dd key.
        List<DoctorAppointment> l = PatientDb.getInstance().createmDateApppointmentMap(docId, hospId, day(d).getTime(), day(d).getTime())
                .get(new SimpleDateFormat("yyyy-MM-dd").format(day(d).getTime()));
        // A day with no entry counts as an empty list, so the method returns null instead of
        // throwing.
        for (DoctorAppointment a : l == null ? new ArrayList<DoctorAppointment>() : l)
            for (DoctorAppointment.Slot s : a.getSlots()) if (patId.equals(s.getPatId())) return s;
        return null;
    }

    static String html(CalenderActivity cal) {
        WebView w = cal.findViewById(R.id.webview);
        // Returns null until loadDataWithBaseURL has been called on the calendar's web view.
        return shadowOf(w).getLastLoadDataWithBaseURL() == null ? null : shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    static CheckBox box(LinearLayout ll, String text) {
        for (int i = 0; i < ll.getChildCount(); i++)
            if (ll.getChildAt(i) instanceof CheckBox && ((CheckBox) ll.getChildAt(i)).getText().toString().equals(text)) return (CheckBox) ll.getChildAt(i);
        return null;
    }

    static void pickDate(Activity a, int button, int daysFromToday) {
        a.findViewById(button).performClick();
        // The button click must open the date picker as the latest dialog before it can be set and
        // confirmed.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = day(daysFromToday);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
    }

    static void pickTime(Activity a, int button, int hour, int minute) {
        a.findViewById(button).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
    }

    // ---- our own data on the server

    static Calendar day(int fromToday) {
        // Midnight of today comes first, and the day offset is added after, so every caller gets a
        // day boundary. Adding to DATE rolls into the next month or year when needed.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, fromToday);
        return c;
    }

    /** A session of n slots on the day today + d, from hour h to h2, as the calendar makes it. */
    static void session(int d, int h, int h2, int n) throws Exception {
        session(d, h, h2, n, "N");
    }

    /** The same, of this kind (N normal, P priority). */
    static void session(int d, int h, int h2, int n, String type) throws Exception {
        Calendar from = day(d), to = day(d);
        from.set(Calendar.HOUR_OF_DAY, h);
        to.set(Calendar.HOUR_OF_DAY, h2);
        JsonObject r = new JsonObject();
        // The doctor's and hospital's names and place are the same ones ownDoctor registers, so
        // screens and prints show consistent values.
        for (String[] kv : new String[][]{{"docId", docId}, {"docName", "Dr. Meera Slot"}, {"docSpeciality", "ENT"}, {"hospId", hospId},
                {"hospName", "Slot Clinic"}, {"hospLoc", "Thrissur"}, {"appoType", type}, {"timeFrom", P.format(from.getTime())},
                {"timeTo", P.format(to.getTime())}, {"dayFrom", P.format(day(d).getTime())}, {"dayTo", P.format(day(d).getTime())}})
            r.addProperty(kv[0], kv[1]);
        r.addProperty("slots", n);
        r.addProperty("visibleToPatients", true);
        JsonArray week = new JsonArray();
        // Seven 1s enable every weekday, so the one-day range always gives a session whatever
        // weekday d falls on.
        for (int i = 0; i < 7; i++) week.add(1);
        r.add("weekDays", week);
        // The server must answer with status 200. A clash with an existing session at those hours
        // fails the test here.
        assertEquals(200, api("doctorMakeSlots/", r).get("status").getAsInt());
    }

    /** A new patient of the doctor's hospital; its id. */
    static String patient(String name) throws Exception {
        JsonObject p = new JsonObject(), h = new JsonObject();
        p.addProperty("name", name);
        // The phone number is 98 followed by the absolute value of the name's hash modulo
        // 100000000, so the same name always gets the same number. The absolute value cannot
        // overflow, because the remainder's magnitude is below 100000000.
        p.addProperty("phone", "98" + Math.abs(name.hashCode() % 100000000));
        p.addProperty("gender", "F");
        p.addProperty("address", "Thrissur");
        h.addProperty("hospId", hospId);
        h.addProperty("name", "Slot Clinic");
        p.add("hospital", h);
        return api("patientSave/", p).getAsJsonObject("data").get("_id").getAsString();
    }

    /** Books the patient into the first free slot of today + d from hour h on, or the slot the pairs of key and value name. */
    static void book(String patId, int d, int h, String... slot) throws Exception {
        Calendar at = day(d);
        at.set(Calendar.HOUR_OF_DAY, h);
        JsonObject r = new JsonObject();
        for (String[] kv : new String[][]{{"docId", docId}, {"hospId", hospId}, {"patId", patId}, {"day", P.format(day(d).getTime())},
                {"dayTime", P.format(at.getTime())}})
            r.addProperty(kv[0], kv[1]);
        // The patient record is fetched to copy its name and phone into the booking request.
        JsonObject p = api("patient/?id=" + patId, null).getAsJsonArray("data").get(0).getAsJsonObject();
        r.addProperty("patName", p.get("name").getAsString());
        r.addProperty("patPhone", p.get("phone").getAsString());
        r.addProperty("patGender", "F");
        // The extra pairs are added after the defaults, and addProperty replaces an existing
        // member, so a pair such as dayTime overrides the default one.
        for (int i = 0; i < slot.length; i += 2) r.addProperty(slot[i], slot[i + 1]);
        assertEquals(200, api("patientRegisterSlot/", r).get("status").getAsInt());
    }

    /** The patient's slots on the day today + d, as the server holds them (cancelled ones leave the patient). */
    static List<JsonObject> booked(String patId, int d) throws Exception {
        List<JsonObject> l = new ArrayList<>();
        // The day key uses the same formatter as the seeded requests, so it equals the server's
        // appoDate string only if the server returns the same form.
        String key = P.format(day(d).getTime());
        // A last-sync time far in the past asks for all of the doctor's days, deleted ones
        // included, with their slots.
        for (JsonElement e : api("doctorModifiedAppointmentDoctor/?includeSlots=1&lastSyncTime=2000-01-01T00:00:00.000Z&id=" + docId, null).getAsJsonArray("data"))
            if (key.equals(e.getAsJsonObject().get("appoDate").getAsString()))
                for (JsonElement sl : e.getAsJsonObject().getAsJsonArray("slots"))
                    if (sl.getAsJsonObject().has("patId") && patId.equals(sl.getAsJsonObject().get("patId").getAsString())) l.add(sl.getAsJsonObject());
        return l;
    }

    /** Registers this class's doctor with one hospital, once per JVM. */
    static void ownDoctor() throws Exception {
        // docId is static, so the first caller in the JVM registers the doctor, and every later
        // caller returns at once.
        if (docId != null) return;
        JsonObject d = new JsonObject();
        d.addProperty("user", DOC_USER);
        d.addProperty("password", DOC_PASS);
        d.addProperty("name", "Dr. Meera Slot");
        d.addProperty("speciality", "ENT");
        d.addProperty("academic", "MBBS");
        docId = api("doctorRegister/", d).get("docId").getAsString();
        // The same user and password object logs in, and the token it returns authorises all later
        // api calls.
        token = api("login/", d).get("token").getAsString();
        JsonObject h = new JsonObject();
        h.addProperty("name", "Slot Clinic");
        h.addProperty("place", "Thrissur");
        h.addProperty("location", "Round North");
        JsonObject doc = api("hospitalRegister/?docId=" + docId, h);
        // The doctor has one hospital, so the first entry is the one just registered.
        hospId = doc.getAsJsonArray("hospitals").get(0).getAsJsonObject().get("hospId").getAsString();
    }

    /** The doctor's appointment days of one session, deleted ones too, as the server holds them. */
    static List<JsonObject> days(String timeRangeId) throws Exception {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : api("doctorModifiedAppointmentDoctor/?includeSlots=1&lastSyncTime=2000-01-01T00:00:00.000Z&id=" + docId, null).getAsJsonArray("data"))
            if (timeRangeId.equals(e.getAsJsonObject().get("timeRangeId").getAsString())) l.add(e.getAsJsonObject());
        return l;
    }

    static JsonObject api(String path, JsonObject body) {
        // The stored token is passed along, so ownDoctor must have run before any call that needs
        // it.
        return api(path, token, body);
    }
}
