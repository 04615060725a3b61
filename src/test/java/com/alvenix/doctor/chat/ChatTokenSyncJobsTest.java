package com.alvenix.doctor.chat;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.R;
import com.alvenix.doctor.consultation.PatientConsultActivity;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DoctorPatientChat;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.PatientSyncService;
import com.alvenix.doctor.mainMenu.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs G1-G4: the chat list, the token display, push messages and the background sync services. */
public class ChatTokenSyncJobsTest extends AppTestBase {

    /** Calls the stand-in server as the logged-in app does; body null: GET. */
    static JsonObject api(String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api/v2.0/" + path).openConnection();
        c.setRequestProperty("x-access-token", LocalStorage.getInstance().getToken());
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    private static List<String> texts(ListView list, int id) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            l.add(((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString());
        }
        return l;
    }

    /**
     * Runs the started intents of the service class as Android would: one service instance, each intent on a worker
     * thread (the services wait there for the server) while the main looper delivers the answers; intents of other
     * services are dropped. Returns how many ran.
     */
    int runService(Class<? extends IntentService> cls) throws Exception {
        IntentService service = null;
        Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        int n = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!i.getComponent().getClassName().equals(cls.getName())) continue;
            if (service == null) service = Robolectric.buildService(cls, i).create().get();
            final IntentService s = service;
            final Intent in = i;
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(s, in);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            waitUntil(() -> !worker.isAlive());
            idle(50);
            n++;
        }
        return n;
    }

    private ChatListActivity openChats() throws Exception {
        startAndLogIn(USER, PASSWORD);
        MainActivity main = next(MainActivity.class);
        System.out.println("TT main " + System.currentTimeMillis());
        runService(PatientSyncService.class);
        System.out.println("TT synced " + System.currentTimeMillis() + " " + PatientDb.getInstance().getPatientsCount());
        shadowOf(main).clickMenuItem(R.id.chats);
        return next(ChatListActivity.class);
    }

    @Test
    public void chatListFiltersOpensDeletesAndConsults() throws Exception {
        System.out.println("TT start " + System.currentTimeMillis());
        ChatListActivity chats = openChats();
        System.out.println("TT chats " + System.currentTimeMillis());
        ListView list = chats.findViewById(R.id.lstChats);
        waitUntil(() -> texts(list, R.id.patient).contains("Lakshmi Pillai"));
        assertTrue(texts(list, R.id.patient).contains("Anil Varghese"));

        ((EditText) chats.findViewById(R.id.patSearch)).setText("laks");
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.msgNew).getVisibility());
        list.performItemClick(row, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Chat Sessions:Lakshmi Pillai", chats.getSupportActionBar().getTitle().toString());

        ListView messages = chats.findViewById(R.id.chatMessages);
        waitUntil(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 2);
        assertTrue(texts(messages, 0).get(0).endsWith("Can I take the tablets after food?"));
        messages.getOnItemLongClickListener().onItemLongClick(messages, null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> messages.getAdapter().getCount() == 1);
        assertTrue(texts(messages, 0).get(0).endsWith("Yes, after food, twice a day."));
        assertEquals(1, api("chatMessage/?chatId=C2&userType=doctor", null).getAsJsonObject("data").getAsJsonArray("messages").size());
        DoctorPatientChat stored = PatientDb.getInstance().getAllChatMessage("Lakshmi").get(0);
        assertEquals(1, stored.getMessages().size());

        System.out.println("TT deleted " + System.currentTimeMillis());
        shadowOf(chats).clickMenuItem(R.id.consult_list);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View history = chats.findViewById(R.id.PatientHistoryViewContainer);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals("Lakshmi Pillai", ((TextView) history.findViewById(R.id.patient)).getText().toString());
        history.findViewById(R.id.btnNew).performClick();
        PatientConsultActivity consult = next(PatientConsultActivity.class);
        assertEquals("P2", LocalStorage.getInstance().getPatient().getId());
    }
}
