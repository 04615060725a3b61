package com.alvenix.doctor;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.android.volley.RequestQueue;
import com.alvenix.doctor.splash.SplashActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ClinicServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would under Robolectric (MyApplication from the manifest, activities as started) against
 * the stand-in clinic server, which listens on one loopback port for the whole JVM: NetworkConstants reads the
 * server address once, as in a real process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String USER = "doctor1", PASSWORD = "secret1";
    protected static ClinicServer server;
    protected Application app;
    /** The activities that next() brought up, to move them through their lifecycle as Android would. */
    protected final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            server = new ClinicServer(0);
            server.start();
        }
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("GET_IP_ADDRESS_BASE", "http://127.0.0.1:" + server.getPort() + "/api/v2.0/").commit();
        NetworkConstants.urlMap.size();
    }

    /** A new process for the next test: the app's singletons are made again by MyApplication. */
    @After
    public void endProcess() throws Exception {
        if (NetworkManager.getInstance() != null) {
            Field q = NetworkManager.class.getDeclaredField("mRequestQueue");
            q.setAccessible(true);
            RequestQueue queue = (RequestQueue) q.get(NetworkManager.getInstance());
            queue.cancelAll(request -> true);
            queue.stop();
        }
        String[] singletons = {"engine.LocalStorage", "engine.drug.PatientDb", "engine.net.NetworkManager",
                "engine.RegistrationManager", "engine.AppointmentManager", "engine.DrugManager", "engine.UserProfileManager",
                "engine.StatsManager", "engine.LabManager", "engine.ChatManager", "engine.GATrackers",
                "InPatient.engine.manage.IPServiceTypeManager", "InPatient.engine.db.IPPatientDb",
                "InPatient.engine.manage.IPManager", "InPatient.engine.phr.IPPhrTemplateManager",
                "InPatient.engine.phr.IPPhrManager", "android.support.v4.content.LocalBroadcastManager"};
        for (String name : singletons) {
            Class<?> c = Class.forName(name.startsWith("android") ? name : "com.alvenix.doctor." + name);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there), at most 10 s. */
    protected static void waitUntil(BooleanSupplier done) {
        boolean ok = false;
        for (int i = 0; i < 1000 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out", ok);
    }

    /** Lets the app run (main looper and network) for the given time. */
    protected static void idle(long millis) {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits for the activity that the app starts next and brings it up as Android would. */
    protected <T extends Activity> T next(Class<T> type) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue("started " + started[0].getComponent(), started[0].getComponent().getClassName().equals(type.getName()));
        ActivityController<T> c = Robolectric.buildActivity(type, started[0]).setup();
        controllers.put(c.get(), c);
        return c.get();
    }

    /** From the program's start to the screen after a log-in typed into RegistrationActivity. */
    protected Activity startAndLogIn(String user, String password) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity reg = next(com.alvenix.doctor.splash.RegistrationActivity.class);
        ((EditText) reg.findViewById(R.id.loginUser)).setText(user);
        ((EditText) reg.findViewById(R.id.loginPassword)).setText(password);
        reg.findViewById(R.id.btnLogin).performClick();
        return reg;
    }

    /** Calls the stand-in server's HTTP API with this token (null: none); body null: GET, else POST; error replies too. */
    protected static JsonObject api(String path, String token, JsonObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api/v2.0/" + path).openConnection();
            if (token != null) c.setRequestProperty("x-access-token", token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A JSON object of pairs of key and value. */
    protected static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], new Gson().toJsonTree(kv[i + 1]));
        return o;
    }

    /** Runs a started intent as Android would: a new service, onHandleIntent on a thread of its own; returns the thread. */
    protected static Thread handleIntent(Class<? extends IntentService> type, Intent intent) throws Exception {
        IntentService s = Robolectric.buildService(type, intent).create().get();
        Method m = type.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        Thread t = new Thread(() -> {
            try {
                m.invoke(s, intent);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        return t;
    }

    /** Runs the started intents of this service class one after another while the main looper runs; others are dropped. */
    protected void runServices(Class<? extends IntentService> type) throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (!i.getComponent().getClassName().equals(type.getName())) continue;
            Thread t = handleIntent(type, i);
            waitUntil(() -> !t.isAlive());
        }
    }

    /** Keeps the WebView that HTMLPrinter loads (base URL of the app's assets); for @Config(shadows = ...). */
    @Implements(WebView.class)
    public static class PrintedWebView extends ShadowWebView {
        public static WebView last;
        @RealObject WebView real;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            if ("file:///android_asset/".equals(baseUrl)) last = real;
        }
    }

    /** The HTML the last print handed to HTMLPrinter (shadow PrintedWebView); its page load starts the print job. */
    protected static String printed() {
        WebView w = PrintedWebView.last;
        shadowOf(w).getWebViewClient().onPageFinished(w, "file:///android_asset/");
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }
}
