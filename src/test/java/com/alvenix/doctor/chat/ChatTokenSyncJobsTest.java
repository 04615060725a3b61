/*
 * Robolectric tests that drive the doctor app's chat list, token display, push notifications and
 * background sync services against an in-process clinic server, then check the screens, the local
 * database, LocalStorage and the server's in-memory collections. Helpers seed data through server
 * API calls (newDoctor, today), read the server's collections by reflection (store, serverHas),
 * read list rows (texts) and run the service intents the app has queued (runService). A typical
 * test logs in, acts on a screen, runs the queued service intents and checks both sides. The
 * server, app context and the api, idle, waitUntil and next helpers are inherited from
 * AppTestBase. endCasting runs after every test and resets casting state.
 */
package com.alvenix.doctor.chat;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.R;
import com.alvenix.doctor.consultation.PatientConsultActivity;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.MyFirebaseInstanceIDService;
import com.alvenix.doctor.engine.MyFirebaseMessagingService;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugRef;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientLabTestRef;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.AppointmentSyncService;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.engine.sync.PatientLabTestSyncService;
import com.alvenix.doctor.engine.sync.PatientSyncService;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.mainMenu.MainActivity;
import com.alvenix.doctor.token.TokenDisplayActivity;
import com.google.android.gms.cast.CastPresentation;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.ClinicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs G1-G4: the chat list, the token display, push messages and the background sync services. */
public class ChatTokenSyncJobsTest extends AppTestBase {
    /**
     * Pattern with milliseconds and a quoted literal Z, shared by all tests. It is used only from
     * the test thread, which matters because SimpleDateFormat is not thread-safe.
     */
    static final SimpleDateFormat APP_DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /** The server's records of a collection (its in-memory store). */
    @SuppressWarnings("unchecked")
    static List<JsonObject> store(String name) throws Exception {
        // The server keeps its collections in a private field named db, a map from collection name
        // to record list, so reflection is the only way in.
        Field f = ClinicServer.class.getDeclaredField("db");
        f.setAccessible(true);
        List<JsonObject> l = ((Map<String, List<JsonObject>>) f.get(server)).get(name);
        // The server's own list comes back, not a copy. A collection the server never created
        // yields a fresh empty list, so callers can stream without a null check.
        return l == null ? new ArrayList<>() : l;
    }

    /** Registers a doctor with a hospital of his own on the server; returns {user, docId, hospId, token}. */
    static String[] newDoctor(String user) throws Exception {
        api("doctorRegister/", null, o("user", user, "password", PASSWORD, "name", "Dr. " + user, "speciality", "ENT"));
        JsonObject login = api("login/", null, o("user", user, "password", PASSWORD));
        // docId sits inside the login answer's data object, while the token is top-level. The
        // token authorises every later api call for this doctor.
        String docId = login.getAsJsonObject("data").get("docId").getAsString(), token = login.get("token").getAsString();
        // The hospital registration answer lists the doctor's hospitals. Entry 0 is taken, the
        // only hospital this freshly registered doctor has.
        JsonArray hospitals = api("hospitalRegister/", token, o("docId", docId, "name", user + " Clinic", "place", "Kochi"))
                .getAsJsonArray("hospitals");
        // Callers index the result as d[0] user, d[1] docId, d[2] hospId, d[3] token.
        return new String[]{user, docId, hospitals.get(0).getAsJsonObject().get("hospId").getAsString(), token};
    }

    /** Today at the given time, in the app's date form. */
    static String today(int hour, int minute) {
        // Starts from the current moment and overwrites only the time fields, so the day is always
        // the day the test runs.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so two calls with the same arguments give equal
        // strings. For example, today(0, 5) is five minutes past midnight today.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return APP_DATE.format(c.getTime());
    }

    /**
     * Collects the text of every adapter row. Each row is built fresh through getView with no
     * recycled view. An id of 0 means the row itself is the TextView, as in the chat message list;
     * otherwise the child with that id is read.
     */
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
        // getDeclaredMethod finds onHandleIntent only where cls itself declares it. setAccessible
        // is needed because the method is protected.
        Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        int n = 0;
        // Drains the application's started-service queue. Intents for other classes are consumed
        // and skipped, so a later call can no longer run them.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!i.getComponent().getClassName().equals(cls.getName())) continue;
            // The service is built and created once, from the first matching intent, and that
            // instance handles every later intent, as a single IntentService would.
            if (service == null) service = Robolectric.buildService(cls, i).create().get();
            final IntentService s = service;
            final Intent in = i;
            final Throwable[] failed = new Throwable[1];
            // The handler runs on its own thread because it blocks until the server answers, and
            // those answers arrive only while the test thread keeps the main looper idling.
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(s, in);
                } catch (ReflectiveOperationException e) {
                    // An exception thrown inside onHandleIntent arrives wrapped in
                    // InvocationTargetException; its cause is kept so the real failure is
                    // reported.
                    failed[0] = e.getCause();
                }
            });
            worker.start();
            // Polls for up to 3000 rounds of idle(20), stopping as soon as the worker ends. A
            // handler that never returns fails at the next assertion.
            for (int t = 0; t < 3000 && worker.isAlive(); t++) idle(20);
            assertFalse("service still busy", worker.isAlive());
            if (failed[0] != null) throw new AssertionError(failed[0]);
            // One more idle round lets the broadcasts and main-thread callbacks posted at the end
            // of the handler be delivered before the next intent or the caller's checks.
            idle(50);
            n++;
        }
        return n;
    }

    /**
     * Scans every broadcast sent so far and keeps overwriting, so the latest one with the action
     * wins. Returns null when none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) last = i;
        return last;
    }

    /** After the log-in, the main screen syncs the doctor's patients into the local database. */
    private MainActivity mainWithPatients(String user) throws Exception {
        startAndLogIn(user, PASSWORD);
        MainActivity main = next(MainActivity.class);
        // The patient sync intents queued by the main screen are run here, so later screens find
        // the patients in the local database.
        runService(PatientSyncService.class);
        return main;
    }

    // ---- G1 chat list

    @Test
    public void chatListFiltersOpensDeletesAndConsults() throws Exception {
        MainActivity main = mainWithPatients(USER);
        shadowOf(main).clickMenuItem(R.id.chats);
        ChatListActivity chats = next(ChatListActivity.class);
        ListView list = chats.findViewById(R.id.lstChats);
        // The chat list fills asynchronously, so the test waits for a known patient before reading
        // rows.
        waitUntil(() -> texts(list, R.id.patient).contains("Lakshmi Pillai"));
        assertTrue(texts(list, R.id.patient).contains("Anil Varghese"));

        ((EditText) chats.findViewById(R.id.patSearch)).setText("laks");
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The new-message marker is visible for this chat before it is opened.
        assertEquals(View.VISIBLE, row.findViewById(R.id.msgNew).getVisibility());
        list.performItemClick(row, 0, 0);
        idle(20);
        assertEquals("Chat Sessions:Lakshmi Pillai", chats.getSupportActionBar().getTitle().toString());

        ListView messages = chats.findViewById(R.id.chatMessages);
        // Opening the chat loads its messages asynchronously; the wait ends once both messages are
        // in the adapter.
        waitUntil(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 2);
        assertTrue(texts(messages, 0).get(0).endsWith("Can I take the tablets after food?"));
        // Long-pressing the first message asks for confirmation; the positive button deletes it,
        // leaving only the doctor's reply.
        messages.getOnItemLongClickListener().onItemLongClick(messages, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> messages.getAdapter().getCount() == 1);
        assertTrue(texts(messages, 0).get(0).endsWith("Yes, after food, twice a day."));
        // The deletion reaches the server: chat C2 keeps one message and is now marked as read by
        // the doctor. The local database copy is trimmed to match.
        JsonObject c2 = store("chats").stream().filter(c -> c.get("chatId").getAsString().equals("C2")).findFirst().get();
        assertEquals(1, c2.getAsJsonArray("messages").size());
        assertTrue(c2.get("readByDoctor").getAsBoolean());
        assertEquals(1, PatientDb.getInstance().getAllChatMessage("Lakshmi").get(0).getMessages().size());

        // The patient's history pane, and a consultation from it, uploaded in the background.
        shadowOf(chats).clickMenuItem(R.id.consult_list);
        idle(20);
        View history = chats.findViewById(R.id.PatientHistoryViewContainer);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals("Lakshmi Pillai", ((TextView) history.findViewById(R.id.patient)).getText().toString());
        history.findViewById(R.id.btnNew).performClick();
        PatientConsultActivity consult = next(PatientConsultActivity.class);
        assertEquals("P2", LocalStorage.getInstance().getPatient().getId());
        // Counts the patient's server records before the consultation so the upload can be checked
        // as exactly one more.
        long before = store("phr").stream().filter(p -> p.get("patId").getAsString().equals("P2")).count();
        shadowOf(consult).clickMenuItem(R.id.confirm);
        waitUntil(consult::isFinishing);
        // Confirming does not upload at once. It leaves one pending appointment request in the
        // local database, which the appointment service then uploads.
        assertEquals(1, PatientDb.getInstance().getPendingPatAppoReqauetCount());
        assertEquals(1, runService(AppointmentSyncService.class));
        assertEquals(0, PatientDb.getInstance().getPendingPatAppoReqauetCount());
        assertEquals(before + 1, store("phr").stream().filter(p -> p.get("patId").getAsString().equals("P2")).count());
        // Status 0 in the finish broadcast marks a successful upload.
        assertEquals(0, lastBroadcast(AppointmentSyncService.ACTION_PATIENT_APPOS_SYNC_FINISHED).getIntExtra("status", -1));
    }

    @Test
    public void chatListOfflineKeepsStoredChatsAndNoCreditRefusesConsult() throws Exception {
        MainActivity main = mainWithPatients(USER);
        shadowOf(main).clickMenuItem(R.id.chats);
        ChatListActivity chats = next(ChatListActivity.class);
        ListView list = chats.findViewById(R.id.lstChats);
        waitUntil(() -> texts(list, R.id.patient).contains("Anil Varghese"));
        int shown = list.getAdapter().getCount();

        // Clearing the active network makes the app see no connection. Refresh then shows a toast
        // and leaves the stored chats in the list.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(chats).clickMenuItem(R.id.refresh);
        assertEquals("Network is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, list.getAdapter().getCount());

        int row = texts(list, R.id.patient).indexOf("Anil Varghese");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(chats).clickMenuItem(R.id.consult_list);
        idle(20);
        // The no-credit flag is set after the history pane is open, so only the new-consultation
        // button is refused: it shows a toast and starts no activity.
        LocalStorage.getInstance().setNoCredit(true);
        chats.findViewById(R.id.PatientHistoryViewContainer).findViewById(R.id.btnNew).performClick();
        assertEquals("Not enough credit available for doing consultation", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- G2 token display

    @Test
    public void tokenDisplayCastsTodaysArrivedTokensWithItsSettings() throws Exception {
        // A nanoTime suffix gives a user name no earlier test has registered, so this doctor
        // starts with no slots or appointments.
        String[] d = newDoctor("token" + System.nanoTime());
        // Three slots from midnight to three minutes past, valid today and on every weekday,
        // numbered from token 1 with appointment type N.
        api("doctorMakeSlots/", d[3], o("docId", d[1], "docName", "Dr. Token", "docSpeciality", "ENT", "hospId", d[2], "appoType", "N",
                "timeFrom", today(0, 0), "timeTo", today(0, 3), "dayFrom", today(0, 0), "dayTo", today(0, 0), "slots", 3, "startToken", 1,
                "weekDays", new int[]{1, 1, 1, 1, 1, 1, 1}, "visibleToPatients", true, "consFees", 100));
        String[] names = {"Ravi Arrived", "Sita Arrived", "Gopal Booked"};
        // Books one slot for each of the three names. The first two patients are marked arrived at
        // 00:05 and 00:06; the third stays only booked.
        for (int k = 0; k < 3; k++) {
            JsonObject slot = api("patientRegisterSlot/", d[3], o("docId", d[1], "hospId", d[2], "patId", "TP" + k, "patName", names[k],
                    "day", today(0, 0), "dayTime", today(0, 0))).getAsJsonObject("slot");
            if (k < 2) api("patientSetArrivalStatus/", d[3], o("slotId", slot.get("_id").getAsString(), "status", "arrived",
                    "arrivalTime", today(0, 5 + k)));
        }
        startAndLogIn(d[0], PASSWORD);
        MainActivity main = next(MainActivity.class);
        // Waits until the login sync has stored exactly the two arrived appointments as
        // token-display rows. The cursor is closed by try-with-resources on every poll.
        waitUntil(() -> {
            try (Cursor c = PatientDb.getInstance().getAppoForTokenDisplay()) {
                return c.getCount() == 2;
            }
        });
        shadowOf(main).clickMenuItem(R.id.tokenDisplay);
        TokenDisplayActivity tokens = next(TokenDisplayActivity.class);
        // Before casting, the local list shows only the welcome line, not the tokens.
        assertEquals(Arrays.asList("Welcome to Alvenix Token Display Service."), texts(tokens.findViewById(R.id.lstToken), R.id.doctor));

        // Settings: bigger text, one row, no patient names.
        shadowOf(tokens).clickMenuItem(R.id.token_display_setting);
        // The settings dialog is a support-library AlertDialog; its positive button saves the text
        // size, row count and name choice to LocalStorage.
        Dialog settings = ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.txtsize_val)).setText("30");
        ((EditText) settings.findViewById(R.id.row_count_val)).setText("1");
        ((CheckBox) settings.findViewById(R.id.chk_pat_name)).setChecked(false);
        ((android.support.v7.app.AlertDialog) settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        assertEquals(30, LocalStorage.getInstance().getTokenDisplayTextSize());
        assertEquals(1, LocalStorage.getInstance().getTokenDisplayRows());

        // Cast to the display: the route chosen in the menu's route picker starts the presentation.
        Toolbar bar = tokens.findViewById(R.id.toolbar);
        // Opening the media route item shows the route picker, where entry 1 is the cast display
        // route.
        bar.getMenu().performIdentifierAction(R.id.media_route_menu_item, 0);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cast display", picker.getListView().getAdapter().getItem(1));
        shadowOf(picker).clickOnItem(1);
        idle(20);
        // Choosing the route starts the remote display service, which shows a CastPresentation
        // dialog listing the tokens.
        assertNotNull(CastRemoteDisplayLocalService.getInstance());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof CastPresentation);
        ListView remote = shown.findViewById(R.id.lstTokenRemote);
        // The doctor's name appears upper-cased on the remote display.
        assertEquals(Arrays.asList("DR. TOKEN"), texts(remote, R.id.remdoctor));
        TextView token = remote.getAdapter().getView(0, null, remote).findViewById(R.id.remtoken1);
        // Only the two arrived patients' tokens are listed, each the appointment type followed by
        // a three-digit number; the booked-only patient is left out, and with names turned off
        // only tokens appear.
        assertEquals("Token\nN001\t\t\nN002\t\t", token.getText().toString());
        assertEquals(35f, token.getTextSize(), 0.1f);
    }

    // ---- G3 push

    @Test
    public void newPushTokenIsSentToServer() throws Exception {
        startAndLogIn(USER, PASSWORD);
        next(MainActivity.class);
        // Starting the instance ID service makes the app read the current push token and send it
        // to the server for the logged-in user.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is stored in LocalStorage once the server call completes, so the test waits
        // for it before checking the server's fcm collection.
        waitUntil(() -> token.equals(LocalStorage.getInstance().getFcmToken()));
        assertTrue(store("fcm").stream().anyMatch(f -> f.get("user").getAsString().equals(USER) && f.get("fcmId").getAsString().equals(token)));
    }

    /** Delivers a push message with a notification and the given data; returns the intent its notification opens. */
    private Intent push(String... data) {
        // The gcm.notification title and body extras make the messaging service post a
        // notification.
        Intent message = new Intent().putExtra("gcm.notification.title", "Alvenix").putExtra("gcm.notification.body", "New message");
        // Data arrives as key/value pairs, so an odd count of arguments throws an index exception.
        for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        // The notification with id 0 is read after each push.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("New message", shadowOf(n).getContentText().toString());
        // The saved intent is the one the notification's PendingIntent would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessageNotificationOpensChatListOrMainScreen() throws Exception {
        startAndLogIn(USER, PASSWORD);
        next(MainActivity.class);
        // Only dest CHAT routes to the chat list, carrying the chatId. BOOKING, no data, or a
        // chatId without dest open the main screen instead.
        Intent chat = push("dest", "CHAT", "chatId", "C1");
        assertEquals(ChatListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("C1", chat.getStringExtra("chatId"));
        assertEquals(MainActivity.class.getName(), push("dest", "BOOKING").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), push().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), push("chatId", "C1").getComponent().getClassName());
        // A newer chat message opens its own chat.
        assertEquals("C2", push("dest", "CHAT", "chatId", "C2").getStringExtra("chatId"));

        // Tapping the chat notification opens the chat list.
        push("dest", "CHAT", "chatId", "C1");
        // Sending the PendingIntent starts the activity as a tap would, and the chat list then
        // loads its rows.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).contentIntent.send();
        ChatListActivity chats = next(ChatListActivity.class);
        waitUntil(() -> chats.<ListView>findViewById(R.id.lstChats).getAdapter().getCount() > 0);
    }

    // ---- G4 background sync

    @Test
    public void patientSyncPagesDoctorsPatientsIntoLocalDb() throws Exception {
        String[] d = newDoctor("pages" + System.nanoTime());
        // 301 patients is one more than a page of 300, so paging needs a second request.
        for (int k = 0; k < 301; k++)
            api("patientSave/", d[3], o("name", "Paged Patient " + k, "phone", "77" + k, "hospital", o("hospId", d[2], "name", d[0] + " Clinic")));
        startAndLogIn(d[0], PASSWORD);
        next(MainActivity.class);
        // The first page of 300, the rest, then the changes since the first page.
        assertEquals(3, runService(PatientSyncService.class));
        assertEquals(301, PatientDb.getInstance().getPatientsCount());
        // A stored skip of -1 marks paging as finished for this doctor, and a sync time is kept
        // for the next change query.
        assertEquals(-1, LocalStorage.getInstance().getLastPatientsSkip(d[1]));
        assertFalse(LocalStorage.getInstance().getPatientsSyncTime(d[1]).isEmpty());
    }

    @Test
    public void appointmentSyncKeepsConsultationWithoutCreditAndRetries() throws Exception {
        String[] d = newDoctor("credit" + System.nanoTime());
        // Moves credit off the hospital so the upload below is refused.
        api("hospitalTransferCredit/", d[3], o("hospId", d[2], "patPhone", "9900000001", "amount", 100));
        startAndLogIn(d[0], PASSWORD);
        next(MainActivity.class);
        Calendar now = Calendar.getInstance();
        JsonObject req = o("patId", "GP1", "patName", "Grace Pending", "docId", d[1], "hospId", d[2], "consultedTime", APP_DATE.format(now.getTime()),
                "dayTime", APP_DATE.format(now.getTime()), "day", now.get(Calendar.DATE), "month", now.get(Calendar.MONTH), "year", now.get(Calendar.YEAR));
        JsonArray pending = new JsonArray();
        pending.add(req);
        // Writes the pending consultation straight into the local database, as a confirmed
        // consultation would, without going through the screens.
        PatientDb.getInstance().updatePatAppo("GP1", d[1], d[2], req.toString(), now.getTime(), pending.toString());

        Intent start = new Intent(app, AppointmentSyncService.class).putExtra("action", AppointmentSyncService.SYNC_PENDING_PATIENT_APPOS);
        app.startService(start);
        assertEquals(1, runService(AppointmentSyncService.class));
        Intent failed = lastBroadcast(AppointmentSyncService.ACTION_PATIENT_APPOS_SYNC_FINISHED);
        // Status 1 with error code 9000 reports the refused upload; the no-credit flag is raised
        // and the request stays pending.
        assertEquals(1, failed.getIntExtra("status", -1));
        assertEquals(9000, failed.getIntExtra("errCode", -1));
        assertTrue(LocalStorage.getInstance().isMoCredit());
        assertEquals(1, PatientDb.getInstance().getPendingPatAppoReqauetCount());
        // A retry alarm is scheduled more than 100 seconds ahead.
        ShadowAlarmManager.ScheduledAlarm retry = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertTrue(retry.getTriggerAtMs() > System.currentTimeMillis() + 100000);

        // Credit back on the hospital; the retry uploads the consultation.
        api("hospitalTransferCredit/", d[3], o("hospId", d[2], "patPhone", "9900000001", "amount", -200));
        // Firing the alarm's PendingIntent queues the appointment service again, which this time
        // uploads the request and clears the no-credit flag.
        retry.operation.send();
        assertEquals(1, runService(AppointmentSyncService.class));
        assertEquals(0, PatientDb.getInstance().getPendingPatAppoReqauetCount());
        assertEquals(199, LocalStorage.getInstance().getCredit());
        assertFalse(LocalStorage.getInstance().isMoCredit());
        assertTrue(store("phr").stream().anyMatch(p -> p.get("patId").getAsString().equals("GP1")));
    }

    @Test
    public void drugAndLabTestSyncActionsReachServerAndTables() throws Exception {
        String[] d = newDoctor("drugs" + System.nanoTime());
        api("observationAddData/", d[3], o("docId", d[1], "obs", "Throat congested"));
        api("drugAddData/", d[3], o("docId", d[1], "refName", "TONSIL KIT", "drugs", new Object[]{o("name", "AZITHROMYCIN 500MG")}));
        String patId = "LP" + System.nanoTime();
        api("patientLabTestAddData/", d[3], o("patId", patId, "docId", d[1], "hospId", d[2], "labId", d[2], "testName", "CBC",
                "tests", new Object[]{o("param", "Haemoglobin", "unit", "g/dL", "value", "13.1")}));
        startAndLogIn(d[0], PASSWORD);
        MainActivity main = next(MainActivity.class);

        // The main screen's template download fills the empty tables.
        assertEquals(1, runService(DrugSyncService.class));
        // A partial name finds the stored drug reference, so the lookup matches on part of the
        // name.
        waitUntil(() -> PatientDb.getInstance().getObservations("").contains("Throat congested")
                && PatientDb.getInstance().getDrugDetails("TONSIL").size() == 1);

        DrugRef kit = new DrugRef();
        kit.setRefName("COLD KIT");
        DrugDetails drug = new DrugDetails();
        drug.setName("CETIRIZINE SYRUP");
        kit.setDrugs(new ArrayList<>(Arrays.asList(drug)));
        // ADD_DRUG sends the whole reference, with its drug list, to the server as an intent
        // extra.
        app.startService(new Intent(app, DrugSyncService.class).putExtra("action", DrugSyncService.ADD_DRUG).putExtra(DrugSyncService.DRUG_DETAILS, kit));
        runService(DrugSyncService.class);
        // The reference is saved under this doctor, and its drug also appears in the shared
        // medicines collection, which is checked without a doctor.
        waitUntil(() -> serverHas("drugs", "refName", "COLD KIT", d[1]) && serverHas("medicines", "medicineName", "CETIRIZINE SYRUP", null));
        // DELETE_DRUG with the same reference removes it from the server's drugs collection.
        app.startService(new Intent(app, DrugSyncService.class).putExtra("action", DrugSyncService.DELETE_DRUG).putExtra(DrugSyncService.DRUG_DETAILS, kit));
        runService(DrugSyncService.class);
        waitUntil(() -> !serverHas("drugs", "refName", "COLD KIT", d[1]));

        // The patient's lab tests into the local table, and the doctor's remark back to the server.
        Patient patient = new Patient();
        // Only the id is set on the patient made current in LocalStorage.
        patient.setId(patId);
        LocalStorage.getInstance().setPatient(patient);
        Utils.syncLabTestData(main);
        // syncLabTestData queues one lab test intent, which stores the patient's server tests in
        // the local table.
        assertEquals(1, runService(PatientLabTestSyncService.class));
        List<PatientLabTestRef> tests = PatientDb.getInstance().getPatLabTests(patId);
        assertEquals("CBC", tests.get(0).getTestName());
        tests.get(0).setDocRemarks("Repeat in a week");
        // The edited remark goes back through a second queued intent and reaches the server's
        // labTests collection.
        Utils.updateLabTestServer(main, tests.get(0));
        assertEquals(1, runService(PatientLabTestSyncService.class));
        assertTrue(serverHas("labTests", "docRemarks", "Repeat in a week", null));
    }

    /** Does the server hold a record of the collection with that value (and, if given, that doctor)? */
    static boolean serverHas(String collection, String key, String value, String docId) {
        try {
            return store(collection).stream().anyMatch(r -> r.has(key) && r.get(key).getAsString().equals(value)
                    && (docId == null || r.has("docId") && r.get("docId").getAsString().equals(docId)));
        } catch (Exception e) {
            // The checked exception from store is rethrown unchecked so this can run inside
            // waitUntil lambdas.
            throw new RuntimeException(e);
        }
    }

    /**
     * Stops the remote display service and selects the default route, so a cast started by one
     * test does not carry into the next.
     */
    @After
    public void endCasting() {
        CastRemoteDisplayLocalService.stopService();
        MediaRouter router = MediaRouter.getInstance(app);
        router.selectRoute(router.getDefaultRoute());
    }
}
