// Stand-in for the Status of Google Play services, as Google Cast (play-services-cast) reports it: Cast cannot be had here (the served Cast builds on AndroidX).
package com.google.android.gms.common.api;

public class Status {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
