package com.mivelin.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mivelin.app.App;

/**
 * Reports connectivity changes to App.onNetworkStatusChanged, which restarts pending uploads on
 * every reconnect.
 */
public class NetworkConnectivityListener {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            App.onNetworkStatusChanged(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        }
    };

    /**
     * Registers for CONNECTIVITY_ACTION on the given context for as long as it lives. The system
     * also delivers the current state once right after registering.
     */
    public void startListening(Context context) {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
