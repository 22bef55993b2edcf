/*
 * A shared Robolectric base for the widget tests. It holds the application and the shadowed
 * AppWidgetManager that plays the launcher, seeds the cache files the widgets read, simulates the
 * device's GPS position, and places the two weather widget kinds. Tests check results only through
 * waitFor or settle. These idle the main looper over and over, with short real-time sleeps, so
 * that asynchronous work has time to land.
 */
package com.elbelix.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elbelix.launcher.util.Utils;
import com.elbelix.launcher.widget.weather.CacheWeather;
import com.elbelix.launcher.widget.weather.WeatherClockWidget42;
import com.elbelix.launcher.widget.weather.WeatherWidget44;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.melvitia.wowpigtheme.one.R;

// Places widgets as the launcher does, with the weather and config of stubs/data.
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * createWidget on this shadow makes a widget id for a provider class and layout, and
     * getViewFor returns the view drawn for that id.
     */
    protected final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));

    // Glide is one per process; each test has an Application of its own.
    @After
    public void tearDownGlide() {
        Glide.tearDown();
    }

    protected static String data(String path) {
        try {
            // The path is relative to the working directory, so tests must run from the directory
            // that holds stubs/data.
            return new String(Files.readAllBytes(Paths.get("stubs/data", path)), "UTF-8");
        } catch (IOException e) {
            // A missing data file fails the test as an assertion rather than as a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    // Hanoi's weather and forecast in the cache, for the saved location.
    protected void cacheWeather(String current, String forecast) {
        // saveMyLocation formats to two decimals, so the key read back is "21.03_105.85". This is
        // the same key the widgets use to find these files.
        CacheWeather.saveMyLocation(app, 21.03, 105.85);
        String key = CacheWeather.getMyLocationSumLatLon(app);
        // Empty strings are written as given, which the no-data test relies on.
        Utils.saveCacheFile(app, "weather_" + key, current);
        Utils.saveCacheFile(app, "forecast_" + key, forecast);
    }

    // The device's last known location, as its GPS gave it.
    protected void deviceAt(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // simulateLocation makes this the GPS provider's last known location for the widgets'
        // lookups.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    protected void cacheConfig(String json) {
        // The same md5-of-"config.xml" key under which ConfigServerTest finds a fetched config.
        Utils.saveCacheFile(app, Utils.md5("config.xml"), json);
    }

    protected int place44() {
        // Each call places a new widget with a new id; WidgetsTest checks that the saved list
        // gains one entry for it.
        return launcher.createWidget(WeatherWidget44.class, R.layout.widget_weather_normal_44);
    }

    protected int place42() {
        return launcher.createWidget(WeatherClockWidget42.class, R.layout.widget_weather_clock_42);
    }

    protected int textColor(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getCurrentTextColor();
    }

    protected View view(int widgetId, int viewId) {
        // Looks in the view the launcher holds for that widget now, so a redraw is seen on the
        // next call.
        return launcher.getViewFor(widgetId).findViewById(viewId);
    }

    protected String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    // The texts shown under view, in layout order.
    protected static List<TextView> shownTexts(View view, List<TextView> found) {
        // A hidden or gone view hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        // Depth-first, with parents before children, which yields layout order; a view that is not
        // a group skips the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shownTexts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    // Runs the main looper for that long: more than a fetch on this machine takes.
    protected void settle(long millis) {
        // Must stay under waitFor's 15 s cap, or the final check fails with "timed out".
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    // Runs the main looper until the condition holds, for 15 seconds at most.
    protected void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            // Runs every task queued on the main looper before checking, so broadcasts and redraws
            // land.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Sleeping in real time lets work off the looper, such as the stub server's
                // replies, progress between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check after the deadline; a condition that is still false fails the test.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
