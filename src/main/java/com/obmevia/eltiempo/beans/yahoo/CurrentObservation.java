/*
 * The present weather inside the Yahoo answer, which Gson reads from its current_observation
 * member: the publication time with the condition, humidity and wind objects nested under it.
 */
package com.obmevia.eltiempo.beans.yahoo;

public class CurrentObservation {
    /** Seconds since the epoch. */
    private long pubDate;
    private Condition condition;
    private Atmosphere atmosphere;
    private Wind wind;

    public long getPubDate() {
        return pubDate;
    }

    public Condition getCondition() {
        return condition;
    }

    public Atmosphere getAtmosphere() {
        return atmosphere;
    }

    public Wind getWind() {
        return wind;
    }
}
