/*
 * One element of the Yahoo answer's forecasts list, filled by Gson: the day's date and condition
 * code with its high and low temperatures.
 */
package com.obmevia.eltiempo.beans.yahoo;

/**
 * One day ahead.
 */
public class Forecast {
    /** Seconds since the epoch. */
    private long date;
    private int code;
    private int high;
    private int low;

    public long getDate() {
        return date;
    }

    public int getCode() {
        return code;
    }

    public int getHigh() {
        return high;
    }

    public int getLow() {
        return low;
    }
}
