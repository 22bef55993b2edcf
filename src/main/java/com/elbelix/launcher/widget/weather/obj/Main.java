/*
 * Raw temperatures from the JSON; each getter gives them rounded with Math.round, so 21.5 gives 22
 * and -0.5 gives 0.
 */
package com.elbelix.launcher.widget.weather.obj;

// Temperatures in °C, shown as whole degrees.
public class Main {
    private double temp;
    private double temp_min;
    private double temp_max;

    public int getTemp() {
        return (int) Math.round(temp);
    }

    public int getTemp_min() {
        return (int) Math.round(temp_min);
    }

    public int getTemp_max() {
        return (int) Math.round(temp_max);
    }
}
