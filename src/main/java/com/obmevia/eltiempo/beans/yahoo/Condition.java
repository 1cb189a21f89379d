/*
 * Current temperature and condition code, filled by Gson; Images maps such a code to a drawable.
 */
package com.obmevia.eltiempo.beans.yahoo;

public class Condition {
    private int temperature;
    private int code;

    public int getTemperature() {
        return temperature;
    }

    public int getCode() {
        return code;
    }
}
