/*
 * Describes one widget as a JSON object stored by SharedPrefs, either waiting to be placed or in
 * the saved widget list.
 */
package com.elbelix.launcher.util;

public class ThemeWidget {
    private String type;
    private String code;
    private String size;
    /**
     * Stays 0 until setAppWidgetId is called.
     */
    private int appWidgetId;

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }
}
