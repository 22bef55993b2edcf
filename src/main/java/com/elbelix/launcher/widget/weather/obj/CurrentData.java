/*
 * Current weather for one place, filled by Gson from the cached weather JSON.
 */
package com.elbelix.launcher.widget.weather.obj;

import java.util.ArrayList;

public class CurrentData {
    private String name;
    private Main main;
    private ArrayList<Weather> weather;

    public String getName() {
        return name;
    }

    public Main getMain() {
        return main;
    }

    public ArrayList<Weather> getWeather() {
        return weather;
    }
}
