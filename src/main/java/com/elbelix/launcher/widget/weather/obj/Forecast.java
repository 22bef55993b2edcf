/*
 * Forecast filled by Gson from the cached forecast JSON. init must run after parsing, because the
 * hourly and daily lists are built there and stay null until then. init walks the entries in
 * order: each new calendar day in the forecast's own time zone starts a Daily, and later entries
 * of that day widen its temperature range.
 */
package com.elbelix.launcher.widget.weather.obj;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;

public class Forecast {
    private City city;
    private ArrayList<Hourly> list;
    /**
     * transient, so Gson neither reads nor writes these fields.
     */
    private transient ArrayList<Hourly> hourlies;
    private transient ArrayList<Daily> dailies;

    private static class City {
        private int timezone;
    }

    // Seconds east of UTC.
    public int getTimeZone() {
        return city.timezone;
    }

    // Splits the forecast into its entries and its calendar days in the forecast's time zone.
    public void init() {
        hourlies = new ArrayList<>(list);
        dailies = new ArrayList<>();
        // The offset in ms; for example, timezone 3600 gives a fixed zone one hour east of UTC.
        Calendar calendar = Calendar.getInstance(new SimpleTimeZone(getTimeZone() * 1000, "GMT"));
        int lastDay = -1;
        for (Hourly hourly : list) {
            calendar.setTimeInMillis(hourly.getDt() * 1000L);
            // Day 45 of a year gives year × 1000 + 45. DAY_OF_YEAR stays under 1000, so no two
            // days share a value. Days are grouped by runs, so entries are expected in time order.
            int day = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
            if (day != lastDay) {
                dailies.add(new Daily(hourly));
                lastDay = day;
            } else {
                dailies.get(dailies.size() - 1).getTemp().add(hourly.getMain());
            }
        }
    }

    public ArrayList<Hourly> getHourlies() {
        return hourlies;
    }

    public ArrayList<Daily> getDailies() {
        return dailies;
    }
}
