package com.elbelix.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.elbelix.launcher.util.SharedPrefs;
import com.melvitia.wowpigtheme.one.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// The README's start: the launcher's part, played by Robolectric, with stubs/WeatherServer as both servers.
//   mvn -B -q test -Dtest=StartWidgets [-Ddata=DIR] [-Dlat=LAT -Dlon=LON]
public class StartWidgets extends WidgetTestBase {
    /**
     * Prints each shown text by its resource name, the location colour, whether the no-data view
     * shows and what a tap starts.
     */
    private void print(String name, int id) {
        System.out.println(name + " (widget " + id + ")");
        for (TextView text : shownTexts(launcher.getViewFor(id), new ArrayList<>())) {
            System.out.println("  " + app.getResources().getResourceEntryName(text.getId()) + ": " + text.getText());
        }
        System.out.printf("  location text colour: #%08X%n", textColor(id, R.id.widget_weather_tvLocation));
        System.out.println("  no-data view shows: " + (view(id, R.id.widget_weather_tvNoData).getVisibility() == View.VISIBLE));
        view(id, R.id.widget_weather_all).performClick();
        // Throws here if the tap started no activity.
        System.out.println("  a tap starts: " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void run() throws IOException {
        HttpServer server = stubs.WeatherServer.start(0, new File(System.getProperty("data", "stubs/data")));
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.out.println("Stub server on " + address);
        SharedPrefs.getInstance().setWeatherServer(address);
        SharedPrefs.getInstance().setConfigServer(address);
        // The permission comes before the location so the widgets may read it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Hanoi unless lat and lon are given.
        deviceAt(Double.parseDouble(System.getProperty("lat", "21.0")), Double.parseDouble(System.getProperty("lon", "105.8")));

        int id44 = place44();
        int id42 = place42();
        // The weather comes first; the config is asked for as each widget is placed, and again by a drawn
        // widget that has waited 10 s for it in vain.
        waitFor(() -> view(id44, R.id.widget_weather_content).getVisibility() == View.VISIBLE
                && view(id42, R.id.widget_weather_content).getVisibility() == View.VISIBLE);
        // Longer than the 10 s wait, so the second config request is done before printing.
        settle(11000);
        print("WeatherWidget44", id44);
        print("WeatherClockWidget42", id42);
        server.stop(0);
    }
}
