/*
 * Drives the doctor app's account screens in Robolectric against the local server held in server.
 * Each test starts at the splash or main screen, types into views and clicks, then checks both the
 * LocalStorage singleton and the server's own records. Helpers are layered: call posts JSON
 * through api; login and newDoctor build on call to create accounts directly on the server; logIn
 * and openChangePassword chain screens through next. Replies that arrive later are awaited with
 * waitUntil on a toast, a visibility or finishing before anything is asserted, and LocalStorage
 * state carries from one step of a test to the next.
 */
package com.alvenix.doctor.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.HospitalActivity;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.mainMenu.ChangePasswordActivity;
import com.alvenix.doctor.mainMenu.MainActivity;
import com.alvenix.doctor.mainMenu.UpdateDoctorActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A1-A8: start, log-in, registration, server address, password, profile, hospital, session expiry. */
public class AccountJobsTest extends AppTestBase {

    /** Calls the stand-in's HTTP API as the app does (POST, JSON, token header) and returns its reply. */
    private static JsonObject call(String path, String json, String token) {
        // The JSON text is parsed before api is called, so malformed text throws from JsonParser
        // and no request is sent.
        return api(path, token, JsonParser.parseString(json).getAsJsonObject());
    }

    private static JsonObject login(String user, String password) throws IOException {
        // User and password are concatenated into the body as they are, and no token is passed.
        // The whole reply is returned so callers can read status, token and data.docId from it.
        return call("login/", "{\"user\":\"" + user + "\",\"password\":\"" + password + "\",\"app\":\"doctor\"}", null);
    }

    /** A doctor of this test's own with one hospital, made on the stand-in; returns the user name. */
    private static String newDoctor(String password) throws IOException {
        // System.nanoTime gives each call a new user name, so repeated runs never re-register a
        // name the server already holds; registeredDoctorCanLogIn shows that a second registration
        // of the same user is refused.
        String user = "acct" + System.nanoTime() + "@test";
        call("doctorRegister/", "{\"user\":\"" + user + "\",\"password\":\"" + password + "\",\"name\":\"Dr. Own\",\"location\":\"Kochi\"}", null);
        // Registering returns no token, so the new doctor logs in to get the token and docId that
        // hospitalRegister needs as header and query parameter.
        JsonObject in = login(user, password);
        call("hospitalRegister/?docId=" + in.getAsJsonObject("data").get("docId").getAsString(),
                "{\"name\":\"Own Clinic\",\"location\":\"Kochi\"}", in.get("token").getAsString());
        // The doctor now has exactly one hospital, which is why addedHospitalIsListed expects its
        // new hospital at index 1 and a list count of 2.
        return user;
    }

    private static JsonObject serverDoctor(String docId) throws IOException {
        // The token is read from LocalStorage, so the app must be logged in first; only the data
        // object of the reply is returned.
        return call("doctorOne/", "{\"docId\":\"" + docId + "\",\"lastSyncTime\":\"2000-01-01T00:00:00.000Z\"}",
                LocalStorage.getInstance().getToken()).getAsJsonObject("data");
    }

    private MainActivity logIn(String user, String password) {
        startAndLogIn(user, password);
        return next(MainActivity.class);
    }

    /**
     * The cast is unchecked, so an id whose view is not an EditText throws ClassCastException.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        // Takes any root view, so it works on an activity's decor view and on a list row built by
        // an adapter.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsVersionLogsInAndRestartsIntoMain() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version 1.3.65", text(splash.getWindow().getDecorView(), R.id.version));
        RegistrationActivity reg = next(RegistrationActivity.class);
        type(reg, R.id.loginUser, USER);
        type(reg, R.id.loginPassword, PASSWORD);
        reg.findViewById(R.id.btnLogin).performClick();
        next(MainActivity.class);
        LocalStorage ls = LocalStorage.getInstance();
        assertEquals("D1", ls.getDoctor().getDocId());
        assertEquals("H1", ls.getDoctorsHospital().getHospId());
        assertEquals(USER, ls.getUserId());
        assertFalse(ls.getToken().isEmpty());

        // Next start with a token and a stale doctor: the doctor is refreshed (35), then the main screen opens.
        String name = ls.getDoctor().getName();
        // The pattern matches the lastUpdated text written below, so fromJson can read the edited
        // tree back into a Doctor.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        JsonObject stale = gson.toJsonTree(ls.getDoctor()).getAsJsonObject();
        // Name and lastUpdated are changed in the JSON tree and stored back, so the assertion
        // after the restart fails unless the splash screen fetched the doctor again from the
        // server.
        stale.addProperty("name", "stale");
        stale.addProperty("lastUpdated", "2000-01-01T00:00:00.000Z");
        ls.setDoctor(gson.fromJson(stale, Doctor.class));
        // This time the token is already stored, so the splash screen goes to MainActivity rather
        // than RegistrationActivity.
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(MainActivity.class);
        assertEquals(name, ls.getDoctor().getName());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() {
        Activity reg = startAndLogIn(USER, "wrong");
        waitUntil(() -> ShadowToast.showedToast("Wrong user id or password"));
        assertFalse(reg.isFinishing());
        // No activity was started after the refused log-in, so the registration screen is still
        // the current one.
        assertNull(shadowOf(app).getNextStartedActivity());
        // A token that was never set reads null here, whereas the ended session in
        // unknownTokenEndsSessionAtRegistration leaves an empty string.
        assertNull(LocalStorage.getInstance().getToken());
        assertEquals(USER, LocalStorage.getInstance().getLoginName());
    }

    @Test
    public void registeredDoctorCanLogIn() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        RegistrationActivity reg = next(RegistrationActivity.class);
        reg.findViewById(R.id.btnSignUp).performClick();
        assertEquals(View.VISIBLE, reg.findViewById(R.id.registerContainer).getVisibility());
        String user = "reg" + System.nanoTime() + "@test";
        type(reg, R.id.reg_name, "Dr. New Joiner");
        type(reg, R.id.email, user);
        type(reg, R.id.reg_phone, "9811111111");
        type(reg, R.id.password, "joinpw");
        // The confirmation is deliberately different from the password.
        type(reg, R.id.cpassword, "joinpx");
        type(reg, R.id.academic, "MBBS");
        type(reg, R.id.regnNo, "TC-99");
        reg.findViewById(R.id.btnRegister).performClick();
        // Asserted without waiting, so the mismatch check happens in the app before any request is
        // sent, and the form stays open.
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.registerContainer).getVisibility());
        type(reg, R.id.cpassword, "joinpw");
        reg.findViewById(R.id.btnRegister).performClick();
        // Success needs the server's reply, so the test waits until the log-in container (its id
        // is spelled this way) is shown again.
        waitUntil(() -> reg.findViewById(R.id.loginConainer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, reg.findViewById(R.id.registerContainer).getVisibility());

        // The same user again: the server refuses and its error is shown.
        reg.findViewById(R.id.btnRegister).performClick();
        // The form still holds the same user, so this click sends the same registration again.
        // Only the message's prefix is checked, because the rest comes from the server.
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Error regsitering doctor details:"));

        type(reg, R.id.loginUser, user);
        type(reg, R.id.loginPassword, "joinpw");
        reg.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> reg.isFinishing());
        // The log-in runs inside RegistrationActivity, which finishes and starts MainActivity once
        // the server replies.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Doctor d = LocalStorage.getInstance().getDoctor();
        assertEquals(user, d.getUser());
        assertEquals("Dr. New Joiner", d.getName());
        assertEquals("MBBS", d.getAcademic());
    }

    /** Presses OK on the address dialog; the app's System.exit is refused so that the test goes on. */
    private static void okWithoutExit(AlertDialog dialog, String address) {
        ((EditText) shadowOf(dialog).getView()).setText(address);
        // While this manager is set, asking for any exitVM permission throws SecurityException, so
        // System.exit cannot end the JVM. All other permissions pass, and the two-argument
        // overload delegates so both checking paths refuse the exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
                if (p.getName().startsWith("exitVM")) throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(Permission p, Object context) {
                checkPermission(p);
            }
        });
        // The exception may come from the click itself or from idle, possibly wrapped, so the loop
        // walks getCause until it finds a SecurityException or the chain ends. Any other Throwable
        // is swallowed here and then fails the assertion below.
        boolean exited = false;
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(20);
        } catch (Throwable t) {
            for (; t != null && !exited; t = t.getCause()) exited = t instanceof SecurityException;
        } finally {
            // Cleared in finally, whether or not the click threw, so exits are allowed again
            // before the assertion runs.
            System.setSecurityManager(null);
        }
        assertTrue("System.exit reached", exited);
    }

    @Test
    public void serverAddressMenuStoresAddress() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        RegistrationActivity reg = next(RegistrationActivity.class);
        Toolbar bar = reg.findViewById(R.id.toolbar);
        // Item 0 of the toolbar menu opens the server-address dialog, prefilled with the address
        // shown next.
        reg.onOptionsItemSelected(bar.getMenu().getItem(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter IP Address", shadowOf(dialog).getTitle().toString());
        assertEquals("192.168.1.3:8000", ((EditText) shadowOf(dialog).getView()).getText().toString());
        // No address: back to the defaults.
        okWithoutExit(dialog, "");
        assertEquals("https://203.0.113.5/api/v2.0/", LocalStorage.getInstance().getIPAddress("BASE"));

        reg.onOptionsItemSelected(bar.getMenu().getItem(0));
        okWithoutExit(ShadowAlertDialog.getLatestAlertDialog(), "localhost:" + server.getPort());
        String base = "http://localhost:" + server.getPort() + "/api/v2.0/";
        assertEquals(base, LocalStorage.getInstance().getIPAddress("BASE"));
        assertEquals("http://localhost:" + server.getPort() + ":6666/", LocalStorage.getInstance().getIPAddress("CHAT"));

        // The first log-in of this user wipes the previous user's data, not the device's server address.
        type(reg, R.id.loginUser, USER);
        type(reg, R.id.loginPassword, PASSWORD);
        reg.findViewById(R.id.btnLogin).performClick();
        next(MainActivity.class);
        // Both addresses are asserted again after the log-in that wipes the previous user's data.
        assertEquals(base, LocalStorage.getInstance().getIPAddress("BASE"));
        assertEquals("http://localhost:" + server.getPort() + ":6666/", LocalStorage.getInstance().getIPAddress("CHAT"));
    }

    private ChangePasswordActivity openChangePassword(String user, String password) {
        shadowOf(logIn(user, password)).clickMenuItem(R.id.changePassword);
        ChangePasswordActivity a = next(ChangePasswordActivity.class);
        // The change-password screen shows the logged-in user in its email field.
        assertEquals(user, text(a.getWindow().getDecorView(), R.id.email));
        return a;
    }

    private static void changePassword(ChangePasswordActivity a, String current, String password, String confirm) {
        type(a, R.id.currentPassword, current);
        type(a, R.id.password, password);
        type(a, R.id.cpassword, confirm);
        // Save is a menu item rather than a button, hence clickMenuItem.
        shadowOf(a).clickMenuItem(R.id.save);
    }

    @Test
    public void changePasswordMakesNewOneWork() throws Exception {
        // A fresh account keeps the shared USER password unchanged for the other tests.
        String user = newDoctor("oldpw");
        ChangePasswordActivity a = openChangePassword(user, "oldpw");
        changePassword(a, "oldpw", "newpw", "newpw");
        waitUntil(a::isFinishing);
        assertEquals("Password changed. Logout and login to verify", ShadowToast.getTextOfLatestToast());
        // Both passwords are checked through the raw API rather than the app, so the result does
        // not depend on the app's stored session.
        assertEquals(8003, login(user, "oldpw").get("status").getAsInt());
        assertEquals(200, login(user, "newpw").get("status").getAsInt());
    }

    @Test
    public void changePasswordRefusesMismatchAndWrongCurrent() {
        ChangePasswordActivity a = openChangePassword(USER, PASSWORD);
        changePassword(a, PASSWORD, "x1", "x2");
        // Shown at once, so this check needs no server reply; the same message covers empty
        // fields.
        assertEquals("Empty data or Passwords do not match!", ShadowToast.getTextOfLatestToast());
        changePassword(a, "not-" + PASSWORD, "x1", "x1");
        // A wrong current password is only found out by the server, so the test waits for its
        // toast and the screen stays open.
        waitUntil(() -> "Changing password failed. Check current email/password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void updateProfileReachesServerAndRefreshes() throws Exception {
        MainActivity main = logIn(newDoctor("pw"), "pw");
        shadowOf(main).clickMenuItem(R.id.updateDoctor);
        UpdateDoctorActivity a = next(UpdateDoctorActivity.class);
        type(a, R.id.reg_name, "Dr. Renamed");
        type(a, R.id.academic, "MBBS, MS");
        type(a, R.id.reg_phone, "9822222222");
        // Row 0 is the single hospital that newDoctor registered.
        View row = ((ListView) a.findViewById(R.id.hospital_list)).getChildAt(0);
        ((EditText) row.findViewById(R.id.fees)).setText("320");
        ((EditText) row.findViewById(R.id.availability)).setText("Mon-Fri 10:00-12:00");
        shadowOf(a).clickMenuItem(R.id.save);
        waitUntil(() -> "Doctor profile updated!".equals(ShadowToast.getTextOfLatestToast()));

        Doctor d = LocalStorage.getInstance().getDoctor();
        assertEquals("Dr. Renamed", d.getName());
        // Fees are compared as floats with a delta of 0, so 320 must be stored exactly.
        assertEquals(320f, d.getHospitals().get(0).getFees(), 0);
        // The server's copy is read separately to prove the edit was sent and not only saved in
        // LocalStorage.
        JsonObject s = serverDoctor(d.getDocId());
        assertEquals("Dr. Renamed", s.get("name").getAsString());
        assertEquals("MBBS, MS", s.get("academic").getAsString());
        assertEquals("9822222222", s.get("phone").getAsString());
        JsonObject h = s.getAsJsonArray("hospitals").get(0).getAsJsonObject();
        assertEquals(320, h.get("fees").getAsInt());
        assertEquals("Mon-Fri 10:00-12:00", h.get("availability").getAsString());

        // Credit (45) of the doctor's hospital; the stand-in gives a new hospital 100.
        a.findViewById(R.id.btnRefresh).performClick();
        // The credit is stored first and the text view is checked only after the stored value
        // reaches 100.
        waitUntil(() -> LocalStorage.getInstance().getCredit() == 100);
        assertEquals("100", text(a.getWindow().getDecorView(), R.id.txtCredit));

        // A change made elsewhere comes in with the refresh (35).
        call("doctorUpdate/", "{\"docId\":\"" + d.getDocId() + "\",\"description\":\"Changed elsewhere\"}", LocalStorage.getInstance().getToken());
        // The refresh menu item fetches the doctor again, so the description written straight to
        // the server appears on screen.
        shadowOf(a).clickMenuItem(R.id.refresh);
        waitUntil(() -> text(a.getWindow().getDecorView(), R.id.desc).equals("Changed elsewhere"));
    }

    @Test
    public void addedHospitalIsListed() throws Exception {
        MainActivity main = logIn(newDoctor("pw"), "pw");
        shadowOf(main).clickMenuItem(R.id.hospital);
        HospitalActivity a = next(HospitalActivity.class);
        String name = "Clinic " + System.nanoTime();
        type(a, R.id.hospName, name);
        type(a, R.id.hospPhone1, "04840000009");
        type(a, R.id.addrLine1, "1 Beach Road");
        type(a, R.id.addrPlace, "Fort Kochi");
        type(a, R.id.addrPin, "682001");
        a.findViewById(R.id.btnRegister).performClick();
        waitUntil(a::isFinishing);
        assertEquals("Saved hospital!", ShadowToast.getTextOfLatestToast());
        // Index 1, because the hospital from newDoctor is at index 0.
        Doctor.Hospital added = LocalStorage.getInstance().getDoctor().getHospitals().get(1);
        assertEquals(name, added.getName());
        JsonObject h = call("hospital/", "{\"id\":\"" + added.getHospId() + "\"}", LocalStorage.getInstance().getToken()).getAsJsonObject("data");
        assertEquals("1 Beach Road", h.getAsJsonObject("address").get("line1").getAsString());

        shadowOf(main).clickMenuItem(R.id.updateDoctor);
        ListView list = next(UpdateDoctorActivity.class).findViewById(R.id.hospital_list);
        assertEquals(2, list.getAdapter().getCount());
        // getView builds the row straight from the adapter, so it does not depend on the list
        // having laid out its children.
        assertEquals(name, text(list.getAdapter().getView(1, null, list), R.id.hospital));
    }

    @Test
    public void unknownTokenEndsSessionAtRegistration() {
        MainActivity main = logIn(USER, PASSWORD);
        // The server does not know this token, so the refresh request fails.
        LocalStorage.getInstance().setToken("unknown-token");
        shadowOf(main).clickMenuItem(R.id.refresh);
        waitUntil(main::isFinishing);
        // Ending the session leaves the token empty rather than null, finishes MainActivity and
        // opens the registration screen.
        assertEquals("", LocalStorage.getInstance().getToken());
        next(RegistrationActivity.class);
    }
}
