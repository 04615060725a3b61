// Stand-in for Google Cast (play-services-cast): it cannot be had here (the served Cast builds on AndroidX), so the Cast display is a display of this device.
package com.google.android.gms.cast;

public class CastMediaControlIntent {
    /**
     * Every Cast category starts with categoryForCast("").
     */
    public static String categoryForCast(String applicationId) {
        return "cast:" + applicationId;
    }
}
