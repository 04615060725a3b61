package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.AppointmentSyncService;
import com.alvenix.doctor.mainMenu.PatientDetailListAdapter;
import com.alvenix.doctor.settings.AdvanceSettings;
import com.alvenix.doctor.mainMenu.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs C1-C4 and C9: the consultation screen opened from a patient's history, run from the program's start. */
public class ConsultationJobsTest extends AppTestBase {
    private static int patients;

    /** A call to the stand-in server's HTTP API with a token of its own. */
    JsonObject call(String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api/v2.0/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (!path.equals("login/")) {
            JsonObject login = new JsonObject();
            login.addProperty("user", USER);
            login.addProperty("password", PASSWORD);
            c.setRequestProperty("x-access-token", call("login/", login).get("token").getAsString());
        }
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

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
        int n = ++patients;
        JsonObject hosp = new JsonObject();
        hosp.addProperty("hospId", "H1");
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("phone", "97" + System.nanoTime() % 100000000L);
        p.addProperty("gender", "F");
        p.addProperty("dob", "1985-02-03T00:00:00.000Z");
        p.addProperty("address", "1 Test Street");
        p.add("hospital", hosp);
        String patId = call("patientSave/", p).getAsJsonObject("data").get("_id").getAsString();

        JsonObject s = new JsonObject();
        s.addProperty("docId", "D1");
        s.addProperty("hospId", "H1");
        s.addProperty("hospName", "City Clinic");
        s.addProperty("dayFrom", at(0, 0));
        s.addProperty("dayTo", at(0, 0));
        s.addProperty("timeFrom", at(4, 10 + n));
        s.addProperty("timeTo", at(4, 40 + n));
        s.addProperty("slots", 1);
        s.addProperty("appoType", "P");
        JsonArray week = new JsonArray();
        for (int i = 0; i < 7; i++) week.add(1);
        s.add("weekDays", week);
        assertEquals(200, call("doctorMakeSlots/", s).get("status").getAsInt());

        JsonObject b = new JsonObject();
        b.addProperty("docId", "D1");
        b.addProperty("hospId", "H1");
        b.addProperty("day", at(0, 0));
        b.addProperty("dayTime", at(4, 10 + n));
        b.addProperty("patId", patId);
        b.addProperty("patName", name);
        b.addProperty("patGender", "F");
        assertEquals(200, call("patientRegisterSlot/", b).get("status").getAsInt());
        return patId;
    }

    static void views(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** Taps the patient's row in MainActivity's day list, which opens the patient's history. */
    void tapSlot(MainActivity main, String patId) {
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
                            l.expandGroup(g);
                            int flat = l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                            l.performItemClick(a.getChildView(g, c, false, null, l), flat, a.getChildId(g, c));
                            return true;
                        }
                    }
            }
            return false;
        });
    }

    /** Runs the started services of this class as Android would (an IntentService works on a thread of its own). */
    void runServices(Class<? extends android.app.IntentService> type) throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (!i.getComponent().getClassName().equals(type.getName())) continue;
            android.app.IntentService s = Robolectric.buildService(type, i).create().get();
            Method m = type.getDeclaredMethod("onHandleIntent", Intent.class);
            m.setAccessible(true);
            Intent in = i;
            Thread t = new Thread(() -> {
                try {
                    m.invoke(s, in);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            t.start();
            waitUntil(() -> !t.isAlive());
        }
    }

    /** Opens the tab with this title and returns the view of the container it shows. */
    static View tab(Activity a, String title, int container) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        shadowOf(Looper.getMainLooper()).idle();
        View v = a.findViewById(container);
        assertEquals(View.VISIBLE, v.getVisibility());
        return v;
    }

    static void type(View container, String text) {
        ((EditText) container.findViewById(R.id.outputText)).setText(text);
    }

    /** Waits for the consultation screen to end and hands its result to MainActivity. */
    void finishInto(MainActivity main, Activity consult) {
        waitUntil(consult::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(consult).getResultCode());
        shadowOf(main).receiveResult(consult.getIntent(), Activity.RESULT_OK, shadowOf(consult).getResultIntent());
    }

    static PatientDetailListAdapter history(MainActivity main) {
        return (PatientDetailListAdapter) ((ListView) main.findViewById(R.id.consult_list)).getAdapter();
    }

    /** The doctor's consultations of the patient stored on the server. */
    List<JsonObject> serverConsultations(String patId) throws Exception {
        JsonObject q = new JsonObject();
        q.addProperty("patId", patId);
        q.addProperty("docId", "D1");
        List<JsonObject> l = new ArrayList<>();
        for (com.google.gson.JsonElement e : call("patientAppointment/", q).getAsJsonArray("data")) l.add(e.getAsJsonObject());
        return l;
    }

    /** Log-in, the day list, the patient's row: MainActivity showing the patient's history. */
    MainActivity openHistory(String patId) {
        startAndLogIn(USER, PASSWORD);
        MainActivity main = next(MainActivity.class);
        AdvanceSettings settings = LocalStorage.getInstance().getAdvanceSettings();
        settings.setGeneralActivityTracker(true);
        settings.setDiagnosisTracker(true);
        LocalStorage.getInstance().setAdvanceSettingsLocalAlone(settings);
        tapSlot(main, patId);
        waitUntil(() -> main.findViewById(R.id.consult_list) != null && history(main) != null);
        return main;
    }

    @Test
    public void c1ConsultFromHistory() throws Exception {
        String patId = bookNewPatient("Consult Patient C1");
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 225");
        MainActivity main = openHistory(patId);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 227");
        main.findViewById(R.id.btnNew).performClick();
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 229");
        PatientConsultActivity consult = next(PatientConsultActivity.class);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 231");
        type(tab(consult, "HISTORY", R.id.searchHistFragContainer), "Asthma since 2010");
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 233");
        type(tab(consult, "CASE SHEET", R.id.searchObsFragContainer), "Wheezing for 3 days");
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 235");
        type(tab(consult, "NOTES TO PATIENTS", R.id.searchNotesFragContainer), "Avoid dust");
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 237");
        type(tab(consult, "GENERAL", R.id.searchGeneralActivityFragContainer), "Walks daily");
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 239");
        ((RadioButton) consult.findViewById(R.id.radReview)).setChecked(true);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 241");
        shadowOf(consult).clickMenuItem(R.id.confirm);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 243");
        finishInto(main, consult);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 245");

        // stored locally and waiting for the upload
        PatientAppointment local = PatientDb.getInstance().getPatAppo(patId, "D1", "H1", new Date());
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 249");
        assertEquals("Wheezing for 3 days", local.getDocObservations().get(0));
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 251");
        assertEquals("Avoid dust", local.getDocNotes());
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 253");
        assertEquals("review", local.getConsultType());
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 255");
        assertEquals(1, PatientDb.getInstance().getPendingPatAppoReqauet(patId).size());
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 257");
        // the history shows it
        waitUntil(() -> history(main).getCount() == 1);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 260");
        assertEquals("Avoid dust", history(main).getData().get(0).getDocNotes());
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 262");

        runServices(AppointmentSyncService.class);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 265");
        assertNull(PatientDb.getInstance().getPendingPatAppoReqauet(patId));
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 267");
        List<JsonObject> onServer = serverConsultations(patId);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 269");
        assertEquals(1, onServer.size());
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 271");
        assertEquals("Wheezing for 3 days", onServer.get(0).getAsJsonArray("docObservations").get(0).getAsString());
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 273");
        assertEquals("review", onServer.get(0).get("consultType").getAsString());
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 275");
        JsonObject q = new JsonObject();
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 277");
        q.addProperty("id", patId);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 279");
        JsonObject pat = call("patient/", q).getAsJsonArray("data").get(0).getAsJsonObject();
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 281");
        assertEquals("Asthma since 2010", pat.get("docNotes").getAsString());
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 283");
        assertTrue(pat.toString().contains("Walks daily"));
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 285");

        // the history refreshed from the server, then its EDIT
        main.findViewById(R.id.btnRefresh).performClick();
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 289");
        waitUntil(() -> history(main).getCount() == 1 && history(main).getData().get(0).getId() != null);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 291");
        ListView list = main.findViewById(R.id.consult_list);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 293");
        history(main).getView(0, null, list).findViewById(R.id.btnEdit).performClick();
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 295");
        PatientConsultActivity edit = next(PatientConsultActivity.class);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 297");
        View notes = tab(edit, "NOTES TO PATIENTS", R.id.searchNotesFragContainer);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 299");
        assertEquals("Avoid dust", ((EditText) notes.findViewById(R.id.outputText)).getText().toString());
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 301");
        type(notes, "Avoid dust and smoke");
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 303");
        shadowOf(edit).clickMenuItem(R.id.confirm);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 305");
        finishInto(main, edit);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 307");
        onServer = serverConsultations(patId);
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 309");
        assertEquals(1, onServer.size());
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 311");
        assertEquals("Avoid dust and smoke", onServer.get(0).get("docNotes").getAsString());
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 313");
        assertEquals("Avoid dust and smoke", PatientDb.getInstance().getPatAppo(patId, "D1", "H1", new Date()).getDocNotes());
        System.out.println("T " + System.currentTimeMillis() % 1000000 + " 315");
    }
}
