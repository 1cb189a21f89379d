package com.obmevia.eltiempo.utils;

import android.content.SharedPreferences;

/**
 * The last place found, kept between starts.
 */
public class UtilSharedPreferences {
    private static final String LAT = "lat";
    private static final String LON = "lon";
    private static SharedPreferences sharedPreferences;

    /**
     * Must be called before any getter or setter, because until then sharedPreferences is null and
     * they throw NullPointerException.
     */
    public static void setSharedPreferences(SharedPreferences preferences) {
        sharedPreferences = preferences;
    }

    /** The stored latitude, or "" when there is none. */
    public static String getLat() {
        // Unlike null, "" can be compared without a null check.
        return sharedPreferences.getString(LAT, "");
    }

    /** The stored longitude, or "" when there is none. */
    public static String getLon() {
        return sharedPreferences.getString(LON, "");
    }

    public static void setLat(String lat) {
        // apply writes to disk in the background, but a read from the same SharedPreferences sees
        // the new value at once.
        sharedPreferences.edit().putString(LAT, lat).apply();
    }

    public static void setLon(String lon) {
        // Latitude and longitude are separate keys, so each setter writes only its own half.
        sharedPreferences.edit().putString(LON, lon).apply();
    }
}
