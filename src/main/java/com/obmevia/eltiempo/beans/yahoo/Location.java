/*
 * The place the Yahoo answer describes; Gson fills its city name.
 */
package com.obmevia.eltiempo.beans.yahoo;

public class Location {
    private String city;

    public String getCity() {
        return city;
    }
}
