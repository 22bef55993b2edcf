package com.elbelix.launcher;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.elbelix.launcher.util.SharedPrefs;
import com.google.gson.Gson;
import com.melvitia.wowpigtheme.one.R;

import org.junit.Test;

public class WidgetsTest extends WidgetTestBase {
    @Test
    public void placingWeatherWidget44ShowsCachedWeather() {
        cacheConfig(data("config.json"));
        cacheWeather(data("hanoi/weather.json"), data("hanoi/forecast.json"));
        int id = place44();
        waitFor(() -> ((TextView) view(id, R.id.widget_weather_tvLocation)).getCurrentTextColor() == Color.parseColor("#FFEEAA"));
        assertEquals("Hanoi", text(id, R.id.widget_weather_tvLocation));
        assertEquals("25°", text(id, R.id.widget_weather_tvTemp));
        assertEquals("Scattered clouds", text(id, R.id.widget_weather_tvStatus));
        assertEquals("H:28° L:23°", text(id, R.id.widget_weather_tvMaxMin));
        assertEquals("[{\"type\":\"weather_2\",\"code\":\"calendar_analog_0\",\"size\":\"4x4\",\"appWidgetId\":" + id + "}]",
                new Gson().toJson(SharedPrefs.getInstance().getListWidgetWeather()));
    }
}
