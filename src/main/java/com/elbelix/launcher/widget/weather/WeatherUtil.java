/*
 * Finds the device's location, fetches current weather and forecast JSON for it from the weather
 * server, and keeps both in the cache directory. Cache files are named "weather_" or "forecast_"
 * plus the location key from CacheWeather. getCache reads them and can reject files older than
 * UPDATE_PERIOD. loadMyLocation checks that freshness before fetching, downloads on a background
 * thread, and then redraws both weather widgets on the main thread.
 */
package com.elbelix.launcher.widget.weather;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.elbelix.launcher.util.ResultListener;
import com.elbelix.launcher.util.SharedPrefs;
import com.elbelix.launcher.util.Utils;
import com.elbelix.launcher.widget.weather.obj.CurrentData;
import com.elbelix.launcher.widget.weather.obj.Forecast;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class WeatherUtil {
    // The widgets' update period: cached weather younger than this is fresh.
    private static final long UPDATE_PERIOD = 30 * 60 * 1000L;

    /**
     * With fresh set, a file last changed more than UPDATE_PERIOD ago gives null; without it, old
     * data is returned.
     */
    public static CurrentData getCurrentDataCache(Context context, String key, boolean fresh) {
        return getCache(context, "weather_" + key, fresh, CurrentData.class);
    }

    public static Forecast getForecastCache(Context context, String key, boolean fresh) {
        return getCache(context, "forecast_" + key, fresh, Forecast.class);
    }

    private static <T> T getCache(Context context, String name, boolean fresh, Class<T> type) {
        // A missing file has lastModified 0, so its age is huge and fresh lookups give null
        // without reading.
        if (fresh && System.currentTimeMillis() - new File(context.getCacheDir(), name).lastModified() > UPDATE_PERIOD) {
            return null;
        }
        try {
            // A missing file gives a null string, which Gson turns into null; bad JSON is also
            // null.
            return new Gson().fromJson(Utils.getCacheFile(context, name), type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    // The place name that the Geocoder gives, empty when it has none.
    public static String getAddressString(Context context, String lat, String lon) throws IOException {
        // Asks for a single result. A lat or lon that is not a number throws
        // NumberFormatException, and a Geocoder failure throws the IOException.
        List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(Double.parseDouble(lat), Double.parseDouble(lon), 1);
        if (addresses == null || addresses.isEmpty() || addresses.get(0).getLocality() == null) {
            return "";
        }
        return addresses.get(0).getLocality();
    }

    // Saves the device's last known location; when its weather is not fresh, fetches it, then redraws the widgets.
    public static void loadMyLocation(Context context, ResultListener onLocation, ResultListener onWeather) {
        Location location = getLastKnownLocation(context);
        if (location != null) {
            CacheWeather.saveMyLocation(context, location.getLatitude(), location.getLongitude());
        }
        // Reads the location back from the cache, so the last saved location is used when no new
        // fix is available; with none ever saved, neither callback runs.
        String[] myLocation = CacheWeather.getMyLocation(context);
        if (myLocation == null) {
            return;
        }
        // Called before the freshness check, so it runs even when no download follows.
        if (onLocation != null) {
            onLocation.onResult();
        }
        String key = CacheWeather.getMyLocationSumLatLon(context);
        // Both caches must be fresh to skip the download; in that case onWeather is not called.
        if (getCurrentDataCache(context, key, true) != null && getForecastCache(context, key, true) != null) {
            return;
        }
        // Builds, for example, "?lat=52.52&lon=13.40&units=metric" from the two-decimal saved
        // values.
        String query = "?lat=" + myLocation[0] + "&lon=" + myLocation[1] + "&units=metric";
        String server = SharedPrefs.getInstance().getWeatherServer();
        new Thread() {
            @Override
            public void run() {
                String current = Utils.readUrl(server + "weather" + query);
                // The forecast is asked for only after the current weather succeeds. Neither file
                // is written unless both arrived, so the two caches change together.
                String forecast = current == null ? null : Utils.readUrl(server + "forecast" + query);
                if (forecast == null) {
                    return;
                }
                Utils.saveCacheFile(context, "weather_" + key, current);
                Utils.saveCacheFile(context, "forecast_" + key, forecast);
                // Widgets are redrawn on the main thread after both files are saved, so they read
                // the new data.
                new Handler(Looper.getMainLooper()).post(() -> {
                    WeatherWidget44.redrawWidgets(context);
                    WeatherClockWidget42.redrawWidgets(context);
                    if (onWeather != null) {
                        onWeather.onResult();
                    }
                });
            }
        }.start();
    }

    private static Location getLastKnownLocation(Context context) {
        // Either fine or coarse permission is enough; with neither, no location is read.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the newest fix among the enabled providers by its time.
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }
}
