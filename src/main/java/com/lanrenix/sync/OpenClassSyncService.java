/*
 * Hosts the sync adapter for the system: onCreate builds it once, and onBind hands its binder to
 * each bind request, so binding relies on onCreate having already run.
 */
package com.lanrenix.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OpenClassSyncService extends Service {
    private OpenClassSyncAdapter mSyncAdapter = null;


    @Override
    public void onCreate() {
        mSyncAdapter = new OpenClassSyncAdapter(this, true);
    }
    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
