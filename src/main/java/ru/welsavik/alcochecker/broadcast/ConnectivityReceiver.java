/*
 * One broadcast in, one flag write out; the receiver keeps no state of its own.
 */
package ru.welsavik.alcochecker.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Hands each connectivity change on to NetworkMonitor's flag.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // EXTRA_NO_CONNECTIVITY is true only when every network is gone. A broadcast without that
        // extra reads as false, so the flag is set to connected.
        NetworkMonitor.getInstance(context)
                .setConnected(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
    }
}
