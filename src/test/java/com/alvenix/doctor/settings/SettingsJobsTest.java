package com.alvenix.doctor.settings;

import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.DrugFrequency;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.mainMenu.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs D1-D12: the settings screen and the screens of the main menu, run from the program's start as doctor DS1
 * (data file: hospital HS1, nurse NS1, the drug template SORE THROAT, pharmacy medicines of HS1).
 */
public class SettingsJobsTest extends AppTestBase {
    static final String DOC = "DS1", USER_S = "settings1";
    private int syncEvents;

    /** A call to the stand-in server's HTTP API, logged in as DS1. */
    JsonObject call(String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api/v2.0/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (!path.equals("login/")) {
            JsonObject login = new JsonObject();
            login.addProperty("user", USER_S);
            login.addProperty("password", PASSWORD);
            c.setRequestProperty("x-access-token", call("login/", login).get("token").getAsString());
        }
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The values of key in the records the server answers with under data (or data.sub). */
    List<String> serverList(String path, String sub, String key) throws Exception {
        JsonObject q = new JsonObject();
        q.addProperty("docId", DOC);
        JsonElement data = call(path, q).get("data");
        if (sub != null) data = data.getAsJsonObject().get(sub);
        List<String> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray()) out.add(e.getAsJsonObject().get(key).getAsString());
        return out;
    }

    /** From the program's start to the main screen of DS1, with the template download it starts run to its end. */
    MainActivity logIn() throws Exception {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncEvents++;
            }
        }, new IntentFilter(DrugSyncService.TEMPLATE_SYNC_EVENT));
        long t0 = System.currentTimeMillis();
        startAndLogIn(USER_S, PASSWORD);
        System.out.println("T login " + (System.currentTimeMillis() - t0));
        MainActivity main = next(MainActivity.class);
        System.out.println("T main " + (System.currentTimeMillis() - t0));
        runServices();
        System.out.println("T services " + (System.currentTimeMillis() - t0));
        return main;
    }

    /** Runs the started DrugSyncService intents as Android would (on a thread of their own), until the syncs settle. */
    void runServices() throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (!i.getComponent().getClassName().equals(DrugSyncService.class.getName())) continue;
            IntentService s = Robolectric.buildService(DrugSyncService.class, i).create().get();
            Method m = DrugSyncService.class.getDeclaredMethod("onHandleIntent", Intent.class);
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
            int seen;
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
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle(50);
        return s;
    }

    /** Row i of a list as the adapter binds it. */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) out.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        return out;
    }

    static int rowOf(ListView list, int id, String text) {
        List<String> t = texts(list, id);
        for (int i = 0; i < t.size(); i++) if (t.get(i).startsWith(text)) return i;
        throw new AssertionError(text + " not in " + t);
    }

    /** Presses a button of the dialog shown last (framework or support AlertDialog). */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(which).performClick();
        else ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        idle(20);
    }

    static <T extends View> T inDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The first view of this type in the dialog shown last. */
    static <T extends View> T inDialog(Class<T> type) {
        List<View> out = new ArrayList<>();
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, out);
        return type.cast(out.get(0));
    }

    static void views(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** Taps the entry with this text in the list dialog shown last. */
    static void choose(String item) {
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = d.getItems();
        int i = 0;
        if (items != null) while (!items[i].toString().equals(item)) i++;
        else {
            ListAdapter a = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
            while (!item.equals(a.getItem(i))) i++;
        }
        d.clickOnItem(i);
        idle(20);
    }

    @Test
    public void d1DrugListSearchesAndRenames() throws Exception {
        MainActivity main = logIn();
        SettingsActivity s = settings(main, SettingsListFragment.DRUG_LIST);
        ListView list = s.findViewById(R.id.druglst);
        assertTrue(texts(list, R.id.name).contains("AZITHROMYCIN 500MG  (Stock:0)"));
        ((EditText) s.findViewById(R.id.search)).setText("lozen");
        assertEquals(1, list.getAdapter().getCount());

        row(list, 0).findViewById(R.id.modify).performClick();
        inDialog(EditText.class).setText("Lozenges mint");
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) s.findViewById(R.id.search)).setText("");
        waitUntil(() -> texts(list, R.id.name).contains("LOZENGES MINT  (Stock:0)"));
        assertFalse(PatientDb.getInstance().getDrugNames("").contains("LOZENGES"));
        List<String> names = new ArrayList<>();
        for (String ref : serverList("drug/", null, "refName")) names.add(ref);
        JsonObject q = new JsonObject();
        q.addProperty("docId", DOC);
        assertTrue(call("drug/", q).toString().contains("\"LOZENGES MINT\""));
        assertFalse(call("drug/", q).toString().contains("\"LOZENGES\""));
    }
}
