/*
 * Listens for connectivity changes and, once a network is connected, redraws both weather widgets.
 * registerNetworkReceiver registers a receiver with the given context at most once in a row for
 * that context.
 */
package com.elbelix.launcher.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elbelix.launcher.widget.weather.WeatherClockWidget42;
import com.elbelix.launcher.widget.weather.WeatherWidget44;

// Redraws the weather widgets when the network comes back, which loads weather that has gone stale.
public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * The context last registered with; a repeat call with the same context returns early instead
     * of adding a second receiver.
     */
    private static Context registeredOn;

    public static synchronized void registerNetworkReceiver(Context context) {
        if (registeredOn == context) {
            return;
        }
        registeredOn = context;
        context.registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getActiveNetworkInfo gives null when no network is active, so the null check comes
        // before isConnected.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            WeatherWidget44.redrawWidgets(context);
            WeatherClockWidget42.redrawWidgets(context);
        }
    }
}
