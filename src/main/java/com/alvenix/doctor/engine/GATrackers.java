package com.alvenix.doctor.engine;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app's analytics tracker. initialize must run before getInstance is used.
 */
public class GATrackers {
    public enum Target { APP }

    static GATrackers mInstance;

    private final Tracker mAppTracker;

    public synchronized static void initialize(Context context) {
        if (mInstance == null) {
            mInstance = new GATrackers(context);
        }
    }

    public static GATrackers getInstance() {
        return mInstance;
    }

    private GATrackers(Context context) {
        mAppTracker = GoogleAnalytics.getInstance(context).newTracker();
    }

    /**
     * APP is the only target.
     */
    public Tracker get(Target target) {
        return mAppTracker;
    }
}
