/*
 * A sticky service registers a connectivity receiver in onCreate and unregisters it in onDestroy.
 * That pairing keeps the registration from outliving the service. The receiver only logs whether
 * an active, connected network exists.
 */
package com.iflytek.cloud.im.core.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.core.util.NetworkUtil;

/**
 * Started by ImClientCore with the action "NetworkStateChangeService": watches connectivity
 * changes and logs them. Reconnecting is ConnectionManager's job.
 */
public class NetworkStateChangeService extends Service {

    private static final String TAG = "NetworkStateChangeService";

    /**
     * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogDebug.d(TAG, "network available = " + NetworkUtil.isNetworkAvailable(context));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, so watching
        // resumes. The intent is unused here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }
}
