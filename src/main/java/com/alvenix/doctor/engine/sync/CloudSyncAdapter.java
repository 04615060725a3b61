/*
 * A sync adapter whose onPerformSync only writes a start and an end log line; it reads no data and
 * leaves the framework's syncResult argument untouched, so each sync reports no errors.
 */
package com.alvenix.doctor.engine.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.alvenix.doctor.engine.util.LogUtils;

public class CloudSyncAdapter extends AbstractThreadedSyncAdapter
{
    private static final String TAG = "Sync";
    private static final String AUTHORITY = "com.sportsteamkarma.provider";
    private static final String PREFIX = "content://" + AUTHORITY + "/";

    public CloudSyncAdapter(Context context, boolean autoInitialize)
    {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
    ContentProviderClient provider, SyncResult syncResult)
    {
        LogUtils.i(TAG, "starting sync");
        // This local SyncResult is separate from the syncResult argument; nothing written to it
        // reaches the framework.
        SyncResult result = new SyncResult();

        LogUtils.i(TAG, "done sync");
    }
}
