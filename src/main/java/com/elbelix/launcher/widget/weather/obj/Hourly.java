/*
 * One forecast entry filled by Gson. dt is in seconds, and Forecast multiplies it by 1000.
 */
package com.elbelix.launcher.widget.weather.obj;

import java.util.ArrayList;

// One entry of the forecast, every 3 hours.
public class Hourly {
    private long dt;
    private Main main;
    private ArrayList<Weather> weather;

    public long getDt() {
        return dt;
    }

    public Main getMain() {
        return main;
    }

    public ArrayList<Weather> getWeather() {
        return weather;
    }
}
