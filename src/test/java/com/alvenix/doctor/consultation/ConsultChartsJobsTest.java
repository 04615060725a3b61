package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.mainMenu.MainActivity;
import com.alvenix.doctor.mainMenu.PatientSlotsFragment;
import com.alvenix.doctor.settings.AdvanceSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs C5-C8 and C10-C13: the charts, vitals, lab tests, images, pharmacy sales, medical
 * certificates and chat sessions of a consultation, each opened from the day's slot list.
 */
public class ConsultChartsJobsTest extends AppTestBase {
    static final SimpleDateFormat APP = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    String token;

    /** Calls the stand-in server as the clinic's other systems would (pairs of key, value as the body). */
    JsonObject api(String path, Object... kv) throws Exception {
        JsonObject body = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            body.add((String) kv[i], kv[i + 1] instanceof JsonObject ? (JsonObject) kv[i + 1]
                    : JsonParser.parseString(new com.google.gson.Gson().toJson(kv[i + 1])));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api/v2.0/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("x-access-token", token);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseReader(new InputStreamReader(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, offset);
        return APP.format(c.getTime());
    }

    /** A new patient of H1 (born dob) booked into one of today's slots of D1; returns its id. */
    String bookedPatient(String name, String dob) throws Exception {
        token = api("login/", "user", USER, "password", PASSWORD).get("token").getAsString();
        JsonObject hosp = new JsonObject();
        hosp.addProperty("hospId", "H1");
        String phone = "98" + (System.nanoTime() % 100000000);
        String patId = api("patientSave/", "name", name, "phone", phone, "gender", "F", "dob", dob, "address", "1 Test Lane",
                "hospital", hosp).getAsJsonObject("data").get("_id").getAsString();
        api("doctorMakeSlots/", "docId", "D1", "docName", "Dr. Asha Menon", "hospId", "H1", "hospName", "City Clinic",
                "dayFrom", day(0), "dayTo", day(0), "timeFrom", day(0).replace("T00:00", "T05:00"),
                "timeTo", day(0).replace("T00:00", "T05:58"), "slots", 30, "startToken", 1, "appoType", "N",
                "weekDays", new int[]{1, 1, 1, 1, 1, 1, 1}, "visibleToPatients", true);
        JsonObject r = api("patientRegisterSlot/", "docId", "D1", "hospId", "H1", "patId", patId, "patName", name,
                "patPhone", phone, "day", day(0), "dayTime", day(0));
        assertEquals(r.toString(), 200, r.get("status").getAsInt());
        return patId;
    }

    /** From the start: log-in, the trackers switched on in the advance settings, the patient's slot, NEW consultation. */
    PatientConsultActivity consult(String patId, String tab) {
        startAndLogIn(USER, PASSWORD);
        MainActivity main = next(MainActivity.class);
        AdvanceSettings s = LocalStorage.getInstance().getAdvanceSettings();
        s.setVaccinationTracker(true);
        s.setDentalTracker(true);
        s.setLabTracker(true);
        s.setVitalTracker(true);
        s.setDefaultTab(tab);
        LocalStorage.getInstance().setAdvanceSettingsLocalAlone(s);
        final int[] at = {-1};
        final ExpandableListView[] list = new ExpandableListView[1];
        waitUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof PatientSlotsFragment && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.slot_list);
                    for (int i = 0; i < list[0].getCount(); i++) {
                        Object o = list[0].getItemAtPosition(i);
                        if (o instanceof com.alvenix.doctor.engine.data.DoctorAppointment.Slot
                                && patId.equals(((com.alvenix.doctor.engine.data.DoctorAppointment.Slot) o).getPatId())) at[0] = i;
                    }
                }
            System.out.println("DBG frags=" + main.getSupportFragmentManager().getFragments() + " at=" + at[0] + " local=" + PatientDb.getInstance().isPatientExist(patId) + " list=" + (list[0] == null ? -1 : list[0].getCount()));
            return at[0] >= 0 && PatientDb.getInstance().isPatientExist(patId);
        });
        list[0].performItemClick(list[0].getAdapter().getView(at[0], null, list[0]), at[0], list[0].getItemIdAtPosition(at[0]));
        idle(100);
        main.findViewById(R.id.btnNew).performClick();
        return next(PatientConsultActivity.class);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String html(View root, int id) {
        return shadowOf((WebView) root.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    /** Runs the template download that MainActivity starts on a first start (an IntentService, not run by Robolectric). */
    void runTemplateSync() throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (DrugSyncService.GET_TEMPLATES_SEQUENCIALLY.equals(i.getStringExtra("action"))) {
                DrugSyncService svc = Robolectric.buildService(DrugSyncService.class, i).create().get();
                Method m = DrugSyncService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                m.setAccessible(true);
                m.invoke(svc, i);
                return;
            }
    }

    @Test
    public void c7_vitalsRecordedAndShownAsTrend() throws Exception {
        String patId = bookedPatient("Vita Kurian", "1975-03-02T00:00:00.000Z");
        api("addVitalTemplate/", "id", "D1", "vitalName", "PULSE", "vitalUnit", "bpm", "vitalDescription", "Pulse rate");
        JsonObject old = new JsonObject();
        old.addProperty("vitalName", "PULSE");
        old.addProperty("vitalValue", "88");
        com.google.gson.JsonArray olds = new com.google.gson.JsonArray();
        olds.add(old);
        api("patientVitalSignUpdate/", "patId", patId, "measureDate", day(-3).substring(0, 10), "vitals", olds);

        PatientConsultActivity a = consult(patId, "VITALS");
        runTemplateSync();
        waitUntil(() -> PatientDb.getInstance().getVitalTemplate().size() > 0);
        View frag = a.findViewById(R.id.vitalDetailsContainer);
        frag.findViewById(R.id.refresh).performClick();
        waitUntil(() -> html(frag, R.id.details) != null && html(frag, R.id.details).contains("88"));

        frag.findViewById(R.id.edit).performClick();
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) latestDialog();
        ListView rows = d.findViewById(R.id.vs_list);
        View row = rows.getAdapter().getView(0, null, rows);
        EditText value = row.findViewById(R.id.vsValue);
        value.setText("72");
        value.getOnFocusChangeListener().onFocusChange(value, false);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> html(frag, R.id.details).contains("72"));
        assertTrue(html(frag, R.id.details).contains("88"));
        assertTrue(api("patientVitalSign/", "patId", patId).toString().contains("\"vitalValue\":\"72\""));
    }
}
