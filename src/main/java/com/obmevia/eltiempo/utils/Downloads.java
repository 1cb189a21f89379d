package com.obmevia.eltiempo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obmevia.eltiempo.beans.openWheatherMap.adapter.DayForecast;
import com.obmevia.eltiempo.beans.yahoo.WheatherYahoo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the weather services for one place. Every download answers null on any failure.
 * <p>
 * The real services want the user's own key or signature, which this source does not hold. The
 * system property "eltiempo.server", when set, replaces each service's scheme and host, such as
 * http://127.0.0.1:8080.
 */
public class Downloads {

    private static final String YAHOO = "https://weather-ydn-yql.media.yahoo.com";
    private static final String OPEN_WEATHER_MAP = "https://api.openweathermap.org";
    private static final String METEOBLUE = "https://my.meteoblue.com";
    /**
     * In milliseconds, so 20 s to connect and 20 s for each read. A server that hangs ends in null
     * instead of blocking the download thread.
     */
    private static final int TIMEOUT = 20000;

    private static InputStream open(String service, String path, String lat, String lon) throws IOException {
        String server = System.getProperty("eltiempo.server", service);
        // path must end in "?" or "&", because lat and lon are appended as they are, with no
        // encoding.
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path + "lat=" + lat + "&lon=" + lon).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Throws on an error status
        return connection.getInputStream();
    }

    /** The current weather and the days ahead, in metric units. */
    public static WheatherYahoo downloadWeatherYahoo(String lat, String lon) {
        // Closing the reader also closes the stream. catch Exception turns network errors, error
        // statuses and malformed JSON alike into null.
        try (Reader reader = new InputStreamReader(open(YAHOO, "/forecastrss?format=json&u=c&", lat, lon), "UTF-8")) {
            return new Gson().fromJson(reader, WheatherYahoo.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The 5 day / 3 hour forecast, in metric units, one DayForecast an entry in the order given.
     *
     * @param unused not read; its only caller passes null
     */
    public static List<DayForecast> downloadForecastOpenWeather(String lat, String lon, Object unused) {
        // units=metric makes temp_max and temp_min arrive in °C.
        try (Reader reader = new InputStreamReader(open(OPEN_WEATHER_MAP, "/data/2.5/forecast?units=metric&", lat, lon), "UTF-8")) {
            List<DayForecast> listForecast = new ArrayList<>();
            // A missing key (list, main, dt, or the first weather entry) throws, so the caller
            // gets null and never a partial list.
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("list")) {
                JsonObject entry = element.getAsJsonObject();
                JsonObject main = entry.getAsJsonObject("main");
                listForecast.add(new DayForecast(entry.get("dt").getAsLong(),
                        main.get("temp_max").getAsDouble(), main.get("temp_min").getAsDouble(),
                        entry.getAsJsonArray("weather").get(0).getAsJsonObject().get("icon").getAsString()));
            }
            return listForecast;
        } catch (Exception e) {
            return null;
        }
    }

    /** The weather image for the place. */
    public static Bitmap downloadMapWeather(String lat, String lon) {
        // The map downloads on its own path, so a failure here leaves the other downloads
        // unaffected.
        try (InputStream in = open(METEOBLUE, "/images/meteogram?", lat, lon)) {
            // decodeStream returns null for bytes that are no image, so null also covers an answer
            // that cannot be decoded.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
