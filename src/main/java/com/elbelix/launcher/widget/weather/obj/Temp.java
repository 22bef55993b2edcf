/*
 * A day's whole-degree temperature range, which add widens with each further entry's rounded
 * minimum and maximum.
 */
package com.elbelix.launcher.widget.weather.obj;

public class Temp {
    private int min;
    private int max;

    Temp(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    /**
     * For example, a range of 12..18 with an entry of 10..20 becomes 10..20.
     */
    void add(Main main) {
        min = Math.min(min, main.getTemp_min());
        max = Math.max(max, main.getTemp_max());
    }
}
