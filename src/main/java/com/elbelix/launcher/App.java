/*
 * Sets up the SharedPrefs singleton with this application when the process starts.
 */
package com.elbelix.launcher;

import android.app.Application;

import com.elbelix.launcher.util.SharedPrefs;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPrefs.init(this);
    }
}
