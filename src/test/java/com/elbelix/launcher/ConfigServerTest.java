/*
 * Each test starts the stub server on a free port, points the config server at it and caches
 * Hanoi's weather, so both widget kinds draw content that can be coloured. The tests then vary
 * whether a config is cached, whether it holds the colour, and whether any server answers. They
 * check the colour the widgets apply and what ends up in the config cache.
 */
package com.elbelix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.elbelix.launcher.util.SharedPrefs;
import com.elbelix.launcher.util.Utils;
import com.melvitia.wowpigtheme.one.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// The widgets' text colour from the cached config or from stubs/WeatherServer's config.xml.
public class ConfigServerTest extends WidgetTestBase {
    /**
     * The colour the widgets take once the stub's config.json has been fetched and applied, as the
     * fetch tests assert.
     */
    private static final int SERVED = Color.parseColor("#FFEEAA");
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and the address below is built from the port
        // actually bound.
        server = stubs.WeatherServer.start(0, new File("stubs/data"));
        SharedPrefs.getInstance().setConfigServer("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        cacheWeather(data("hanoi/weather.json"), data("hanoi/forecast.json"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Reads the config under the same md5-of-"config.xml" key that cacheConfig writes; null when
     * nothing is cached there.
     */
    private String cachedConfig() {
        return Utils.getCacheFile(app, Utils.md5("config.xml"));
    }

    @Test
    public void aGoodCachedConfigColoursEveryText() {
        int color = Color.parseColor("#3366FF");
        cacheConfig("{\"color_text_weather\":\"#3366FF\"}");
        int id44 = place44();
        int id42 = place42();
        // Waits on both location texts, so both widgets have applied the config before every text
        // is checked.
        waitFor(() -> textColor(id44, R.id.widget_weather_tvLocation) == color && textColor(id42, R.id.widget_weather_tvLocation) == color);
        for (int id : new int[]{id44, id42}) {
            List<TextView> texts = shownTexts(view(id, R.id.widget_weather_content), new ArrayList<>());
            // Only visible texts are counted: 31 under the 4x4 content and 12 under the 4x2. A
            // text wrongly hidden or shown changes the count.
            assertEquals(id == id44 ? 31 : 12, texts.size());
            for (TextView text : texts) {
                assertEquals(color, text.getCurrentTextColor());
            }
        }
        // The two divider views of the 4x4 widget take the text colour as their background.
        assertEquals(color, ((ColorDrawable) view(id44, R.id.widget_view_weather22_line0).getBackground()).getColor());
        assertEquals(color, ((ColorDrawable) view(id44, R.id.widget_view_weather22_line1).getBackground()).getColor());
    }

    @Test
    public void withNoConfigCachedItIsFetchedAndUsed() {
        int id = place44();
        waitFor(() -> textColor(id, R.id.widget_weather_tvLocation) == SERVED);
        // The fetched body is cached exactly as the stub served it.
        assertEquals(data("config.json"), cachedConfig());
    }

    @Test
    public void aCachedConfigWithoutTheColourIsFetchedAgain() {
        // An empty colour counts as missing, so the widget fetches the config and overwrites this
        // cache.
        cacheConfig("{\"color_text_weather\":\"\"}");
        int id = place42();
        waitFor(() -> textColor(id, R.id.widget_weather_tvMaxMin) == SERVED);
        assertEquals(data("config.json"), cachedConfig());
    }

    @Test
    public void withNoServerTheLayoutsColoursStay() {
        // The colour the layout itself sets, read by inflating it outside any widget.
        int layoutColor = ((TextView) LayoutInflater.from(app).inflate(R.layout.widget_weather_normal_44, null)
                .findViewById(R.id.widget_weather_tvLocation)).getCurrentTextColor();
        SharedPrefs.getInstance().setConfigServer("");
        int id = place44();
        // 10.5 s is longer than the 10 s a drawn widget waits for the config before asking again,
        // so both rounds of asking have happened.
        settle(10500);
        // No stub listens on port 1, so the second round's request fails.
        SharedPrefs.getInstance().setConfigServer("http://127.0.0.1:1/");
        // Setting the package delivers the update broadcast to the app's own widget providers.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()));
        settle(10500);
        // Neither an empty server address nor a failed request leaves a config in the cache, and
        // the layout's own colour stays.
        assertNull(cachedConfig());
        assertEquals(layoutColor, textColor(id, R.id.widget_weather_tvLocation));
    }
}
