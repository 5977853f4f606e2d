/*
 * Sets up the ActiveAndroid database and starts listening for network changes when the process
 * starts.
 */
package ru.welsavik.alcochecker;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.activeandroid.ActiveAndroid;

import ru.welsavik.alcochecker.broadcast.ConnectivityReceiver;

public class AlcoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
        // Registered on the application context, so it stays registered for as long as the process
        // runs.
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
