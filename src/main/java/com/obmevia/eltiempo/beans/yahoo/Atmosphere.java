/*
 * Humidity of the current observation, which Gson fills from the Yahoo answer.
 */
package com.obmevia.eltiempo.beans.yahoo;

public class Atmosphere {
    private int humidity;

    public int getHumidity() {
        return humidity;
    }
}
