/*
 * Checks Forecast parsing with Gson and its init step, which turns three-hour entries into daily
 * summaries, and checks Weather's mapping from icon codes to drawables.
 */
package com.elbelix.launcher.widget.weather.obj;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.melvitia.wowpigtheme.one.R;

import org.junit.Test;

public class ForecastTest {
    /**
     * Builds one list entry whose temp and temp_min both take min, with one weather of the given
     * icon.
     */
    private static String entry(long dt, double min, double max, String icon) {
        return "{\"dt\":" + dt + ",\"main\":{\"temp\":" + min + ",\"temp_min\":" + min + ",\"temp_max\":" + max
                + "},\"weather\":[{\"description\":\"d\",\"icon\":\"" + icon + "\"}]}";
    }

    @Test
    public void daysAreSplitInTheForecastsTimeZoneWithTheirLowestAndHighest() {
        // At UTC+7: 10 Dec 22:00, then 11 Dec 01:00 and 04:00 (still 10 Dec in UTC), then 12 Dec 04:00.
        String json = "{\"city\":{\"timezone\":25200},\"list\":[" + entry(1765378800, 21.6, 22.4, "04n") + ","
                + entry(1765389600, 20.4, 21.0, "10n") + "," + entry(1765400400, 20.6, 25.5, "01n") + ","
                + entry(1765486800, 19.2, 20.0, "02n") + "]}";
        Forecast forecast = new Gson().fromJson(json, Forecast.class);
        // init runs twice, and the counts below show that a second run duplicates neither the
        // hourlies nor the dailies.
        forecast.init();
        forecast.init();
        // Every entry stays an hourly, in list order.
        assertEquals(4, forecast.getHourlies().size());
        assertEquals(1765389600, forecast.getHourlies().get(1).getDt());
        // Three days rather than the two that UTC dates would give, so the split uses the city's
        // offset.
        assertEquals(3, forecast.getDailies().size());
        Daily second = forecast.getDailies().get(1);
        // A day takes the time and icon of its first entry, the 01:00 entry with 10n.
        assertEquals(1765389600, second.getDt());
        assertEquals(R.drawable.weather_10n, second.getWeather().get(0).getIcon());
        // The extremes span the day's entries and are rounded: the low 20.4 gives 20 and the high
        // 25.5 gives 26.
        assertEquals(20, second.getTemp().getMin());
        assertEquals(26, second.getTemp().getMax());
        assertEquals(19, forecast.getDailies().get(2).getTemp().getMin());
    }

    @Test
    public void theIconIsTheDrawableOfItsCode() {
        Gson gson = new Gson();
        assertEquals(R.drawable.weather_10n, gson.fromJson("{\"icon\":\"10n\"}", Weather.class).getIcon());
        assertEquals(R.drawable.weather_50d, gson.fromJson("{\"icon\":\"50d\"}", Weather.class).getIcon());
        // An unknown code has no matching drawable field, so the result is -1.
        assertEquals(-1, gson.fromJson("{\"icon\":\"99x\"}", Weather.class).getIcon());
    }
}
