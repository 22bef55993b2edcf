package com.elbelix.launcher;

import android.app.Activity;
import android.os.Bundle;

import com.melvitia.wowpigtheme.one.R;

public class MainActivity extends Activity {
    // A widget's code is CODE_APP + the number of its asset folder, e.g. "calendar_analog_0".
    public static final String CODE_APP = "calendar_analog_";

    /**
     * Shows activity_main; a tap on either weather widget reaches it through SplashActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
