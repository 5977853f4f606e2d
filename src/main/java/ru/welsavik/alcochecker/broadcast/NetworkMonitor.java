/*
 * Holds one process-wide flag for whether the device has a connected network. The flag is read
 * from ConnectivityManager only once, when getInstance first builds the instance. After that it
 * changes only through setConnected, and isConnected returns the last value set.
 */
package ru.welsavik.alcochecker.broadcast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor {

    private static NetworkMonitor instance = null;

    private boolean connected;

    /**
     * Only the Context from the first call is used; later calls ignore their argument.
     */
    public static NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor(context);
                }
            }
        }
        return instance;
    }

    private NetworkMonitor(Context context) {
        setConnected(checkNetwork(context));
    }

    public boolean isConnected() {
        return connected;
    }


    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    private boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that case counts as
        // disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
