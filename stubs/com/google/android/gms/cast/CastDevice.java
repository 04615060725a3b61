// Stand-in for Google Cast (play-services-cast): it cannot be had here (the served Cast builds on AndroidX), so the Cast display is a display of this device.
package com.google.android.gms.cast;

import android.os.Bundle;

/**
 * The Cast display; a media route carries it in its extras under this class's name.
 */
public class CastDevice {
    public static CastDevice getFromBundle(Bundle extras) {
        return extras != null && extras.containsKey(CastDevice.class.getName()) ? new CastDevice() : null;
    }
}
