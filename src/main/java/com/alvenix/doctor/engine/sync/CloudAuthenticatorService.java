package com.alvenix.doctor.engine.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound service that hands the framework the authenticator's binder.
 */
public class CloudAuthenticatorService extends Service
{
    // Instance field that stores the authenticator object
    private CloudAuthenticator mAuthenticator;

    @Override
    public void onCreate()
    {
        // Create a new authenticator object
        mAuthenticator = new CloudAuthenticator(this);
    }

    /**
     * onCreate always runs before onBind, so mAuthenticator is set here.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Return authenticator's IBinder
        return mAuthenticator.getIBinder();
    }
}
