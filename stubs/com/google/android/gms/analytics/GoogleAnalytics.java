// Stand-in for Google Analytics (play-services-analytics): the library cannot be had here, so hits go nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker() {
        return new Tracker();
    }

    public void dispatchLocalHits() {
    }
}
