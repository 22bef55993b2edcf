/*
 * Holds a widget text colour read from config and says whether it is set.
 */
package com.elbelix.launcher.util;

import android.text.TextUtils;

public class ConfigWidget {
    private String color_text_weather;

    public String getColor_text_weather() {
        return color_text_weather;
    }

    /**
     * True only when color_text_weather is neither null nor empty.
     */
    public boolean isDataGoodOK() {
        return !TextUtils.isEmpty(color_text_weather);
    }
}
