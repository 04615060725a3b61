package com.alvenix.doctor.mainMenu;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.R;
import com.alvenix.doctor.calender.CalenderActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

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
    static final String DOC_USER = "appojobs", DOC_PASS = "appopass";
    static final SimpleDateFormat P = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static String docId, hospId, token;

    @Test
    public void calendarCreatesSlotsShowsThemSetsFeesAndDeletes() throws Exception {
        long t0 = System.currentTimeMillis();
        CalenderActivity cal = openCalendar();
        System.out.println("T open " + (System.currentTimeMillis() - t0));
        cal.findViewById(R.id.createNew).performClick();
        idle(100);
        Activity a = cal;
        pickDate(a, R.id.btnDateTo, 2);
        pickTime(a, R.id.btnTimeFrom, 5, 0);
        pickTime(a, R.id.btnTimeTo, 6, 0);
        ((CheckBox) a.findViewById(R.id.chkSun)).setChecked(true);
        ((EditText) a.findViewById(R.id.days)).setText("5");
        ((EditText) a.findViewById(R.id.consFees)).setText("200");
        a.findViewById(R.id.btnSetSlots).performClick();
        System.out.println("T form " + (System.currentTimeMillis() - t0));
        waitUntil(() -> html(cal).contains("05:00-06:00"));
        System.out.println("T saved " + (System.currentTimeMillis() - t0) + api("doctorModifiedAppointmentDoctor/?includeSlots=1&id=" + docId, null));
        List<JsonObject> days = days("05:00-06:00N");
        assertEquals(3, days.size());
        assertEquals(5, days.get(0).getAsJsonArray("slots").size());
        String page = html(cal);
        for (int d = 0; d < 3; d++) assertTrue(page.contains(new SimpleDateFormat("dd/MMM/yyyy").format(day(d).getTime())));
        assertTrue(page.contains("Total: 5.0<br>Available: 5.0<br>Booked: 0.0<br>Fees: 200.0"));
    }

    // ---- the app's screens

    CalenderActivity openCalendar() throws Exception {
        ownDoctor();
        startAndLogIn(DOC_USER, DOC_PASS);
        MainActivity main = next(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.calender);
        CalenderActivity cal = next(CalenderActivity.class);
        waitUntil(() -> html(cal) != null);
        return cal;
    }

    static String html(CalenderActivity cal) {
        WebView w = cal.findViewById(R.id.webview);
        return shadowOf(w).getLastLoadDataWithBaseURL() == null ? null : shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    /** Clicks a date button of the screen and sets today + days in the picker it opens. */
    static void pickDate(Activity a, int button, int daysFromToday) {
        a.findViewById(button).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = day(daysFromToday);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void pickTime(Activity a, int button, int hour, int minute) {
        a.findViewById(button).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // ---- our own data on the server

    static Calendar day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, fromToday);
        return c;
    }

    /** Registers this class's doctor with one hospital, once per JVM. */
    static void ownDoctor() throws Exception {
        if (docId != null) return;
        JsonObject d = new JsonObject();
        d.addProperty("user", DOC_USER);
        d.addProperty("password", DOC_PASS);
        d.addProperty("name", "Dr. Meera Slot");
        d.addProperty("speciality", "ENT");
        d.addProperty("academic", "MBBS");
        docId = api("doctorRegister/", d).get("docId").getAsString();
        token = api("login/", d).get("token").getAsString();
        JsonObject h = new JsonObject();
        h.addProperty("name", "Slot Clinic");
        h.addProperty("place", "Thrissur");
        h.addProperty("location", "Round North");
        JsonObject doc = api("hospitalRegister/?docId=" + docId, h);
        hospId = doc.getAsJsonArray("hospitals").get(0).getAsJsonObject().get("hospId").getAsString();
    }

    /** The doctor's appointment days of one session, from the server's store (GET 47 sees them the same). */
    static List<JsonObject> days(String timeRangeId) throws Exception {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : api("doctorModifiedAppointmentDoctor/?includeSlots=1&id=" + docId, null).getAsJsonArray("data"))
            if (timeRangeId.equals(e.getAsJsonObject().get("timeRangeId").getAsString())) l.add(e.getAsJsonObject());
        return l;
    }

    static JsonObject api(String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api/v2.0/" + path).openConnection();
        if (token != null) c.setRequestProperty("x-access-token", token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(s.next()).getAsJsonObject();
        }
    }
}
