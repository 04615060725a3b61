// Stand-in for Google Cast (play-services-cast): it cannot be had here (the served Cast builds on AndroidX), so the Cast display is a display of this device.
package com.google.android.gms.cast;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.view.Display;

import com.google.android.gms.common.api.Status;

/**
 * startService makes the service itself, at once, and shows its presentation on the first
 * presentation display, else on the default display. No notification is shown.
 */
public abstract class CastRemoteDisplayLocalService extends Service {
    private static CastRemoteDisplayLocalService sInstance;

    public static CastRemoteDisplayLocalService getInstance() {
        return sInstance;
    }

    public static void startService(Context context,
                                    Class<? extends CastRemoteDisplayLocalService> serviceClass,
                                    String applicationId,
                                    CastDevice device,
                                    NotificationSettings settings,
                                    Callbacks callbacks) {
        CastRemoteDisplayLocalService service;
        try {
            service = serviceClass.newInstance();
        } catch (ReflectiveOperationException e) {
            // 1: the service could not be made.
            callbacks.onRemoteDisplaySessionError(new Status(1));
            return;
        }
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        sInstance = service;
        callbacks.onServiceCreated(service);

        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        service.onCreatePresentation(displays.length > 0 ? displays[0] : dm.getDisplay(Display.DEFAULT_DISPLAY));
        callbacks.onRemoteDisplaySessionStarted(service);
    }

    public static void stopService() {
        if (sInstance != null) {
            sInstance.onDismissPresentation();
            sInstance.onDestroy();
            sInstance = null;
        }
    }

    public abstract void onCreatePresentation(Display display);

    public abstract void onDismissPresentation();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class NotificationSettings {
        public static class Builder {
            public Builder setNotificationPendingIntent(PendingIntent pendingIntent) {
                return this;
            }

            public NotificationSettings build() {
                return new NotificationSettings();
            }
        }
    }

    public interface Callbacks {
        void onServiceCreated(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionError(Status status);
    }
}
