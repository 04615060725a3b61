// Stand-in for Google Cast (play-services-cast): it cannot be had here (the served Cast builds on AndroidX), so the Cast display is a display of this device.
package com.google.android.gms.cast;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

public class CastPresentation extends Presentation {
    public CastPresentation(Context context, Display display) {
        super(context, display);
    }
}
