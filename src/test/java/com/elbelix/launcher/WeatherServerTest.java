/*
 * Each test starts the stub server on a free port, points the weather server at it and caches the
 * stub's config, so colouring needs no network. Tests set the device's location and permission and
 * seed the weather cache either fresh or an hour old. They trigger fetches by placing widgets, by
 * an update broadcast or by a connectivity broadcast. They then check the shown text and the cache
 * files' contents and modification times.
 */
package com.elbelix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.appwidget.AppWidgetManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.view.View;

import com.elbelix.launcher.util.SharedPrefs;
import com.elbelix.launcher.util.Utils;
import com.elbelix.launcher.widget.weather.CacheWeather;
import com.melvitia.wowpigtheme.one.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// The widgets fetching weather for the device's location from stubs/WeatherServer.
public class WeatherServerTest extends WidgetTestBase {
    private HttpServer server;
    /**
     * The stub's base URL, with a trailing slash; a test appends a path to it to make the server
     * answer 404.
     */
    private String address;

    @Before
    public void startServer() throws IOException {
        server = stubs.WeatherServer.start(0, new File("stubs/data"));
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        SharedPrefs.getInstance().setWeatherServer(address);
        cacheConfig(data("config.json"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private File cached(String kind) {
        // Cache file names join the kind and the location key. For example, a saved 21.03,105.85
        // gives "weather_21.03_105.85", so this must be called after the location is saved.
        return new File(app.getCacheDir(), kind + "_" + CacheWeather.getMyLocationSumLatLon(app));
    }

    // Old weather of Hanoi, named "Old Hanoi", for the device in Hanoi.
    private void cacheStaleHanoi() {
        // The renamed city marks which copy is shown: "Old Hanoi" stays only if no fetch replaced
        // the cache.
        cacheWeather(data("hanoi/weather.json").replace("\"Hanoi\"", "\"Old Hanoi\""), data("hanoi/forecast.json"));
        // Backdating both files by an hour (3600000 ms) makes the cache old enough that the
        // widgets try to fetch, as the network test shows.
        cached("weather").setLastModified(System.currentTimeMillis() - 3600000);
        cached("forecast").setLastModified(System.currentTimeMillis() - 3600000);
        // A granted permission and a location at the cached key's coordinates let the widgets
        // fetch.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deviceAt(21.03, 105.85);
    }

    @Test
    public void theWeatherOfTheNearestPlaceIsFetchedSavedAndShown() {
        // The coarse permission alone is enough for this fetch.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The stub answers with its place nearest to this point, asserted below to be London.
        deviceAt(51.4, -0.2);
        int id = place44();
        waitFor(() -> text(id, R.id.widget_weather_tvLocation).equals("London"));
        assertEquals("H:11° L:6°", text(id, R.id.widget_weather_tvMaxMin));
        // After the fetch, the key comes from the newly saved location, so cached() names London's
        // files, and their content is the stub's, unchanged.
        assertEquals(data("london/weather.json"), Utils.getCacheFile(app, cached("weather").getName()));
        assertEquals(data("london/forecast.json"), Utils.getCacheFile(app, cached("forecast").getName()));
        long saved = cached("weather").lastModified();
        // Half a second more must bring no second fetch, or the file's modification time would
        // move.
        settle(500);
        assertEquals(saved, cached("weather").lastModified());
    }

    @Test
    public void freshWeatherIsNotFetchedAgain() {
        // Freshly written files with a marked city name: seeing that name after placing proves
        // that no fetch replaced them.
        cacheWeather(data("hanoi/weather.json").replace("\"Hanoi\"", "\"Cached Hanoi\""), data("hanoi/forecast.json"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deviceAt(21.03, 105.85);
        int id = place44();
        settle(500);
        assertEquals("Cached Hanoi", text(id, R.id.widget_weather_tvLocation));
    }

    @Test
    public void withNoLocationOrNoPermissionNothingIsFetched() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted but no location is simulated, so nothing is saved and the
        // content view stays GONE.
        int id = place44();
        settle(500);
        assertNull(CacheWeather.getMyLocation(app));
        assertEquals(View.GONE, view(id, R.id.widget_weather_content).getVisibility());

        // Now a location exists but the permission is denied. The update still saves no location,
        // and the no-data view shows.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deviceAt(51.51, -0.13);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()));
        settle(500);
        assertNull(CacheWeather.getMyLocation(app));
        assertEquals(View.VISIBLE, view(id, R.id.widget_weather_tvNoData).getVisibility());
    }

    @Test
    public void whenTheServerFailsTheOlderCacheStays() {
        cacheStaleHanoi();
        long saved = cached("weather").lastModified();
        // The stub answers 404 for any path under missing/, a failure on the server side.
        SharedPrefs.getInstance().setWeatherServer(address + "missing/");
        int id = place44();
        settle(500);
        // Stopping the server makes the second attempt fail on connecting instead.
        server.stop(0);
        SharedPrefs.getInstance().setWeatherServer(address);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()));
        settle(500);
        // Neither failure rewrote the stale file or the name it shows.
        assertEquals(saved, cached("weather").lastModified());
        assertEquals("Old Hanoi", text(id, R.id.widget_weather_tvLocation));
    }

    @Test
    public void whenTheNetworkComesBackBothKindsFetchAndRedraw() {
        cacheStaleHanoi();
        // Nothing serves port 1, so the fetches made on placing fail and the stale text stays.
        SharedPrefs.getInstance().setWeatherServer("http://127.0.0.1:1/");
        int id44 = place44();
        int id42 = place42();
        settle(500);
        assertEquals("Old Hanoi", text(id44, R.id.widget_weather_tvLocation));
        SharedPrefs.getInstance().setWeatherServer(address);
        // The connectivity broadcast, sent with no package, is what brings both widget kinds to
        // fetch and redraw here.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> text(id44, R.id.widget_weather_tvLocation).equals("Hanoi") && text(id42, R.id.widget_weather_tvLocation).equals("Hanoi"));
    }

    /**
     * Replaces Geocoder.getFromLocation through Robolectric in the test that lists this class. Any
     * coordinates give one address whose locality is Hoan Kiem.
     */
    @Implements(Geocoder.class)
    public static class KnownPlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLocality("Hoan Kiem");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = KnownPlaceGeocoder.class)
    public void thePlaceNameOfTheGeocoderIsShown() {
        // The cached JSON names the city Hanoi. The widget must instead show the geocoder's
        // locality for the saved location.
        cacheWeather(data("hanoi/weather.json"), data("hanoi/forecast.json"));
        int id = place42();
        waitFor(() -> text(id, R.id.widget_weather_tvLocation).equals("Hoan Kiem"));
    }
}
