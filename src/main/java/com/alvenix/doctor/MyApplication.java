/*
 * Sets up the app's singletons when the process starts and offers Google Analytics helpers that
 * send screen views, non-fatal exceptions and events through the APP tracker. onCreate runs before
 * any activity, so everything it initialises is ready for screens that use LocalStorage or the
 * managers. A separate helper copies a named database file from the app's private databases
 * directory to the root of external storage.
 */
package com.alvenix.doctor;

import android.os.Environment;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.InPatient.engine.manage.IPManager;
import com.alvenix.doctor.InPatient.engine.manage.IPServiceTypeManager;
import com.alvenix.doctor.InPatient.engine.phr.IPPhrManager;
import com.alvenix.doctor.InPatient.engine.phr.IPPhrTemplateManager;
import com.alvenix.doctor.engine.AppointmentManager;
import com.alvenix.doctor.engine.ChatManager;
import com.alvenix.doctor.engine.DrugManager;
import com.alvenix.doctor.engine.GATrackers;
import com.alvenix.doctor.engine.LabManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.RegistrationManager;
import com.alvenix.doctor.engine.StatsManager;
import com.alvenix.doctor.engine.UserProfileManager;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Main application class.
 */
public class MyApplication extends MultiDexApplication {
    @Override public void onCreate() {
        super.onCreate();

        LogUtils.d("Namaz","MyApplication:onCreate");

        // Each init receives the application context; this is the order in which the singletons
        // are created, with LocalStorage first and the in-patient modules last.
        LocalStorage.init(this);
        PatientDb.init(this);
        NetworkManager.init(this);
        RegistrationManager.init(this);
        AppointmentManager.init(this);
        DrugManager.init(this);
        UserProfileManager.init(this);
        StatsManager.init(this);
        LabManager.init(this);
        ChatManager.init(this);
        IPServiceTypeManager.init(this);
        GATrackers.initialize(this);
        // Fetches the APP tracker right after GATrackers is initialised; the returned tracker is
        // not kept.
        getGoogleAnalyticsTracker();

        IPPatientDb.init(this);
        IPManager.init(this);
        IPPhrTemplateManager.init(this);
        IPPhrManager.init(this);
    }

    /**
     * synchronized so that callers on different threads go through the GATrackers lookup one at a
     * time.
     */
    synchronized public Tracker getGoogleAnalyticsTracker() {

        //don't care what configuration you use. we are returning APP tracker
        return GATrackers.getInstance().get(GATrackers.Target.APP);

    }

    /***
     * Tracking screen view
     *
     * @param screenName screen name to be displayed on GA dashboard
     */
    public void trackScreenView(String screenName) {
        Tracker t = getGoogleAnalyticsTracker();

        // Set screen name.
        t.setScreenName(screenName);

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Asks Google Analytics to send queued hits now instead of waiting for the next scheduled
        // dispatch, so screen views go out straight away.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    /***
     * Tracking exception
     * @param e exception to be tracked
     */
    public void trackException(Exception e) {
        // A null exception is ignored and nothing is sent.
        if (e != null) {
            Tracker t = getGoogleAnalyticsTracker();

            t.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(
                            new StandardExceptionParser(this, null) // Context and optional collection of package names
                                    // to be used in reporting the exception.
                                    .getDescription(Thread.currentThread().getName(), // Current thread name.
                                            e))                    // The exception.
                    .setFatal(false)                                 // False indicates non-fatal exception.
                    .build());
        }
    }

    /***
     * Tracking event
     *
     * @param category event category
     * @param action event action
     * @param label event label
     */
    public void trackEvent(String category, String action, String label) {
        Tracker t = getGoogleAnalyticsTracker();

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * Copies the database to external storage as PatientDb.db whatever databaseName is, so each
     * export overwrites the previous one. For databaseName "x.db" the source is the data directory
     * joined with //data//<package>//databases//x.db; File collapses the doubled slashes into
     * single ones. Every failure, including I/O errors, is only logged.
     */
    public void exportDatabse(String databaseName) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // Needs write access to external storage; otherwise it logs and copies nothing.
            if (sd.canWrite()) {
                String currentDBPath = "//data//" + getPackageName() + "//databases//" + databaseName;
                String backupDBPath = "PatientDb.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    LogUtils.d("Namaz", "DB file found: copying to sd card");
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    // The output channel is opened inside the try whose finally closes the input,
                    // so src is closed even if opening the backup file fails; each channel is
                    // closed by its own finally.
                    try {
                        FileChannel dst = new FileOutputStream(backupDB).getChannel();
                        try {
                            // transferFrom copies src.size() bytes starting at position 0 of the
                            // destination, which is the whole database file.
                            dst.transferFrom(src, 0, src.size());
                        } finally {
                            dst.close();
                        }
                    } finally {
                        src.close();
                    }
                } else {
                    LogUtils.e("Namaz", "DB file not found!");
                }
            } else {
                LogUtils.e("Namaz", "Can not write sdcard");
            }
        } catch (Exception e) {
            LogUtils.e("Namaz", "Exception " + e);
        }
    }

}
