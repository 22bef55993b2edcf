package com.elbelix.launcher.widget.weather.obj;

import com.melvitia.wowpigtheme.one.R;

public class Weather {
    private String description;
    private String icon;

    public String getDescription() {
        return description;
    }

    // The drawable of the icon code, e.g. "10n" -> R.drawable.weather_10n; -1 for an unknown code.
    public int getIcon() {
        try {
            return R.drawable.class.getField("weather_" + icon).getInt(null);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }

    public int getBG() {
        return R.drawable.transparent;
    }
}
