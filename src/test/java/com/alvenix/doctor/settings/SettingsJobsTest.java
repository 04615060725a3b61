/*
 * Drives the app under Robolectric from its start screen through the settings options and the
 * main-menu screens, and checks each change in the local database, in LocalStorage and through the
 * server's HTTP API. Every API check goes through call, which logs in afresh for a token. logIn
 * counts template-sync broadcasts, and runServices runs each queued DrugSyncService intent on its
 * own thread until those broadcasts stop arriving, so tests only read local tables after the syncs
 * have settled. Patients booked through the API before logIn appear in the main screen's day list,
 * where slotRow, rowOnScreen, printDay and tapSlot locate them. The view helpers read adapters by
 * binding fresh rows, and they act on whichever dialog Robolectric reports as shown last.
 */
package com.alvenix.doctor.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.R;
import com.alvenix.doctor.billing.BillSlotActivity;
import com.alvenix.doctor.consultation.PatientConsultActivity;
import com.alvenix.doctor.consultation.newPharmaStockActivity;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.DrugFrequency;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.mainMenu.MainActivity;
import com.alvenix.doctor.mainMenu.PrintOptionsActivity;
import com.alvenix.doctor.medicalreport.MedicalReportActivity;
import com.alvenix.doctor.splash.RegistrationActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs D1-D12: the settings screen and the screens of the main menu, run from the program's start as doctor DS1
 * (data file: hospital HS1, nurse NS1, the drug template SORE THROAT with a mixed-case drug name, pharmacy medicines of HS1).
 */
@Config(shadows = AppTestBase.PrintedWebView.class)
public class SettingsJobsTest extends AppTestBase {
    /**
     * DOC is the doctor id sent in every API query here, and USER_S is the login name that call
     * and logIn both use.
     */
    static final String DOC = "DS1", USER_S = "settings1";
    /**
     * Static, so the count carries across every test in the same JVM rather than restarting with
     * each test instance, and each booking gets its own phone number and session time.
     */
    private static int booked;
    /**
     * Id of the slot made by the most recent bookNewPatient; d10 needs it to attach a consultation
     * to that booking.
     */
    private String slotId;
    /**
     * Raised by the receiver that logIn registers; runServices compares it before and after each
     * idle to tell when syncs have stopped broadcasting.
     */
    private int syncEvents;

    /** A call to the stand-in server's HTTP API, logged in as DS1. */
    JsonObject call(String path, JsonObject body) {
        // Every path except login first calls itself with "login/" and a null token, then uses the
        // returned token. A check therefore costs two requests, and it always runs with a fresh
        // session.
        return api(path, path.equals("login/") ? null : call("login/", o("user", USER_S, "password", PASSWORD)).get("token").getAsString(), body);
    }

    /** The values of key in the doctor's records that the server lists under data. */
    List<String> serverList(String path, String key) {
        // Throws if the answer has no "data" array, or if a record lacks key or holds a non-string
        // value there.
        JsonObject q = new JsonObject();
        q.addProperty("docId", DOC);
        JsonElement data = call(path, q).get("data");
        List<String> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray()) out.add(e.getAsJsonObject().get(key).getAsString());
        return out;
    }

    /** From the program's start to the main screen of DS1, with the template download it starts run to its end. */
    MainActivity logIn() throws Exception {
        // Registered before the login starts, so broadcasts from syncs that the login itself
        // triggers are counted too.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncEvents++;
            }
        }, new IntentFilter(DrugSyncService.TEMPLATE_SYNC_EVENT));
        startAndLogIn(USER_S, PASSWORD);
        // next returns the MainActivity the login flow started; its day list may still be loading.
        MainActivity main = next(MainActivity.class);
        // Runs the template download that the login queued, so tests read a filled local database.
        runServices();
        return main;
    }

    /** Runs the started DrugSyncService intents as Android would (on a thread of their own), until the syncs settle. */
    void runServices() throws Exception {
        Intent i;
        // getNextStartedService removes the intent from Robolectric's queue. The loop therefore
        // also picks up services queued while earlier ones were running, and it ends only when the
        // queue is empty.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // Other started services are dropped from the queue unrun.
            if (!i.getComponent().getClassName().equals(DrugSyncService.class.getName())) continue;
            Thread t = handleIntent(DrugSyncService.class, i);
            // Blocks until the service's worker thread ends; its broadcasts may still be waiting
            // on the main looper.
            waitUntil(() -> !t.isAlive());
            int seen;
            // Idles 300 ms at a time until a whole pass sees no new sync broadcast. For example,
            // if one pass raises the count from 2 to 3, another pass runs, and the loop stops only
            // when the count stays at 3.
            do {
                seen = syncEvents;
                idle(300);
            } while (seen != syncEvents);
        }
    }

    /** Opens Settings from the main menu and picks the option with this label. */
    SettingsActivity settings(MainActivity main, String option) {
        shadowOf(main).clickMenuItem(R.id.settings);
        SettingsActivity s = next(SettingsActivity.class);
        ListView list = s.findViewById(R.id.listContainer).findViewById(R.id.list);
        int i = 0;
        while (!option.equals(list.getAdapter().getItem(i))) i++;
        // Clicks a freshly bound row at position i, passing i as the id as well.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Gives the main looper time to show the fragment or dialog that the option opens.
        idle(50);
        return s;
    }

    /** Row i of a list as the adapter binds it. */
    static View row(ListView list, int i) {
        // The null convertView makes the adapter bind a new detached view. Clicks on it run the
        // adapter's listeners, but the view is never the one drawn on screen.
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Texts of the view with this id in every row, in adapter order; the cast fails if that view
     * is not a TextView.
     */
    static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) out.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        return out;
    }

    /**
     * Matches by prefix, so "10 days" finds "10 days   ==> (10) days. Position:0". The first match
     * wins, and a miss fails with the whole list of texts.
     */
    static int rowOf(ListView list, int id, String text) {
        List<String> t = texts(list, id);
        for (int i = 0; i < t.size(); i++) if (t.get(i).startsWith(text)) return i;
        throw new AssertionError(text + " not in " + t);
    }

    /** Presses a button of the dialog shown last (framework or support AlertDialog). */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Framework and support AlertDialog are unrelated classes with the same getButton API, so
        // each needs its own cast. A dialog of any other type fails the second cast.
        if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(which).performClick();
        else ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        // Lets the button's handler post its work and update the UI before the caller reads it.
        idle(20);
    }

    static <T extends View> T inDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The first view of this type in the dialog shown last. */
    static <T extends View> T inDialog(Class<T> type) {
        // Collects matches in depth-first pre-order and returns the first one; get(0) throws when
        // the dialog holds no view of that type.
        List<View> out = new ArrayList<>();
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, out);
        return type.cast(out.get(0));
    }

    static void views(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        // Recurses into every child of a ViewGroup, so nested layouts are searched too.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** Taps the entry with this text in the list dialog shown last. */
    static void choose(String item) {
        // Compares with equals, so the label must match the adapter's item exactly; like settings,
        // the loop assumes the item exists.
        ListAdapter a = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        int i = 0;
        while (!item.equals(a.getItem(i))) i++;
        // clickOnItem goes through the dialog's item listener, as a tap would.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        idle(20);
    }

    static String at(int hour, int minute) {
        // Uses today's date in the default time zone, with hour and minute set and seconds and
        // milliseconds cleared.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The Z is a quoted literal, so the string carries local clock time unconverted. For
        // example, at(5, 1) gives today's date followed by "T05:01:00.000Z".
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(c.getTime());
    }

    /** A new patient of HS1 booked into a session of its own today (made through the server's API); returns the id. */
    String bookNewPatient(String name) {
        // n is taken once and shared by the phone number and the session times, keeping the
        // patient and the slot tied to one another.
        int n = ++booked;
        JsonObject hosp = new JsonObject();
        hosp.addProperty("hospId", "HS1");
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        // For example, the third booking in a run gives 10000000 + 3, so the phone is
        // "9610000003".
        p.addProperty("phone", "96" + (10000000 + n));
        p.addProperty("gender", "M");
        p.addProperty("dob", "1970-06-01T00:00:00.000Z");
        p.add("hospital", hosp);
        // The server's answer carries the new patient's id under data._id.
        String patId = call("patientSave/", p).getAsJsonObject("data").get("_id").getAsString();
        JsonObject s = new JsonObject();
        s.addProperty("docId", DOC);
        s.addProperty("hospId", "HS1");
        s.addProperty("hospName", "Lake Clinic");
        s.addProperty("hospLoc", "Alappuzha");
        // dayFrom and dayTo are both today's midnight, so the session covers today only.
        s.addProperty("dayFrom", at(0, 0));
        s.addProperty("dayTo", at(0, 0));
        // A session from 05:n to 05:(30+n) with one slot. Each booking then gets its own session;
        // for example, n = 2 gives 05:02 to 05:32.
        s.addProperty("timeFrom", at(5, n));
        s.addProperty("timeTo", at(5, 30 + n));
        s.addProperty("slots", 1);
        s.addProperty("appoType", "P");
        JsonArray week = new JsonArray();
        // A 1 for each of the seven weekdays, so today's day is enabled whatever it is.
        for (int i = 0; i < 7; i++) week.add(1);
        s.add("weekDays", week);
        // The slots must exist before the booking, or patientRegisterSlot has nothing to fill.
        assertEquals(200, call("doctorMakeSlots/", s).get("status").getAsInt());
        JsonObject b = new JsonObject();
        b.addProperty("docId", DOC);
        b.addProperty("hospId", "HS1");
        b.addProperty("day", at(0, 0));
        // dayTime equals the session's start, so the booking lands in its single slot.
        b.addProperty("dayTime", at(5, n));
        b.addProperty("patId", patId);
        b.addProperty("patName", name);
        b.addProperty("patPhone", p.get("phone").getAsString());
        b.addProperty("patGender", "M");
        JsonObject r = call("patientRegisterSlot/", b);
        assertEquals(200, r.get("status").getAsInt());
        // Read from "slot" in the booking answer, not from "data" as with patientSave.
        slotId = r.getAsJsonObject("slot").get("_id").getAsString();
        return patId;
    }

    /** The main screen's list of today's slots, once it holds the patient. */
    ExpandableListView slots(MainActivity main, String patId) {
        // One-element array so the polling lambda can hand the found list back.
        ExpandableListView[] found = new ExpandableListView[1];
        // Polls until the main window holds an ExpandableListView with a child Slot for this
        // patient. The day list may not have loaded yet, and every matching list is checked, with
        // the last one kept.
        waitUntil(() -> {
            List<View> lists = new ArrayList<>();
            views(main.getWindow().getDecorView(), ExpandableListView.class, lists);
            for (View v : lists) {
                ExpandableListAdapter a = ((ExpandableListView) v).getExpandableListAdapter();
                // The adapter is null until the list is first bound, so that case counts as not
                // yet found.
                for (int g = 0; a != null && g < a.getGroupCount(); g++)
                    for (int c = 0; c < a.getChildrenCount(g); c++)
                        if (patId.equals(((DoctorAppointment.Slot) a.getChild(g, c)).getPatId())) found[0] = (ExpandableListView) v;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The patient's row in the day list as the adapter binds it now ({group, child} positions in pos). */
    View slotRow(MainActivity main, String patId, int[] pos) {
        // Waits for the patient through slots, then takes the first group and child that hold
        // them.
        ExpandableListView l = slots(main, patId);
        ExpandableListAdapter a = l.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                if (patId.equals(((DoctorAppointment.Slot) a.getChild(g, c)).getPatId())) {
                    pos[0] = g;
                    pos[1] = c;
                    // Bound with a null convertView, so the row is detached; its buttons still run
                    // the adapter's click handlers.
                    return a.getChildView(g, c, false, null, l);
                }
        // Reached only if the adapter changed between the wait in slots and this scan.
        throw new AssertionError();
    }

    /** The patient's row as the day list shows it on screen, its group opened and scrolled to as a user would (null: not drawn yet). */
    View rowOnScreen(MainActivity main, String patId, String name) {
        int[] pos = new int[2];
        // Only the positions are needed here; the detached row is discarded.
        slotRow(main, patId, pos);
        ExpandableListView l = slots(main, patId);
        // The group must be expanded before its child can be selected and laid out.
        l.expandGroup(pos[0]);
        l.setSelectedChild(pos[0], pos[1], true);
        // getChildCount counts only the rows attached right now, so a row that is not laid out yet
        // gives null and the caller polls again.
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = l.getChildAt(i).findViewById(R.id.patient);
            if (t != null && t.getText().toString().equals(name)) return l.getChildAt(i);
        }
        return null;
    }

    /** Presses print on the header of the patient's group in the day list and returns the HTML sent to the printer. */
    String printDay(MainActivity main, String patId) {
        int[] pos = new int[2];
        slotRow(main, patId, pos);
        ExpandableListView l = slots(main, patId);
        // Cleared so a print that never loads leaves null, and shadowOf then fails instead of
        // returning an earlier print.
        PrintedWebView.last = null;
        // Clicks the print button on a freshly bound header of the patient's group.
        l.getExpandableListAdapter().getGroupView(pos[0], true, null, l).findViewById(R.id.btnPrint).performClick();
        return shadowOf(PrintedWebView.last).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the patient's row, which opens the patient's history beside or instead of the day list. */
    void tapSlot(MainActivity main, String patId) {
        int[] pos = new int[2];
        View row = slotRow(main, patId, pos);
        ExpandableListView l = slots(main, patId);
        l.expandGroup(pos[0]);
        // performItemClick takes a flat list position. It is derived from the packed group and
        // child position, which is only valid once the group is expanded.
        int flat = l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(pos[0], pos[1]));
        // The id passed is the adapter's own child id, as a real tap would report.
        l.performItemClick(row, flat, l.getExpandableListAdapter().getChildId(pos[0], pos[1]));
        // Gives the item-click handler time to show the history pane or screen.
        idle(50);
    }

    @Test
    public void d1DrugListSearchesAndRenames() throws Exception {
        // Shows that drug names are displayed in upper case with a stock suffix, that the search
        // box filters the list, that a blank rename is ignored, and that a rename reaches both the
        // local database and the server.
        MainActivity main = logIn();
        SettingsActivity s = settings(main, SettingsListFragment.DRUG_LIST);
        ListView list = s.findViewById(R.id.druglst);
        assertTrue(texts(list, R.id.name).contains("AZITHROMYCIN 500MG  (Stock:0)"));
        ((EditText) s.findViewById(R.id.search)).setText("lozen");
        // The filter applies as the text changes, leaving one row for "lozen".
        assertEquals(1, list.getAdapter().getCount());

        // a blank name changes nothing
        row(list, 0).findViewById(R.id.modify).performClick();
        // Only spaces, which the dialog treats as blank, so the name stays as it was.
        inDialog(EditText.class).setText("  ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("LOZENGES  (Stock:0)", texts(list, R.id.name).get(0));
        row(list, 0).findViewById(R.id.modify).performClick();
        inDialog(EditText.class).setText("Lozenges mint");
        // The new name is stored in upper case, as the next assertions show.
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) s.findViewById(R.id.search)).setText("");
        // Clearing the search reloads the full list, which can lag behind the edit.
        waitUntil(() -> texts(list, R.id.name).contains("LOZENGES MINT  (Stock:0)"));
        assertFalse(PatientDb.getInstance().getDrugNames("").contains("LOZENGES"));
        JsonObject q = new JsonObject();
        q.addProperty("docId", DOC);
        // The quotes make this an exact JSON string match, not a prefix of a longer name.
        assertTrue(call("drug/", q).toString().contains("\"LOZENGES MINT\""));
        // the template stored it as "Lozenges"
        assertFalse(call("drug/", q).toString().contains("\"Lozenges\""));
    }

    /** Adds a tablet schedule through the add dialog and lets the service send it. */
    void addSchedule(SettingsActivity s, String name, String daily) throws Exception {
        // The add dialog is the latest dialog, so inDialog finds its fields.
        s.findViewById(R.id.btnAdd).performClick();
        ((EditText) inDialog(R.id.schedule)).setText(name);
        ((EditText) inDialog(R.id.dailyCount)).setText(daily);
        press(DialogInterface.BUTTON_POSITIVE);
        // Sends the new schedule through the sync service before the caller checks the server.
        runServices();
    }

    static List<String> localFreqs() {
        List<String> out = new ArrayList<>();
        // Each tablet frequency as name@seq, for example "0-0-1 HS@0", so one check covers both
        // name and order.
        for (DrugFrequency f : PatientDb.getInstance().getFrequencies("", "tablet")) out.add(f.getName() + "@" + f.getSeq());
        return out;
    }

    @Test
    public void d2DrugFrequenciesAddEditReorderSaveDelete() throws Exception {
        // Frequencies are sent by the service on add, edit and delete, while the order only
        // changes when the list is saved.
        MainActivity main = logIn();
        SettingsActivity s = settings(main, SettingsListFragment.DRUG_SCHEDULES);
        ListView list = s.findViewById(R.id.lstDrugFrequencies);
        addSchedule(s, "1-0-1 BD", "2");
        addSchedule(s, "0-0-1 HS", "1");
        assertTrue(serverList("drugFrequency/", "name").containsAll(asList("1-0-1 BD", "0-0-1 HS")));

        // The edit dialog opens filled with the row's current name.
        row(list, rowOf(list, R.id.freqName, "1-0-1 BD")).findViewById(R.id.imgEdit).performClick();
        assertEquals("1-0-1 BD", ((EditText) inDialog(R.id.schedule)).getText().toString());
        ((EditText) inDialog(R.id.schedule)).setText("1-0-1 AF");
        press(DialogInterface.BUTTON_POSITIVE);
        runServices();
        assertTrue(serverList("drugFrequency/", "name").contains("1-0-1 AF"));
        // The old name is gone from the server, so an edit replaces the entry rather than adding
        // one.
        assertFalse(serverList("drugFrequency/", "name").contains("1-0-1 BD"));

        // After the save the local seqs follow the list order: HS at 0, then AF at 1.
        save(s);
        assertTrue(localFreqs().containsAll(asList("0-0-1 HS@0", "1-0-1 AF@1")));
        row(list, rowOf(list, R.id.freqName, "1-0-1 AF")).findViewById(R.id.move).performClick();
        // The move dialog lists target positions as strings.
        choose("0");
        // The move shows at once in the list, but the server's seqs only change on the next save.
        assertEquals(asList("1-0-1 AF", "0-0-1 HS"), texts(list, R.id.freqName).subList(0, 2));
        save(s);
        assertEquals(asList("0", "1"), seqs("freq", "1-0-1 AF", "0-0-1 HS"));
        // The first row's type label shows its position after the move.
        assertEquals("tablet (position:0)", ((TextView) row(list, 0).findViewById(R.id.drugType)).getText().toString());

        row(list, rowOf(list, R.id.freqName, "1-0-1 AF")).findViewById(R.id.imgDelete).performClick();
        // Unlike a duration, a deleted frequency is removed locally at once and then sent to the
        // server by the service.
        press(DialogInterface.BUTTON_POSITIVE);
        runServices();
        assertFalse(texts(list, R.id.freqName).contains("1-0-1 AF"));
        assertFalse(localFreqs().toString().contains("1-0-1 AF"));
        assertFalse(serverList("drugFrequency/", "name").contains("1-0-1 AF"));
    }

    /** Saves the list and waits, as a user would, until the "Saving" dialog closes: the app has handled the answer. */
    static void save(SettingsActivity s) {
        // Assumes the save shows a dialog; the wait ends once the latest dialog is no longer
        // showing.
        s.findViewById(R.id.save).performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The server's seq of each named entry of the doctor's list (read back through the list call). */
    List<String> seqs(String type, String... names) {
        JsonObject q = new JsonObject();
        q.addProperty("docId", DOC);
        // "freq" reads frequencies, and any other type reads durations.
        JsonElement data = call(type.equals("freq") ? "drugFrequency/" : "drugDuration/", q).get("data");
        List<String> out = new ArrayList<>();
        // Results follow the order of names; a name the server lacks adds nothing, and a name
        // listed twice by the server adds two entries.
        for (String n : names)
            for (JsonElement e : data.getAsJsonArray())
                if (n.equals(e.getAsJsonObject().get("name").getAsString())) out.add(e.getAsJsonObject().get("seq").getAsString());
        return out;
    }

    @Test
    public void d3DurationTemplatesAddReorderDeleteSave() throws Exception {
        MainActivity main = logIn();
        SettingsActivity s = settings(main, SettingsListFragment.DRUG_DURATION);
        ListView list = s.findViewById(R.id.lstduration);
        for (String[] d : new String[][]{{"2", "weeks"}, {"10", "days"}}) {
            s.findViewById(R.id.btnAdd).performClick();
            ((EditText) inDialog(R.id.duration)).setText(d[0]);
            Spinner unit = inDialog(R.id.durationUnit);
            // Spinner index 1 is weeks and index 0 is days.
            unit.setSelection(d[1].equals("weeks") ? 1 : 0);
            press(DialogInterface.BUTTON_POSITIVE);
            runServices();
        }
        // The row text converts to days: 2 weeks gives (14) days, and the first entry added sits
        // at position 0.
        assertTrue(texts(list, R.id.durationTemp).contains("2 weeks   ==> (14) days. Position:0"));
        assertTrue(serverList("drugDuration/", "name").containsAll(asList("2 weeks", "10 days")));

        row(list, rowOf(list, R.id.durationTemp, "10 days")).findViewById(R.id.move).performClick();
        // Moves "10 days" ahead of "2 weeks", which is then deleted.
        choose("0");
        row(list, rowOf(list, R.id.durationTemp, "2 weeks")).findViewById(R.id.imgDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(texts(list, R.id.durationTemp).toString().contains("2 weeks"));
        // deleting is local until the list is saved
        assertTrue(serverList("drugDuration/", "name").contains("2 weeks"));

        save(s);
        // The save sends the deletion and the new order together.
        assertFalse(serverList("drugDuration/", "name").contains("2 weeks"));
        assertEquals(asList("0"), seqs("dur", "10 days"));
        assertEquals("10 days   ==> (10) days. Position:0", texts(list, R.id.durationTemp).get(0));
        // The local row keeps the converted day count, 10 for "10 days".
        assertEquals(10, PatientDb.getInstance().getDurations("10").get(0).getDays());
    }

    @Test
    public void d4VitalTemplatesAddHideDelete() throws Exception {
        MainActivity main = logIn();
        SettingsActivity s = settings(main, SettingsListFragment.VITAL_TEMPLATE);
        View pane = s.findViewById(R.id.detailContainer);
        ListView list = pane.findViewById(R.id.list);
        // The second entry has an empty unit and is rejected with a toast, so only two of the
        // three are added.
        for (String[] v : new String[][]{{"Peak flow", "PEF", "L/min"}, {"Oxygen saturation", "SPO2", ""}, {"Oxygen saturation", "SPO2", "%"}}) {
            pane.findViewById(R.id.add).performClick();
            ((EditText) inDialog(R.id.descrVal)).setText(v[0]);
            ((EditText) inDialog(R.id.nameVal)).setText(v[1]);
            ((EditText) inDialog(R.id.unitVal)).setText(v[2]);
            press(DialogInterface.BUTTON_POSITIVE);
            if (v[2].isEmpty()) assertEquals("Fill All values", ShadowToast.getTextOfLatestToast());
        }
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // Each row's details show the vital name and unit on two lines.
        assertEquals(asList("PEF\nL/min", "SPO2\n%"), texts(list, R.id.details));
        assertEquals(asList("PEF", "SPO2"), serverList("doctorVitalTemplate/", "vitalName"));

        // Titles are shown in upper case, so the description is searched that way.
        row(list, rowOf(list, R.id.title, "PEAK FLOW")).findViewById(R.id.delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("OXYGEN SATURATION"), texts(list, R.id.title));
        // The server still holds both vitals after the positive button.
        assertEquals(2, serverList("doctorVitalTemplate/", "vitalName").size());
        // Refresh reloads from the server, bringing the hidden vital back.
        pane.findViewById(R.id.refresh).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 2);

        row(list, rowOf(list, R.id.title, "PEAK FLOW")).findViewById(R.id.delete).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button is the one that deletes from the server, leaving one vital there and
        // in the local template table.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(asList("SPO2"), serverList("doctorVitalTemplate/", "vitalName"));
        assertEquals(1, PatientDb.getInstance().getVitalTemplate().size());
    }

    @Test
    public void d5ClearCacheEmptiesTablesAndResyncs() throws Exception {
        JsonObject f = new JsonObject();
        f.addProperty("name", "5ML TDS");
        f.addProperty("drugType", "syrup");
        f.addProperty("dailyCount", 3);
        f.addProperty("totalCount", 0);
        f.addProperty("seq", 0);
        JsonObject q = new JsonObject();
        q.addProperty("docId", DOC);
        q.add("freq", f);
        call("drugFrequencyAddData/", q);
        MainActivity main = logIn();
        assertEquals(1, PatientDb.getInstance().getFrequencies("5ML TDS", "syrup").size());
        // The drug count is kept to show that clearing frequencies leaves the drug table alone.
        int drugs = PatientDb.getInstance().getDrugNames("").size();

        SettingsActivity s = settings(main, SettingsListFragment.CLEAR_CACHE);
        ((CheckBox) inDialog(R.id.freqdbcb)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        // Only the frequency table is emptied, and it is empty straight after the press.
        assertTrue(PatientDb.getInstance().isFreqEmpty());
        assertEquals(drugs, PatientDb.getInstance().getDrugNames("").size());
        // Clearing queues a sync, and running it restores the frequency from the server.
        runServices();
        assertEquals(1, PatientDb.getInstance().getFrequencies("5ML TDS", "syrup").size());

        // clearing everything also ends the session
        settings(main, SettingsListFragment.CLEAR_CACHE);
        ((CheckBox) inDialog(R.id.allclear)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        // Clearing everything ends the session and returns to the registration screen.
        next(RegistrationActivity.class);
        assertEquals("", LocalStorage.getInstance().getToken());
        assertTrue(PatientDb.getInstance().isFreqEmpty() && PatientDb.getInstance().isDrugEmpty());
    }

    @Test
    public void d6DefaultMessageGoesToSmsAndWhatsApp() throws Exception {
        // Booked before logIn, so the day list loads with this patient in it.
        String patId = bookNewPatient("Joseph Kurian");
        MainActivity main = logIn();
        SettingsActivity s = settings(main, SettingsListFragment.DEFAULT_WHATSAPP_MSG);
        inDialog(EditText.class).setText("Your token is confirmed. Dr. Nisha Rao");
        // Ticking the dialog's checkbox makes LocalStorage hold the package name asserted below as
        // the messaging target.
        inDialog(CheckBox.class).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.whatsapp.w4b", LocalStorage.getInstance().getWhatsAppURI());

        int[] pos = new int[2];
        slotRow(main, patId, pos).findViewById(R.id.smsButton).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        // The SMS button starts an ACTION_SENDTO intent, with the default message in "sms_body".
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("Your token is confirmed. Dr. Nisha Rao", sms.getStringExtra("sms_body"));

        PackageInfo business = new PackageInfo();
        business.packageName = "com.whatsapp.w4b";
        // Registers the target package with the shadow package manager so the app finds it
        // installed.
        shadowOf(app.getPackageManager()).installPackage(business);
        slotRow(main, patId, pos).findViewById(R.id.whatsappButton).performClick();
        // Advances the main looper by 2.1 seconds so work that the click posts with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent wa = shadowOf(app).getNextStartedActivity();
        while (!"com.whatsapp.w4b".equals(wa.getPackage())) wa = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp.w4b", wa.getPackage());
        assertEquals("Your token is confirmed. Dr. Nisha Rao", wa.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void d7BillingOptionShowsTheBillButton() throws Exception {
        String patId = bookNewPatient("Thomas Mathew");
        MainActivity main = logIn();
        View[] row = new View[1];
        // Polls because the row is drawn only after the day list loads and scrolls to it.
        waitUntil(() -> (row[0] = rowOnScreen(main, patId, "Thomas Mathew")) != null);
        assertEquals(View.GONE, row[0].findViewById(R.id.consBill).getVisibility());
        SettingsActivity s = settings(main, SettingsListFragment.BILLING_OPTION);
        // Pauses and stops the main screen, as happens while Settings covers it, so its later
        // restart and resume can apply the option.
        controllers.get(main).pause().stop();
        choose("Enable Billing Option");
        // The option applies as soon as it is chosen, and Settings closes itself.
        assertEquals("Billing Option Modified 0", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        // back on the main screen, the row on screen shows the bill button without a Refresh
        controllers.get(main).restart().resume();
        waitUntil(() -> (row[0] = rowOnScreen(main, patId, "Thomas Mathew")) != null
                && row[0].findViewById(R.id.consBill).getVisibility() == View.VISIBLE);
        View bill = row[0].findViewById(R.id.consBill);
        bill.performClick();
        Intent[] started = new Intent[1];
        // The bill screen may start after a delay, so the started-activity queue is polled.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(BillSlotActivity.class.getName(), started[0].getComponent().getClassName());
        // The Slot passed as a parcelable extra is the booked patient's.
        assertEquals(patId, ((DoctorAppointment.Slot) started[0].getParcelableExtra("slot")).getPatId());
    }

    @Test
    public void d8AdvanceSettingsStoredSentAndFollowedByTheConsultation() throws Exception {
        String patId = bookNewPatient("Varghese Paul");
        MainActivity main = logIn();
        settings(main, SettingsListFragment.ADVANCE_SETTINGS);
        ((CheckBox) inDialog(R.id.dentalTracker)).setChecked(true);
        ((CheckBox) inDialog(R.id.patNotesTracker)).setChecked(false);
        ((RadioGroup) inDialog(R.id.defaultLaunchScreen)).check(R.id.dental);
        ((RadioGroup) inDialog(R.id.defaultMedicineScheduleGuide)).check(R.id.afterFood);
        // Read before the field is blanked, to show that a blank day count keeps the stored value.
        int priorDays = LocalStorage.getInstance().getAdvanceSettings().getBookingStatusWindowPriorDays();
        ((EditText) inDialog(R.id.prev_days)).setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        AdvanceSettings stored = LocalStorage.getInstance().getAdvanceSettings();
        assertEquals(priorDays, stored.getBookingStatusWindowPriorDays());
        // The default tab is stored as "DENTAL".
        assertTrue(stored.isDentalTracker() && !stored.isPatNotesTracker() && "DENTAL".equals(stored.getDefaultTab()));
        JsonObject q = new JsonObject();
        q.addProperty("docId", DOC);
        q.addProperty("optionFor", "ADVANCED_SETTINGS");
        // The server keeps the advance settings as JSON text inside the headerLeft field of the
        // "ADVANCED_SETTINGS" print option, and they are sent in the background, hence the
        // polling.
        waitUntil(() -> call("printOptionGet/", q).getAsJsonObject("data").get("headerLeft").getAsString().contains("\"defaultTab\":\"DENTAL\""));

        // the dialog shows what was stored ("after food" included)
        SettingsActivity s = settings(main, SettingsListFragment.ADVANCE_SETTINGS);
        assertEquals(R.id.afterFood, ((RadioGroup) inDialog(R.id.defaultMedicineScheduleGuide)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) inDialog(R.id.dentalTracker)).isChecked());
        // The negative button closes Settings without changes.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(s.isFinishing());

        tapSlot(main, patId);
        // btnNew in the patient's history pane starts a new consultation.
        main.findViewById(R.id.detailContainer).findViewById(R.id.btnNew).performClick();
        Activity consult = next(PatientConsultActivity.class);
        TabLayout tabs = consult.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        // The notes tab is gone because its tracker was turned off.
        assertTrue(titles.toString(), titles.contains("DENTAL") && !titles.contains("NOTES TO PATIENTS"));
        // The dental tab is selected first because it was chosen as the default launch screen.
        assertEquals("DENTAL", String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()));
    }

    @Test
    public void d8LinkingThePharmacyFetchesItsMedicinesAndDrugs() throws Exception {
        // Shows that linking the pharmacy downloads its medicines and records a sync time, and
        // that unlinking is saved to the server.
        MainActivity main = logIn();
        SettingsActivity s = settings(main, SettingsListFragment.ADVANCE_SETTINGS);
        ((CheckBox) inDialog(R.id.linkPharma)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        // When linking, Settings closes only after its background work, so this waits rather than
        // asserting at once.
        waitUntil(s::isFinishing);
        // Polls the local pharmacy table until a medicine from the pharmacy's stock arrives.
        waitUntil(() -> PatientDb.getInstance().IsMedcineAvailableInPharmaDB("ATORVASTATIN 10MG"));
        assertTrue(LocalStorage.getInstance().getAdvanceSettings().isLinkwithPharmaDB());
        assertTrue(LocalStorage.getInstance().getPharmaSyncTime().getLastSyncMedicine() != null);
        // unlinked again (the server keeps the settings for the next log-in)
        s = settings(main, SettingsListFragment.ADVANCE_SETTINGS);
        ((CheckBox) inDialog(R.id.linkPharma)).setChecked(false);
        press(DialogInterface.BUTTON_POSITIVE);
        // Unlinking closes Settings at once.
        assertTrue(s.isFinishing());
        JsonObject q = new JsonObject();
        q.addProperty("docId", DOC);
        q.addProperty("optionFor", "ADVANCED_SETTINGS");
        waitUntil(() -> call("printOptionGet/", q).getAsJsonObject("data").get("headerLeft").getAsString().contains("\"linkwithPharmaDB\":false"));
    }

    @Test
    public void d9PrintTemplateEditedAndUsedByTheNextPrint() throws Exception {
        String patId = bookNewPatient("Mini Joseph");
        MainActivity main = logIn();
        settings(main, SettingsListFragment.PRINT_TEMPLATE);
        MedicalReportActivity mr = next(MedicalReportActivity.class);
        // Waits until the template download has stored at least six templates locally.
        waitUntil(() -> PatientDb.getInstance().getAllMR_Templates("").size() >= 6);
        mr.findViewById(R.id.saveTemplate).performClick();
        // Saving with no template selected only shows a toast.
        assertEquals("Select a template", ShadowToast.getTextOfLatestToast());
        mr.findViewById(R.id.refresh).performClick();
        ListView list = mr.findViewById(R.id.list);
        int i = 0;
        while (!String.valueOf(list.getAdapter().getItem(i)).endsWith("\nAPPOINTMENT_LIST_PRINT_TEMPLATE")) i++;
        list.performItemClick(row(list, i), i, i);
        EditText editor = mr.findViewById(R.id.template);
        // The day-list template holds the $APPOINTMENTS placeholder for the rows.
        assertTrue(editor.getText().toString().contains("$APPOINTMENTS"));
        editor.setText("<html><body><h1>Day list of $DOC_NAME</h1>$APPOINTMENTS</body></html>");
        mr.findViewById(R.id.saveTemplate).performClick();
        waitUntil(() -> "Template saved".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject q = new JsonObject();
        q.addProperty("docId", DOC);
        q.addProperty("hospId", "HS1");
        // The server lists the edited template among the hospital's templates.
        assertTrue(call("printTemplateGetAll/", q).toString().contains("Day list of $DOC_NAME"));

        String html = printDay(main, patId);
        // $DOC_NAME is replaced by the doctor's name, and the print starts with the edited
        // heading.
        assertTrue(html, html.startsWith("<html><body><h1>Day list of Dr. Nisha Rao"));
        // The patient's name is printed in upper case.
        assertTrue(html.contains("MINI JOSEPH"));
    }

    @Test
    public void d10PrintOptionsStoredSentAndFollowedByTheNextPrints() throws Exception {
        // Shows that print options keep local values when the server has none, are saved and sent,
        // come back from the server on refresh, and set the layout of both the day list and the
        // prescription.
        String patId = bookNewPatient("Kavya Nair");
        JsonObject c = new JsonObject();
        c.addProperty("docId", DOC);
        c.addProperty("docName", "Dr. Nisha Rao");
        c.addProperty("hospId", "HS1");
        c.addProperty("hospName", "Lake Clinic");
        c.addProperty("patId", patId);
        c.addProperty("patName", "Kavya Nair");
        // Ties the consultation to the slot just booked.
        c.addProperty("slotId", slotId);
        c.addProperty("consultedTime", at(5, 20));
        Calendar today = Calendar.getInstance();
        c.addProperty("day", today.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH is zero-based, so January is sent as 0.
        c.addProperty("month", today.get(Calendar.MONTH));
        c.addProperty("year", today.get(Calendar.YEAR));
        c.addProperty("dayTime", at(0, 0));
        c.add("docObservations", JsonParser.parseString("[\"Throat congested\"]"));
        c.add("drugPrescriptions", JsonParser.parseString("[{\"name\":\"AZITHROMYCIN 500MG\",\"drugType\":\"tablet\",\"schedule\":"
                + "[{\"frequency\":\"1-0-0\",\"guide\":\"NA\",\"duration\":\"3 days\",\"days\":3,\"dailyCount\":1,\"totalCount\":3}]}]"));
        // Stores the consultation on the server before login, so the patient's history has a
        // prescription to print.
        assertEquals(200, call("patientUpdateConsult/", c).get("status").getAsInt());
        MainActivity main = logIn();

        shadowOf(main).clickMenuItem(R.id.printOptions);
        PrintOptionsActivity po = next(PrintOptionsActivity.class);
        // nothing saved on the server yet: the screen keeps the local options
        shadowOf(po).clickMenuItem(R.id.refresh);
        // Refresh finds nothing on the server, and the local A4 default stays.
        idle(500);
        assertEquals("A4", LocalStorage.getInstance().getPrintOptions().getPaperSize());
        ((RadioGroup) po.findViewById(R.id.paperSize)).check(R.id.paperA5);
        ((EditText) po.findViewById(R.id.header_left)).setText("Lake Clinic, Beach Road");
        ((EditText) po.findViewById(R.id.footer)).setText("Review after 3 days");
        ((EditText) po.findViewById(R.id.appoListColCount)).setText("2");
        shadowOf(po).clickMenuItem(R.id.save);
        // Saving closes the screen and stores A5 locally at once, while the send to the server
        // runs later.
        assertTrue(po.isFinishing());
        assertEquals("A5", LocalStorage.getInstance().getPrintOptions().getPaperSize());
        JsonObject q = new JsonObject();
        q.addProperty("docId", DOC);
        q.addProperty("optionFor", "PRESCRIPTION");
        // Polls until the server holds the "PRESCRIPTION" options.
        waitUntil(() -> call("printOptionGet/", q).has("data"));
        JsonObject sent = call("printOptionGet/", q).getAsJsonObject("data");
        assertEquals("Lake Clinic, Beach Road", sent.get("headerLeft").getAsString());
        assertEquals("A5", sent.get("paperSize").getAsString());

        // the server's copy comes back on refresh
        shadowOf(main).clickMenuItem(R.id.printOptions);
        po = next(PrintOptionsActivity.class);
        // The reopened screen shows the saved header.
        assertEquals("Lake Clinic, Beach Road", ((EditText) po.findViewById(R.id.header_left)).getText().toString());
        ((EditText) po.findViewById(R.id.header_left)).setText("not saved");
        shadowOf(po).clickMenuItem(R.id.refresh);
        EditText left = po.findViewById(R.id.header_left);
        // Refresh replaces the unsaved edit with the server's copy.
        waitUntil(() -> left.getText().toString().equals("Lake Clinic, Beach Road"));
        assertEquals(R.id.paperA5, ((RadioGroup) po.findViewById(R.id.paperSize)).getCheckedRadioButtonId());

        String day = printDay(main, patId);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // headers. For example, text with two "<th> Patient </th>" cells splits into 3 pieces, one
        // per patient column of the 2 set.
        assertEquals(day, 2, day.split("<th> Patient </th>", -1).length - 1);

        tapSlot(main, patId);
        View detail = main.findViewById(R.id.detailContainer);
        // The consultation list loads in the background, and printing needs a consultation.
        waitUntil(() -> ((ListView) detail.findViewById(R.id.consult_list)).getAdapter().getCount() > 0);
        PrintedWebView.last = null;
        detail.findViewById(R.id.btnPrint).performClick();
        String presc = shadowOf(PrintedWebView.last).getLastLoadDataWithBaseURL().data;
        // The prescription print uses the saved header, footer and paper size.
        assertTrue(presc.contains("Lake Clinic, Beach Road") && presc.contains("Review after 3 days") && presc.contains("A5"));
        assertTrue(presc.contains("AZITHROMYCIN 500MG"));
    }

    @Test
    public void d11NurseAccessSavedForANurseAndAHospital() throws Exception {
        MainActivity main = logIn();
        SettingsActivity s = settings(main, SettingsListFragment.NURSE_ACCESS);
        ListView list = s.findViewById(R.id.lstNurseAccess);
        // The first nurse row has a checkbox for each hospital label; the third one is hidden.
        View nurse = row(list, 0);
        assertEquals("Anu Thomas", ((TextView) nurse.findViewById(R.id.nurse)).getText().toString());
        assertEquals("Canal Hospital, Kuttanad", ((TextView) nurse.findViewById(R.id.hosp2)).getText().toString());
        assertEquals(View.GONE, nurse.findViewById(R.id.chkHosp3).getVisibility());
        ((CheckBox) nurse.findViewById(R.id.chkHosp2)).setChecked(true);
        nurse.findViewById(R.id.imgSave).performClick();
        // The save shows its toast once the server has answered.
        waitUntil(() -> "Saved access details".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject q = new JsonObject();
        q.addProperty("docId", DOC);
        JsonObject access = call("doctorOne/", q).getAsJsonObject("data").getAsJsonArray("nurses").get(0).getAsJsonObject()
                .getAsJsonArray("accessTo").get(0).getAsJsonObject();
        // The second hospital's box maps to HS2, with the single role "PatientBook".
        assertEquals("HS2", access.get("hospId").getAsString());
        assertEquals("[\"PatientBook\"]", access.get("roles").toString());
        // The stored doctor keeps one access entry, which the reopened screen reads.
        assertEquals(1, LocalStorage.getInstance().getDoctor().getNurses().get(0).getAccessTo().size());
        // shown again from the stored doctor
        s = settings(main, SettingsListFragment.NURSE_ACCESS);
        ListView again = s.findViewById(R.id.lstNurseAccess);
        assertTrue(((CheckBox) row(again, 0).findViewById(R.id.chkHosp2)).isChecked());
        assertFalse(((CheckBox) row(again, 0).findViewById(R.id.chkHosp1)).isChecked());
    }

    @Test
    public void d12NewPharmacyMedicinesJoinTheDrugList() throws Exception {
        MainActivity main = logIn();
        shadowOf(main).clickMenuItem(R.id.pharmaStock);
        newPharmaStockActivity ps = next(newPharmaStockActivity.class);
        ListView list = ps.findViewById(R.id.list);
        // The pharmacy offers two medicines that the drug list lacks.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        ((EditText) ps.findViewById(R.id.search)).setText("metf");
        assertEquals(asList("METFORMIN 500MG"), texts(list, R.id.name));
        row(list, 0).findViewById(R.id.btnAdd).performClick();
        // An added medicine leaves the list, so with the search still on, nothing remains.
        assertEquals("New medicine:METFORMIN 500MG added to DB.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
        runServices();
        assertTrue(PatientDb.getInstance().getDrugNames("").contains("METFORMIN 500MG"));
        // On the server the medicine's name is held as refName.
        assertTrue(serverList("drug/", "refName").contains("METFORMIN 500MG"));

        ((EditText) ps.findViewById(R.id.search)).setText("");
        // With the search cleared, row 0 is the only medicine left.
        row(list, 0).findViewById(R.id.btnAdd).performClick();
        assertEquals(0, list.getAdapter().getCount());
        runServices();
        assertTrue(serverList("drug/", "refName").contains("ATORVASTATIN 10MG"));
        // the server offers nothing new now
        shadowOf(main).clickMenuItem(R.id.pharmaStock);
        ListView again = next(newPharmaStockActivity.class).findViewById(R.id.list);
        // Idles, then checks that the server now offers no new medicines.
        idle(500);
        assertEquals(0, again.getAdapter().getCount());
    }
}
