package com.elbelix.launcher.widget.weather;

import android.content.Context;

import com.elbelix.launcher.util.Utils;

import java.util.Locale;

public class CacheWeather {
    private static final String MY_LOCATION = "my_location";

    public static void saveMyLocation(Context context, double lat, double lon) {
        Utils.saveCacheFile(context, MY_LOCATION, String.format(Locale.US, "%.2f,%.2f", lat, lon));
    }

    // {lat, lon} of the device's last saved location, or null.
    public static String[] getMyLocation(Context context) {
        String location = Utils.getCacheFile(context, MY_LOCATION);
        return location == null ? null : location.split(",");
    }

    // The key of the saved location in the weather cache; empty when none is saved.
    public static String getMyLocationSumLatLon(Context context) {
        String[] location = getMyLocation(context);
        return location == null ? "" : location[0] + "_" + location[1];
    }
}
