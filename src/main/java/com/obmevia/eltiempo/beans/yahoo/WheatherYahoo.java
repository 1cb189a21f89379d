package com.obmevia.eltiempo.beans.yahoo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The Yahoo Weather answer for one place: where it is, what it is like now, and the days ahead.
 */
public class WheatherYahoo {
    private Location location;
    /**
     * The JSON key has an underscore, so without this name the field would never match and would
     * stay null.
     */
    @SerializedName("current_observation")
    private CurrentObservation currentObservation;
    /**
     * Matched by field name; null when the answer has no forecasts.
     */
    private List<Forecast> forecasts;

    public Location getLocation() {
        return location;
    }

    public CurrentObservation getCurrentObservation() {
        return currentObservation;
    }

    public List<Forecast> getForecasts() {
        return forecasts;
    }
}
