// Stand-in for Google Analytics (play-services-analytics): the library cannot be had here, so hits go nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {
    public StandardExceptionParser(Context context, Collection<String> packages) {
    }

    public String getDescription(String threadName, Throwable t) {
        return t + " (@" + threadName + ")";
    }
}
