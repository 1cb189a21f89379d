/*
 * Wind speed of the current observation, filled by Gson from JSON.
 */
package com.obmevia.eltiempo.beans.yahoo;

public class Wind {
    private double speed;

    public double getSpeed() {
        return speed;
    }
}
