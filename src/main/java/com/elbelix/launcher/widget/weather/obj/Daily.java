/*
 * Built by Forecast.init from a day's first entry: time and weather come from that entry, and its
 * min/max start the range that later entries widen through Temp.add.
 */
package com.elbelix.launcher.widget.weather.obj;

import java.util.ArrayList;

// One calendar day of the forecast.
public class Daily {
    private final long dt;
    private final ArrayList<Weather> weather;
    private final Temp temp;

    Daily(Hourly hourly) {
        dt = hourly.getDt();
        weather = hourly.getWeather();
        temp = new Temp(hourly.getMain().getTemp_min(), hourly.getMain().getTemp_max());
    }

    public long getDt() {
        return dt;
    }

    public ArrayList<Weather> getWeather() {
        return weather;
    }

    public Temp getTemp() {
        return temp;
    }
}
