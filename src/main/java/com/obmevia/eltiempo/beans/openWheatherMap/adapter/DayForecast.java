package com.obmevia.eltiempo.beans.openWheatherMap.adapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One entry of the OpenWeatherMap 5 day / 3 hour forecast, in the form the Forecast screen shows.
 */
public class DayForecast {
    private final String day;
    private final String hour;
    private final String icon;
    private final Double temp_max;
    private final Double temp_min;

    /**
     * @param dt seconds since the epoch; day and hour are taken in the default time zone and
     *           locale, as Weather formats the day titles
     */
    public DayForecast(long dt, Double temp_max, Double temp_min, String icon) {
        // dt is in seconds and Date takes milliseconds, so 1800000000 s becomes 1800000000000 ms;
        // the multiply is done in long and cannot wrap for any real timestamp.
        Date date = new Date(dt * 1000L);
        // SimpleDateFormat is not thread-safe, so each call builds its own rather than sharing one
        // held in a static field.
        this.day = new SimpleDateFormat("dd", Locale.getDefault()).format(date);
        this.hour = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        this.icon = icon;
        this.temp_max = temp_max;
        this.temp_min = temp_min;
    }

    /** The day of the month in two digits. */
    public String getDay() {
        return day;
    }

    public String getHour() {
        return hour;
    }

    /** The OpenWeatherMap icon code, such as "10d". */
    public String getIcon() {
        return icon;
    }

    public Double getTemp_max() {
        return temp_max;
    }

    public Double getTemp_min() {
        return temp_min;
    }
}
