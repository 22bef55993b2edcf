/*
 * Stores the app's settings in one private preferences file named after the package, with objects
 * turned into JSON by Gson. init must run before getInstance is used, and App.onCreate runs it;
 * until then getInstance returns null. init keeps the application context, so no activity is held.
 * Setters use apply, which writes to disk in the background while later reads in the process
 * already see the new value.
 */
package com.elbelix.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SharedPrefs {
    private static final String ADD_WIDGET_WEATHER = "add_widget_weather";
    private static final String LIST_WIDGET_WEATHER = "list_widget_weather";
    private static final String WEATHER_SERVER = "weather_server";
    private static final String CONFIG_SERVER = "config_server";

    private static SharedPrefs instance;

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private SharedPrefs(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new SharedPrefs(context.getApplicationContext());
    }

    public static SharedPrefs getInstance() {
        return instance;
    }

    // A widget chosen in the app, waiting for the launcher to place it.
    public ThemeWidget getAddWidgetWeather() {
        // Gson turns a missing (null) string into null, so this returns null when no widget is
        // waiting.
        return gson.fromJson(preferences.getString(ADD_WIDGET_WEATHER, null), ThemeWidget.class);
    }

    public void setAddWidgetWeather(ThemeWidget themeWidget) {
        // Passing null stores null, which the editor treats as removing the key.
        preferences.edit().putString(ADD_WIDGET_WEATHER, themeWidget == null ? null : gson.toJson(themeWidget)).apply();
    }

    public List<ThemeWidget> getListWidgetWeather() {
        List<ThemeWidget> list = gson.fromJson(preferences.getString(LIST_WIDGET_WEATHER, null), new TypeToken<ArrayList<ThemeWidget>>() {
        }.getType());
        // Gives a new empty list when nothing is stored, so callers can add to it without a null
        // check.
        return list == null ? new ArrayList<>() : list;
    }

    public void setListWidgetWeather(List<ThemeWidget> listWidgetWeather) {
        preferences.edit().putString(LIST_WIDGET_WEATHER, gson.toJson(listWidgetWeather)).apply();
    }

    // Address of the weather server, ending in '/': "weather" and "forecast" are asked under it.
    public String getWeatherServer() {
        return preferences.getString(WEATHER_SERVER, "https://api.openweathermap.org/data/2.5/");
    }

    public void setWeatherServer(String address) {
        preferences.edit().putString(WEATHER_SERVER, address).apply();
    }

    // Address of the config server, ending in '/': "config.xml" is asked under it. Empty: none.
    public String getConfigServer() {
        return preferences.getString(CONFIG_SERVER, "");
    }

    public void setConfigServer(String address) {
        preferences.edit().putString(CONFIG_SERVER, address).apply();
    }
}
